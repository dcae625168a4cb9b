/*
 * Looks up the connect messages by Key in the resource bundle named after this class. When a
 * current script context exists, it uses the inherited lookup that also receives that context's
 * connection; otherwise it reads the bundle directly.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.sql.Connection;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.utils.NLSMessages;

/**
 * Message lookup for the CONNECT, DISCONNECT, SET and SHOW messages.
 */
final class Messages extends NLSMessages
{
  enum Key
  {
    /**
     * Each constant's name is its key in the bundle.
     */
    NO_CONNECTION_TO_SAVE
  , CONNECTION_WARNINGS
  , CONNECTED_TO
  , AMBIGUOUS_CONNECT_REQUEST
  , UNRECOGNIZED_CONNECT_REQUEST
  , OPTION_OVERRIDE
  , NO_CONNECTION_TO_CLONE
  , DUPLICATE_OPTION
  , MISSING_OPTION_VALUE
  , UNEXPECTED_VALUE
  }

  private Messages()
  {
  }

  static String getString(Key key)
  {
    try
    {
      // get the connection from context
      if(ScriptRunnerContext.getCurrentContext() != null) {  
        Connection conn = ScriptRunnerContext.getCurrentContext().getCurrentConnection();
        return getString(BUNDLE_NAME, key.toString(), conn);
      }else{
        return RESOURCE_BUNDLE.getString(key.toString());
      }
    }
    catch (MissingResourceException e)
    {
      // A missing key yields the key between exclamation marks, for example !CONNECTED_TO!, so the
      // gap shows in output instead of throwing.
      return '!' + key.toString() + '!';
    }
  }

  /**
   * Declared before RESOURCE_BUNDLE because static fields initialise in text order, and the bundle
   * load needs this name already set.
   */
  private static final String BUNDLE_NAME = Messages.class.getName();

  /**
   * Loaded once, when the class initialises; a missing bundle makes class initialisation fail.
   */
  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
}
