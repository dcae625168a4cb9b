package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.sql.Connection;

/**
 * Opens a connection; null when it fails (the error goes to the property consumer).
 */
public interface Connector {
    /**
     * Callers must check for null rather than expect an exception.
     */
    Connection connect();
}
