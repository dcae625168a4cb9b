/*
 * Holds a numeric operator that takes one argument. The constructor records the operator name and
 * its numeric code, one of ABS through SQRT (0 to 6), and parses the single argument into one
 * child expression. getChildExpressions wraps that child in a new one-element array on each call,
 * so callers cannot replace the stored child through the returned array.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * Numeric expression with a single argument.
 *
 */
public class MongoNumeric1Op extends MongoExpression {

	@Override
	public ExpressionType getExpressionType() {
		return ExpressionType.NUMERIC_1_OP;
	}

	@Override
	public MongoExpression[] getChildExpressions() {
		MongoExpression[] exprs = {expr};
		return exprs;
	}

	/**
	 * LN expression.
	 */
	public static final int LN = 4;
	/**
	 * EXP expression.
	 */
	public static final int EXP = 2;
	/**
	 * LOG10 expression.
	 */
	static final int LOG10 = 5;
	/**
	 * SQRT expression.
	 */
	public static final int SQRT = 6;
	/**
	 * FLOOR expression.
	 */
	public static final int FLOOR = 3;
	/**
	 * CEIL expression.
	 */
	public static final int CEIL = 1;
	/**
	 * ABS expression.
	 */
	public static final int ABS = 0;

	private MongoExpression expr;

	MongoNumeric1Op(String op, int stype, BsonValue val) throws MongoSodaException {
		this.opType = stype;
		this.opName = op;
		expr = MongoExpression.createExpression(val);
	}

	@Override
	int getReturnType() {
		return 0;
	}

}
