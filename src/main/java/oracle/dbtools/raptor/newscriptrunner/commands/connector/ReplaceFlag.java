package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.FlagProperty;

/**
 * Replaces a saved connection of the same name.
 */
public final class ReplaceFlag extends FlagProperty {
    /**
     * The single shared instance; the private constructor allows no others.
     */
    public static final ReplaceFlag REPLACE = new ReplaceFlag();

    private ReplaceFlag() {
    }

    @Override
    public String getName() {
        return "REPLACE";
    }
}
