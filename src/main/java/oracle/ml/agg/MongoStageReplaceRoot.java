/*
 * Parses a $replaceRoot stage, which must be a document whose single key is newRoot, and keeps the
 * newRoot value as a parsed expression.
 */
package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonDocument;
import org.bson.BsonValue;

class MongoStageReplaceRoot extends PipelineStage {
    MongoExpression expr;

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        BsonDocument doc = assertDocument(stageVal);
        BsonValue val = doc.get("newRoot");
        // no other parameters are allowed
        if (val == null || doc.size() != 1) {
            throw MongoSodaException.buildException(MongoMessage.RR_BAD_NEWROOT);
        }
        // The type of the newRoot value is not checked here; it is turned into an expression as
        // is.
        expr = MongoExpression.createExpression(val);
    }

    @Override
    public StageType getStageType() {
        return StageType.REPLACE_ROOT;
    }

    public MongoExpression getExpression() {
        return expr;
    }
}
