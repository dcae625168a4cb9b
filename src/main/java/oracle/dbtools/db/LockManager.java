package oracle.dbtools.db;

import java.sql.Connection;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One lock per connection, so that one thread at a time works on it. No connection (null) needs no
 * lock.
 */
public final class LockManager {
    /**
     * Weak keys let a lock go with its connection. WeakHashMap is not thread-safe, so access goes
     * through synchronized lockOf.
     */
    private static final Map<Connection, ReentrantLock> LOCKS = new WeakHashMap<>();

    private LockManager() {
    }

    public static boolean lock(Connection conn) {
        // Returns false at once when another thread holds the lock; it never waits.
        return conn == null || lockOf(conn).tryLock();
    }

    public static void unlock(Connection conn) {
        if (conn != null && lockOf(conn).isHeldByCurrentThread()) {
            lockOf(conn).unlock();
        }
    }

    private static synchronized ReentrantLock lockOf(Connection conn) {
        return LOCKS.computeIfAbsent(conn, c -> new ReentrantLock());
    }
}
