/*
 * Accepts a parsed long only within inclusive bounds: LongRange(1, 10) takes "10" and rejects
 * "11".
 */
package oracle.dbtools.raptor.newscriptrunner.util.transformer;

public class LongRange extends AbstractRangeTransformer<Long> {

  public LongRange(long lower, long upper) {
    super(Long.class, lower, upper);
  }

  protected boolean checkRange(Long number, Long lower, Long upper) {
    return lower <= number && number <= upper;
  }

}
