/*
 * Parses a $mergeObjects argument, which must be a BSON array, into one child expression per
 * element, built in array order through MongoExpression.createExpression. Any argument that is not
 * an array is rejected with an invalid-arguments error naming the operator.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

/**
 * {@expr.name $mergeObjects}
 *
 */
public class MongoMergeObjectOp extends MongoExpression {

	@Override
	public ExpressionType getExpressionType() {
		return ExpressionType.MERGE_OBJ;
	}

	@Override
	public MongoExpression[] getChildExpressions() {
		return exprArray;
	}

	MongoExpression[] exprArray = null;

	MongoMergeObjectOp(String op, BsonValue val) throws MongoSodaException {
		this.opName = op;

		if (val.isArray()) {
			BsonArray array = val.asArray();
			int size = array.size();
			// An empty array is accepted and yields a zero-length child array.
			exprArray = new MongoExpression[size];
			for (int i = 0; i < size; i++)
				exprArray[i] = MongoExpression.createExpression(array.get(i));
		} else {
			throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
		}
	}

	@Override
	int getReturnType() {
		return 0;
	}

}
