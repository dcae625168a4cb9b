/*
 * Parses a $project stage document into a single object-expression tree and records the projection
 * mode and whether _id is to be dropped. init checks the input, handles the _id flag apart from
 * the rest, then normalizes each remaining entry and merges it into projection. Normalization
 * turns numeric and boolean flags into TRUE/FALSE literals, builds expressions for everything
 * else, and expands dotted keys into nested objects. The projectionMode field is shared by every
 * normalization step, so the first entry fixes the mode and setMode rejects later entries that
 * disagree with it.
 */
package oracle.ml.agg;

import java.util.AbstractMap;
import java.util.Map;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoLiteralOp;
import oracle.ml.agg.expr.MongoObjectExpr;

import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoStageProject extends PipelineStage {
    /**
     * True only when _id was given a zero or false flag, so {_id: 0} sets it and {_id: 1} leaves
     * it false.
     */
    protected boolean removeKey;
    protected MongoObjectExpr projection;
    /**
     * Stays null until setMode or the _id-only case in init fixes it; when it is already SET,
     * flags are no longer read as include or exclude.
     */
    protected ProjectionMode projectionMode;

    enum ProjectionMode {
        EXCLUDE, INCLUDE, SET
    }

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        if (!stageVal.isDocument()) {
            throw MongoCmd.buildException(MongoMessage.RR_INVALID_TYPE, "$project", stageVal.getBsonType().toString());
        }
        BsonDocument selector = stageVal.asDocument();
        int size = selector.size();

        if (size == 0) {
            throw MongoCmd.buildException(MongoMessage.RR_EMPTY_PROJECT);
        }

        BsonValue idValue = selector.get("_id");
        if (idValue != null) {
            // assertNumeric returns null for a non-flag value such as "$x", so that _id stays in
            // the selector and is projected like any computed field.
            Boolean incExclude = assertNumeric(idValue);
            if (incExclude != null) {
                removeKey = !incExclude.booleanValue();
                // asDocument returns the same document object, so this removal also changes the
                // BsonDocument passed in as the stage value.
                selector.remove("_id");
                size--;
            }
        }
        // if size == 0 here, then we only had an _id:0 or _id:1 selector
        // we allow exclude/include modes to be mixed w/ exclude _id-only selector
        if (size == 0) {
            projectionMode = ProjectionMode.INCLUDE;
        }

        // Entries that share a first path step are combined here, e.g. {"a.b": 1, "a.c": 1}
        // becomes a: {b: TRUE, c: TRUE}; an _id-only selector leaves the projection empty.
        projection = new MongoObjectExpr();
        for (Map.Entry<String, BsonValue> entry : selector.entrySet()) {
            Map.Entry<String, MongoExpression> e = getNormalizedEntry(entry);
            merge(projection, e.getKey(), e.getValue());
        }
    }

    @Override
    public StageType getStageType() {
        return StageType.PROJECT;
    }

    /**
     * Adds key to result; when the key already exists, both values must be object expressions and
     * their children are merged recursively.
     */
    protected void merge(MongoObjectExpr result, String key, MongoExpression value) throws MongoSodaException {
        MongoExpression existing = result.getExpression(key);
        if (existing == null) {
            result.add(key, value);
            return;
        }
        // A literal meeting an object fails, e.g. {"a": 1, "a.b": 1} gives TRUE under a and then
        // {b: TRUE}, which raises RR_PROJECT_CONFLICT.
        if (existing.getExpressionType() != MongoExpression.ExpressionType.OBJ_EXPR ||
                value.getExpressionType() != MongoExpression.ExpressionType.OBJ_EXPR) {
            throw MongoCmd.buildException(MongoMessage.RR_PROJECT_CONFLICT, key);
        }
        MongoObjectExpr existingChild = (MongoObjectExpr) existing;
        MongoObjectExpr newChild = (MongoObjectExpr) value;
        for (Map.Entry<String, MongoExpression> e : newChild.getEntries()) {
            merge(existingChild, e.getKey(), e.getValue());
        }
    }

    // convert BSON key: value into a real ojson expression
    protected Map.Entry<String, MongoExpression> getNormalizedEntry(Map.Entry<String, BsonValue> entry)
            throws MongoSodaException {

        String key = entry.getKey();
        MongoExpression value = getNormalizedExpression(entry.getValue());
        return normalizeEntry(key, value);
    }

    /**
     * Turns a dotted key into nested object expressions keyed by the first path step,
     * so that projections sharing a common path beginning can be merged.
     */
    protected Map.Entry<String, MongoExpression> normalizeEntry(String key, MongoExpression value)
            throws MongoSodaException {

        // For "a.b.c" with value v the steps are [a, b, c], and the loop wraps from the inside
        // out: {c: v}, then {b: {c: v}}, returning the entry (a, {b: {c: v}}).
        String[] steps = MongoExpression.parsePath(key);
        for (int j = steps.length - 1; j > 0; j--) {
            value = new MongoObjectExpr(steps[j], value);
        }
        return new AbstractMap.SimpleEntry<>(steps[0], value);
    }

    private MongoExpression getNormalizedExpression(BsonValue value) throws MongoSodaException {
        // In SET mode no value is read as a flag, so even 0 or true is kept as an expression.
        if (projectionMode == ProjectionMode.SET) {
            return normalizeAndSetMode(MongoExpression.createExpression(value));
        }
        // Any non-zero number or true means include, e.g. 2.5 gives TRUE; 0 or false means
        // exclude.
        Boolean b = assertNumeric(value);
        // ordinary exp building
        if (b == null) {
            MongoExpression expr = MongoExpression.createExpression(value);
            return normalizeAndSetMode(expr);
        }
        if (b.booleanValue()) {
            setMode(ProjectionMode.INCLUDE);
            return MongoLiteralOp.TRUE;
        }
        // exclude
        setMode(ProjectionMode.EXCLUDE);
        return MongoLiteralOp.FALSE;
    }

    /**
     * Returns null for any type that is not a number or boolean, which callers take to mean "build
     * an expression".
     */
    private Boolean assertNumeric(BsonValue value) throws MongoSodaException {
        switch (value.getBsonType()) {
            case DOUBLE:
                return Boolean.valueOf(value.asDouble().doubleValue() != 0.0);
            case INT32:
                return Boolean.valueOf(value.asInt32().intValue() != 0);
            case INT64:
                return Boolean.valueOf(value.asInt64().longValue() != 0);
            case DECIMAL128:
                return Boolean.valueOf(value.asDecimal128().intValue() != 0);
            case BOOLEAN:
                return Boolean.valueOf(value.asBoolean().getValue());
            default:
                return null;
        }
    }

    /**
     * Normalizes the value side of a projection entry, mapping include/exclude flags
     * to TRUE/FALSE literals and recording the projection mode.
     */
    private MongoExpression normalizeAndSetMode(MongoExpression expr) throws MongoSodaException {
        switch (expr.getExpressionType()) {
            case LITERAL:
                if (projectionMode == ProjectionMode.SET) {
                    return expr;
                }
                MongoLiteralOp op = (MongoLiteralOp) expr;
                BsonValue value = op.getValue();

                Boolean val = null;
                // A $literal wrapper, or a literal that is not a number or boolean, is a computed
                // value and counts as include.
                if (op.isDollarLiteral() || ((val = assertNumeric(value)) == null)) {
                    setMode(ProjectionMode.INCLUDE);
                    return expr;
                }
                if (val.booleanValue()) {
                    setMode(ProjectionMode.INCLUDE);
                    return MongoLiteralOp.TRUE;
                }
                setMode(ProjectionMode.EXCLUDE);
                return MongoLiteralOp.FALSE;
            case OBJ_EXPR:
                MongoObjectExpr obj = (MongoObjectExpr) expr;
                // An empty nested object such as {a: {}} specifies nothing and is rejected.
                if (obj.isEmpty()) {
                    throw MongoCmd.buildException(MongoMessage.RR_BAD_NESTED_PROJECT);
                }

                MongoObjectExpr newObject = new MongoObjectExpr();
                // Nested keys are normalized recursively, so dotted keys inside a sub-object are
                // also expanded into nested objects.
                for (String key : obj.getKeys()) {
                    MongoExpression newExpr = normalizeAndSetMode(obj.getExpression(key));
                    Map.Entry<String, MongoExpression> newEntry = normalizeEntry(key, newExpr);

                    newObject.add(newEntry.getKey(), newEntry.getValue());
                }
                return newObject;
            default:
                // Operators and field paths are computed fields, which count as include.
                setMode(ProjectionMode.INCLUDE);
                return expr;
        }
    }
    /**
     * Sets the projection mode if none is set yet; a differing mode is an error unless the mode is SET.
     */
    private void setMode(ProjectionMode value) throws MongoSodaException {
        // With {a: 1, b: 0}, the first call fixes INCLUDE and the second throws RR_MIXED_PROJECT;
        // _id flags never reach this method, which is why {_id: 0, a: 1} is allowed.
        if (projectionMode == null) {
            projectionMode = value;
            return;
        }
        if (projectionMode != value && projectionMode != ProjectionMode.SET) {
            throw MongoCmd.buildException(MongoMessage.RR_MIXED_PROJECT);
        }
    }

    public MongoObjectExpr getProjection() {
        return projection;
    }

    public ProjectionMode getMode() {
        return projectionMode;
    }

    public boolean removeKey() {
        return removeKey;
    }
}
