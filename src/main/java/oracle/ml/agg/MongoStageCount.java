/*
 * Parses a $count stage, whose value must be a string naming the output field.
 */
package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

class MongoStageCount extends PipelineStage {
    private String key;

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        if (!stageVal.isString())
            throw MongoSodaException.buildException(MongoMessage.RR_BAD_COUNT);
        key = stageVal.asString().getValue();
        // The name must be non-empty, must not start with '$' and must not contain '.'. So "total"
        // passes, while "$n" or "a.b" raise RR_BAD_COUNT.
        if (key.isEmpty() || key.charAt(0) == '$' || key.indexOf('.') != -1)
            throw MongoSodaException.buildException(MongoMessage.RR_BAD_COUNT);
    }

    public String getField() {
        return key;
    }

    @Override
    public StageType getStageType() {
        return StageType.COUNT;
    }
}
