package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.util.Arrays;
import java.util.Collection;

/**
 * Names no connector type or property may take: the CONNECT command's own items.
 */
final class ReservedNames {
    private ReservedNames() {
    }

    /**
     * Arrays.asList gives a fixed-size list, so add or remove on it throws.
     */
    static Collection<String> get() {
        return Arrays.asList("VERBOSE", "V", "CONNECTIONSPEC");
    }
}
