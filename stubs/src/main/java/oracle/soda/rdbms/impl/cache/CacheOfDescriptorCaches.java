package oracle.soda.rdbms.impl.cache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the document store's CacheOfDescriptorCaches: one DescriptorCache per schema.
 */
public class CacheOfDescriptorCaches {

    private final ConcurrentHashMap<String, DescriptorCache> caches = new ConcurrentHashMap<>();

    public DescriptorCache putIfAbsentAndGet(String schemaName) {
        return caches.computeIfAbsent(schemaName, s -> new DescriptorCache());
    }

    public void clear() {
        caches.clear();
    }

    public void clear(String schemaName) {
        caches.remove(schemaName);
    }
}
