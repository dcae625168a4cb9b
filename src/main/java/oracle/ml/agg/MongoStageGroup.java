/*
 * Parses a $group stage into a key expression taken from _id and three parallel arrays holding
 * output field names, accumulators and argument expressions. All three arrays share the same
 * index. Each non-_id field must map to a one-key document whose key names a MongoAccumulator
 * constant.
 */
package oracle.ml.agg;

import java.util.Map;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoStageGroup extends PipelineStage {

    /**
     * The constant names include the '$', so valueOf can match the operator key text directly:
     * "$sum" maps to $sum. Any other text makes valueOf throw IllegalArgumentException, which
     * becomes RR_GBY_FIELD_NOT_ACCUM.
     */
    public enum MongoAccumulator {$avg, $max, $min, $stdDevPop,
        $stdDevSamp, $sum, $addToSet, $count, $first, $last, $merge, $push};

    private MongoExpression keyExpression;
    private MongoAccumulator[] accumulators;
    private String[] fields;
    private MongoExpression[] expressions;
    private int size;

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {

        BsonDocument document=assertDocument(stageVal);

        BsonValue  keyVal=document.get("_id");

        if (keyVal == null) {
            throw MongoSodaException.buildException(MongoMessage.RR_NO_ID_IN_GBY);
        }
        keyExpression=MongoExpression.createExpression(keyVal);
        // The array size leaves out _id, which is known to be present here. For example, {_id:
        // "$a", total: {$sum: 1}} gives size 1.
        size=document.size()-1;
        accumulators=new MongoAccumulator[size];
        expressions=new MongoExpression[size];
        fields=new String[size];
        // idx advances only for non-_id entries, so it runs from 0 to size-1 wherever _id appears
        // in the document.
        int idx=0;
        for (Map.Entry<String,BsonValue> entry:document.entrySet()) {
            String key = entry.getKey();
            if ("_id".equals(key))
                continue;
            fields[idx]=key;
            BsonValue value = entry.getValue();
            if (!value.isDocument())
                throw new MongoSodaException(MongoMessage.RR_GBY_FIELD_NOT_OBJ.get(new Object[]{key}));
            BsonDocument doc=value.asDocument();
            // Both empty and multi-key accumulator documents are rejected, such as {$sum: 1, $avg:
            // 1}.
            if (doc.size()!=1)
                throw new MongoSodaException(MongoMessage.RR_GBY_FIELD_NOT_SINGL.get(new Object[]{key}));

            key = doc.getFirstKey();
            try {
                accumulators[idx]=MongoAccumulator.valueOf(key);
            } catch (IllegalArgumentException e) {
                throw new MongoSodaException(
                        MongoMessage.RR_GBY_FIELD_NOT_ACCUM.get(new Object[]{fields[idx],key}));
            }
            MongoExpression expr=MongoExpression.createExpression(doc.get(key));
            expressions[idx]=expr;
            // $count must have an argument that is an object expression with no child expressions;
            // anything else raises RR_GBY_BAD_COUNT.
            if (accumulators[idx]==MongoAccumulator.$count) {
                if (expr.getExpressionType()!=MongoExpression.ExpressionType.OBJ_EXPR ||
                        expr.getChildExpressions().length!=0)
                    throw new MongoSodaException(MongoMessage.RR_GBY_BAD_COUNT.get(new Object[0]));

            }
            idx++;
        }
    }

    @Override
    public StageType getStageType() {
        return StageType.GROUP;
    }

    public MongoExpression getKeyExpression() {
        return keyExpression;
    }

    public String[] getFields() {
        return fields;
    }

    public MongoAccumulator[] getAccumulators() {
        return accumulators;
    }

    public MongoExpression[] getExpressions() {
        return expressions;
    }
}
