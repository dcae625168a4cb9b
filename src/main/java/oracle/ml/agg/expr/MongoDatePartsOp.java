/*
 * Parses date operators into a node holding the date input and an optional format. Only
 * $dateFromString and $dateToString get past the constructor; every other code, including
 * single-part ones such as $year, is rejected at parse time with PSH_OP_NOT_SUPPORT. Allowed
 * argument keys come from a per-operator table, which validateOpFields checks before any field is
 * read.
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

import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoDatePartsOp extends MongoExpression {
  static final int DAYOFWEEK = 0;
  static final int DAYOFMONTH = 1;
  static final int DAYOFYEAR = 2;
  static final int HOUR = 3;
  static final int ISODAYOFWEEK = 4;
  static final int ISOWEEK = 5;
  static final int ISOWEEKYEAR = 6;
  static final int MILLISECOND = 7;
  static final int MINUTE = 8;
  static final int MONTH = 9;
  static final int SECOND = 10;
  static final int WEEK = 11;
  static final int YEAR = 12;

  static final int DATETOPARTS = 13;
  public static final int DATETOSTRING = 14;
  public static final int DATEFROMSTRING = 15;

  /**
   * Keys each supported operator accepts; any other key in the argument document makes
   * validateOpFields throw PSH_OP_FIELD_NOT_SUPPORT.
   */
  private static final Map<Integer, Set<String>> SUPPORTED_FIELDS;
  static {
    Map<Integer, Set<String>> m = new HashMap<Integer, Set<String>>();
    String[] ops1 = { "dateString", "format" };
    m.put(DATEFROMSTRING, new HashSet<String>(Arrays.asList(ops1)));
    String[] ops = { "date", "format" };
    m.put(DATETOSTRING, new HashSet<String>(Arrays.asList(ops)));
    SUPPORTED_FIELDS = Collections.unmodifiableMap(m);
  }

  MongoExpression dateExpr;
  MongoExpression timeZone;
  String formatStr;
  MongoExpression formatExpr;

  MongoExpression onNull;
  MongoExpression onError;

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.DATE_PARTS_OP;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    // The constructor never assigns timeZone, and formatExpr stays null for $dateToString, so
    // entries here may be null.
    MongoExpression[] exprs = {dateExpr, formatExpr, timeZone};
    return exprs;
  }

  @Override
  public Set<String> getSupportedFields() throws MongoSodaException {
    // Codes without a table entry throw here rather than returning an empty set.
    if (!SUPPORTED_FIELDS.containsKey(opType))
      throw new MongoSodaException(MongoMessage.PSH_OP_NOT_SUPPORT.get(opName));
    return SUPPORTED_FIELDS.get(opType);
  }

  public String getFormatString() { return formatStr; }
  @Override
  int getReturnType() { return 0; }

  MongoDatePartsOp(String op, int stype, BsonValue value) throws MongoSodaException {
    opType = stype;
    opName = op;
    if(opType != DATEFROMSTRING && opType != DATETOSTRING)
      throw new MongoSodaException(MongoMessage.PSH_OP_NOT_SUPPORT.get(opName));
    validateOpFields(value);
    BsonDocument doc = value.asDocument();
    // The required date input is read from "dateString" for $dateFromString and from "date" for
    // $dateToString; a missing key throws PSH_OP_FIELD_MISSING.
    dateExpr = getFieldAsExpression(doc, opType == DATEFROMSTRING ? "dateString" : "date", true);
    BsonValue val = doc.get("format");
    if (val != null) {
      // $dateToString keeps the format as a plain string, so a non-string format fails in
      // asString; $dateFromString parses it as an expression.
      if(opType == DATETOSTRING)
        formatStr = val.asString().getValue();
      else
        formatExpr = createExpression(val);
    }
  }
}
