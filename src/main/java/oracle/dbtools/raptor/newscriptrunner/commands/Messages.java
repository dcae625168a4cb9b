package oracle.dbtools.raptor.newscriptrunner.commands;

import java.util.ResourceBundle;

/**
 * Messages of the commands, from the Messages bundle beside this class.
 */
public final class Messages {
    /**
     * Loaded once when the class initialises. getString throws MissingResourceException for a
     * missing key.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(Messages.class.getName());

    private Messages() {
    }

    public static String getString(String key) {
        return BUNDLE.getString(key);
    }
}
