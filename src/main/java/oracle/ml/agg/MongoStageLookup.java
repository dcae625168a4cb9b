/*
 * Parses a $lookup stage: the source collection name, optional local and foreign paths, the output
 * path, an optional hint and an optional nested pipeline. Paths are split with
 * MongoExpression.parsePath. A let clause is rejected.
 */
package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoStageLookup extends PipelineStage {
    private String from;
    private String[] localField;
    private String[] foreignField;
    private String[] as;
    private PipelineStage pipeline=null;
    private BsonValue joinHint=null;

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        BsonDocument doc=assertDocument(stageVal);
        from=getString(doc,"from");
        // When neither key is present, localField and foreignField stay null.
        if (doc.containsKey("localField") || doc.containsKey("foreignField")) {
            localField = MongoExpression.parsePath (getString(doc,"localField"));
            foreignField = MongoExpression.parsePath (getString(doc,"foreignField"));
        }
        as=MongoExpression.parsePath(getString(doc,"as"));
        joinHint=doc.get("hint");
        BsonDocument letDoc=getDocumentIfExists(doc,"let");
        if (letDoc!=null)
            throw MongoSodaException.buildException(MongoMessage.RR_LET_NOT_SUPPORTED);
        // With no pipeline, parsing ends and pipeline stays null. An empty array raises
        // RR_EMPTY_PIPELINE.
        BsonArray pipelineArr=getArrayIfExists(doc,"pipeline");
        if (pipelineArr==null)
            return;
        int size=pipelineArr.size();
        if (size==0)
            throw MongoSodaException.buildException(MongoMessage.RR_EMPTY_PIPELINE);
        // Stages are built from last to first, and each createStage call receives the result of
        // the previous call. For [A, B], B is built with null, then A with B, so pipeline ends up
        // holding the result built for A.
        for (int i = size - 1; i >= 0; i--) {
            BsonDocument stage = getStage(pipelineArr, i);

            String sname = stage.getFirstKey();
            BsonValue sval = stage.get(sname);
            // Each nested stage's hint is read from the stage document, beside its stage key, not
            // from inside the stage value.
            BsonValue hint=stage.get("hint");
            pipeline = createStage(sname, sval, pipeline, hint);
        }
    }

    @Override
    public StageType getStageType() {
        return StageType.LOOKUP;
    }

    public BsonValue getJoinHint () {
        return joinHint;
    }

    public String getFrom() {
        return from;
    }

    public PipelineStage getPipeline() {
        return pipeline;
    }

    public String[] getLocalField() {
        return localField;
    }

    public String[] getForeignField() {
        return foreignField;
    }

    public String[] getAs() {
        return as;
    }

}
