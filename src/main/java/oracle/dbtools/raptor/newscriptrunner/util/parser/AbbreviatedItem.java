package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.List;
import java.util.Optional;

/**
 * Represents an item that has a specified abbreviations and/or truncations.
 * This interface is used internally by the Parser to support its ability to
 * correctly recognize valid synonyms of option names, type names, and type
 * synonyms.
 */
public interface AbbreviatedItem extends NamedItem {
    /**
     * Gets the truncations associated with this item (may be empty optional).
     * 
     * @return the truncations of this item
     */
    public Optional<String> getTruncations();

    /**
     * Gets a list of abbreviations associated with this item (may be empty).
     * 
     * @return the abbreviations of this item
     */
    public List<String> getAbbreviations();
}
