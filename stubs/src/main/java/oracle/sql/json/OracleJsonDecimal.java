package oracle.sql.json;

/**
 * Stands in for the vendor binary-JSON API's OracleJsonDecimal: a decimal number that remembers
 * the Java type it was written from (int, long or BigDecimal), so it reads back as that type.
 */
public interface OracleJsonDecimal extends OracleJsonNumber {

    enum TargetType {
        INT, LONG, DECIMAL
    }

    TargetType getTargetType();
}
