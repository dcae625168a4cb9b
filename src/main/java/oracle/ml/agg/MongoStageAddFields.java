/*
 * Parses an $addFields stage by reusing the projection fields inherited from MongoStageProject. It
 * sets SET projection mode with removeKey off, then builds one object expression from the stage
 * document.
 */
package oracle.ml.agg;

import java.util.Map;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoObjectExpr;

import org.bson.BsonDocument;
import org.bson.BsonValue;

class MongoStageAddFields extends MongoStageProject {
    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        // Empty documents are rejected as well as non-documents; for {} the error reports the type
        // DOCUMENT.
        if (!stageVal.isDocument() || stageVal.asDocument().size() == 0) {
            throw MongoCmd.buildException(MongoMessage.RR_INVALID_TYPE, "$addFields",
                stageVal.getBsonType().toString());
        }
        projectionMode = MongoStageProject.ProjectionMode.SET;
        removeKey = false;
        projection = new MongoObjectExpr();
        BsonDocument selector = stageVal.asDocument();
        // Each entry is normalized first and then merged into the single shared projection object.
        for (Map.Entry<String, BsonValue> e : selector.entrySet()) {
            Map.Entry<String, MongoExpression> newEntry = getNormalizedEntry(e);
            merge(projection, newEntry.getKey(), newEntry.getValue());
        }
    }

    @Override
    public StageType getStageType() {
        return StageType.ADD_FIELDS;
    }
}
