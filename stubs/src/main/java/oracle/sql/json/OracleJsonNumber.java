package oracle.sql.json;

import java.math.BigDecimal;

/**
 * Stands in for the vendor binary-JSON API's OracleJsonNumber: a decimal or binary floating
 * number.
 */
public interface OracleJsonNumber extends OracleJsonValue {

    int intValue();

    long longValue();

    double doubleValue();

    BigDecimal bigDecimalValue();
}
