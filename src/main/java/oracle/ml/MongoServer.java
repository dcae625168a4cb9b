package oracle.ml;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.json.common.DocumentCodecFactory;
import oracle.json.util.ByteArray;
import oracle.json.util.HashFuncs;
import oracle.soda.rdbms.impl.cache.CacheOfDescriptorCaches;

import org.bson.BsonValue;

public class MongoServer {
    static final Logger LOG = Logger.getLogger(MongoServer.class.getName());

    private volatile byte[] mac_address = null;

    private long nodeID;
    private long nodePort;

    /**
     * Both nodeID and nodePort start at zero, so initCursorID uses the clock-based branch. Passing
     * null leaves the machine identity unset until a later non-null call.
     */
    MongoServer() {
        nodeID = nodePort = 0;
        setMachineIdentity(null);
    }

    /**
     * The unsynchronized read is a fast path. The second check under the lock keeps the first
     * non-null value only, so later calls never replace it.
     */
    public void setMachineIdentity(byte[] mac_address) {
        // may be called multiple times, but only goes from null to non-null
        if (this.mac_address != null) {
            return;
        }
        synchronized(this) {
            if (this.mac_address == null && mac_address != null) {
                this.mac_address = mac_address;
            }
        }
    }

    //////////////////////////////////////////
    // Reply id

    private final AtomicInteger lastReplyId = new AtomicInteger(0);

    /**
     * Zeroes the counter only if it still holds oldValue or more. A smaller value means another
     * thread has already wrapped it, and zeroing again could hand out ids twice.
     */
    public synchronized void resetReplyId(int oldValue) {
        if (oldValue <= lastReplyId.get()) {
            lastReplyId.set(0);
        }
    }

    public int assignReplyId(int blockSize) {
        int nextReplyId = lastReplyId.addAndGet(blockSize);
        // Wrap at two billion so later ids stay below Integer.MAX_VALUE. If the compare-and-set
        // loses to another thread's add, resetReplyId zeroes the counter only when it has not
        // already been reset below this value.
        if (nextReplyId >= 2000000000 && !lastReplyId.compareAndSet(nextReplyId, 0)) {
            resetReplyId(nextReplyId);
        }
        // Return the first id of the block just reserved. For example, with lastReplyId at 10 and
        // blockSize 5, the counter becomes 15 and ids 10 to 14 belong to the caller.
        return nextReplyId - blockSize;
    }

    //////////////////////////////////////////
    // Cursors

    private final ConcurrentHashMap<Long, MongoCursor> cursors = new ConcurrentHashMap<>();

    //////////////////////////////////////////
    // Transaction

    private final ConcurrentHashMap<String, MongoTransaction> transactions = new ConcurrentHashMap<>();

    //////////////////////////////////////////
    // Mongo parameters

    final ConcurrentHashMap<String, BsonValue> mongoParameters = new ConcurrentHashMap<>();

    //////////////////////////////////////////
    // Cursor ID

    private final AtomicLong lastCursorID = new AtomicLong(0);

    public long assignCursor() {
        long cursorNum = lastCursorID.incrementAndGet();
        // The low 24 bits act as a per-node sequence. When they fill up, the counter is reseeded
        // with a fresh high part instead of carrying into it.
        if ((cursorNum & 0xffffff) >= 0xffffff) {
            // we may need to update nodeID
            // best effort sync
            initCursorID(cursorNum);
        }
        return cursorNum;
    }

    /**
     * The new start value is the port, or a 16-bit slice of the clock in 1024 ms units, shifted
     * left 24 bits and OR-ed with nodeID. With port 27017 and nodeID 0, it becomes 27017 << 24. If
     * the compare-and-set fails, another thread has already moved the counter, so nothing more is
     * done.
     */
    private void initCursorID(long oldValue) {
        long start = nodePort;
        if (start != 0) {
            start = (start << 24) | nodeID;
        } else {
            start = System.currentTimeMillis() >> 10;
            start = start & 0xFFFF;
            start = start << 24;
            start = start | nodeID;
        }
        if (!lastCursorID.compareAndSet(oldValue, start)) {
            // someone else will handle this
        }
    }

    //////////////////////////////////////////
    // Cursor

    public void putCursor(MongoCursor cursor) {
        cursors.put(cursor.getNumber(), cursor);
    }

    public MongoCursor getCursor(long cursornum) {
        return cursors.get(cursornum);
    }

    public MongoCursor removeCursor(long cursornum) {
        return cursors.remove(cursornum);
    }

    public int getCursorCount() {
        return cursors.size();
    }

    ///////////////////////////////////////////
    // Transaction

    public void putTransaction(MongoTransaction session) {
        transactions.put(session.getSessionKey(), session);
    }

    public MongoTransaction getTransaction(String key) {
        return transactions.get(key);
    }

    public MongoSession removeTransaction(String key) {
        return transactions.remove(key);
    }

    //////////////////////////////////////////
    // Cleanup

    public MongoCursor closeCursor(long cursornum) throws IOException {
        MongoCursor cursor = removeCursor(cursornum);
        if (cursor != null) {
            cursor.close();
        }
        return cursor;
    }

    //////////////////////////////////////////
    // Naming

    public static String dbFromSchema(String schemaName) {
        return schemaName.toLowerCase(Locale.ROOT);
    }

    public static String schemaFromDb(String dbName) {
        return dbName.toUpperCase(Locale.ROOT);
    }

    private final ConcurrentHashMap<String, String> nameCache = new ConcurrentHashMap<>();

    /**
     * Find a matching string in the cache, or save in cache if missing.
     *
     */
    public String nameFromCache(String name) {
        if (name == null) {
            return name;
        }
        // putIfAbsent makes every caller get one shared String instance per name, even when
        // several threads race. A null name is returned unchanged because the map cannot hold a
        // null key.
        String oldName = nameCache.putIfAbsent(name, name);
        return (oldName == null) ? name : oldName;
    }

    //////////////////////////////////////////
    // Privileges

    private final ConcurrentHashMap<MongoPrivilege, MongoPrivilege> privs = new ConcurrentHashMap<>();

    /**
     * Returns the instance already stored for an equal privilege, so equal privileges share one
     * object. The argument is kept only if it is the first one seen.
     */
    public MongoPrivilege createPrivilege(MongoPrivilege privilege) {
        MongoPrivilege old = privs.putIfAbsent(privilege, privilege);
        if (old != null) {
            privilege = old;
        }
        return privilege;
    }

    //////////////////////////////////////////
    // Timers

    /**
     * Time of last security change
     */
    private final AtomicLong lastSecOper = new AtomicLong(0);

    public void markSecurityOp() {
        lastSecOper.set(System.currentTimeMillis());
    }

    public long getSecurityTimestamp() {
        return lastSecOper.get();
    }

    //////////////////////////////////////////
    // Cleanup

    public void clearDescriptors(MongoSharedServices shared) {
        CacheOfDescriptorCaches dcache = shared.getCacheOfDescriptorCaches();
        if (dcache != null) {
            dcache.clear();
        }
    }

    public void clearDescriptors(MongoSharedServices shared, String dbname) {
        CacheOfDescriptorCaches dcache = shared.getCacheOfDescriptorCaches();
        if (dcache != null) {
            dcache.clear(dbname);
        }
    }

    /**
     * Obtain a copy of the current cursor list.
     *
     * @return list of cursors
     */
    public List<MongoCursor> listCursors() {
        // The list is allocated lazily, so an empty map gives the shared immutable empty list.
        // Callers must not add to the result.
        ArrayList<MongoCursor> results = null;
        for (MongoCursor cursor : cursors.values()) {
            if (results == null) {
                results = new ArrayList<>();
            }
            results.add(cursor);
        }
        if (results == null) {
            return Collections.emptyList();
        } else {
            return results;
        }
    }

    /**
     * Find and close old cursors.
     *
     * @param shared a set of shared services
     * @param timeout milliseconds before a cursor is eligible for close
     */
    public void cursorCheck(MongoSharedServices shared, long timeout) {
        long currTime = System.currentTimeMillis();
        ArrayList<MongoCursor> killList = null;
        // The cursor map is read from a snapshot, so closing cursors below does not change the map
        // being iterated.
        for (MongoCursor cursor : listCursors()) {
            long lastUsedTime = cursor.getLastUsedTime();
            if (lastUsedTime < 0) {
                // cursor is busy
                continue;
            }
            if ((currTime - lastUsedTime) > timeout) {
                if (killList == null) {
                    killList = new ArrayList<>();
                }
                killList.add(cursor);
            }
        }
        if (killList == null) {
            return;
        }
        int prefetchSize = shared.getMongoConfiguration().getCursorPrefetch();
        for (MongoCursor cursor : killList) {
            long cursorNum = cursor.getNumber();
            long lastUsedTime = cursor.getLastUsedTime();
            // Busy state is read again because a cursor may have become busy since the first pass.
            if (lastUsedTime < 0) {
                // cursor is busy
                continue;
            }
            // A cursor without a connection gets a longer grace period. The timeout doubles each
            // time the iteration size, multiplied by 8, stays at or below the prefetch size. For
            // example, with prefetch 1000, iteration size 10 and timeout 60 s, the size goes to 80
            // (120 s) and then 640 (240 s). The next step, 5120, stops the loop.
            if (!cursor.hasConnection()) {
                // expiration time should exponentially grow with iteration size
                int iterSize = cursor.getIterationSize();
                long extraTime = timeout;
                while (iterSize > 0 && iterSize < prefetchSize) { // 0 * 8 would loop for ever
                    iterSize *= 8;
                    if (iterSize > prefetchSize) {
                        break;
                    }
                    extraTime *= 2;
                }
                if ((currTime - lastUsedTime) < extraTime) {
                    continue;
                }
            }
            // NOTE: this lock will just fail if the cursor is busy
            if (!cursor.getLock(MongoCursor.NO_WAIT)) {
                continue;
            }
            try {
                // only close if the cursor was not used since it was checked
                if (lastUsedTime == cursor.getLastUsedTime()) {
                    if (closeCursor(cursorNum) != null) {
                        // log only if we actually closed a cursor
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.fine("Expired cursor " + Long.toString(cursorNum));
                        }
                    }
                }
            } catch (IOException e) {
                LOG.warning(e.getMessage());
            } finally {
                // The lock is released even when the close throws.
                cursor.unlock();
            }
        }
    }

    /**
     * Find and end old sessions.
     * @param shared server shared services
     * @param executor executor for running long task
     * @param timeout idle timeout
     * @throws MongoSodaException exception ending transaction
     */
    public void checkTransactions(MongoSharedServices shared, Executor executor, long timeout) throws MongoSodaException {
        long currTime = System.currentTimeMillis();
        Iterator<Map.Entry<String, MongoTransaction>> iterator = transactions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, MongoTransaction> entry = iterator.next();
            MongoTransaction session = entry.getValue();
            long expiredTime = session.getExpiredTime();
            // The transaction is removed from the map right away. Its end runs on the executor
            // without a commit, so this loop is not held up by a long rollback.
            if (currTime - expiredTime > timeout) {
                executor.execute(()->{
                    try {
                        session.endTransaction(false);
                    } catch (MongoSodaException e) {
                        LOG.severe(e.getMessage());
                    }
                });
                iterator.remove();
            }
        }
    }

    /**
     * Obtain the names of the databases for this server.
     *
     * @param shared server shared services
     * @return list of lower-cased database names
     * @throws MongoSodaException exception creating the list
     */
    public List<String> getDatabaseNames(MongoSharedServices shared) throws MongoSodaException {
        List<String> names = shared.getConnectionManager().getUsers();
        if (names != null) {
            int sz = names.size();
            if (sz > 0) {
                ArrayList<String> db_names = new ArrayList<>(sz);
                for (String poolName : names) {
                    // Database names are the pool user names lower-cased with the default locale.
                    // A null or empty list is returned as given.
                    db_names.add(poolName.toLowerCase());
                }
                names = db_names;
            }
        }
        return names;
    }

    private final long serverStartTime = System.nanoTime();

    public long getStartTimeNanos() {
        return serverStartTime;
    }

    //////////////////////////////////////////
    // JSON codec

    // codec factory class, if it is available on the class path
    private static final Class<? extends DocumentCodecFactory> TRANSCODER_CLASS;

    static {
        Class<? extends DocumentCodecFactory> codecClass = null;
        try {
            codecClass = Class
                    .forName("oracle.ml.oson.BsonOsonCodecFactory")
                    .asSubclass(DocumentCodecFactory.class);
        } catch (ClassNotFoundException e) {
            codecClass = null;
        }
        TRANSCODER_CLASS = codecClass;
    }

    //////////////////////////////////////////////
    // Special utilities

    /**
     * Update the stored credentials of a user.
     *
     * @param handler DB handler
     * @param hasher hash function provider
     * @param username original username
     * @param userid user id
     * @param pwd password
     * @param digest MD5 digest of password
     * @param credbits bit mask of credentials to update, or 0 to update the existing ones
     * @param unset clear credentials that are not computed if true
     * @throws MongoSodaException
     */
    public static void updateCredentials(MongoSodaHandler handler, HashFuncs hasher,
                                         String username, byte[] userid,
                                         String pwd, String digest, int credbits,
                                         boolean unset) throws MongoSodaException {
        try {
            boolean existingCredentials = (credbits == 0);
            // Codes start at 1 and bit (code - 1) of credbits selects a code. With credbits 0,
            // only the credential types the user already holds are recomputed. An unknown
            // credential type ends the whole update early.
            for (int code = 1; code <= MongoUser.CRED_TYPES.length; code++) {
                boolean getCred = false;
                String storedCred = null;
                String credType = MongoUser.credentialTypeForCode(code);
                if (credType == null) {
                    return;
                }
                // first, verify or change the credential
                if (existingCredentials) {
                    MongoUser muser = handler.getCredential(username, credType);
                    if (muser == null || muser.credential == null) {
                        continue;
                    }
                    getCred = true;
                } else if ((credbits & (1 << (code - 1))) != 0) {

                    getCred = true;
                }
                if (getCred) {
                    // Code 1 stores the digest as given. Code 2 runs SCRAM over the digest and the
                    // other codes run it over the raw password. When unset is true, a type that is
                    // not computed is written as null, which clears it.
                    if (code == MongoUser.MONGO_CRED_MD5) {
                        storedCred = digest;
                    } else {
                        String algo = MongoUser.algorithmForCode(code);
                        if (algo != null) {
                            String credential = (code == MongoUser.MONGO_CRED_SHA1) ? digest : pwd;
                            if (credential == null) {
                                throw new MongoSodaException("Credential is null for algorithm " + algo);
                            }
                            byte[] bcred = MongoUser.computeMongoScramCredential(hasher, credential, algo);
                            storedCred = ByteArray.encode64(bcred);
                        }
                    }
                }
                if (storedCred != null || unset) {
                    handler.setCredential(userid, credType, storedCred);
                }
            }
        } catch (GeneralSecurityException e) {
            throw new MongoSodaException(e);
        }
    }

    /**
     * Clear the credentials that are not in the bit mask,
     * after checking that every credential in the bit mask exists.
     *
     * @param handler DB handler
     * @param username current username
     * @param userid user ID
     * @param credbits bit mask of existing credentials to retain
     * @throws MongoSodaException
     */
    public static void reduceCredentials(MongoSodaHandler handler,
                                         String username, byte[] userid,
                                         int credbits) throws MongoSodaException {
        int numCredTypes = MongoUser.CRED_TYPES.length;
        ArrayList<String> clearCreds = new ArrayList<>(numCredTypes);
        // Every code is checked before anything is cleared. A requested credential that is missing
        // throws before any change is made.
        for (int code = 1; code <= numCredTypes; code++) {
            String credType = MongoUser.credentialTypeForCode(code);
            if (credType == null) {
                break;
            }
            MongoUser muser = handler.getCredential(username, credType);
            if ((credbits & (1 << (code - 1))) == 0) {
                clearCreds.add(credType);
            } else if (muser == null || muser.credential == null) {
                String mechName = MongoUser.mechanismTypeForCode(code);
                throw MongoSodaException
                        .buildException(MongoMessage.RR_INVALID_VALUE, mechName, "mechanisms");
            }
        }
        for (String credType : clearCreds) {
            handler.setCredential(userid, credType, null);
        }
    }

    /**
     * Special utility to render an exception stack.
     *
     * @param ex exception
     * @return exception trace
     */
    public static String renderException(Throwable ex) {
        StringWriter writer = new StringWriter();
        PrintWriter pwriter = new PrintWriter(writer);
        ex.printStackTrace(pwriter);
        pwriter.close();
        return writer.toString();
    }

    public static DocumentCodecFactory createTranscoderFactory() {
        DocumentCodecFactory codecFactory = null;
        try {
            // create an instance of the codec class if possible
            if (TRANSCODER_CLASS != null) {
                // Any failure to create the factory is logged at FINE and null is returned, so
                // callers must handle a null factory.
                codecFactory = TRANSCODER_CLASS.newInstance();
            }
        } catch (Exception e) {
            LOG.fine(e.getMessage());
        }
        return codecFactory;
    }
}
