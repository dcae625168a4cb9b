/*
 * Represents one multi-statement transaction of a session: its number, the handler doing the work,
 * cursors opened inside it and an absolute expiry time fixed at construction. Cursors go into a
 * map created on first putCursor. endTransaction closes them, then commits or rolls back and
 * closes the handler.
 */
package oracle.ml;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MongoTransaction extends MongoSession {
    private long txnNumber;
    private MongoSodaHandler sodaHandler;
    private HashMap<Long, MongoCursor> cursors;
    /**
     * Absolute deadline in epoch milliseconds, construction time plus timeout.
     */
    final long expiredTime;

    public MongoTransaction(byte[] uuid, long txn, long timeout) {
        super(uuid);
        this.txnNumber = -1;
        this.sodaHandler = null;
        this.cursors = null;
        this.txnNumber = txn;
        expiredTime = System.currentTimeMillis() + timeout;
    }

    long getTxnNumber() {
        return txnNumber;
    }

    void setHandler(MongoSodaHandler handler) {
        sodaHandler = handler;
    }

    MongoSodaHandler getHandler() {
        return sodaHandler;
    }

    public void putCursor(MongoCursor cursor) {
        if (cursors == null)
            cursors = new HashMap<Long, MongoCursor>();
        cursors.put(cursor.getNumber(), cursor);
    }

    public MongoCursor getCursor(long cursornum) {
        return cursors == null ? null : cursors.get(cursornum);
    }

    public MongoCursor removeCursor(long cursornum) {
        return cursors == null ? null : cursors.remove(cursornum);
    }

    long getExpiredTime() {
        return expiredTime;
    }

    /**
     * Valid only before the deadline and while a handler is attached; endTransaction detaches it,
     * so an ended transaction never becomes valid again.
     */
    boolean isTxnValid() {
        return System.currentTimeMillis() < expiredTime && sodaHandler != null;
    }

    /**
     * Every cursor is closed before an error is raised, and only the last IOException is rethrown,
     * after the handler's commit or rollback.
     */
    synchronized void endTransaction(boolean commit) throws MongoSodaException {
        IOException error = null;
        if (cursors != null) {
            for (Map.Entry<Long, MongoCursor> entry : cursors.entrySet()) {
                try {
                    entry.getValue().txnClose();
                } catch (IOException e) {
                    error = e;
                }
            }
            cursors = null;
        }
        // The handler is detached first, so isTxnValid is false even if its endTransaction or
        // close throws.
        MongoSodaHandler tmpHandler = sodaHandler;
        sodaHandler = null;
        if (tmpHandler != null) {
            tmpHandler.endTransaction(commit);
            tmpHandler.close();
        }
        if (error != null)
            throw new MongoSodaException(error);
    }
}
