/*
 * Each run ends stale transactions tenant by tenant, then arms one more single-shot run on the
 * connector's scheduler, so the task repeats as a chain rather than a fixed-rate timer.
 */
package oracle.ml.jetty;

import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import oracle.ml.MongoConfiguration;
import oracle.ml.MongoServer;
import oracle.ml.MongoSharedServices;

import org.eclipse.jetty.server.Connector;

/**
 * Periodic task that ends the transactions of every tenant older than the transaction timeout,
 * then reschedules itself. A timeout of 0 means no expiry: nothing is scheduled.
 */
public class MongoTransactionMonitor implements Runnable {
    static final Logger LOG = Logger.getLogger(MongoTransactionMonitor.class.getName());

    private final Connector connector;
    private final MongoConfiguration configuration;
    private final MongoTenants tenants;

    public MongoTransactionMonitor(Connector connector, MongoConfiguration configuration,
            MongoTenants tenants) {
        this.connector = connector;
        this.configuration = configuration;
        this.tenants = tenants;
    }

    @Override
    public void run() {
        // getTenants first drops tenants idle past the tenant timeout and returns a copy, so the
        // loop never sees them.
        for (MongoSharedServices shared : tenants.getTenants()) {
            // The try sits inside the loop so a failing tenant is only logged and the rest are
            // still checked.
            try {
                shared.getMongoServer().checkTransactions(shared, connector.getExecutor(),
                        configuration.getTxnTimeout());
            } catch (Exception e) {
                LOG.severe(MongoServer.renderException(e));
            }
        }
        // Always rescheduled, even after failures; skipping this would stop every later check.
        schedule();
    }

    public void schedule() {
        long timeout = configuration.getTxnTimeout();
        // The timeout is read again on each call, so 0 or less ends the chain after this run.
        if (timeout > 0) {
            connector.getScheduler().schedule(this, timeout, TimeUnit.MILLISECONDS);
        }
    }
}
