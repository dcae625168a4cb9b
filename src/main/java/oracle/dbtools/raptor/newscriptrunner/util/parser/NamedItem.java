package oracle.dbtools.raptor.newscriptrunner.util.parser;

/**
 * Represents the name of a parsed command item, such as an option or parameter.
 */
public interface NamedItem {
    /**
     * Gets the name of this item.
     * 
     * @return the name of this item
     */
    public String getName();

    /**
     * Gets the id to use for help associated with this item.
     * 
     * @return the string specified to the NamedItemBuilder, otherwise
     * the value of {@link #getName()}.
     */
    public String getHelpId();
}
