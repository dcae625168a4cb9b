/*
 * Connects from a user/password@url style spec: it rebuilds a connection string from the parsed
 * properties, asks the subclass's createConnection for a JDBC connection, and then sets the
 * edition, privilege and connect identifier. connect drives the whole flow. It first redacts the
 * password from the history line and rejects a usage request. It then calls
 * completeConnectionDetails, and either adopts a connection already held in the details or calls
 * getNewConnection. Finally it reports the collected failure messages or finishes the session
 * setup. Subclasses must supply createConnection and may override completeConnectionDetails and
 * prepareConnection.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import oracle.dbtools.raptor.newscriptrunner.ConnectionDetails;
import oracle.dbtools.raptor.newscriptrunner.ICommandHistory;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerDbArb;
import oracle.dbtools.raptor.newscriptrunner.ScriptUtils;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.net.NetCommand;
import oracle.dbtools.raptor.nls.NLSLang;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;

public abstract class StandardFormConnector extends AbstractConnector
{
    protected StandardFormConnector(ConnectorArgs args)
    {
        super(args);
    }

    @Override
    public Connection connect()
    {
        Connection oldConnection = ctx.getCurrentConnection();
        ArrayList<String> urlMessage = new ArrayList<String>();
        ConnectionDetails cd = createConnectionsDetails();
        
        // When the dev.flag system property is set, the history line is left as typed and the
        // password is not redacted.
        if(System.getProperty("dev.flag") == null)
        {
	        String passwd = cd.getConnectPassword();
	        if( passwd != null && !passwd.isEmpty() )
	        {
	            String localSql = cmd.getSql().trim();
	            String redactedLocalSql = redact(localSql, passwd);
	            ICommandHistory history = (ICommandHistory) ctx.getProperty("sqlcl.ihistorycommand");
	            // The recorded history line is replaced only for a top-level command while history
	            // is enabled; the redacted text goes into the sqlcl.history.modified.line
	            // property.
	            if( ctx.getTopLevel() && history != null && !history.isDisabled() )
	            {
	                ctx.getProperties().put("sqlcl.history.modified.line", redactedLocalSql);
	            }
	        }
        }

        // A usage request prints SP2-0306 and returns null without connecting. The logon usage
        // text is added unless the initial login script is running; a missing flag counts as not
        // running.
        if( cd.getCallUsage() )
        {
        	Boolean inSQLCLLogin = (Boolean)ctx.getProperty("sqlcl.script.ininitialconnect");
            SQLPLUSUtil.report(ctx, "SP2-0306: Invalid option.");
            String toReport = "";
            if( inSQLCLLogin == null || inSQLCLLogin.equals(Boolean.FALSE) )
            {
            	toReport = oracle.dbtools.raptor.newscriptrunner.Messages.getString("SQLPLUS.1") + "\n" +
                           oracle.dbtools.raptor.newscriptrunner.Messages.getString("SQLPLUS.LOGON_PROXY");
            }
            SQLPLUSUtil.report(ctx, toReport);
            return null;
        }

        Connection newConnection = null;
        try
        {
            // The default hook returns true. A subclass returning false leaves newConnection null,
            // so the failure branch below runs with whatever messages were collected.
            boolean complete = completeConnectionDetails(oldConnection, cd);
            String userName = stringify(properties.getValueOf(UserProperty.USER));
            // When no USER property was supplied, the name parsed into cd is stored so later steps
            // see the user that actually connected.
            if( userName.isEmpty() )
            {
                String newUserName = cd.getConnectName();
                properties.setValueOf(UserProperty.USER, newUserName);
            }
            if( !ctx.getExited() && complete)
            {
                // A connection already attached to cd is adopted and detached, so the finally
                // block does not close it.
                if( cd.getConnection() != null )
                {
                    newConnection = cd.getConnection();
                    cd.setConnection(null);
                }
                else
                {
                    newConnection = getNewConnection(urlMessage, cd.getConnectName(), cd.getConnectPassword(), cd.getConnectDB(), cd.getRole());
                }
            }
        }
        finally
        {
            // Any connection still attached to cd here was not adopted, so it is closed; close
            // failures are only logged.
            if (cd.getConnection() != null)
            {
                try
                {
                    cd.getConnection().close();
                }
                catch (SQLException e)
                {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
                }
            }
            if( newConnection != null )
            {
            	String url = (String)ctx.getProperty("cli.conn.url");
                // The HTTP flag is true only when cli.conn.url is set and starts with http: or
                // https:.
                ScriptUtils.setHttpCon(newConnection, ctx, (String) ctx.getProperty("cli.conn.url") != null && (url.startsWith("http:") || url.startsWith("https:")));
                if (cd.getEdition() != null && cd.getEdition().trim().length() > 0 )
                {
                    try
                    {
                        newConnection.createStatement().execute(MessageFormat.format("alter session set edition={0}", cd.getEdition()));
                    }
                    catch (SQLException e)
                    {
                        // If setting the edition fails, the new connection is closed and set to
                        // null, and the error text is written to the context. Execution then takes
                        // the failure path below.
                        try
                        {
                            newConnection.close();
                            newConnection = null;
                        }
                        catch (SQLException e2)
                        {
                            Logger.getLogger(getClass().getName()).log(Level.WARNING, e2.getStackTrace()[0].toString(), e2);
                        }
                        ctx.write(e.getLocalizedMessage() + "\n");
                        Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
                    }
                }
            }
        }
        if (!ctx.getExited())
        {
            if (newConnection == null)
            {
                String failed = "";
                // Example: with messages "", "A" and "B", normal mode reports "AB", while classic
                // mode reports only "A".
                for (String outln : urlMessage) {
                    // Classic mode reports only the first non-empty message
                    if( !ctx.isSQLPlusClassic() )
                        failed += outln;
                    else if (outln != null && !outln.equals("")) {
                        failed = outln;
                        break;
                    }
                }
                propertyConsumer.accept(ConnectionProperty.ERROR_MESSAGE, failed);
                return newConnection;
            }
            prepareConnection(newConnection);
            // With no identifier in the spec, the LOCAL environment variable is used on Windows
            // and TWO_TASK elsewhere; either may be null.
            String connectIdent = cd.getConnectDB();
            if (connectIdent == null || connectIdent.equals("")) {
                if( System.getProperty("os.name").startsWith("Windows")){
                    connectIdent = System.getenv("LOCAL");
                }
                else
                    connectIdent = System.getenv("TWO_TASK");
            }
            // A null or blank role becomes NOTSYSDBA; any other role is trimmed and upper-cased,
            // so " sysdba " becomes "SYSDBA".
            String cleanRole = cd.getRole();
            if (cleanRole == null) {
                cleanRole = "NOTSYSDBA";
            }
            cleanRole = cleanRole.trim().toUpperCase();
            if (cleanRole.equals("")) {
                cleanRole = "NOTSYSDBA";
            }
            propertyConsumer.accept(ConnectionProperty.DEF_PRIVILEGE, cleanRole);
            // The connect identifier is published only when it is 2 to 80 characters long.
            if (connectIdent != null && connectIdent.length() > 1 && connectIdent.length() < 81) {
                propertyConsumer.accept(ConnectionProperty.DEF_CONNECT_IDENTIFIER, connectIdent);
            }

            // With preliminary authentication on and silent mode off, the CONNECTIDLE message, or
            // its classic variant, is reported.
            if (ctx.getProperty("script.runner.PRELIM_AUTH") != null
            && ctx.getProperty("script.runner.PRELIM_AUTH").equals(Boolean.TRUE)
            && ctx.getProperty("script.runner.sqlplus.silent") == null) {
            	if( ctx.isSQLPlusClassic() )
            		SQLPLUSUtil.report(ctx, ScriptRunnerDbArb.getString("CONNECTIDLECLASSIC"));
            	else
            		SQLPLUSUtil.report(ctx, ScriptRunnerDbArb.getString("CONNECTIDLE"));
            }
            // Echo is saved here and restored in the finally block, so NLS session setup cannot
            // leave the echo setting changed.
            Boolean oldEcho = ctx.isEchoOn();
            try
            {
                if (NLSLang.isNLSLANGSet())
                {
                    NLSLang.setupNLSSession(ctx, newConnection);
                }
            }
            finally
            {
                SQLPLUSUtil.forceEcho(ctx,oldEcho, true);
            }
        }

        return newConnection;
    }

    /**
     * Hook for subclasses to complete or check cd using the previous connection; returning false
     * makes connect skip opening a connection.
     */
    protected boolean completeConnectionDetails(Connection conn, ConnectionDetails cd)
    {
    	return true;
    }
    
    /**
     * Opens the connection for the given parts. An implementation may add failure text to
     * urlMessage and may return null, or a record whose connection is null, to signal failure.
     */
    protected abstract ConnectionRec createConnection(List<String> urlMessage, String connectName, String connectPassword, String connectDB, String role);

    /**
     * Pairs an opened connection with a URL to record as a net alias; a null url means no alias is
     * recorded.
     */
    protected class ConnectionRec
    {
        Connection connection;
        String url;

        public ConnectionRec(Connection connection)
        {
            this(connection, null);
        }

        public ConnectionRec(Connection connection, String url)
        {
            this.connection = connection;
            this.url = url;
        }
    }

    /**
     * Hook for subclasses to prepare a newly opened connection.
     *
     * @param newConnection
     */
    protected void prepareConnection(Connection newConnection)
    {
    }

    /**
     * Returns null when createConnection fails. NLS is set up unless preliminary authentication is
     * on, the URL is recorded as a net alias in command-line mode, and the last SQL error message
     * property is cleared.
     */
    protected Connection getNewConnection(ArrayList<String> urlMessage, String connectName, String connectPassword, String connectDB, String role)
    {
        ConnectionRec connectionRec = createConnection(urlMessage, connectName, connectPassword, connectDB, role);

        if( connectionRec == null || connectionRec.connection == null )
        	return null;

        Boolean prelim = (Boolean) ctx.getProperty("script.runner.PRELIM_AUTH");
        if (prelim == null || prelim.equals(Boolean.FALSE) ) {
            SQLPLUSUtil.setupNLS(connectionRec.connection, ctx);
        }

        if( connectionRec.url != null && ctx.isCommandLine() )
        {
            // Record the URL as a net alias unless the net list is read-only
            if( ctx.getProperty("script.runner.setnet") == null || (
            		(String)ctx.getProperty("script.runner.setnet") != null && 
            		!((String)ctx.getProperty("script.runner.setnet")).equals("READONLY")) )
            {
            	// The URL serves as both the alias name and its value; the setnetoverwrite
            	// property controls replacing an existing entry.
            	NetCommand.add(ctx, (String)ctx.getProperty("script.runner.setnetoverwrite"), connectionRec.url, connectionRec.url, false);
            }
        }
        ctx.putProperty("sqldev.last.err.message.forsqlcode", null);
        return connectionRec.connection;
    }

    /**
     * Rebuilds the spec from the property values and keeps the slash and at positions. Example:
     * user scott, an empty password, url db and no slash in the spec give "scott@db", with slash
     * -1 and at 5.
     */
    private ConnectionDetails createConnectionsDetails()
    {
        ConnectionDetails cd = ScriptUtils.getConnectionDetails("connect " + stringify(connectionSpec));

        String url = stringify(properties.getValueOf(URLProperty.URL));
        String user = stringify(properties.getValueOf(UserProperty.USER));
        String password = stringify(properties.getValueOf(PasswordProperty.PASSWORD));
        String role = stringify(properties.getValueOf(RoleProperty.ROLE));
        if( !role.equals("") )
            role = "as " + role;
        String edition = stringify(properties.getValueOf(EditionProperty.EDITION));

        StringBuilder buff = new StringBuilder();
        buff.append(user);
        int slash;
        // A slash is written whenever the original spec had one, even with an empty password, so
        // its position stays meaningful.
        if( cd.getSlash() == -1 && password.isEmpty() )
        {
            slash = -1;
        }
        else
        {
            slash = buff.length();
            buff.append('/').append(password);
        }
        int at;
        if( cd.getAt() == -1 && url.isEmpty() )
        {
            at = -1;
        }
        else
        {
            at = buff.length();
            buff.append('@').append(url);
        }
        // The role already carries its "as " prefix from above, so the output reads "... as
        // sysdba".
        if( !role.isEmpty() )
        {
            buff.append(' ').append(role);
        }
        if( !edition.isEmpty() )
        {
            buff.append(' ').append("edition=").append(edition);
        }

        return new ConnectionDetails(buff.toString(), cd.isCallDialog(), user, password, url, role, cd.getRoleBad(), at, slash ,null, edition);
    }

    /**
     * Removes the password from the command text. It drops the long or short password option with
     * its value and trailing whitespace, turns "/pwd@" into "@" and drops a trailing "/pwd".
     * Example: "connect scott/tiger@db" becomes "connect scott@db".
     */
    private String redact(String sql, String passwd)
    {
        // Quoting makes regex metacharacters in the password match literally; only the option name
        // is matched case-insensitively.
        String quotedPasswd = Pattern.quote(passwd);
        sql = sql.replaceAll("\\-(?i)" + PasswordProperty.PASSWORD.getName() + "(?-i)(?:\\s|=|:)" + quotedPasswd + "\\s+", "");
        sql = sql.replaceAll("\\-(?i)" + PasswordProperty.PASSWORD.getShortName() + "(?-i)(?:\\s|=|:)" + quotedPasswd + "\\s+", "");
        sql = sql.replaceAll("/" + quotedPasswd + "@", "@");
        sql = sql.replaceAll("/" + quotedPasswd + "\\s*$", "");
        return sql;
    }

    /**
     * Maps null to "" so the callers can test isEmpty without null checks.
     */
    private String stringify(Object value)
    {
        return value != null ? value.toString() : "";
    }
}
