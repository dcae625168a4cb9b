/*
 * Lower-cases its input using the default locale's rules.
 */
package oracle.dbtools.raptor.newscriptrunner.util.transformer;

import java.util.function.Function;

public class ToLowerCase implements Function<String, String> {
  @Override
  public String apply(String value) {
    return value.toLowerCase();
  }
}
