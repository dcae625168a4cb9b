package oracle.dbtools.raptor.newscriptrunner.util.help;

import oracle.dbtools.raptor.utils.NLSMessages;

/**
 * Class for retrieving hard-coded strings -- i.e., strings that don't come from
 * the help properties file -- for help pages.
 */
final class HelpMessages extends NLSMessages {
    /**
     * Constant names serve as the keys in the HelpMessages bundle.
     */
    enum Key {
        USAGE_TITLE,
        SUBCOMMANDS_TITLE,
        OPTIONS_TITLE,
        PARAMETERS_TITLE,
        MORE_TITLE;
    }
    
    /**
     * The bundle name is this class's full name, so the properties file lives beside it.
     */
    private static final String BUNDLE_NAME = HelpMessages.class.getName();
    
    private HelpMessages() {
    }
    
    static String getString (Key key) {
        return getString(BUNDLE_NAME, key.toString(), null);
    }
}
