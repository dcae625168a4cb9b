/*
 * Represents an object-shaped expression as an insertion-ordered map from field name to child
 * expression. The map is filled from a BSON document, from one key/expression pair, or later
 * through add. Its order drives both getChildExpressions and the debug text written by toString.
 */
package oracle.ml.agg.expr;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoObjectExpr extends MongoExpression {

	public MongoObjectExpr() {
		super();
	}

	public MongoObjectExpr(BsonValue jval) throws MongoSodaException {
		this();
		// A value that is not a document makes asDocument throw, so callers must pass a document;
		// each field value is parsed recursively.
		BsonDocument doc = jval.asDocument();
		for (Map.Entry<String,BsonValue> entry : doc.entrySet()) {
			map.put(entry.getKey(), MongoExpression.createExpression(entry.getValue()));
		}
	}

	public MongoObjectExpr(String key, MongoExpression expr) {
		this();
		map.put(key, expr);
	}

	@Override
	public void toString(StringBuilder sb, int level) {
		indent(sb, level);
		sb.append("MongoObjectExpr {\n");
		boolean first = true;
		// Entries are separated by a comma and newline, and the closing brace is appended without
		// indentation or a trailing newline.
		for(Map.Entry<String,MongoExpression> entry : map.entrySet()) {
			if(!first) {
				sb.append(",\n");
			}
			indent(sb, level + 1);
			sb.append(entry.getKey());
			sb.append(" :\n");
			entry.getValue().toString(sb, level + 1);
			first = false;
		}
		sb.append("}");
	}


	/**
	 * LinkedHashMap keeps keys in insertion order; putting an existing key replaces its expression
	 * but keeps its original position.
	 */
	LinkedHashMap<String, MongoExpression> map = new LinkedHashMap<String, MongoExpression>();

	public void add(String key, MongoExpression expr) {
		map.put(key, expr);
	}

	public MongoExpression getExpression(String key) {
		return map.get(key);
	}

	@Override
	public ExpressionType getExpressionType() {
		return ExpressionType.OBJ_EXPR;
	}

	@Override
	public MongoExpression[] getChildExpressions() {
		return map.values().toArray(new MongoExpression[0]);
	}

	@Override
	int getReturnType() {
		return 0;
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public Set<Map.Entry<String, MongoExpression>> getEntries() {
		return map.entrySet();
	}

	public Set<String> getKeys() {
		return map.keySet();
	}



}
