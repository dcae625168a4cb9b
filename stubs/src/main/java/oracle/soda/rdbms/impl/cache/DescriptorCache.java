package oracle.soda.rdbms.impl.cache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the document store's DescriptorCache: the collection descriptors of one schema,
 * by collection name, shared by the connections to that schema.
 */
public class DescriptorCache extends ConcurrentHashMap<String, Object> {
}
