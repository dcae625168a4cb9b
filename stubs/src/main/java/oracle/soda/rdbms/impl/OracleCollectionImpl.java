/* Stands in for the document-store client's OracleCollectionImpl: one collection of the
   in-memory store (inserts, saves, index specs, metadata, drop); also its own admin object.
   Keys are strings; a document given without one gets its embedded _id or a new 24-hex key. */
package oracle.soda.rdbms.impl;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.soda.OracleCollection;
import oracle.soda.OracleCollectionAdmin;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.OracleOperationBuilder;

public class OracleCollectionImpl implements OracleCollection, OracleCollectionAdmin {

    private static final long PROCESS = new SecureRandom().nextLong() & 0xFFFFFFFFFFL;
    private static final AtomicInteger COUNTER = new AtomicInteger(new SecureRandom().nextInt());

    final OracleDatabaseImpl db;
    final Store.Table table;

    OracleCollectionImpl(OracleDatabaseImpl db, Store.Table table) {
        this.db = db;
        this.table = table;
    }

    /** A new key in the form of an ObjectId: seconds, a per-process random part, a counter. */
    static String newKey() {
        return String.format("%08x%010x%06x", System.currentTimeMillis() / 1000, PROCESS,
                COUNTER.getAndIncrement() & 0xFFFFFF);
    }

    /** A whole number's plain string, the key a find by that _id looks for; else null. */
    static String plain(Object id) {
        try {
            BigDecimal n = id instanceof Number ? new BigDecimal(id.toString()).stripTrailingZeros() : null;
            return n != null && n.scale() <= 0 ? n.toPlainString() : null;
        } catch (NumberFormatException e) { // NaN, infinity
            return null;
        }
    }

    /** Checks that the collection still exists and, for writes, that it is writable; callers
        hold the table's lock. */
    void check(boolean write) throws OracleException {
        if (table.dropped) {
            throw new OracleException("collection " + table.name + " has been dropped", Store.DROPPED);
        }
        if (write && isReadOnly()) {
            throw new OracleException("collection " + table.name + " is read-only", Store.READ_ONLY);
        }
    }

    /** Puts a row in place of the one under its key (or of none) and registers the undo. */
    void put(Store.Row row) {
        Map<String, Store.Row> rows = table.rows;
        Store.Row old = rows.put(row.key, row);
        Store.pending(db.conn, table, row.key, old);
        Store.addUndo(db.conn, () -> {
            synchronized (table) {
                if (old == null) {
                    rows.remove(row.key);
                } else {
                    rows.put(row.key, old);
                }
            }
        });
    }

    /** Removes a row and registers the undo. */
    void delete(String key) {
        Store.Row old = table.rows.remove(key);
        Store.pending(db.conn, table, key, old);
        Store.addUndo(db.conn, () -> {
            synchronized (table) {
                table.rows.put(key, old);
            }
        });
    }

    @Override
    public OracleCollectionAdmin admin() {
        return this;
    }

    @Override
    public OracleOperationBuilder find() throws OracleException {
        return new OracleOperationBuilderImpl(this);
    }

    @Override
    public void insert(OracleDocument doc) throws OracleException {
        insertAndGet(doc);
    }

    @Override
    public void insert(Iterator<OracleDocument> docs) throws OracleException {
        while (docs.hasNext()) {
            insertAndGet(docs.next());
        }
    }

    /** Inserts; a key that is taken fails with code -1 caused by a SQLException of code 1. A
        document without a key takes, under EMBEDDED_OID assignment, the _id of its content (an
        ObjectId, a string or a whole number), else a new key. */
    @Override
    public OracleDocument insertAndGet(OracleDocument doc) throws OracleException {
        Object content = doc.getKey() == null && table.desc.getKeyAssignmentMethod().equals("EMBEDDED_OID")
                ? ((OracleDocumentImpl) doc).tree() : null;
        Object id = content instanceof Map ? ((Map<?, ?>) content).get("_id") : null;
        String key = doc.getKey() != null ? doc.getKey() : id instanceof JsonTree.Bin ? ((JsonTree.Bin) id).hex()
                : id instanceof String ? (String) id : plain(id);
        if (key == null) {
            key = newKey();
        }
        synchronized (table) {
            check(true);
            if (table.rows.containsKey(key)) {
                throw new OracleException("a document with key " + key + " already exists in " + table.name,
                        Store.DUPLICATE, new SQLException("unique key violated: " + key, "23000", 1));
            }
            put(((OracleDocumentImpl) doc).toRow(key));
        }
        // The result holds only the key. The real client's result document also carries the
        // version and timestamps the collection keeps.
        return new OracleDocumentImpl(key, null, null);
    }

    /** Replaces the document with the same key, or inserts it. */
    @Override
    public OracleDocument saveAndGet(OracleDocument doc) throws OracleException {
        if (doc.getKey() == null) {
            return insertAndGet(doc);
        }
        synchronized (table) {
            check(true);
            put(((OracleDocumentImpl) doc).toRow(doc.getKey()));
        }
        // As in insertAndGet, only the key comes back. The real client also returns the version
        // and timestamps.
        return new OracleDocumentImpl(doc.getKey(), null, null);
    }

    @Override
    public String getName() {
        return table.name;
    }

    @Override
    public String getDBObjectName() {
        Object t = table.desc.metadata.get("tableName");
        return t instanceof String ? (String) t : table.name;
    }

    @Override
    public boolean isReadOnly() {
        return Boolean.TRUE.equals(table.desc.metadata.get("readOnly"));
    }

    @Override
    public void drop() throws OracleException {
        synchronized (Store.class) {
            Map<String, Store.Table> tables = Store.schema(table.schema);
            if (tables.remove(table.name, table)) {
                table.dropped = true;
                Store.addUndo(db.conn, () -> {
                    synchronized (Store.class) {
                        tables.put(table.name, table);
                        table.dropped = false;
                    }
                });
            }
        }
    }

    /** The index specs, as stored; the list is the caller's to change. */
    public List<OracleDocument> listIndexes() throws OracleException {
        List<OracleDocument> out = new ArrayList<>();
        synchronized (table) {
            check(false);
            for (String spec : table.indexes) {
                out.add(new OracleDocumentImpl(null, spec, null));
            }
        }
        return out;
    }

    /** Stores an index spec; a spec with the name of a stored one takes its place. */
    @Override
    public void createIndex(OracleDocument indexSpec) throws OracleException {
        Object spec = ((OracleDocumentImpl) indexSpec).tree();
        String text = JsonTree.toText(spec);
        Object name = spec instanceof Map ? ((Map<?, ?>) spec).get("name") : null;
        synchronized (table) {
            check(false);
            int i = indexOf(name, null);
            List<String> before = new ArrayList<>(table.indexes);
            if (i >= 0) {
                table.indexes.set(i, text);
            } else {
                table.indexes.add(text);
            }
            undoIndexes(before);
        }
    }

    @Override
    public void dropIndex(String indexName) throws OracleException {
        dropIndex(indexName, null);
    }

    /** Drops the stored index whose fields (or whole spec, when it has no fields) equal the spec's. */
    public void dropIndex(OracleDocument indexSpec) throws OracleException {
        dropIndex(null, ((OracleDocumentImpl) indexSpec).tree());
    }

    private void dropIndex(String name, Object spec) throws OracleException {
        synchronized (table) {
            check(false);
            int i = indexOf(name, spec);
            if (i >= 0) {
                undoIndexes(new ArrayList<>(table.indexes));
                table.indexes.remove(i);
            }
        }
    }

    private int indexOf(Object name, Object spec) {
        for (int i = 0; i < table.indexes.size(); i++) {
            Object s = JsonTree.parseText(table.indexes.get(i));
            if (spec == null ? name != null && name.equals(((Map<?, ?>) s).get("name"))
                    : JsonTree.compare(fields(spec), fields(s)) == 0) {
                return i;
            }
        }
        return -1;
    }

    private static Object fields(Object spec) {
        Object f = spec instanceof Map ? ((Map<?, ?>) spec).get("fields") : null;
        return f != null ? f : spec;
    }

    private void undoIndexes(List<String> before) {
        Store.addUndo(db.conn, () -> {
            synchronized (table) {
                table.indexes.clear();
                table.indexes.addAll(before);
            }
        });
    }

    /** The creation metadata with the schema and table names added. */
    @Override
    public OracleDocument getMetadata() throws OracleException {
        Map<String, Object> m = new LinkedHashMap<>(table.desc.metadata);
        m.put("schemaName", table.schema);
        m.putIfAbsent("tableName", getDBObjectName());
        m.putIfAbsent("keyColumn", Map.of("name", table.desc.getKeyColumnName(),
                "sqlType", table.desc.getKeyDataType()));
        m.putIfAbsent("contentColumn", Map.of("name", table.desc.getContentColumnName(), "sqlType", "BLOB"));
        return new OracleDocumentImpl(null, JsonTree.toText(m), null);
    }

    /** Every collection of the stand-in takes the keys the Mongo layer makes from _id. */
    public boolean usesObjectIdKeys() {
        return true;
    }

    public CollectionDescriptor getOptions() {
        return table.desc;
    }

    /** Strict JSON holds for collections of the JSON type. */
    public boolean getStrictMode() {
        return table.desc.hasJsonType();
    }
}
