package oracle.sql.json;

import java.time.OffsetDateTime;

/**
 * Stands in for the vendor binary-JSON API's OracleJsonTimestampTZ: a timestamp with an offset.
 */
public interface OracleJsonTimestampTZ extends OracleJsonValue {

    OffsetDateTime getOffsetDateTime();
}
