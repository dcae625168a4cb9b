/* Stands in for the document-store client's OracleDatabaseImpl: the in-memory store as seen
   through one JDBC connection; opens, creates and lists the collections of the connection's
   schema and makes documents. It is also its own OracleDatabaseAdmin. */
package oracle.soda.rdbms.impl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleConnection;
import oracle.json.common.DocumentCodec;
import oracle.json.common.DocumentCodecFactory;
import oracle.json.common.JsonFactoryProvider;
import oracle.json.common.MetricsCollector;
import oracle.soda.OracleCollection;
import oracle.soda.OracleDatabase;
import oracle.soda.OracleDatabaseAdmin;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.rdbms.impl.cache.DescriptorCache;
import oracle.sql.json.OracleJsonFactory;

public class OracleDatabaseImpl implements OracleDatabase, OracleDatabaseAdmin {

    final OracleConnection conn;
    final String schema;
    private final DescriptorCache cache;
    private final JsonFactoryProvider provider;
    OracleJsonFactory jsonFactory = new OracleJsonFactory();
    private volatile boolean cancelled;

    public OracleDatabaseImpl(OracleConnection conn, DescriptorCache cache, MetricsCollector metrics,
                              JsonFactoryProvider provider, boolean unused) {
        this.conn = conn;
        this.cache = cache;
        this.provider = provider;
        try {
            this.schema = conn.getSchema();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setJsonFactory(OracleJsonFactory factory) {
        jsonFactory = factory;
    }

    public OracleDatabaseAdmin admin() {
        return this;
    }

    public OracleCollection openCollection(String name) throws OracleException {
        synchronized (Store.class) {
            Store.Table t = Store.schema(schema).get(name);
            if (t == null) {
                return null;
            }
            if (cache != null) {
                cache.put(name, t.desc);
            }
            return new OracleCollectionImpl(this, t);
        }
    }

    /** The store is in memory: there is no stale descriptor to age out. */
    public OracleCollection openCollection(String name, long maxCacheAgeMs) throws OracleException {
        return openCollection(name);
    }

    /** Creates the collection with the given metadata, or opens it if it exists. */
    public OracleCollection createCollection(String name, String metadata, String mode) throws OracleException {
        synchronized (Store.class) {
            Map<String, Store.Table> tables = Store.schema(schema);
            // A name already in the schema is opened as it stands, without reading the metadata or
            // mode passed in, so a differing metadata raises no error here, unlike the
            // document-store client, which rejects a create whose metadata does not match the
            // existing collection's.
            if (!tables.containsKey(name)) {
                CollectionDescriptor desc;
                try {
                    desc = new CollectionDescriptor(metadata);
                } catch (RuntimeException e) {
                    throw new OracleException("collection metadata is not valid JSON", Store.BAD_JSON, e);
                }
                Store.Table t = new Store.Table(schema, name, desc);
                tables.put(name, t);
                Store.addUndo(conn, () -> {
                    synchronized (Store.class) {
                        tables.remove(name, t);
                        t.dropped = true;
                    }
                });
            }
            return openCollection(name);
        }
    }

    public OracleDocument createDocumentFromString(String json) {
        return new OracleDocumentImpl(null, json, null);
    }

    public OracleDocument createDocumentFromString(String key, String json) {
        return new OracleDocumentImpl(key, json, null);
    }

    public OracleDocument createDocumentFrom(String key, byte[] content) throws OracleException {
        return new OracleDocumentImpl(key, null, content);
    }

    /** The factory of the store's own codec, attached to binary documents. */
    public DocumentCodecFactory getCodecFactory() {
        return new DocumentCodecFactory(provider) {
            @Override
            public DocumentCodec getCodec() {
                return new DocumentCodec<Object>(factoryProvider) { };
            }
        };
    }

    public void removeCollectionFromCaches(OracleCollectionImpl coll) {
        if (cache != null) {
            cache.remove(coll.getName());
        }
    }

    /** Asks the store call running on this database (in another thread) to stop. */
    public void cancelOperation() {
        cancelled = true;
    }

    /** Called once per document a store call visits: fails once cancelOperation was called. */
    void checkCancel() throws OracleException {
        if (cancelled) {
            cancelled = false;
            throw new OracleException("operation cancelled", Store.CANCELLED);
        }
    }

    @Override
    public List<String> getCollectionNames() throws OracleException {
        return getCollectionNames(Integer.MAX_VALUE, 0);
    }

    @Override
    public List<String> getCollectionNames(int limit) throws OracleException {
        return getCollectionNames(limit, 0);
    }

    @Override
    public List<String> getCollectionNames(int limit, int skip) throws OracleException {
        synchronized (Store.class) {
            List<String> names = new ArrayList<>(Store.schema(schema).keySet());
            return new ArrayList<>(names.subList(Math.min(skip, names.size()),
                    (int) Math.min(names.size(), (long) skip + limit)));
        }
    }
}
