/*
 * Checks sessions, transactions, limits and shutdown of the Mongo port through the MongoDB Java
 * driver. The shared server from start has transaction, cursor, tenant and operation timeouts of
 * 1000 ms each, and it writes an access log to a temporary file. The tests therefore wait a few
 * seconds with Thread.sleep for the server's monitors to act. Tests needing other settings start
 * their own server and stop it in a finally block, or, for the external tenant, build a Jetty
 * server by hand around a MongoConnectionFactory. Errors are checked by code through the code
 * helper, which expects a MongoCommandException.
 */
package oracle.ml.jetty;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Function;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCommandException;
import com.mongodb.MongoTimeoutException;
import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import com.mongodb.event.CommandListener;
import com.mongodb.event.CommandStartedEvent;

import oracle.jdbc.driver.StandInDatabase;
import oracle.ml.MongoMemoryMonitor;
import oracle.ml.MongoMessage;
import oracle.ml.MongoServer;

import org.bson.BsonBinary;
import org.bson.Document;
import org.bson.RawBsonDocument;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sessions, transactions, the expiry of transactions, cursors and tenants, the access log, tenant
 * limits and shutdown, through the MongoDB Java driver against servers with the smallest timeouts.
 */
class SessionJobsTest {
    static Server server;
    static String uri;
    static File accessLog;

    @BeforeAll
    static void start() throws Exception {
        // The temporary file is handed to the server as mongo.access.log and read back in the
        // access log test.
        accessLog = File.createTempFile("access", ".log");
        Properties props = TestServer.settings("mongo.transaction.timeout", "1000", "mongo.cursor.timeout", "1000",
            "mongo.tenant.timeout", "1000", "mongo.op.timeout", "1000", "mongo.access.log", accessLog.getPath());
        server = TestServer.start(props);
        // The shared URI waits up to 5000 ms for server selection.
        uri = uri(props, 5000);
    }

    /** Signs in as SCOTT with the password of the settings. */
    static String uri(Properties props, int selectionTimeout) {
        // PLAIN against $external carries the password of the settings; the selection timeout
        // bounds how long the driver waits for a server that refuses its connections.
        return "mongodb://scott:" + props.getProperty("db.account.SCOTT.password") + "@127.0.0.1:"
            + props.getProperty("mongo.port") + "/?authMechanism=PLAIN&authSource=$external"
            + "&retryWrites=false&serverSelectionTimeoutMS=" + selectionTimeout;
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    static Document command(String name, Object value, Document fields) {
        // The command name goes in first, because a MongoDB command document is named by its first
        // key, so the other fields are added after it.
        Document command = new Document(name, value);
        command.putAll(fields);
        return command;
    }

    static int code(Runnable command) {
        // Runs the command, fails the test unless it throws a MongoCommandException, and returns
        // that exception's error code.
        return assertThrows(MongoCommandException.class, command::run).getErrorCode();
    }

    @Test
    void transactionCommitsAndAborts() {
        // The second client reads the same collection outside the session, showing what other
        // connections see.
        try (MongoClient client = MongoClients.create(uri); MongoClient other = MongoClients.create(uri)) {
            MongoCollection<Document> coll = client.getDatabase("scott").getCollection("txn");
            MongoCollection<Document> seen = other.getDatabase("scott").getCollection("txn");
            coll.insertOne(new Document("_id", "a").append("n", 1));
            try (ClientSession session = client.startSession()) {
                session.startTransaction();
                coll.insertOne(session, new Document("_id", "b"));
                coll.updateOne(session, Filters.eq("_id", "a"), Updates.set("n", 2));
                // Inside the session the uncommitted update is visible, while the other client
                // still sees n 1 and no b.
                assertEquals(2, coll.find(session, Filters.eq("_id", "a")).first().getInteger("n"));
                assertNull(seen.find(Filters.eq("_id", "b")).first());
                assertEquals(1, seen.find(Filters.eq("_id", "a")).first().getInteger("n"));
                session.commitTransaction();
                // After the commit the other client sees n 2.
                assertEquals(2, seen.find(Filters.eq("_id", "a")).first().getInteger("n"));
                session.startTransaction();
                coll.insertOne(session, new Document("_id", "c"));
                coll.deleteOne(session, Filters.eq("_id", "b"));
                // a transaction stays in its database
                assertEquals(MongoMessage.RR_TRANSACTION_ERROR.getKey(), code(() -> client.getDatabase("admin")
                    .getCollection("x").insertOne(session, new Document())));
                // Aborting undoes both the insert of c and the delete of b.
                session.abortTransaction();
            }
            // Hence only a and b are left.
            assertEquals(List.of("a", "b"), seen.distinct("_id", String.class).into(new ArrayList<>()));
        }
    }

    @Test
    void sessionCommandsAndTheirErrors() {
        try (MongoClient client = MongoClients.create(uri)) {
            MongoDatabase db = client.getDatabase("scott");
            Document started = db.runCommand(new Document("startSession", 1));
            // startSession reports a timeout of 30 minutes and the id of the new session, which
            // the following commands take.
            assertEquals(30, started.getInteger("timeoutMinutes"));
            Document id = started.get("id", Document.class);
            // Each of these commands is sent with the session id and must succeed.
            for (String cmd : List.of("refreshSessions", "killSessions", "endSessions")) {
                db.runCommand(new Document(cmd, List.of(id)));
            }
            db.runCommand(new Document("killAllSessions", List.of(new Document("user", "scott").append("db", "scott"))));
            db.runCommand(new Document("killAllSessionsByPattern", List.of(new Document("lsid", id))));
            // A pattern by uid is refused as not implemented, while the pattern by lsid above is
            // served.
            assertEquals(MongoMessage.RR_NOT_IMPLEMENTED.getKey(), code(() -> db.runCommand(new Document(
                "killAllSessionsByPattern", List.of(new Document("uid", new BsonBinary(new byte[32])))))));
            // a transaction number without autocommit false; then, of a transaction never started,
            // commit and any command fail and abort passes
            Document txn = new Document("lsid", id).append("txnNumber", 7L);
            // Without autocommit false the transaction fields give code 20.
            assertEquals(20, code(() -> db.runCommand(command("find", "txn", txn))));
            txn.append("autocommit", false);
            int txnError = MongoMessage.RR_TRANSACTION_ERROR.getKey();
            assertEquals(txnError, code(() -> db.runCommand(command("commitTransaction", 1, txn))));
            // abortTransaction with that same transaction number succeeds.
            db.runCommand(command("abortTransaction", 1, txn));
            assertEquals(txnError, code(() -> db.runCommand(command("find", "txn", txn))));
        }
    }

    /** A find whose regular expression backtracks: about 0.4 s per document here. */
    static void slowFind(MongoClient client, String name, int documents) {
        // Each document is 22 letters a with no x, so the expression never matches and backtracks
        // through every document; first() has to scan them all.
        MongoCollection<Document> coll = client.getDatabase("scott").getCollection(name);
        for (int i = 0; i < documents; i++) {
            coll.insertOne(new Document("s", "a".repeat(22)));
        }
        coll.find(Filters.regex("s", "(.*a){11}x")).first();
    }

    /** The cancelled find is sent once: the driver, which retries reads, doesn't take it for retryable. */
    @Test
    void requestMonitorCancelsALongOperation() {
        // Records every command the driver starts, from whichever thread runs it, hence the
        // copy-on-write list.
        List<String> sent = new CopyOnWriteArrayList<>();
        CommandListener listener = new CommandListener() {
            @Override
            public void commandStarted(CommandStartedEvent event) {
                sent.add(event.getCommandName());
            }
        };
        try (MongoClient client = MongoClients.create(MongoClientSettings.builder()
                .applyConnectionString(new ConnectionString(uri)).addCommandListener(listener).build())) {
            // Worked: 30 documents at about 0.4 s each would take some 12 s, well over the 1000 ms
            // mongo.op.timeout, so the server cancels the find.
            MongoCommandException e = assertThrows(MongoCommandException.class, () -> slowFind(client, "slow", 30));
            assertTrue(e.getErrorMessage().contains("cancelled"), e.getErrorMessage());
        }
        // The inserts are recorded too, so only the find commands are counted.
        assertEquals(1, sent.stream().filter("find"::equals).count());
    }

    @Test
    void monitorsEndAnExpiredTransactionAndAnIdleCursor() throws Exception {
        try (MongoClient client = MongoClients.create(uri)) {
            MongoCollection<Document> coll = client.getDatabase("scott").getCollection("expiry");
            // Three documents with batch size 2: the two next calls drain the first batch and
            // leave the cursor open on the server with one document.
            coll.insertMany(List.of(new Document(), new Document(), new Document()));
            MongoCursor<Document> idle = coll.find().batchSize(2).iterator();
            idle.next();
            idle.next();
            try (ClientSession session = client.startSession()) {
                session.startTransaction();
                coll.insertOne(session, new Document("_id", "x"));
                // 3.5 s is more than the 1000 ms transaction and cursor timeouts, leaving the
                // monitors time to act.
                Thread.sleep(3500);
                // rolled back by the monitor: the key is free again
                coll.insertOne(new Document("_id", "x"));
                // The server has already ended the transaction, so its commit fails.
                assertThrows(MongoCommandException.class, session::commitTransaction);
            }
            // The third next needs a getMore on the expired cursor.
            assertEquals(MongoMessage.RR_CURSOR_NOT_FOUND.getKey(), code(idle::next));
        }
    }

    /** mongo.cursor.incomplete: the rows past the first batch are refused, not lost; the cursor,
        without a database cursor then, still expires. mongo.op.timeout 0: nothing is cancelled. */
    @Test
    void incompleteCursorsAndNoOperationTimeout() throws Exception {
        // The test starts a server of its own and stops it in the finally block.
        Properties props = TestServer.settings("mongo.cursor.incomplete", "true", "mongo.cursor.timeout", "1000",
            "mongo.op.timeout", "0");
        Server incomplete = TestServer.start(props);
        try (MongoClient client = MongoClients.create(uri(props, 5000))) {
            MongoCollection<Document> coll = client.getDatabase("scott").getCollection("incomplete");
            coll.insertMany(List.of(new Document(), new Document(), new Document()));
            MongoCursor<Document> cursor = coll.find().batchSize(2).iterator();
            cursor.next();
            cursor.next();
            // The third document is past the first batch, so the getMore is refused with a message
            // about the cursor being incomplete.
            assertTrue(assertThrows(MongoCommandException.class, cursor::next).getErrorMessage()
                .contains("incomplete"));
            // The first connector's factory holds the tenants; only SCOTT has signed in, so the
            // first tenant is the one holding the cursor.
            MongoServer tenant = incomplete.getConnectors()[0].getConnectionFactory(MongoConnectionFactory.class)
                .getTenants().getTenants().iterator().next().getMongoServer();
            assertEquals(1, tenant.getCursorCount());
            // 3 s is past the 1000 ms cursor timeout, so the monitor removes the cursor.
            Thread.sleep(3000);
            assertEquals(0, tenant.getCursorCount());
            // Three documents at about 0.4 s each run past 1000 ms, which a nonzero timeout would
            // cancel; with 0 the find completes.
            slowFind(client, "uncancelled", 3);
        } finally {
            incomplete.stop();
        }
    }

    @Test
    void accessLogHasOneJsonEntryPerRequestAndIdleTenantIsDropped() throws Exception {
        try (MongoClient client = MongoClients.create(uri)) {
            // Two identical commands must give two separate entries.
            client.getDatabase("scott").runCommand(new Document("buildInfo", 1));
            client.getDatabase("scott").runCommand(new Document("buildInfo", 1));
        }
        // 2.5 s is past the 1000 ms tenant timeout once the client above has closed its
        // connections.
        Thread.sleep(2500);
        List<String> kinds = new ArrayList<>();
        for (String line : Files.readAllLines(accessLog.toPath())) {
            JsonObject entry = Json.createReader(new StringReader(line)).readObject();
            // Command entries carry cmd, and connection events carry con instead.
            kinds.add(entry.containsKey("cmd") ? entry.getString("cmd") : entry.getString("con"));
        }
        assertEquals(2, kinds.stream().filter("buildInfo"::equals).count());
        // Besides the commands, the log must hold the connection's opening and closing, the
        // handshake and the sign-in.
        assertTrue(kinds.containsAll(List.of("OPEN", "isMaster", "saslStart", "CLOSE")), kinds.toString());
        // no connection for longer than mongo.tenant.timeout (a connected one is kept: see expiry)
        assertTrue(server.getConnectors()[0].getConnectionFactory(MongoConnectionFactory.class).getTenants()
            .getTenants().isEmpty());
    }

    @Test
    void memoryMonitorWatchesTheHeap() {
        // the factory starts it on VMs named HotSpot only: on others it is started here
        new MongoMemoryMonitor();
        // Takes the first heap pool that supports usage thresholds and expects a positive
        // collection usage threshold on it.
        MemoryPoolMXBean pool = ManagementFactory.getMemoryPoolMXBeans().stream()
            .filter(p -> p.getType() == MemoryType.HEAP && p.isUsageThresholdSupported()).findFirst().get();
        assertTrue(pool.getCollectionUsageThreshold() > 0);
    }

    @Test
    void externalTenantIsServedWithinItsLimits() throws Exception {
        Properties props = TestServer.settings();
        // the functions an embedding host hands in: connections, accounts, sign-in, limits
        Function<String, String> password = user -> props.getProperty("db.account." + user.toUpperCase() + ".password");
        // Each function takes the host first; the supplier opens a JDBC connection as the given
        // user with the password from the settings, wrapping SQLException because a Function
        // cannot throw it.
        Function<String, Function<String, Connection>> supplier = host -> user -> {
            try {
                return StandInDatabase.connect(props.getProperty("db.url"), user, password.apply(user), new Properties());
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        };
        // Sign-in succeeds when the password equals the one in the settings for that user.
        Function<String, BiFunction<String, char[], Boolean>> authenticator = host -> (user, pw) ->
            new String(pw).equals(password.apply(user));
        // Only SCOTT is listed, whatever the host.
        Function<String, Iterable<String>> enumerator = host -> List.of("SCOTT");
        Server external = new Server();
        external.setHandler(new DefaultHandler());
        ServerConnector connector = new ServerConnector(external);
        // The default factories are removed so that only the Mongo factory serves the port, and it
        // is made the default protocol below.
        connector.clearConnectionFactories();
        connector.setHost("127.0.0.1");
        connector.setPort(Integer.parseInt(props.getProperty("mongo.port")));
        // The JSON settings give host localhost at most 2 connections and a REQUEST_RATE of 10;
        // setHostname below selects these limits.
        MongoConnectionFactory mongo = new MongoConnectionFactory(props, new MongoExternalTenantManager(Map.of(
            "supplier", supplier, "authenticator", authenticator, "enumerator", enumerator, "settings",
            new MongoExternalTenantManager.JsonSettings("{\"localhost\":{\"MAX_CONNECTIONS\":2,\"REQUEST_RATE\":10}}"))),
            connector);
        mongo.setHostname("localhost");
        connector.addConnectionFactory(mongo);
        connector.setDefaultProtocol(MongoConnectionFactory.PROTOCOL_NAME);
        external.addConnector(connector);
        // The monitor threads are started before the server.
        mongo.initializeMonitorThreads();
        external.start();
        try (MongoClient client = MongoClients.create(uri(props, 5000))) {
            MongoDatabase db = client.getDatabase("scott");
            db.getCollection("ext").insertOne(new Document("_id", 1));
            assertEquals(1, db.getCollection("ext").find().first().getInteger("_id"));
            // the client's monitor and pool connection take the two connections allowed
            try (MongoClient beyond = MongoClients.create(uri(props, 1500))) {
                // The third connection is refused, so server selection gives up after 1500 ms with
                // the limit message.
                MongoTimeoutException e = assertThrows(MongoTimeoutException.class,
                    () -> beyond.getDatabase("scott").runCommand(new Document("ping", 1)));
                assertTrue(e.getMessage().contains("Connection limit exceeded"), e.getMessage());
            }
            // The test pauses one second before the burst of requests.
            Thread.sleep(1000);
            // Thirty pings in a row exceed the REQUEST_RATE of 10, and the first refusal ends the
            // loop with its code.
            assertEquals(MongoMessage.RR_REQ_RATE_EXCEEDED.getKey(), code(() -> {
                for (int i = 0; i < 30; i++) {
                    db.runCommand(new Document("ping", 1));
                }
            }));
        } finally {
            external.stop();
        }
    }

    /** A graceful stop waits for the request being received, answers it with 11600, then ends. */
    @Test
    void stopWaitsForTheRequestInProgress() throws Exception {
        Properties props = TestServer.settings();
        Server stopping = TestServer.start(props);
        // The body is a ping to admin as raw BSON.
        ByteBuffer doc = RawBsonDocument.parse("{ping: 1, $db: 'admin'}").getByteBuffer().asNIO();
        // An OP_MSG has a 16-byte header of length, request id, responseTo and opcode 2013, then
        // four bytes of flags and one section kind byte: 21 bytes before the document, all
        // little-endian.
        ByteBuffer msg = ByteBuffer.allocate(21 + doc.remaining()).order(ByteOrder.LITTLE_ENDIAN);
        msg.putInt(msg.capacity()).putInt(1).putInt(0).putInt(2013).putInt(0).put((byte) 0).put(doc);
        try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(props.getProperty("mongo.port")))) {
            OutputStream out = socket.getOutputStream();
            // Only the first 10 bytes are sent, leaving the server in the middle of receiving a
            // request.
            out.write(msg.array(), 0, 10);
            out.flush();
            Thread.sleep(500);
            // stop runs on its own thread because it blocks until the request is done.
            Thread stopper = new Thread(() -> assertDoesNotThrow(stopping::stop));
            stopper.start();
            Thread.sleep(1500);
            // 1.5 s later the stop must still be waiting for the rest of the message.
            assertTrue(stopper.isAlive());
            out.write(msg.array(), 10, msg.capacity() - 10);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The reply length is little-endian while readInt reads big-endian, hence
            // reverseBytes; the first four bytes of the array stay zero, since only the document
            // from offset 21 is parsed.
            byte[] reply = new byte[Integer.reverseBytes(in.readInt())];
            in.readFully(reply, 4, reply.length - 4);
            assertEquals(11600, new RawBsonDocument(reply, 21, reply.length - 21).getInt32("code").getValue());
            // Once the request is answered, the stop must finish within 5 s and leave the server
            // stopped.
            stopper.join(5000);
            assertFalse(stopper.isAlive());
            assertTrue(stopping.isStopped());
        }
    }
}
