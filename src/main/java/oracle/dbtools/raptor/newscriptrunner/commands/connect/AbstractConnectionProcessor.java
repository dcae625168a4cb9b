/*
 * Holds the script context, the command and the context's output stream for one CONNECT or
 * DISCONNECT processor, and closes a connection either through a Disconnector or by closing it
 * directly. The output stream is read once, at construction, so the processor keeps writing to the
 * stream the context had then.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Base of the CONNECT and DISCONNECT processing of one command.
 */
abstract class AbstractConnectionProcessor {
    protected final ScriptRunnerContext ctx;
    protected final ISQLCommand cmd;
    protected final OutputStream out;

    AbstractConnectionProcessor(ScriptRunnerContext ctx, ISQLCommand cmd) {
        this.ctx = ctx;
        this.cmd = cmd;
        this.out = ctx.getOutputStream();
    }

    /**
     * Closes through the disconnector, or directly without one.
     */
    void disposeConnection(Connection connection, Disconnector disconnector) {
        // With a disconnector the connection argument is not used at all; without one, the
        // connection itself is closed.
        if (disconnector != null) {
            disconnector.disconnect();
        } else {
            try {
                connection.close();
            } catch (SQLException e) {
                // A failed close is only logged as a warning and is not passed on, so callers
                // carry on as if it had closed.
                Logger.getLogger(getClass().getName()).warning(e.getMessage());
            }
        }
    }
}
