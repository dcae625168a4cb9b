// Stands in for the vendor JDBC driver's connection interface: the extension methods the project
// calls on a connection of the stand-in database (oracle.jdbc.driver.PhysicalConnection).
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection {

  void setDefaultRowPrefetch(int rows) throws SQLException;

  String getCurrentSchema() throws SQLException;
}
