/*
 * Contract for splitting one line into tokens, reporting syntax errors through the consumer.
 */
package oracle.dbtools.raptor.newscriptrunner.util.tokenizer;

import java.util.List;
import java.util.function.Consumer;

public interface Tokenizer {
  List<Token> tokenize(String line, Consumer<String> errorConsumer);
}
