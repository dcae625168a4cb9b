/*
 * Accepts a parsed double only within inclusive bounds; "NaN" parses but fails both comparisons,
 * so it is rejected.
 */
package oracle.dbtools.raptor.newscriptrunner.util.transformer;

public class DoubleRange extends AbstractRangeTransformer<Double> {

  public DoubleRange(double lower, double upper) {
    super(Double.class, lower, upper);
  }

  protected boolean checkRange(Double number, Double lower, Double upper) {
    return lower <= number && number <= upper;
  }

}
