package oracle.dbtools.raptor.newscriptrunner.commands.connect;

/**
 * Values of properties.
 */
public interface PropertyValues {
    /**
     * setValueOf takes a plain Object, so the compiler does not tie a value to its property's type
     * T.
     */
    PropertyValues createCopy();

    <T> void setValueOf(Property<T> property, Object value);

    <T> T getValueOf(Property<T> property);

    /**
     * The type and the values of its properties, redacted ones left out, joined by separator.
     */
    String asStringFor(ConnectorType connectorType, String separator);

    /**
     * Sets values from program arguments "-name value"; returns the arguments taken, or null on
     * error.
     */
    String loadFromArgs(String[] args);
}
