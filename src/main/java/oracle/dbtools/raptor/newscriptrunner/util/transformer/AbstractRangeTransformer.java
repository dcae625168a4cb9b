/*
 * Parses a string with the PrimitiveTransformers parser for the given class. The number is
 * returned only if the subclass's checkRange accepts it against the fixed bounds; otherwise
 * IllegalArgumentException is thrown.
 */
package oracle.dbtools.raptor.newscriptrunner.util.transformer;

import java.util.function.Function;

import oracle.dbtools.raptor.newscriptrunner.util.parser.PrimitiveTransformers;

public abstract class AbstractRangeTransformer<N extends Number> implements Function<String, N> {
  @Override
  public N apply(String value) {
    N number = numberTransformer.apply(value);
    if (checkRange(number, lower, upper)) {
      return number;
    } else {
      throw new IllegalArgumentException();
    }
  }

  protected abstract boolean checkRange(N number, N lower, N upper);

  protected AbstractRangeTransformer(Class<N> cls, N lower, N upper) {
    // A class with no registered parser fails here, at construction.
    numberTransformer = PrimitiveTransformers.get(cls);
    this.lower = lower;
    this.upper = upper;
  }

  private final Function<String, N> numberTransformer;
  private final N lower;
  private final N upper;
}
