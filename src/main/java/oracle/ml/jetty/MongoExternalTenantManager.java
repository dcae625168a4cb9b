/*
 * Resolves per-host database access through functions supplied in an external map under the keys
 * supplier, enumerator, authenticator and settings. getConnectionManager looks up a host's three
 * database functions and its settings, and returns an inner connection manager only when all three
 * functions exist. That manager caches the functions and settings in volatile fields. When a call
 * through the cached functions throws a RuntimeException, it drops the cache, reloads through the
 * outer lookups and retries once, unless the failure marks the schema as unavailable. Settings
 * hold an absolute expiry time and are reloaded lazily once it has passed, and failures become
 * MongoSodaException with a message taken from the cause chain.
 */
package oracle.ml.jetty;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTransientException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ml.MongoConnectionManager;
import oracle.ml.MongoMessage;
import oracle.ml.MongoServer;
import oracle.ml.MongoSodaException;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonValue;

public class MongoExternalTenantManager implements MongoTenantManager
{
  protected static final Logger LOG = Logger.getLogger(MongoExternalTenantManager.class.getName()) ;
  private static final String EXTERNAL_SERVICES_SUPPLIER = "supplier" ;
  private static final String EXTERNAL_SERVICES_ENUMERATOR = "enumerator" ;
  private static final String EXTERNAL_SERVICES_AUTHENTICATOR = "authenticator" ;
  private static final String EXTERNAL_SERVICES_SETTINGS = "settings" ;
  /**
   * The toString forms of these constants, such as "REQUEST_RATE", are the keys looked up in a
   * host's settings function.
   */
  enum Settings {
    REQUEST_RATE, CONNECTION_RATE, MAX_CONNECTIONS, REFRESH
  }
  /**
   * Used when the provider has no settings for a host; an expiry of Long.MAX_VALUE can never be
   * passed by currentTimeMillis, so these settings are never refreshed.
   */
  private static final ConnectionSettings DEFAULT_SETTINGS = new ConnectionSettings(Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE) ;


  /**
   * Adapts JSON text shaped as {host: {key: number}} to the settings-provider shape: apply(host)
   * gives a per-key lookup, or null when the host is absent.
   */
  public static class JsonSettings implements Function<String,Function<String,Object>> {
    OracleJsonObject obj ;

    public JsonSettings(String value) {
      OracleJsonFactory f = new OracleJsonFactory() ;
      // The whole text is parsed once here, so later lookups only read the parsed object.
      obj = f.createJsonTextValue(new StringReader(value)).asJsonObject() ;
    }

    @Override
    public Function<String, Object> apply(String host) {
      OracleJsonValue v = obj.get(host) ;
      if (v == null)
        return null ;
      else
        return new Function<String,Object>() {
          @Override
          public Object apply(String key) {
            // The per-host value is read as an object; a missing key gives null, which
            // getConnectionSettings turns into Long.MAX_VALUE.
            OracleJsonValue v2 = v.asJsonObject().get(key) ;
            if (v2 == null)
              return null ;
            // Only DECIMAL values are accepted and are returned as long values, matching the Long
            // casts in getConnectionSettings; any other type, such as a string, throws
            // IllegalStateException carrying the value's text.
            switch (v2.getOracleJsonType()) {
              case DECIMAL : return v2.asJsonNumber().longValue() ;
              default: throw new IllegalStateException(String.valueOf(v2)) ;
            }
          }
        } ;
    }
  }

  /**
   * Bundles the three functions for one host; the outer getDatabaseFunctions builds one only when
   * all three are non-null.
   */
  private static class DatabaseFunctions {
    final Iterable<String> enumerator ;
    final Function<String,Connection> supplier ;
    final BiFunction<String,char[],Boolean> authenticator ;

    DatabaseFunctions(Iterable<String> enumerator, Function<String,Connection> supplier, BiFunction<String,char[],Boolean> authenticator) {
      this.enumerator = enumerator ;
      this.supplier = supplier ;
      this.authenticator = authenticator ;
    }

    Iterable<String> getEnumerator() {
      return enumerator ;
    }

    Function<String,Connection> getSupplier() {
      return supplier ;
    }

    BiFunction<String,char[],Boolean> getAuthenticator() {
      return authenticator ;
    }
  }

  /**
   * expires is an absolute epoch-millisecond time, not a duration; the other three fields are
   * limits that the getMax and getRequestRate methods report.
   */
  private static class ConnectionSettings {
    final long expires ;
    final long requestRate ;
    final long connectionRate ;
    final long maxConnections ;
    public ConnectionSettings(long expires, long requestRate, long connectionRate, long maxConnections) {
      this.expires = expires ;
      this.requestRate = requestRate ;
      this.connectionRate = connectionRate ;
      this.maxConnections = maxConnections ;
    }

    long getExpires() {
      return expires ;
    }

    long getRequestRate() {
      return requestRate ;
    }

    long getConnectionRate() {
      return connectionRate ;
    }

    long getMaxConnections() {
      return maxConnections ;
    }
  }

  /**
   * Non-static so that it can reload functions and settings through the enclosing manager's
   * lookups; the volatile fields let a cache clear or refresh made on one thread be seen by
   * others.
   */
  private class ExternalConnectionManager implements MongoConnectionManager
  {
    private String host ;
    private volatile DatabaseFunctions databaseFunctions ;
    private volatile ConnectionSettings settings ;

    ExternalConnectionManager(DatabaseFunctions functions, ConnectionSettings settings, String host) {
      this.databaseFunctions = functions ;
      this.host = host ;
      this.settings = settings ;
    }


    @Override
    public String getHost() {
      return host;
    }


    public Connection getConnection(String username) throws MongoSodaException {
      return getConnection(username, true) ;
    }

    /**
     * The retry flag bounds recursion to one extra attempt: if the first supplier call throws a
     * plain RuntimeException, the cache is cleared and the call is repeated with retry false, and
     * a second failure is converted to MongoSodaException.
     */
    private Connection getConnection(String username, boolean retry) throws MongoSodaException {
        if (LOG.isLoggable(Level.FINE))
          LOG.fine("Getting connection for " + username);
        Connection result = null ;
        try {
          // If the reload finds no functions, supplier() returns null and apply throws
          // NullPointerException, which the catch below handles like any other RuntimeException.
          Function<String,Connection> supplier = supplier() ;
          result = supplier.apply(username) ;
        } catch (RuntimeException e) {
          //Cached functions are used first; on failure they are refreshed and the call retried once
          logFine("ML: Runtime exception obtaining connection", e);
          if (retry && checkRetry(e)) {
            clearDatabaseFunctionCache() ;
            return getConnection(username, false) ;
          } else {
            throw createUnavailableException(e) ;
          }
        }

        if (LOG.isLoggable(Level.FINE)) {
          LOG.fine("Got connection " + result);
        }

        // A null returned by the supplier is passed back unchanged.
        return result;
    }

    /**
     * An unavailable schema gives a fixed message. Otherwise the first SQLException in the cause
     * chain that has a message replaces e, so the database's own text is reported, and the generic
     * message is used only when no message exists. The chosen throwable becomes the cause.
     */
    private MongoSodaException createUnavailableException(Throwable e) {
      String msg ;
      if (isSchemaNotAvailable(e)) {
        msg = MongoMessage.RR_SCHEMA_UNAVAILABLE.get() ;
      } else {
        SQLException se = getSQLException(e) ;
        if (se != null && se.getMessage() != null)
          e = se ;
        if (e.getMessage() != null) {
          msg = MongoMessage.RR_DB_UNAVAILABLE2.get(e.getMessage()) ;
        } else {
          msg = MongoMessage.RR_DB_UNAVAILABLE.get() ;
        }
      }
      MongoSodaException me = new MongoSodaException(msg) ;
      me.initCause(e) ;
      return me ;
    }

    /**
     * Walks the cause chain recursively and returns the first SQLException, or null when the chain
     * holds none.
     */
    private SQLException getSQLException(Throwable e) {
      if (e instanceof SQLException)
        return (SQLException) e;
      if (e.getCause() != null) {
        return getSQLException(e.getCause()) ;
      } else
        return null ;
    }

    public boolean authenticate(String username, char[] password) throws MongoSodaException {
      return authenticate(username, password, true) ;
    }

    /**
     * A false result on the first attempt triggers a probe connection. If the probe succeeds it is
     * closed and false stands as a credential failure. If it throws a retryable RuntimeException,
     * the cache is cleared and authentication is repeated once.
     */
    private boolean authenticate(String username, char[] password, boolean retry) throws MongoSodaException {
      try {
        BiFunction<String, char[], Boolean> authenticator = authenticator();
        // Null when no complete set of functions can be loaded for the host; this is reported as a
        // failed login, not an exception.
        if (authenticator == null) {
          LOG.severe("No authenticator available for " + host);
          return false;
        }
        if (LOG.isLoggable(Level.FINE))
          LOG.fine("Authenticating for " + username);
        boolean result = authenticator.apply(username, password);
        if (!result) {
          //If authenticate returned false then try opening a connection
          //to check whether the cached functions are still usable
          if (retry) {
            try {
              Connection con = supplier().apply(username) ;
              if (con != null)
                con.close();
            } catch (RuntimeException e) {
              logFine("ML: Tried connection after failed auth", e);
              if (retry && checkRetry(e)) {
                //Connection failed so refresh cache and try again
                clearDatabaseFunctionCache();
                return authenticate(username, password, false);
              }
              //Connection finally failed. Not much point trying to authenticate then.
              if (LOG.isLoggable(Level.FINE))
                LOG.fine("Error during authentication " + e.getMessage());
              // retry is true in this block, so reaching here means checkRetry was false, that is,
              // the schema is not available and the schema-unavailable message is used.
              throw createUnavailableException(e);
            } catch (SQLException e) {
              // A failure to close the probe connection also drops the cache but keeps the false
              // result.
              clearDatabaseFunctionCache();
              logFine("ML: Closing connection exception", e);
            }
          }
        }
        return result;
      } catch (RuntimeException e) {
        logFine("ML: RuntimeException after calling authenticator", e);
        if (retry) {
          //Refresh cache and try again
          clearDatabaseFunctionCache() ;
          if (authenticate(username, password, false))
            return true ;
        }
        throw createUnavailableException(e) ;
      }
    }

    private void logFine(String title, Exception e) {
      if (LOG.isLoggable(Level.FINE))
        LOG.fine(title + "\n" + MongoServer.renderException(e)) ;

    }

    /**
     * Any RuntimeException is retried except the schema-not-available case, since reloading
     * functions would not change that outcome.
     */
    private boolean checkRetry(RuntimeException e) {
      //Retry unless connection failed because no such schema
      return !isSchemaNotAvailable(e) ;
    }

    /**
     * Only the direct cause is inspected; a SQLTransientException deeper in the chain does not
     * count.
     */
    private boolean isSchemaNotAvailable(Throwable e) {
      // An IllegalArgumentException caused by a SQLTransientException with
      // SQLState 08003 means the schema is not available
      if (e instanceof IllegalArgumentException && e.getCause() instanceof SQLTransientException) {
        SQLTransientException ste = (SQLTransientException) e.getCause();
        String sqlState = ste.getSQLState();
        return "08003".equals(sqlState);
      }
      return false ;
    }

    public List<String> getUsers() throws MongoSodaException {
        return getUsersInternal(true);
    }

    /**
     * Returns null, not an empty list, when no enumerator is available; iteration runs inside the
     * try, so a failure while iterating also triggers the single refresh and retry.
     */
    private List<String> getUsersInternal(boolean retry) throws MongoSodaException {
      try {
        Iterable<String> enumerator = enumerator() ;
        if (enumerator == null)
          return null ;
        List<String> result = new ArrayList<>() ;
        for (String schema : enumerator) {
          result.add(schema) ;
        }
        return result ;
      } catch (RuntimeException e) {
        logFine("ML: RuntimeException listing databases", e);
        if (retry) {
          //Refresh cache
          clearDatabaseFunctionCache() ;
          return getUsersInternal(false);
        } else {
          throw createUnavailableException(e);
        }
      }
    }

    @Override
    public long getMaxTCPConnections() {
      // Reading a limit may reload the settings if they have expired.
      return getConnectionSettings().getMaxConnections();
    }

    @Override
    public long getMaxTCPConnectionRate() {
      return getConnectionSettings().getConnectionRate();
    }

    public long getRequestRate() {
      return getConnectionSettings().getRequestRate() ;
    }

    private Function<String, Connection> supplier() {
      DatabaseFunctions functions = getDatabaseFunctions() ;
      return functions == null ? null : functions.getSupplier() ;
    }

    private Iterable<String> enumerator() {
      DatabaseFunctions functions = getDatabaseFunctions() ;
      return functions == null ? null : functions.getEnumerator() ;
    }

    private BiFunction<String, char[], Boolean> authenticator() {
      DatabaseFunctions functions = getDatabaseFunctions() ;
      return functions == null ? null : functions.getAuthenticator() ;
    }

    /**
     * Double-checked locking on the volatile field: only one thread reloads at a time. A null
     * result is not cached, so the next call tries the lookup again.
     */
    private DatabaseFunctions getDatabaseFunctions() {
      DatabaseFunctions functions = databaseFunctions ;
      if (functions == null) {
        synchronized (this) {
          functions = databaseFunctions ;
          if (functions == null) {
            functions = MongoExternalTenantManager.this.getDatabaseFunctions(host) ;
            databaseFunctions = functions ;
          }
        }
      }
      return functions ;
    }

    /**
     * Only nulls the field without locking; the next call through getDatabaseFunctions reloads.
     */
    private void clearDatabaseFunctionCache() {
      LOG.fine("Releasing database function cache");
      databaseFunctions = null ;
    }

    /**
     * Example: REFRESH 60000 read at time 1000 gives expires 61000, so a call at 61001 reloads.
     * The check is unsynchronised, so concurrent callers may each refresh, and the last write is
     * kept.
     */
    private ConnectionSettings getConnectionSettings() {
      ConnectionSettings settings = this.settings ;
      if (settings == null || System.currentTimeMillis() > settings.getExpires())
        settings = refreshSettings() ;
      return settings ;
    }

    private ConnectionSettings refreshSettings() {
      ConnectionSettings settings = MongoExternalTenantManager.this.getConnectionSettings(host) ;
      // Storing DEFAULT_SETTINGS, which never expires, means the provider is not asked again by
      // this manager.
      if (settings == null) {
        LOG.fine("No settings returned by external provider. No rate or connection limits will be active.");
        settings = DEFAULT_SETTINGS ;
      }
      this.settings = settings ;
      return settings ;
    }


  }

  /**
   * Values are looked up and cast unchecked on every access by the four getters below.
   */
  private Map<?,?> externalServices ;

  public MongoExternalTenantManager(Map<?,?> externalServices) {
    this.externalServices = externalServices ;
  }


  @Override
  public MongoConnectionManager getConnectionManager(String host) {
    // settings may be null here; the inner manager then loads them on first use through
    // refreshSettings.
    ConnectionSettings settings = getConnectionSettings(host) ;
    DatabaseFunctions functions = getDatabaseFunctions(host) ;
    if (LOG.isLoggable(Level.FINE))
      LOG.fine("Getting ConnectionManager for " + host + " (" + String.valueOf(functions == null) + "," + String.valueOf(settings == null) + ")");
    return functions == null ? null : new ExternalConnectionManager(functions, settings, host);
  }


  /**
   * Each map entry is a function from host to that host's function; all three must yield non-null
   * values or the result is null.
   */
  DatabaseFunctions getDatabaseFunctions(String host) {
    Function<String,Function<String,Connection>> suppliers = getSuppliers() ;
    Function<String,Iterable<String>> enumerators = getEnumerators() ;
    Function<String,BiFunction<String,char[],Boolean>> authenticators = getAuthenticators() ;
    Function<String,Connection> supplier = suppliers.apply(host) ;
    Iterable<String> enumerator = enumerators.apply(host) ;
    BiFunction<String,char[],Boolean> authenticator = authenticators.apply(host) ;
    return supplier != null && enumerator != null && authenticator != null
        ? new DatabaseFunctions(enumerator, supplier, authenticator) : null ;
  }

  /**
   * A missing or negative limit becomes Long.MAX_VALUE. The values are cast to Long, so the
   * provider must return Long objects, as JsonSettings does.
   */
  ConnectionSettings getConnectionSettings(String host) {
    Function<String,Function<String,Object>> settingsProvider = getSettings() ;
    Function<String,Object> settings = settingsProvider == null ? null : settingsProvider.apply(host) ;
    if (settings == null)
      return null ;

    Long requestRate = (Long) settings.apply(Settings.REQUEST_RATE.toString()) ;
    requestRate = (requestRate != null && requestRate >= 0) ? requestRate : Long.MAX_VALUE ;
    Long connectionRate = (Long) settings.apply(Settings.CONNECTION_RATE.toString()) ;
    connectionRate = (connectionRate != null && connectionRate >= 0) ? connectionRate : Long.MAX_VALUE ;
    Long maxConnections = (Long) settings.apply(Settings.MAX_CONNECTIONS.toString()) ;
    maxConnections = (maxConnections != null && maxConnections >= 0) ? maxConnections : Long.MAX_VALUE ;
    // For example, a negative REFRESH becomes Long.MAX_VALUE, so these settings never expire.
    Long expires = (Long) settings.apply(Settings.REFRESH.toString()) ;
    //Expiry millis from now
    expires = (expires != null && expires >= 0) ? System.currentTimeMillis() + expires : Long.MAX_VALUE ;

    return new ConnectionSettings(expires, requestRate, connectionRate, maxConnections) ;
  }

  /**
   * This and the three getters below return whatever the map holds under their key, or null when
   * the key is absent.
   */
  public Function<String,BiFunction<String,char[],Boolean>> getAuthenticators() {
    return (Function<String,BiFunction<String,char[],Boolean>>) externalServices.get(EXTERNAL_SERVICES_AUTHENTICATOR);
  }

  public Function<String,Iterable<String>> getEnumerators() {
    return (Function<String,Iterable<String>>)externalServices.get(EXTERNAL_SERVICES_ENUMERATOR);
  }

  public Function<String,Function<String,Connection>> getSuppliers() {
    return (Function<String,Function<String,Connection>>)externalServices.get(EXTERNAL_SERVICES_SUPPLIER);
  }

  public Function<String,Function<String,Object>> getSettings() {
    return (Function<String,Function<String,Object>>)externalServices.get(EXTERNAL_SERVICES_SETTINGS);
  }



}
