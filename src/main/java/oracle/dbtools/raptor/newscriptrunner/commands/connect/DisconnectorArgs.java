/*
 * Wraps the connection that a disconnector will close.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * What a disconnector is made from: the connection to close.
 */
public final class DisconnectorArgs {
    private final Connection connection;

    private DisconnectorArgs(Connection connection) {
        this.connection = connection;
    }

    /**
     * The context and command are accepted but not stored; only the connection is kept, so
     * getConnection is all a disconnector can read back.
     */
    public static DisconnectorArgs create(Connection connection, ScriptRunnerContext ctx, ISQLCommand cmd) {
        return new DisconnectorArgs(connection);
    }

    public Connection getConnection() {
        return connection;
    }
}
