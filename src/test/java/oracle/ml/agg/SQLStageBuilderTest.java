/*
 * Checks the SQL that an aggregate pipeline turns into, without reading any results. Each pipeline
 * runs through the driver's explain, and the server's winning-plan stage field carries the
 * generated statement. A shared test server and a client signed in as scott are set up once, and
 * one inserted document makes sure the collection exists. Tests match exact fragments of the SQL,
 * so any change to whitespace or quoting in the generated text breaks them.
 */
package oracle.ml.agg;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;

import oracle.ml.jetty.TestServer;

import org.bson.Document;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The SQL that SQLStageBuilder builds from a pipeline, read from the plan that explain returns
 * for an aggregate on the running server.
 */
class SQLStageBuilderTest {
    static Server server;
    static MongoClient client;
    static MongoCollection<Document> coll;

    @BeforeAll
    static void start() throws Exception {
        Properties props = TestServer.settings();
        server = TestServer.start(props);
        client = TestServer.client(props, "scott");
        coll = client.getDatabase("scott").getCollection("sqlstages");
        coll.insertOne(new Document("n", 1));
    }

    @AfterAll
    static void stop() throws Exception {
        client.close();
        server.stop();
    }

    /** The statement built for the pipeline (stages given as JSON). */
    static String sql(String... stages) {
        List<Document> pipeline = new ArrayList<>();
        for (String stage : stages) {
            pipeline.add(Document.parse(stage));
        }
        // The statement sits at queryPlanner.winningPlan.stage of the explain answer.
        return coll.aggregate(pipeline).explain().get("queryPlanner", Document.class)
            .get("winningPlan", Document.class).getString("stage");
    }

    static void assertHas(String sql, String... parts) {
        for (String part : parts) {
            // The failure message shows the whole statement next to the missing fragment.
            assertTrue(sql.contains(part), part + " not in " + sql);
        }
    }

    @Test
    void matchBindsItsValuesAndTestsKeysOnTheKeyColumn() {
        // Values are bound in field order: the $gt value becomes $B0 and 'x' becomes $B1, both
        // passed as ? binds rather than written into the SQL.
        String sql = sql("{$match: {n: {$gt: 1}, s: 'x'}}", "{$count: 'c'}");
        assertHas(sql, "with \n\"Q1\" (\"ID\", \"DATA\") as (select \"ID\", \"DATA\" from \"sqlstages\")",
            "where JSON_EXISTS(\"DATA\", '$?((@.\"n\" > $B0 && @.\"s\" == $B1))' PASSING ? AS \"B0\", ? AS \"B1\")");
        // A match on _id tests the ID column with a bind list instead of a JSON path.
        assertHas(sql("{$match: {_id: 3}}", "{$count: 'c'}"), "where \"ID\" in (?)");
    }

    @Test
    void groupMakesOneAccumulatorColumnPerFieldAndGroupsByTheKey() {
        // Each accumulator gets its own column in order: ACC0 for the $sum of the constant 1,
        // bound as a number, and ACC1 for the $max of $n. The group key is compared with
        // ora_rawcompare.
        assertHas(sql("{$group: {_id: '$g', s: {$sum: 1}, m: {$max: '$n'}}}"),
            "json_query(\"DATA\", '$.\"g\"' error on error null on empty),",
            "treat(? as json(scalar number)) as ACC0",
            "json_query(\"DATA\", '$.\"n\"' error on error null on empty) as ACC1",
            "'_id' : any_value(\"KEY\")", "? value sum(", "? value max(",
            "group by json_value(\"KEY\", '$' returning any ora_rawcompare error on error)");
    }

    @Test
    void sortSkipAndLimitKeepThePipelineOrder() {
        String sql = sql("{$sort: {n: 1, _id: -1}}", "{$limit: 3}", "{$skip: 1}");
        // An ascending sort uses the smallest array value with nulls first; a descending sort uses
        // the largest with nulls last.
        assertHas(sql, "'$.\"n\"[*].min()'), '$' returning any ora_rawcompare error on error) asc nulls first, ",
            "'$.\"_id\"[*].max()'), '$' returning any ora_rawcompare error on error) desc nulls last");
        // $limit comes before $skip in the pipeline, so fetch first must appear before offset in
        // the SQL text.
        assertTrue(sql.indexOf("fetch first 3 rows only") < sql.indexOf("offset 1 rows"));
    }

    @Test
    void unwindExpandsTheArray() {
        assertHas(sql("{$unwind: '$a'}"),
            "from \"Q1\" q, json_expand_array(q.\"DATA\", '$.\"a\"[*]' columns(\"DATA\" json path '$')) jt");
        // preserveNullAndEmptyArrays adds ignore on missing, ignore on empty and null on null, and
        // includeArrayIndex adds an ordinality column that json_transform copies into field i.
        assertHas(sql("{$unwind: {path: '$a', includeArrayIndex: 'i', preserveNullAndEmptyArrays: true}}"),
            "'$.\"a\"[*]' ignore on missing ignore on empty null on null columns(\"DATA\" json path '$', position for ordinality)",
            "json_transform(\"DATA\", set '$.i' = \"POSITION\")");
    }

    @Test
    void countAndOutWriteIntoATemporaryCollection() {
        String sql = sql("{$count: 'c'}", "{$out: 'dest'}");
        // The count row is kept only when count(*) is above zero; $out inserts into a table whose
        // name starts with _TMP_, giving each row a new _id from sys_guid().
        assertHas(sql, "(select json { ? value count(*) } from \"Q1\" q having count(*) > 0)",
            "(\"DATA\", \"CREATED_ON\", \"LAST_MODIFIED\", \"VERSION\")\nwith ",
            "set '$._id' = ", "sys_guid()\nfrom \"Q3\"");
        assertTrue(sql.startsWith("insert into \"_TMP_"));
    }
}
