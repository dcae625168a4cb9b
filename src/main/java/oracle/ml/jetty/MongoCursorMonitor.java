package oracle.ml.jetty;

import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import oracle.ml.MongoConfiguration;
import oracle.ml.MongoServer;
import oracle.ml.MongoSharedServices;

import org.eclipse.jetty.server.Connector;

/**
 * Periodic task that closes the cursors of every tenant left unused longer than the cursor
 * timeout, then reschedules itself. A timeout of 0 means cursors never expire: nothing is
 * scheduled.
 */
public class MongoCursorMonitor implements Runnable {
    static final Logger LOG = Logger.getLogger(MongoCursorMonitor.class.getName());

    private final Connector connector;
    private final MongoConfiguration configuration;
    private final MongoTenants tenants;

    public MongoCursorMonitor(Connector connector, MongoConfiguration configuration,
            MongoTenants tenants) {
        this.connector = connector;
        this.configuration = configuration;
        this.tenants = tenants;
    }

    @Override
    public void run() {
        // One try covers the whole sweep, so an exception from one tenant skips the tenants after
        // it until the next round.
        try {
            for (MongoSharedServices shared : tenants.getTenants()) {
                shared.getMongoServer().cursorCheck(shared, configuration.getCursorTimeout());
            }
        } catch (Exception e) {
            LOG.severe(MongoServer.renderException(e));
        }
        // Rescheduled after every round, failed or not. The timeout is read again here, so a value
        // of 0 or less ends the cycle.
        schedule();
    }

    public void schedule() {
        long timeout = configuration.getCursorTimeout();
        if (timeout > 0) {
            connector.getScheduler().schedule(this, timeout, TimeUnit.MILLISECONDS);
        }
    }
}
