package oracle.dbtools.raptor.newscriptrunner.commands.connect;

/**
 * A named connector type or property, with its help.
 */
public interface NamedObject {
    String getName();

    /**
     * Null by default, meaning no short form; callers must allow for null.
     */
    default String getShortName() {
        return null;
    }

    /**
     * The key of its help text; the name by default.
     */
    default String getHelpId() {
        return getName();
    }

    /**
     * Extra help strings, or null when the common Help bundle holds them.
     */
    default HelpContainerRef getHelpContainer() {
        return null;
    }
}
