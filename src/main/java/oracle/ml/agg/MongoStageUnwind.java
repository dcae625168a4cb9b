/*
 * Parses a $unwind stage, given either as a path string or as a document with path,
 * includeArrayIndex and preserveNullAndEmptyArrays. The path is split on dots and must start with
 * "$", which is then removed from the first step. The document form rejects any other key,
 * requires a non-empty includeArrayIndex string when that key is present, and requires
 * preserveNullAndEmptyArrays to be a boolean.
 */
package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

class MongoStageUnwind extends PipelineStage {
    String[] path;
    String idxName = null;
    boolean nullEmp = false;

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        if (stageVal.isString()) {
            // "$a.b" splits into ["$a", "b"]; an empty string splits into [""], which then fails
            // the "$" check below.
            path = stageVal.asString().getValue().split("\\.");
        } else if (stageVal.isDocument()) {
            BsonDocument doc = stageVal.asDocument();
            BsonValue val = doc.get("path");
            if (val == null || !val.isString() || val.asString().getValue().isEmpty()) {
                throw MongoSodaException.buildException(MongoMessage.RR_UNW_FIELD_NOT_STR, "path");
            }
            path = val.asString().getValue().split("\\.");
            val = doc.get("includeArrayIndex");
            if (val != null) {
                if (!val.isString() || val.asString().getValue().isEmpty()) {
                    throw MongoSodaException.buildException(MongoMessage.RR_UNW_FIELD_NOT_STR, "includeArrayIndex");
                }
                idxName = val.asString().getValue();
            }
            val = doc.get("preserveNullAndEmptyArrays");
            if (val != null) {
                if (!val.isBoolean()) {
                    throw MongoSodaException.buildException(MongoMessage.RR_UNW_FIELD_NOT_BOOL,
                            "preserveNullAndEmptyArrays");
                }
                nullEmp = val.asBoolean().getValue();
            }
            // The known keys are validated first, then any extra key is rejected as unsupported
            // for $unwind.
            for (String key : doc.keySet()) {
                if (!key.equals("path") && !key.equals("includeArrayIndex")
                        && !key.equals("preserveNullAndEmptyArrays")) {
                    throw MongoSodaException.buildException(MongoMessage.PSH_STAGE_FIELD_NOT_SUPPORT, key, "$unwind");
                }
            }
        } else {
            throw MongoSodaException.buildException(MongoMessage.RR_UNW_FIELD_NOT_STR, "path");
        }
        // This applies to both forms, so "a.b" without a leading "$" is rejected.
        if (!path[0].startsWith("$")) {
            throw MongoSodaException.buildException(MongoMessage.RR_UNW_FIELD_NOT_STR, "path");
        }
        // Removes the "$" so the steps are plain field names, e.g. ["$a", "b"] becomes ["a", "b"].
        path[0] = path[0].substring(1, path[0].length());
    }

    public String getIncludeArrayIndex() {
        return idxName;
    }

    public boolean getPreserveNullAndEmptyArrays() {
        return nullEmp;
    }

    public String[] getPath() {
        return path;
    }

    @Override
    public StageType getStageType() {
        return StageType.UNWIND;
    }

}
