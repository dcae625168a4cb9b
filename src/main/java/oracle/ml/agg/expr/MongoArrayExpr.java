package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

/**
 * Implementation to evaluate user-defined array.
 * Evaluate each input to corresponding output value.
 *  
 */
public class MongoArrayExpr extends MongoExpression {
  int size = 0;
  MongoExpression[] values;

  public MongoArrayExpr(BsonValue value) throws MongoSodaException {
    // asArray throws on a non-array value, so callers must pass an array.
    BsonArray array = value.asArray();
    size = array.size();
    // An empty array shares MongoExpression.EMPTY_ARRAY instead of allocating, so callers must not
    // write into the returned children.
    if (size > 0) {
      values = new MongoExpression[size];
      int i = 0;
      for (BsonValue val : array)
        values[i++] = MongoExpression.createExpression(val);
    } else
      values = MongoExpression.EMPTY_ARRAY;
  }

  int getReturnType() {
    return 0; // We cannot judge the return type.
  }

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.ARRAY_EXPR;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return values;
  }
}
