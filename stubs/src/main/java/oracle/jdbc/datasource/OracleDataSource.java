// Stands in for the vendor JDBC driver's data-source interface: a data source of the stand-in
// database that the shell's connectors configure with a thin URL, credentials and properties.
package oracle.jdbc.datasource;

import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

public interface OracleDataSource extends DataSource {

  void setURL(String url) throws SQLException;

  void setUser(String user) throws SQLException;

  void setPassword(String password) throws SQLException;

  void setConnectionProperties(Properties props) throws SQLException;
}
