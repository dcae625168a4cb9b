/*
 * Looks up connector message text by enum key in the resource bundle named after this class. When
 * a script runner context is current, lookup goes through the inherited NLSMessages helper with
 * that context's current connection. Otherwise the bundle loaded at class initialisation is used.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.sql.Connection;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.utils.NLSMessages;

/**
 * Message lookup for connector messages.
 */
final class Messages extends NLSMessages
{
  enum Key
  {
    INVALID_USERNAME
  , URL_UNAVAILABLE
  , INVALID_PROXY
  , CLOUD_ARCHIVE_INVALID
  , CLOUD_INVALID
  , INVALID_WALLET_URL
  , JCE_NOT_INSTALLED
  , INVALID_PREFIX
  , NO_DRIVER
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
      // A missing key yields the key wrapped in exclamation marks, such as !NO_DRIVER!, instead of
      // an exception.
      return '!' + key.toString() + '!';
    }
  }

  private static final String BUNDLE_NAME = Messages.class.getName();

  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
}
