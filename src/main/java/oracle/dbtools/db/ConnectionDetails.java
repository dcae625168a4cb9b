/*
 * Parses a connection descriptor once, at construction, into a URL and optional credentials. The
 * JDBC connection is opened lazily on the first getConn call and cached for later calls, and a
 * connection passed to setConn takes its place.
 */
package oracle.dbtools.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A JDBC connection descriptor: "[USERNAME=u,PASSWORD=p]url" or a plain URL, its driver, and its
 * connection once opened.
 */
public class ConnectionDetails {
    /**
     * DOTALL lets the URL part span line breaks; the user part stops at the first comma, so a user
     * name cannot contain one.
     */
    private static final Pattern CREDENTIALS = Pattern.compile("^\\[USERNAME=([^,]*),PASSWORD=([^\\]]*)\\](.*)$", Pattern.DOTALL);

    private final String url;
    private String user;
    private String password;
    private String driver;
    private Connection conn;

    public ConnectionDetails(String descriptor) {
        Matcher m = CREDENTIALS.matcher(descriptor);
        // Example: "[USERNAME=scott,PASSWORD=x]jdbc:..." gives user "scott", password "x" and the
        // rest as the URL; any other descriptor is used whole as the URL, with no credentials.
        if (m.matches()) {
            user = m.group(1);
            password = m.group(2);
            url = m.group(3);
        } else {
            url = descriptor;
        }
    }

    public String getUrl() {
        return url;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public void setConn(Connection conn) {
        this.conn = conn;
    }

    /**
     * The connection, opened through the DriverManager on first use; null when that fails.
     */
    public Connection getConn() {
        if (conn == null) {
            try {
                // With no parsed user the URL alone is passed, so any credentials must come from
                // the URL itself.
                conn = user != null ? DriverManager.getConnection(url, user, password) : DriverManager.getConnection(url);
            } catch (SQLException e) {
                // Failure is only logged and conn stays null, so the next call tries to connect
                // again.
                Logger.getLogger(getClass().getName()).warning(e.getMessage());
            }
        }
        return conn;
    }
}
