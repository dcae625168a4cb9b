/*
 * Reads NLS_LANG from the environment and sets the open session's NLS language and territory from
 * it through dbms_session.set_nls.
 */
package oracle.dbtools.raptor.nls;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * The NLS_LANG environment variable: LANGUAGE_TERRITORY.CHARSET.
 */
public final class NLSLang {
    private NLSLang() {
    }

    public static boolean isNLSLANGSet() {
        String nlsLang = System.getenv("NLS_LANG");
        return nlsLang != null && !nlsLang.isBlank();
    }

    /**
     * Gives the session the language and territory of NLS_LANG (the character set is the
     * driver's).
     */
    public static void setupNLSSession(ScriptRunnerContext ctx, Connection conn) {
        // Drops the character set after the first dot, then splits once at the first underscore:
        // AMERICAN_AMERICA.AL32UTF8 gives AMERICAN and AMERICA.
        String[] parts = System.getenv("NLS_LANG").split("\\.")[0].split("_", 2);
        String[] names = { "nls_language", "nls_territory" };
        for (int i = 0; i < parts.length; i++) {
            // An empty part, such as the language in _AMERICA, is skipped; a failed call is only
            // logged, so the other part is still tried.
            if (!parts[i].isEmpty()) {
                try (CallableStatement call = conn.prepareCall("{call dbms_session.set_nls(?, ?)}")) {
                    call.setString(1, names[i]);
                    call.setString(2, "'" + parts[i].replace("'", "''") + "'");
                    call.execute();
                } catch (SQLException e) {
                    Logger.getLogger(NLSLang.class.getName()).fine(e.getMessage());
                }
            }
        }
    }
}
