// Stands in for the vendor JDBC driver's result-set metadata interface: whether a column holds
// JSON.
package oracle.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public interface OracleResultSetMetaData extends ResultSetMetaData {

  boolean isColumnJSON(int column) throws SQLException;
}
