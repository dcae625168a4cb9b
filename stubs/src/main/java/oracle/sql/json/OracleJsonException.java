package oracle.sql.json;

/**
 * Stands in for the vendor binary-JSON API's OracleJsonException: a failure to read or write
 * (binary) JSON.
 */
public class OracleJsonException extends RuntimeException {

    public OracleJsonException(String message) {
        super(message);
    }

    public OracleJsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
