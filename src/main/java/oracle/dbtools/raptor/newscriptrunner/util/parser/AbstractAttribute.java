package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.function.Consumer;

/**
 * Represents a parsed command attribute, such as an option or parameter.
 * <p>
 * This interface is not intended to be implemented directly, instead the
 * standard factory methods {@link OptionBuilder#build()} and
 * {@link ParameterBuilder#build()} should be used to create instances.
 * <p>
 * Note that attributes without a custom transformer use a default transformer
 * for the specified attribute type. If necessary, a custom transformer can be
 * set using {@link AbstractAttributeBuilder#transformer(Function)}.
 *
 * @param <T> the type of the transformed attribute value
 */
public interface AbstractAttribute<T> extends NamedItem {
    /**
     * Gets the attribute type.
     * 
     * @return the attribute type
     */
    public Class<T> getType();

    /**
     * Indicates whether the attribute is required.
     * 
     * @return true if the attribute is required, otherwise false.
     */
    public boolean isRequired();

    /**
     * Transforms the specified string value to an object of a type specified
     * by {@link #getType()}, using the transformer defined by the builder that
     * created this attribute.
     * 
     * @param value the string value to transform
     * @param errorConsumer use to report errors that occur during transformation
     * @return the transformed value or null if the value cannot be transformed
     */
    public T transform(String value, Consumer<String> errorConsumer);

    /**
     * Gets the default value for this attribute (that as set by
     * {@link AbstractAttributeBuilder#defaultValue(Object)}, or null if no
     * value is set.
     *
     * @return default value or null
     */
    public default T getDefaultValue() {
        // Attributes not built by the builders get no default, so a missing value resolves to null
        // unless the attribute is required.
        return null;
    }
}
