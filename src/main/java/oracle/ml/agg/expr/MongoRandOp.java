/*
 * Validates $rand, which accepts only an empty document such as {} and has no child expressions;
 * any other argument, including a non-empty document, raises an invalid-arguments error.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * {@expr.name $rand}
 *
 */
public class MongoRandOp extends MongoExpression {

	@Override
	public ExpressionType getExpressionType() {
		return ExpressionType.RAND_OP;
	}

	@Override
	public MongoExpression[] getChildExpressions() {
		return new MongoExpression[0];
	}

	MongoRandOp(String op, BsonValue val) throws MongoSodaException {
		this.opName = op;
		if (val.isDocument() && val.asDocument().size() == 0)
			return;
		throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
	}

	@Override
	int getReturnType() {
		return 0;
	}

}
