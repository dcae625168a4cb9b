/*
 * Parses a comparison operator such as $eq or $gt. The argument must be an array of exactly two
 * values, each of which becomes a child expression; the operator code goes in opType.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

/**
 * Implementation to evaluate comparison operation.
 *
 */
public class MongoCompOp extends MongoExpression {

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.COMP_OP;
  }

  public static final int OP_COMP = 0;
  public static final int OP_EQ = 1;
  public static final int OP_GT = 2;
  public static final int OP_GTE = 3;
  public static final int OP_LT = 4;
  public static final int OP_LTE = 5;
  public static final int OP_NE = 6;

  private MongoExpression expr1, expr2;

  @Override
  public MongoExpression[] getChildExpressions() {
    // A new two-element array is built on each call, so changing it does not affect expr1 or
    // expr2.
    MongoExpression[] exprs = {expr1, expr2};
    return exprs;
  }

  MongoCompOp(String op, int stype, BsonValue value) throws MongoSodaException {
    opType = stype;
    opName = op;
    // {$gt: ["$a", 5]} gives "$a" as expr1 and 5 as expr2. A one-element array or a scalar
    // argument fails here.
    if (!value.isArray() || value.asArray().size() != 2)
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
    BsonArray array = value.asArray();
    expr1 = MongoExpression.createExpression(array.get(0));
    expr2 = MongoExpression.createExpression(array.get(1));
  }

  int getReturnType() {
    return 0;
  }
}
