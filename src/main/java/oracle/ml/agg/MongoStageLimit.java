/*
 * Parses a $limit stage into a long, using assertLong on the stage value.
 */
package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

public class MongoStageLimit extends PipelineStage {

    private long limit=0;

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        long l = assertLong(stageVal);
        // Zero passes this check and is stored as is. Negative values raise RR_BAD_TYPE3 with the
        // stage name. The field's default of 0 holds only until init runs.
        if (l < 0)
            throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE3, this.getStageType().getName());
        limit=l;
    }

    @Override
    public StageType getStageType() {
        return StageType.LIMIT;
    }

    public long getLimit() {
        return limit;
    }
}
