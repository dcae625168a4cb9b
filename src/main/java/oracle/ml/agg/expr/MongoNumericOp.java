package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

/**
 * Numeric expression with an array of arguments.
 *
 */
public class MongoNumericOp extends MongoExpression {

	@Override
	public ExpressionType getExpressionType() {
		return ExpressionType.NUMERIC_OP;
	}

	@Override
	public MongoExpression[] getChildExpressions() {
		return exprs;
	}

	MongoExpression[] exprs = null;

	/**
	 * ADD expression.
	 */
	public static final int ADD = 0;
	/**
	 * SUBTRT expression.
	 */
	public static final int SUBTRT = 6;
	/**
	 * MULT expression.
	 */
	public static final int MULT = 3;
	/**
	 * POW expression.
	 */
	public static final int POW = 4;
	/**
	 * TRUNC expression.
	 */
	public static final int TRUNC = 7;
	/**
	 * DIVIDE expression.
	 */
	public static final int DIVIDE = 1;
	/**
	 * ROUND expression.
	 */
	public static final int ROUND = 5;
	/**
	 * MOD expression.
	 */
	public static final int MOD = 2;

	int size;

	/**
	 * Example: ROUND takes [x] or [x, 2], ADD takes [a, b, c], but SUBTRT with [a, b, c] or DIVIDE
	 * with [a] is rejected.
	 */
	MongoNumericOp(String op, int stype, BsonValue val) throws MongoSodaException {
		this.opType = stype;
		this.opName = op;

		if (val.isArray()) {
			BsonArray array = val.asArray();

			// This local shadows the size field, which therefore stays 0.
			int size = array.size();
			exprs = new MongoExpression[size];
			int i = 0;
			for (BsonValue jv : array) {
				// Children are parsed before the count check, so an invalid child raises its own
				// error first.
				exprs[i++] = MongoExpression.createExpression(jv);
			}
			// Only ROUND and TRUNC accept fewer than two arguments, only ADD and MULT more than two.
			if ((size < 2 && opType != ROUND && opType != TRUNC)
					|| (size > 2 && opType != ADD && opType != MULT)) {
				throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
			}

		} else {
			throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
		}

	}

	@Override
	public int getReturnType() {
		return 1;
	}

}
