/*
 * Parses comma-separated text into a list of strings, with quoted elements dequoted and unescaped.
 */
package oracle.dbtools.raptor.newscriptrunner.util.transformer;

import oracle.dbtools.raptor.newscriptrunner.util.parser.PrimitiveTransformers;

public class StringList extends TypedList<String> {
  public StringList() {
    super(PrimitiveTransformers.get(String.class));
  }
}
