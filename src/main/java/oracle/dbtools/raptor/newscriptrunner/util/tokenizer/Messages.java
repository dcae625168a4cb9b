/*
 * Fetches localized tokenizer message text by key.
 */
package oracle.dbtools.raptor.newscriptrunner.util.tokenizer;

import oracle.dbtools.raptor.utils.NLSMessages;

final class Messages extends NLSMessages {

  /**
   * Each constant's name is used as the bundle key.
   */
  static enum Key {
    SYNTAX_ERROR
  }

  static String getString(Key key) {
    return getString(BUNDLE_NAME, key.toString(), null);
  }

  private Messages() {
  }

  private static final String BUNDLE_NAME =
      Messages.class.getName();
}
