package oracle.sql.json;

/**
 * Stands in for the vendor binary-JSON API's OracleJsonDatum: the binary JSON image of a
 * JSON-typed column value, as the JDBC driver reads it.
 */
public class OracleJsonDatum {

    private final byte[] image;

    public OracleJsonDatum(byte[] image) {
        this.image = image;
    }

    /**
     * The image itself, not a copy.
     */
    public byte[] shareBytes() {
        return image;
    }
}
