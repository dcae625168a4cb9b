/*
 * Converts a string with the given transformer and accepts the result only if it equals one of the
 * declared items; otherwise it throws IllegalArgumentException.
 */
package oracle.dbtools.raptor.newscriptrunner.util.transformer;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

public class TypedEnum<T> implements Function<String, T> {

  public TypedEnum(Function<String, T> itemTransformer, T... items) {
    for (T item : items) {
      // Membership depends on the items' equals and hashCode, and a repeated item is rejected at
      // construction.
      if (this.items.contains(item)) {
        throw new IllegalArgumentException("duplicate item specified to TypeEnum: " + item);
      } else {
        this.items.add(item);
      }
    }
    this.itemTransformer = itemTransformer;
  }

  public T apply(String value) {
    T item = itemTransformer.apply(value);
    // Exceptions thrown by the transformer propagate unchanged.
    if (items.contains(item)) {
      return item;
    } else {
      throw new IllegalArgumentException();
    }
  }

  private final Set<T> items = new HashSet<>();
  private final Function<String, T> itemTransformer;
}
