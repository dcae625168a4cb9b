/*
 * Splits a string into raw elements, then converts each one with the element transformer into a
 * new list. Splitting scans with LIST_PATTERN. Whitespace and commas both separate elements, and
 * quoted elements lose their enclosing quotes and have doubled quotes collapsed. If any element
 * fails conversion, the exception propagates and no list is returned.
 */
package oracle.dbtools.raptor.newscriptrunner.util.transformer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TypedList<E> implements Function<String, List<E>> {

  public TypedList(Function<String, E> elementTransformer) {
    this.elementTransformer = elementTransformer;
  }

  @Override
  public List<E> apply(String value) {
    // Empty or all-whitespace input yields an empty list without calling the transformer.
    List<String> rawElements = split(value);
    List<E> elements = new ArrayList<>();
    for (String rawValue : rawElements) {
      elements.add(elementTransformer.apply(rawValue));
    }
    return elements;
  }

  private List<String> split(String value) {
    List<String> elements = new ArrayList<>();
    Matcher lineMatcher = LIST_PATTERN.matcher(value);
    boolean firstNonWhite = true;
    boolean previousComma = false;
    while (lineMatcher.find()) {
      String wordMatch = lineMatcher.group(0);
      if (wordMatch.equals(",")) {
        // An empty element is added only for a comma at the start or right after another comma; a
        // trailing comma adds none, so ",a,,b," yields "", a, "", b.
        if (firstNonWhite || previousComma) {
          elements.add("");
        }
        previousComma = true;
        firstNonWhite = false;
        continue;
      }
      // Whitespace separates words but leaves the comma state untouched, so "a , , b" yields a,
      // "", b, and "a b" yields two elements.
      if (wordMatch.isBlank()) {
        continue;
      }
      Pattern escapesPattern = null;
      // A match starting with a quote here is always a complete quoted string, because the
      // unquoted alternative excludes quotes; a quote without its closing partner matches nothing
      // and is skipped by find, so "a'b" yields a and b.
      if (wordMatch.length() > 1) {
        char first = wordMatch.charAt(0);
        if (first == '\'') {
          escapesPattern = ESCAPES_SINGLE_PATTERN;
        } else if (first == '"') {
          escapesPattern = ESCAPES_DOUBLE_PATTERN;
        }
      }

      final String reducedValue;
      if (escapesPattern != null) {
        // strip off the quotes
        String dequotedWord = wordMatch.substring(1, wordMatch.length() - 1);
        Matcher escapesMatcher = escapesPattern.matcher(dequotedWord);
        StringBuilder sbuf = new StringBuilder();
        int charNo = 0;
        while (escapesMatcher.find()) {
          String escapesMatch = escapesMatcher.group();
          int escapesStart = escapesMatcher.start();
          int escapesEnd = escapesMatcher.end();

          switch (escapesMatch) {
          case "''":
            sbuf.append(dequotedWord.substring(charNo, escapesStart));
            sbuf.append("'");
            break;
          case "\"\"":
            sbuf.append(dequotedWord.substring(charNo, escapesStart));
            sbuf.append("\"");
            break;
          }

          charNo = escapesEnd;
        }
        sbuf.append(dequotedWord.substring(charNo));
        reducedValue = sbuf.toString();
      } else {
        reducedValue = wordMatch;
      }
      elements.add(reducedValue);
      previousComma = false;
      firstNonWhite = false;
    }
    return elements;
  }

  private final Function<String, E> elementTransformer;
  /**
   * The alternatives are a single-quoted string, a double-quoted string, a comma, a whitespace
   * run, and a run of characters that are not whitespace, commas or quotes.
   */
  private static final Pattern LIST_PATTERN = Pattern
      .compile("(?:(?:'(?:[^']|'')*')|(?:\"(?:[^\"]|\"\")*\")|,|(?:\\s+)|(?:[^\\s,'\"]+))");
  private static final Pattern ESCAPES_SINGLE_PATTERN = Pattern.compile("''");
  private static final Pattern ESCAPES_DOUBLE_PATTERN = Pattern.compile("\"\"");
}
