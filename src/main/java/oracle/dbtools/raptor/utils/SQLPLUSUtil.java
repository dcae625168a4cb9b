package oracle.dbtools.raptor.utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Logger;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptUtils;

/**
 * Helpers of the classic-shell commands.
 */
public final class SQLPLUSUtil {
    private SQLPLUSUtil() {
    }

    /**
     * The command with its text trimmed and trailing semicolons dropped.
     */
    public static ISQLCommand cleanCommand(ISQLCommand cmd) {
        // Trailing whitespace and semicolons go together, so "select 1 ;; " becomes "select 1".
        // The command is changed in place.
        cmd.setSql(cmd.getSql().trim().replaceAll("[;\\s]+$", ""));
        return cmd;
    }

    public static void forceEcho(ScriptRunnerContext ctx, boolean echo, boolean restore) {
        ctx.setEcho(echo);
    }

    public static String getProductName() {
        return "SQL Shell";
    }

    public static void report(ScriptRunnerContext ctx, String msg) {
        ScriptUtils.report(ctx, msg);
    }

    /**
     * WHENEVER SQLERROR EXIT: a set SQL error action ends the run.
     */
    public static void doWhenever(ScriptRunnerContext ctx, ISQLCommand cmd, Connection conn, boolean sqlError) {
        // The run ends only for an SQL error while a nonzero SQL error action is set.
        if (sqlError && ctx.getSqlError() != 0) {
            ctx.setExited(true);
        }
    }

    public static boolean isConnectionClosed(Connection conn) {
        try {
            return conn.isClosed();
        } catch (SQLException e) {
            // A failed check counts as closed.
            return true;
        }
    }

    public static void commitConnection(Connection conn) {
        try {
            // Commits only an open connection that is not in auto-commit; a failure is logged, not
            // thrown.
            if (!conn.isClosed() && !conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (SQLException e) {
            Logger.getLogger(SQLPLUSUtil.class.getName()).warning(e.getMessage());
        }
    }

    /**
     * [0] the first word, [1] the rest (trimmed, "" when none).
     */
    public static String[] nextWordAndRest(String text) {
        // Splits at the first run of whitespace: "  a  b c " gives "a" and "b c", and blank text
        // gives "" and "".
        String[] parts = text.trim().split("\\s+", 2);
        return new String[] { parts[0], parts.length > 1 ? parts[1].trim() : "" };
    }

    /**
     * The shell has no NLS settings of its own to give the session: the session keeps the ones
     * the connection was opened with.
     */
    public static void setupNLS(Connection conn, ScriptRunnerContext ctx) {
    }

    /**
     * The classic form of a failed connect message: the error alone.
     */
    public static void classicUrlMessageAdd(List<String> urlMessage, String user, String url, String feedback) {
        urlMessage.add(feedback + "\n");
    }

    /**
     * A JDBC URL of another vendor's driver.
     */
    public static boolean hasNonOracleStub(String url) {
        // Matches any jdbc: URL outside the jdbc:oracle: prefix. Unlike hasUrlStub, this throws on
        // null.
        return url.startsWith("jdbc:") && !hasUrlStub(url);
    }

    /**
     * A JDBC URL of this database's own driver.
     */
    public static boolean hasUrlStub(String url) {
        return url != null && url.startsWith("jdbc:oracle:");
    }
}
