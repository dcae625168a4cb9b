package oracle.sql.json;

/**
 * Stands in for the vendor binary-JSON API's OracleJsonValue: a JSON value with the extra scalar
 * types of binary JSON (ids and other binaries, timestamps). The as... methods cast to the
 * matching type and throw ClassCastException when the value has another type; toString is the
 * value as JSON text; wrap gives the value as a jakarta.json value (binaries as hex strings,
 * timestamps as ISO strings).
 */
public interface OracleJsonValue {

    enum OracleJsonType {
        NULL, TRUE, FALSE, STRING, DECIMAL, DOUBLE, FLOAT, BINARY, TIMESTAMP, TIMESTAMPTZ, DATE,
        INTERVALDS, INTERVALYM, OBJECT, ARRAY
    }

    OracleJsonType getOracleJsonType();

    default OracleJsonObject asJsonObject() {
        return (OracleJsonObject) this;
    }

    default OracleJsonArray asJsonArray() {
        return (OracleJsonArray) this;
    }

    default OracleJsonString asJsonString() {
        return (OracleJsonString) this;
    }

    default OracleJsonNumber asJsonNumber() {
        return (OracleJsonNumber) this;
    }

    default OracleJsonDecimal asJsonDecimal() {
        return (OracleJsonDecimal) this;
    }

    default OracleJsonBinary asJsonBinary() {
        return (OracleJsonBinary) this;
    }

    default OracleJsonTimestampTZ asJsonTimestampTZ() {
        return (OracleJsonTimestampTZ) this;
    }

    /**
     * This value if it is of the class asked for, else its jakarta.json form (for JsonValue,
     * JsonObject, JsonArray, ...).
     */
    default <T> T wrap(Class<T> c) {
        return c.isInstance(this) ? c.cast(this) : c.cast(OsonValue.toJakarta(this));
    }
}
