package oracle.dbtools.raptor.newscriptrunner;

import oracle.dbtools.util.Pair;

/**
 * Asks for a new password; first() is the new password, null cancels.
 */
public interface IGetPromptedPasswordFieldsProvider {
    /**
     * A null result means the prompt was cancelled, so callers must check for null before using
     * first().
     */
    Pair<String, String> passwordGetPassword(ScriptRunnerContext ctx, String key, String user);
}
