/*
 * Parses an $out stage naming a target collection. The target is given either as a plain string or
 * as a document with db and coll fields.
 */
package oracle.ml.agg;

import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;

import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoStageOut extends PipelineStage{
    private String collection;
    private String database;

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        // The string form sets database to null. For example, "results" gives a null database,
        // while {db: "d", coll: "results"} gives "d".
        if (stageVal.isString()) {
            this.database=null;
            collection=stageVal.asString().getValue();
        } else {
            BsonDocument doc=  assertDocument(stageVal);
            this.database=getString(doc,"db");
            collection=getString(doc,"coll");
        }
        // validateCollectionName runs on the collection name in both forms; the db value is not
        // passed to it.
        MongoSodaHandler.validateCollectionName(collection);
    }

    @Override
    public StageType getStageType() {
        return StageType.OUT;
    }

    public String getCollection() {
        return collection;
    }

    public String getDatabase() {
        return database;
    }

}
