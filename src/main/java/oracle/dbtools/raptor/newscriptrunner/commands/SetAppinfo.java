package oracle.dbtools.raptor.newscriptrunner.commands;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Tells the database which script runs now, as the module of the session.
 */
public final class SetAppinfo {
    private SetAppinfo() {
    }

    /**
     * Level is the script nesting depth; 0 names the program itself.
     */
    public static void setAppinfo(ScriptRunnerContext ctx, Connection conn, String name, int level) {
        // The level is padded to two digits, e.g. level 3 and "login.sql" give "03@ login.sql".
        String module = level > 0 ? String.format("%02d@ %s", level, name) : name;
        // Recorded on the context even when there is no connection.
        ctx.putProperty("script.runner.appinfo", module);
        if (conn != null) {
            try {
                conn.setClientInfo("OCSID.MODULE", module);
            } catch (SQLException e) {
                // A driver that refuses the client info only logs at FINE, and the command goes
                // on.
                Logger.getLogger(SetAppinfo.class.getName()).fine(e.getMessage());
            }
        }
    }
}
