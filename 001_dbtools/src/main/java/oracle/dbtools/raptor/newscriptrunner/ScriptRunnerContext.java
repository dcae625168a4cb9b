package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;

/**
 * State of one script run: its connection.
 */
public class ScriptRunnerContext {
    private static volatile ScriptRunnerContext currentContext;

    private Connection currentConnection;

    /**
     * The context of the script running now, or null outside a run.
     */
    public static ScriptRunnerContext getCurrentContext() {
        return currentContext;
    }

    public Connection getCurrentConnection() {
        return currentConnection;
    }
}
