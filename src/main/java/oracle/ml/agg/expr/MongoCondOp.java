/*
 * Parses $cond in either its document form {if, then, else} or its array form [if, then, else]
 * into three child expressions. Both forms end at the same null check, so a missing branch raises
 * PSH_OP_INVALID_ARGS whichever form was used. getSupportedFields reports the three accepted keys
 * of the document form.
 */
package oracle.ml.agg.expr;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Implementation for Mongo cond operation
 *
 */
public class MongoCondOp extends MongoExpression {

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.COND_OP;
  }

  private static final Set<String> SUPPORTED_FIELDS
          = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                  "if", "then", "else")));

  MongoExpression opIf;
  MongoExpression opThen;
  MongoExpression opElse;

  @Override
  public MongoExpression[] getChildExpressions() {
    // Children are always returned in if, then, else order, matching the order of the array form.
    MongoExpression[] exprs = {opIf, opThen, opElse};
    return exprs;
  }

  @Override
  public Set<String> getSupportedFields() throws MongoSodaException
  {
    return SUPPORTED_FIELDS;
  }

  MongoCondOp(String op, BsonValue value) throws MongoSodaException {
    opName = op;
    BsonValue opv = null, opt = null, ope = null;
    // A document that lacks a key, such as {if: true, then: 1}, leaves that value null and fails
    // the check below.
    if (value.isDocument()) {
      validateOpFields(value);
      BsonDocument doc = value.asDocument();
      opv = doc.get("if");
      opt = doc.get("then");
      ope = doc.get("else");
    } else if (value.isArray()) {
      // Positions are fixed: element 0 is the condition, element 1 the then branch and element 2
      // the else branch.
      BsonArray array = value.asArray();
      if (array.size() != 3)
        throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
      opv = array.get(0);
      opt = array.get(1);
      ope = array.get(2);
    }
    // An argument that is neither a document nor an array leaves all three values null, so it is
    // rejected here as well.
    if (opv == null || opt == null || ope == null)
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));

    opIf = MongoExpression.createExpression(opv);
    opThen = MongoExpression.createExpression(opt);
    opElse = MongoExpression.createExpression(ope);
  }

  int getReturnType() {
    return 0;
  }
}
