package oracle.dbtools.raptor.newscriptrunner.util.tokenizer;

/**
 * A single token of a tokenized line.
 */
public interface Token {
  /** types of token */
  static enum Type {
    SYMBOL, LITERAL
  }

  /** Symbol or literal */
  Type getType();

  /** token value */
  String getValue();

  /** original token */
  String getRawValue();

  /** start index into line */
  int getStart();

  /** end index into line */
  int getEnd();
}
