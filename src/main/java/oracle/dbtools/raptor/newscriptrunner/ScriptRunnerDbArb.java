/*
 * Loads the ScriptRunnerDbArb bundle once and returns its messages, raw or formatted.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the script runner, from the ScriptRunnerDbArb bundle.
 */
public final class ScriptRunnerDbArb {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(ScriptRunnerDbArb.class.getName());

    private ScriptRunnerDbArb() {
    }

    public static String getString(String key) {
        return BUNDLE.getString(key);
    }

    /**
     * Fills the placeholders with MessageFormat: a pattern "{0} rows" with argument 5 gives "5
     * rows".
     */
    public static String format(String key, Object... args) {
        return MessageFormat.format(getString(key), args);
    }
}
