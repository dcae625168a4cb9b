/*
 * Parses a $documents stage into one MongoExpression. The value may be an array, or a document
 * whose only key starts with '$'.
 */
package oracle.ml.agg;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoStageDocuments extends PipelineStage {

    public MongoExpression expression;

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        if (!stageVal.isArray() && !stageVal.isDocument())
            throw MongoCmd.buildException(MongoMessage.RR_INVALID_TYPE, "$documents",
                stageVal.getBsonType().toString());

        // For the document form, {} or {"a": 1} raises RR_DOCS_INVALID_EXPR. A single '$'-prefixed
        // key such as {"$x": ...} passes this check.
        if (stageVal.isDocument()) {
            BsonDocument doc = stageVal.asDocument();
            if (doc.isEmpty())
                throw MongoCmd.buildException(MongoMessage.RR_DOCS_INVALID_EXPR);

            String str = doc.getFirstKey();
            if (doc.size() > 1 || str.length() == 0 || str.charAt(0) != '$')
                throw MongoCmd.buildException(MongoMessage.RR_DOCS_INVALID_EXPR);
        }
        // Arrays skip the key check and go straight to createExpression.
        expression = MongoExpression.createExpression(stageVal);
    }

    @Override
    public StageType getStageType() {
        return StageType.DOCUMENTS;
    }

    public MongoExpression getExpression() {
        return expression;
    }

}
