/* Part of the document-store stand-in (no library class of its own): the in-memory database's
   collections, per schema, shared by every connection of the JVM. Each write registers its undo
   with the connection's transaction (PhysicalConnection.addUndo). */
package oracle.soda.rdbms.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.jdbc.driver.PhysicalConnection;

final class Store {

    /** Error codes of the stand-in's OracleExceptions (a duplicate key is -1, as the project checks). */
    static final int DUPLICATE = -1;
    static final int BAD_JSON = 2;
    static final int BAD_FILTER = 3;
    static final int NO_KEY = 4;
    static final int READ_ONLY = 5;
    static final int DROPPED = 6;
    static final int CANCELLED = 7;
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

    /** Registers the undo of a write with the connection's transaction. */
    static void addUndo(Connection conn, Runnable undo) {
        try {
            conn.unwrap(PhysicalConnection.class).addUndo(undo);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
