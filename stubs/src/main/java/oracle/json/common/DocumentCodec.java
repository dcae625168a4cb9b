package oracle.json.common;

import jakarta.json.JsonException;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the vendor JSON library's DocumentCodec: the base of converters between one
 * document's forms (a document object, a binary image, JSON text as a String or as UTF-8 bytes).
 * It caches whichever form was loaded and records a pending change of the document's key (a new
 * key, removal of the old one); subclasses do the conversions. Failures are JsonExceptions.
 */
public abstract class DocumentCodec<T> {

    protected JsonFactoryProvider factoryProvider;

    /** Path of the key field inside the document. */
    protected String[] keySteps;

    /** Cached forms; null when not loaded or not yet computed. */
    protected byte[] image;
    protected Object doc;
    protected String jsonText;
    protected byte[] jsonUnicode;

    /** Pending re-keying: a key to put into the document, removal of the key it has. */
    protected String newKey;
    protected boolean removeKey;
    protected boolean keyIsId;

    /** Whether a key of an unsupported type is an error, and whether a key in the document must equal newKey. */
    protected boolean needViable;
    protected boolean mustMatch;

    private ByteArrayOutputStream baos;

    protected DocumentCodec(JsonFactoryProvider factoryProvider) {
        this.factoryProvider = factoryProvider;
    }

    /**
     * Drops every cached form and any pending re-keying.
     */
    protected void reset() {
        image = null;
        doc = null;
        jsonText = null;
        jsonUnicode = null;
        rekeyingClear();
    }

    public void loadImage(byte[] docImage) {
        reset();
        image = docImage;
    }

    public void loadString(String text) {
        reset();
        jsonText = text;
    }

    public void loadDocument(T document) {
        reset();
        doc = document;
    }

    public void setRemoveKey(boolean removeKey) {
        this.removeKey = removeKey;
    }

    public void setNewKey(String key, boolean isId) {
        this.newKey = key;
        this.keyIsId = isId;
    }

    public void setNewKey(String key) {
        setNewKey(key, false);
    }

    public void setKeyPath(String[] keySteps) {
        this.keySteps = keySteps;
    }

    @SuppressWarnings("unchecked")
    public T getDocument() {
        return (T) doc;
    }

    public byte[] getImage() {
        return image;
    }

    /**
     * The JSON text, decoded from the UTF-8 form when only that is held.
     */
    public String getString() {
        if (jsonText == null && jsonUnicode != null) {
            jsonText = new String(jsonUnicode, StandardCharsets.UTF_8);
        }
        return jsonText;
    }

    /**
     * The JSON text as UTF-8, encoded from the String form when only that is held.
     */
    public byte[] getUnicode() {
        if (jsonUnicode == null && jsonText != null) {
            jsonUnicode = jsonText.getBytes(StandardCharsets.UTF_8);
        }
        return jsonUnicode;
    }

    /**
     * The document as the class asked for; the base knows String (the JSON text) only.
     */
    @SuppressWarnings("rawtypes")
    public Object getDocument(Class clazz) {
        if (String.class.equals(clazz)) {
            return getString();
        }
        throw makeException(Message.EX_UNSUPPORTED_DATA_TYPE, clazz.getName());
    }

    /**
     * Drops the cached forms, so the documents this codec saw can be collected.
     */
    public void detachFactory() {
        reset();
    }

    protected boolean rekeyingCheck() {
        return newKey != null || removeKey;
    }

    protected void rekeyingClear() {
        newKey = null;
        removeKey = false;
    }

    protected JsonException makeException(Message msg, Object... args) {
        return new JsonException(msg.get(args));
    }

    /**
     * A buffer reused by this codec's conversions.
     */
    protected ByteArrayOutputStream getBAOS() {
        if (baos == null) {
            baos = new ByteArrayOutputStream();
        }
        return baos;
    }

    /**
     * Whether a key text stands for the same number as a numeric key value.
     */
    protected boolean checkNumericKey(String key, BigDecimal value) {
        try {
            return new BigDecimal(key).compareTo(value) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
