package oracle.sql.json;

/**
 * Stands in for the vendor binary-JSON API's OracleJsonBinary: bytes, flagged when they are an id
 * (an ObjectId or a UUID).
 */
public interface OracleJsonBinary extends OracleJsonValue {

    byte[] getBytes();

    boolean isId();

    /**
     * The bytes as upper-case hex.
     */
    String getString();
}
