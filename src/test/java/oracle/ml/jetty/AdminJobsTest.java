/*
 * Runs collection, database and index administration and diagnostic commands against a running
 * test server over the MongoDB wire protocol. Two driver clients are opened once, one signed in as
 * scott and one as admin, and each test uses the one whose rights it needs; the port is kept for a
 * raw socket. Refused commands are checked by error code through code(). The one legacy path
 * builds an OP_QUERY by hand, signs in with PLAIN and inserts into system.indexes.
 */
package oracle.ml.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.mongodb.MongoCommandException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;

import org.bson.BsonArray;
import org.bson.BsonBinary;
import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.Document;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.EncoderContext;
import org.bson.io.BasicOutputBuffer;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Collection, index and database administration and diagnostics through the running
 * server, with the MongoDB Java driver (and one legacy OP_QUERY client for insertIndex).
 */
class AdminJobsTest {
    static Server server;
    /**
     * The server's mongo.port, needed to open the raw socket in the legacy index test.
     */
    static int port;
    static MongoClient scott;
    static MongoClient admin;

    @BeforeAll
    static void start() throws Exception {
        Properties props = TestServer.settings();
        port = Integer.parseInt(props.getProperty("mongo.port"));
        server = TestServer.start(props);
        scott = TestServer.client(props, "scott");
        admin = TestServer.client(props, "admin");
    }

    @AfterAll
    static void stop() throws Exception {
        scott.close();
        admin.close();
        server.stop();
    }

    static int code(Runnable r) {
        // Fails the test unless the call throws MongoCommandException, and returns that
        // exception's error code for comparison.
        return assertThrows(MongoCommandException.class, r::run).getErrorCode();
    }

    @Test
    void createsListsAndDropsCollections() {
        MongoDatabase db = scott.getDatabase("scott");
        db.createCollection("adm_coll");
        assertTrue(db.listCollectionNames().into(new ArrayList<>()).contains("adm_coll"));
        Document listed = db.listCollections().filter(Filters.eq("name", "adm_coll")).first();
        // A listed collection reports its default index under the name _id_.
        assertEquals("_id_", listed.get("idIndex", Document.class).getString("name"));
        db.getCollection("adm_coll").drop();
        assertFalse(db.listCollectionNames().into(new ArrayList<>()).contains("adm_coll"));
        // a missing collection: "ns not found", which the driver's drop passes over
        assertEquals(26, code(() -> db.runCommand(new Document("drop", "adm_coll"))));
        db.getCollection("adm_coll").drop();
    }

    @Test
    void listsDatabasesAndDropsOne() {
        // a database made at run time is listed until it is dropped
        admin.getDatabase("adm_new").getCollection("c").insertOne(new Document());
        // containsAll checks only these three, so other databases may be listed too.
        assertTrue(admin.listDatabaseNames().into(new ArrayList<>()).containsAll(List.of("admin", "scott", "adm_new")));
        admin.getDatabase("adm_new").drop();
        assertFalse(admin.listDatabaseNames().into(new ArrayList<>()).contains("adm_new"));
        MongoDatabase db = admin.getDatabase("admin");
        db.getCollection("adm_a").insertOne(new Document("x", 1));
        db.getCollection("adm_b").insertMany(List.of(new Document("x", 2), new Document("x", 3)));
        // Counts after the inserts on the admin database: two collections, adm_a and adm_b, and 1
        // + 2 = 3 documents.
        Document stats = db.runCommand(new Document("dbStats", 1));
        assertEquals(2, stats.getInteger("collections"));
        assertEquals(3, stats.get("objects", Number.class).intValue());
        assertEquals("admin", db.runCommand(new Document("dropDatabase", 1)).getString("dropped"));
        // The lower-case command name is accepted as well, and no collections remain after the
        // drop.
        assertEquals(0, db.runCommand(new Document("dbstats", 1)).getInteger("collections"));
        // setParameter answers the value it replaced; the parameter takes effect
        Document p = new Document("setParameter", 1).append("unsupportedCommandError", true);
        db.runCommand(p);
        // The first call already set the parameter to true, so the second reports true as the
        // value it replaced.
        assertEquals(true, db.runCommand(p).getBoolean("was"));
        assertEquals(59, code(() -> db.runCommand(new Document("noSuchCommand", 1))));
    }

    @Test
    void createsListsAndDropsIndexes() throws Exception {
        MongoCollection<Document> coll = scott.getDatabase("scott").getCollection("adm_ix");
        coll.insertOne(new Document("a", 1).append("b", 2));
        // Without a name, the index is named from field and direction: a ascending gives a_1.
        assertEquals("a_1", coll.createIndex(Indexes.ascending("a")));
        coll.createIndex(Indexes.compoundIndex(Indexes.ascending("b"), Indexes.descending("a")),
            new IndexOptions().name("b_a").unique(true));
        // "up" is not a key direction, so index creation is refused.
        assertEquals(3010, code(() -> coll.createIndex(new Document("a", "up"))));
        // the legacy client's index creation: an insert into system.indexes
        try (Socket s = new Socket("127.0.0.1", port)) {
            // Signs this new connection in first; the PLAIN payload is an empty authorization id,
            // user and password separated by NUL bytes.
            BsonDocument login = new BsonDocument("saslStart", new BsonInt32(1))
                .append("mechanism", new BsonString("PLAIN"))
                .append("payload", new BsonBinary("\0scott\0tiger".getBytes()));
            assertTrue(legacy(s, "$external.$cmd", login).getBoolean("done").getValue());
            // The index document carries its full namespace, key and name, and the insert runs on
            // the same signed-in socket.
            BsonDocument index = BsonDocument.parse("{ns: 'scott.adm_ix', key: {c: 1}, name: 'c_1'}");
            legacy(s, "scott.$cmd", new BsonDocument("insert", new BsonString("system.indexes"))
                .append("documents", new BsonArray(List.of(index))));
        }
        List<String> names = new ArrayList<>();
        coll.listIndexes().forEach(d -> names.add(d.getString("name")));
        // Indexes are listed in creation order, with the legacy c_1 last.
        assertEquals(List.of("_id_", "a_1", "b_a", "c_1"), names);
        // Entry 2 is b_a, whose key keeps field order and shows the descending direction as -1.
        assertEquals(new Document("b", 1).append("a", -1), coll.listIndexes().into(new ArrayList<>()).get(2).get("key"));
        coll.dropIndex("a_1");
        // An index can also be dropped by its key pattern instead of its name.
        coll.dropIndex(new Document("b", 1).append("a", -1));
        // a_1 is already gone, so dropping it again by name fails.
        assertEquals(3018, code(() -> coll.dropIndex("a_1")));
        coll.dropIndexes();
        // dropIndexes removes every index but _id_, leaving one.
        assertEquals(1, coll.listIndexes().into(new ArrayList<>()).size());
    }

    /** Sends a command as a legacy OP_QUERY and answers the document of the OP_REPLY. */
    static BsonDocument legacy(Socket s, String ns, BsonDocument cmd) throws Exception {
        BasicOutputBuffer out = new BasicOutputBuffer();
        // Header ints in order: a length placeholder, request id 1, response id 0, opcode 2004 and
        // flags 0; like all BSON ints they are written little-endian.
        for (int i : new int[] {0, 1, 0, 2004, 0}) {
            out.writeInt32(i);
        }
        out.writeCString(ns);
        // After the namespace come the skip count 0 and the return count -1, then the command as
        // BSON.
        out.writeInt32(0);
        out.writeInt32(-1);
        new BsonDocumentCodec().encode(new BsonBinaryWriter(out), cmd, EncoderContext.builder().build());
        // Once the body is written, its total length overwrites the placeholder at offset 0.
        out.writeInt32(0, out.getPosition());
        s.getOutputStream().write(out.toByteArray());
        DataInputStream in = new DataInputStream(s.getInputStream());
        // DataInputStream reads big-endian, so the little-endian length is byte-swapped; it counts
        // its own 4 bytes, which are already read.
        byte[] reply = new byte[Integer.reverseBytes(in.readInt()) - 4];
        in.readFully(reply);
        // Skips 32 bytes: the 12 left of the message header plus the reply's flags (4), cursor id
        // (8), starting position (4) and document count (4), which puts the first returned
        // document at that offset.
        BsonDocument doc = new RawBsonDocument(reply, 32, reply.length - 32);
        // A reply without ok 1 fails the test and shows the reply as JSON.
        assertEquals(1.0, doc.getNumber("ok").doubleValue(), doc.toJson());
        return doc;
    }

    @Test
    void answersCollectionStatistics() {
        MongoDatabase db = scott.getDatabase("scott");
        MongoCollection<Document> coll = db.getCollection("adm_stats");
        coll.insertMany(List.of(new Document("a", 1), new Document("a", 2), new Document("a", "three")));
        coll.createIndex(Indexes.ascending("a"));
        Document stats = db.runCommand(new Document("collStats", "adm_stats"));
        assertEquals(3, stats.getInteger("count"));
        int size = stats.getInteger("size");
        assertTrue(size > 0);
        // avgObjSize is the integer quotient, so a size of 100 would give 33.
        assertEquals(size / 3, stats.getInteger("avgObjSize"));
        // Two indexes: the default _id_ and a_1.
        assertEquals(2, stats.getInteger("nindexes"));
        assertTrue(stats.get("indexSizes", Document.class).getInteger("a_1") > 0);
        // The lower-case collstats must answer an equal document.
        assertEquals(stats, db.runCommand(new Document("collstats", "adm_stats")));
        // dataSize takes the full database.collection namespace rather than a bare collection
        // name.
        Document data = db.runCommand(new Document("dataSize", "scott.adm_stats"));
        assertEquals(3, data.getInteger("numObjects"));
        assertEquals(26, code(() -> db.runCommand(new Document("collStats", "adm_none"))));
    }

    @Test
    void explainsWithoutRunning() {
        MongoDatabase db = scott.getDatabase("scott");
        MongoCollection<Document> coll = db.getCollection("adm_explain");
        coll.insertOne(new Document("a", 2));
        Document filter = new Document("a", 2);
        // The find's explain echoes the filter back as parsedQuery.
        assertEquals(filter, coll.find(filter).explain().get("queryPlanner", Document.class).get("parsedQuery"));
        Document update = new Document("q", filter).append("u", new Document("$set", new Document("a", 3)));
        // count, update and delete are each wrapped in an explain command; the delete's limit 0
        // would remove every match if it ran.
        List<Document> explained = List.of(new Document("count", "adm_explain").append("query", filter),
            new Document("update", "adm_explain").append("updates", List.of(update)),
            new Document("delete", "adm_explain").append("deletes", List.of(new Document("q", filter).append("limit", 0))));
        for (Document cmd : explained) {
            Document planner = db.runCommand(new Document("explain", cmd)).get("queryPlanner", Document.class);
            assertEquals("scott.adm_explain", planner.getString("namespace"));
            assertEquals(filter, planner.get("parsedQuery"));
            // The plan stage holds generated statement text, which must mention the collection.
            assertTrue(planner.get("winningPlan", Document.class).getString("stage").contains("adm_explain"));
        }
        // The document is still found once with a equal to 2, so neither the update nor the delete
        // ran.
        assertEquals(1, coll.find(filter).into(new ArrayList<>()).size());
    }

    @Test
    void validatesACollection() {
        MongoDatabase db = scott.getDatabase("scott");
        db.getCollection("adm_valid").insertMany(List.of(new Document("a", 1), new Document("a", 2)));
        Document result = db.runCommand(new Document("validate", "adm_valid"));
        assertEquals(true, result.getBoolean("valid"));
        // nrecords counts the two inserted documents.
        assertEquals(2, result.getInteger("nrecords"));
        assertEquals(26, code(() -> db.runCommand(new Document("validate", "adm_none"))));
    }

    @Test
    void refusesALoginWithoutTheRole() {
        // SCOTT is dbOwner of scott only: nothing on ADMIN's database
        MongoDatabase db = scott.getDatabase("admin");
        assertEquals(3052, code(() -> db.listCollectionNames().first()));
        assertEquals(3052, code(() -> db.createCollection("adm_no")));
        assertEquals(3052, code(() -> db.runCommand(new Document("dropDatabase", 1))));
        // setParameter is for root alone, even on the schema SCOTT owns
        assertEquals(3052, code(() -> scott.getDatabase("scott").runCommand(new Document("setParameter", 1)
            .append("unsupportedCommandError", true))));
    }
}
