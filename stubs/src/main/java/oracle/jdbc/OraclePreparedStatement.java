// Stands in for the vendor JDBC driver's prepared-statement interface: the LOB prefetch setting
// the aggregation stage sets before running its statement.
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface OraclePreparedStatement extends PreparedStatement {

  void setLobPrefetchSize(int size) throws SQLException;
}
