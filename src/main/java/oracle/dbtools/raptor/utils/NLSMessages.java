package oracle.dbtools.raptor.utils;

import java.sql.Connection;
import java.util.ResourceBundle;

/**
 * Base of the message classes: looks a key up in the bundle named by a subclass, in the locale of
 * the given connection's session (the JVM default without one).
 */
public abstract class NLSMessages {
    protected NLSMessages() {
    }

    /**
     * Throws MissingResourceException when the bundle or the key is missing.
     */
    protected static String getString(String bundleName, String key, Connection conn) {
        // The bundle is loaded through this class's loader, so a subclass's bundle must be visible
        // to that loader.
        return ResourceBundle.getBundle(bundleName, NLSUtils.getNLSSessionLocale(conn),
                NLSMessages.class.getClassLoader()).getString(key);
    }
}
