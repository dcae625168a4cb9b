/*
 * Accepts a parsed int only within inclusive bounds; text outside the int range fails earlier with
 * NumberFormatException.
 */
package oracle.dbtools.raptor.newscriptrunner.util.transformer;

public class IntRange extends AbstractRangeTransformer<Integer> {

  public IntRange(int lower, int upper) {
    super(Integer.class, lower, upper);
  }

  protected boolean checkRange(Integer number, Integer lower, Integer upper) {
    return lower <= number && number <= upper;
  }

}
