// Stands in for the vendor JDBC driver's data-source class: opens sessions of the in-memory
// stand-in database (oracle.jdbc.driver.StandInDatabase) for its thin URL and credentials. The
// user and password come from the setters, else from the connection properties "user" and
// "password"; the connection properties go to the database with them.
package oracle.jdbc.datasource.impl;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.jdbc.driver.StandInDatabase;

public class OracleDataSource implements oracle.jdbc.datasource.OracleDataSource {
  private String url;
  private String user;
  private String password;
  private Properties props = new Properties();
  private PrintWriter logWriter;
  private int loginTimeout;

  public OracleDataSource() throws SQLException {
  }

  public void setURL(String url) {
    this.url = url;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setConnectionProperties(Properties props) {
    this.props = props == null ? new Properties() : props;
  }

  public Connection getConnection() throws SQLException {
    return getConnection(user != null ? user : props.getProperty("user"),
                         password != null ? password : props.getProperty("password"));
  }

  public Connection getConnection(String user, String password) throws SQLException {
    return StandInDatabase.connect(url, user, password, props);
  }

  public PrintWriter getLogWriter() {
    return logWriter;
  }

  public void setLogWriter(PrintWriter out) {
    logWriter = out;
  }

  /**
   * Only stored, and never applied by getConnection here. The driver's own data source bounds its
   * login wait by this timeout.
   */
  public void setLoginTimeout(int seconds) {
    loginTimeout = seconds;
  }

  public int getLoginTimeout() {
    return loginTimeout;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException("getParentLogger");
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    if (iface.isInstance(this)) return iface.cast(this);
    throw new SQLException("not a wrapper for " + iface.getName());
  }

  public boolean isWrapperFor(Class<?> iface) {
    return iface.isInstance(this);
  }
}
