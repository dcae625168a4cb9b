/*
 * Parses $trim, $ltrim or $rtrim (codes TRIM, LTRIM and RTRIM) from a document restricted to the
 * keys input and chars. input is required and becomes the first child. chars, when present,
 * becomes the second child; a literal string for chars is also decoded into code points in
 * constantChars.
 */
package oracle.ml.agg.expr;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * MongoTrimStr.
 *
 */
public class MongoTrimStrOp extends MongoExpression {

	@Override
	public ExpressionType getExpressionType() {
		return ExpressionType.TRIM_STRING_OP;
	}

	@Override
	public MongoExpression[] getChildExpressions() {
		return exprs;
	}

	/**
	 * {@filter.pipeline Trim}.
	 */
	public static final int TRIM = 0;
	/**
	 * {@filter.pipeline LTRIM Trim}.
	 */
	public static final int LTRIM = 1;
	/**
	 * {@filter.pipeline RTRIM Trim}.
	 */
	public static final int RTRIM = 2;

	MongoExpression[] exprs;
	int[] constantChars = null;
	int size;

	private final static Set<String> SUPPORTED_FIELDS = Collections
			.unmodifiableSet(new HashSet<String>(Arrays.asList("input", "chars")));

	@Override
	public Set<String> getSupportedFields() throws MongoSodaException {
		return SUPPORTED_FIELDS;
	}

	MongoTrimStrOp(String op, int stype, BsonValue val) throws MongoSodaException {
		this.opType = stype;
		this.opName = op;

		this.validateOpFields(val);
		BsonDocument doc = val.asDocument();
		size = doc.size();
		// After field validation the document must hold one or two keys, so exprs has room for
		// chars only when chars is present.
		if (size > 2 || size < 1) {
			throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
		}

		exprs = new MongoExpression[size];
		exprs[0] = this.getFieldAsExpression(doc, "input", true);

		BsonValue chars = doc.get("chars");
		if (chars != null) {
			// If string constant { $trim : { input : <string>, chars: "<string>" } }
			if (chars.isString()) {
				String str = chars.asString().getValue();
				// Code points are stored rather than chars, so a character outside the Basic
				// Multilingual Plane counts as one entry; for example, "ab" gives [97, 98].
				constantChars = str.codePoints().toArray();
			}
			exprs[1] = MongoExpression.createExpression(chars);
		}
	}

	@Override
	int getReturnType() {
		return 0;
	}

}
