/*
 * Builds a $unset stage as an exclusion projection, reusing the parent's dotted-key expansion and
 * merge. The stage takes one field name or an array of names, and each name is excluded with a
 * FALSE literal. An _id entry sets removeKey and is left out of the projection tree.
 */
package oracle.ml.agg;

import java.util.Map;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoLiteralOp;
import oracle.ml.agg.expr.MongoObjectExpr;

import org.bson.BsonArray;
import org.bson.BsonValue;

class MongoStageUnset extends MongoStageProject {

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {

        // The mode is fixed to EXCLUDE before parsing, since every entry is an exclusion.
        projectionMode = ProjectionMode.EXCLUDE;
        if (stageVal.isString()) {
            BsonArray arr = new BsonArray();
            arr.add(stageVal);
            setExclude(arr);
        } else if (stageVal.isArray()) {
            setExclude(stageVal.asArray());
        } else {
            throw MongoCmd.buildException(MongoMessage.RR_BAD_UNSET);
        }
    }

    @Override
    public StageType getStageType() {
        return StageType.UNSET;
    }

    private void setExclude(BsonArray array) throws MongoSodaException {
        int size = array.size();
        if (size == 0) {
            throw MongoCmd.buildException(MongoMessage.RR_BAD_UNSET);
        }

        // All entries are checked first, so a non-string or empty name fails before any projection
        // is built.
        int idIdx = -1;
        for (int i = 0; i < array.size(); i++) {
            BsonValue val = array.get(i);
            if (!val.isString() || val.asString().getValue().isEmpty()) {
                throw MongoCmd.buildException(MongoMessage.RR_BAD_UNSET);
            }
            if ("_id".equals(val.asString().getValue())) {
                idIdx = i;
                removeKey = true;
            }
        }

        projection = new MongoObjectExpr();
        // For example, ["a.b", "a.c", "_id"] gives a: {b: FALSE, c: FALSE} with removeKey true,
        // while ["a", "a.b"] fails in merge with a conflict.
        for (int i = 0; i < size; i++) {
            if (i == idIdx) {
                continue;
            }
            String key = array.get(i).asString().getValue();
            Map.Entry<String, MongoExpression> entry = normalizeEntry(key, MongoLiteralOp.FALSE);
            merge(projection, entry.getKey(), entry.getValue());
        }
    }

}
