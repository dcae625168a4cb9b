/*
 * Turns a line into tokens by letting the subclass report matches through findMatches and wrapping
 * each one as a literal or a symbol. It then checks that only whitespace lies before, between and
 * after the matches. The first non-whitespace gap found means the subclass pattern skipped text; a
 * single syntax-error message with a position and the gap's text goes to the error consumer, and
 * an empty list is returned. An unterminated quoted match also reports an error, but it still
 * becomes a literal token.
 */
package oracle.dbtools.raptor.newscriptrunner.util.tokenizer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public abstract class AbstractTokenizer implements Tokenizer {
  @Override
  public List<Token> tokenize(String line, Consumer<String> errorConsumer) {
    List<Token> tokens = new ArrayList<>();
    // Matches must be reported left to right without overlap, because the gap checks take
    // substrings between consecutive end and start offsets and would throw
    // StringIndexOutOfBoundsException otherwise.
    findMatches(line,
        (reducedValue, rawValue, start, end) -> tokens
            .add(new TokenImpl(reducedValue, rawValue, start, end, errorConsumer)));

    // nothing but whitespace
    if (tokens.isEmpty()) {
      return tokens;
    }

    int charNo = 0;
    int syntaxErrorAt = -1;
    String errorToken = null;

    Token firstToken = tokens.get(0);
    String divider = line.substring(0, firstToken.getStart());
    if (!divider.trim().isEmpty()) {
      syntaxErrorAt = 0;
      errorToken = divider;
    }

    // This scan runs only if the leading gap was clean. For the line "a 'b" the tokens are a(0,1)
    // and b(3,4), so the gap " '" is reported with position 3, which is the next token's start
    // rather than the gap's start.
    if (errorToken == null) {
      for (Token token : tokens) {
        String tokenDivider = line.substring(charNo, token.getStart());
        if (!tokenDivider.trim().isEmpty()) {
          syntaxErrorAt = token.getStart();
          errorToken = tokenDivider;
          break;
        } else {
          charNo = token.getEnd();
        }
      }
    }
    if (errorToken == null) {
      Token lastToken = tokens.get(tokens.size() - 1);
      // Covers text after the last token: "a '" leaves " '" and reports position 1.
      String trailingDivider = line.substring(lastToken.getEnd(), line.length());
      if (!trailingDivider.trim().isEmpty()) {
        syntaxErrorAt = lastToken.getEnd();
        errorToken = trailingDivider;
      }
    }

    if (errorToken != null) {
      errorConsumer.accept(MessageFormat.format(Messages.getString(Messages.Key.SYNTAX_ERROR),
          Integer.valueOf(syntaxErrorAt), errorToken));
      // On error the caller gets the shared immutable empty list, while every other path returns a
      // mutable ArrayList.
      return Collections.EMPTY_LIST;
    }

    return tokens;
  }

  private class TokenImpl implements Token {
    /**
     * reducedValue must be non-empty because charAt(0) is read. A value that starts and ends with
     * the same quote character and is longer than one character becomes a literal with the quotes
     * stripped, so "'it's'" gives it's; any other value starting with a quote becomes an empty
     * literal and also reports an error at start.
     */
    TokenImpl(String reducedValue, String rawValue, int start, int end, Consumer<String> errorConsumer) {
      char first = reducedValue.charAt(0);
      switch (first) {
      case '"':
      case '\'':
        int length = reducedValue.length();
        if (length > 1 && reducedValue.charAt(length - 1) == first) {
          type = Type.LITERAL;
          value = reducedValue.substring(1, length - 1);
        } else {
          type = Type.LITERAL;
          value = "";
          errorConsumer.accept(MessageFormat.format(Messages.getString(Messages.Key.SYNTAX_ERROR),
              Integer.valueOf(start), rawValue));
        }
        break;
      default:
        type = Type.SYMBOL;
        value = reducedValue;
        break;
      }
      this.rawValue = rawValue;
      this.start = start;
      this.end = end;
    }

    @Override
    public Type getType() {
      return type;
    }

    @Override
    public String getValue() {
      return value;
    }

    @Override
    public String getRawValue() {
      return rawValue;
    }

    @Override
    public int getStart() {
      return start;
    }

    @Override
    public int getEnd() {
      return end;
    }

    @Override
    public String toString() {
      // Returns the dequoted value, not the raw text.
      return value;
    }

    final Type type;
    final String value;
    final String rawValue;
    final int start;
    final int end;
  }

  /**
   * Subclasses must report every match through registry in line order.
   */
  protected abstract void findMatches(String line, MatchRegistry registry);

  /**
   * Receives the value after escape processing, the raw matched text, and start (inclusive) and
   * end (exclusive) offsets into the line.
   */
  protected interface MatchRegistry {
    void addMatch(String reducedValue, String rawValue, int start, int end);
  }
}
