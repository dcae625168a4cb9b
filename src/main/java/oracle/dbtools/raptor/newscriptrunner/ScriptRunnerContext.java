package oracle.dbtools.raptor.newscriptrunner;

import java.io.Console;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import oracle.dbtools.db.ConnectionStoreBridge;

/**
 * State of one script run: its connections, its properties, its substitution variables and its
 * output.
 */
public class ScriptRunnerContext {
    /**
     * Volatile, so a context set on one thread is seen on the others. There is one per process and
     * the last setter wins.
     */
    private static volatile ScriptRunnerContext currentContext;

    /**
     * The classic-shell variables kept in {@link #getMap()}, by their names.
     */
    public enum SqlplusVariable {
        /**
         * Constant names are used as keys of getMap() through toString(), e.g. "_USER".
         */
        _O_VERSION, _CONNECT_IDENTIFIER, _USER, _SQL_ID, _PRIVILEGE
    }

    /**
     * Asks for the user, password and database of a connect; null cancels it.
     */
    public interface ConnectFieldsProvider {
        /**
         * retry is true when asking again after a failed attempt.
         */
        ConnectionDetails get3Fields(ScriptRunnerContext ctx, ConnectionDetails cd, boolean retry);
    }

    private final Map<String, Object> properties = new HashMap<>();
    private final Map<String, String> map = new HashMap<>();
    private final PrintStream out;
    private Connection currentConnection;
    private Connection baseConnection;
    private boolean exited;
    private boolean topLevel = true;
    private boolean echo;
    private boolean substitutionOn = true;
    private String sourceRef;

    /**
     * A context writing to out, with the settings the commands read: line size 80, a connection
     * resolver, the appinfo stack, and login scripts on.
     */
    public ScriptRunnerContext(OutputStream out) {
        // Autoflush, together with the flush in write(), makes text such as the prompt appear
        // before input is read.
        this.out = new PrintStream(out, true, StandardCharsets.UTF_8);
        // ConnectCommand.getHelp reads this with Integer.parseInt, so it must stay numeric.
        properties.put("script.runner.setlinesize", 80);
        // ConnectCommand casts this to ConnectionStoreBridge, so any other type gives a
        // ClassCastException.
        properties.put("cli.conn.resolver", new ConnectionStoreBridge());
        // A mutable list used as a stack: login-script runs push their file name and pop it when
        // they end.
        properties.put("script.runner.appinfo.arraylist", new ArrayList<String>());
        // Must stay a Boolean, because ConnectCommand casts it.
        properties.put("DBConfig.GLOGIN", Boolean.TRUE);
    }

    /**
     * The context of the script running now, or null outside a run.
     */
    public static ScriptRunnerContext getCurrentContext() {
        return currentContext;
    }

    public static void setCurrentContext(ScriptRunnerContext ctx) {
        currentContext = ctx;
    }

    /**
     * Formats an error of the command starting at the given line.
     */
    public static String lineErr(int line, String sql, String msg, ScriptRunnerContext ctx) {
        return MessageFormat.format("Error at line {0}:\n{1}\n{2}\n", line, sql, msg);
    }

    public Connection getCurrentConnection() {
        return currentConnection;
    }

    public void setCurrentConnection(Connection conn) {
        currentConnection = conn;
    }

    public Connection getBaseConnection() {
        return baseConnection;
    }

    public void setBaseConnection(Connection conn) {
        baseConnection = conn;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void putProperty(String key, Object value) {
        properties.put(key, value);
    }

    public void removeProperty(String key) {
        properties.remove(key);
    }

    /**
     * The live map behind getProperty and putProperty.
     */
    public Map<String, Object> getProperties() {
        // Removing from this map removes the property; ConnectCommand uses this to drop the login
        // banner flag.
        return properties;
    }

    /**
     * The classic-shell variables, by name.
     */
    public Map<String, String> getMap() {
        return map;
    }

    public void write(String text) {
        out.print(text);
        out.flush();
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void errorLog(String sourceRef, String msg, String extra) {
        // Logged at INFO, which the shell's root level of WARNING keeps out of the output.
        Logger.getLogger(getClass().getName()).info((sourceRef != null ? sourceRef + ": " : "") + msg + extra);
    }

    public boolean getExited() {
        return exited;
    }

    public void setExited(boolean exited) {
        this.exited = exited;
    }

    public boolean getTopLevel() {
        return topLevel;
    }

    public void setTopLevel(boolean topLevel) {
        this.topLevel = topLevel;
    }

    /**
     * Every context here belongs to the command-line shell.
     */
    public boolean isCommandLine() {
        return true;
    }

    public boolean isSQLPlusClassic() {
        Object classic = properties.get("sqlplus.classic.mode");
        // Any value whose text is "true", ignoring case, counts, e.g. Boolean.TRUE or "TRUE".
        return classic != null && Boolean.parseBoolean(classic.toString());
    }

    public boolean isEchoOn() {
        return echo;
    }

    public void setEcho(boolean echo) {
        this.echo = echo;
    }

    public void setSubstitutionOn(boolean on) {
        substitutionOn = on;
    }

    public String getSourceRef() {
        return sourceRef;
    }

    public void setSourceRef(String sourceRef) {
        this.sourceRef = sourceRef;
    }

    /**
     * WHENEVER SQLERROR and OSERROR are not set in this shell: 0.
     */
    public int getSqlError() {
        return 0;
    }

    public int getOsError() {
        return 0;
    }

    public String doPromptReplaceSqlplusVar(String name, SqlplusVariable var) {
        return doPromptReplaceSqlplusVar(currentConnection, name, var);
    }

    /**
     * The value of a classic-shell variable. The version and user are read from the connection;
     * a missing connect identifier is taken from the connection's URL and kept.
     */
    public String doPromptReplaceSqlplusVar(Connection conn, String name, SqlplusVariable var) {
        // The stored value is the start. With a connection, the version and user are always read
        // fresh instead.
        String value = map.get(name);
        if (conn != null) {
            try {
                switch (var) {
                case _O_VERSION:
                    value = conn.getMetaData().getDatabaseProductVersion();
                    break;
                case _USER:
                    value = conn.getMetaData().getUserName();
                    break;
                case _CONNECT_IDENTIFIER:
                    if (value == null || value.isEmpty()) {
                        String url = conn.getMetaData().getURL();
                        // Keeps everything after the first '@', e.g.
                        // "jdbc:oracle:thin:@host:1521/svc" gives "host:1521/svc". With no '@',
                        // indexOf is -1 and the whole URL is kept.
                        value = url != null ? url.substring(url.indexOf('@') + 1) : null;
                        // Stored so later calls reuse it without reading the metadata again.
                        map.put(name, value);
                    }
                    break;
                default:
                    break;
                }
            } catch (SQLException e) {
                // A metadata failure keeps the value already stored.
                Logger.getLogger(getClass().getName()).fine(e.getMessage());
            }
        }
        // Never returns null: a missing value gives "".
        return value != null ? value : "";
    }

    /**
     * On a terminal, asks for the user and the password not given (the password again on a
     * retry); otherwise the details are used as given. End of input cancels.
     */
    public ConnectFieldsProvider getConnectFieldsProvider() {
        return (ctx, cd, retry) -> {
            Console console = System.console();
            if (console == null) {
                // Without a console nothing is asked and the details pass through unchanged.
                return cd;
            }
            String user = cd.getConnectName();
            if (user == null || user.isEmpty()) {
                user = console.readLine("Username: ");
            }
            String password = cd.getConnectPassword();
            // A logon with no "/" or a retry always asks for the password.
            if (password == null || password.isEmpty() || cd.getSlash() == -1 || retry) {
                // A null user means input ended at the username prompt, so the password is not
                // asked for.
                char[] typed = user != null ? console.readPassword("Password: ") : null;
                password = typed != null ? new String(typed) : null;
            }
            // A null user or password cancels the connect. The slash position user.length()
            // matches the "user/password" text built here.
            return user == null || password == null ? null
                    : new ConnectionDetails(user + "/" + password, false, user, password, cd.getConnectDB(), cd.getRole(),
                            cd.getRoleBad(), cd.getAt(), user.length(), null, cd.getEdition());
        };
    }

    /**
     * No prompt for a new password: null.
     */
    public IGetPromptedPasswordFieldsProvider getPasswordFieldsProvider() {
        return null;
    }
}
