package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

/**
 * MongoSetOp - various set expressions.
 * 
 *
 */
public class MongoSetOp extends MongoExpression {

	/**
	 * All elements true expression.
	 */
	static final int ALLTRUE = 0;
	/**
	 * Any element true expression.
	 */
	static final int ANYTRUE = 1;
	/**
	 * $difference expression.
	 */
	static final int DIFFERENCE = 2;
	/**
	 * $setequals. expression
	 */
	static final int EQUALS = 3;
	/**
	 * $intersect expression.
	 */
	static final int INTERSECT = 4;
	/** {@expr.name $subset}. */
	static final int SUBSET = 5;
	/** {@expr.name union} . */
	public static final int UNION = 6;

	private MongoExpression[] exprs = null;

	@Override
	public ExpressionType getExpressionType() {
		return ExpressionType.SET_OP;
	}

	@Override
	public MongoExpression[] getChildExpressions() {
		return exprs;
	}

	@Override
	int getReturnType() {
		return 0;
	}

	/**
	 * stype must be one of the constants above; UNION alone accepts a non-array argument, wrapped
	 * as a single child.
	 */
	MongoSetOp(String op, int stype, BsonValue val) throws MongoSodaException {
		opName = op;
		opType = stype;

		// Argument must be an array, except for union which also takes a single expression.
		if (val == null || (!val.isArray() && !(opType == UNION)))
			throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));

		if (val.isArray()) {
			BsonArray array = val.asArray();
			int size = array.size();

			// SUBSET and DIFFERENCE need exactly two operands, ALLTRUE and ANYTRUE exactly one;
			// other kinds accept any count, including zero.
			switch (opType) {
				case SUBSET:
				case DIFFERENCE:
					if (size != 2) {
						throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
					}
					break;
				case ALLTRUE:
				case ANYTRUE:
					// Array with no/multiple entries.
					if (size != 1)
						throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
					break;
				default:;
			}

			exprs = new MongoExpression[size];
			for (int i = 0; i < size; i++)
				exprs[i] = MongoExpression.createExpression(array.get(i));
		} else {
			exprs = new MongoExpression[1];
			exprs[0] = MongoExpression.createExpression(val);
		}
	}

}
