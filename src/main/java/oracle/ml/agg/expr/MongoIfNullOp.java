/*
 * Parses the array argument of $ifNull into ordered input expressions plus a final replacement
 * expression.
 */
package oracle.ml.agg.expr;

import java.util.Arrays;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

public class MongoIfNullOp extends MongoExpression{
  MongoExpression[] inputs;
  MongoExpression replace;
  int size;

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.IF_NULL_OP;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    // Returns a new array on each call: the inputs in order, followed by the replacement last.
    MongoExpression[] allExprs = Arrays.copyOf(inputs, inputs.length+1);
    allExprs[inputs.length] = replace;
    return allExprs;
  }

  @Override
  int getReturnType() { return 0; }
  
  MongoIfNullOp(String op, BsonValue value) throws MongoSodaException{
    opName = op;
    // At least two elements are needed. The last element is the replacement and all earlier ones
    // are inputs, so ["$a", "$b", 0] gives size 2, inputs $a and $b, and replacement 0.
    if(!value.isArray() || value.asArray().size() < 2)
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
    BsonArray array = value.asArray();
    size = array.size()-1;
    inputs = new MongoExpression[size];
    for(int i = 0; i < size; i++)
      inputs[i] = createExpression(array.get(i));
    replace = createExpression(array.get(size));
  }
}
