/*
 * Declares what the adaptor needs from the database side: users, JDBC connections per auth string,
 * password checks, host and rate limits.
 */
package oracle.ml;

import java.sql.Connection;
import java.util.List;

public interface MongoConnectionManager {
    List<String> getUsers() throws MongoSodaException;
    Connection getConnection(String authString) throws MongoSodaException;
	boolean authenticate(String user, char password[]) throws MongoSodaException;
    String getHost();
	long getMaxTCPConnections();
	long getMaxTCPConnectionRate();
	long getRequestRate();
}
