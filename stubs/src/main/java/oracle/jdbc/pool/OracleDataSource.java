// Stands in for the vendor JDBC driver's pool data-source class: the same data source of the
// stand-in database, under the name the shell's TNS ping uses.
package oracle.jdbc.pool;

import java.sql.SQLException;

public class OracleDataSource extends oracle.jdbc.datasource.impl.OracleDataSource {

  public OracleDataSource() throws SQLException {
  }
}
