/*
 * Keeps the per-connection state needed to serve Mongo wire-protocol commands through SODA. That
 * state is a cache of MongoSodaHandler objects by database name, the transaction bound to the
 * current command, and the database id, version and cloud type. setTransaction reads each
 * command's txnNumber, autocommit and lsid fields, then either binds an existing MongoTransaction
 * from the shared MongoServer registry or starts and publishes a new one. While a transaction is
 * bound, getHandler and every cursor lookup, store and close go to it instead of the per-database
 * handlers and the global cursor table. Cursors outside transactions are locked, published
 * globally and have their handlers re-registered here; releaseHandlers closes or releases every
 * cached handler and empties the cache.
 */
package oracle.ml;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import oracle.json.common.DocumentCodec;
import oracle.json.common.DocumentCodecFactory;
import oracle.json.common.JsonFactoryProvider;
import oracle.json.common.MetricsCollector;
import oracle.json.util.ByteArray;
import oracle.soda.OracleDatabase;
import oracle.sql.json.OracleJsonFactory;

import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonValue;

public class MongoSodaManager {
    public static final long NO_CURSOR = -1L;
    static final Logger log = Logger.getLogger(MongoSodaManager.class.getName());

    /**
     * Handler cache: getHandler stores under the lower-cased database name, registerHandler under
     * the handler's account name, and releaseHandlers empties it.
     */
    private final HashMap<String, MongoSodaHandler> handlers;
    private final MongoConfiguration conf;
    private final MongoSharedServices shared;
    private final MongoServer global;
    private final MetricsCollector metrics;
    private final BsonCodecFactory codecFactory;
    private final DocumentCodecFactory transcoderFactory;
    private final JsonFactoryProvider jProvider;
    private final OracleJsonFactory jFactory;
    private String dbid;
    /**
     * Both version fields stay at Integer.MAX_VALUE until setDatabaseInfo or the setters supply
     * real values, so an "at least version N" test made earlier would pass.
     */
    private int dbMajorVersion = Integer.MAX_VALUE;
    private int dbMinorVersion = Integer.MAX_VALUE;

    public static enum CloudServiceType {
        JDCS, OLTP, DWCS, PAAS
    }
    ;
    /**
     * Stays null until setDatabaseInfo is called.
     */
    private CloudServiceType autonomousType = null;
    /**
     * Built lazily by getTranscoder and reused afterwards.
     */
    private DocumentCodec transcoder = null;

    private Connection conn;
    /**
     * Transaction bound to the command being processed, set or cleared by setTransaction,
     * getTransaction and endTransaction; when non-null, handler and cursor calls are routed to it.
     */
    private MongoTransaction transaction;
    private MongoContext ctx;

    public MongoSodaManager(MongoSharedServices shared, MongoServer global,
            MetricsCollector metrics, JsonFactoryProvider jProvider,
            OracleJsonFactory jFactory, BsonCodecFactory bsonFactory,
            DocumentCodecFactory transcoderFactory, MongoContext ctx) {
        this.handlers = new HashMap<String, MongoSodaHandler>();
        this.conn = null;
        this.transaction = null;
        this.shared = shared;
        this.global = global;
        this.metrics = metrics;
        this.jProvider = jProvider;
        this.jFactory = jFactory;
        this.codecFactory = bsonFactory;
        this.transcoderFactory = transcoderFactory;
        this.conf = shared.getMongoConfiguration();
        this.dbid = null;
        this.ctx = ctx;
        // The codec factory receives the JSON provider here, before any getBsonCodec call asks it
        // for a codec.
        this.codecFactory.setFactoryProvider(jProvider);
    }

    public MongoContext getContext() {
        return this.ctx;
    }

    public String getDbid() {
        return this.dbid;
    }

    /**
     * version needs at least two entries, index 0 the major and index 1 the minor version; a
     * shorter array throws ArrayIndexOutOfBoundsException.
     */
    public void setDatabaseInfo(String dbid, int[] version, CloudServiceType autonomousType) {
        this.dbid = dbid;
        this.dbMajorVersion = version[0];
        this.dbMinorVersion = version[1];
        this.autonomousType = autonomousType;
    }

    public CloudServiceType getAutonomousType() {
        return this.autonomousType;
    }

    public int getDbMajorVersion() {
        return this.dbMajorVersion;
    }

    public int getDbMinorVersion() {
        return this.dbMinorVersion;
    }

    public void setDbMajorVersion(int version) {
        this.dbMajorVersion = version;
    }

    public void setDbMinorVersion(int version) {
        this.dbMinorVersion = version;
    }

    public void setConnection(Connection conn) {
        this.conn = conn;
    }

    /**
     * Returns the raw bytes of lsid.id. A missing lsid raises a transaction error, while an lsid
     * that is not a document or whose id is absent or not binary throws
     * BsonInvalidOperationException, rethrown wrapped in MongoSodaException.
     */
    byte[] getLsid(BsonDocument msg) throws MongoSodaException {
        try {
            if (!msg.containsKey("lsid"))
                throw MongoSodaException.buildException(
                        MongoMessage.RR_TRANSACTION_ERROR,
                        "No session for transaction");
 
            BsonDocument lsid = msg.getDocument("lsid");
            return lsid.getBinary("id").getData();
        } catch (BsonInvalidOperationException e) {
            throw new MongoSodaException(e);
        }
    }

    /**
     * Returns true and binds this.transaction when the command belongs to a transaction, and
     * returns false and clears it when there is no txnNumber; a txnNumber without autocommit false
     * is rejected with the retryable-write code. Example: {insert:..., txnNumber:5,
     * autocommit:false, startTransaction:true, lsid:{id:...}} with nothing stored creates
     * transaction 5 with its own handler and publishes it; a later command of that session with
     * txnNumber 5 and no startTransaction reuses it.
     */
    public boolean setTransaction(BsonDocument cmd, String db, MongoContext ctx) throws MongoSodaException {
        BsonValue txn = cmd.get("txnNumber");
        boolean isTxnCmd = false;
        // Both spellings are accepted, autoCommit checked first; the value must be a BSON boolean
        // or getBoolean throws.
        if (cmd.containsKey("autoCommit")) {
            isTxnCmd = !cmd.getBoolean("autoCommit").getValue();
        } else if (cmd.containsKey("autocommit")) {
            isTxnCmd = !cmd.getBoolean("autocommit").getValue();
        }
        if (isTxnCmd && txn != null) {
            // txnNumber must be an int64; asInt64 throws BsonInvalidOperationException for any
            // other BSON type, including int32.
            long txnNumber = txn.asInt64().getValue();
            byte[] lsId = getLsid(cmd);
            // The hex form of the session id is the key used in the global transaction registry.
            String key = ByteArray.rawToHex(lsId);
            MongoAccessLog.RequestLog writer = ctx.getRequestLog();
            if (writer != null) {
                writer.write("lsId", key);
                writer.write("txnNumber", txnNumber);
            }
            boolean start = false;
            if (cmd.containsKey("startTransaction")) {
                start = cmd.get("startTransaction").asBoolean().getValue();
            }
            // Throws if the session holds a different, still-valid transaction number; an expired
            // one with another number is discarded and null comes back.
            transaction = getTransaction(lsId, txnNumber);
            if (transaction == null) {
                if (!start)
                    throw MongoSodaException.buildException(
                            MongoMessage.RR_TRANSACTION_ERROR,
                            "Transaction " + txnNumber + " not found");
                // The new transaction expires conf.getTxnTimeout() milliseconds from now, and its
                // handler is given a null connection before startTransaction.
                transaction = new MongoTransaction(lsId, txnNumber, conf.getTxnTimeout());
                MongoSodaHandler handler = new MongoSodaHandler(shared, metrics, this, db);
                handler.setDatabase((Connection)null);
                handler.startTransaction();
                transaction.setHandler(handler);
                global.putTransaction(transaction);
            }
            // An expired or handler-less transaction is rolled back, unbound and removed from the
            // registry before the error is raised, so the session can start a new one.
            if (!transaction.isTxnValid()) {
                transaction.endTransaction(false);
                transaction = null;
                global.removeTransaction(key);
                throw MongoSodaException.buildException(
                        MongoMessage.RR_TRANSACTION_ERROR,
                        "Transaction " + txnNumber + " has expired");

            }
            // A transaction is tied to the schema it started in, and commands naming another
            // schema fail. The exception is when the first key is commitTransaction or
            // abortTransaction, which returns true so the transaction can still be ended.
            if (!getSchemaName(transaction.getHandler().getAccountName()).equals(getSchemaName(db))) {
                String cmdName = cmd.getFirstKey();
                if (cmdName.equals("commitTransaction") || cmdName.equals("abortTransaction"))
                    return true;
                throw MongoSodaException.buildException(
                        MongoMessage.RR_TRANSACTION_ERROR,
                        "Transaction Transaction crosss different databases not supported");
            }
            return true;
        } else if (txn != null) {
            throw new MongoSodaException("Transaction numbers " +
                    txn.asInt64().longValue(), MongoSodaException.MONGO_ERROR_CODE_RETRYABLEWRITE);
        } else {
            this.transaction = null;
            return false;
        }
    }

    /**
     * Missing txnNumber or lsid makes this throw, and commit must not be null because it is
     * unboxed. An unknown transaction is an error only on commit, so aborting one that already
     * ended returns quietly.
     */
    public void endTransaction(BsonDocument cmd, Boolean commit) throws MongoSodaException {
        BsonValue txn = cmd.get("txnNumber");
        long txnNumber = txn.asInt64().getValue();
        byte[] lsId = getLsid(cmd);
        String sessionId = ByteArray.rawToHex(lsId);
        transaction = getTransaction(lsId, txnNumber);

        if (transaction == null) {
            if (commit)
                throw MongoSodaException.buildException(
                        MongoMessage.RR_TRANSACTION_ERROR,
                        "Transaction Transaction not found " + txnNumber);
            return;
        }
        // Closes the transaction's cursors and commits or rolls back through its handler before it
        // is unbound and removed from the registry.
        transaction.endTransaction(commit);
        transaction = null;
        global.removeTransaction(sessionId);
    }

    /**
     * Uses the transaction already bound here when its session key matches, otherwise the global
     * registry entry for the hex key. If that transaction carries another number, a valid one
     * makes the call fail while an expired one is removed and null returned. Example: session S
     * holds expired txn 3; a call for txn 4 drops it and returns null, letting setTransaction
     * start txn 4.
     */
    public MongoTransaction getTransaction(byte[] lsid, long txn) throws MongoSodaException {
        String key = ByteArray.rawToHex(lsid);
        if (this.transaction == null || !this.transaction.getSessionKey().equals(key))
            this.transaction = global.getTransaction(key);
        if (this.transaction != null && this.transaction.getTxnNumber() != txn) {
            if (this.transaction.isTxnValid())
                throw MongoSodaException.buildException(
                        MongoMessage.RR_TRANSACTION_ERROR,
                        "Session's transaction number does not match");
            this.transaction = null;
            global.removeTransaction(key);
        }
        return this.transaction;
    }

    /**
     * Same test as inTxn.
     */
    boolean isInTransaction() {
        return this.transaction != null;
    }

    /**
     * @return the jFactory
     */
    public OracleJsonFactory getJsonFactory() {
        return jFactory;
    }

    /**
     * A null name gives null, and inside a transaction the transaction's handler is returned
     * whatever the name. Otherwise names are lower-cased, so "Sales" and "sales" share one
     * handler. It is created on first use on the current connection, and the configured cache
     * timeout is applied only when positive.
     */
    public MongoSodaHandler getHandler(String dbname) throws MongoSodaException {
        if (dbname == null) {
            return null;
        } else if (this.transaction != null) {
            return this.transaction.getHandler();
        }
        dbname = dbname.toLowerCase();
        MongoSodaHandler handler = this.handlers.get(dbname);
        if (handler != null) {
            return handler;
        }
        handler = new MongoSodaHandler(this.shared, this.metrics, 
                this, dbname);
        handler.setDatabase(this.conn);
        long maxCacheTimeout = conf.getCacheTimeout();
        if (maxCacheTimeout > 0) {
            handler.setCacheTimeout(maxCacheTimeout);
        }
        handlers.put(dbname, handler);
        return handler;
    }

    /**
     * Caches a cursor's handler under its account name and attaches it to this manager, so it is
     * released or closed by releaseHandlers; a null cursor, handler or account name skips the
     * matching step.
     */
    private MongoCursor registerHandler(MongoCursor cursor) {
        if (cursor != null) {
            MongoSodaHandler handler = cursor.getSodaHandler();
            if (handler != null) {
                String account = handler.getAccountName();
                if (account != null) {
                    handlers.put(account, handler);
                }
                handler.attachManager(this);
            }
        }

        return cursor;
    }

    public boolean inTxn() {
        return this.transaction != null;
    }

    /**
     * Inside a transaction only its own cursors are visible; a global cursor has its handler
     * registered before being returned.
     */
    public MongoCursor getCursor(long cursornum) {
        if (transaction != null) {
            return transaction.getCursor(cursornum);
        }
        return registerHandler(global.getCursor(cursornum));
    }

    public void closeCursor(MongoCursor cursor) {
        removeCursorFromGlobalList(cursor.getNumber());
        closeCursorInternal(cursor);
    }

    /**
     * Returns false when no cursor with that number is in the current table, transaction or
     * global; otherwise closes it and returns true.
     */
    public boolean closeCursor(long cursornum) {
        MongoCursor cursor = null;
        cursor = removeCursorFromGlobalList(cursornum);
        if (cursor == null) {
            return false;
        }
        closeCursorInternal(cursor);
        return true;
    }

    private MongoCursor removeCursorFromGlobalList(long cursornum) {
        if (this.inTxn()) {
            return transaction.removeCursor(cursornum);
        }
        return global.removeCursor(cursornum);
    }

    /**
     * Transaction cursors close with txnClose, as endTransaction does; other cursors get their
     * handler registered first and then close fully, and an IOException is only logged.
     */
    private void closeCursorInternal(MongoCursor cursor) {
        if (!this.inTxn()) {
            registerHandler(cursor);
        }
        try {
            if (this.inTxn()) {
                cursor.txnClose();
            } else {
                cursor.close();
            }
        } catch (IOException e) {
            log.warning(e.getMessage());
        }
    }

    /**
     * Cursor numbers always come from the global counter, also for cursors later stored in a
     * transaction.
     */
    public long assignCursor() {
        return global.assignCursor();
    }

    public void storeCursor(MongoCursor cursor) {
        if (transaction != null) {
            transaction.putCursor(cursor);
            return;
        }
        // Global cursors are locked (-1 argument) before they are published; transaction cursors
        // stay private to the transaction and are not locked.
        cursor.getLock(MongoCursor.WAIT_INDEFINITELY);
        global.putCursor(cursor);
        registerHandler(cursor);
    }

    /**
     * @return the JSON factory provider
     */
    public JsonFactoryProvider getJsonFactoryProvider() {
        return jProvider;
    }

    /**
     * Stays null when no transcoder factory was supplied.
     */
    public DocumentCodec getTranscoder() {
        if (this.transcoder == null && this.transcoderFactory != null) {
            this.transcoder = this.transcoderFactory.getCodec();
        }
        return this.transcoder;
    }

    public String getSchemaName(String dbname) {
        return MongoServer.schemaFromDb(dbname);
    }

    /**
     * Asks the factory on every call; nothing is cached, unlike getTranscoder.
     */
    public DocumentCodec<BsonDocument> getBsonCodec() {
        return codecFactory.getCodec();
    }

    /**
     * Builds an in-memory cursor with one {name: ...} document per database and appends admin when
     * absent, e.g. [sales, hr] gives sales, hr, admin. An empty list yields an empty cursor
     * without admin. The cursor is stored through storeCursor, so inside a transaction it goes to
     * the transaction's table.
     */
    public MongoCursor listDatabases(MongoContext ctx) throws MongoSodaException {
        List<String> results = global.getDatabaseNames(this.shared);
        long cursorNumber = assignCursor();
        int num = results.size();
        MongoCursor cursor;
        if (num == 0) {
            cursor = new MongoCursor(cursorNumber);
        } else {
            boolean hasAdmin = false;
            boolean hasConfig = false;
            ArrayList<BsonDocument> bdocs = new ArrayList<BsonDocument>(num);
            for (String str : results) {
                if (str.equals("admin")) {
                    hasAdmin = true;
                }
                if (str.equals("config")) {
                    hasConfig = true;
                }
                BsonDocument doc = new BsonDocument();
                doc.put("name", ctx.stringToBson(str));
                bdocs.add(doc);
            }
            if (!hasAdmin) {
                BsonDocument doc = new BsonDocument();
                doc.put("name", ctx.stringToBson("admin"));
                bdocs.add(doc);
            }

            cursor = new MongoCursor(cursorNumber, bdocs);
        }
        cursor.setSystemCollectionName("admin.system.databases");
        this.storeCursor(cursor);
        return cursor;
    }

    // close handlers on other connections, release those on this one
    public void releaseHandlers() {
        for (MongoSodaHandler handler : handlers.values()) {
            if (!handler.usesConnection(this.conn)) {
                handler.close();
            } else {
                handler.release();
            }
        }
        // After clearing, the next getHandler builds fresh handlers on whatever connection is then
        // set.
        handlers.clear();
    }

    /**
     * Local cache in front of global.nameFromCache.
     */
    private final HashMap<String, String> nameCache = new HashMap<String, String>();

    /**
     * Null is returned as is; on a local miss the name comes from global.nameFromCache and is then
     * stored locally.
     */
    String nameFromCache(String name) {
        if (name == null)
            return name;
        String oldName = nameCache.get(name);
        if (oldName == null) {
            oldName = global.nameFromCache(name);
            nameCache.put(oldName, oldName);
        }

        return oldName;
    }

    public void close() {
        releaseHandlers();
    }

    /**
     * volatile so a value written by setBusyDatabase is visible to another thread calling
     * cancelOperation.
     */
    private volatile OracleDatabase busyDatabase = null;

    void setBusyDatabase(OracleDatabase db) {
        this.busyDatabase = db;
    }

    /**
     * Reads the field once so the same value is passed on; it is null when no database has been
     * set, and the result is whatever MongoSodaHandler.cancelOperation reports.
     */
    synchronized boolean cancelOperation() {
        OracleDatabase db = this.busyDatabase;
        return MongoSodaHandler.cancelOperation(db);
    }
}
