package oracle.sql.json;

/**
 * Stands in for the vendor binary-JSON API's OracleJsonString: a JSON string.
 */
public interface OracleJsonString extends OracleJsonValue {

    String getString();
}
