/*
 * Serves tenants from a fixed in-memory map from host to a map from username to DataSource.
 * getConnectionManager returns null for an unknown host and otherwise a manager whose users are
 * that map's keys. Connections come from the user's DataSource after a schema check, and
 * authentication opens a connection with the given credentials. Every rate and connection limit
 * reports Long.MAX_VALUE.
 */
package oracle.ml.jetty;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.ml.MongoConnectionManager;
import oracle.ml.MongoSodaException;

public class MongoLocalTenantManager implements MongoTenantManager {
    protected static final Logger LOG = Logger.getLogger(MongoConnectionFactory.class.getName());
    /**
     * Filled from a raw map through an unchecked cast in the constructor.
     */
    Map<String,Map<String,DataSource>> tenants ;

    public class LocalConnectionManager implements MongoConnectionManager {
        private Map<String,DataSource> datasources ;
        private String host ;


        /**
         * A null map is replaced by an empty one, so getUsers gives an empty list and every lookup
         * misses.
         */
        public LocalConnectionManager(Map<String,DataSource> das, String host) {
            if (das != null)
              datasources = das ;
            else
              datasources = new HashMap<>() ;
            this.host = host ;
        }

        /**
         * Copies the keys into a new list rather than exposing the key set.
         */
        public List<String> getUsers() {
            Set<String> keys = datasources.keySet() ;
            List<String> result = new ArrayList<>(keys.size()) ;
            result.addAll(keys) ;
            return result ;
        }

        public Connection getConnection(String username) throws MongoSodaException {

            DataSource ds = datasources.get(username) ;
            if (ds == null)
              return null ;
            try {
                // The cast requires an Oracle JDBC connection; the schema check ignores case, so
                // user "app" passes when CURRENT_SCHEMA is "APP".
                OracleConnection ocon = (OracleConnection) ds.getConnection();
                String actual = ocon.getCurrentSchema();
                if (!username.equalsIgnoreCase(actual)) {
                    throw new IllegalStateException("configuration error - datasource must return connection where CURRENT_SCHEMA is " + username + " but was " + actual);
                }
                return ocon;
            } catch (SQLException e) {
                throw new MongoSodaException(e);
            }
        }

        /**
         * An unknown user gives false without contacting the database, while a SQLException such
         * as a bad password is thrown as MongoSodaException rather than returned as false.
         */
        public boolean authenticate(String username, char[] password) throws  MongoSodaException {
            DataSource ds = datasources.get(username) ;
            if (ds == null)
              return false ;
            try {
              // The password array is turned into a String for the DataSource API, and
              // try-with-resources closes the test connection.
              try (Connection con = ds.getConnection(username, new String(password))) {
                return con != null;
              }
            } catch (SQLException e) {
              LOG.fine("Authentication failed: " + e.getLocalizedMessage());
              throw new MongoSodaException(e);
            }
        }

      @Override
      public String getHost() {
          return host ;
      }

      @Override
      public long getMaxTCPConnections() {
        return Long.MAX_VALUE ;
      }

      @Override
      public long getMaxTCPConnectionRate() {
        return Long.MAX_VALUE ;
      }

      public long getRequestRate() {
        return Long.MAX_VALUE ;
      }
    }

    public MongoLocalTenantManager(Map<?,?> tenants) {
        this.tenants = (Map<String, Map<String, DataSource>>) tenants;
    }

    @Override
    public MongoConnectionManager getConnectionManager(String host) {
        Map<String,DataSource> result = tenants.get(host) ;
        return result == null ? null : new LocalConnectionManager(result, host) ;
    }
}
