/*
 * Static helpers for commands: writing a message line, noting a REST connection in the context,
 * and parsing a connect argument. The parser strips a trailing edition=, then a trailing as-role,
 * then scans the remaining logon for '/' and '@' outside double quotes, and returns the pieces
 * with their positions in a ConnectionDetails.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Script helpers: reports and the connect-spec parser.
 */
public final class ScriptUtils {
    /**
     * Both patterns are anchored at the end, so the edition must come last: "scott/tiger edition=e
     * as sysdba" leaves "edition=e" inside the password.
     */
    private static final Pattern EDITION = Pattern.compile("\\s+edition\\s*=\\s*(\\S+)\\s*$", Pattern.CASE_INSENSITIVE);
    private static final Pattern ROLE = Pattern.compile("\\s+(as\\s+(\\w+))\\s*$", Pattern.CASE_INSENSITIVE);
    private static final List<String> ROLES = Arrays.asList("sysdba", "sysoper", "sysasm", "sysbackup", "sysdg", "syskm", "sysrac");

    private ScriptUtils() {
    }

    /**
     * Writes a message line; an empty message writes nothing.
     */
    public static void report(ScriptRunnerContext ctx, String msg) {
        // A newline is added only when missing, so "done" and "done\n" print the same.
        if (msg != null && !msg.isEmpty()) {
            ctx.write(msg.endsWith("\n") ? msg : msg + "\n");
        }
    }

    /**
     * Notes whether the connection is a REST (http) one.
     */
    public static void setHttpCon(Connection conn, ScriptRunnerContext ctx, boolean http) {
        ctx.putProperty("script.runner.httpcon", http);
    }

    /**
     * Parses "connect user[/password][@connect_identifier] [as role] [edition=e]". Parts not given
     * are null.
     */
    public static ConnectionDetails getConnectionDetails(String command) {
        String[] words = command.trim().split("\\s+", 2);
        // The leading space lets each pattern's \s+ match when no logon precedes: "connect as
        // sysdba" finds the role and leaves an empty logon.
        String rest = " " + (words.length > 1 ? words[1] : "");
        String edition = null;
        String role = null;
        boolean roleBad = false;
        Matcher m = EDITION.matcher(rest);
        if (m.find()) {
            edition = m.group(1);
            rest = rest.substring(0, m.start());
        }
        m = ROLE.matcher(rest);
        if (m.find()) {
            role = m.group(1);
            // An unlisted role such as "as admin" is still kept, with roleBad set.
            roleBad = !ROLES.contains(m.group(2).toLowerCase(Locale.ROOT));
            rest = rest.substring(0, m.start());
        }
        String logon = rest.trim();
        int slash = -1;
        int at = -1;
        boolean quoted = false;
        // Quotes toggle a flag that hides '@' and '/' inside them; only the first '@' counts, and
        // only a '/' before it: "scott/tiger@db" gives slash 5 and at 11.
        for (int i = 0; i < logon.length(); i++) {
            char c = logon.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '@' && at == -1) {
                at = i;
            } else if (!quoted && c == '/' && slash == -1 && at == -1) {
                slash = i;
            }
        }
        int userEnd = slash != -1 ? slash : at != -1 ? at : logon.length();
        // An empty logon gives a null user and sets callDialog; "/" alone gives an empty user and
        // an empty password.
        String user = logon.isEmpty() && slash == -1 ? null : logon.substring(0, userEnd);
        // Only the password loses its surrounding quotes; the user keeps them.
        String password = slash == -1 ? null : unquote(logon.substring(slash + 1, at != -1 ? at : logon.length()));
        String url = at == -1 ? null : logon.substring(at + 1);
        return new ConnectionDetails(logon, logon.isEmpty(), user, password, url, role, roleBad, at, slash, null, edition);
    }

    private static String unquote(String text) {
        return text.length() > 1 && text.startsWith("\"") && text.endsWith("\"") ? text.substring(1, text.length() - 1) : text;
    }
}
