package oracle.dbtools.raptor.newscriptrunner.util.parser;

/**
 * Represents a parameter associated with a parsed command.
 * <p>
 * This interface is not intended to be implemented directly, instead the factory
 * methods {@link ParameterBuilder#build()} should be used to build a Parameter.
 *
 * @see AbstractAttribute
 * @param <T> the type of the "transformed" parameter value
 */
public interface Parameter<T> extends AbstractAttribute<T> {
    /**
     * Indicates if the parameter is remainder ({@code true}) or just
     * another normal parameter ({@code false}).
     * 
     * @return true if this is a remainder parameter, otherwise false.
     */
    public boolean isRemainder();
}
