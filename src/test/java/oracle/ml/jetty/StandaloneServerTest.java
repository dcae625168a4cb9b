/*
 * Runs end-to-end checks against one server shared by every test. start() runs once before all
 * tests and adds a fresh HTTP port to the settings, which already carry a free Mongo port. It also
 * builds a connection-string template, and client() fills its %s slot with user:password. Each
 * test opens its own driver client in try-with-resources, so connections close even when an
 * assertion throws, and stop() shuts the server once after the last test. The tests share the
 * server's stored data, so the round-trip test deletes all three documents it inserts and then
 * checks that the collection is empty.
 */
package oracle.ml.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import com.mongodb.MongoSecurityException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import org.bson.Document;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the server from the shipped settings on free ports and talks to it with the MongoDB
 * Java driver, signed in with PLAIN on $external, and over HTTP.
 */
class StandaloneServerTest {
    static Server server;
    static Properties props;
    static String uri;

    @BeforeAll
    static void start() throws Exception {
        // TestServer.settings drops any shipped http.port and picks the Mongo port, so the HTTP
        // connector exists here only because this pair adds it back with its own free port.
        props = TestServer.settings("http.port", Integer.toString(TestServer.freePort()));
        server = TestServer.start(props);
        // The %s is left for client() to fill. serverSelectionTimeoutMS=5000 makes an unreachable
        // server fail a test after 5 seconds instead of the driver's default 30.
        uri = "mongodb://%s@127.0.0.1:" + props.getProperty("mongo.port")
            + "/?authMechanism=PLAIN&authSource=$external&retryWrites=false"
            + "&serverSelectionTimeoutMS=5000";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @Test
    void servesTheLandingPage() throws Exception {
        // The page is fetched without following redirects (the default HttpClient policy is
        // NEVER), so a redirect response would fail the 200 check.
        URI page = URI.create("http://127.0.0.1:" + props.getProperty("http.port") + "/_/landing?redirect=true");
        HttpResponse<String> response = HttpClient.newHttpClient()
            .send(HttpRequest.newBuilder(page).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("<html"));
    }

    static MongoClient client(String credentials) {
        // The credentials are inserted unescaped, so they must not contain characters the URI
        // reserves, such as @ or /; the first colon splits user from password.
        return MongoClients.create(String.format(uri, credentials));
    }

    @Test
    void signsInAndAnswersTheHandshake() {
        try (MongoClient client = client("scott:tiger")) {
            MongoDatabase db = client.getDatabase("scott");
            // ok is read as a Number so the check passes whether the server encodes it as an int
            // or a double.
            assertEquals(1.0, db.runCommand(new Document("ping", 1)).get("ok", Number.class).doubleValue());
            assertEquals(Boolean.TRUE, db.runCommand(new Document("hello", 1)).getBoolean("isWritablePrimary"));
            assertEquals("4.2.0", db.runCommand(new Document("buildInfo", 1)).getString("version"));
            Document status = db.runCommand(new Document("connectionStatus", 1));
            Document user = status.get("authInfo", Document.class).getList("authenticatedUsers", Document.class).get(0);
            // The case is normalized before comparing, so the check holds whether the server
            // reports the account as scott or SCOTT.
            assertEquals("SCOTT", user.getString("user").toUpperCase());
        }
    }

    @Test
    void refusesAWrongPassword() {
        try (MongoClient client = client("scott:wrong")) {
            // The driver connects lazily, so the failed PLAIN sign-in only surfaces when the first
            // command runs, and it surfaces as MongoSecurityException.
            assertThrows(MongoSecurityException.class,
                () -> client.getDatabase("scott").runCommand(new Document("ping", 1)));
        }
    }

    @Test
    void listsEveryRegisteredCommand() {
        try (MongoClient client = client("scott:tiger")) {
            Document commands = client.getDatabase("scott").runCommand(new Document("listCommands", 1))
                .get("commands", Document.class);
            List<String> expected = List.of("insert", "find", "update", "delete", "getMore", "killCursors",
                "findAndModify", "isMaster", "whatsmyuri", "buildInfo", "hostInfo", "ping", "getLastError",
                "listCommands", "resetError", "getPrevError", "serverStatus", "connectionStatus", "getLog",
                "hello", "getParameter", "getFreeMonitoringStatus", "getnonce", "authenticate", "logout",
                "saslStart", "saslContinue", "createUser", "updateUser", "dropUser", "grantRolesToUser",
                "revokeRolesFromUser", "dropAllUsersFromDatabase", "usersInfo", "invalidateUserCache",
                "create", "drop", "listCollections", "listDatabases", "listIndexes", "createIndexes",
                "dropIndexes", "insertIndex", "dataSize", "collStats", "renameCollection", "dbStats",
                "setParameter", "currentOp", "killOp", "collMod", "dropDatabase", "startSession",
                "endSessions", "refreshSessions", "killSessions", "killAllSessions",
                "killAllSessionsByPattern", "commitTransaction", "abortTransaction", "aggregate", "count",
                "distinct", "validate", "explain");
            // Comparing sorted sets ignores order, so the test fails only when the server lists a
            // command missing here or omits one listed here.
            assertEquals(new TreeSet<>(expected), new TreeSet<>(commands.keySet()));
        }
    }

    @Test
    void insertsFindsAndDeletes() {
        try (MongoClient client = client("scott:tiger")) {
            MongoCollection<Document> coll = client.getDatabase("scott").getCollection("roundtrip");
            coll.insertOne(new Document("name", "a").append("tags", List.of("x", "y")));
            coll.insertOne(new Document("name", "b").append("tags", List.of("y", "x")));
            coll.insertOne(new Document("name", "c"));
            // an array step in a dotted path
            assertEquals("b", coll.find(Filters.eq("tags.1", "x")).first().getString("name"));
            Object a = coll.find(Filters.eq("name", "a")).first().get("_id");
            Object c = coll.find(Filters.eq("name", "c")).first().get("_id");
            // Deletes a and c by _id, leaving only b.
            assertEquals(2, coll.deleteMany(Filters.in("_id", a, c)).getDeletedCount());
            // Equality on an array field matches any element, so y selects b, the one document
            // left.
            assertEquals(1, coll.deleteOne(Filters.eq("tags", "y")).getDeletedCount());
            assertEquals(0L, coll.estimatedDocumentCount());
        }
    }
}
