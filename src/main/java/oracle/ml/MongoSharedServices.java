/*
 * Holds the services one server shares: a MongoServer and a RateMonitor created here, plus the
 * connection manager, access log and memory monitor passed in, with the configuration handed to
 * the base class.
 */
package oracle.ml;

import oracle.json.common.SharedServices;

public class MongoSharedServices extends SharedServices {
    public static interface ScheduledTask {
        boolean cancel();
    } // interface ScheduledTask

    private final MongoConnectionManager connectionManager;
    private final MongoServer global;
    private final MongoAccessLog accessLog;
    private final RateMonitor rateMonitor;
    private final MongoMemoryMonitor memoryMonitor;

    public MongoSharedServices(MongoConfiguration conf,
                                 MongoConnectionManager connectionManager, MongoAccessLog accessLog,
                                 MongoMemoryMonitor memMonitor) {
        super(conf);
        // Each MongoSharedServices gets its own MongoServer, so the cursors, transactions and id
        // counters that object tracks are scoped to this instance.
        this.global = new MongoServer();
        this.connectionManager = connectionManager;
        this.accessLog = accessLog;
        this.rateMonitor = new RateMonitor();
        this.memoryMonitor = memMonitor;
    }

    public MongoConfiguration getMongoConfiguration() {
        // The cast relies on the base class returning the MongoConfiguration the constructor
        // received.
        return (MongoConfiguration) getConfiguration();
    }

    public MongoServer getMongoServer() {
        return global;
    }

    public MongoConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public MongoAccessLog getAccesLog() {
        return accessLog;
    }

    public RateMonitor getRateMonitor() {
        return rateMonitor;
    }

    public MongoMemoryMonitor getMemoryMonitor() {
        return memoryMonitor;
    }
} // class MongoSharedServices
