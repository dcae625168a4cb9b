package oracle.dbtools.raptor.newscriptrunner.util.parser;

/**
 * Represents an option associated with a parsed command.
 * <p>
 * This interface is not intended to be implemented directly, instead the factory
 * methods {@link OptionBuilder#build()} should be used to build a Option.
 *
 * @see AbstractAttribute
 * @param <T> the type of the "transformed" option value
 */
public interface Option<T> extends AbstractAttribute<T>, AbbreviatedItem {
    /**
     * Indicates if the option is a flag (i.e. it has no option value,
     * such as -flag).
     * 
     * @return true if the option is a flag, otherwise false.
     */
    public boolean isFlag();
}
