package oracle.sql.json;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

/**
 * Stands in for the vendor binary-JSON API's OracleJsonGenerator: writes one JSON value as a
 * stream of calls (start object or array, key, value, ..., end). close() finishes the output.
 */
public interface OracleJsonGenerator {

    OracleJsonGenerator writeStartObject();

    OracleJsonGenerator writeStartArray();

    OracleJsonGenerator writeEnd();

    OracleJsonGenerator writeKey(String key);

    OracleJsonGenerator write(String value);

    /** Reads back as a decimal of target type INT. */
    OracleJsonGenerator write(int value);

    /** Reads back as a decimal of target type LONG. */
    OracleJsonGenerator write(long value);

    OracleJsonGenerator write(double value);

    /** Reads back as a decimal of target type DECIMAL. */
    OracleJsonGenerator write(BigDecimal value);

    OracleJsonGenerator write(boolean value);

    OracleJsonGenerator write(byte[] value);

    OracleJsonGenerator write(OffsetDateTime value);

    /** Writes a whole value (object, array or scalar). */
    OracleJsonGenerator write(OracleJsonValue value);

    /** Writes bytes flagged as an id. */
    OracleJsonGenerator writeId(byte[] value);

    OracleJsonGenerator writeNull();

    void close();
}
