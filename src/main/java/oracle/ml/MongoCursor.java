/*
 * Holds one result set and serves its rows as BsonDocuments from one of three sources: an
 * in-memory batch iterator, an open SODA OracleCursor whose documents the MongoSodaHandler
 * converts, or an aggregation PipelineStage. next drains the buffered batch first and refills it
 * through prefetch from the SODA cursor, which closes that cursor once a batch comes back short. A
 * ReentrantLock, taken with getLock and released with unlock, coordinates threads, and close holds
 * it while tearing down the cursor, the pipeline and the handler state. touch records the last use
 * time, which close resets.
 */
package oracle.ml;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import oracle.ml.agg.PipelineStage;
import oracle.soda.OracleCursor;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;

import org.bson.BsonDocument;

/**
 * Tracks state of an extant result set
 */
public class MongoCursor implements Closeable {
    /**
     * Null for cursors built from a list; these also have no SODA cursor, so jsonToBson is never
     * reached for them.
     */
    private MongoSodaHandler dbHandler = null;
    private MongoSession session = null;
    private final long cursorID;
    private final String collName;
    private final String schemaName;
    private String systemCollName;
    /**
     * Counts rows returned by next, starting from any offset given to setFirstRowNumber; rows that
     * prefetch buffers are counted only when next hands them out.
     */
    private long nextRowNum = 0L;
    /**
     * removeKeys withholds the document key from conversion; either flag makes the converter's
     * third argument true.
     */
    private boolean removeKeys = false;
    private boolean missingKeys = false;
    private long privilegeLevel = 0L;

    private volatile Iterator<BsonDocument> iter = null;
    private volatile OracleCursor cursor = null;
    private volatile PipelineStage aggPipe = null;
    /**
     * Caches a true answer from the pipeline so that repeated hasNext calls don't advance it; next
     * clears the cache.
     */
    private volatile boolean hasNext = false;
    /**
     * Size of the current batch, which next reuses as the size of the next prefetch.
     */
    private volatile int iterSize = 0;
    private volatile long lastUsedTime = 0L;
    /**
     * Set by setIncomplete when the SODA cursor was closed with rows still unread; once the other
     * sources are empty, next and hasNext throw RR_CURSOR_INCOMPLETE instead of reporting the end.
     */
    private boolean incomplete = false;

    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Wait values for getLock: 0 tries once, a negative value blocks until acquired, and a
     * positive value waits that many milliseconds.
     */
    public static final int NO_WAIT        = 0;
    public static final int WAIT_INDEFINITELY    = -1;
    public static final int SHORT_WAIT = 1;
    /**
     * Key of the last SODA document read; because prefetch reads ahead, it can belong to a row
     * that next has not yet returned.
     */
    private String lastKey = null;

    // collname of null implies that this is a command cursor.

    public MongoCursor(long cursorID, String collName,
                       MongoSodaHandler dbHandler, OracleCursor cursor) {

        this.cursorID = cursorID;
        this.cursor = cursor;
        this.dbHandler = dbHandler;
        this.collName = collName;
        this.schemaName = dbHandler.getSchemaName();
        // Only the SODA and pipeline constructors stamp the time; list-based cursors keep
        // lastUsedTime at 0 until touch is called.
        touch(System.currentTimeMillis());

    } // end OracleCursor Constructor

    public MongoCursor(long cursorID, MongoSodaHandler dbHandler,
                       String collName, PipelineStage stage) {

        this.cursorID = cursorID;
        this.aggPipe = stage;
        this.dbHandler = dbHandler;
        this.collName = collName;
        this.schemaName = dbHandler.getSchemaName();
        touch(System.currentTimeMillis());

    } // end Aggregation Pipeline Constructor

    /**
     * With no SODA cursor behind the list, the batch is never refilled, so next returns null once
     * the list is used up.
     */
    public MongoCursor(long cursorID, List<BsonDocument> list, String schema) {
        this.cursorID = cursorID;
        this.iter = list.iterator();
        this.iterSize = list.size();
        this.collName = null;
        schemaName = schema;
    }

    public MongoCursor(long cursorID, List<BsonDocument> list) {
        this(cursorID, list, null);
    }

    public MongoCursor(long cursorID, BsonDocument doc) {
        this(cursorID, Collections.singletonList(doc));
    }

    public String getLastKey() {
        return this.lastKey;
    }

    /**
     * An empty list gives a cursor whose hasNext is false and whose next returns null at once.
     */
    public MongoCursor(long cursorID) {
        this(cursorID, Collections.<BsonDocument>emptyList());
    }

    public void setSession(MongoSession sess) {
        session = sess;
    }

	/**
	 * This is a special case function, as we are checking if the session is ok, and if so, how it compares
	 * with the session that originally created the cursor.
	 */
    public boolean checkSession(MongoSession sess) {
	    // The same object matches, including both null; exactly one null fails; otherwise equals
	    // decides.
	    if (session == sess)
		    return true;
	    else if (session == null || sess == null)
		    return false;
	    else
	        return session.equals(sess);
    }

	/**
	 * Sets the Privilege level for the cursor
	 */
    public void setPrivilegeLevel(long lvl) { privilegeLevel = lvl; }

	public long getPrivilegeLevel() { return privilegeLevel; }

    public void setKeyRemoval(boolean removeKeys) {
        this.removeKeys = removeKeys;
    }

    public void setKeyMissing(boolean missingKeys) {
        this.missingKeys = missingKeys;
    }

    /**
     * Does nothing when no SODA cursor is open. incomplete stays true only if the cursor still had
     * a row, and the cursor is dropped in finally even when hasNext or close throws.
     */
    public void setIncomplete() throws MongoSodaException {
        if (cursor!=null) {
            incomplete = true;
            try {
                if (!cursor.hasNext())
                    incomplete = false;
                cursor.close();
            } catch (IOException e) {
                throw new MongoSodaException(e);
            } catch (OracleException oe) {
                throw new MongoSodaException(oe);
            } finally {
                cursor = null;
            }
        }
    }

    public void setFirstRowNumber(long offset) { nextRowNum = offset; }

    public MongoSodaHandler getSodaHandler() { return dbHandler; }
    public boolean hasConnection() { return cursor != null; }

    public int getIterationSize() { return iterSize; }
    public long getNumber() { return cursorID; }
    public String getCollectionName() { return collName; }
    public String getSchemaName() { return schemaName; }
    public String getSystemCollectionName() { return systemCollName; }
    void setSystemCollectionName(String s) { systemCollName = s; }

    public long getNextRowNumber() { return nextRowNum; }


    private BsonDocument jsonToBson(OracleDocument odoc)
        throws OracleException, MongoSodaException {

        // When the key is withheld and the converter returns null, the result is the shared empty
        // document.
        String key = removeKeys ? null : odoc.getKey();

        if (dbHandler==null)
            throw new MongoSodaException(MongoMessage.EX_INTERNAL);

        BsonDocument bdoc = dbHandler.convertDocumentToBson(odoc, key, removeKeys || missingKeys);

        // A null conversion becomes MongoContext.EMPTY_DOCUMENT when there is no key, or otherwise
        // a new document that holds only the key.
        if (bdoc==null) {
            if (key==null) {
                return MongoContext.EMPTY_DOCUMENT;
            } else {
                bdoc = new BsonDocument();
                BsonJsonUtils.insertKey(bdoc, key);
            }
        }

        return bdoc;
    }

    public BsonDocument next() throws MongoSodaException
    {
        // Buffered rows come first. When the batch runs out, a new batch of the same size is
        // fetched: after a 100-row batch, prefetch(100) runs, and if it returns 40 the loop serves
        // those 40. A size of 0 or an empty fetch leaves iter null and ends the loop.
        while (iter!=null) {
           if (iter.hasNext()) {
               nextRowNum++;
               return iter.next();
           } else {
                int prefetchSize = iterSize;
                iter = null;
                iterSize = 0;
                if (prefetchSize>0)
                    prefetch(prefetchSize);
           }
        }

        if (cursor!=null) {
            try {
                BsonDocument bdoc = null;
                OracleDocument odoc = cursor.next();
                // A null from the SODA cursor is returned as is, without counting a row.
                if (odoc!=null) {
                    bdoc = jsonToBson(odoc);
                    nextRowNum++;
                    lastKey = odoc.getKey();
                }
                return bdoc;
            } catch (OracleException e) {
                throw new MongoSodaException(e);
            }
        } else if (aggPipe!=null) {
            BsonDocument doc = aggPipe.next();
            if (doc!=null) {
                nextRowNum++;
            }
	        // Clearing the cached flag makes the next hasNext ask the pipeline again instead of
	        // reusing a stale true.
	        hasNext = false;
            return doc;

        } else if (incomplete)
            throw new MongoSodaException(MongoMessage.RR_CURSOR_INCOMPLETE,
                                         Long.toString(cursorID));

        else return null;
    }

    /**
     * Checks the sources in the same order as next; a non-empty batch answers without touching the
     * SODA cursor.
     */
    public boolean hasNext() throws MongoSodaException {
        if (iter!=null && iter.hasNext()) {
            return true;
        } else if (cursor!=null) {
            try {
                return cursor.hasNext();
            } catch (OracleException e) {
                throw new MongoSodaException(e);
            }
        } else if (aggPipe!=null) {
 	        if (hasNext) {
                return true;
            } else {
                hasNext = aggPipe.hasNext();
                return hasNext;
            }
        } else if (incomplete)
            throw new MongoSodaException(MongoMessage.RR_CURSOR_INCOMPLETE,
                                         Long.toString(cursorID));

        else return false;
    }

    /**
     * Returns 0 at once when there is no SODA cursor and leaves iter as it is.
     */
    public int prefetch(int nrows) throws MongoSodaException {
       int n=0;
       if (cursor==null)
           return 0;

       ArrayList<BsonDocument> arr = new ArrayList(nrows);

       // Rows still buffered move into the new batch and count toward n. With 30 left and nrows
       // 100, only 70 more are read; if more than nrows were left, none are read.
       while (iter!=null) {
           if (iter.hasNext()) {
               arr.add(iter.next());
               n++;
           } else
               iter = null;
       }

       try {
           for (; n<nrows; n++) { 
               OracleDocument odoc = cursor.next();
            
               if (odoc!=null) {
                    arr.add(jsonToBson(odoc));
                    lastKey = odoc.getKey();
               }
            else break;
           }
       } catch (OracleException e) {
           throw new MongoSodaException(e);
       }

       try {
           // A short batch means the SODA cursor is exhausted, so it is closed, the handler is
           // told, and later next calls rely on the batch alone. For example, nrows 100 with only
           // 80 rows left leaves n at 80 and closes the cursor.
           if (n<nrows) {
               cursor.close();
               if (dbHandler!=null) {
                   dbHandler.closeCursor();
               }
               cursor = null;
           }
        } catch (IOException e) {
            throw new MongoSodaException(e);
        }

        // When nothing was read, iter stays null, as the drain loop above left it.
        if (n>0) {
            iter = arr.iterator();
            iterSize = n;
        }
        return n;
    }

    public void touch(long tstamp) {
        lastUsedTime = tstamp;
    }

    public long getLastUsedTime() {
        return lastUsedTime;
    }

    public void unlock() {
        // Checks ownership first, so a call from a thread that does not hold the lock returns
        // without throwing IllegalMonitorStateException.
        if (lock.isHeldByCurrentThread())
            lock.unlock();
    }

    /**
     * An interrupt during a timed wait returns false, the same as a timeout.
     */
    public boolean getLock(int waitTime) {
        if (waitTime < 0) {
            lock.lock();
            return true;
        }

        boolean gotLock;
        try {
            if (waitTime==0)
                gotLock = lock.tryLock();
            else
                gotLock = lock.tryLock(waitTime,TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            gotLock = false;
        }
        return gotLock;
    }

    /**
     * Unlike close, takes no lock and does not close the SODA cursor or call closeCursor or
     * closeIfUnmanaged; it closes the pipeline, resets the handler's consumer group and drops each
     * source.
     */
    public void txnClose() throws IOException {
        if (aggPipe!=null) {
            try {
                aggPipe.close();
            } catch (MongoSodaException e) {
                throw new IOException(e);
            }
        }
        if (dbHandler!=null)
            dbHandler.setToDefaultConsumerGroup();

        iter = null;
        cursor = null;
        aggPipe = null;
        iterSize = 0;
        lastUsedTime = -1;
    }

    @Override
    public void close() throws IOException {
        try {
            // Blocks until the lock is held; because the lock is reentrant, a caller that already
            // holds it keeps its hold after the unlock in finally.
            getLock(WAIT_INDEFINITELY);
            if (cursor!=null)
                cursor.close();

            if (dbHandler!=null) {
                dbHandler.closeCursor();
                dbHandler.closeIfUnmanaged();
                dbHandler.setToDefaultConsumerGroup();
            }
            // The SODA cursor and the handler are cleaned up before this point, so a pipeline
            // close failure is rethrown as IOException after those steps have run.
            if (aggPipe!=null) {
                try {
                    aggPipe.close();
                } catch (MongoSodaException e) {
                    throw new IOException(e);
                }
            }

            iter = null;
            cursor = null;
            iterSize = 0;
            lastUsedTime = -1;
        } finally {
            unlock();
        }
    }

    /**
     * Only a pipeline-backed cursor uses the batch size; for SODA and list cursors the call does
     * nothing.
     */
    public void setBatchSize(int batchSize) {
        if (aggPipe!=null) {
            aggPipe.setPrefetch(batchSize);
        }
    }
}
