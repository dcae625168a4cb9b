package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Reconnects with an expired password, asking the database to set the new one at login.
 */
public class ResetPasswordHelper {
    /**
     * Opens a connection from a URL and properties.
     */
    public interface Reconnector {
        Connection apply(String url, Properties props) throws SQLException;
    }

    public Connection resetAndReconnect(ScriptRunnerContext ctx, String user, String url, Properties props,
            String newPassword, SQLException cause, Reconnector reconnector) throws SQLException {
        // The new password goes into a copy, so the caller's props are left unchanged.
        Properties newProps = new Properties();
        newProps.putAll(props);
        // Oracle JDBC driver property that asks for the password to be changed as part of the
        // logon.
        newProps.setProperty("oracle.jdbc.newPassword", newPassword);
        // Any SQLException from the reconnector propagates to the caller.
        return reconnector.apply(url, newProps);
    }
}
