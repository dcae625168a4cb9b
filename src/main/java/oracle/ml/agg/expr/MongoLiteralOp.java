/*
 * Wraps a constant BSON value as a leaf expression; the flag records whether it came from $literal
 * rather than from a plain value.
 */
package oracle.ml.agg.expr;

import org.bson.BsonBoolean;
import org.bson.BsonValue;

public class MongoLiteralOp extends MongoExpression {
  /**
   * Shared boolean constant nodes.
   */
  public static MongoLiteralOp TRUE =new MongoLiteralOp(new BsonBoolean(true));
  public static MongoLiteralOp FALSE =new MongoLiteralOp(new BsonBoolean(false));
  BsonValue value;
  boolean dollarLiteral;

  public MongoLiteralOp(BsonValue expr, boolean dollarLiteral) {
    opName = "literal";
    this.dollarLiteral = dollarLiteral;
    value = expr;
  }
  public MongoLiteralOp(BsonValue value) { this(value, false); }

  @Override
  public void toString(StringBuilder builder, int depth) {
    // Prints only the indented value, not the class name that the base toString would print.
    indent(builder, depth);
    builder.append(value.toString());
  }

  public BsonValue getValue() {
    return value;
  }

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.LITERAL;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    // A new empty array on each call, since a literal has no children.
    return new MongoExpression[0];
  }

  public boolean isDollarLiteral() { return dollarLiteral; }

  @Override
  int getReturnType() {
    return 0;
  }
  
}
