/*
 * Splits a line into whitespace-separated words and quoted strings, where a quote inside a quoted
 * string is written doubled. Each match goes to the registry with doubled quotes collapsed but the
 * enclosing quotes kept, so AbstractTokenizer can recognise and strip them.
 */
package oracle.dbtools.raptor.newscriptrunner.util.tokenizer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLPLUSTokenizer extends AbstractTokenizer{

	@Override
	protected void findMatches(String line, AbstractTokenizer.MatchRegistry registry) {
	  Matcher lineMatcher = LINE_PATTERN.matcher(line);
	  while (lineMatcher.find()) {
	    String wordMatch = lineMatcher.group(0);
	
	    Pattern escapesPattern = null;
	    // A one-character match can't be a quoted string, because both quoted alternatives need an
	    // opening and a closing quote.
	    if (wordMatch.length() > 1) {
	      char first = wordMatch.charAt(0);
	      if (first == '\'') {
	        escapesPattern = ESCAPES_SINGLE_PATTERN;
	      } else if (first == '"') {
	        escapesPattern = ESCAPES_DOUBLE_PATTERN;
	      }
	    }
	
	    int start = lineMatcher.start(0);
	    int end = lineMatcher.end(0);
	
	    final String reducedValue;
	    if (escapesPattern != null) {
	      // collapse doubled quotes, keeping the enclosing ones
	      Matcher escapesMatcher = escapesPattern.matcher(wordMatch);
	      StringBuilder sbuf = new StringBuilder();
	      int charNo = 0;
	      // Each doubled quote is replaced by a single one and surrounding text is copied over, so
	      // 'it''s' reduces to 'it's'.
	      while (escapesMatcher.find()) {
	        String escapesMatch = escapesMatcher.group();
	        int escapesStart = escapesMatcher.start();
	        int escapesEnd = escapesMatcher.end();
	
	        switch (escapesMatch) {
	        case "''":
	          sbuf.append(wordMatch.substring(charNo, escapesStart));
	          sbuf.append("'");
	          break;
	        case "\"\"":
	          sbuf.append(wordMatch.substring(charNo, escapesStart));
	          sbuf.append("\"");
	          break;
	        }
	
	        charNo = escapesEnd;
	      }
	      sbuf.append(wordMatch.substring(charNo));
	      reducedValue = sbuf.toString();
	    } else {
	      reducedValue = wordMatch;
	    }
	    // start and end are raw offsets, so error positions refer to the original line.
	    registry.addMatch(reducedValue, wordMatch, start, end);
	  }
	}
  /**
   * The alternatives are a single-quoted string with '' escapes, a double-quoted string with ""
   * escapes, and a run of characters that are neither whitespace nor quotes. A quote with no
   * closing partner matches nothing and is left as a gap for AbstractTokenizer to report; abc'x'
   * yields two adjacent tokens.
   */
  private static final Pattern LINE_PATTERN = Pattern
	      .compile("(?:('(?:[^']|'')*')|(\"(?:[^\"]|\"\")*\")|([^\\s'\"]+))");
	  private static final Pattern ESCAPES_SINGLE_PATTERN = Pattern.compile("''");
	  private static final Pattern ESCAPES_DOUBLE_PATTERN = Pattern.compile("\"\"");
}
