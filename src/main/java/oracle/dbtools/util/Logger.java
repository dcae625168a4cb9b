/*
 * Sends an info message to the java.util.logging logger named after the given class.
 */
package oracle.dbtools.util;

/**
 * Logging by class name.
 */
public final class Logger {
    private Logger() {
    }

    public static void info(Class<?> cls, String msg) {
        java.util.logging.Logger.getLogger(cls.getName()).info(msg);
    }
}
