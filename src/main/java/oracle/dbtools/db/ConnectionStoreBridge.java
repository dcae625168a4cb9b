/*
 * Holds the session's open connections keyed by URL and its saved ones keyed by name. Each save
 * handler it creates gets the same saved map, so all of them write into one store.
 */
package oracle.dbtools.db;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorType;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.PropertyValues;

/**
 * The session's connections: those opened, by URL, and those saved, by name.
 */
public class ConnectionStoreBridge {
    /**
     * Insertion order is kept; adding a second connection with the same URL replaces the first.
     */
    private final Map<String, ConnectionDetails> connections = new LinkedHashMap<>();
    /**
     * Case-insensitive keys make "Dev" and "DEV" one saved name, both for the clash check and for
     * replacement.
     */
    private final Map<String, Map<String, String>> saved = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public ConnectionSaveHandler createSaveHandler(ScriptRunnerContext ctx, PropertyValues values, ConnectorType type) {
        return new ConnectionSaveHandler(saved, values, type);
    }

    public void addConnection(ConnectionDetails details) {
        connections.put(details.getUrl(), details);
    }
}
