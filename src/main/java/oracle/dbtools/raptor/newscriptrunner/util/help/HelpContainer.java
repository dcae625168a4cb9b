package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.Optional;

/**
 * Repository of help strings.
 */
public interface HelpContainer {
    /**
     * Returns the name of the help container.
     */
    public String getContainerName();
    
    /**
     * Returns the text for key, or empty when this container does not hold it.
     */
    public Optional<String> get(String key);
    
}
