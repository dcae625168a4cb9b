/*
 * Parses one type-conversion operator ($convert, $toInt, $type and the like) into a node that
 * keeps the input expression and, for $convert only, optional onError and onNull expressions; the
 * node performs no conversion itself.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoConvertOp extends MongoExpression {
  /**
   * Operator codes stored in opType; createExpression picks one per operator name.
   */
  static final int CONVERT = 0;
  public static final int IS_NUMBER = 1;
  static final int TO_BOOL = 2;
  static final int TO_DATE = 3;
  static final int TO_DECIMAL = 4;
  static final int TO_DOUBLE = 5;
  static final int TO_INT = 6;
  static final int TO_LONG = 7;
  static final int TO_OID = 8;
  public static final int TO_STRING = 9;
  public static final int TYPE = 10;

  private MongoExpression expr;
  private MongoExpression onError = null;
  private MongoExpression onNull = null;

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.CONVERT_OP;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    // Optional slots stay null when absent, and toString skips null children.
    MongoExpression[] exprs = { expr, onError, onNull };
    return exprs;
  }

  @Override
  int getReturnType() { return ANY_TYPE; }

  MongoConvertOp(String op, int stype, BsonValue value) throws MongoSodaException {
    opType = stype;
    opName = op;
    // $convert reads named fields from a document such as {input: ..., to: ..., onError: ...};
    // every other code parses the whole argument as the single input expression.
    if(opType == CONVERT){
      validateOpFields(value);
      BsonDocument doc = value.asDocument();
      expr = createExpression(doc.get("input"));
      BsonValue val = doc.get("to");
      // A missing "to" is rejected, but its value is only checked for presence and not stored.
      if (val == null) throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
      //TODO: what is supported type
      onError = createExpression(doc.get("onError"));
      onNull = createExpression(doc.get("onNull"));
    } else
      expr = createExpression(value);

  }

}
