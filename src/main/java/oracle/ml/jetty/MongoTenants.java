package oracle.ml.jetty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import oracle.ml.MongoConnectionManager;
import oracle.ml.MongoSharedServices;

/**
 * The live tenants of a connection factory: one MongoSharedServices per host, made on first use
 * from the tenant manager's connection manager. Idle tenants are dropped after the tenant timeout.
 */
public class MongoTenants {
    /**
     * ConcurrentHashMap rejects null keys, so a null host is stored under this key instead.
     */
    private static final String NO_HOST = "";

    private final MongoConnectionFactory factory;
    private final MongoTenantManager manager;
    private final ConcurrentHashMap<String, MongoSharedServices> tenants = new ConcurrentHashMap<>();

    public MongoTenants(MongoConnectionFactory factory, MongoTenantManager manager) {
        this.factory = factory;
        this.manager = manager;
    }

    /**
     * @return the shared services of the host's tenant, or null when the host has no tenant
     */
    public MongoSharedServices getMongoTenant(String host) {
        // The access log and memory monitor are read here, not in the constructor: the factory
        // makes them only when the monitors start.
        return tenants.computeIfAbsent(host == null ? NO_HOST : host, h -> {
            // The original host, which may be null, is passed here rather than the map key h. A
            // null result leaves no entry, so an unknown host is asked about again on every
            // lookup.
            MongoConnectionManager cm = manager.getConnectionManager(host);
            return cm == null ? null : new MongoSharedServices(factory.getConfiguration(), cm,
                    factory.getAccessLog(), factory.getMemoryMonitor());
        });
    }

    /**
     * @return the tenants made so far; those idle with no connection longer than the tenant
     *         timeout are dropped first
     */
    public Collection<MongoSharedServices> getTenants() {
        long timeout = factory.getConfiguration().getTenantTimeout();
        if (timeout > 0) {
            long now = System.currentTimeMillis();
            // Only tenants with no open connection and idle past the timeout are removed. Example:
            // timeout 600000 and last active 700000 ms ago means the tenant is dropped. Removing
            // through values() changes the map itself.
            tenants.values().removeIf(t -> t.getRateMonitor().getConnections() == 0
                    && now - t.getRateMonitor().getLastActive() > timeout);
        }
        // A copy is returned, so callers iterate it unaffected by tenants added or dropped
        // meanwhile.
        return new ArrayList<>(tenants.values());
    }
}
