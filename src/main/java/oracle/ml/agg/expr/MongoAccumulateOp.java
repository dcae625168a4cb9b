package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.MongoStageGroup;

import org.bson.BsonArray;
import org.bson.BsonValue;

/**
 * This class is not used to evaluate the input, instead it's mainly used as a marker to identify the operation type.
 * The accumulator operation is evaluated in group stage for each document's field.
 *  
 */
public class MongoAccumulateOp extends MongoExpression {
  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.ACCUMULATE_OP;
  }

  /**
   * Exactly one of expr and exprs is set, depending on whether the argument was an array.
   */
  private MongoExpression expr = null; // set when the value is not an array
  private MongoExpression[] exprs = null;

  @Override
  public MongoExpression[] getChildExpressions() {
    if (exprs != null)
      return exprs;

    // A single argument is still returned as a one-element array, so callers always get an array.
    return new MongoExpression[]{expr};
  }

  private MongoStageGroup.MongoAccumulator accumulator;

  public MongoStageGroup.MongoAccumulator getAccumulator() {
    return accumulator;
  }

  MongoAccumulateOp(String op, MongoStageGroup.MongoAccumulator acc, BsonValue value) throws MongoSodaException {
    opName = op;
    // opType is the accumulator's enum ordinal, so reordering MongoAccumulator constants changes
    // the opType values.
    opType = acc.ordinal();
    accumulator = acc;
    int size;
    if (value.isArray()) {
      BsonArray array = value.asArray();
      size = array.size();
      // An empty argument array is rejected. A non-array value is kept as one expression.
      if (size == 0)
        throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
      exprs = new MongoExpression[size];
      for (int i = 0; i < size; i++)
        exprs[i] = createExpression(array.get(i));
    } else {
      expr = createExpression(value);
    }
  }

  @Override
  int getReturnType() {
    return 0;
  }
}
