// Stands in for the vendor JDBC driver's statement and result-set classes: statements of the
// stand-in database, built as proxies. A statement collects its bind values, hands its text to
// StandInDatabase.execute and serves the out parameters and rows that come back.
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OraclePreparedStatement;

/**
 * Handles every call on the proxied statement: indexed setters fill the bind map, each execute
 * passes the text, the binds, a cleared out map and an empty row list to the connection's
 * database, and indexed getters read out values back, converted by value.
 */
final class StandInStatement implements InvocationHandler {
  private final PhysicalConnection conn;
  private String sql;
  private final Map<Integer,Object> in = new HashMap<>();
  private final Map<Integer,Object> out = new HashMap<>();
  private ResultSet rows;
  private boolean closed;

  private StandInStatement(PhysicalConnection conn, String sql) {
    this.conn = conn;
    this.sql = sql;
  }

  @SuppressWarnings("unchecked")
  static <T> T create(PhysicalConnection conn, String sql) {
    return (T) Proxy.newProxyInstance(StandInStatement.class.getClassLoader(),
      new Class<?>[]{OraclePreparedStatement.class, CallableStatement.class},
      new StandInStatement(conn, sql));
  }

  static ResultSet resultSet(Object statement, List<Object[]> rows) {
    return (ResultSet) Proxy.newProxyInstance(StandInStatement.class.getClassLoader(),
      new Class<?>[]{ResultSet.class}, new Rows(statement, rows));
  }

  public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
    String name = m.getName();
    int args = a == null ? 0 : a.length;
    switch (name) {
      case "execute":
      case "executeQuery":
      case "executeUpdate":
        if (args > 0) sql = (String) a[0];
        out.clear();
        List<Object[]> found = new ArrayList<>();
        boolean query = conn.db.execute(conn, sql, in, out, found);
        rows = query ? resultSet(proxy, found) : null;
        // executeUpdate returns 0 whatever the statement changed, unlike JDBC, which returns the
        // row count.
        return name.equals("execute") ? (Object) query : name.equals("executeQuery") ? rows : (Object) 0;
      case "getResultSet":
        return rows;
      case "getUpdateCount":
        return -1;
      case "getMoreResults":
        return false;
      case "clearParameters":
        in.clear();
        return null;
      case "registerOutParameter":
        return null;
      case "getConnection":
        return conn;
      case "close":
        // Closing leaves the current result set open, unlike JDBC, where closing a statement
        // closes it.
        closed = true;
        return null;
      case "isClosed":
        return closed;
      default:
        if (name.startsWith("set") && args >= 2 && a[0] instanceof Integer) {
          in.put((Integer) a[0], name.equals("setNull") ? null : a[1]);
          return null;
        }
        if (name.startsWith("set") && args == 1) {
          return null; // fetch sizes, time-outs and the like do not matter in memory
        }
        if (name.startsWith("get") && args > 0 && a[0] instanceof Integer) {
          return value(out.get(a[0]), m, a);
        }
        return common(proxy, m, a, sql);
    }
  }

  /** The value converted to the getter's type (or the Class it is given). */
  static Object value(Object v, Method m, Object[] a) {
    Class<?> type = a.length > 1 && a[1] instanceof Class ? (Class<?>) a[1] : m.getReturnType();
    if (type == int.class) return v == null ? 0 : ((Number) v).intValue();
    if (type == long.class) return v == null ? 0L : ((Number) v).longValue();
    if (type == String.class) return v == null ? null : v.toString();
    return v;
  }

  static Object common(Object proxy, Method m, Object[] a, String text) throws Exception {
    switch (m.getName()) {
      case "unwrap":
        return proxy;
      case "isWrapperFor":
        return ((Class<?>) a[0]).isInstance(proxy);
      case "getWarnings":
      case "clearWarnings":
        return null;
      case "hashCode":
        return System.identityHashCode(proxy);
      case "equals":
        return proxy == a[0];
      case "toString":
        return String.valueOf(text);
      default:
        throw new SQLFeatureNotSupportedException(m.getName());
    }
  }

  /** The rows of a query or of a cursor out parameter. */
  private static final class Rows implements InvocationHandler {
    private final Object statement;
    private final List<Object[]> rows;
    private int pos = -1;
    private boolean wasNull;
    private boolean closed;

    Rows(Object statement, List<Object[]> rows) {
      this.statement = statement;
      this.rows = rows;
    }

    public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
      String name = m.getName();
      switch (name) {
        case "next":
          return ++pos < rows.size();
        case "wasNull":
          return wasNull;
        case "close":
          closed = true;
          return null;
        case "isClosed":
          return closed;
        case "getStatement":
          return statement;
        case "setFetchSize":
          return null;
        default:
          // Getters given a column label fall through to common and throw, unlike JDBC, which
          // accepts labels.
          if (name.startsWith("get") && a != null && a[0] instanceof Integer) {
            Object v = rows.get(pos)[(Integer) a[0] - 1];
            wasNull = v == null;
            return value(v, m, a);
          }
          return common(proxy, m, a, "rows");
      }
    }
  }
}
