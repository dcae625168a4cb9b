/*
 * Parses the string operators identified by the numeric codes CONCAT through REPLACE_ALL into
 * child expressions. The shape and count of arguments depend on the code. An array argument is
 * unpacked element by element, a document is read by field name, and the one-argument operators
 * keep the whole value as a single child.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * MongoStringOp.
 *
 */
public class MongoStringOp extends MongoExpression {

	@Override
	public ExpressionType getExpressionType() {
		return ExpressionType.STRING_OP;
	}

	@Override
	public MongoExpression[] getChildExpressions() {
		return exprs;
	}

	/** {@filter.pipeline concat}. */
	public static final int CONCAT = 0;
	/**
	 * String to date.
	 */
	static final int STR_TO_DATE = 1;
	/**
	 * Byte index.
	 */
	static final int BYTES_IDX = 2;
	/**
	 * CP_IDX expression.
	 */
	static final int CP_IDX = 3;
	/**
	 * Split.
	 */
	static final int SPLIT = 4;
	/**
	 * Length in bytes.
	 */
	static final int LEN_BYTES = 5;
	/**
	 * Length in code points.
	 */
	static final int LEN_CP = 6;
	/**
	 * Case-insensitive compare.
	 */
	public static final int CASE_COMP = 7;
	/**
	 * Substring.
	 */
	static final int SUBSTR = 8;
	/**
	 * Bytes position.
	 */
	static final int SUBSTR_BYTES = 9;
	/**
	 * CP position.
	 */
	static final int SUBSTR_CP = 10;
	/**
	 * To lower.
	 */
	public static final int TO_LOWER = 11;
	/**
	 * To upper.
	 */
	public static final int TO_UPPER = 12;
	/**
	 * Replace one.
	 */
	static final int REPLACE_ONE = 13;
	/**
	 * Replace all.
	 */
	static final int REPLACE_ALL = 14;
	private MongoExpression[] exprs;
	private int size;



	MongoStringOp(String op, int stype, BsonValue val) throws MongoSodaException {
		this.opType = stype;
		this.opName = op;

		BsonArray array = null;
		BsonDocument doc = null;
		size = 0;

		// size is the array length for an array, fixed at 3 for a document (the three replace
		// fields), and left at 0 for any other value, with exprs left null.
		if (val.isArray()) {
			array = val.asArray();
			size = array.size();
			exprs = new MongoExpression[size];
		} else if (val.isDocument()) {
			doc = val.asDocument();
			size = 3;
			exprs = new MongoExpression[size];
		}

		switch (opType) {
			case TO_LOWER :
			case TO_UPPER :
			case LEN_BYTES :
			case LEN_CP :
				// These four codes discard the array sized above and parse the whole value as one
				// child, so an argument like ["abc"] reaches createExpression as an array rather
				// than being unpacked.
				exprs = new MongoExpression[1];
				exprs[0] = MongoExpression.createExpression(val);
				break;
			case CONCAT :
				// A size of zero covers both an empty array and a value that is neither an array
				// nor a document.
				if (size == 0)
					throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
				exprs = new MongoExpression[size];
				for (int i = 0; i < size; i++)
					exprs[i] = MongoExpression.createExpression(array.get(i));
				// Returns directly because nothing after the switch remains to be done.
				return;
			case SUBSTR_BYTES :
			case SUBSTR_CP :
			case SUBSTR :
				// The substring codes need exactly three arguments, which become three children in
				// array order.
				if (size != 3) {
					throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
				}

				exprs[0] = MongoExpression.createExpression(array.get(0));
				exprs[1] = MongoExpression.createExpression(array.get(1));
				exprs[2] = MongoExpression.createExpression(array.get(2));
				break;
			case REPLACE_ONE :
			case REPLACE_ALL :
				// The replace codes need a document; input, find and replacement are each looked
				// up by name, and all three must produce a non-null child, otherwise an
				// invalid-arguments error is raised.
				if (doc == null)
					throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));

				exprs[0] = MongoExpression.createExpression(doc.get("input"));
				exprs[1] = MongoExpression.createExpression(doc.get("find"));
				exprs[2] = MongoExpression.createExpression(doc.get("replacement"));
				if (exprs[0] == null || exprs[1] == null || exprs[2] == null) {
					throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
				}
				break;
			case SPLIT :
			case CASE_COMP :
				if (size != 2) {
					throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
				}

				exprs[0] = MongoExpression.createExpression(array.get(0));
				exprs[1] = MongoExpression.createExpression(array.get(1));
				break;

			case BYTES_IDX :
			case CP_IDX :
				// The index codes accept two to four arguments. Because exprs was sized from the
				// array length, the optional third and fourth children exist only when they are
				// given.
				if (size < 2 || size > 4) {
					throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
				}

				exprs[0] = MongoExpression.createExpression(array.get(0));
				exprs[1] = MongoExpression.createExpression(array.get(1));
				if (size > 2)
					exprs[2] = MongoExpression.createExpression(array.get(2));
				if (size > 3)
					exprs[3] = MongoExpression.createExpression(array.get(3));
				break;

			default:;
		}
	}

	@Override
	public int getReturnType() {
		return 0;
	}

}
