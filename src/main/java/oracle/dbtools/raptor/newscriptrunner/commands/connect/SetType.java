package oracle.dbtools.raptor.newscriptrunner.commands.connect;

/**
 * How a property may be given outside CONNECT: not at all, by SET, or as a program argument.
 */
public enum SetType {
    /**
     * parse takes only SETTABLE; showProperty also skips NONE.
     */
    NONE, SETTABLE, CONFIGURATION
}
