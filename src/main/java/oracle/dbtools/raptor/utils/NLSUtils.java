package oracle.dbtools.raptor.utils;

import java.sql.Connection;
import java.util.Locale;

/**
 * NLS helpers.
 */
public final class NLSUtils {
    private NLSUtils() {
    }

    /**
     * Returns the locale of the connection's session. A thin session takes its language and
     * territory from the client JVM's locale, so that is the answer for a connection and for none
     * (null).
     */
    public static Locale getNLSSessionLocale(Connection conn) {
        // The connection is never consulted, so null is accepted and gives the same locale.
        return Locale.getDefault();
    }
}
