/*
 * These tests start a Jetty-hosted server that speaks the MongoDB wire protocol and drive it
 * through the MongoDB Java driver. admin() sends each user-management command over its own PLAIN
 * connection on $external, signIn() opens connections as users of scott, and code() captures the
 * error code a refused command returns. All tests share one server and its port, which are set up
 * once in start(). Users and documents pile up across tests, so each test creates the users it
 * needs first and checks other users only by name.
 */
package oracle.ml.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import com.mongodb.MongoCommandException;
import com.mongodb.MongoSecurityException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import oracle.ml.MongoPrivilege;
import oracle.ml.MongoServer;

import org.bson.Document;
import org.bson.types.Binary;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Users, roles and the internal sign-in mechanisms: a DBA signed in with PLAIN on $external
 * manages the users of database scott, who sign in with SCRAM, MONGODB-CR or PLAIN.
 */
class UserJobsTest {
    /**
     * Passed as the mechanisms of createUser so that a user can also sign in with MONGODB-CR,
     * which the last two tests use.
     */
    static final List<String> ALL_MECHS = List.of("SCRAM-SHA-1", "SCRAM-SHA-256", "MONGODB-CR");
    static Server server;
    static String port;

    @BeforeAll
    static void start() throws Exception {
        // User management is on and every sign-in mode is allowed; the last test starts a second
        // server with both turned off to show the difference.
        server = start("true", "all");
        // The port the first connector actually bound, kept as text because it is only ever pasted
        // into connection strings.
        port = Integer.toString(((ServerConnector) server.getConnectors()[0]).getLocalPort());
        // Seeds scott.people with one document so that read-only users have something to find.
        admin(new Document("insert", "people").append("documents", List.of(new Document("name", "ann"))));
    }

    static Server start(String user, String mode) throws Exception {
        return TestServer.start(TestServer.settings("mongo.user", user, "mongo.auth.mode", mode));
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    static MongoClient client(String port, String credentials, String options) {
        return MongoClients.create("mongodb://" + credentials + "127.0.0.1:" + port + "/?" + options
            + "&retryWrites=false&serverSelectionTimeoutMS=5000");
    }

    /** A user of database scott signed in with a mechanism of the driver. */
    static MongoClient signIn(String user, String pwd, String mech) {
        return client(port, user + ":" + pwd + "@", "authMechanism=" + mech + "&authSource=scott");
    }

    static MongoCollection<Document> people(MongoClient client) {
        return client.getDatabase("scott").getCollection("people");
    }

    static Document admin(Document command) {
        // A fresh client is opened and closed per call, so no sign-in state carries from one admin
        // command to the next, and every command runs against database scott.
        try (MongoClient client = client(port, "admin:welcome1@", "authMechanism=PLAIN&authSource=$external")) {
            return client.getDatabase("scott").runCommand(command);
        }
    }

    /** Creates a user of database scott with one role; no mechanisms: those the client's version gets. */
    static void createUser(String user, String pwd, String role, List<String> mechs) {
        Document command = new Document("createUser", user).append("pwd", pwd).append("roles", List.of(role));
        // With mechs null the field is left out and the server picks the mechanisms.
        admin(mechs == null ? command : command.append("mechanisms", mechs));
    }

    static int code(Runnable r) {
        // Fails the test unless the action throws a MongoCommandException, and otherwise returns
        // the server's error code.
        return assertThrows(MongoCommandException.class, r::run).getErrorCode();
    }

    static String md5(String s) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        // Lowercase hex, the form the MONGODB-CR key is built from.
        return HexFormat.of().formatHex(digest);
    }

    @Test
    void createdUserSignsInWithScramAndHasItsRolesRights() {
        createUser("reader", "r1", "read", List.of("SCRAM-SHA-1", "SCRAM-SHA-256"));
        for (String mech : List.of("SCRAM-SHA-256", "SCRAM-SHA-1")) {
            try (MongoClient client = signIn("reader", "r1", mech)) {
                assertEquals("ann", people(client).find().first().getString("name"));
                // 3052 is the refusal for an action outside the user's roles: a write here, and a
                // read in another database on the next line.
                assertEquals(3052, code(() -> people(client).insertOne(new Document("name", "bob"))));
                assertEquals(3052, code(() -> client.getDatabase("admin").getCollection("x").find().first()));
            }
            try (MongoClient client = signIn("reader", "wrong", mech)) {
                // The driver signs in when it first connects, so a wrong password surfaces as a
                // security exception on the first operation.
                assertThrows(MongoSecurityException.class, () -> people(client).find().first());
            }
        }
        Document all = admin(new Document("usersInfo", 1));
        // Filtered to "reader" so users left by other tests do not change the result.
        assertEquals(List.of("reader"), all.getList("users", Document.class).stream()
            .map(u -> u.getString("user")).filter("reader"::equals).toList());
        Document one = admin(new Document("usersInfo", "reader").append("showPrivileges", true))
            .getList("users", Document.class).get(0);
        assertEquals(List.of(new Document("role", "read").append("db", "scott")),
            one.getList("roles", Document.class));
    }

    @Test
    void updateUserChangesThePassword() {
        createUser("changer", "old", "read", ALL_MECHS);
        admin(new Document("updateUser", "changer").append("pwd", "new"));
        try (MongoClient client = signIn("changer", "old", "SCRAM-SHA-256")) {
            assertThrows(MongoSecurityException.class, () -> people(client).find().first());
        }
        try (MongoClient client = signIn("changer", "new", "SCRAM-SHA-256")) {
            people(client).find().first();
        }
    }

    @Test
    void grantAndRevokeTakeEffectAfterInvalidateUserCache() {
        createUser("grantee", "g1", "read", ALL_MECHS);
        try (MongoClient client = signIn("grantee", "g1", "SCRAM-SHA-1")) {
            MongoCollection<Document> people = people(client);
            assertEquals(3052, code(() -> people.insertOne(new Document("name", "carl"))));
            admin(new Document("grantRolesToUser", "grantee").append("roles", List.of("readWrite")));
            // The grant is only asserted after the cache is invalidated, on the same open
            // connection.
            admin(new Document("invalidateUserCache", 1));
            people.insertOne(new Document("name", "carl"));
            admin(new Document("revokeRolesFromUser", "grantee").append("roles", List.of("readWrite")));
            admin(new Document("invalidateUserCache", 1));
            assertEquals(3052, code(() -> people.insertOne(new Document("name", "dora"))));
        }
    }

    @Test
    void dropUserAndDropAllUsersRemoveThem() {
        createUser("gone1", "x", "read", null);
        createUser("gone2", "x", "read", ALL_MECHS);
        // the driver's default mechanism: the one the hello reply lists for the user
        try (MongoClient client = client(port, "gone1:x@", "authSource=scott")) {
            people(client).find().first();
        }
        admin(new Document("dropUser", "gone1"));
        // n counts the users found; 0 means the dropped user is gone.
        assertEquals(0, admin(new Document("usersInfo", "gone1")).getInteger("n"));
        try (MongoClient client = client(port, "gone1:x@", "authSource=scott")) {
            assertThrows(MongoSecurityException.class, () -> people(client).find().first());
        }
        admin(new Document("dropAllUsersFromDatabase", 1));
        // Removes every user of scott, including those of other tests, which is why each test
        // creates its own users before use.
        assertEquals(0, admin(new Document("usersInfo", 1)).getInteger("n"));
    }

    @Test
    void mongodbCrAndPlainSignInWithRunCommandAndLogout() throws Exception {
        createUser("legacy", "l1", "read", ALL_MECHS);
        // No credentials, and one pooled connection, so authenticate, logout and saslStart change
        // the state that the commands after them run under.
        try (MongoClient client = client(port, "", "maxPoolSize=1")) {
            MongoDatabase scott = client.getDatabase("scott");
            MongoCollection<Document> people = people(client);
            assertEquals(3052, code(() -> people.find().first()));
            // Without sign-in even invalidateUserCache is refused.
            assertEquals(3052, code(() -> scott.runCommand(new Document("invalidateUserCache", 1))));
            String nonce = scott.runCommand(new Document("getnonce", 1)).getString("nonce");
            Document auth = new Document("authenticate", 1).append("user", "legacy").append("nonce", nonce);
            // 3051 is a failed sign-in; "00" is not a valid key.
            assertEquals(3051, code(() -> scott.runCommand(auth.append("key", "00"))));
            // A fresh nonce is fetched before the next attempts.
            nonce = scott.runCommand(new Document("getnonce", 1)).getString("nonce");
            // a key made with a nonce that the server did not issue is refused
            String own = md5("own" + "legacy" + md5("legacy:mongo:l1"));
            assertEquals(3051, code(() -> scott.runCommand(auth.append("nonce", "own").append("key", own))));
            // MONGODB-CR key: md5 of nonce + user + md5("user:mongo:password"), all in hex; here
            // the inner hash is of "legacy:mongo:l1".
            String key = md5(nonce + "legacy" + md5("legacy:mongo:l1"));
            scott.runCommand(auth.append("nonce", nonce).append("key", key));
            people.find().first();
            scott.runCommand(new Document("logout", 1));
            assertEquals(3052, code(() -> people.find().first()));
            // A second logout with nobody signed in gives 3053.
            assertEquals(3053, code(() -> scott.runCommand(new Document("logout", 1))));
            Document plain = new Document("saslStart", 1).append("mechanism", "PLAIN");
            // PLAIN payload: empty authorization id, NUL, user, NUL, password; "l2" is the wrong
            // password, so sign-in fails.
            plain.append("payload", new Binary("\0legacy\0l2".getBytes(StandardCharsets.UTF_8)));
            assertEquals(3051, code(() -> scott.runCommand(plain)));
            scott.runCommand(plain.append("payload", new Binary("\0legacy\0l1".getBytes(StandardCharsets.UTF_8))));
            people.find().first();
        }
    }

    @Test
    void refusesDuplicatesUnknownRolesAndDisabledUserManagement() throws Exception {
        createUser("twice", "t", "read", ALL_MECHS);
        // 3054 is a duplicate user, 3015 an unknown role, and 3055 a user that does not exist.
        assertEquals(3054, code(() -> createUser("twice", "t", "read", ALL_MECHS)));
        assertEquals(3015, code(() -> createUser("other", "t", "nosuch", ALL_MECHS)));
        assertEquals(3055, code(() -> admin(new Document("dropUser", "nobody"))));
        // the server's table keeps one privilege per user and database, not one per login
        MongoServer global = server.getConnectors()[0].getConnectionFactory(MongoConnectionFactory.class)
            .getTenants().getMongoTenant("localhost").getMongoServer();
        MongoPrivilege first = global.createPrivilege(new MongoPrivilege("scott", "twice"));
        // A second createPrivilege for the same database and user returns the entry already
        // stored.
        assertSame(first, global.createPrivilege(new MongoPrivilege("scott", "twice")));
        // a second server on the same database: internal sign-in only, no user management
        Server internal = start("false", "internal");
        String other = Integer.toString(((ServerConnector) internal.getConnectors()[0]).getLocalPort());
        try (MongoClient dba = client(other, "admin:welcome1@", "authMechanism=PLAIN&authSource=$external");
             MongoClient user = client(other, "twice:t@", "authMechanism=SCRAM-SHA-1&authSource=scott")) {
            // The PLAIN sign-in on $external is refused at connection time.
            assertThrows(MongoSecurityException.class,
                () -> dba.getDatabase("scott").runCommand(new Document("ping", 1)));
            // A user signed in with SCRAM still gets 3026 for a user-management command.
            assertEquals(3026, code(() -> user.getDatabase("scott").runCommand(new Document("usersInfo", 1))));
        }
        finally {
            // The second server is stopped even if an assertion fails.
            internal.stop();
        }
    }
}
