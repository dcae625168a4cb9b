/*
 * Runs aggregation pipelines through the MongoDB Java driver against a server started once for the
 * class. The collection holds ten documents with n from 0 to 9 and g alternating between "even"
 * and "odd". Pipelines in the order a find takes are served as a find and read through getMore,
 * while others become one SQL statement. Stages the port refuses come back as command errors whose
 * messages the tests check, and explain reports which route a pipeline took. The static fields are
 * set in start and shared by every test.
 */
package oracle.ml.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.mongodb.MongoCommandException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Accumulators;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.Sorts;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Aggregate through the running server with the MongoDB Java driver.
 */
class AggregateJobsTest {
    static Server server;
    static MongoClient client;
    static MongoCollection<Document> coll;

    @BeforeAll
    static void start() throws Exception {
        Properties props = TestServer.settings();
        server = TestServer.start(props);
        client = TestServer.client(props, "scott");
        coll = client.getDatabase("scott").getCollection("aggjobs");
        List<Document> docs = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // Even i gives "even" and odd i gives "odd", so g splits the ten documents five and
            // five.
            docs.add(new Document("_id", i).append("n", i).append("g", i % 2 == 0 ? "even" : "odd"));
        }
        coll.insertMany(docs);
    }

    @AfterAll
    static void stop() throws Exception {
        client.close();
        server.stop();
    }

    @Test
    void findRouteReturnsTheDocumentsThroughGetMore() {
        // Worked: $match keeps n 2..9, the descending sort gives 9..2, $skip 1 drops 9 and $limit
        // 5 keeps 8 down to 4; with batchSize 2 the first reply holds 8 and 7, and getMore calls
        // bring the remaining three.
        List<Document> out = coll.aggregate(List.of(Aggregates.match(Filters.gte("n", 2)),
            Aggregates.sort(Sorts.descending("n")), Aggregates.skip(1), Aggregates.limit(5),
            Aggregates.project(Projections.fields(Projections.include("n"), Projections.excludeId()))))
            .batchSize(2).into(new ArrayList<>());
        assertEquals(List.of(new Document("n", 8), new Document("n", 7), new Document("n", 6),
            new Document("n", 5), new Document("n", 4)), out);
    }

    @Test
    void groupReachesTheDatabaseAsOneStatementAndIsRefused() {
        // $group cannot be served as a find, so the whole pipeline is sent as one statement; the
        // database refuses it, and the error keeps the statement text, which is why the message is
        // searched for the table name and "group by".
        MongoCommandException e = assertThrows(MongoCommandException.class,
            () -> coll.aggregate(List.of(Aggregates.match(Filters.gte("n", 2)),
                Aggregates.group("$g", Accumulators.sum("total", "$n")))).first());
        assertEquals(3001, e.getErrorCode());
        assertTrue(e.getErrorMessage().contains("from \"aggjobs\"") && e.getErrorMessage().contains("group by"));
        // a refused $out drops the collection it wrote into first
        assertThrows(MongoCommandException.class,
            () -> coll.aggregate(List.of(Aggregates.count(), Aggregates.out("dest"))).toCollection());
        // Neither the target "dest" nor any collection whose name starts with "_TMP" may be left
        // after the refused $out.
        List<String> names = client.getDatabase("scott").listCollectionNames().into(new ArrayList<>());
        assertTrue(names.contains("aggjobs") && names.stream().noneMatch(n -> n.equals("dest") || n.startsWith("_TMP")), names.toString());
    }

    @Test
    void badStagesAreRefused() {
        // Each call expects the message for one malformed pipeline: an unknown stage name, a stage
        // document with two keys, and $out placed before another stage.
        assertEquals("Aggregate stage $bogus not supported", refusal(new Document("$bogus", 1)));
        assertEquals("Invalid stage", refusal(new Document("$match", new Document()).append("$limit", 1)));
        assertEquals("Stage $out is not supported", refusal(new Document("$out", "x"), new Document("$count", "c")));
        // aggregate: 1 starts only from $documents
        assertEquals("Invalid aggregation stage $match", assertThrows(MongoCommandException.class,
            () -> client.getDatabase("scott").aggregate(List.of(Aggregates.match(Filters.eq("n", 1)))).first())
            .getErrorMessage());
    }

    @Test
    void explainShowsTheRouteTaken() {
        // $match then $limit follows the order of a find and is planned as one, with a stage
        // string starting "<plan>"; a find applies skip before limit, so $limit then $skip cannot
        // be one.
        assertTrue(plan(Aggregates.match(Filters.gte("n", 2)), Aggregates.limit(3)).startsWith("<plan>"));
        // out of a find's order, or a computed field, the pipeline becomes one statement
        assertTrue(plan(Aggregates.limit(3), Aggregates.skip(1)).startsWith("with"));
        assertTrue(plan(Aggregates.project(new Document("m", "$n"))).startsWith("with"));
    }

    /**
     * Runs the stages and returns the message of the command error that first() must raise; the
     * test fails if none is raised.
     */
    static String refusal(Document... stages) {
        return assertThrows(MongoCommandException.class,
            () -> coll.aggregate(List.of(stages)).first()).getErrorMessage();
    }

    /**
     * Returns the stage string of the winningPlan under queryPlanner in the explain output.
     */
    static String plan(Bson... stages) {
        return coll.aggregate(List.of(stages)).explain().get("queryPlanner", Document.class)
            .get("winningPlan", Document.class).getString("stage");
    }
}
