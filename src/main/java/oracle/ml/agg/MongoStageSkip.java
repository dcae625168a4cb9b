/*
 * Parses a $skip stage into a count of documents to skip, rejecting negative values.
 */
package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

public class MongoStageSkip extends PipelineStage {
    private long skip;

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        long s = assertLong(stageVal);
        // Zero is accepted and skips nothing.
        if (s < 0) {
            throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE3, getStageType().getName());
        }
        skip = s;
    }

    @Override
    public StageType getStageType() {
        return StageType.SKIP;
    }

    public long getSkip() {
        return skip;
    }
}
