// Stands in for the vendor JDBC driver's Driver class: lets DriverManager open sessions of the
// in-memory stand-in database for jdbc:oracle:thin: URLs (listed in META-INF/services).
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.jdbc.driver.StandInDatabase;

public class OracleDriver implements Driver {

  static {
    try {
      DriverManager.registerDriver(new OracleDriver());
    }
    catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) return null;
    Properties p = info == null ? new Properties() : info;
    return StandInDatabase.connect(url, p.getProperty("user"), p.getProperty("password"), p);
  }

  public boolean acceptsURL(String url) {
    return url != null && url.startsWith("jdbc:oracle:thin:");
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return StandInDatabase.MAJOR;
  }

  public int getMinorVersion() {
    return StandInDatabase.MINOR;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException("getParentLogger");
  }
}
