/*
 * Builds the child expressions of $and, $or and $not from an array argument, storing the operator
 * code in opType and the name in opName.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

/**
 * Implementation for Boolean operation
 *
 */
public class MongoBooleanOp extends MongoExpression {
  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.BOOLEAN_OP;
  }

  public static final int OP_AND = 0;
  public static final int OP_OR = 1;
  public static final int OP_NOT = 2;

  MongoExpression[] exprs;

   @Override
  public MongoExpression[] getChildExpressions() {
    return exprs;
  }

  MongoBooleanOp(String op, int stype, BsonValue expr) throws MongoSodaException {
    opType = stype;
    opName = op;
    // The array form is required for every operator here, including $not, so {$not: "$a"} is
    // rejected.
    if (!expr.isArray())
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
    BsonArray array = expr.asArray();
    int size = array.size();
    // $not takes exactly one argument
    if (size < 1 || (size > 1 && opType == OP_NOT))
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
    // Every element becomes a child in array order. An empty array, such as {$and: []}, has
    // already failed the size check.
    exprs = new MongoExpression[size];
    for (int i = 0; i < size; i++)
      exprs[i] = MongoExpression.createExpression(array.get(i));
  }

  int getReturnType() {
    return 0;
  }
}
