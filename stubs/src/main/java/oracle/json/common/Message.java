package oracle.json.common;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Stands in for the vendor JSON library's Message: a numbered message whose text is looked up in
 * a resource bundle under its number ("1303" for key 1303) and formatted with
 * java.text.MessageFormat ({0}, {1}, ... for the arguments; a quote is written ''). Subclasses
 * supply their own bundle and prefix; a key missing from the bundle gives "PREFIX-key". The
 * constants here are the library's own messages, read from oracle/json/common/Messages.properties.
 */
public class Message {

    public static final Message EX_OPER_NOT_ALLOWED = new Message(1);
    public static final Message EX_JSON_OPERATION_FAILED = new Message(2);
    public static final Message EX_UNSUPPORTED_DATA_TYPE = new Message(3);
    public static final Message EX_KEY_MISMATCH = new Message(4);
    public static final Message EX_KEY_MUST_BE_STRING = new Message(5);
    public static final Message EX_DOCUMENT_NOT_OBJECT = new Message(6);

    private final int key;

    protected Message(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    public String get(Object... args) {
        String text;
        try {
            text = getBundle().getString(Integer.toString(key));
        } catch (MissingResourceException e) {
            return getPrefix() + "-" + key;
        }
        return MessageFormat.format(text, args);
    }

    protected ResourceBundle getBundle() {
        return ResourceBundle.getBundle("oracle.json.common.Messages");
    }

    /**
     * The code name a client expects for this message, or null for "PREFIX-key".
     */
    protected String getExpectedPrefix() {
        return null;
    }

    protected String getPrefix() {
        return "JSON";
    }
}
