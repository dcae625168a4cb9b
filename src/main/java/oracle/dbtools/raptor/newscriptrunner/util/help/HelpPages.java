package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.Optional;

/**
 * Help pages by slash-separated page path.
 */
public interface HelpPages {
    /**
     * Returns the assembled page, or empty when no page has that path.
     */
    public Optional<String> get(String pagePath);
}
