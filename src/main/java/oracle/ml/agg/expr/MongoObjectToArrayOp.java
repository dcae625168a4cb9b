/*
 * Parses the $objectToArray argument into one child expression without checking its shape;
 * getChildExpressions returns that child in a new one-element array.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * {@expr.name $objectToArray}
 *
 */
public class MongoObjectToArrayOp extends MongoExpression {

	@Override
	public ExpressionType getExpressionType() {
		return ExpressionType.OBJ_TO_ARRAY;
	}

	@Override
	public MongoExpression[] getChildExpressions() {
		MongoExpression[] exprs = {expr};
		return exprs;
	}

	MongoExpression expr;

	MongoObjectToArrayOp(String op, BsonValue val) throws MongoSodaException {
		this.opName = op;
		expr = MongoExpression.createExpression(val);
	}

	@Override
	int getReturnType() {
		return 0;
	}

}
