/*
 * Defines the base of the parsed aggregation-expression tree and the parser that builds it.
 * createExpression inspects the shape of a BSON value and returns the matching node: operator
 * documents go through one large switch to a subclass constructor, which calls createExpression on
 * its own arguments, so the tree is built recursively top-down. Subclasses set opType and opName
 * and use validateOpFields, getFieldAsExpression and getFieldAsArray to check their arguments,
 * while getChildExpressions feeds the indented toString dump. Parse errors surface as
 * MongoSodaException carrying a MongoMessage code.
 */
package oracle.ml.agg.expr;

import java.util.Collections;
import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.MongoStageGroup;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonNull;
import org.bson.BsonUndefined;
import org.bson.BsonValue;

public abstract class MongoExpression {
  /**
   * One constant per node kind; each subclass returns its own from getExpressionType, so callers
   * can branch on the kind without instanceof.
   */
  public enum ExpressionType { ACCUMULATE_OP, ARRAY_EXPR, ARRAY_OP, BOOLEAN_OP, COMP_OP, COND_OP, CONVERT_OP, 
    DATE_PARTS_OP, IF_NULL_OP, LITERAL, MERGE_OBJ, NUMERIC_1_OP, NUMERIC_OP, OBJ_EXPR, OBJ_TO_ARRAY, 
    PATH_EXPR, RAND_OP, SET_FIELD_OP, SET_OP, SORT_ARRAY_OP, STRING_OP, TRIM_STRING_OP }

  /**
   * Shared BSON constants that code can use as ready-made values instead of allocating new ones.
   */
  public static final BsonValue BSON_NULL = new BsonNull();
  static final BsonValue BSON_UNDEFINED = new BsonUndefined();
  static final BsonValue BSON_NaN = new BsonDouble(Double.NaN);
  
  /**
   * Returned by getReturnType when a node's result type is not fixed, as MongoConvertOp does; the
   * other nodes shown return 0.
   */
  static final int ANY_TYPE = -1;
  /**
   * Shared zero-length child array for leaf nodes; sharing works because an empty array cannot be
   * modified.
   */
  public static final MongoExpression[] EMPTY_ARRAY = new MongoExpression[0];

  /**
   * Subclass-specific operator code. The same number means different things in different
   * subclasses (0 is CONVERT in MongoConvertOp and DAYOFWEEK in MongoDatePartsOp), so read it
   * together with getExpressionType.
   */
  protected int opType;
  /**
   * Operator key as written, such as "$add", used in error messages.
   */
  protected String opName;

  MongoExpression() {}

  public abstract ExpressionType getExpressionType();
  /**
   * May contain null entries for absent optional arguments; callers must skip them, as toString
   * does.
   */
  public abstract MongoExpression[] getChildExpressions();
  abstract int getReturnType();

  /**
   * The default allows no keys at all, so validateOpFields throws on any non-empty document unless
   * the subclass overrides this with its accepted keys.
   */
  public Set<String> getSupportedFields() throws MongoSodaException {
    return Collections.emptySet();
  }

  public int getOpType(){
    return opType;
  }
  public String toString() {
    StringBuilder builder = new StringBuilder();
    toString(builder, 0);
    return builder.toString();
  }
  /**
   * Writes this node's simple class name, indented three spaces per depth level, then writes each
   * non-null child depth-first on a new line one level deeper. For example, a node at depth 0 with
   * two literal children prints its class name, then two lines that each start with three spaces
   * followed by the child's value.
   */
  public void toString(StringBuilder builder, int depth) {
    indent(builder, depth);
    builder.append(getClass().getSimpleName());
    for(MongoExpression e : getChildExpressions()) {
      // optional children may be absent
      if (e == null)
        continue;
      builder.append("\n");
          e.toString(builder, depth + 1);
    }
  }
  protected void indent(StringBuilder builder, int depth) {
    for(int i = 0; i < depth; i++) builder.append("   ");
  }

  public String getOp() {
    return opName;
  }

  /**
   * Returns null for a null value so optional fields can be passed straight through; callers then
   * hold null children.
   */
  public static MongoExpression createExpression(BsonValue expr) throws MongoSodaException {
    if(expr == null)
      return null;
    MongoExpression root = null;
    //1. document
    if (expr.isDocument()) {
      BsonDocument doc = expr.asDocument();
      // {} is an object expression, not an operator, since it has no first key to dispatch on.
      if (doc.isEmpty())
        return new MongoObjectExpr(expr); //empty obj
      // Only the first key decides. A "$" prefix makes the document an operator document;
      // otherwise the whole document is an object expression, so {a: 1, $add: [...]} is treated as
      // an object.
      String op = doc.getFirstKey();
      BsonValue value = doc.get(op);
      if (op.startsWith("$")) {
        // An operator document must have exactly one key; {$add: [1, 2], x: 1} throws PSH_BAD_EXPR
        // with the text "$add, x".
        if (doc.size() > 1)
          throw new MongoSodaException(MongoMessage.PSH_BAD_EXPR.get(String.join(", ", doc.keySet())));
        // Each case passes the operator name, a class-specific code and the raw argument to a
        // constructor, which validates the argument and parses nested expressions; constructor
        // errors propagate out of this call.
        switch (op) {
          case "$abs":
            root = new MongoNumeric1Op(op, MongoNumeric1Op.ABS, value);
            break;
          case "$add":
            root = new MongoNumericOp(op, MongoNumericOp.ADD, value);
            break;
          case "$ceil":
            root = new MongoNumeric1Op(op, MongoNumeric1Op.CEIL, value);
            break;
          case "$divide":
            root = new MongoNumericOp(op, MongoNumericOp.DIVIDE, value);
            break;
          case "$exp":
            root = new MongoNumeric1Op(op, MongoNumeric1Op.EXP, value);
            break;
          case "$floor":
            root = new MongoNumeric1Op(op, MongoNumeric1Op.FLOOR, value);
            break;
          case "$ln":
            root = new MongoNumeric1Op(op, MongoNumeric1Op.LN, value);
            break;
          case "$log10":
            root = new MongoNumeric1Op(op, MongoNumeric1Op.LOG10, value);
            break;
          case "$mod":
            root = new MongoNumericOp(op, MongoNumericOp.MOD, value);
            break;
          case "$multiply":
            root = new MongoNumericOp(op, MongoNumericOp.MULT, value);
            break;
          case "$pow":
            root = new MongoNumericOp(op, MongoNumericOp.POW, value);
            break;
          case "$round":
            root = new MongoNumericOp(op, MongoNumericOp.ROUND, value);
            break;
          case "$sqrt":
            root = new MongoNumeric1Op(op, MongoNumeric1Op.SQRT, value);
            break;
          case "$subtract":
            root = new MongoNumericOp(op, MongoNumericOp.SUBTRT, value);
            break;
          case "$trunc":
            root = new MongoNumericOp(op, MongoNumericOp.TRUNC, value);
            break;
          case "$arrayElemAt":
            root = new MongoArrayOp(op, MongoArrayOp.ELEM_AT, value);
            break;
          case "$arrayToObject":
            root = new MongoArrayOp(op, MongoArrayOp.ARR_TO_OBJ, value);
            break;
          case "$concatArrays":
            root = new MongoArrayOp(op, MongoArrayOp.CONCAT, value);
            break;
          case "$filter":
            root = new MongoArrayOp(op, MongoArrayOp.FILTER, value);
            break;
          case "$in":
            root = new MongoArrayOp(op, MongoArrayOp.IN, value);
            break;
          case "$indexOfArray":
            root = new MongoArrayOp(op, MongoArrayOp.IDX_ARRAY, value);
            break;
          case "$isArray":
            root = new MongoArrayOp(op, MongoArrayOp.IS_ARRAY, value);
            break;
          case "$map":
            root = new MongoArrayOp(op, MongoArrayOp.MAP, value);
            break;
          case "$rand":
            // $rand and $sortArray constructors take no operator code.
            root = new MongoRandOp(op, value);
            break;
          case "$range":
            root = new MongoArrayOp(op, MongoArrayOp.RANGE, value);
            break;
          case "$reduce":
            root = new MongoArrayOp(op, MongoArrayOp.REDUCE, value);
            break;
          case "$reverseArray":
            root = new MongoArrayOp(op, MongoArrayOp.REV_ARRAY, value);
            break;
          case "$size":
            root = new MongoArrayOp(op, MongoArrayOp.SIZE, value);
            break;
          case "$slice":
            root = new MongoArrayOp(op, MongoArrayOp.SLICE, value);
            break;
          case "$zip":
            root = new MongoArrayOp(op, MongoArrayOp.ZIP, value);
            break;
          case "$first":
            root = new MongoArrayOp(op, MongoArrayOp.FIRST, value);
            break;
          case "$firstN":
            root = new MongoArrayOp(op, MongoArrayOp.FIRST_N, value);
            break;
          case "$last":
            root = new MongoArrayOp(op, MongoArrayOp.LAST, value);
            break;
          case "$lastN":
            root = new MongoArrayOp(op, MongoArrayOp.LAST_N, value);
            break;
          case "$sortArray":
            root = new MongoSortArrayOp(op, value);
            break;
          case "$and":
            root = new MongoBooleanOp(op, MongoBooleanOp.OP_AND, value);
            break;
          case "$not":
            root = new MongoBooleanOp(op, MongoBooleanOp.OP_NOT, value);
            break;
          case "$or":
            root = new MongoBooleanOp(op, MongoBooleanOp.OP_OR, value);
            break;
          case "$cmp":
            root = new MongoCompOp(op, MongoCompOp.OP_COMP, value);
            break;
          case "$eq":
            root = new MongoCompOp(op, MongoCompOp.OP_EQ, value);
            break;
          case "$gt":
            root = new MongoCompOp(op, MongoCompOp.OP_GT, value);
            break;
          case "$gte":
            root = new MongoCompOp(op, MongoCompOp.OP_GTE, value);
            break;
          case "$lt":
            root = new MongoCompOp(op, MongoCompOp.OP_LT, value);
            break;
          case "$lte":
            root = new MongoCompOp(op, MongoCompOp.OP_LTE, value);
            break;
          case "$ne":
            root = new MongoCompOp(op, MongoCompOp.OP_NE, value);
            break;
          case "$cond":
            root = new MongoCondOp(op, value);
            break;
          case "$ifNull":
            root = new MongoIfNullOp(op, value);
            break;
          case "$dateFromParts":
            // Date-part codes other than DATEFROMSTRING and DATETOSTRING are rejected by the
            // MongoDatePartsOp constructor, so these operators fail at parse time with
            // PSH_OP_NOT_SUPPORT.
            root = new MongoDatePartsOp(op, MongoDatePartsOp.DATETOPARTS, value);
            break;
          case "$dateFromString":
            root = new MongoDatePartsOp(op, MongoDatePartsOp.DATEFROMSTRING, value);
            break;
          case "$dateToParts":
            root = new MongoDatePartsOp(op, MongoDatePartsOp.DATETOPARTS, value);
            break;
          case "$dayOfMonth":
            root = new MongoDatePartsOp(op, MongoDatePartsOp.DAYOFMONTH, value);
            break;
          case "$dayOfWeek":
            root = new MongoDatePartsOp(op, MongoDatePartsOp.DAYOFWEEK, value);
            break;
          case "$dayOfYear":
            root = new MongoDatePartsOp(op, MongoDatePartsOp.DAYOFYEAR, value);
            break;
          case "$hour":
            root = new MongoDatePartsOp(op, MongoDatePartsOp.HOUR, value);
            break;
          case "$isoDayOfWeek":
            root = new MongoDatePartsOp(op, MongoDatePartsOp.ISODAYOFWEEK, value);
            break;
          case "$isoWeekYear":
            root = new MongoDatePartsOp(op, MongoDatePartsOp.ISOWEEKYEAR, value);
            break;
          case "$millisecond":
            root = new MongoDatePartsOp(op, MongoDatePartsOp.MILLISECOND, value);
            break;
          case "$minute":
            root = new MongoDatePartsOp(op, MongoDatePartsOp.MINUTE, value);
            break;
          case "$month":
            root = new MongoDatePartsOp(op, MongoDatePartsOp.MONTH, value);
            break;
          case "$second":
            root = new MongoDatePartsOp(op, MongoDatePartsOp.SECOND, value);
            break;
          case "$week":
            root = new MongoDatePartsOp(op, MongoDatePartsOp.WEEK, value);
            break;
          case "$year":
            root = new MongoDatePartsOp(op, MongoDatePartsOp.YEAR, value);
            break;
          case "$dateToString":
            root = new MongoDatePartsOp(op, MongoDatePartsOp.DATETOSTRING, value);
            break;
          case "$literal":
            // The argument is kept unparsed and flagged as coming from $literal, so {$literal:
            // "$a"} stays the string "$a" instead of becoming a field path.
            root = new MongoLiteralOp(value, true);
            break;
          case "$mergeObjects":
            root = new MongoMergeObjectOp(op, value);
            break;
          case "$objectToArray":
            root = new MongoObjectToArrayOp(op, value);
            break;
          case "$setField":
            // $setField passes false and $unsetField passes true; that flag is the only difference
            // between the two cases.
            root = new MongoSetFieldOp(op, value, false);
            break;
          case "$unsetField":
            root = new MongoSetFieldOp(op, value, true);
            break;
          //SetExpr
          case "$allElementsTrue":
            // Set operators share one class and are told apart by their code.
            root = new MongoSetOp(op, MongoSetOp.ALLTRUE, value);
            break;
          case "$anyElementTrue":
            root = new MongoSetOp(op, MongoSetOp.ANYTRUE, value);
            break;
          case "$setDifference":
            root = new MongoSetOp(op,MongoSetOp.DIFFERENCE, value);
            break;
          case "$setEquals":
            root = new MongoSetOp(op,MongoSetOp.EQUALS, value);
            break;
          case "$setIntersection":
            root = new MongoSetOp(op, MongoSetOp.INTERSECT, value);
            break;
          case "$setIsSubset":
            root = new MongoSetOp(op,MongoSetOp.SUBSET, value);
            break;
          case "$setUnion":
            root = new MongoSetOp(op,MongoSetOp.UNION, value);
            break;
          case "$concat":
            // String operators: the trim variants go to MongoTrimStrOp and the rest go to
            // MongoStringOp.
            root = new MongoStringOp(op, MongoStringOp.CONCAT, value);
            break;
          case "$indexOfBytes":
            root = new MongoStringOp(op, MongoStringOp.BYTES_IDX, value);
            break;
          case "$indexOfCP":
            root = new MongoStringOp(op, MongoStringOp.CP_IDX, value);
            break;
          case "$ltrim":
            root = new MongoTrimStrOp(op, MongoTrimStrOp.LTRIM, value);
            break;
          case "$rtrim":
            root = new MongoTrimStrOp(op, MongoTrimStrOp.RTRIM, value);
            break;
          case "$split":
            root = new MongoStringOp(op, MongoStringOp.SPLIT, value);
            break;
          case "$strLenBytes":
            root = new MongoStringOp(op, MongoStringOp.LEN_BYTES, value);
            break;
          case "$strLenCP":
            root = new MongoStringOp(op, MongoStringOp.LEN_CP, value);
            break;
          case "$strcasecmp":
            root = new MongoStringOp(op, MongoStringOp.CASE_COMP, value);
            break;
          case "$substr":
            root = new MongoStringOp(op, MongoStringOp.SUBSTR, value);
            break;
          case "$substrBytes":
            root = new MongoStringOp(op, MongoStringOp.SUBSTR_BYTES, value);
            break;
          case "$substrCP":
            root = new MongoStringOp(op, MongoStringOp.SUBSTR_CP, value);
            break;
          case "$toLower":
            root = new MongoStringOp(op, MongoStringOp.TO_LOWER, value);
            break;
          case "$trim":
            root = new MongoTrimStrOp(op, MongoTrimStrOp.TRIM, value);
            break;
          case "$toUpper":
            root = new MongoStringOp(op, MongoStringOp.TO_UPPER, value);
            break;
          case "$replaceOne":
            root = new MongoStringOp(op, MongoStringOp.REPLACE_ONE, value);
            break;
          case "$replaceAll":
            root = new MongoStringOp(op, MongoStringOp.REPLACE_ALL, value);
            break;
          case "$convert":
            // $convert and the $to... shortcuts all build MongoConvertOp; only CONVERT reads named
            // fields from a document.
            root = new MongoConvertOp(op, MongoConvertOp.CONVERT, value);
            break;
          case "$isNumber":
            root = new MongoConvertOp(op, MongoConvertOp.IS_NUMBER, value);
            break;
          case "$toBool":
            root = new MongoConvertOp(op, MongoConvertOp.TO_BOOL, value);
            break;
          case "$toDate":
            root = new MongoConvertOp(op, MongoConvertOp.TO_DATE, value);
            break;
          case "$toDecimal":
            root = new MongoConvertOp(op, MongoConvertOp.TO_DECIMAL, value);
            break;
          case "$toDouble":
            root = new MongoConvertOp(op, MongoConvertOp.TO_DOUBLE, value);
            break;
          case "$toInt":
            root = new MongoConvertOp(op, MongoConvertOp.TO_INT, value);
            break;
          case "$toLong":
            root = new MongoConvertOp(op, MongoConvertOp.TO_LONG, value);
            break;
          case "$toObjectId":
            root = new MongoConvertOp(op, MongoConvertOp.TO_OID, value);
            break;
          case "$toString":
            root = new MongoConvertOp(op, MongoConvertOp.TO_STRING, value);
            break;
          case "$type":
            root = new MongoConvertOp(op, MongoConvertOp.TYPE, value);
            break;
          // AccumaExpr
          case "$avg":
            // The operator code here is the MongoStageGroup accumulator enum instead of an int.
            root = new MongoAccumulateOp(op, MongoStageGroup.MongoAccumulator.$avg, value);
            break;
          case "$max":
            root = new MongoAccumulateOp(op, MongoStageGroup.MongoAccumulator.$max, value);
            break;
          case "$min":
            root = new MongoAccumulateOp(op, MongoStageGroup.MongoAccumulator.$min, value);
            break;
          case "$stdDevPop":
            root = new MongoAccumulateOp(op, MongoStageGroup.MongoAccumulator.$stdDevPop, value);
            break;
          case "$stdDevSamp":
            root = new MongoAccumulateOp(op, MongoStageGroup.MongoAccumulator.$stdDevSamp, value);
            break;
          case "$sum":
            root = new MongoAccumulateOp(op, MongoStageGroup.MongoAccumulator.$sum, value);
            break;
          default:
            // Any other "$" key, including a misspelled one, throws PSH_EXPR_NOT_SUPPORT naming
            // the operator.
            throw new MongoSodaException(MongoMessage.PSH_EXPR_NOT_SUPPORT.get(op));
        }
      } else {
        // Returned directly, skipping the shared return below.
        return new MongoObjectExpr(expr);
      }
    } else if (expr.isArray()){
      // An array becomes an array expression regardless of its contents.
      root = new MongoArrayExpr(expr);
    } else if (expr.isString()) {
      String str = expr.asString().getValue();
      // Any string starting with "$", such as "$a.b" or a "$$"-prefixed name, becomes a path
      // expression; other strings are literals.
      if (str.startsWith("$")) {
        root = new MongoPathExpr(str);
      } else {
        root = new MongoLiteralOp(expr);
      }
    } else {
      // Numbers, booleans, null, dates and other scalar types become literals unchanged.
      root = new MongoLiteralOp(expr);
    }

    return root;
  }

  public static String[] parsePath(String path) throws MongoSodaException {
    // Splits on literal dots, so "a.b.c" gives [a, b, c]. String.split drops trailing empty parts,
    // so "a." gives [a], while "a..b" keeps an empty middle part.
    return path.split("\\.");
  }
  protected void validateOpFields(BsonValue value) throws MongoSodaException {
    // A null or non-document argument is rejected before any key is checked.
    if (value == null || !value.isDocument())
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
    BsonDocument doc = value.asDocument();
    // This call may throw itself, as MongoDatePartsOp does for codes it lacks.
    Set<String> supported = getSupportedFields();

    Set<String> allFields = doc.keySet();
    // Only unknown keys are rejected here; required keys are checked separately by
    // getFieldAsExpression or getFieldAsArray.
    for(String field : allFields) {
      if(!supported.contains(field))
        throw new MongoSodaException(MongoMessage.PSH_OP_FIELD_NOT_SUPPORT.get(field, opName));
    }

  }

  protected MongoExpression getFieldAsExpression(BsonDocument doc, String fieldName, boolean isRequired) throws MongoSodaException {
    // Presence is tested by key, so a key holding BSON null counts as present and yields a null
    // literal, not a missing field.
    if(doc.containsKey(fieldName))
      return createExpression(doc.get(fieldName));
    else {
      if(isRequired)
        throw new MongoSodaException(MongoMessage.PSH_OP_FIELD_MISSING.get(fieldName, opName));
      // An absent optional field returns null, which subclasses store as a null child.
      return null;
    }
  }

  /**
   * Returns the raw BsonArray without parsing its elements. A present non-array value throws
   * PSH_OP_INVALID_ARGS, and an absent key either throws or returns null, as in
   * getFieldAsExpression.
   */
  protected BsonArray getFieldAsArray(BsonDocument doc, String fieldName, boolean isRequired) throws MongoSodaException {
    if(doc.containsKey(fieldName)) {
      BsonValue value = doc.get(fieldName);
      if (value.isArray())
        return value.asArray();
      else {
        throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
      }
    } else {
      if(isRequired)
        throw new MongoSodaException(MongoMessage.PSH_OP_FIELD_MISSING.get(fieldName, opName));
      return null;
    }
  }

}
