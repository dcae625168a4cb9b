/*
 * Wraps one JDBC connection and one SODA database handle so that MongoDB-style commands can read
 * and write Oracle JSON collections, manage users and roles, collect storage statistics and turn
 * hints into optimizer hint text. A caller first attaches a connection with setDatabase and then
 * selects a collection with setCollection, or with a create, drop or index method that calls it.
 * After that, document, index, cursor and statistics calls work on the cached jcol and colladmin.
 * Most database calls run between setBusy and clearBusy. Writes are committed at once unless
 * startTransaction has turned off auto-commit; in that case endTransaction commits or rolls back.
 * Open cursors are counted so that close keeps the connection until the last cursor is closed, and
 * release rolls back any write still marked pending.
 */
package oracle.ml;

import jakarta.json.JsonException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleConnection;
import oracle.json.common.DistinctValue;
import oracle.json.common.DocumentCodec;
import oracle.json.common.MetricsCollector;
import oracle.json.util.Pair;
import oracle.ml.agg.PipelineStage;
import oracle.ml.generic.GrantManager;
import oracle.ml.oson.BsonOsonCodecFactory;
import oracle.soda.OracleCollection;
import oracle.soda.OracleCollectionAdmin;
import oracle.soda.OracleCursor;
import oracle.soda.OracleDatabase;
import oracle.soda.OracleDatabaseAdmin;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.OracleOperationBuilder;
import oracle.soda.rdbms.impl.CollectionAggregationImpl;
import oracle.soda.rdbms.impl.CollectionDescriptor;
import oracle.soda.rdbms.impl.OracleCollectionImpl;
import oracle.soda.rdbms.impl.OracleCursorImpl;
import oracle.soda.rdbms.impl.OracleDatabaseImpl;
import oracle.soda.rdbms.impl.OracleDocumentImpl;
import oracle.soda.rdbms.impl.OracleOperationBuilderImpl;
import oracle.soda.rdbms.impl.WriteResult;
import oracle.soda.rdbms.impl.cache.CacheOfDescriptorCaches;
import oracle.soda.rdbms.impl.cache.DescriptorCache;
import oracle.sql.json.OracleJsonDatum;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonValue;
import oracle.ucp.jdbc.ValidConnection;

import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonType;
import org.bson.BsonValue;

/**
 * Invokes SODA methods
 * One handler is used per connection per request.
 *
 * An MongoSodaHandler is used to make the actual calls to SODA.
 * @see oracle.ml.MongoSharedServices
 */
public final class MongoSodaHandler {

   /**
    * Key in a document hint whose string value is passed on as raw optimizer hint text by
    * generateDocumentHint.
    */
   private static final String HINT_OP_SQL     = "$native";
   /**
    * Key in a document hint that generateDocumentHint renders as NO_INDEX on the collection's
    * database object.
    */
   private static final String HINT_OP_NATURAL = "$natural";

   /**
    * Read once when the class loads, from the system property oracle.ml.version_check, with a
    * default of true. When it is false, checkDatabaseVersion never rejects a database, whatever
    * its major version.
    */
   private static final Boolean DATABASE_VERSION_CHECK =
      Boolean.valueOf(System.getProperty("oracle.ml.version_check", "true"));

   static final Logger log = Logger.getLogger(MongoSodaHandler.class.getName());
   /**
    * Sentinel limit meaning no row cap. Methods map it to Integer.MAX_VALUE before they pass a
    * limit to SODA.
    */
   public  static final int UNLIMITED_ROWS = -1;

   /**
    * Filled in by the static initializer from the bundled metadata.json. Each variant differs from
    * METADATA only in the key and content column settings edited there.
    */
   private static String METADATA;
   private static String METADATA_19C;
   private static String METADATA_21C;
   private static String METADATA_23C;
   private static String METADATA_JSON_DOCUMENT;
   /**
    * Column names read from the parsed metadata in the static initializer and published for use
    * outside this class.
    */
   public static String DEFAULT_KEY_COLUMN;
   public static String DEFAULT_CONTENT_COLUMN;
   public static String DEFAULT_CREATED_COLUMN;
   public static String DEFAULT_MODIFIED_COLUMN;
   public static String DEFAULT_VERSION_COLUMN;

   private enum OPERATION { COMMIT, ROLLBACK };

   private final MongoSharedServices   shared;
   private final MongoConfiguration    conf;
   private final MetricsCollector      metrics;
   /**
    * Not final because attachManager can replace it and close sets it to null. A null manager
    * makes closeIfUnmanaged close the connection, and it turns off consumer group resets.
    */
   private MongoSodaManager     manager;

   /**
    * Set by setDatabase. Set to null by close, and by checkDb or checkDatabaseVersion when they
    * reject the database.
    */
   private Connection           conn           = null;
   private Savepoint            savePoint      = null;
   /**
    * Auto-commit mode the connection had when it was attached. close restores it before closing
    * the connection.
    */
   private boolean              autoCommit     = false;
   /**
    * True between startTransaction and endTransaction. While it is set, doCommit and doRollback do
    * nothing, setSavepoint creates real savepoints, and clearBusy keeps pendingWrite.
    */
   private boolean              inTransaction  = false;
   /**
    * Set by setBusy(true). clearBusy clears it unless a transaction is open or the clear follows a
    * lock. release rolls back when it is still set.
    */
   private boolean              pendingWrite   = false;
   private String               account        = null;
   private String               collection     = null;
   /**
    * Database handle and its admin object, built by setDatabase. A null dbadmin makes
    * listCollections return empty and forceCreate fail.
    */
   private OracleDatabaseImpl   jdb         = null;
   private OracleDatabaseAdmin  dbadmin     = null;
   /**
    * Current collection and its admin object. Both are null when the named collection does not
    * exist, and many methods test them before touching the database.
    */
   private OracleCollection     jcol        = null;
   private OracleCollectionAdmin colladmin = null;
   private GrantManager         grantmgr       = null;
   /**
    * Codecs fetched lazily from the manager. BsonJson converts between BSON and JSON text, and
    * transcoder converts between BSON and OSON binary images.
    */
   private DocumentCodec<BsonDocument> BsonJson   = null;
   private DocumentCodec<BsonDocument> transcoder = null;
   /**
    * Number of cursors handed out by this handler and not yet closed. close refuses to give up the
    * connection while it is positive.
    */
   private int                  cursor_count   = 0;
   /**
    * Captured at construction and used by checkForRefresh as the current time, so every staleness
    * check in one request uses the same instant.
    */
   private long                 currentTime    = System.currentTimeMillis();
   /**
    * A negative value opens collections without a cache timeout. Zero or more is passed to
    * openCollection, and a positive value also makes createException evict the collection from
    * SODA's caches.
    */
   private long                 maxCacheTimeout = -1L;

   /**
    * Consumer groups the session can switch to on an autonomous database. Each constant carries
    * the service string passed to CS_SESSION.SWITCH_SERVICE.
    */
   private enum ConsumerGroup { LOW("LOW"), TP("TP"), TPURGENT("TPURGENT"), MEDIUM("MEDIUM"), HIGH("HIGH");
      String service;
      ConsumerGroup(String service) {
         this.service = service;
      }

      public String getServiceString() {
         return service;
      }
   }
   /**
    * The group the session is taken to be in. It changes only after a successful switch, and
    * setToDefaultConsumerGroup sets it back to LOW after hinted operations.
    */
   private      ConsumerGroup   consumerGroup        = ConsumerGroup.LOW;

   // Oracle error codes
   private static final int ORA_INDEX_NOT_EXISTS      = 40760;
   /**
    * The statistics loaders treat these error codes as no statistics rather than as failures.
    */
   private static final int ORA_FEATURE_UNSUPPORTED   = 29886;
   private static final int ORA_NO_ROWS               = 1403;
   private static final int ORA_TABLE_NOT_EXISTS      = 942;

   /**
    * Threshold for statistics: getStatistics samples by aggregation only when the approximate row
    * count is at or below it, and checkForRefresh uses it as the step by which the stats timeout
    * grows.
    */
   private static final int SAMPLE_ROWS               = 1000;

   /**
    * Creates a request context for SODA access.
    * @param shared Resources shared among handlers
    * @param metrics Metrics collector
    * @param manager MongoDB context manager
    * @param account Account name
    */
   public MongoSodaHandler(MongoSharedServices shared, MetricsCollector metrics,
                           MongoSodaManager manager, String account) {
      // The account name is lowercased and then mapped through the manager's name cache before it
      // is stored. getSchemaName and the connection lookup both see that cached form.
      account = manager.nameFromCache(account.toLowerCase());
      this.shared    = shared;
      this.metrics   = metrics;
      this.manager   = manager;
      this.account   = account;
      this.conf
         = shared.getMongoConfiguration();
   }

   /**
    * Checks whether we are using the specified connection.
    * @param conn Connection
    * @return True iff we are using the right connection
    */
   public boolean usesConnection(Connection conn) {
      // Identity comparison: true only for this exact Connection object, not for an equal one.
      return this.conn == conn;
   }

   /**
    * Assigns a context manager.
    * The manager holds the context shared by several handlers.
    * @param manager Context manager
    */
   void attachManager(MongoSodaManager manager) {
      this.manager = manager;
   }

   /**
    * Starts a transaction.
    * @throws MongoSodaException General exception
    */
   public void startTransaction() throws MongoSodaException {
      // Repeated calls do no harm, because auto-commit is switched off only on the first call of a
      // transaction.
      if (!inTransaction) {
         disableAutoCommit();
         inTransaction = true;
      }
   }

   /**
    * Ends the transaction.
    * @param successful True if ending in success
    * @throws MongoSodaException General exception
    */
   public void endTransaction(boolean successful) throws MongoSodaException {
      // The flag is cleared before committing because doCommitOrRollback returns at once while
      // inTransaction is set. Clearing it afterwards would skip the commit or rollback.
      if (inTransaction) {
         inTransaction = false;
         if (successful) {
            doCommit();
         } else {
            doRollback();
         }
      }
   }

   /**
    * Savepoints are taken only inside a transaction. In auto-commit mode each statement commits on
    * its own, so there is nothing to roll back to.
    */
   private void setSavepoint() throws MongoSodaException {
      if (!inTransaction) {
         return;
      }
      try {
         savePoint = conn.setSavepoint();
      }
      catch(SQLException e) { throwMongoException(e); }
   }

   /**
    * Called with false after a successful multi-row write and with true after a failure. Rolling
    * back to the savepoint undoes only that write and keeps the rest of the transaction. The
    * savepoint reference is dropped in every case.
    */
   private void releaseSavepoint(boolean rollback) throws MongoSodaException {
      if (savePoint == null) {
         return;
      }
      try {
         if (rollback) { conn.rollback(savePoint); }
      }
      catch(SQLException e) { throwMongoException(e); }
      finally { savePoint = null; }
   }

   /**
    * Attaches the Oracle context.
    * Obtains a SODA context from a connection.
    * The connection is remembered for later reuse.
    * @param conn Database connection
    * @throws MongoSodaException General exception
    */

   public void setDatabase(Connection conn) throws MongoSodaException {
      // A descriptor cache keyed by schema name is fetched or created only when caching is enabled
      // in the configuration; otherwise null is passed on.
      CacheOfDescriptorCaches  cacheOfDescriptorCaches = null;
      DescriptorCache descriptorCache = null;
      if ( conf.isCacheEnabled() ) {
          cacheOfDescriptorCaches = shared.getCacheOfDescriptorCaches();
      }
      if ( cacheOfDescriptorCaches != null ) {
                descriptorCache = cacheOfDescriptorCaches.putIfAbsentAndGet(getSchemaName());
      }
      setDatabase (descriptorCache, conn);
   }

   /**
    * A supplied connection is used as given, and no database identity or version check runs. With
    * null, a connection is taken from the pool for the account's database user and checkDb
    * validates it. Either way the original auto-commit mode is saved for close, auto-commit is
    * switched on, and a SODA database handle is built over the connection.
    */
   public void setDatabase(DescriptorCache dcache, Connection conn) throws MongoSodaException {
      try {
         if (conn != null) {
            this.conn  = conn;
         }
         else {
            MongoContext ctx = manager.getContext();
            this.conn  = shared.getConnectionManager().getConnection(ctx.getDatabaseUser(account));

            if(log.isLoggable(Level.FINE))
               log.fine("Connection #"+System.identityHashCode(this.conn)+
                " opened");

            if (this.conn == null) {
               throw MongoSodaException.buildException(
                  MongoMessage.EX_NO_CONNECTION,account);
            }
            // checkDb may close this pool connection and throw if it reaches a different database
            // or one whose version is refused.
            checkDb();
         }

         autoCommit = this.conn.getAutoCommit();    // For restore

         // Switch to auto-commit mode
         if (!autoCommit) {
            this.conn.setAutoCommit(true);
         }
      }
      catch(SQLException e) { throw sqlExceptionToMongoException(e); }

      // The cast requires an Oracle JDBC connection. The handle shares the manager's JSON factory
      // provider and factory.
      jdb = new OracleDatabaseImpl ((oracle.jdbc.OracleConnection) this.conn,dcache, metrics,
                                     manager.getJsonFactoryProvider(), true);
      jdb.setJsonFactory(manager.getJsonFactory());
      dbadmin = jdb.admin();

      if (dbadmin == null) {
         throw MongoSodaException.buildException(
            MongoMessage.EX_NO_CONNECTION,account);
      }
   }

   //
   // Make sure we are accessing the same database
   //
   private void checkDb() throws MongoSodaException, SQLException {
      // The first connection seen by a manager records the database id, the parsed version and the
      // cloud service type. Every later connection must report the same id; otherwise it is closed
      // and RR_DATABASE_CHANGED is thrown.
      String dbid = getAuthDbId();
      String lastId = manager.getDbid();

      if (lastId == null) {
         MongoSodaManager.CloudServiceType autonomousType = getAutonomousType(conn);
         manager.setDatabaseInfo(dbid, checkDatabaseVersion(conn, autonomousType),
                 autonomousType);
      }
      else if (!lastId.equals(dbid)) {
         MongoSodaException e = MongoSodaException.buildException(
                 MongoMessage.RR_DATABASE_CHANGED);
         try { conn.close(); }
         catch(SQLException sql) { e.addSuppressed(sql); }
         conn = null;
         throw e;
      }
   }

   /**
    * Parses the major and minor version from the product version banner. The banner must contain a
    * newline followed by "Version <major>.<minor>."; if it does not, both numbers stay 0. With
    * checking enabled, a major version of 19 or below is refused on a database with no cloud
    * service type, and the connection is closed, so an unparsed banner is refused there too. A
    * major of 19 on a cloud service, or a major of 20 anywhere, returns the parsed pair.
    */
   private int[] checkDatabaseVersion(Connection conn, MongoSodaManager.CloudServiceType autonomousType) throws SQLException, MongoSodaException {
      final Pattern BANNER_PATTERN = Pattern.compile(".*\nVersion (?<major>\\d+?)\\.(?<minor>\\d+?)\\..*");
      final Matcher matcher        = BANNER_PATTERN.matcher(
              conn.getMetaData().getDatabaseProductVersion());

      int majorVersion = 0;
      int minorVersion = 0;

      if(matcher.matches()) {
         majorVersion = Integer.parseInt(matcher.group("major"));
         minorVersion = Integer.parseInt(matcher.group("minor"));
      }

      if(majorVersion < 21 && DATABASE_VERSION_CHECK) {

         if(majorVersion <= 19 && autonomousType == null) {

            MongoSodaException me = MongoSodaException.buildException(MongoMessage.EX_BAD_DB_VERSION,
                    majorVersion, 19);

            try {
               this.conn.close();
            } catch(SQLException e) {
               me.addSuppressed(e);
            } finally {
               this.conn = null;
            }

            throw me;
         }
         return new int[]{majorVersion, minorVersion};
      }

      return new int[]{majorVersion, minorVersion};
   }

   /*--------------------------------------------------------------------------
    * Private functions
    * -------------------------------------------------------------------------
    */

    private MongoSodaManager.CloudServiceType getAutonomousType(Connection conn) {
       // Reads the session's cloud service name from the USERENV context. JDCS, OLTP, DWCS and
       // PAAS map to enum values in any letter case. No row, a null value, any other name or a SQL
       // error gives null, which the rest of the class treats as a non-autonomous database.
       final String SELECT_STATEMENT = "SELECT SYS_CONTEXT('USERENV', 'CLOUD_SERVICE') FROM DUAL";
       try (Statement stmt = conn.createStatement()) {
          ResultSet rs = stmt.executeQuery(SELECT_STATEMENT);
          if (!rs.next()) {
             return null;
          }
          String value = rs.getString(1);
          if (value == null) {
             return null;
          }

          switch (value = value.toUpperCase()) {
             case "JDCS" :
                return MongoSodaManager.CloudServiceType.JDCS;
             case "OLTP" :
                return MongoSodaManager.CloudServiceType.OLTP;
             case "DWCS" :
                return MongoSodaManager.CloudServiceType.DWCS;
             case "PAAS" :
                return MongoSodaManager.CloudServiceType.PAAS;
              default     :

          }

          // Reached only for an unrecognized name; the statement itself is closed by
          // try-with-resources.
          rs.close();
       } catch (SQLException e) {
          if (log.isLoggable(Level.FINE)) {
             log.fine(MongoServer.renderException(e));
          }
       }
       return null;
    }

    /**
     * Reads the AUTH_DB_ID entry from the private sessionProperties map of the driver's physical
     * connection class, using reflection on the unwrapped OracleConnection. Any failure closes the
     * connection and surfaces as IllegalStateException, which callers do not catch as
     * MongoSodaException.
     */
    private String getAuthDbId(){
      try {
         // Read the session property from the physical connection by reflection
         Field f = ORACLE_CONNECTION.getDeclaredField( "sessionProperties" );
         f.setAccessible( true );
         Connection physicalConnection = conn.unwrap(OracleConnection.class);
         @SuppressWarnings("unchecked")
         Map<String, String> properties = (Map<String, String>) f.get(physicalConnection);
         return properties.get("AUTH_DB_ID");
      } catch (Exception e) {
         try { conn.close(); }
         catch(final SQLException se) { e.addSuppressed(se); }
         throw new IllegalStateException(e);
      }
   }

   /**
    * Returns the database connection.
    * @return Connection object
    */
   public Connection getConnection() { return conn; }

   /**
    * Returns the active account name.
    * @return Account name
    */
   public String getAccountName() { return account; }

   /**
    * Marks database as busy.
    * @param isWrite True if performing a write
    */
   void setBusy(boolean isWrite) {
      // Tells the manager which database is busy. A write also sets pendingWrite, so release knows
      // a rollback may be needed.
      if (manager != null) {
          manager.setBusyDatabase(jdb);
      }

      if(isWrite)
         pendingWrite = true;
   }

   /**
    * Marks database as no longer busy.
    */
   void clearBusy() { clearBusy(false); }

   /**
    * With isLock true, pendingWrite stays set after a lock, so an uncommitted lock is rolled back
    * by release. Outside a transaction, an ordinary clear resets it.
    */
   void clearBusy(boolean isLock) {
      if (manager != null) {
          manager.setBusyDatabase(null);
      }
      if(!inTransaction && !isLock)
         pendingWrite = false;
   }

   /**
    * Marks database as busy.
    */
   void setBusy()   { setBusy(false); }

   private void throwMongoException(Exception e) throws MongoSodaException {
      throw createException(e);
   }

   /**
    * When a positive cache timeout is configured, the current collection is evicted from SODA's
    * caches before the error is wrapped, so the next open reads fresh metadata.
    */
   private MongoSodaException createException(Exception e) {
      if ( maxCacheTimeout > 0 && jcol != null && jdb != null) {
          jdb.removeCollectionFromCaches((OracleCollectionImpl)jcol);
      }
      return new MongoSodaException(e);
   }

   /**
    * Returns the Oracle schema name.
    * It is the same as the account name.
    * @return SQL schema
    */
   public String getSchemaName() {
       return manager.getSchemaName(account);
   }

   public int getDbMajorVersion() {
      return manager.getDbMajorVersion();
   }

   public int getDbMinorVersion() {
      return manager.getDbMinorVersion();
   }

   private void doRollback() throws MongoSodaException {
      doCommitOrRollback(OPERATION.ROLLBACK);
   }

   private void doCommit() throws MongoSodaException {
      doCommitOrRollback(OPERATION.COMMIT);
   }

   /**
    * Outside a transaction it acts only when auto-commit is off, for example after lockDocument.
    * It then commits or rolls back and switches auto-commit back on. With auto-commit on there is
    * nothing pending, and it only marks the database busy and clears it.
    */
   private void doCommitOrRollback( OPERATION op ) throws MongoSodaException {
      // Do nothing if inside a transaction.
      //
      // The primary command will turn off autocommit and supply the commit
      // at the end.
      if(inTransaction)
         return;

      try {
         setBusy();

         if (conn != null) {
            boolean currentCommit = conn.getAutoCommit();
            if (!currentCommit) {
               if ( op == OPERATION.COMMIT ) {
                       conn.commit();
               } else if ( op == OPERATION.ROLLBACK ) {
                       conn.rollback();
               } else {
                  throw new IllegalStateException();
               }
               conn.setAutoCommit(true);
            }
         }
      }
      catch(SQLException e) {
          throw new MongoSodaException(e);
      }
      finally { clearBusy(); }
   }

   /**
    * Used by startTransaction and the two lock methods. A null connection is ignored.
    */
   private void disableAutoCommit() throws MongoSodaException  {
      try {
         if(conn != null && conn.getAutoCommit())
            conn.setAutoCommit(false);
      }
      catch(SQLException e) {
          throw new MongoSodaException(e);
      }
   }

   /**
    * Sets the current collection.
    * @param collName MongoDB collection name
    * @param operation Operation considering the collection
    * @return True if the collection exists
    * @throws MongoSodaException General exception
    */
   public boolean setCollection(String collName, String operation)
                                                throws MongoSodaException {
      // A null name clears the current collection name but leaves jcol and colladmin as they were.
      if(collName == null) {
         this.collection = null;
         return false;
      }

      // If we are not yet attached, the collection must not exist.
      // The admin account is allowed to continue without a database.

      if (jdb == null) {
         if(account.equals("admin")) {
            return false;
         }
         else {
            throw MongoSodaException.buildException(
               MongoMessage.EX_NO_DATABASE,operation);
         }
      }


      // Get the collection
      try {
         // Both are cleared before opening so that a failed or missing open cannot leave state
         // from the previous collection. collHelper is then rebuilt lazily for the new collection.
         colladmin = null;
         collHelper = null;
         if ( maxCacheTimeout < 0 ) {
             jcol = jdb.openCollection(collName);
         } else {
             jcol = jdb.openCollection(collName, maxCacheTimeout);
         }
         if (jcol != null) {
            colladmin = jcol.admin();
            // The name stored is the one the admin object reports, which is not necessarily the
            // string that was requested.
            this.collection = colladmin.getName();
            return true;
         }

         // The collection does not exist yet; remember its name.
         this.collection = collName;
         return false;
      }
      catch (OracleException e) {
         throw new MongoSodaException(e);
      }
   }

   /**
    * Gets the current collection name
    * @return Name string or null
    */
   public String getCollection() { return collection; }

   /**
    * Pages collection names. A positive skip asks SODA for num names after skipping skip of them;
    * otherwise the form limited by num is used. UNLIMITED_ROWS is first turned into
    * Integer.MAX_VALUE.
    */
   List<String>listCollections(int skip, int limit) throws MongoSodaException {
      int num      = (limit==UNLIMITED_ROWS ? Integer.MAX_VALUE : limit);
      List<String> names = Collections.emptyList();

      if (dbadmin == null) {
         return names;
      }

      try {
         setBusy();
         if (skip > 0) {
            names = dbadmin.getCollectionNames(num,skip);
         }
         else if (num != UNLIMITED_ROWS) {
           names = dbadmin.getCollectionNames(num);
         }
         else {
           names = dbadmin.getCollectionNames();
         }
      }
      catch (OracleException e) {
         throw new MongoSodaException(e);
      }
      finally{ clearBusy(); }

      // An empty list replaces null so that callers can iterate without checking.
      if(names == null)
         names = Collections.emptyList();

      return names;
   }

   List<String>listCollections() throws MongoSodaException {
      List<String> names = Collections.emptyList();

      if (dbadmin == null) {
         return names;
      }

      try {
         setBusy();
         names = dbadmin.getCollectionNames();
      }
      catch (OracleException e) {
         throw new MongoSodaException(e);
      }
      finally{ clearBusy(); }

      if(names == null)
         names = Collections.emptyList();

      return names;
   }

   /**
    * Requires a current collection and trims the full index list in memory. With five indexes,
    * skip 2 and limit 2, the first two are removed and then entries past position 2 are dropped,
    * which leaves the third and fourth indexes.
    */
   List<OracleDocument>listIndexes(int skip, int limit) throws MongoSodaException {
      int num = (limit==UNLIMITED_ROWS ? Integer.MAX_VALUE : limit);
      List<OracleDocument> results = null;

      if (colladmin == null) {
         throw MongoSodaException.buildException(
            MongoMessage.EX_NO_COLLECTION,"listIndexes");
      }

      try {
         setBusy();
         OracleCollectionImpl  ojcol = (OracleCollectionImpl  )jcol;
         results = ojcol.listIndexes();

         // Make sure we don't exceed the skip/limit range
         while ((skip > 0) && (results.size() > 0)) {
            results.remove(0); skip--;
         }
         while (num < results.size()) {
            results.remove(num);
         }
      }
      catch(OracleException e) { throwMongoException(e); }
      finally{ clearBusy(); }

      if(results == null)
         results = Collections.emptyList();

      return results;
   }

    //
    // When non-null, we use it to specify the metadata version.
    // Otherwise, the database version is examined.
    //
    public boolean createCollectionWithOptionalMetadata(String oraMetadataVersion)
                                                     throws MongoSodaException {

        // Fail if we are not attached to a database
        if (jdb == null) {
            throw MongoSodaException.buildException(
                    MongoMessage.EX_NO_DATABASE,"createCollection");
        }

        // Checks the pending name left by setCollection, so the collection field must already be
        // non-null here.
        validateCollectionName(collection);

        try {
            setBusy(true);

            try {
                // Determine metadata form
                String metadata = null;

                // "19" selects METADATA_19C and "21" selects METADATA_21C; any other string is
                // rejected. With null, the manager's database major version decides: 19 or below
                // uses METADATA_19C, anything newer uses METADATA.
                if (oraMetadataVersion != null) {
                    if (oraMetadataVersion.equals("19")) {
                        metadata = METADATA_19C;
                    }
                    else if (oraMetadataVersion.equals("21")) {
                        metadata = METADATA_21C;
                    }
                    else {
                        throw MongoSodaException.buildException(
                                MongoMessage.RR_INVALID_VERSION);
                    }
                }
                else if(manager.getDbMajorVersion() <= 19) {
                    metadata = METADATA_19C;
                }
                else {
                    metadata = METADATA;
                }

                jcol = jdb.createCollection(collection, metadata, "NEW");
            }
            catch(OracleException e) {
                // Only this database error code leads to a second attempt, using the metadata
                // whose content column is named JSON_DOCUMENT. Any other failure is rethrown and
                // wrapped by the outer catch.
                if ((e.getCause() instanceof SQLException) &&
                        ((SQLException)e.getCause()).getErrorCode() ==
                        40774) {
                    // On ORA-40774, retry with the JSON_DOCUMENT content column

                    jcol = jdb.createCollection(collection,
                            METADATA_JSON_DOCUMENT, "NEW");
                }
                else {
                    throw e;  // Some other error
                }
            }

            // A null result returns false before colladmin is touched; the finally block still
            // clears busy.
            if (jcol == null) {
                return false;
            }
            colladmin = jcol.admin();
        }
        catch (OracleException e) {
            throwMongoException(e);
        }
        finally{ clearBusy(); }

        // colladmin is non-null here because failures throw and a null jcol returns earlier.
        this.collection = colladmin.getName();
        return true;
    }

    /**
     * Rejects an empty name, a name that starts with "system.", and any name that contains a NUL
     * or '$' character. It walks code points, so a surrogate pair advances two chars. For example,
     * "a$b" fails at index 1.
     */
    public static void validateCollectionName( String collection )
            throws MongoSodaException {

        final int size = collection.length();
        if (size == 0) {
            throw MongoSodaException.buildException(
                    MongoMessage.RR_EMPTY_COLL_NAME);
        }
        if (collection.startsWith("system.")) {
            throw MongoSodaException.buildException(
                    MongoMessage.RR_BAD_COLL_NAME);
        }
        for(int i=0; i < collection.length(); ) {
            int cp = collection.codePointAt(i);
            if (cp == 0 || cp == '$') {
                throw MongoSodaException.buildException(
                        MongoMessage.RR_BAD_COLL_NAME);
            }
            i += Character.charCount(cp);
        }
    }

   /**
    * Creates a new collection.
    * @param collName MongoDB collection name
    * @param oraMetadataVersion Metadata version or null
    * @return Collection name
    * @throws MongoSodaException General exception
    */
   public String createCollection(String collName, String oraMetadataVersion)
                                                   throws MongoSodaException {
      // setCollection leaves colladmin non-null only when the collection already exists, and that
      // case is reported as a duplicate.
      setCollection(collName,"createCollection");

      if (colladmin != null) {
         throw new MongoSodaException(MongoMessage.RR_DUPLICATE_COLL,
            collName);
      }

      createCollectionWithOptionalMetadata(oraMetadataVersion);

      // Null is returned when the create reported no collection.
      if (colladmin == null) {
         return null;
      }
      return colladmin.getName();
   }

   /**
    * Drops the current collection.
    * @param collName Collection name
    * @return True if the collection exists
    * @throws MongoSodaException General exception
    */
   public boolean dropCollection(String collName) throws MongoSodaException {
      // A missing collection returns false without an error; otherwise the drop runs as a write.
      setCollection(collName,"dropCollection");

      if (colladmin == null) {
         return false;
      }

      try {
         setBusy(true);
         colladmin.drop();
      }
      catch(OracleException e) { throwMongoException(e); return true; }
      finally{ clearBusy(); }

      return true;
   }

   /**
    * Drops an index.
    * @param collName Collection name
    * @param idxName Index name or null
    * @param spec Index specification or null
    * @return True if the collection exists
    * @throws MongoSodaException General exception
    */
   boolean dropIndex(String collName, String idxName, OracleDocument spec)
                                            throws MongoSodaException {
      setCollection(collName,"dropIndex");

      if (colladmin == null) {
         return false;
      }

      // An index name takes precedence over the spec. With neither, RR_NOT_IMPLEMENTED is thrown.
      try {
         if (idxName != null) {
            colladmin.dropIndex(idxName);
         }
         else {
            if (spec == null) {
               throw MongoSodaException.buildException(
                  MongoMessage.RR_NOT_IMPLEMENTED, "delete all indexes");
            }
            OracleCollectionImpl  ojcol = (OracleCollectionImpl  )jcol;
            ojcol.dropIndex(spec);
         }
      }
      catch(OracleException e) { throwMongoException(e); return true; }
      finally { clearBusy(); }

      return true;
   }

   /**
    * Creates an index.
    * @param collName Collection name
    * @param spec Index specification
    * @return True if the collection exists
    * @throws MongoSodaException General exception
    */
   boolean createIndex(String collName, OracleDocument spec)
                                          throws MongoSodaException {
      // Unlike dropIndex, a missing collection is an error here rather than a false result.
      setCollection(collName,"createIndex");

      if (colladmin == null) {
         throw MongoSodaException.buildException(
            MongoMessage.EX_NO_COLLECTION,"createIndex");
      }

      try {
         setBusy(true);
         colladmin.createIndex(spec);
      }
      catch (OracleException e) { throwMongoException(e); return true; }
      finally { clearBusy(); }

      return true;
   }

   /**
    * Throws when there is no current collection. When admin metadata is available, it also refuses
    * a read-only collection and one whose keys are not ObjectId keys unless the collection is
    * backed by a duality view.
    */
   private void checkWrite(String operation) throws MongoSodaException {

      if (jcol == null) {
         throw MongoSodaException.buildException(
            MongoMessage.EX_NO_COLLECTION,operation);
      }

      // Without the admin object, the remaining checks are skipped
      if (colladmin == null) {
         return;
      }

      boolean allowWrites = !colladmin.isReadOnly();

      // If the collection uses integer or string keys, disallow write operations
      if (!((OracleCollectionImpl  )jcol).usesObjectIdKeys()
              && !isCollectionDualityViewBased()) {
         allowWrites = false;
      }

      if (!allowWrites) {
         throw MongoSodaException.buildException(
                 MongoMessage.RR_READ_ONLY,collection);
      }
   }

   /**
    * Removes a single document from the database given its key.
    * @param key Primary key value
    * @return The document count deleted (0 or 1)
    * @throws MongoSodaException General exception
    */
   public int deleteDocument(String key) throws MongoSodaException {
      // A null key is reported as not found, and nothing is deleted.
      if (key == null) {
         throw MongoSodaException.buildException(
            MongoMessage.RR_KEY_NOT_FOUND);
      }
      return deleteDocuments(Collections.singleton(key));
   }

   /**
    * Removes a collection of documents from the database given their keys.
    * @param keys List of primary key values
    * @return The document count deleted
    * @throws MongoSodaException General exception
    */
   public int deleteDocuments(Set<String> keys) throws MongoSodaException {
      // Removes by key through a SODA operation builder and then calls doCommit. Outside a
      // transaction with auto-commit off, that commit ends the call's work.
      int count = 0;

      checkWrite("deleteDocuments");

      try {
         setBusy(true);

         OracleOperationBuilder builder = jcol.find();
         // A single key uses key() and several use keys(). A null set applies no key restriction
         // to the removal; an empty set removes nothing.
         if (keys != null) {
            if (keys.size() == 0) {
               return 0;
            }
            else if (keys.size() == 1) {
               builder = builder.key(keys.iterator().next());
            }
            else {
               builder = builder.keys(keys);
            }
         }
         // remove returns the number of rows deleted; for a two-key set where both keys exist it
         // returns 2.
         count = builder.remove();
      }
      catch(OracleException e) { throwMongoException(e); }
      finally{ clearBusy(); }

      // Always commit when behavior is non-batched
      doCommit();

      return count;
   }

   /**
    * Removes one or more documents given the selection condition.
    * @param filter Filter specification
    * @param key Key value (or null)
    * @param hint Hint value (or null)
    * @return The document count deleted
    * @throws MongoSodaException General exception
    */
   public int deleteDocuments(OracleDocument filter, String key, BsonValue hint)
                                                      throws MongoSodaException {
      // Key and filter are set on the same builder, so a document must match both. A hint may
      // switch the consumer group, and the finally block switches it back to LOW.
      int count = 0;

      checkWrite("deleteDocuments");

      try {
         setBusy(true);

         OracleOperationBuilder builder = jcol.find();

         if (key != null) {
            builder.key(key);
         }

         if (filter != null) {
            builder = builder.filter(filter);
         }
         if (hint != null) {
            // getOracleHint returns null for hint types it does not handle, and then no hint is
            // applied.
            String hintVal = getOracleHint(hint);
            if (hintVal != null) {
               builder.hint(hintVal);
            }
         }
         count = builder.remove();
      }
      catch(OracleException e) { throwMongoException(e); }
      finally{ clearBusy(); setToDefaultConsumerGroup(); }

      // Always commit when behavior is non-batched
      doCommit();

      return count;
   }

   /**
    * Replaces a document given its key and the new value.
    * @param key Primary key value
    * @param newdoc New document value
    * @param doUpsert True to create the document if needed
    * @return The document count updated (0 or 1)
    * @throws MongoSodaException General exception
    */
   int replaceDocument(String key, OracleDocument newdoc, boolean doUpsert)
                                              throws MongoSodaException {
      // With upsert, saveAndGet inserts or replaces by the document's own key. Otherwise the key
      // argument selects the target, and nothing is created when it is absent.
      checkWrite("replaceDocument");

      try {
         setBusy(true);

         if (doUpsert) {
            newdoc = jcol.saveAndGet(newdoc);
         }
         else {
            OracleOperationBuilder builder = jcol.find();
            builder.key(key);
            newdoc = builder.replaceOneAndGet(newdoc);
         }
         // With no match, 0 is returned from inside the try. The finally block still clears busy,
         // but this path does not call doCommit.
         if (newdoc == null) {
            return 0;
         }
      }
      catch(OracleException e) { throwMongoException(e); }
      finally{ clearBusy(); }

      // Always commit when behavior is non-batched
      doCommit();

      return 1;
   }

   /**
    * Updates multiple docs with specified parameters
    * @param filter Filter document
    * @param patch Patch operation
    * @param limit number of rows to update
    * @param hint Hint value (or null)
    * @return number of documents updated
    * @throws MongoSodaException General exception
    */
   long updateDocuments(OracleDocument filter, OracleDocument patch, int limit, BsonValue hint)
       throws MongoSodaException {
      // Applies the patch to every document that matches, through merge inside a savepoint, so
      // inside a transaction a failed merge undoes only its own changes. The limit argument is not
      // read here.
      WriteResult writeResult = null;
      checkWrite("updateDocuments");

      try {
         setBusy(true);

         OracleOperationBuilder builder = jcol.find();

         if (filter != null) {
            builder = builder.filter(filter);
         }
         if (hint != null) {
            String hintVal = getOracleHint(hint);
            if (hintVal != null) {
               builder.hint(hintVal);
            }
         }

         setSavepoint();
         writeResult = ((OracleOperationBuilderImpl)builder).merge(patch);
         releaseSavepoint(false);
      }
      catch(OracleException e) { releaseSavepoint(true); throwMongoException(e); }
      finally{ clearBusy(); setToDefaultConsumerGroup(); }

      // Always commit when behavior is non-batched
      doCommit();
      // A null result from merge counts as zero documents updated.
      if (writeResult == null) {
         return 0L;
      }
      return writeResult.getSuccessfulCount();
   }

   /**
    * Patches a document given its key.
    * @param key Primary key value
    * @param patch Patch operation
    * @return True if the document was updated
    * @throws MongoSodaException General exception
    */
   boolean updateDocument(String key, OracleDocument patch)
                                 throws MongoSodaException {
      // Patches the one document with the given key; mergeOne reports whether a document was
      // changed.
      checkWrite("updateDocument");

      boolean success = false;

      try {
         setBusy(true);
         success = jcol.find().key(key).mergeOne(patch);
      }
      catch(OracleException e) { throwMongoException(e); }
      finally{ clearBusy(); }

      // Always commit when behavior is non-batched
      doCommit();

      return success;
   }

   /**
    * Counts the number of elements in the current collection
    * satisfying the filter.
    * @return The document count or 0.
    * @throws MongoSodaException General exception
    */
   long count() throws MongoSodaException {
      // Unfiltered count with no skip, no limit and no hint.
      return count(null,0L,-1,null);
   }

   /**
    * Counts the number of elements in the current collection
    * satisfying the filter.
    * @param filter Filter specification or null
    * @param skip Number of documents to skip or 0L
    * @param limit Number of documents to fetch or -1 for unlimited
    * @param hint Hint value (or null)
    * @return The document count or 0.
    * @throws MongoSodaException General exception
    */
   long count(OracleDocument filter, long skip, int limit, BsonValue hint)
                                                  throws MongoSodaException {
      // Adjusts SODA's count for skip and limit. With 50 matches, skip 10 and limit 25, the count
      // goes from 50 to 40 and then to 25. With skip 60 it becomes -10 and is clamped to 0.
      long totalRows = 0L;

      // With no current collection the count is 0, not an error.
      if (jcol == null) { return totalRows; }

      try {
         setBusy();
         OracleOperationBuilder builder = jcol.find();

         if (filter != null) {
            builder = builder.filter(filter);
         }
         if (hint != null) {
            String hintVal = getOracleHint(hint);
            if (hintVal != null) {
               builder.hint(hintVal);
            }
         }

         totalRows = builder.count();

         if (skip > 0L) {
            totalRows -= skip;
         }
         if ((limit != UNLIMITED_ROWS) && (totalRows > limit)) {
            totalRows = limit;
         }
         if (totalRows < 0) {
            totalRows = 0;
         }
      }
      catch(OracleException e) { throwMongoException(e); }
      finally{ clearBusy(); setToDefaultConsumerGroup(); }

      return totalRows;
   }

   /**
    * Summarizes the values of a numeric field.
    * @param filter Filter document
    * @return Count and sum as a Pair object
    * @throws MongoSodaException General exception
    */
   Pair<Long,Long> summarize(OracleDocument filter) throws MongoSodaException {
      // Null when there is no collection. Otherwise an aggregation over the collection returns the
      // count and sum as a pair.
      Pair<Long,Long> result = null;

      if (jcol == null) { return result; }

      try {
         setBusy();

         // Compute count and sum via aggregation
         CollectionAggregationImpl ojcol
            = new CollectionAggregationImpl((OracleCollectionImpl  )jcol);
         result = ojcol.summarize(filter);
      }
      catch(OracleException e) { throwMongoException(e); }
      finally{ clearBusy(); }

      return result;
   }

   /**
    * Finds the distinct values of a field.
    * @param key Field name
    * @param filter Filter document
    * @return Distinct values
    * @throws MongoSodaException General exception
    */
   List<DistinctValue> distinct(String key, OracleDocument filter)
                                                     throws MongoSodaException {
      // With no collection, an empty list is returned rather than an error.
      List<DistinctValue> results = null;

      if (jcol == null) {
          results = Collections.emptyList();
          return results;
      }

      try {
         setBusy();

         // Compute distinct values via aggregation
         CollectionAggregationImpl ojcol
            = new CollectionAggregationImpl((OracleCollectionImpl  )jcol);
         results = ojcol.distinct(key, filter);
      }
      catch(OracleException e) { throwMongoException(e); }
      finally{ clearBusy(); }

      return results;
   }

   /**
    * Returns an iterator that is read lazily. Busy is cleared as soon as this method returns,
    * before the caller iterates, and the caller must close the iterator. A missing collection is
    * treated as a programming error here.
    */
   CollectionAggregationImpl.CloseableIterator<OracleJsonDatum> distinctStrict(
           String key, OracleDocument filter)
                                       throws MongoSodaException {
      if (jcol == null) { throw new IllegalStateException(); }

      try {
         setBusy();

         CollectionAggregationImpl ojcol
                 = new CollectionAggregationImpl((OracleCollectionImpl)jcol);
         return ojcol.distinctStrict(key, filter,OracleJsonDatum.class);
      }
      catch(OracleException e) { throw createException(e); }
      finally{ clearBusy(); }
   }

   /**
    * A missing or JSON-null field reads as -1, which callers take as not present. Any other
    * non-number raises EX_INTERNAL, and numbers of any BSON numeric type are narrowed to long.
    */
   private long readLongValue(BsonDocument obj, String fldname)
       throws MongoSodaException {
      BsonValue fieldval = obj.get(fldname);

      if (fieldval == null) {
         return -1L;
      }
      if (fieldval.isNull()) {
         return -1L;
      }
      if (!fieldval.isNumber()) {
         throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
      }
      return fieldval.asNumber().longValue();
   }

    /**
     * Accepts a BSON date or a date string. A missing, null or unparsable value gives -1.
     */
    private long readDateTimeValue(BsonDocument obj, String fldname)
       throws MongoSodaException {
      BsonValue fieldval = obj.get(fldname);

      if (fieldval == null) {
         return -1L;
      }
      if (fieldval.isNull()) {
         return -1L;
      }
      if (fieldval.isDateTime()) {
         return fieldval.asDateTime().getValue();
      }
      if (fieldval.isString()) {
         String sdate = fieldval.asString().getValue();
         return dateStringToMillis(sdate);
      }

      throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
   }

    /**
     * Parse failures are logged and mapped to -1 instead of being thrown.
     */
    private long dateStringToMillis(String sdate) {
       try {
           return BsonJsonUtils.dateStringToMillis(sdate);
       } catch(DateTimeParseException e) {
           log.warning(e.getMessage());
       }
       return -1L;
    }

   /**
    * Decides whether stored statistics are stale. It returns false when the timeout is off, the
    * timestamp is missing or not earlier than currentTime, or the age is within the timeout. Old
    * statistics for an empty table always refresh. For larger tables the timeout doubles for each
    * factor of SAMPLE_ROWS: with a 1000 ms timeout and 2,500,000 rows the loop runs twice (rows go
    * to 2,500 and then 2), so the age must exceed 4000 ms.
    */
   private boolean checkForRefresh(BsonDocument statsobj,
                                   long numRows) throws MongoSodaException {
      long statsTimeout = conf.getStatsTimeout();

      if (statsTimeout <= 0) {
         return false;
      }

      long tstamp = readDateTimeValue(statsobj, "lastAnalyzed");

      if (tstamp <= 0L) {
         return false;
      }
      if (tstamp >= currentTime) {
         return false;
      }

      long elapsedTime = (currentTime - tstamp);
      if (elapsedTime <= statsTimeout) {
         return false;
      }

      if (numRows <= 0L) {
         return true;
      }

      // The timeout adjusts with the size of the collection
      while (numRows >= SAMPLE_ROWS) {
         statsTimeout *= 2L;
         numRows /= SAMPLE_ROWS;
      }
      return (elapsedTime > statsTimeout);
   }

   /**
    * Reads index statistics, first without gathering. If nothing comes back, the data is stale, or
    * the used size is unknown, it calls itself once with gatherStats true. That call never
    * recurses, so at most two reads happen.
    */
   private StatisticsCarrier loadIndexStatistics(String indexName,
                                                 boolean gatherStats)
                                         throws MongoSodaException {
      StatisticsCarrier stats = new StatisticsCarrier();
      String  descriptor = null;

      if (jcol == null) {
         return stats;
      }

      try {
         setBusy();

         // Obtain index statistics
         SodaCollectionHelper wcol = getCollectionHelper();
         descriptor = wcol.getIndexStatistics(indexName, gatherStats);
      }
      catch (SQLException e) {
         // The three error codes named by the constants count as no statistics. They leave
         // descriptor null, which leads to the gathering retry below; any other code is wrapped
         // and thrown.
         int errcode = e.getErrorCode();

         // Not equivalent to an error
         if ((errcode != ORA_INDEX_NOT_EXISTS) &&
             (errcode != ORA_FEATURE_UNSUPPORTED) &&
             (errcode != ORA_NO_ROWS)) {
            throw new MongoSodaException(e);
         }
      }
      finally { clearBusy(); }

      if (descriptor == null) {
         if (!gatherStats) {
            stats = loadIndexStatistics(indexName,true);
         }
         else {
            log.warning("No statistics gathered for index "+indexName);
         }
         return stats;
      }

      try {
         BsonDocument statsdoc = convertJsonToBson(descriptor);

         long blockSize  = readLongValue(statsdoc,"blockSize");
         long numRows    = readLongValue(statsdoc,"numRows");
         long totalBlocks = 0;
         long emptyBlocks = 0;
         long usedSize    = 0;

         BsonValue fieldval = statsdoc.get("indexBlocks");
         if (fieldval != null) {
            if (!fieldval.isDocument()) {
               throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
            }
            // Any of these fields that is missing reads as -1; a used size of -1 later forces the
            // gathering retry.
            totalBlocks = readLongValue(fieldval.asDocument(), "allocated");
            emptyBlocks = readLongValue(fieldval.asDocument(), "empty");
            usedSize    = readLongValue(fieldval.asDocument(), "usedSize");
         }

         if (!gatherStats && checkForRefresh(statsdoc,numRows)) {
            usedSize = -1L;
         }

         if (usedSize < 0L) {
            if (!gatherStats) {
               stats = loadIndexStatistics(indexName,true);
            }
            return stats;
         }

         // Data size is allocated blocks times block size; for example, 100 blocks of 8000 bytes
         // give 800000. Storage size is the reported used size.
         stats.setDataSize(totalBlocks*blockSize);
         stats.setStorageSize(usedSize);
         stats.setBlockSize((int)blockSize);

         // The row count is stored only when positive, and is then marked as covering all rows.
         if (numRows > 0L) {
            stats.setRows(numRows,true);
         }
      }
      catch(BsonInvalidOperationException e) {
         throw new MongoSodaException(e);
      }

      return stats;
   }

   /**
    * Same two-step approach as loadIndexStatistics, applied to the collection's table. Only a
    * helper marked as a table is read, so views and duality views return no descriptor. A first
    * pass without gathering falls back to one gathering pass when nothing comes back, sizes are
    * negative, or the data is stale.
    */
   private StatisticsCarrier loadTableStatistics(boolean gatherStats)
                                         throws MongoSodaException {
      StatisticsCarrier stats = new StatisticsCarrier();
      String  descriptor   = null;

      if (jcol == null) {
         return stats;
      }

      try {
         setBusy();

         // Try to get data from table
         SodaCollectionHelper wcol = getCollectionHelper();
         if (wcol.isTable()) {
            descriptor = wcol.getTableStatistics(gatherStats);
         }
      }
      catch(SQLException e) {
         // A no-rows or missing-table error means an empty table, recorded as zero rows covering
         // all rows.
         int errcode = e.getErrorCode();

         // Not equivalent to an error
         if ((errcode != ORA_NO_ROWS) &&
             (errcode != ORA_TABLE_NOT_EXISTS)) {
            throw new MongoSodaException(e);
         }
         else {
            stats.setRows(0L,true);
         }
      }
      finally{ clearBusy(); }

      if (descriptor == null) {
         if (!gatherStats) {
            stats = loadTableStatistics(true);
         }
         else {
            log.warning("No statistics gathered for collection "+collection);
         }
         return stats;
      }

      try {
         BsonDocument statsdoc = convertJsonToBson(descriptor);

         // Check if collection exists
         long blockSize = readLongValue(statsdoc,"blockSize");
         long usedSize  = readLongValue(statsdoc,"usedSize");
         // A negative block size or used size means the field was missing, so these statistics are
         // not used.
         if ((blockSize < 0L) || (usedSize < 0L)) {
            if (!gatherStats) {
               stats = loadTableStatistics(true);
            }
            return stats;
         }

         long numRows    = readLongValue(statsdoc,"numRows");
         // The value is not kept, but the call still throws EX_INTERNAL if avgRowLen is present
         // and not numeric.
         readLongValue(statsdoc,"avgRowLen");
         long numExtents = readLongValue(statsdoc,"numExtents");

         if (!gatherStats && checkForRefresh(statsdoc,numRows)) {
            return loadTableStatistics(true);
         }

         // A missing row count (-1) means the count is not known for all rows; it is then stored
         // as 0 with isAllRows false.
         boolean isAllRows = (numRows >= 0L);
         if (numRows < 0L) {
            numRows = 0L;
         }
         if (numExtents < 0L) {
            numExtents = 0L;
         }

         long totalBlocks = 0L;
         long emptyBlocks = 0L;

         // Allocated and empty table blocks are added only when positive. LOB blocks can add only
         // to the empty-block total.
         BsonValue fieldval = statsdoc.get("tableBlocks");
         if (fieldval != null) {
            if (!fieldval.isDocument()) {
               throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
            }
            long blks = readLongValue(fieldval.asDocument(), "allocated");
            if (blks > 0L) {
               totalBlocks += blks;
            }
            blks = readLongValue(fieldval.asDocument(), "empty");
            if (blks > 0L) {
               emptyBlocks += blks;
            }
         }

         fieldval = statsdoc.get("lobBlocks");
         if ((fieldval != null) && (!fieldval.isNull())) {
            if (!fieldval.isDocument()) {
               throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
            }
            long blks = readLongValue(fieldval.asDocument(), "empty");
            if (blks > 0L) {
               emptyBlocks += blks;
            }
         }

         stats.setRows(numRows,isAllRows);
         // Data size is the allocated table blocks times the block size.
         stats.setDataSize(totalBlocks*blockSize);
         stats.setStorageSize(usedSize);
         stats.setBlockSize((int)blockSize);
         stats.setNumExtents(numExtents);
      }
      catch(BsonInvalidOperationException e) {
         throw new MongoSodaException(e);
      }

      return stats;
   }

   /**
    * Returns information about the collection:
    * rows, datasize, storageSize
    * @return Statistics carrier object
    * @throws MongoSodaException General exception
    */
   StatisticsCarrier getStatistics() throws MongoSodaException  {
       return getStatistics(false);
   }

   /**
    * Combines cheap table statistics with an aggregation-based sample. With sizeOnly, table
    * figures that cover all rows are returned as they are. A table with more than SAMPLE_ROWS rows
    * also keeps its table figures. Otherwise the helper samples up to SAMPLE_ROWS documents, and
    * its result wins when it covers all rows or the table figures did not.
    */
   StatisticsCarrier getStatistics(boolean sizeOnly) throws MongoSodaException {
      StatisticsCarrier stats = null;

      // If we don't have a collection, leave
      if (jcol == null) {
         return stats;
      }

      // Get the statistics if possible
      stats = loadTableStatistics(false);
      if (stats.isAllRows() && sizeOnly) {
         return stats;
      }

      long approxRows = stats.getNumRows();
      if (approxRows > SAMPLE_ROWS) {
         return stats;
      }

      try {
         setBusy();

         SodaCollectionHelper wcol = getCollectionHelper();

         // Get statistics by aggregation
         StatisticsCarrier finestats = wcol.getCollectionStats(SAMPLE_ROWS);
         if (finestats.isAllRows() || (!stats.isAllRows())) {

            // Add missing info
            long dataSize    = stats.getDataSize();
            long storageSize = stats.getStorageSize();
            long numExtents  = stats.getNumExtents();

            // Storage size and extent count come only from table statistics, so they are copied
            // into the sampled result when known.
            if (storageSize > 0L) {
               finestats.setStorageSize(storageSize);
            }
            if (numExtents > 0L) {
               finestats.setNumExtents(numExtents);
            }

            if (!finestats.isAllRows()) {
               if (approxRows > SAMPLE_ROWS) {
                  finestats.setRows(approxRows,true).setDataSize(dataSize);
               }
            }
            stats = finestats;
         }
      }
      catch(SQLException e) {
         throw sqlExceptionToMongoException(e);
      }
      finally { clearBusy(); }

      return stats;
   }

   StatisticsCarrier getIndexSize(String indexName)
                                        throws MongoSodaException  {
      // Reads cached index statistics first, and gathers them only when those are missing or
      // stale.
      return loadIndexStatistics(indexName,false);
   }

   /**
    * Requires an attached database and parses the spec as BSON. A spatial spec, or one without
    * fields, yields null. A structured spec must carry a string name, and that name is returned.
    */
   String getIndexName(OracleDocument indexSpec, String operation)
                                       throws MongoSodaException {
      if (dbadmin == null) {
         throw MongoSodaException.buildException(
            MongoMessage.EX_NO_DATABASE,operation);
      }

      try {
         // Determine if it is a spatial index by checking for "spatial".
         // If so, there is no explicit name.
         String jsonText = indexSpec.getContentAsString();
         BsonDocument specdoc = convertJsonToBson(jsonText);

         BsonValue val = specdoc.get("spatial");
         if (val != null) {
            return null;
         }

         val = specdoc.get("fields");
         if (val == null) {
            return null;
         }

         // Must be a structured index.
         val = specdoc.get("name");
         if (val == null) {
            throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
         }

         // Should come back as the same string
         if (val.getBsonType() != BsonType.STRING) {
            throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
         }

         return val.asString().getValue();
      }
      catch (BsonInvalidOperationException e) {
         throw new MongoSodaException(e);
      }
      catch(OracleException e) { throwMongoException(e); return null; }
   }

   /**
    * Fetches one document by key, with an optional hint; a missing key gives null. The consumer
    * group is reset afterwards in case the hint switched it.
    */
   public OracleDocument getDocument(String key, BsonValue hint) throws MongoSodaException {
      if (jcol == null) {
         throw MongoSodaException.buildException(
            MongoMessage.EX_NO_COLLECTION, "getDocument");
      }

      try {
         setBusy();
         OracleOperationBuilder builder = jcol.find().key(key);
         if (hint != null) {
            String hintVal = getOracleHint(hint);
            if (hintVal != null) {
               builder.hint(hintVal);
            }
         }
         return builder.getOne();
      }
      catch(OracleException e) {
          throwMongoException(e);
          return null;
      }
      finally { clearBusy(); setToDefaultConsumerGroup(); }
   }

   /**
    * Creates a new document, inserting the key.
    * @param key Primary key value
    * @param jsonText Contents of document
    * @return The document
    * @throws MongoSodaException General exception
    */
   public OracleDocument createDocument(String key, String jsonText)
                                               throws MongoSodaException {
      // SODA builds a text document from the key and JSON text. Only the database handle is
      // needed, not a collection.
      if (jdb == null) {
         throw MongoSodaException.buildException(
            MongoMessage.EX_NO_DATABASE,"createDocument");
      }
      return jdb.createDocumentFromString(key, jsonText);
   }

   /**
    * Wraps an OSON image as a SODA document. Collections that are duality-view based or have a
    * materialized id get no key, since their key comes from the content. The document is marked
    * binary and given the current codec so that binding treats it as OSON.
    */
   private OracleDocument createBinDocument(String key, byte[] image)
                                                 throws MongoSodaException {
      if (jdb == null) {
         throw MongoSodaException.buildException(
            MongoMessage.EX_NO_DATABASE,"createDocument");
      }

      OracleDocument doc = null;
      try {
         if (isCollectionDualvBasedOrMatColumn()) {
            doc = jdb.createDocumentFrom(null, image);
         }
         else {
            doc = jdb.createDocumentFrom(key, image);
         }
      }
      catch(OracleException e) {
         throwMongoException(e);
      }

      // When the document is bound, it will see we are OSON.
      // To intepret the open string value, we need
      // to remember the codec
      OracleDocumentImpl docImpl = (OracleDocumentImpl)doc;
      docImpl.setBinary();
      docImpl.setCodec(jdb.getCodecFactory().getCodec());

      return doc;
   }

   /**
    * Creates a new document, inserting the key.
    * @param jsonText Contents of document
    * @return The document
    * @throws MongoSodaException General exception
    */
   public OracleDocument createDocument(String jsonText) throws MongoSodaException {
      if (jdb == null) {
         throw MongoSodaException.buildException(
            MongoMessage.EX_NO_DATABASE,"createDocument");
      }
      return jdb.createDocumentFromString(jsonText);
   }

   /**
    * Fetched from the manager once and cached; close detaches its factory.
    */
   private DocumentCodec<BsonDocument> getBsonJsonConverter() {
      if(BsonJson == null)
         BsonJson = manager.getBsonCodec();
      return BsonJson;
   }


   /**
    * Cached after the first call. A null transcoder from the manager means there is no OSON
    * support, and RR_NO_BINARY_FORMAT is raised.
    */
   private DocumentCodec<BsonDocument> getTranscoder() throws MongoSodaException {

      if(transcoder == null)
         transcoder= manager.getTranscoder();

      if(transcoder == null)
        throw MongoSodaException.buildException
           (MongoMessage.RR_NO_BINARY_FORMAT,"OSON");
      return transcoder;
   }

   /**
    * Only the length is checked. Any 24-character key counts as an ObjectId, so a 24-character
    * string passes and "abc" does not; null is false.
    */
   private boolean isKeyObjectId(String newKey) {
      if (newKey != null && newKey.length() == 24) {
          return true;
      }
      return false;
   }

   /**
    * All the converters follow one pattern: load the source into a shared codec, set whether to
    * drop the document's existing key and which key to inject, then read the result. The codec
    * instance is reused, so conversions must not interleave.
    */
   private BsonDocument osonDocumentToBson(byte[] imageData, String newKey, boolean removeKey) throws MongoSodaException {
      try {
          boolean isKeyId = isKeyObjectId(newKey);
          DocumentCodec<BsonDocument> cvt = getTranscoder();
          cvt.loadImage(imageData);
          cvt.setRemoveKey(removeKey);
          cvt.setNewKey(newKey,isKeyId);
          return cvt.getDocument();
      } catch (JsonException e) {
          throw new MongoSodaException(e.getMessage());
      }
   }

   private BsonDocument jsonStringToBson(String jsonText, String newKey, boolean removeKey) throws MongoSodaException {
       try {
          boolean isKeyId = isKeyObjectId(newKey);
          DocumentCodec<BsonDocument> cvt = getBsonJsonConverter();
          cvt.loadString(jsonText);
          cvt.setRemoveKey(removeKey);
          cvt.setNewKey(newKey,isKeyId);
          return cvt.getDocument();
       } catch (JsonException e) {
          throw new MongoSodaException(e.getMessage());
       }
   }

    /**
     * The OSON image from the transcoder is wrapped by createBinDocument with the same key string.
     */
    public OracleDocument bsonToOsonDocument(BsonDocument bdoc, String newKey, boolean removeKey) throws MongoSodaException {
       try {
          boolean isKeyId = isKeyObjectId(newKey);
          DocumentCodec<BsonDocument> cvt = getTranscoder();
          cvt.loadDocument(bdoc);
          cvt.setRemoveKey(removeKey);
          cvt.setNewKey(newKey,isKeyId);
          return createBinDocument(newKey,cvt.getImage());
       } catch (JsonException e) {
          throw new MongoSodaException(e.getMessage());
       }
    }

   /**
    * Takes the key as a BSON value: the codec receives it directly, and its string form becomes
    * the SODA document key.
    */
   private OracleDocument bsonToOsonDocument(BsonDocument bdoc, BsonValue newKey, boolean removeKey) throws MongoSodaException {
      try {
         BsonOsonCodecFactory.BsonOsonDocumentCodec cvt = (BsonOsonCodecFactory.BsonOsonDocumentCodec) getTranscoder();
         cvt.loadDocument(bdoc);
         cvt.setRemoveKey(removeKey);
         cvt.setBsonKey(newKey);
         String soid = (newKey == null)?null:BsonJsonUtils.getKeyAsString(newKey);
         return createBinDocument(soid,cvt.getImage());
      } catch (JsonException e) {
         throw new MongoSodaException(e.getMessage());
      }
   }

    /**
     * The JSON text from the codec becomes a SODA text document keyed by newKey.
     */
    private OracleDocument bsonToJsonDocument(BsonDocument bdoc, String newKey, boolean removeKey) throws MongoSodaException {
       try {
          boolean isKeyId = isKeyObjectId(newKey);
          DocumentCodec<BsonDocument> cvt = getBsonJsonConverter();
          cvt.loadDocument(bdoc);
          cvt.setRemoveKey(removeKey);
          cvt.setNewKey(newKey,isKeyId);
          return createDocument(newKey,cvt.getString());
       } catch (JsonException e) {
          throw new MongoSodaException(e.getMessage());
       }
    }

   /**
    * OSON documents go through the transcoder and others through their JSON text. A null or
    * zero-length body gives null on either path.
    */
   public BsonDocument convertDocumentToBson(OracleDocument doc, String newKey, boolean removeKey) throws MongoSodaException {
      if (isDocOson(doc)) {
         byte[] data = ((OracleDocumentImpl)doc).getBinaryContentAsByteArray();
         if (data == null) {
            return null;
         }
         if (data.length == 0) {
            return null;
         }
         return osonDocumentToBson(data, newKey, removeKey);
      }
      String jsonText = null;
      try {
         jsonText = doc.getContentAsString();
      }
      catch(OracleException e) { throwMongoException(e); }
      if (jsonText == null) {
         return null;
      }
      if (jsonText.length() == 0) {
         return null;
      }
      return jsonStringToBson(jsonText,newKey,removeKey);
   }

   /**
    * A binary collection gets an OSON document. A text collection gets JSON text, and a supplied
    * key forces removal of the document's own key so the supplied one is written instead.
    */
   public OracleDocument convertBsonToDocument(BsonDocument bson, String soid, boolean removeKey) throws MongoSodaException {
       if ( isCollectionBinary() ) {
           return bsonToOsonDocument(bson,soid, removeKey);
       }
       if ( soid != null ) {
           removeKey = true;  // supply the just generated soid
       }
       return bsonToJsonDocument(bson, soid, removeKey);
   }

    /**
     * As above, but the BSON key is turned into its string form for text collections.
     */
    public OracleDocument convertBsonToDocument(BsonDocument bson, BsonValue key, boolean removeKey) throws MongoSodaException {
        if ( isCollectionBinary() ) {
            return bsonToOsonDocument(bson,key, removeKey);
        }
        String soid = null;
        if ( key != null) {
            soid = BsonJsonUtils.getKeyAsString(key);
            removeKey = true; // supply the soid instead of making in SODA
        }
        return bsonToJsonDocument(bson, soid, removeKey);
    }

   /**
    * Puts a document into the collection.
    * @param doc Input document
    * @return The key of the document in the collection
    * @throws MongoSodaException General exception
    */
   public String putDocument(OracleDocument doc) throws MongoSodaException {
      // Inserting into a named collection that does not exist yet creates it first, with metadata
      // chosen from the database version.
      if ((jcol == null) && (this.collection != null)) {
         createCollectionWithOptionalMetadata(null);
      }

      checkWrite("putDocument");

      try {
         setBusy(true);
         // insertAndGet returns the stored document, whose key is the one assigned when the input
         // had none.
         doc = jcol.insertAndGet(doc);
      }
      catch(OracleException e) { throwMongoException(e); }
      finally { clearBusy(); }
      // Always commit when behavior is non-batched
      doCommit();

      return doc.getKey();
   }

   /**
    * Does nothing when the collection is open. Otherwise it needs an attached database and a
    * pending collection name.
    */
   public void forceCreate(String operation) throws MongoSodaException {
      if (jcol != null) {
         return;
      }

      if (dbadmin == null) {
         throw MongoSodaException.buildException(
            MongoMessage.EX_NO_CONNECTION, account);
      }
      if (this.collection == null) {
         throw MongoSodaException.buildException(
            MongoMessage.EX_NO_COLLECTION, operation);
      }
      createCollectionWithOptionalMetadata(null);
   }

   /**
    * A single document is inserted alone. Any other count, including an empty list, goes through
    * the batch insert inside a savepoint, so a failure inside a transaction undoes only this
    * batch.
    */
   public void putDocuments( List<OracleDocument> doclist )  throws MongoSodaException {
      checkWrite("putDocuments");

      try {
         setBusy(true);
         if (doclist.size() == 1) {
            jcol.insert(doclist.get(0));
         }
         else {
            setSavepoint();
            jcol.insert(doclist.listIterator());
            releaseSavepoint(false);
         }
      }
      catch(OracleException e) { releaseSavepoint(true); throwMongoException(e); }
      finally { clearBusy(); }

      // Always commit when behavior is non-batched
      doCommit();
   }

   /**
    * Builds a cursor query. A skip or a limit turns off key ordering. With a start key, order 0
    * means an exact key match; otherwise the key is passed to startKey with order > 0 as its
    * direction flag and with inclusive. Start keys are ignored for duality-view and
    * materialized-id collections.
    */
   public MongoCursor findDocuments(OracleDocument filter,
                                    OracleDocument projection,
                                    long skip, int limit,
                                    boolean skipContent,
                                    String startKey, int order, boolean inclusive,
                                    boolean ascending, BsonValue hint) throws MongoSodaException {
      MongoCursor mcursor = null;

      if (jcol == null) {
         throw MongoSodaException.buildException(
            MongoMessage.EX_NO_COLLECTION, "find");
      }

      try {
         setBusy();

         OracleOperationBuilder builder = jcol.find();

         int num = (limit == UNLIMITED_ROWS ? Integer.MAX_VALUE : limit);

         // Be sure key ordering does not interfere
         if (skip > 0L) {
            builder.skip(skip).orderByKey(false);
         }

         if (filter != null) {
            builder = builder.filter(filter);
         }

         if(startKey != null && !isCollectionDualvBasedOrMatColumn()) {
               if(order == 0)
                 builder.key(startKey);
               else
                 builder.startKey(startKey,order > 0,inclusive);
         }


         if(!ascending) {
            ((OracleOperationBuilderImpl)builder).keyOrder(Boolean.FALSE);
         }

         // A header-only read returns keys without content. Collections whose key lives in the
         // content project just _id instead.
         if (skipContent) {
            if (isCollectionDualvBasedOrMatColumn()) {
                ((OracleOperationBuilderImpl) builder).project(jdb.createDocumentFromString("{\"_id\" : 1}"));
            } else {
                builder.headerOnly();
            }
         }

         // Apply the projection
         else if (projection != null) {
            ((OracleOperationBuilderImpl)builder).project(projection,true,true,false,false);
         }

         if (limit != UNLIMITED_ROWS) {
            // Be sure key ordering does not interfere
            builder.limit(num).orderByKey(false);
         }

         if (hint != null) {
            String hintVal = getOracleHint(hint);
            if (hintVal != null) {
               builder.hint(hintVal);
            }
         }
         // With no cursor, the consumer group is reset at once. With a cursor, the hinted group
         // stays in force while the cursor is read.
         OracleCursor jcurs = builder.getCursor();
         if (jcurs == null) {
           setToDefaultConsumerGroup();
         }
         if(jcurs != null) {
            // The cursor id comes from the manager, and cursor_count keeps the connection open
            // until closeCursor balances it.
            mcursor = new MongoCursor(manager.assignCursor(), collection, this, jcurs);
            mcursor.setFirstRowNumber(skip);
            ++cursor_count;
         }
      }
     catch(OracleException e) { throwMongoException(e); }
     finally { clearBusy();  }

     return mcursor;
  }


   /**
    * Pipeline cursors get their id from the context's manager and count toward open cursors like
    * find cursors.
    */
   public MongoCursor createCursor(MongoContext ctx, String collName, PipelineStage stage) {
      // Make manager assign the cursor id
     MongoCursor mcursor = new MongoCursor(ctx.getSodaManager().assignCursor(), this, collName, stage);
     ++cursor_count;
     return mcursor;
   }

   /**
    * Builds the same query as findDocuments but returns the execution plan as XML text instead of
    * opening a cursor. Unlike findDocuments, it applies the start key and the header-only read for
    * every collection type.
    */
   public String explainFind(OracleDocument filter,
                                    OracleDocument projection,
                                    long skip, int limit,
                                    boolean skipContent,
                                    String startKey, int order, boolean inclusive,
                                    boolean ascending, BsonValue hint)
                                                 throws MongoSodaException {
      String   planText = null;

      if (jcol == null) {
         throw MongoSodaException.buildException(
            MongoMessage.EX_NO_COLLECTION, "find");
      }

     try {
         setBusy();

         OracleOperationBuilder builder = jcol.find();

         int num = (limit == UNLIMITED_ROWS ? Integer.MAX_VALUE : limit);

         // Be sure key ordering does not interfere
         if (skip > 0L) {
            builder.skip(skip).orderByKey(false);
         }

         if (filter != null) {
            builder = builder.filter(filter);
         }

         if(startKey != null) {
            if(order == 0)
               builder.key(startKey);
            else
               builder.startKey(startKey,order > 0,inclusive);
         }


         if(!ascending) {
            ((OracleOperationBuilderImpl)builder).keyOrder(Boolean.FALSE);
         }

         if (skipContent) {
            builder.headerOnly();
         }

         // Apply the projection
         else if (projection != null) {
            ((OracleOperationBuilderImpl)builder).project(projection,true,true,false,false);
         }

         if (limit != UNLIMITED_ROWS) {
            // Be sure key ordering does not interfere
            builder.limit(num).orderByKey(false);
         }

         if (hint != null) {
            String hintVal = getOracleHint(hint);
            if (hintVal != null) {
               builder.hint(hintVal);
            }
         }
         // The consumer group is reset in the finally block because no cursor outlives this call.
         planText = ((OracleOperationBuilderImpl)builder).explainPlan("all","xml");
      }
      catch(OracleException e) { throwMongoException(e); }
      finally {
         clearBusy();
         setToDefaultConsumerGroup();
      }

      return planText;
   }

   /**
    * Locks one document by key. Auto-commit is turned off so the lock outlasts this call, and
    * clearBusy(true) keeps pendingWrite set. The lock ends with a later commitChanges, or with the
    * rollback that release performs.
    */
   public OracleDocument lockDocument(String key) throws MongoSodaException {
      OracleDocument doc = null;

      checkWrite("lockDocument");

      if (jcol == null) {
         throw MongoSodaException.buildException(
            MongoMessage.EX_NO_COLLECTION, "lock");
      }
      if (key == null) {
        throw MongoSodaException.buildException(
            MongoMessage.RR_KEY_NOT_FOUND);
      }

      try {
         setBusy(true);
         // Temporarily get out of auto mode
         disableAutoCommit();
         doc = jcol.find().key(key).lock().getOne();
      }
      catch(OracleException e) {
          throwMongoException(e);
          return doc;
      }
      finally { clearBusy(true); }

      // Do not commit: keep lock
      return doc;
   }

    /**
     * Binary means OSON content or a JSON-type content column, and such collections get OSON
     * documents from convertBsonToDocument.
     */
    boolean isCollectionBinary() throws MongoSodaException {
       if (jcol == null) {
          throw MongoSodaException.buildException(
                  MongoMessage.EX_NO_COLLECTION, "BSON/OSON");
       }
       CollectionDescriptor desc = ((OracleCollectionImpl)jcol).getOptions();
       return desc.hasBinaryFormat() || desc.hasJsonType();
    }

    public boolean isCollectionJson() throws MongoSodaException {
        if (jcol == null) {
            throw MongoSodaException.buildException(
                    MongoMessage.EX_NO_COLLECTION, "BSON/OSON");
        }
        CollectionDescriptor desc = ((OracleCollectionImpl)jcol).getOptions();
        return desc.hasJsonType();
    }

    // returns true if collection is Duality View based or has a materialized embedded id
    public boolean isCollectionDualvBasedOrMatColumn() throws MongoSodaException {
        // False with no collection; otherwise true for a duality view or a materialized embedded
        // id, the cases where the key comes from the content.
        if (jcol == null) {
           return false;
        }

        return isCollectionDualityViewBased() ||
                ((OracleCollectionImpl)jcol).getOptions().hasMaterializedEmbeddedID();
    }

    // returns true if collection is Duality View based
    public boolean isCollectionDualityViewBased() throws MongoSodaException {
        if (jcol == null) {
           return false;
        }
        return ((OracleCollectionImpl)jcol).getOptions().isDualityView();
    }

    /**
     * With no collection, the answer comes from the database version (23 or above); otherwise from
     * the collection's strict mode. Any failure reading that mode becomes EX_INTERNAL.
     */
    public boolean isCollectionJson23() throws MongoSodaException {
        if (jcol == null) {
            return manager.getDbMajorVersion() >= 23;
        }
        try {
            return ((OracleCollectionImpl)jcol).getStrictMode();
        } catch(Exception e) {
            throw MongoSodaException.buildException(
                    MongoMessage.EX_INTERNAL);
        }
    }

    // returns true for version 23 or above (except 23.2)
    public boolean isDBVersionAbove23Free() {
        // For example, 23.2 gives false, 23.4 true, 24.0 true and 21.x false.
        int major = getDbMajorVersion();
        int minor = getDbMinorVersion();
        return major > 23 || major == 23 && minor != 2;
    }

    // returns true for version19
    public boolean isDBVersion19() {
        int major = getDbMajorVersion();
        return major == 19;
    }

    /**
     * Collections based on a duality view reject upsert and a non-empty arrayFilters map; other
     * collections accept both.
     */
    void disallowUnsupportedDualityViewOptions(boolean upsert, Map<String, org.bson.BsonDocument> arrayFilters) throws MongoSodaException {
        if ( isCollectionDualityViewBased() ) {
            if ( upsert ) {
                throw MongoSodaException.buildException(
                        MongoMessage.RR_UNSUPPORTED_OPTION,"upsert");
            }
            if ( arrayFilters != null && arrayFilters.size() != 0 ){
                throw MongoSodaException.buildException(
                        MongoMessage.RR_UNSUPPORTED_OPTION,"arrayFilters");
            }
        }
    }

    /**
     * This and the next getters require a current collection and read names or types from its SODA
     * descriptor.
     */
    public String getDbObjectName() throws MongoSodaException {
        if (jcol == null) {
            throw MongoSodaException.buildException(
                    MongoMessage.EX_NO_COLLECTION, "BSON/OSON");
        }
        return jcol.admin().getDBObjectName();
    }

    public String getContentColumnName() throws MongoSodaException {
        if (jcol == null) {
            throw MongoSodaException.buildException(
                    MongoMessage.EX_NO_COLLECTION, "BSON/OSON");
        }
        CollectionDescriptor desc = ((OracleCollectionImpl)jcol).getOptions();
        return desc.getContentColumnName();
    }

    public String getKeyColumnName() throws MongoSodaException {
        if (jcol == null) {
            throw MongoSodaException.buildException(
                    MongoMessage.EX_NO_COLLECTION, "BSON/OSON");
        }

        CollectionDescriptor desc = ((OracleCollectionImpl)jcol).getOptions();
        return desc.getKeyColumnName();
    }

    public String getKeyColumnType() throws MongoSodaException {
        if (jcol == null) {
            throw MongoSodaException.buildException(
                    MongoMessage.EX_NO_COLLECTION, "BSON/OSON");
        }
        CollectionDescriptor desc = ((OracleCollectionImpl)jcol).getOptions();
        return desc.getKeyDataType();
    }

    public String getKeyAssignmentMethod() throws MongoSodaException {
        if (jcol == null) {
            throw MongoSodaException.buildException(
                    MongoMessage.EX_NO_COLLECTION, "BSON/OSON");
        }
        CollectionDescriptor desc = ((OracleCollectionImpl)jcol).getOptions();
        return desc.getKeyAssignmentMethod();
    }

    public boolean isCollectionExists() {
        return jcol != null;
    }

    /**
     * Like lockDocument, but for several documents and returning a cursor. Skip and limit are
     * applied to the cursor rather than the query, and a limit of 0 or UNLIMITED_ROWS leaves it
     * unbounded. Auto-commit stays off and pendingWrite stays set, so the locks last until a
     * commit or release.
     */
    public MongoCursor lockDocuments(final String soid,
                                     OracleDocument filter,
                                     OracleDocument projection,
                                     long skip, int limit,
                                     boolean skipContent, BsonValue hint) throws MongoSodaException {

        MongoCursor mcursor = null;
        checkWrite("lockDocuments");
        if (jcol == null) {
            throw MongoSodaException.buildException(
                    MongoMessage.EX_NO_COLLECTION, "lock");
        }

        try {
            setBusy(true);
            // Temporarily get out of auto mode
            disableAutoCommit();

            OracleOperationBuilder builder = jcol.find();

            if (soid != null) {
                builder.key(soid);
            }

            if(filter != null) {
                builder = builder.filter(filter);
            }

            if (hint != null) {
                String hintVal = getOracleHint(hint);
                if (hintVal != null) {
                    builder.hint(hintVal);
                }
            }

            if (skipContent) {
                builder.headerOnly();
            }
            else if(projection != null) {
                ((OracleOperationBuilderImpl)builder).project(projection, true, true, false, false);
            }

            // Do not commit: keep lock
            OracleCursor jcurs = builder.lock().getCursor();
            if (jcurs == null) {
               setToDefaultConsumerGroup();
            }
            if (jcurs != null) {
                OracleCursorImpl sodaCursor = (OracleCursorImpl)jcurs;
                if (skip > 0) {
                    sodaCursor.skipRows(skip);
                }
                if ((limit != 0) && (limit != UNLIMITED_ROWS)) {
                    sodaCursor.setLimit(limit);
                }
                mcursor = new MongoCursor(manager.assignCursor(), collection, this, jcurs);
                mcursor.setFirstRowNumber(skip);
                ++cursor_count;
            }
        }
        catch(OracleException e) { throwMongoException(e); }
        finally { clearBusy(true); }

        return mcursor;
    }

    /**
     * Decrements the open-cursor count and returns true once none remain, which means close may
     * now give up the connection.
     */
    boolean closeCursor() {
        return --cursor_count <= 0;
    }


    /**
     * The grant manager is created once per handler on the current connection and reused by every
     * user and role method.
     */
    private void setGrantManager(String msg) throws MongoSodaException {
      if (conn == null) {
         throw MongoSodaException.buildException(
            MongoMessage.EX_NO_DATABASE,msg);
      }
      if (grantmgr == null) {
         grantmgr = new GrantManager(conn);
      }
   }

    /**
     * The user and role methods share one pattern: make sure a grant manager exists, run its SQL
     * between setBusy and clearBusy, wrap any SQLException, and call doCommit.
     */
    public byte[] createUser(String username, String description) throws MongoSodaException {
       byte[] result = null;

       setGrantManager("createUser");

       try {
          setBusy(true);
          result = grantmgr.createUser(username,description);
       }
       catch(SQLException e) {
           if(log.isLoggable(Level.FINE))
             log.fine(e.getMessage());
            throw new MongoSodaException(e);
       }
       finally { clearBusy(); }

       // doCommit acts only outside a transaction with auto-commit off; in plain auto-commit mode
       // the write is already committed.
       doCommit();
       return result;
    }

    public void updateUser(byte[] userid, String description) throws MongoSodaException {
       setGrantManager("updateUser");

       try {
          setBusy(true);
          grantmgr.updateUser(userid,description);
       }
       catch(SQLException e) {
          throw sqlExceptionToMongoException(e);
       }
       finally { clearBusy(); }
       doCommit();
    }

    public byte[] dropUser(String username) throws MongoSodaException {
       byte[] result = null;

       setGrantManager("dropUser");

       try {
          setBusy(true);
          result = grantmgr.dropUser(username);
       }
       catch(SQLException e) { throw sqlExceptionToMongoException(e); }
       finally { clearBusy(); }

       doCommit();
       return result;
    }

    public void setCredential(byte[] userid, String credType,
                              String credString)  throws MongoSodaException {
       setGrantManager("updateUser");
       try {
          setBusy(true);
          grantmgr.setCredential(userid,credType,credString);
       }
       catch(SQLException e) {
          throw sqlExceptionToMongoException(e);
       }
       finally { clearBusy(); }
       doCommit();
    }

    public byte[] getUserID(String username)  throws MongoSodaException {
       // The first credential type is used only to look up the user id.
       MongoUser muser = getCredential(username,MongoUser.CRED_TYPES[0]);
       if (muser == null) {
          return null;
       }
       return muser.userid;
    }

    /**
     * With no connection the answer is null. A row whose user id is null means no such user;
     * otherwise the user is labelled with the schema name and carries the credential string.
     */
    public MongoUser getCredential(String username, String credType)
                                        throws MongoSodaException {
       MongoUser result = null;
       if (conn == null) {
          return null;
       }
       setGrantManager("getCredential");
       try {
          setBusy();
          Pair<String,byte[]> row = grantmgr.getCredential(username,credType);
          String  cred   = row.getFirst();
          byte[]  userid = row.getSecond();
          if (userid != null) {
             String dbname = getSchemaName();
             result = new MongoUser(dbname, username, userid);
             result.setCredential(cred);
          }
       }
       catch(SQLException e) { throw sqlExceptionToMongoException(e); }
       finally { clearBusy(); }

       return result;
    }

    /**
     * A user is built only when both the database name and the user name are known. createdOn text
     * is converted to milliseconds, or -1 when it cannot be parsed.
     */
    public MongoUser getUser(byte[] userid) throws MongoSodaException {
       MongoUser muser = null;
       setGrantManager("getUsersInfo");
       try {
          setBusy();
          GrantManager.GrantUser usr = grantmgr.getUser(userid);
          String dbname = usr.dbName;
          String username = usr.userName;
          if (dbname != null && username != null) {
             muser =  new MongoUser(dbname,username,userid);
             String createdOn   = usr.createdOn;
             String description = usr.description;
             muser.setDescription(description);
             if(createdOn != null) {
                muser.setCreatedOn(dateStringToMillis(createdOn));
             }
          }
       }
       catch(SQLException e) { throw sqlExceptionToMongoException(e); }
       finally { clearBusy(); }
       return muser;
    }

    /**
     * Logs at warning level and returns the wrapped error instead of throwing it, so callers write
     * throw at the call site.
     */
    private MongoSodaException sqlExceptionToMongoException(SQLException e)
                                                 throws MongoSodaException {
      if(log.isLoggable(Level.WARNING))
         log.warning(e.getMessage());
      return new MongoSodaException(e);
    }

    public byte[] findUser(String dbname, String username)
                                         throws MongoSodaException {
       byte[] userid = null;
       setGrantManager("getUsersInfo");
       try {
          setBusy();
          userid = grantmgr.findUser(dbname,username);
       }
       catch(SQLException e) { throw sqlExceptionToMongoException(e); }
       finally { clearBusy(); }

       return userid;
    }

    public List<MongoRole> getRoles(byte[] userid) throws MongoSodaException {
       ArrayList<MongoRole> results = new ArrayList<>();

       setGrantManager("getUsersInfo");
       try {
          setBusy();
          List<Pair<String, String>> lst = grantmgr.getRoles(userid);
          for(Pair<String, String> item : lst) {
              String dbName = item.getFirst();
              String roleName = item.getSecond();
              // Database names from the role rows go through the manager's name cache before the
              // roles are built.
              dbName = manager.nameFromCache(dbName);
              results.add(new MongoRole(dbName,roleName));
          }
       }
       catch(SQLException e) { throw sqlExceptionToMongoException(e); }
       finally { clearBusy(); }

       return results;
    }

    /**
     * Every listed user is labelled with this handler's account as the database name. With no
     * connection an empty list is returned.
     */
    public List<MongoUser> listUsers() throws MongoSodaException {
       ArrayList<MongoUser> results = new ArrayList<>();
       if (conn == null) {
          return Collections.emptyList();
       }

       setGrantManager("listUsers");

       try {
          setBusy();
          List<GrantManager.GrantUser> rows = grantmgr.listUsers();
          for(GrantManager.GrantUser row : rows) {
             String  userName    = row.userName;
             byte[]  userId      = row.userid;
             String  createdOn   = row.createdOn;
             String  description = row.description;
             MongoUser muser =
                new MongoUser(account,userName,userId);
             muser.setDescription(description);
             if(createdOn != null) {
                muser.setCreatedOn(dateStringToMillis(createdOn));
             }
             results.add(muser);
          }
       }
       catch(SQLException e) { throw sqlExceptionToMongoException(e); }
       finally { clearBusy(); }

       return results;
    }

    /**
     * Unlike grantRoles, this method and revokeRole call no doCommit, so the change follows the
     * connection's commit mode.
     */
    public void grantRole(byte[] userid, String roleName)
                                 throws MongoSodaException {
        setGrantManager("grantRoles");
        try {
            setBusy(true);
            grantmgr.grantRole(userid,roleName);
        }
        catch(SQLException e) { throw sqlExceptionToMongoException(e); }
        finally { clearBusy(); }
    }

    public void revokeRole(byte[] userid, String roleName)
                                           throws MongoSodaException {
        setGrantManager("revokeRoles");
        try {
            setBusy(true);
            grantmgr.revokeRole(userid,roleName);
        }
        catch(SQLException e) { throw sqlExceptionToMongoException(e); }
        finally { clearBusy(); }
    }

    /**
     * A null or empty list returns before any database work.
     */
    public void grantRoles(byte[] userid, List<String> roleNames) throws MongoSodaException {
       if (roleNames == null) {
          return;
       }
       int count = roleNames.size();
       if (count == 0) {
          return;
       }
       setGrantManager("grantRoles");
       try {
          setBusy(true);
          grantmgr.grantRoles(userid,roleNames);
       }
       catch(SQLException e) { throw sqlExceptionToMongoException(e); }
       finally { clearBusy(); }

       doCommit();
    }

    public void revokeRoles(byte[] userid, List<String> roleNames) throws MongoSodaException {
       if (roleNames == null) {
          return;
       }
       int count = roleNames.size();
       if (count == 0) {
          return;
       }
       setGrantManager("revokeRoles");
       try {
          setBusy(true);
          grantmgr.revokeRoles(userid,roleNames);
       }
       catch(SQLException e) {
           throw sqlExceptionToMongoException(e);
       }
       finally { clearBusy(); }

       doCommit();
    }

    /**
     * With no connection this returns without doing anything, like revokeAllRoles below.
     */
    public void dropAllUsers() throws MongoSodaException {
       if (conn == null) {
          return;
       }
       setGrantManager("dropAllUsers");
       try {
          setBusy(true);
          grantmgr.dropAllUsers();
       }
       catch(SQLException e) { throw sqlExceptionToMongoException(e); }
       finally { clearBusy(); }

       doCommit();
    }

    public void revokeAllRoles() throws MongoSodaException {
       if (conn == null) {
          return;
       }
       setGrantManager("revokeAllRoles");
       try {
          setBusy(true);
          grantmgr.revokeAllRoles();
       }
       catch(SQLException e) { throw sqlExceptionToMongoException(e); }
       finally { clearBusy(); }

       doCommit();
    }

    boolean createSchema(String schemaName)
                                   throws MongoSodaException {
       boolean  result = false;
       setGrantManager("createSchema");
       try {
          setBusy(true);
          result = grantmgr.createSchema(schemaName);
       }
       catch(SQLException e) { throw sqlExceptionToMongoException(e); }
       finally { clearBusy(); }

       doCommit();
       return result;
    }

    boolean dropSchema(String schemaName)
                                 throws MongoSodaException {
       boolean  result = false;
       setGrantManager("dropSchema");
       try {
          setBusy(true);
          result = grantmgr.dropSchema(schemaName);
       }
       catch(SQLException e) { throw sqlExceptionToMongoException(e); }
       finally { clearBusy(); }

       doCommit();
       return result;
    }

    /**
     * Runs as a write-marked call and is followed by doCommit, like the other grant manager calls.
     */
    boolean isDBA() throws MongoSodaException {
       boolean  result = false;
       setGrantManager("checkDBA");
       try {
          setBusy(true);
          result = grantmgr.isDBA();
       }
       catch(SQLException e) { throw sqlExceptionToMongoException(e); }
       finally { clearBusy(); }
       doCommit();
       return result;
    }

   /**
    * Commits work left pending outside a transaction, such as locks taken by lockDocument.
    */
   void commitChanges() throws MongoSodaException {
      doCommit();
   }

   /**
    * Closes the connection if unmanaged.
    */
   void closeIfUnmanaged() {
      if (manager == null) {
         close();
      }
   }

   /**
    * Releases the connection.
    * If there was pending work that wasn't properly completed
    * then it is undone.
    */
   void release() {
      // The transaction flag is cleared so that doRollback really rolls back a pending write
      // instead of returning early.
      inTransaction = false;
      if(pendingWrite) {
        try { doRollback(); }
        catch (MongoSodaException e) {
          // Not expected
          log.warning(e.getMessage());
        }
      }
   }

   /**
    * Only autonomous databases have consumer groups. The switch back to LOW runs only when another
    * group is active, and a failure marks the connection invalid.
    */
   public void setToDefaultConsumerGroup() {
     MongoSodaManager.CloudServiceType autonomousVersion = manager == null ? null : manager.getAutonomousType();

     if(autonomousVersion != null && consumerGroup != ConsumerGroup.LOW) {
        executeSwitchService(ConsumerGroup.LOW, true);
     }
   }

   /**
    * Disconnects from Oracle.
    * Detaches the codecs and closes the connection
    * unless cursors are still open.
    * @return False if cursors are still open
    */
   boolean close() {

      // Releases pending work, detaches both codecs from their factories and forgets the manager.
      // If cursors are still open it stops and returns false with the connection still attached;
      // otherwise it restores the saved auto-commit mode and closes the connection.
      release();
      if(manager != null) {
        try {
          // getTranscoder throws when no OSON transcoder exists; that is logged, and closing
          // continues.
          DocumentCodec<BsonDocument> cvt = getTranscoder();
          if(cvt != null) {
            cvt.detachFactory(); // Remove strong reference to SODA document
          }
        } catch (MongoSodaException e) {
          // Not expected unless closing during startup
          log.fine(e.getMessage());
        }
        DocumentCodec<BsonDocument> cvt = getBsonJsonConverter();
        if(cvt != null) {
          cvt.detachFactory();
        }

        manager = null;
      }

      if (cursor_count > 0) {
         return false;
      }

      // Return to the pool
      if (conn != null) {
        if(log.isLoggable(Level.FINE))
           log.fine("Connection #"+System.identityHashCode(conn)+" closed");
        try {
           // Puts back the mode recorded in setDatabase before the connection goes back to its
           // source.
           conn.setAutoCommit(autoCommit);
           conn.close();
        }
        catch(SQLException e) {
            // Don't expect this to fail.
            log.warning(e.getMessage());
         }
        finally {
          conn = null;
        }

      }

      return true;
   }

   private SodaCollectionHelper collHelper = null;
   /**
    * Physical connection class from the driver, resolved in the static initializer and used by
    * getAuthDbId for reflection.
    */
   private static Class<?> ORACLE_CONNECTION;

   static {
      // Loads metadata.json from the class path and derives the metadata variants by editing
      // copies. A read failure becomes IllegalStateException at class load.
      try (InputStream metaData = MongoSodaHandler.class.getClassLoader()
              .getResourceAsStream("oracle/ml/metadata.json")) {

         OracleJsonFactory f = new OracleJsonFactory();
         OracleJsonObject obj = f.createJsonTextValue(metaData).asJsonObject();

         // METADATA is captured before the next edit, because that edit changes obj in place.
         MongoSodaHandler.METADATA = obj.toString();

         // JSON Document metadata
         obj.get("contentColumn")
                    .asJsonObject()
                    .put("name", "JSON_DOCUMENT");

         MongoSodaHandler.METADATA_JSON_DOCUMENT = obj.toString();

         // 19c format uses OSON in a BLOB with a VARCHAR2 key
         obj = f
                 .createJsonTextValue(new StringReader(METADATA))
                 .asJsonObject();

         OracleJsonObject keyColumn = obj.get("keyColumn").asJsonObject();

         keyColumn.put("sqlType", "VARCHAR2");

         OracleJsonObject contentColumn =  obj.get("contentColumn").asJsonObject();

         contentColumn.put("sqlType", "BLOB");
         contentColumn.put("jsonFormat","OSON");

         MongoSodaHandler.METADATA_19C = obj.toString();

         obj = f.createJsonTextValue(new StringReader(METADATA)).asJsonObject();

         // 21c format uses a VARCHAR2 key
         keyColumn = obj.get("keyColumn").asJsonObject();

         keyColumn.put("sqlType", "VARCHAR2");

         MongoSodaHandler.METADATA_21C = obj.toString();

         obj = f
                 .createJsonTextValue(new StringReader(METADATA))
                 .asJsonObject();

         keyColumn = obj.get("keyColumn").asJsonObject();

         // 23c format uses a RAW key
         keyColumn.put("sqlType", "RAW");

         MongoSodaHandler.METADATA_23C = obj.toString();

         // Default names are read from the last variant. Only the key sqlType changed there, so
         // the names match METADATA.
         MongoSodaHandler.DEFAULT_KEY_COLUMN
             = obj.get("keyColumn")
                    .asJsonObject()
                    .getString("name");

         MongoSodaHandler.DEFAULT_CONTENT_COLUMN
             = obj.get("contentColumn")
                    .asJsonObject()
                    .getString("name");

        MongoSodaHandler.DEFAULT_VERSION_COLUMN
            = obj.get("versionColumn")
                  .asJsonObject()
                  .getString("name");

        MongoSodaHandler.DEFAULT_MODIFIED_COLUMN
            = obj.get("lastModifiedColumn")
                   .asJsonObject()
                   .getString("name");

        MongoSodaHandler.DEFAULT_CREATED_COLUMN
            = obj.get("creationTimeColumn")
                   .asJsonObject()
                   .getString("name");

      }
      catch(IOException e) {
          throw new IllegalStateException("metadata.json not found", e);
      }
      try {
            // Class loading fails if this driver class cannot be found.
            ORACLE_CONNECTION = Class.forName( "oracle.jdbc.driver.PhysicalConnection" );
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }



   /**
    * Builds the SQL helper for the current collection once, from its SODA metadata: the schema,
    * the table, duality view or view name, the key column and the content column. Only a tableName
    * marks the helper as a table, and the table statistics loader requires that. The content flags
    * are: first true unless the type contains CLOB, second true if it contains LOB, third true if
    * it starts with N. So BLOB gives true, true, false, and NCLOB gives false, true, true.
    */
   public SodaCollectionHelper getCollectionHelper()
                                      throws MongoSodaException {

      if (colladmin == null) {
         throw MongoSodaException.buildException(
            MongoMessage.EX_NO_COLLECTION,"getStatistics");
      }
      if (collHelper == null) {
         collHelper = new SodaCollectionHelper(collection,conn);
         try {
            OracleDocument descDoc = colladmin.getMetadata();
            String jsonText = descDoc.getContentAsString();
            BsonDocument bdoc = convertJsonToBson(jsonText);
            String dbSchema = bdoc.getString("schemaName").getValue();
            String dbObjectName = null;

            BsonValue tableName = bdoc.get("tableName");
            if(tableName != null && tableName.isString()) {
                dbObjectName = tableName.asString().getValue();
                collHelper.setIsTable(true);
            } else if(bdoc.containsKey("dualityViewName")) {
                BsonValue dualityViewName = bdoc.get("dualityViewName");
                if(dualityViewName!=null && dualityViewName.isString()) {
                    dbObjectName = dualityViewName.asString().getValue();
                }
            } else {
                BsonValue viewName = bdoc.get("viewName");
                if(viewName!=null && viewName.isString()) {
                    dbObjectName = viewName.asString().getValue();
                }
            }

            BsonDocument keyColumn = bdoc.getDocument("keyColumn");
            String keyColumnName   = keyColumn.getString("name").getValue();
            BsonDocument dataColumn = bdoc.getDocument("contentColumn");
            String contentColumnName = dataColumn.getString("name").getValue();
            String contentDataType   = dataColumn.getString("sqlType").getValue();
            collHelper.setSchemaName(dbSchema);
             collHelper.setTableName(dbObjectName);
             collHelper.setKeyColumnName(keyColumnName);
            collHelper.setContentColumnName(contentColumnName);
            collHelper.setContentColumnType(!contentDataType.contains("CLOB"),
                    contentDataType.contains("LOB"),contentDataType.startsWith("N"));

         }
         catch (OracleException e) {
            throwMongoException(e);
         }
         catch (BsonInvalidOperationException e) {
             throw new MongoSodaException(e);
         }
      }
      return collHelper;
   }

   /**
    * Plain conversion with no key removal or injection, used for metadata, statistics and index
    * specs.
    */
   private BsonDocument convertJsonToBson(String jsonText) throws MongoSodaException {
        try {
            DocumentCodec<BsonDocument> cvt = getBsonJsonConverter();
            cvt.loadString(jsonText);
            cvt.setRemoveKey(false);
            cvt.setNewKey(null);
            return cvt.getDocument();
        } catch (JsonException e) {
            throw new MongoSodaException(e.getMessage());
        }
    }

    /**
     * Affects later setCollection calls only; a collection that is already open keeps the way it
     * was opened.
     */
    void setCacheTimeout(long maxCacheTimeout) {
        this.maxCacheTimeout = maxCacheTimeout;
    }

    private boolean isDocOson(OracleDocument doc) {
       if (!(doc instanceof OracleDocumentImpl)) {
          return false;
       }
       return ((OracleDocumentImpl)doc).isBinary();
    }

    /**
     * A string hint names an index. A document hint may carry $service, $native or $natural. Any
     * other BSON type gives null, and no hint is applied.
     */
    public String getOracleHint(BsonValue hint) throws MongoSodaException {
       if (hint == null) return null;
       switch (hint.getBsonType()) {
          case STRING:
             return generateIndexHint(hint.asString().getValue());
          case DOCUMENT:
             return generateDocumentHint(hint.asDocument());
       }
       return null;
    }

    /**
     * Runs the switch procedure and records the new group only on success. When a failure happens
     * during a reset (isClosing), the pooled connection is marked invalid because its group is
     * then unknown. Errors are only logged, never thrown.
     */
    private void executeSwitchService(ConsumerGroup service, boolean isClosing) {
          try (CallableStatement stmt = conn.prepareCall("BEGIN\n"
               + " CS_SESSION.SWITCH_SERVICE(?);\n"
               + " END;")) {
             stmt.setString(1, service.getServiceString());
             stmt.execute();
             consumerGroup = service;
             stmt.close();
          } catch (SQLException e) {
             if (isClosing) {
               try {
                 ((ValidConnection)conn).setInvalid();
               } catch (SQLException setInvFailed) {
                 if (log.isLoggable(Level.FINE)) {
                     log.fine(MongoServer.renderException(setInvFailed));
                 }
               }
             }
             if (log.isLoggable(Level.FINE)) {
               log.fine(MongoServer.renderException(e));
             }
          }
    }

    /**
     * $service is allowed only on autonomous databases and must be a string naming one of the five
     * groups, in any letter case. "tp" switches to TP, while the number 5 or "foo" is rejected.
     */
    private void checkConsumerGroupHint(BsonDocument doc) throws MongoSodaException {
       if (doc != null && doc.containsKey("$service")) {
          MongoSodaManager.CloudServiceType autonomousType = manager.getAutonomousType();

          String value = null;
          BsonValue service = doc.get("$service");
          if(autonomousType == null) {
              throw MongoSodaException.buildException(MongoMessage.RR_INVALID_HINT_IN_DB, "$service");
          }

          if (service.getBsonType() == BsonType.STRING) {
             value = service.asString().getValue().toUpperCase();
          }

          if (value == null) {
             throw MongoSodaException.buildException(MongoMessage.RR_UNSUPPORTED_GROUP, value);
          }

          switch (value) {
             case "HIGH":
             case "LOW" :
             case "MEDIUM":
             case "TP"  :
             case "TPURGENT" :
                executeSwitchService(ConsumerGroup.valueOf(value), false);
                break;
             default:
                throw MongoSodaException.buildException(MongoMessage.RR_UNSUPPORTED_GROUP, value);
          }
        }
    }

    /**
     * $service is applied first, as a side effect. $native then returns its text as given unless
     * it contains the comment terminator, and $natural yields NO_INDEX on the quoted object name.
     * When $native is not a string, or neither key is present, an empty string is returned.
     */
    private String generateDocumentHint(BsonDocument doc) throws MongoSodaException{

            checkConsumerGroupHint(doc);
            if (doc.containsKey(HINT_OP_SQL)) {
                BsonValue val = doc.get(HINT_OP_SQL);
                if (val.getBsonType()==BsonType.STRING) {
                    String hintText = val.asString().getValue();
                    if (hintText.contains("*/")) {
                        throw new MongoSodaException("Invalid hint text: " + hintText);
                    }
                    return hintText;
                }
            } else if (doc.containsKey(HINT_OP_NATURAL)) {
                StringBuilder builder = new StringBuilder();
                builder.append("NO_INDEX(");
                appendIdentifier(builder, getDbObjectName());
                builder.append(")");
                return builder.toString();
            }
        return "";
    }

    /**
     * For object name T and index " idx ", the result is INDEX("T" "idx"); a blank index name
     * gives INDEX("T").
     */
    private String generateIndexHint(String indexName) throws MongoSodaException {
            StringBuilder builder = new StringBuilder();
            builder.append("INDEX(");
            appendIdentifier(builder,  getDbObjectName());
            indexName = indexName.trim();
            if (!indexName.isEmpty()) {
                builder.append(" ");
                appendIdentifier(builder, indexName);
            }
            builder.append(")");
            return builder.toString();
    }

    /**
     * Wraps the value in double quotes and rejects values that contain a quote or the comment
     * terminator. A null value is appended as the text null inside the quotes.
     */
    private void appendIdentifier(StringBuilder builder, String value) throws MongoSodaException{
            if (value != null && (value.indexOf('"') >= 0 || value.contains("*/"))) {
                throw new MongoSodaException("Invalid identifier in hint: " + value);
            }
            builder.append('"').append(value).append('"');
    }

    /**
     * Casts to the implementation class, so another OracleDatabase type raises ClassCastException.
     * A null database returns false.
     */
    static boolean cancelOperation(OracleDatabase db) {
        if (db == null) {
            return false;
        }    
        OracleDatabaseImpl jdb = (OracleDatabaseImpl)db;
        jdb.cancelOperation();
        return true;        
    }         
    
}
