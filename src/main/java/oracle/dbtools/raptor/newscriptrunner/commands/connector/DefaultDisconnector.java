/*
 * Disconnects by closing the connection it was given, logging any SQLException as a warning
 * instead of passing it on.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.Disconnector;

/**
 * Closes the connection.
 */
public class DefaultDisconnector implements Disconnector {
    private final Connection connection;

    public DefaultDisconnector(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void disconnect() {
        try {
            connection.close();
        } catch (SQLException e) {
            // The caller cannot tell a failed close from a successful one.
            Logger.getLogger(getClass().getName()).warning(e.getMessage());
        }
    }
}
