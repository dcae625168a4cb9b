/*
 * Accepts a parsed float only within inclusive bounds: FloatRange(0, 1) takes "0.5" and rejects
 * "1.5".
 */
package oracle.dbtools.raptor.newscriptrunner.util.transformer;

public class FloatRange extends AbstractRangeTransformer<Float> {

  public FloatRange(float lower, float upper) {
    super(Float.class, lower, upper);
  }

  protected boolean checkRange(Float number, Float lower, Float upper) {
    return lower <= number && number <= upper;
  }

}
