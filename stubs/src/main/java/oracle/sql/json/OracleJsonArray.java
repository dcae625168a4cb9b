package oracle.sql.json;

import java.util.List;

/**
 * Stands in for the vendor binary-JSON API's OracleJsonArray: a mutable JSON array.
 */
public interface OracleJsonArray extends OracleJsonValue, List<OracleJsonValue> {
}
