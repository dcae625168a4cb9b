package oracle.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.jdbc.driver.PhysicalConnection;

class StandInDatabaseTest {
  static final String URL = "jdbc:oracle:thin:@localhost:1521/FREEPDB1";

  @BeforeAll
  static void settings(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("db.properties"), "db.listener=localhost:1521\ndb.services=FREEPDB1\n"
      + "db.accounts=SCOTT,ADMIN\ndb.account.SCOTT.password=s1\ndb.account.ADMIN.password=a1\n"
      + "db.account.ADMIN.dba=true\n");
    Files.writeString(dir.resolve("tnsnames.ora"), "# test\nother = (DESCRIPTION=(ADDRESS=(HOST=h)(PORT=1))(CONNECT_DATA=(SERVICE_NAME=x)))\n"
      + "PDB1 =\n (DESCRIPTION =\n  (ADDRESS = (PROTOCOL = TCP)(HOST = localhost)(PORT = 1521))\n"
      + "  (CONNECT_DATA = (SERVICE_NAME = freepdb1)))\n");
    System.setProperty("db.settings", dir.resolve("db.properties").toString());
    System.setProperty("oracle.net.tns_admin", dir.toString());
  }

  static int code(String url, String user, String password) throws SQLException {
    oracle.jdbc.datasource.impl.OracleDataSource ds = new oracle.jdbc.datasource.impl.OracleDataSource();
    ds.setURL(url);
    return assertThrows(SQLException.class, () -> ds.getConnection(user, password)).getErrorCode();
  }

  @Test
  void connect() throws Exception {
    Properties p = new Properties();
    p.setProperty("user", "scott");
    p.setProperty("password", "s1");
    try (Connection c = DriverManager.getConnection(URL, p)) {
      assertEquals("SCOTT", ((OracleConnection) c).getCurrentSchema());
      assertTrue(c.getMetaData().getDatabaseProductVersion().matches(".*\nVersion 23\\.\\d+\\..*"));
    }
    oracle.jdbc.pool.OracleDataSource ds = new oracle.jdbc.pool.OracleDataSource();
    ds.setURL("jdbc:oracle:thin:@PDB1");
    assertEquals(1017, assertThrows(SQLException.class, ds::getConnection).getErrorCode());
    assertEquals("ADMIN", ds.getConnection("admin", "a1").getSchema());
    assertEquals(1017, code(URL, "SCOTT", "a1"));
    assertEquals(12514, code("jdbc:oracle:thin:@//localhost:1521/OTHER", "SCOTT", "s1"));
    assertEquals(17002, code("jdbc:oracle:thin:@localhost:1522/FREEPDB1", "SCOTT", "s1"));
    assertEquals(17002, code("jdbc:oracle:thin:@other", "SCOTT", "s1"));
    assertEquals(17067, code("jdbc:oracle:thin:localhost", "SCOTT", "s1"));
  }

  @Test
  void rollbackRunsUndos() throws Exception {
    PhysicalConnection c = (PhysicalConnection) DriverManager.getConnection(URL, "SCOTT", "s1");
    List<String> undone = new ArrayList<>();
    c.addUndo(() -> undone.add("auto"));
    c.setAutoCommit(false);
    c.addUndo(() -> undone.add("a"));
    Savepoint sp = c.setSavepoint();
    c.addUndo(() -> undone.add("b"));
    c.addUndo(() -> undone.add("c"));
    c.rollback(sp);
    assertEquals(List.of("c", "b"), undone);
    c.rollback();
    assertEquals(List.of("c", "b", "a"), undone);
    c.addUndo(() -> undone.add("d"));
    c.commit();
    c.rollback();
    assertEquals(3, undone.size());
  }

  static CallableStatement call(Connection c, String sql, Object... in) throws SQLException {
    CallableStatement s = c.prepareCall(sql);
    for (int i = 0; i < in.length; i++) s.setObject(i + 1, in[i]);
    return s;
  }

  @Test
  void userAdminBlocks() throws Exception {
    Connection c = DriverManager.getConnection(URL, "ADMIN", "a1");
    String create = "declare\n  ID raw(16);\nbegin\n  DBMS_SODA_USER_ADMIN.CREATE_USER(?, ?, ID);\n  ? := ID;\nend;\n";
    CallableStatement s = call(c, create, "ann", "");
    s.registerOutParameter(3, Types.BINARY);
    s.execute();
    byte[] id = s.getBytes(3);
    assertEquals(16, id.length);
    s.execute();
    assertNull(s.getBytes(3));
    c.setAutoCommit(false);
    call(c, "declare\n  ID raw(16);\nbegin\n  ID := ?;\n  DBMS_SODA_USER_ADMIN.GRANT_ROLE(ID,?);\n"
         + "  DBMS_SODA_USER_ADMIN.GRANT_ROLE(ID,?);\nend;\n", id, "read", "dbAdmin").execute();
    c.rollback();
    call(c, "begin\n  DBMS_SODA_USER_ADMIN.GRANT_ROLE(?,?);\nend;\n", id, "readWrite").execute();
    c.commit();
    s = call(c, "begin\n  DBMS_SODA_USER_ADMIN.GET_ROLES(?,?);\nend;\n", id);
    s.registerOutParameter(2, -10);
    s.execute();
    ResultSet rows = s.getObject(2, ResultSet.class);
    assertTrue(rows.next());
    assertEquals("ADMIN/readWrite", rows.getString(1) + "/" + rows.getString(2));
    assertFalse(rows.next());
    s = call(c, "declare\n  CNT number;\nbegin\n  select count(PRIVILEGE) into CNT\n    from SESSION_PRIVS\n"
             + "   where PRIVILEGE in ('CREATE USER','ALTER USER','DROP USER');\n  ? := CNT;\nend;\n");
    s.registerOutParameter(1, Types.INTEGER);
    s.execute();
    assertEquals(3, s.getInt(1));
    assertEquals(3001, assertThrows(SQLException.class, () -> c.prepareStatement("select 1 from dual").execute()).getErrorCode());
  }
}
