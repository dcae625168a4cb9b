/*
 * Parses a field path string such as "$a.b" or "$$ROOT.a" into a variable name and the dotted
 * steps that follow it. A leading "$$" names the variable explicitly, a single "$" means CURRENT,
 * and any other start is an error. A path has no child expressions.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

/**
 * MongoPathExpr.
 *
 */
public class MongoPathExpr extends MongoExpression {

	@Override
	public ExpressionType getExpressionType() {
		return ExpressionType.PATH_EXPR;
	}

	@Override
	public MongoExpression[] getChildExpressions() {
		return new MongoExpression[0];
	}

	/** {@expr.param current}. */
	public static final String VAR_CURRENT = "CURRENT";
	/** {@expr.param ROOT}. */
	public static final String VAR_ROOT = "ROOT";
	/** {@filter.pipeline NOW}. */
	public static final String VAR_NOW = "NOW";
	/** {@filter.pipeline cluster_time}. */
	public static final String VAR_CLUSTER_TIME = "CLUSTER_TIME";
	/** {@filter.pipeline remove}. */
	public static final String VAR_REMOVE = "REMOVE";
	/** {@filter.pipeline descend}. */
	public static final String VAR_DESCEND = "DESCEND";
	/** {@filter.pipeline prune}. */
	public static final String VAR_PRUNE = "PRUNE";
	/** {@filter.pipeline keep}. */
	public static final String VAR_KEEP = "KEEP";


	private String var;
	private String[] steps = null;


	MongoPathExpr(String path) throws MongoSodaException {

		// For example, "$$ROOT.a.b" splits into ["$$ROOT", "a", "b"], giving var ROOT and steps
		// ["a", "b"]; "$a.b" gives var CURRENT and steps ["a", "b"]; "$$ROOT" alone leaves an
		// empty steps array.
		steps = path.split("\\.");

		String firstTok = steps[0];

		// The "$$" test must come first, because every string starting with "$$" also starts with
		// "$".
		if (firstTok.startsWith("$$")) {
			var = steps[0].substring(2);
			String[] tmp = new String[steps.length - 1];
			for (int i = 1; i < steps.length; i++)
				tmp[i - 1] = steps[i];
			steps = tmp;
		} else if (firstTok.startsWith("$")) {
			var = "CURRENT";
			steps[0] = steps[0].substring(1);
		} else {
			throw new MongoSodaException("Invalid path: " + path);
		}
	}

	public String[] getSteps() {
		return steps;
	}

	@Override
	protected int getReturnType() {
		return ANY_TYPE;
	}

	public String getVariable() {
		return var;
	}
}
