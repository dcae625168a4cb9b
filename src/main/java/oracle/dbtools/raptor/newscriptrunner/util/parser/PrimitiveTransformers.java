/*
 * Maps String and the boxed primitive classes to functions that parse a string into that type. The
 * map is filled once in the static initializer and only read afterwards, through get.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class PrimitiveTransformers {

  private PrimitiveTransformers() {
  }

  /**
   * Returns the registered parser for cls, so get(Integer.class) yields a function turning "42"
   * into 42; an unregistered class such as BigDecimal raises IllegalArgumentException carrying its
   * simple name.
   */
  public static <T> Function<String, T> get(Class<T> cls) {
    Function<String, T> result = (Function<String, T>) TRANSFORMER_MAP.get(cls);
    if (result == null) {
      throw new IllegalArgumentException(cls.getSimpleName());
    } else {
      return result;
    }
  }

  private static final Map<Class<?>, Function<String, ?>> TRANSFORMER_MAP = new HashMap<>();
  static {
    // Boolean.valueOf never throws: it gives true only for "true" in any case, and false for
    // everything else.
    TRANSFORMER_MAP.put(Boolean.class, (Function<String, Boolean>) (value -> Boolean
        .valueOf(value)));
    TRANSFORMER_MAP.put(String.class, (Function<String, String>) (value -> value));

    // The numeric valueOf calls throw NumberFormatException on malformed or out-of-range text,
    // e.g. Byte.valueOf("200").
    TRANSFORMER_MAP.put(Byte.class, (Function<String, Byte>) (value -> Byte.valueOf(value)));
    TRANSFORMER_MAP.put(Short.class, (Function<String, Short>) (value -> Short.valueOf(value)));
    TRANSFORMER_MAP.put(Integer.class, (Function<String, Integer>) (value -> Integer.valueOf(value)));
    TRANSFORMER_MAP.put(Long.class, (Function<String, Long>) (value -> Long.valueOf(value)));
    TRANSFORMER_MAP.put(Float.class, (Function<String, Float>) (value -> Float.valueOf(value)));
    TRANSFORMER_MAP.put(Double.class, (Function<String, Double>) (value -> Double.valueOf(value)));

    // Only a one-character string converts; "" or "ab" throws IllegalArgumentException.
    TRANSFORMER_MAP.put(Character.class, (Function<String, Character>) (value -> {
      if (value.length() == 1) {
        return Character.valueOf(value.charAt(0));
      } else {
        throw new IllegalArgumentException();
      }
    }));
  }
  
}
