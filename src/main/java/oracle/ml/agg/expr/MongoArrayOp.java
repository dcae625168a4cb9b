/*
 * Parses the argument of an array operator into child expressions and checks its shape for the
 * operator code in opType. The constructor takes one of two paths. Single-argument operators take
 * a bare value or a one-element array and return early. All other operators first turn an array
 * argument into one child per element and size exprs from a document argument, then a per-operator
 * switch fills or checks the slots and reads extra settings such as the variable name, limit or
 * zip options.
 */
package oracle.ml.agg.expr;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Implementation for array operations.
 *
 */
public class MongoArrayOp extends MongoExpression {

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.ARRAY_OP;
  }

  /**
   * Operator codes stored in opType; they are the keys of SUPPORTED_FIELDS and the cases of the
   * constructor switches.
   */
  public static final int FILTER = 0;
  static final int IN = 1;
  static final int IDX_ARRAY = 2;
  public static final int IS_ARRAY = 3;
  public static final int MAP = 4;
  public static final int ARR_TO_OBJ = 5;
  static final int RANGE = 6;
  public static final int REDUCE = 7;
  public static final int REV_ARRAY = 8;
  public static final int SIZE = 9;
  public static final int SLICE = 10;
  public static final int ZIP = 11;
  public static final int ELEM_AT = 12;
  public static final int CONCAT = 13;
  public static final int FIRST = 14;
  public static final int LAST = 15;
  public static final int FIRST_N = 16;
  public static final int LAST_N = 17;

  /**
   * Maps each operator code to the field names its document form accepts; an empty set marks
   * operators that take no named fields.
   */
  private static final Map<Integer, Set<String>> SUPPORTED_FIELDS;

  static {
    Map<Integer, Set<String>> m = new HashMap();
    m.put(IS_ARRAY, Collections.emptySet());
    m.put(ARR_TO_OBJ, Collections.emptySet());
    m.put(REV_ARRAY, Collections.emptySet());
    m.put(SIZE, Collections.emptySet());
    m.put(SLICE, Collections.emptySet());
    m.put(ELEM_AT, Collections.emptySet());
    m.put(CONCAT, Collections.emptySet());
    m.put(FIRST, Collections.emptySet());
    m.put(LAST, Collections.emptySet());

    m.put(FILTER, new HashSet<>(Arrays.asList("input", "cond", "as", "limit")));
    m.put(MAP, new HashSet<>(Arrays.asList("input", "as", "in")));
    m.put(REDUCE, new HashSet<>(Arrays.asList("input", "initialValue", "in")));
    m.put(ZIP, new HashSet<>(Arrays.asList("inputs", "useLongestLength", "defaults")));

    m.put(FIRST_N,
            new HashSet<>(Arrays.asList("input", "n")));
    m.put(LAST_N,
            new HashSet<>(Arrays.asList("input", "n")));
    // The map is made unmodifiable, so the sets handed out by getSupportedFields are shared by
    // every instance of the class.
    SUPPORTED_FIELDS = Collections.unmodifiableMap(m);
  }

  /**
   * Child expressions in argument order. For document forms the slots are fixed: input, then cond,
   * in, initialValue or n. For $zip there is one slot per entry of "inputs".
   */
  private MongoExpression[] exprs;
  // MAP,FILTER and REDUCE specific
  // the current value name in array.
  private String name = "this";
  // For filter: the number of result document.
  private int limit = 0;

  // ZIP specific
  private boolean longest = false;
  private MongoExpression defaultArr;

  public String getName() {
    return name;
  }

  public int getLimit() {
    return limit;
  }

  public MongoExpression getDefaults() {
    return defaultArr;
  }

  public boolean isLongest() {
    return longest;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return exprs;
  }

  @Override
  public Set<String> getSupportedFields() throws MongoSodaException
  {
    // IN, IDX_ARRAY and RANGE have no entry in the map, so asking for their fields raises
    // PSH_OP_NOT_SUPPORT rather than returning null.
    if (!SUPPORTED_FIELDS.containsKey(opType))
      throw new MongoSodaException(
              MongoMessage.PSH_OP_NOT_SUPPORT.get(opName));
    return SUPPORTED_FIELDS.get(opType);
  }

  MongoArrayOp(String op, int stype, BsonValue value) throws MongoSodaException {
    opType = stype;
    opName = op;
    int size = 0;
    BsonArray array = null;
    BsonDocument doc = null;
    switch (opType) {
      case IS_ARRAY:
      case ARR_TO_OBJ:
      case REV_ARRAY:
      case SIZE:
      case FIRST:
      case LAST:
        // Both ["$a"] and "$a" give a single child. An array of any other length, such as ["$a",
        // "$b"], is rejected.
        if (value.isArray()) {
          array = value.asArray();
          if (array.size() != 1)
            throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
          exprs = new MongoExpression[1];
          exprs[0] = createExpression(array.get(0));
        } else {
          exprs = new MongoExpression[1];
          exprs[0] = createExpression(value);
        }
        // Returning here skips the general allocation and the per-operator switch, which have no
        // cases for these six operators.
        return;
      default:
        break;
    }
    // A document allocates one slot per key, so {input: "$a", cond: true} gets two slots. $zip is
    // left out because its slot count comes from the length of "inputs", not from the number of
    // keys.
    if (value.isArray()) {
      array = value.asArray();
      size = array.size();
      exprs = new MongoExpression[size];
      for (int i = 0; i < size; i++)
        exprs[i] = createExpression(array.get(i));
    } else if (value.isDocument()) {
      doc = value.asDocument();
      size = doc.size();
      if (this.opType != ZIP)
        exprs = new MongoExpression[size];
    }

    switch (opType) {
      case FILTER:
        validateOpFields(doc);
        exprs[0] = getFieldAsExpression(doc, "input", true);
        exprs[1] = getFieldAsExpression(doc, "cond", true);
        // When "as" is absent, name keeps its default "this".
        if (doc.containsKey("as"))
          name = doc.get("as").asString().getValue();
        if (doc.containsKey("limit")) {
          // Only an int32 limit is accepted, so 2.0 fails; when limit is absent it stays 0.
          if (!doc.get("limit").isInt32())
            throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
          limit = doc.get("limit").asInt32().getValue();
        }
        break;
      case IN:
        if (array == null || size != 2)
          throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
        // The arguments are stored in reverse order. For [ "$x", [1, 2] ], exprs[0] holds the [1,
        // 2] expression and exprs[1] holds "$x".
        exprs[0] = createExpression(array.get(1));
        exprs[1] = createExpression(array.get(0));
        break;
      case IDX_ARRAY:
        // The earlier loop has already created the children, so only the count of 2 to 4 is
        // checked here.
        if (array == null || size < 2 || size > 4)
          throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
        break;
      case MAP:
        validateOpFields(doc);
        exprs[0] = getFieldAsExpression(doc, "input", true);
        exprs[1] = getFieldAsExpression(doc, "in", true);
        if (doc.containsKey("as")) {
          BsonValue val = doc.get("as");
          if (!val.isString())
            throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
          name = val.asString().getValue();
        }
        break;
      case RANGE:
        if (array == null || size < 2 || size > 4)
          throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
        // Slots 0 and 1, plus slot 2 when there are three arguments, are rebuilt from the same
        // array elements the earlier loop used.
        exprs[0] = createExpression(array.get(0));
        exprs[1] = createExpression(array.get(1));
        if (size == 3)
          exprs[2] = createExpression(array.get(2));
        break;
      case REDUCE:
        validateOpFields(doc);
        exprs[0] = getFieldAsExpression(doc, "input", true);
        exprs[1] = getFieldAsExpression(doc, "initialValue", true);
        // Three slots are needed, so the document must contain all of input, initialValue and in.
        exprs[2] = getFieldAsExpression(doc, "in", true);
        break;
      case ZIP:
        validateOpFields(doc);
        array = getFieldAsArray(doc, "inputs", true);
        size = array.size();
        exprs = new MongoExpression[size];
        for (int i = 0; i < size; i++)
          exprs[i] = createExpression(array.get(i));
        // useLongestLength has to be read before "defaults" is checked, because defaults are only
        // allowed once longest is true. {inputs: [a, b], defaults: [0, 0]} on its own is rejected.
        BsonValue val = doc.get("useLongestLength");
        if (val != null) {
          if (!val.isBoolean())
            throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
          longest = val.asBoolean().getValue();
        }
        if (doc.containsKey("defaults")) {
          if (!longest)
            throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
          defaultArr = createExpression(doc.get("defaults"));
        }
        break;
      case SLICE:
        break;
      case ELEM_AT:
        if (array == null || size != 2)
          throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
        break;
      case CONCAT:
        if (array == null)
          throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
        break;
      case FIRST_N:
      case LAST_N:
        validateOpFields(doc);
        exprs[0] = getFieldAsExpression(doc, "input", true);
        exprs[1] = getFieldAsExpression(doc, "n", true);
        break;
      default:
        throw new MongoSodaException(MongoMessage.PSH_OP_NOT_SUPPORT.get(opName));
    }
  }

  @Override
  public int getReturnType() {
    return 0; // We cannot judge the return type.
  }
}
