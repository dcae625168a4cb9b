package oracle.dbtools.raptor.newscriptrunner;

import java.util.Optional;

/**
 * A command with help pages, found by path ("CONNECT", "CONNECT/EXAMPLES").
 */
public interface IHelp {
    /**
     * pagePath uses '/' between levels, as in CONNECT/EXAMPLES.
     */
    Optional<String> getHelp(ScriptRunnerContext ctx, String pagePath);
}
