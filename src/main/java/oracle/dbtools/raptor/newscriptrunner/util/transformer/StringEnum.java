/*
 * Restricts strings to a fixed set of items, matching case-insensitively by default. In that mode
 * the input is mapped back to the item's declared spelling, so "yes" checked against item "YES"
 * returns "YES". With caseInsensitive false the string passes through unchanged, and TypedEnum
 * checks exact membership.
 */
package oracle.dbtools.raptor.newscriptrunner.util.transformer;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import oracle.dbtools.raptor.newscriptrunner.util.parser.PrimitiveTransformers;

public class StringEnum extends TypedEnum<String> {

  public StringEnum(String... items) {
    this(true, items);
  }

  public StringEnum(boolean caseInsensitive, String... items) {
    super(caseInsensitive ? new CaseInsensitiveTransformer(items)
        : PrimitiveTransformers.get(String.class), items);
  }

  private static class CaseInsensitiveTransformer implements Function<String, String> {

    CaseInsensitiveTransformer(String... items) {
      for (String item : items) {
        // Items that differ only in case, such as "On" and "ON", collide in the case-insensitive
        // map and are refused.
        if (itemMap.containsKey(item)) {
          throw new IllegalArgumentException(
              "case insensitive item specified to StringEnum is a duplicate: " + item);
        } else {
          itemMap.put(item, item);
        }
      }
    }

    public String apply(String value) {
      String result = itemMap.get(value);
      if (result == null) {
        // Unknown values fail here, before TypedEnum's membership check, which then always passes.
        throw new IllegalArgumentException();
      } else {
        return result;
      }
    }

    private final Map<String, String> itemMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  }
}
