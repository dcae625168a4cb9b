/*
 * Counts open connections and measures connect and request rates as event counts per fixed window,
 * 1000 ms by default and overridable through system properties. Each event compares the window
 * index, time divided by window length, of the previous event with now: the same index increments
 * the rate and a new one resets it to 1. The getters report 0 once the last event's window has
 * passed.
 */
package oracle.ml;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RateMonitor {
        
    protected static final Logger LOG = Logger.getLogger(RateMonitor.class.getName());
    /**
     * Long.getLong falls back to 1000 when the property is unset or not a valid long.
     */
    private static final long REQUEST_RATE_WINDOW_MS = Long.getLong("oracle.ml.request_rate_window_ms", 1000L);
    private static final long CONNECT_RATE_WINDOW_MS = Long.getLong("oracle.ml.connect_rate_window_ms", 1000L);
    private AtomicLong connections = new AtomicLong(0);
    private volatile long connectionRate;
    private long requestRate;
    /**
     * -1 gives window index 0, which never matches the current time's index, so the first event
     * starts at rate 1.
     */
    private volatile long lastRequestTime = -1;
    private volatile long lastConnectTime = -1;
    
    /**
     *
     * @return the connection rate
     */
    public long connect() {
        connections.getAndIncrement();
        long now = System.currentTimeMillis();

        // The lock keeps connectionRate and lastConnectTime updated together; the connection count
        // itself is atomic and incremented before the lock.
        synchronized (connections) {
            if (lastConnectTime / CONNECT_RATE_WINDOW_MS == now / CONNECT_RATE_WINDOW_MS) {
                connectionRate++;
            } else {
                connectionRate = 1;
            }
            lastConnectTime = now;
        }
        if (LOG.isLoggable(Level.FINEST))
            LOG.fine("Connection rate " + connectionRate + " at " + lastConnectTime + " " +
                    (lastConnectTime % CONNECT_RATE_WINDOW_MS));
        return connectionRate;
    }

    /**
     *
     * @return the request rate
     */
    public long request() {
        long now = System.currentTimeMillis();
        synchronized (this) {
            // Example with a 1000 ms window: requests at 5200 and 5900 share window 5 and give 1
            // then 2; one at 6100 is in window 6 and resets to 1.
            if (lastRequestTime / REQUEST_RATE_WINDOW_MS == now / REQUEST_RATE_WINDOW_MS) {
                requestRate++;
            } else {
                requestRate = 1;
            }
            lastRequestTime = now;
        }
        if (LOG.isLoggable(Level.FINEST))
            LOG.fine("Request Rate " + requestRate + " at " + lastRequestTime + " " +
                (lastRequestTime / REQUEST_RATE_WINDOW_MS));
        return requestRate;
    }

    public void disconnect() {
        connections.decrementAndGet();
    }

    /**
     * @return the time of the last connect or request
     */
    public long getLastActive() {
        // Both times are -1 until the first event, so this is -1 before any activity.
        return Math.max(lastConnectTime, lastRequestTime);
    }

    /**
     * @return the connections
     */
    public long getConnections() {
        return this.connections.get();
    }

    /**
     * @return the connectionRate
     */
    public long getConnectionRate() {
        return lastConnectTime / CONNECT_RATE_WINDOW_MS == System.currentTimeMillis() / CONNECT_RATE_WINDOW_MS ?
                this.connectionRate : 0;
    }

    /**
     * @return the requestRate
     */
    public long getRequestRate() {
        return lastRequestTime / REQUEST_RATE_WINDOW_MS == System.currentTimeMillis() / REQUEST_RATE_WINDOW_MS ?
                this.requestRate : 0;
    }
}
