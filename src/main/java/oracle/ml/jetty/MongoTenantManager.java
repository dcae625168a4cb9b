package oracle.ml.jetty;

import oracle.ml.MongoConnectionManager;

/**
 * Gives the connection manager of a tenant, found by host name; null for an unknown host.
 */
public interface MongoTenantManager {
    /**
     * May be called with a null host, because MongoTenants passes the host through unchanged.
     */
    MongoConnectionManager getConnectionManager(String host);
}
