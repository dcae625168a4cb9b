package oracle.dbtools.raptor.newscriptrunner.commands.connect;

/**
 * Closes a connection the way its connector type needs.
 */
public interface Disconnector {
    /**
     * DISCONNECT calls this only for an open connection, after any commit.
     */
    void disconnect();
}
