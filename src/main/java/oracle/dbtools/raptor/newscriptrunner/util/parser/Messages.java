package oracle.dbtools.raptor.newscriptrunner.util.parser;

import oracle.dbtools.raptor.utils.NLSMessages;

/**
 * Simple NL message repository.
 * <p>
 * The {@link #getString(Key)} method returns the parameterized message
 * for the specified key, which the parser formats with the message arguments.
 */
final class Messages extends NLSMessages {
    /**
     * Indicates the parameterized bundle messages used <b>internally</b> by this parser.
     */
    enum Key {
        /**
         * Constant names double as bundle keys via toString, so renaming a constant requires
         * renaming its bundle entry.
         */
        UNRECOGNIZED_COMMAND,
        BASE_COMMAND,
        ZERO_LENGTH_OPTION,
        INVALID_FLAG_SYNTAX,
        INVALID_OPTION_SYNTAX,
        MISSING_OPTION_VALUE,
        UNEXPECTED_TOKEN,
        REQUIRED_OPTION,
        REQUIRED_PARAMETER,
        TRANSFORM_ERROR,
        UNRECOGNIZED_OPTION;
    }

    private Messages() {
    }

    /**
     * The bundle shares this class's fully qualified name.
     */
    private static final String BUNDLE_NAME = Messages.class.getName();

    static String getString(Key key) {
        return getString(BUNDLE_NAME, key.toString(), null);
    }
}
