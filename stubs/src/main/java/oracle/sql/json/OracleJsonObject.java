package oracle.sql.json;

import java.util.Map;

/**
 * Stands in for the vendor binary-JSON API's OracleJsonObject: a mutable JSON object keeping its
 * fields in order.
 */
public interface OracleJsonObject extends OracleJsonValue, Map<String, OracleJsonValue> {

    /**
     * Sets a field to a string value and returns the value it had.
     */
    OracleJsonValue put(String key, String value);

    /**
     * The string value of a field (ClassCastException if it is not a string).
     */
    String getString(String key);
}
