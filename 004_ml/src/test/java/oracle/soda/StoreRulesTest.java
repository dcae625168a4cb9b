package oracle.soda;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.jdbc.OracleConnection;
import oracle.soda.rdbms.impl.OracleDatabaseImpl;
import oracle.soda.rdbms.impl.OracleOperationBuilderImpl;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonGenerator;

class StoreRulesTest {
  static OracleConnection conn;
  static OracleDatabaseImpl db;

  @BeforeAll
  static void open(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("db.properties"), "db.listener=localhost:1521\ndb.services=FREEPDB1\n"
      + "db.accounts=SODA\ndb.account.SODA.password=s1\n");
    System.setProperty("db.settings", dir.resolve("db.properties").toString());
    conn = (OracleConnection) DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/FREEPDB1", "soda", "s1");
    db = new OracleDatabaseImpl(conn, null, null, null, true);
  }

  static OracleCollection coll(String name) throws OracleException {
    return db.createCollection(name, "{\"keyColumn\":{\"name\":\"ID\"},\"contentColumn\":{\"name\":\"DATA\"}}", "NEW");
  }

  static List<String> keys(OracleOperationBuilder b) throws Exception {
    List<String> keys = new ArrayList<>();
    OracleCursor c = b.getCursor();
    for (OracleDocument d = c.next(); d != null; d = c.next()) keys.add(d.getKey());
    return keys;
  }

  List<String> find(OracleCollection c, String filter) throws Exception {
    return keys(c.find().filter(db.createDocumentFromString(filter)));
  }

  @Test
  void filtersOverPathsAndArrays() throws Exception {
    OracleCollection c = coll("filters");
    c.insert(db.createDocumentFromString("k1", "{\"a\":{\"b\":1},\"t\":[\"x\",\"y\"],\"n\":\"Abc\"}"));
    c.insert(db.createDocumentFromString("k2", "{\"a\":[{\"b\":5},{\"b\":7}],\"t\":[],\"n\":\"abd\"}"));
    c.insert(db.createDocumentFromString("k3", "{\"a\":{\"b\":null},\"t\":\"x\"}"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    OracleJsonGenerator g = new OracleJsonFactory().createJsonBinaryGenerator(out);
    g.writeStartObject(); g.writeKey("a"); g.writeStartObject(); g.writeKey("b"); g.write(3); g.writeEnd(); g.writeEnd();
    g.close();
    c.insert(db.createDocumentFrom("k4", out.toByteArray()));

    assertEquals(List.of("k2", "k4"), find(c, "{\"a.b\":{\"$gt\":2,\"$lt\":6}}"));
    assertEquals(List.of("k2"), find(c, "{\"a[1].b\":7}"));
    assertEquals(List.of("k1", "k3"), find(c, "{\"t\":\"x\"}"));
    assertEquals(List.of("k3", "k4"), find(c, "{\"n\":{\"$exists\":false},\"a.b\":{\"$nin\":[1,5]}}"));
    assertEquals(List.of("k1"), find(c, "{\"n\":{\"$regex\":\"^a\",\"$options\":\"i\"},\"t\":{\"$size\":2}}"));
    assertEquals(List.of("k2", "k3"), find(c, "{\"$or\":[{\"a.b\":null},{\"a.b\":{\"$in\":[7]}}]}"));
    assertEquals(List.of("k1", "k2", "k4"), find(c, "{\"$nor\":[{\"a.b\":{\"$not\":{\"$lte\":5}}},{\"a.b\":null}]}"));
    assertEquals(List.of("k1"), find(c, "{\"$and\":[{\"_id\":\"k1\"},{\"t\":{\"$all\":[\"y\",\"x\"]}}]}"));

    String sorted = "{\"$query\":{},\"$orderby\":{\"$fields\":[{\"path\":\"a.b\",\"order\":\"desc\"}]}}";
    assertEquals(List.of("k2", "k4", "k1", "k3"), find(c, sorted));
    assertEquals(List.of("k4", "k1"), keys(c.find().filter(db.createDocumentFromString(sorted)).skip(1).limit(2)));
    assertEquals(List.of("k3", "k2"), keys(((OracleOperationBuilderImpl) c.find().startKey("k3", false, true)).keyOrder(false).limit(2)));
    assertEquals(3L, c.find().filter(db.createDocumentFromString("{\"a.b\":{\"$type\":\"number\"}}")).count());
  }

  @Test
  void mergePatchAndProjection() throws Exception {
    OracleCollection c = coll("patch");
    c.insert(db.createDocumentFromString("p1", "{\"a\":{\"b\":1,\"c\":2},\"d\":3,\"e\":[1]}"));
    c.insert(db.createDocumentFromString("p2", "{\"a\":{\"b\":1}}"));
    assertTrue(c.find().key("p1").mergeOne(db.createDocumentFromString("{\"a\":{\"b\":null,\"x\":{\"y\":1}},\"d\":null,\"e\":{\"f\":2}}")));
    assertEquals("{\"a\":{\"c\":2,\"x\":{\"y\":1}},\"e\":{\"f\":2}}", c.find().key("p1").getOne().getContentAsString());
    assertFalse(c.find().key("p9").mergeOne(db.createDocumentFromString("{\"a\":1}")));
    // Of the two documents selected only one is changed by the patch
    assertEquals(1, ((OracleOperationBuilderImpl) c.find()).merge(db.createDocumentFromString("{\"a\":{\"b\":1}}")).getSuccessfulCount());
    OracleOperationBuilderImpl b = (OracleOperationBuilderImpl) c.find().key("p1");
    b.project(db.createDocumentFromString("{\"a.x\":1,\"_id\":0}"));
    assertEquals("{\"a\":{\"x\":{\"y\":1}}}", b.getOne().getContentAsString());
  }

  @Test
  void duplicateKeyAndAssignedKeys() throws Exception {
    OracleCollection c = coll("dup");
    String key = c.insertAndGet(db.createDocumentFromString("{\"v\":1}")).getKey();
    assertTrue(key.matches("[0-9a-f]{24}"));
    OracleException e = assertThrows(OracleException.class, () -> c.insert(db.createDocumentFromString(key, "{}")));
    assertEquals(-1, e.getErrorCode());
    assertEquals(1, ((SQLException) e.getCause()).getErrorCode());
  }

  @Test
  void rollbackUndoesStoreWrites() throws Exception {
    OracleCollection c = coll("tx");
    c.insert(db.createDocumentFromString("t1", "{\"v\":1}"));
    conn.setAutoCommit(false);
    try {
      c.find().key("t1").replaceOneAndGet(db.createDocumentFromString("{\"v\":2}"));
      Savepoint sp = conn.setSavepoint();
      c.insert(db.createDocumentFromString("t2", "{}"));
      c.find().key("t1").remove();
      conn.rollback(sp);
      assertEquals(List.of("t1"), keys(c.find()));
      assertEquals("{\"v\":2}", c.find().key("t1").getOne().getContentAsString());
      coll("tx2");
      conn.rollback();
      assertEquals("{\"v\":1}", c.find().key("t1").getOne().getContentAsString());
      assertNull(db.openCollection("tx2"));
    } finally {
      conn.setAutoCommit(true);
    }
  }
}
