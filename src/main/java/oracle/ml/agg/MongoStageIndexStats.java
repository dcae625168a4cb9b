/*
 * Represents an $indexStats stage that accepts any value and produces no documents of its own:
 * hasNext is always false and next returns null.
 */
package oracle.ml.agg;

import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

class MongoStageIndexStats extends PipelineStage {
    MongoStageIndexStats() {
    }

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
    }

    @Override
    public boolean hasNext() throws MongoSodaException {
        return false;
    }

    @Override
    public BsonDocument next() throws MongoSodaException {
        return null;
    }

    @Override
    public StageType getStageType() {
        return StageType.INDEX_STATS;
    }
}
