package oracle.json.common;

import oracle.soda.rdbms.impl.cache.CacheOfDescriptorCaches;

/**
 * Stands in for the vendor JSON library's SharedServices: the services shared by all requests of
 * a server, here its configuration and the descriptor caches per schema.
 */
public class SharedServices {

    private final Configuration configuration;
    private final CacheOfDescriptorCaches caches = new CacheOfDescriptorCaches();

    public SharedServices(Configuration configuration) {
        this.configuration = configuration;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public CacheOfDescriptorCaches getCacheOfDescriptorCaches() {
        return caches;
    }
}
