package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;

/**
 * A command handler: the runner calls beginEvent, handleEvent and endEvent for a command, and
 * handleEvent answers whether it handled it.
 */
public abstract class CommandListener {
    public abstract void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    /**
     * Returning true tells the runner this listener handled the command.
     */
    public abstract boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    public abstract void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    /**
     * The command word this listener is found by, or null for a listener offered SET or SHOW.
     */
    public String getCommand() {
        return null;
    }

    /**
     * False unless a subclass overrides it.
     */
    public boolean isSqlPlus() {
        return false;
    }
}
