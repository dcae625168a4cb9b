/*
 * Parses a $sort stage and keeps its specification document unchanged; keys and directions are not
 * checked here.
 */
package oracle.ml.agg;

import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

class MongoStageSort extends PipelineStage {
    private BsonDocument sortSpec;

    public BsonValue getSortSpec() {
        return sortSpec;
    }

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        sortSpec = assertDocument(stageVal);
    }

    @Override
    public StageType getStageType() {
        return StageType.SORT;
    }
}
