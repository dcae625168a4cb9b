/* Stands in for the document-store client's OracleDocumentImpl: a document of the in-memory
   store, holding a key and JSON text or a binary-JSON image (neither for header-only reads). */
package oracle.soda.rdbms.impl;

import jakarta.json.Json;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import oracle.json.common.DocumentCodec;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonValue;

public class OracleDocumentImpl implements OracleDocument {

    private static final OracleJsonFactory FACTORY = new OracleJsonFactory();

    private final String key;
    private final String text;
    private final byte[] image;
    private boolean binary;
    @SuppressWarnings("rawtypes")
    private DocumentCodec codec;

    OracleDocumentImpl(String key, String text, byte[] image) {
        this.key = key;
        this.text = text;
        this.image = image;
        this.binary = image != null && image.length >= 3 && (image[0] & 0xff) == 0xFF
                && image[1] == 'J' && image[2] == 'Z';
    }

    @Override
    public String getKey() {
        return key;
    }

    /** The content as a tree (JsonTree), or null when there is none. */
    Object tree() throws OracleException {
        try {
            if (binary) {
                return JsonTree.parseImage(image, FACTORY);
            }
            String t = text != null ? text : image != null ? new String(image, StandardCharsets.UTF_8) : null;
            return t == null ? null : JsonTree.parseText(t);
        } catch (RuntimeException e) {
            throw new OracleException("document content is not valid JSON: " + e.getMessage(), Store.BAD_JSON, e);
        }
    }

    /** Whether there is content; a header-only document has none. */
    boolean hasContent() {
        return text != null || image != null;
    }

    @Override
    public String getContentAsString() throws OracleException {
        if (binary) {
            return JsonTree.toText(tree());
        }
        return image != null ? new String(image, StandardCharsets.UTF_8) : text;
    }

    @Override
    public <T> T getContentAs(Class<T> type) throws OracleException {
        if (!hasContent()) {
            return null;
        }
        if (type == String.class) {
            return type.cast(getContentAsString());
        }
        if (OracleJsonValue.class.isAssignableFrom(type)) {
            return type.cast(binary ? FACTORY.createJsonBinaryValue(ByteBuffer.wrap(image))
                    : FACTORY.createJsonTextValue(new StringReader(getContentAsString())));
        }
        try (JsonReader r = Json.createReader(new StringReader(getContentAsString()))) {
            return type.cast(r.readValue());
        } catch (RuntimeException e) {
            throw new OracleException("content cannot be read as " + type.getName(), Store.BAD_JSON, e);
        }
    }

    public void setBinary() {
        binary = true;
    }

    public boolean isBinary() {
        return binary;
    }

    public void setCodec(@SuppressWarnings("rawtypes") DocumentCodec codec) {
        this.codec = codec;
    }

    public byte[] getBinaryContentAsByteArray() {
        return image != null || text == null ? image : text.getBytes(StandardCharsets.UTF_8);
    }

    /** The content in the form it arrived: a Row of the store under the given key. */
    Store.Row toRow(String rowKey) {
        return binary ? new Store.Row(rowKey, null, image) : new Store.Row(rowKey,
                text != null ? text : image == null ? null : new String(image, StandardCharsets.UTF_8), null);
    }
}
