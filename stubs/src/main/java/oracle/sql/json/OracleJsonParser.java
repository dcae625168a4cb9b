package oracle.sql.json;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;

/**
 * Stands in for the vendor binary-JSON API's OracleJsonParser: reads a JSON value as a stream of
 * events. The get... methods read the value of the event last returned; getValue on a start
 * event reads the whole object or array.
 */
public interface OracleJsonParser {

    enum Event {
        START_OBJECT, START_ARRAY, END_OBJECT, END_ARRAY, KEY_NAME, VALUE_FALSE, VALUE_TRUE,
        VALUE_STRING, VALUE_DECIMAL, VALUE_DOUBLE, VALUE_FLOAT, VALUE_NULL, VALUE_TIMESTAMP,
        VALUE_DATE, VALUE_TIMESTAMPTZ, VALUE_INTERVALDS, VALUE_INTERVALYM, VALUE_BINARY
    }

    /**
     * The next event, or null after the end of the value.
     */
    Event next();

    String getString();

    OracleJsonValue getValue();

    double getDouble();

    LocalDateTime getLocalDateTime();

    OffsetDateTime getOffsetDateTime();

    /**
     * Called right after START_OBJECT: reads through the matching END_OBJECT.
     */
    void skipObject();

    /**
     * Called right after START_ARRAY: reads through the matching END_ARRAY.
     */
    void skipArray();
}
