/* Part of the document-store stand-in (no library class of its own): the in-memory database's
   collections, per schema, shared by every connection of the JVM. Each write registers its undo
   with the connection's transaction (PhysicalConnection.addUndo); until that transaction ends,
   other sessions see the rows as they were before (read committed). The stand-in database reads a
   schema's collections for its statistics and drops them with the schema (sizes, dropSchema). */
package oracle.soda.rdbms.impl;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.jdbc.driver.PhysicalConnection;

public final class Store {

    /** Error codes of the stand-in's OracleExceptions (a duplicate key is -1, as the project checks). */
    static final int DUPLICATE = -1;
    static final int BAD_JSON = 2;
    static final int BAD_FILTER = 3;
    static final int NO_KEY = 4;
    static final int READ_ONLY = 5;
    static final int DROPPED = 6;
    static final int CANCELLED = 1013; // the database's code for a cancelled call
    static final int UNSUPPORTED = 8;

    /** One stored document: its key and either JSON text or a binary-JSON image (or neither). */
    static final class Row {
        final String key;
        final String text;
        final byte[] image;

        Row(String key, String text, byte[] image) {
            this.key = key;
            this.text = text;
            this.image = image;
        }
    }

    /** One collection: its creation metadata, its documents in insertion order, its index specs. */
    static final class Table {
        final String schema;
        final String name;
        final CollectionDescriptor desc;
        final LinkedHashMap<String, Row> rows = new LinkedHashMap<>();
        final List<String> indexes = new ArrayList<>();
        /** Key -> {session, committed row or null} for rows written by an open transaction. */
        final Map<String, Object[]> pending = new HashMap<>();
        boolean dropped;

        Table(String schema, String name, CollectionDescriptor desc) {
            this.schema = schema;
            this.name = name;
            this.desc = desc;
        }
    }

    private static final Map<String, Map<String, Table>> SCHEMAS = new HashMap<>();

    private Store() {
    }

    /** The collections of a schema by name; callers synchronize on Store.class. */
    static Map<String, Table> schema(String schema) {
        return SCHEMAS.computeIfAbsent(schema, s -> new TreeMap<>());
    }

    /**
     * The sizes in bytes of the documents of the schema's collection with that name or table name,
     * or, when index is given, of their keys (its entries); null without such a collection or index.
     */
    public static long[] sizes(String schema, String name, String index) {
        Table table = null;
        synchronized (Store.class) {
            for (Table t : schema(schema).values()) {
                if (t.name.equals(name) || name.equals(t.desc.metadata.get("tableName"))) {
                    table = t;
                }
            }
        }
        if (table == null) {
            return null;
        }
        synchronized (table) {
            if (index != null && table.indexes.stream()
                    .noneMatch(i -> index.equals(((Map<?, ?>) JsonTree.parseText(i)).get("name")))) {
                return null;
            }
            return table.rows.values().stream().mapToLong(r -> index != null ? r.key.length()
                    : r.image != null ? r.image.length
                    : r.text == null ? 0 : r.text.getBytes(StandardCharsets.UTF_8).length).toArray();
        }
    }

    /** Drops the collections of a schema that is dropped. */
    public static synchronized void dropSchema(String schema) {
        Map<String, Table> tables = SCHEMAS.remove(schema);
        if (tables != null) {
            tables.values().forEach(t -> t.dropped = true);
        }
    }

    /** Records the committed row of a key a transaction writes, until the transaction ends;
        callers hold the table's lock. */
    static void pending(Connection conn, Table t, String key, Row committed) {
        PhysicalConnection pc = physical(conn);
        Object[] p = {pc, committed};
        if (!t.pending.containsKey(key) && pc.addEnd(() -> {
            synchronized (t) {
                t.pending.remove(key, p);
            }
        })) {
            t.pending.put(key, p);
        }
    }

    /** The rows a session sees: in place of another session's uncommitted writes, the rows they
        replaced; callers hold the table's lock. */
    static Collection<Row> visible(Connection conn, Table t) {
        if (t.pending.isEmpty()) {
            return t.rows.values();
        }
        PhysicalConnection pc = physical(conn);
        List<Row> out = new ArrayList<>();
        for (Row r : t.rows.values()) {
            Object[] p = t.pending.get(r.key);
            if (p == null || p[0] == pc || p[1] != null) {
                out.add(p == null || p[0] == pc ? r : (Row) p[1]);
            }
        }
        for (Map.Entry<String, Object[]> e : t.pending.entrySet()) {
            if (e.getValue()[0] != pc && e.getValue()[1] != null && !t.rows.containsKey(e.getKey())) {
                out.add((Row) e.getValue()[1]);
            }
        }
        return out;
    }

    /** Registers the undo of a write with the connection's transaction. */
    static void addUndo(Connection conn, Runnable undo) {
        physical(conn).addUndo(undo);
    }

    private static PhysicalConnection physical(Connection conn) {
        try {
            return conn.unwrap(PhysicalConnection.class);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
