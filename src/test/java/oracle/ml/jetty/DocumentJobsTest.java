/*
 * Exercises the document commands of the Mongo port with the MongoDB Java driver. Most work is
 * signed in as SCOTT, and ADMIN is used where a DBA login or a second session is needed. One
 * server and both clients are started once in start and closed in stop, and each test builds its
 * own collection through people, so tests do not share documents. Results are compared as whole
 * documents or as lists of names, and unsorted finds are expected in insertion order. Raw
 * runCommand calls cover fields the driver's helpers hide, such as cursor ids, writeErrors and the
 * findAndModify reply.
 */
package oracle.ml.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.mongodb.MongoCommandException;
import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.PushOptions;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.driver.StandInDatabase;
import oracle.soda.rdbms.impl.OracleDatabaseImpl;

/**
 * Documents over the Mongo port: insert, find, getMore, killCursors, update, findAndModify,
 * delete, count and distinct, through the MongoDB Java driver signed in as tenant accounts.
 */
class DocumentJobsTest {
    static Properties props;
    static Server server;
    static MongoClient scott;
    static MongoClient admin;
    static MongoDatabase db;

    @BeforeAll
    static void start() throws Exception {
        props = TestServer.settings();
        server = TestServer.start(props);
        scott = TestServer.client(props, "SCOTT");
        admin = TestServer.client(props, "ADMIN");
        db = scott.getDatabase("scott");
    }

    @AfterAll
    static void stop() throws Exception {
        scott.close();
        admin.close();
        server.stop();
    }

    /** people: a(30, city X), b(40, city Y), c(50), d(no age) */
    static MongoCollection<Document> people(String name) {
        // Four documents with three kinds of key: the string "a", the integer 2, an ObjectId, and
        // for d no _id at all. Calling this twice with one name makes the insert of "a" collide.
        MongoCollection<Document> c = db.getCollection(name);
        c.insertOne(new Document("_id", "a").append("name", "a").append("age", 30).append("addr", new Document("city", "X")));
        c.insertMany(List.of(new Document("_id", 2).append("name", "b").append("age", 40).append("addr", new Document("city", "Y")),
            new Document("_id", new ObjectId()).append("name", "c").append("age", 50), new Document("name", "d")));
        return c;
    }

    /**
     * Collects the name field of each document in iteration order; a document without a name adds
     * null.
     */
    static List<Object> names(Iterable<Document> docs) {
        List<Object> names = new ArrayList<>();
        docs.forEach(d -> names.add(d.get("name")));
        return names;
    }

    @Test
    void inserts() {
        MongoCollection<Document> c = people("inserts");
        // d was inserted without _id, so its key must come back as an ObjectId.
        assertTrue(c.find(Filters.eq("name", "d")).first().get("_id") instanceof ObjectId);
        assertEquals("b", c.find(Filters.eq("_id", 2)).first().getString("name"));
        // Reinserting _id "a" must fail with the duplicate key code 11000.
        assertEquals(11000, assertThrows(MongoWriteException.class, () -> c.insertOne(new Document("_id", "a"))).getCode());
        // a new database: made for a DBA login, refused to another
        MongoCollection<Document> fresh = admin.getDatabase("docsnew").getCollection("c");
        // ADMIN can write into a database that does not exist yet; SCOTT's insert into another new
        // one is refused.
        fresh.insertOne(new Document("x", 1));
        assertEquals(1, fresh.find().first().getInteger("x"));
        assertThrows(MongoCommandException.class, () -> scott.getDatabase("docsnew2").getCollection("c").insertOne(new Document()));
    }

    @Test
    void finds() {
        MongoCollection<Document> c = people("finds");
        // Worked: the ages are 30, 40, 50 and none, so gt 35 gives b and c, while the range from
        // 40 to below 50 further down gives b alone.
        assertEquals(List.of("b", "c"), names(c.find(Filters.gt("age", 35))));
        assertEquals(List.of("a", "c"), names(c.find(Filters.in("name", "a", "c"))));
        assertEquals(List.of("a", "d"), names(c.find(Filters.or(Filters.eq("name", "a"), Filters.exists("age", false)))));
        assertEquals(List.of("b"), names(c.find(Filters.and(Filters.gte("age", 40), Filters.lt("age", 50)))));
        assertEquals(List.of("b", "c"), names(c.find(Filters.regex("name", "^[bc]"))));
        assertEquals(List.of("b"), names(c.find(Filters.eq("addr.city", "Y"))));
        // The documents with an age, sorted descending, are c, b, a; skip 1 and limit 2 leave b
        // and a, each projected to its name.
        assertEquals(List.of(new Document("name", "b"), new Document("name", "a")), c.find(Filters.exists("age"))
            .projection(Projections.fields(Projections.include("name"), Projections.excludeId()))
            .sort(Sorts.descending("age")).skip(1).limit(2).into(new ArrayList<>()));
        assertEquals("a", c.find(Filters.eq("_id", "a")).first().getString("name"));
        // The _id match has one document, so skipping one leaves none.
        assertEquals(List.of(), names(c.find(Filters.eq("_id", "a")).skip(1)));
        // A collection that was never made reads as empty rather than failing.
        assertEquals(List.of(), db.getCollection("nosuch").find().into(new ArrayList<>()));
    }

    @Test
    void cursors() {
        MongoCollection<Document> c = people("cursors");
        // Four documents with batch size 3 need one getMore, and into must still gather all four.
        assertEquals(4, c.find().batchSize(3).into(new ArrayList<>()).size());
        // The raw find exposes the cursor id in cursor.id; a getMore on it with batch size 3 gets
        // the one document left.
        Document first = db.runCommand(new Document("find", "cursors").append("batchSize", 3)).get("cursor", Document.class);
        long id = first.getLong("id");
        Document more = db.runCommand(new Document("getMore", id).append("collection", "cursors").append("batchSize", 3));
        assertEquals(1, more.get("cursor", Document.class).getList("nextBatch", Document.class).size());
        // A second cursor with batch size 1 keeps three documents open for the checks that follow.
        Document second = db.runCommand(new Document("find", "cursors").append("batchSize", 1)).get("cursor", Document.class);
        long other = second.getLong("id");
        // only for its collection, and only in its session
        assertThrows(MongoCommandException.class, () -> db.runCommand(new Document("getMore", other).append("collection", "finds")));
        // The same cursor asked for through ADMIN's connection, on the right database and
        // collection, is reported as not found with 3006.
        assertEquals(3006, assertThrows(MongoCommandException.class, () -> admin.getDatabase("scott")
            .runCommand(new Document("getMore", other).append("collection", "cursors"))).getCode());
        // killCursors lists the killed id, and a getMore afterwards gets the same 3006 as the
        // foreign session.
        Document killed = db.runCommand(new Document("killCursors", "cursors").append("cursors", List.of(other)));
        assertEquals(List.of(other), killed.getList("cursorsKilled", Long.class));
        MongoCommandException gone = assertThrows(MongoCommandException.class,
            () -> db.runCommand(new Document("getMore", other).append("collection", "cursors")));
        assertEquals(3006, gone.getCode());
    }

    @Test
    void updates() {
        MongoCollection<Document> c = people("updates");
        // After this a has age 31, no addr, n 2 because $inc starts an absent field at 0, tags [t]
        // and sub.list [1, 2].
        c.updateOne(Filters.eq("name", "a"), Updates.combine(Updates.set("age", 31), Updates.unset("addr"),
            Updates.inc("n", 2), Updates.push("tags", "t"), Updates.set("sub.list", List.of(1, 2))));
        // the positional $ takes the filter's condition on the dotted path before it
        c.updateOne(Filters.and(Filters.eq("_id", "a"), Filters.eq("sub.list", 2)), Updates.set("sub.list.$", 20));
        // The $ picked index 1, where sub.list held 2, so the list became [1, 20].
        assertEquals(new Document("_id", "a").append("name", "a").append("age", 31).append("n", 2).append("tags", List.of("t"))
            .append("sub", new Document("list", List.of(1, 20))), c.find(Filters.eq("_id", "a")).first());
        // The filter matches b at 40 and c at 50, which become 41 and 51.
        assertEquals(2, c.updateMany(Filters.gt("age", 35), Updates.inc("age", 1)).getModifiedCount());
        // $set and $unset alone go as a merge patch, by key or by filter
        c.updateOne(Filters.eq("_id", 2), Updates.combine(Updates.set("addr.zip", "1"), Updates.unset("age")));
        // The merge patch kept addr.city beside the new zip and removed age.
        assertEquals(new Document("_id", 2).append("name", "b").append("addr", new Document("city", "Y").append("zip", "1")),
            c.find(Filters.eq("_id", 2)).first());
        // Only b now has addr.zip, so a, c and d each get old: true.
        assertEquals(3, c.updateMany(Filters.exists("addr.zip", false), Updates.set("old", true)).getModifiedCount());
        c.replaceOne(Filters.eq("_id", 2), new Document("name", "bb"));
        // A replacement keeps the matched _id 2 and drops every other field.
        assertEquals(new Document("_id", 2).append("name", "bb"), c.find(Filters.eq("_id", 2)).first());
        assertEquals(0, c.replaceOne(Filters.eq("_id", "none"), new Document("name", "x")).getMatchedCount());
        // a multi upsert whose filter matches inserts nothing, even where the documents stay as they are
        c.updateMany(Filters.eq("name", "bb"), Updates.set("name", "bb"), new UpdateOptions().upsert(true));
        // Still exactly one document is named bb.
        assertEquals(List.of("bb"), names(c.find(Filters.eq("name", "bb"))));
        // $max compares documents field by field; a negative $slice keeps the last elements
        c.updateOne(Filters.eq("_id", "a"), Updates.combine(Updates.max("sub", new Document("list", List.of(1, 30))),
            Updates.pushEach("tags", List.of("u", "v"), new PushOptions().slice(-2))));
        // Worked: sub {list: [1, 20]} against {list: [1, 30]} differs first at 20 and 30, so the
        // given value wins; tags [t] plus u and v is [t, u, v], sliced to its last two.
        Document a = c.find(Filters.eq("_id", "a")).first();
        assertEquals(List.of(1, 30), a.get("sub", Document.class).getList("list", Integer.class));
        assertEquals(List.of("u", "v"), a.getList("tags", String.class));
        // An upsert whose filter fixes _id reports that value, here the string u1, as the upserted
        // id.
        assertEquals(new BsonString("u1"), c.updateOne(Filters.eq("_id", "u1"), Updates.set("q", 1),
            new UpdateOptions().upsert(true)).getUpsertedId());
        // Without an _id in the filter a new ObjectId is made, and the reported one must be the
        // one stored.
        Object upserted = c.updateOne(Filters.eq("name", "z"), Updates.set("q", 2), new UpdateOptions().upsert(true))
            .getUpsertedId().asObjectId().getValue();
        assertEquals(upserted, c.find(Filters.eq("name", "z")).first().get("_id"));
        // invalid update documents: an unknown operator, operators mixed with fields, a new _id
        assertEquals(3009, assertThrows(MongoWriteException.class,
            () -> c.updateOne(Filters.eq("_id", "a"), new Document("$bogus", new Document("x", 1)))).getCode());
        // The mixed update is sent raw because the command itself succeeds and the error appears
        // only in writeErrors, with the same 3009.
        Document mixed = db.runCommand(new Document("update", "updates").append("updates", List.of(
            new Document("q", new Document()).append("u", new Document("$set", new Document("x", 1)).append("y", 2)))));
        assertEquals(3009, mixed.getList("writeErrors", Document.class).get(0).getInteger("code"));
        // Changing the _id of an existing document is refused as a write error.
        assertThrows(MongoWriteException.class, () -> c.updateOne(Filters.eq("_id", "a"), Updates.set("_id", "b")));
    }

    @Test
    void findAndModify() {
        MongoCollection<Document> c = people("famodify");
        // By default the document before the change comes back, so 30 is returned and a is stored
        // as 31; with AFTER the next increment returns 32.
        assertEquals(30, c.findOneAndUpdate(Filters.eq("name", "a"), Updates.inc("age", 1)).getInteger("age"));
        assertEquals(32, c.findOneAndUpdate(Filters.eq("name", "a"), Updates.inc("age", 1),
            new FindOneAndUpdateOptions().returnDocument(ReturnDocument.AFTER)).getInteger("age"));
        // Nothing has _id 10, so the upsert inserts the filter's _id with the $set field and
        // returns the new document.
        assertEquals(new Document("_id", 10).append("q", 1), c.findOneAndUpdate(Filters.eq("_id", 10),
            Updates.set("q", 1), new FindOneAndUpdateOptions().upsert(true).returnDocument(ReturnDocument.AFTER)));
        assertEquals(1, c.find(Filters.eq("_id", 10)).first().getInteger("q"));
        // The projection shapes the returned document, the one before the update, down to its
        // name.
        assertEquals(new Document("name", "b"), c.findOneAndUpdate(Filters.eq("_id", 2), Updates.set("q", 2),
            new FindOneAndUpdateOptions().projection(new Document("name", true).append("_id", false))));
        // an upsert without a query inserts the update's fields; a replacement's own _id is reported
        assertEquals(1, db.runCommand(new Document("findAndModify", "famnew").append("update", Updates.set("q", 1))
            .append("upsert", true).append("new", true)).get("value", Document.class).getInteger("q"));
        // The update here is a replacement carrying its own _id, and lastErrorObject.upserted
        // reports "own" rather than a generated key.
        assertEquals("own", db.runCommand(new Document("findAndModify", "famodify").append("query", new Document("name", "w"))
            .append("update", new Document("_id", "own").append("name", "w")).append("upsert", true))
            .get("lastErrorObject", Document.class).getString("upserted"));
        // d is the only document without age, so it is the one deleted and returned.
        assertEquals("d", c.findOneAndDelete(Filters.exists("age", false)).getString("name"));
        assertNull(c.find(Filters.eq("name", "d")).first());
        // remove combined with upsert is refused as a command error.
        assertThrows(MongoCommandException.class, () -> db.runCommand(new Document("findAndModify", "famodify")
            .append("query", new Document()).append("remove", true).append("upsert", true)));
    }

    @Test
    void deletes() {
        MongoCollection<Document> c = people("deletes");
        // Worked: deleteOne removes a; b and c both have age, so deleteOne removes one of them and
        // deleteMany the other, leaving only d.
        assertEquals(1, c.deleteOne(Filters.eq("_id", "a")).getDeletedCount());
        assertEquals(1, c.deleteOne(Filters.exists("age")).getDeletedCount());
        assertEquals(1, c.deleteMany(Filters.exists("age")).getDeletedCount());
        assertEquals(List.of("d"), names(c.find()));
    }

    @Test
    void countsAndDistinct() {
        MongoCollection<Document> c = people("counts");
        // The count command takes its query raw; age at least 40 matches b and c.
        assertEquals(2, db.runCommand(new Document("count", "counts").append("query",
            new Document("age", new Document("$gte", 40)))).getInteger("n"));
        // All four people documents are counted.
        assertEquals(4L, c.estimatedDocumentCount());
        // Only a has age below 40, so its city X is the only distinct value.
        assertEquals(List.of("X"), c.distinct("addr.city", Filters.lt("age", 40), String.class).into(new ArrayList<>()));
    }

    /** int, double, date, UUID, nested document, array; ObjectId key */
    static final String VALUES = "{_id: {$oid: '6b1d4b8d2966eaef308fe16c'}, i: 1, d: 1.5, date: {$date: 1700000000000},"
        + " uuid: {$binary: {base64: 'SMTFtgIzRrCbh1k0TxPfbQ==', subType: '04'}}, doc: {x: 1}, arr: [1, 'a', true]";

    /**
     * Parses the JSON, inserts a clone and reads it back by _id, expecting a document equal to the
     * parsed one, types included. VALUES lacks its closing brace, so each caller appends fields
     * and closes it.
     */
    static void roundTrip(String coll, String json) {
        BsonDocument doc = BsonDocument.parse(json);
        MongoCollection<BsonDocument> c = db.getCollection(coll, BsonDocument.class);
        c.insertOne(doc.clone());
        assertEquals(doc, c.find(Filters.eq("_id", doc.get("_id"))).first());
    }

    @Test
    void valuesComeBackInBinaryCollections() {
        // Binary collections are also checked for long, decimal, ObjectId and generic binary
        // values.
        roundTrip("binvalues", VALUES + ", l: {$numberLong: '2'}, dec: {$numberDecimal: '1.25'},"
            + " oid: {$oid: '6b1d4b8d2966eaef308fe16d'}, bin: {$binary: {base64: 'AQID', subType: '00'}}}");
    }

    /** A collection of JSON text, made by another client of the store (the port makes binary ones). */
    @Test
    void valuesComeBackInTextCollections() throws Exception {
        // The collection is made over JDBC as SCOTT, outside the port, with key column ID and
        // content column DATA of SQL type BLOB; the connection is closed before the round trip.
        try (OracleConnection conn = StandInDatabase.connect(props.getProperty("db.url"), "SCOTT",
                props.getProperty("db.account.SCOTT.password"), new Properties())) {
            new OracleDatabaseImpl(conn, null, null, null, true).createCollection("textvalues",
                "{\"keyColumn\":{\"name\":\"ID\"},\"contentColumn\":{\"name\":\"DATA\",\"sqlType\":\"BLOB\"}}", "NEW");
        }
        // The text collection gets VALUES closed as it is, without the extra types.
        roundTrip("textvalues", VALUES + "}");
    }
}
