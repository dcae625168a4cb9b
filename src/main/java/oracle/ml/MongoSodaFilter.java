package oracle.ml;

import java.util.Map;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonRegularExpression;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Turns a Mongo query filter into the filter the document store takes: dotted paths with array
 * steps become store paths (a.0.b is a[0].b), logical operators are rewritten level by level,
 * regular expression values become $regex conditions, and _id equal to (or $in) values that are
 * document keys becomes a condition on the keys ($id).
 */
public final class MongoSodaFilter {

  private MongoSodaFilter() {
  }

  /**
   * Returns a new filter; the given one is left as it is.
   *
   * @param rewriteKeys true when _id conditions are matched as document keys
   * @param dualityView true for a collection over a duality view
   */
  public static BsonDocument rewrite(BsonDocument filter, boolean rewriteKeys, boolean dualityView)
      throws MongoSodaException {
    if (filter == null) {
      return null;
    }

    BsonDocument result = new BsonDocument();

    for (Map.Entry<String, BsonValue> entry : filter.entrySet()) {
      String key = entry.getKey();
      BsonValue value = entry.getValue();

      // Each term is a full filter of its own, rewritten recursively with the same flags.
      if (key.equals("$and") || key.equals("$or") || key.equals("$nor")) {
        if (!value.isArray() || value.asArray().isEmpty()) {
          throw MongoCmd.buildException(MongoMessage.RR_INVALID_QUERY, key);
        }
        BsonArray terms = new BsonArray();
        for (BsonValue term : value.asArray()) {
          if (!term.isDocument()) {
            throw MongoCmd.buildException(MongoMessage.RR_INVALID_QUERY, key);
          }
          terms.add(rewrite(term.asDocument(), rewriteKeys, dualityView));
        }
        result.put(key, terms);
      } else if (key.startsWith("$")) {
        // $where, $expr, $text and the like need a query engine the store does not have
        throw MongoCmd.buildException(MongoMessage.RR_UNSUPPORTED_OPER, key);
      } else if (rewriteKeys && !dualityView && key.equals(BsonJsonUtils.MONGO_ID_FIELD)
                 && toKeys(value) != null) {
        result.put("$id", toKeys(value));
      } else {
        result.put(translatePathString(key), rewriteCondition(value));
      }
    }

    return result;
  }

  /**
   * The key form of an _id condition: a key for a value, an array of keys for {$in: [...]};
   * null when the condition or one of its values is no key.
   */
  private static BsonValue toKeys(BsonValue cond) {
    if (cond.isDocument()) {
      BsonDocument ops = cond.asDocument();
      if (ops.size() != 1 || !ops.containsKey("$in") || !ops.get("$in").isArray()) {
        return null;
      }
      BsonArray keys = new BsonArray();
      for (BsonValue v : ops.getArray("$in")) {
        BsonValue key = toKeys(v);
        // A nested array, an $in member that is no key, or any operator beside $in turns the whole
        // _id condition back into a field match. An empty $in list gives an empty key array.
        if (key == null || key.isArray()) {
          return null;
        }
        keys.add(key);
      }
      return keys;
    }
    if (cond.isArray()) {
      return null;
    }
    BsonValue key = BsonJsonUtils.validKeyValue(cond, false);
    String soid = (key == null) ? null : BsonJsonUtils.getKeyAsString(key);
    return (soid == null) ? null : new BsonString(soid);
  }

  /**
   * A regular expression value becomes {$regex, $options}; in an operator document, a $regex
   * given as a regular expression becomes its pattern, its flags going to $options.
   */
  private static BsonValue rewriteCondition(BsonValue value) throws MongoSodaException {
    if (value.isRegularExpression()) {
      return regex(value.asRegularExpression(), new BsonDocument());
    }
    if (!value.isDocument()) {
      return value;
    }

    BsonDocument cond = value.asDocument();
    BsonValue re = cond.get("$regex");

    if (re == null) {
      return value;
    }
    if (re.isRegularExpression()) {
      // The clone keeps the caller's filter unchanged when $regex and $options are replaced.
      BsonDocument result = cond.clone();
      return regex(re.asRegularExpression(), result);
    }
    if (!re.isString()) {
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_REGEX1, re.toString());
    }
    return value;
  }

  private static BsonDocument regex(BsonRegularExpression re, BsonDocument cond)
      throws MongoSodaException {
    String options = re.getOptions();
    BsonValue given = cond.get("$options");

    // A $options field beside the expression wins over the expression's own flags. For example,
    // /ab/i with $options "m" gives pattern "ab" and options "m".
    if (given != null) {
      if (!given.isString()) {
        throw MongoCmd.buildException(MongoMessage.RR_INVALID_REGEX2, given.toString());
      }
      options = given.asString().getValue();
    }
    for (char c : options.toCharArray()) {
      if ("imsx".indexOf(c) < 0) {
        throw MongoCmd.buildException(MongoMessage.RR_INVALID_REGEX2, options);
      }
    }

    cond.put("$regex", new BsonString(re.getPattern()));
    if (options.isEmpty()) {
      cond.remove("$options");
    } else {
      cond.put("$options", new BsonString(options));
    }
    return cond;
  }

  /**
   * Turns the numeric steps of a dotted path into array steps: "a.0.b" gives "a[0].b".
   */
  public static String translatePathString(String path) {
    String[] steps = path.split("\\.", -1);
    StringBuilder sb = new StringBuilder(path.length() + 4);

    for (int i = 0; i < steps.length; i++) {
      String step = steps[i];
      // The first step never becomes an index, and empty steps stay dotted. For example, "0.1"
      // gives "0[1]".
      if (i > 0 && !step.isEmpty() && step.chars().allMatch(Character::isDigit)) {
        sb.append('[').append(step).append(']');
      } else {
        if (i > 0) {
          sb.append('.');
        }
        sb.append(step);
      }
    }

    return sb.toString();
  }
}
