/*
 * Declares SAVEPWD, a flag property with no value: it is set when CONNECT gives it or SET gives
 * "true", and null otherwise.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.FlagProperty;

/**
 * Saves the password with the connection.
 */
public final class SavePasswordFlag extends FlagProperty {
    public static final SavePasswordFlag SAVEPWD = new SavePasswordFlag();

    private SavePasswordFlag() {
    }

    @Override
    public String getName() {
        return "SAVEPWD";
    }
}
