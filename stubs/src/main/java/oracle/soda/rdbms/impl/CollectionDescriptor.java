/* Stands in for the document-store client's CollectionDescriptor: what a collection's metadata
   says about its storage (key and content columns, binary-JSON or JSON-type content, views). */
package oracle.soda.rdbms.impl;

import java.util.Map;

public class CollectionDescriptor {

    final Map<String, Object> metadata;

    @SuppressWarnings("unchecked")
    CollectionDescriptor(String metadataText) {
        Object m = metadataText == null ? null : JsonTree.parseText(metadataText);
        metadata = m instanceof Map ? (Map<String, Object>) m : new java.util.LinkedHashMap<>();
    }

    private String get(String column, String field, String dflt) {
        Object c = metadata.get(column);
        Object v = c instanceof Map ? ((Map<?, ?>) c).get(field) : null;
        return v instanceof String ? (String) v : dflt;
    }

    public boolean hasBinaryFormat() {
        return get("contentColumn", "sqlType", "").equals("BLOB")
                && get("contentColumn", "jsonFormat", "").equals("OSON");
    }

    public boolean hasJsonType() {
        return get("contentColumn", "sqlType", "").equals("JSON");
    }

    /** Collections of the stand-in keep their key apart from the content. */
    public boolean hasMaterializedEmbeddedID() {
        return false;
    }

    public boolean isDualityView() {
        return metadata.get("dualityViewName") != null;
    }

    public String getContentColumnName() {
        return get("contentColumn", "name", "JSON_DOCUMENT");
    }

    public String getKeyColumnName() {
        return get("keyColumn", "name", "ID");
    }

    public String getKeyDataType() {
        return get("keyColumn", "sqlType", "VARCHAR2");
    }

    public String getKeyAssignmentMethod() {
        return get("keyColumn", "assignmentMethod", "UUID");
    }
}
