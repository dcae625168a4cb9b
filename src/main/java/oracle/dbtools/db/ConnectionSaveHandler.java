/*
 * Checks and saves a connection's properties into a store keyed by name that is shared with other
 * handlers. The command options given at creation decide the save name and the -replace and
 * -savepwd flags, while the values passed to each method supply what is saved. validateProperties
 * reports a clash by adding an error entry rather than throwing, and saveConnectionDetails writes
 * without checking, so callers must validate first.
 */
package oracle.dbtools.db;

import java.sql.Connection;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorType;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.Property;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.PropertyValues;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.NameProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.PasswordProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.ReplaceFlag;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.SavePasswordFlag;

/**
 * Saves a connection under the name of -save: its connector type and property values, the
 * password only with -savepwd. An existing name is replaced only with -replace. The name and the
 * two flags come from the command's values given at creation.
 */
public class ConnectionSaveHandler {
    /**
     * The map handed in by the creator, so a save here is seen by everyone holding it; how keys
     * compare is up to that map.
     */
    private final Map<String, Map<String, String>> store;
    private final PropertyValues options;
    private final ConnectorType type;

    ConnectionSaveHandler(Map<String, Map<String, String>> store, PropertyValues options, ConnectorType type) {
        this.store = store;
        this.options = options;
        this.type = type;
    }

    public static String getName(PropertyValues values) {
        return values.getValueOf(NameProperty.SAVE);
    }

    /**
     * A clash is a name already in the store with no -replace; it adds an ERROR_MESSAGE entry for
     * the caller to act on and leaves the store untouched.
     */
    public void validateProperties(PropertyValues values, Map<ConnectionProperty, String> connectProperties) {
        String name = getName(options);
        if (name != null && store.containsKey(name) && options.getValueOf(ReplaceFlag.REPLACE) == null) {
            connectProperties.put(ConnectionProperty.ERROR_MESSAGE,
                    "Connection " + name + " exists; use -replace to replace it");
        }
    }

    public void saveConnectionDetails(PropertyValues values, Connection conn) {
        String name = getName(options);
        // Without -save there is no name to store under, and without a connector type there are no
        // properties to list, so nothing is stored.
        if (name == null || type == null) {
            return;
        }
        // The TreeMap keeps saved keys sorted; the "type" entry records the connector's name
        // alongside its property values.
        Map<String, String> saved = new TreeMap<>();
        saved.put("type", type.getName());
        for (Property<?> property : type.getProperties()) {
            Object value = values.getValueOf(property);
            // The save name itself is never stored, and the password only with -savepwd; e.g.
            // USER, PASSWORD and SAVE without -savepwd keep just the user.
            boolean keep = property != NameProperty.SAVE && (property != PasswordProperty.PASSWORD
                    || options.getValueOf(SavePasswordFlag.SAVEPWD) != null);
            if (value != null && keep) {
                // Keys are lower-cased property names and values their toString; properties with
                // no value are skipped.
                saved.put(property.getName().toLowerCase(), value.toString());
            }
        }
        // put replaces any earlier entry of that name, which is why the clash must have been
        // refused in validateProperties beforehand.
        store.put(name, saved);
    }
}
