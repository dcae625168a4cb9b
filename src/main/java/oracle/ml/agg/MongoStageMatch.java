/*
 * Parses a $match stage and keeps its filter document as given. Any non-document value raises
 * RR_INVALID_TYPE naming the actual BSON type.
 */
package oracle.ml.agg;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

class MongoStageMatch extends PipelineStage {
    private BsonDocument filter;
    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
       // An empty filter document is accepted here, unlike in $addFields.
       if (stageVal.isDocument())
           filter=stageVal.asDocument();
       else
           throw MongoCmd.buildException(MongoMessage.RR_INVALID_TYPE, "$match",
                   stageVal.getBsonType().toString());
    }

    public BsonDocument getFilter() {
        return filter;
    }

    @Override
    public StageType getStageType() {
        return StageType.MATCH;
    }
}
