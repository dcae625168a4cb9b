package oracle.dbtools.raptor.newscriptrunner.commands.net;

import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Net aliases of the session: names for connect URLs.
 */
public final class NetCommand {
    private NetCommand() {
    }

    /**
     * Adds an alias; an existing one is replaced only when overwrite is "ON". Returns whether it
     * was added.
     */
    @SuppressWarnings("unchecked")
    public static boolean add(ScriptRunnerContext ctx, String overwrite, String name, String url, boolean quiet) {
        // The alias map lives in the context properties and is created on first use; its
        // case-insensitive order makes "Prod" and "PROD" one alias.
        Map<String, String> aliases = (Map<String, String>) ctx.getProperties()
                .computeIfAbsent("script.runner.net.aliases", k -> new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER));
        // A null overwrite counts as off.
        if (aliases.containsKey(name) && !"ON".equalsIgnoreCase(overwrite)) {
            return false;
        }
        aliases.put(name, url);
        return true;
    }
}
