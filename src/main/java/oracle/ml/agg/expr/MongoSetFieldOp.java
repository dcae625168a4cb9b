/*
 * Parses $setField, or its unset form when isUnsetOp is true, from a document into three child
 * expressions: field, input and value. getChildExpressions returns them in that order.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonType;
import org.bson.BsonValue;

class MongoSetFieldOp extends MongoExpression {

	@Override
	public ExpressionType getExpressionType() {
		return ExpressionType.SET_FIELD_OP;
	}

	@Override
	public MongoExpression[] getChildExpressions() {
		MongoExpression[] exprs = {field, input, setVal};
		return exprs;
	}

	MongoExpression input;
	MongoExpression setVal;
	MongoExpression field;
	boolean unset = false;

	MongoSetFieldOp(String op, BsonValue val,boolean isUnsetOp) throws MongoSodaException {

		opName = op;
		this.unset = isUnsetOp;
		if (val.isDocument()) {
			BsonDocument doc = val.asDocument();
			// Must contain field and input; value is required unless unsetting

			val = doc.get("field");
			// A missing key, a BSON null and an undefined value are all rejected in the same way,
			// for field here and for input below.
			if (val == null || val.isNull() || val.getBsonType() == BsonType.UNDEFINED)
				throw new MongoSodaException("Invalid $setField");
			field = MongoExpression.createExpression(val);

			val = doc.get("input");
			if (val == null || val.isNull() || val.getBsonType() == BsonType.UNDEFINED)
				throw new MongoSodaException("Invalid $setField");
			input = MongoExpression.createExpression(val);

			val = doc.get("value");
			// In the unset form the value key is optional, so when it is absent createExpression
			// receives null on the next line.
			if (!isUnsetOp) {
				if (val == null || val.isNull() || val.getBsonType() == BsonType.UNDEFINED)
					throw new MongoSodaException("Invalid $setField");
			}
			setVal = MongoExpression.createExpression(val);

		} else
			throw new MongoSodaException("Invalid $setField");

	}

	@Override
	int getReturnType() {
		return 0;
	}

}
