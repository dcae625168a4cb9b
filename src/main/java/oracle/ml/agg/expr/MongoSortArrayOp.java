/*
 * Parses $sortArray from a document whose only allowed keys are input and sortBy, as returned by
 * getSupportedFields. The argument is passed to validateOpFields before anything else is read.
 * input becomes the single child expression, while sortBy is kept as the raw BSON value and
 * exposed through getSortBy.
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
 * {@expr.name $sortArray}
 *
 */
public class MongoSortArrayOp extends MongoExpression {

	@Override
	public ExpressionType getExpressionType() {
		return ExpressionType.SORT_ARRAY_OP;
	}

	@Override
	public MongoExpression[] getChildExpressions() {
		MongoExpression[] childExprs = {input};
		return childExprs;
	}

	private MongoExpression input;
	private BsonValue sortBy;

	private final static Set<String> SUPPORTED_FIELDS = Collections
			.unmodifiableSet(new HashSet<String>(Arrays.asList("input", "sortBy")));

	@Override
	public Set<String> getSupportedFields() throws MongoSodaException {
		return SUPPORTED_FIELDS;
	}

	MongoSortArrayOp(final String op, final BsonValue val) throws MongoSodaException {
		this.opName = op;
		this.validateOpFields(val);

		final BsonDocument doc = val.asDocument();

		input = this.getFieldAsExpression(doc, "input", true);

		// sortBy is required even though input is read first, so a document with only input still
		// fails here.
		if (!doc.containsKey("sortBy")) {
			throw new MongoSodaException(MongoMessage.PSH_OP_FIELD_MISSING.get("sortBy", this.opName));
		}
		sortBy = doc.get("sortBy");
		// Because && binds tighter than ||, this rejects a sortBy that is neither a document nor a
		// number, and also an empty document: 1, -1 or {a: 1} pass, while {} and "a" fail.
		if (!sortBy.isDocument() && !sortBy.isNumber()
				|| (sortBy.isDocument() && sortBy.asDocument().size() == 0)) {
			throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(this.opName));
		}
		return;
	}

	@Override
	int getReturnType() {
		return 0;
	}

	public BsonValue getSortBy() {
		return sortBy;
	}
}
