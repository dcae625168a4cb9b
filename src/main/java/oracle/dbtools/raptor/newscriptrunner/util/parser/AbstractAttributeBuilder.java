package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The base class for attribute builders, which provides the {@link #required()}
 * and {@link #transformer(Function)} methods used to create attribute
 * instances.
 */
@SuppressWarnings("unchecked")
public abstract class AbstractAttributeBuilder<B extends AbstractAttributeBuilder<B>> extends NamedItemBuilder<B> {
    /**
     * Base class for attribute impl classes.
     * 
     * @param <T>
     * @see OptionBuilder.OptionImpl
     * @see ParameterBuilder.ParameterImpl
     */
    static abstract class AbstractAttributeImpl<T> extends NamedItemImpl implements AbstractAttribute<T> {
        final Class<T> type;
        private final boolean required;
        private final Function<String, T> transformer;
        private final T defaultValue;

        /**
         * Validates the default value against the declared type up front, so a mismatch fails when
         * the attribute is built rather than when a command is parsed.
         */
        AbstractAttributeImpl(AbstractAttributeBuilder<?> builder) {
            super(builder);

            // A null default is always accepted; only a non-null default must be an instance of
            // the declared type.
            if (builder.defaultValue != null && !builder.type.isAssignableFrom(builder.defaultValue.getClass())) {
                throw new IllegalArgumentException("type of defaultValue is inconsistent with the type of attribute with name " + builder.name);
            }

            this.type = (Class<T>) builder.type;
            this.required = builder.required;
            this.defaultValue = (T) builder.defaultValue;

            // Without a custom transformer the per-type transformer from PrimitiveTransformers is
            // used, so the type must be one it supports.
            if (builder.transformer == null) {
                // use a default transformer
                this.transformer = PrimitiveTransformers.get(type);
            }
            else {
                this.transformer = (Function<String, T>) builder.transformer;
            }
        }

        @Override
        public Class<T> getType() {
            return type;
        }

        @Override
        public boolean isRequired() {
            return required;
        }

        @Override
        public T getDefaultValue() {
            return defaultValue;
        }

        /**
         * Transforms the specified string value to an object of a whose type is
         * defined by {@link #getType()}. If the string cannot be transformed
         * the method returns null.
         * 
         * @param value the string value to transform
         * @param errorConsumer used to report errors
         * @return the transformed attribute value
         */
        @Override
        public T transform(String value, Consumer<String> errorConsumer) {
            // Only IllegalArgumentException is treated as an untransformable value and turned into
            // null; any other exception from the transformer propagates to the caller.
            T result = null;
            try {
                result = transformer.apply(value);
            }
            catch (IllegalArgumentException ignored) {
                // a value that cannot be transformed yields null
            }
            return result;
        }
    }

    private final Class<?> type;
    private Function<String, ?> transformer;
    /**
     * Defaults to false, so attributes are optional unless required() is called.
     */
    private boolean required;
    private Object defaultValue;

    protected AbstractAttributeBuilder(Class<?> type, String name) {
        super(name);
        this.type = type;
    }

    /**
     * Marks this attribute as required. If not specified then the attribute
     * is not required (i.e. optional).
     * 
     * @return this attribute builder
     */
    public B required() {
        this.required = true;
        return (B)this;
    }

    /**
     * Sets the transformer this attribute builder will use to transform a string
     * to an attribute value with a type as specified when the builder was created.
     * <p>
     * Note that the specified {@code transformer} should throw an
     * {@link IllegalArgumentException} if the specified {@code String} value
     * cannot be converted.
     * 
     * @param transformer
     * @return this attribute builder
     */
    public B transformer(Function<String, ?> transformer) {
        this.transformer = transformer;
        return (B)this;
    }

    /**
     * Sets the default value for the attribute defined by this builder. An
     * error will be reported during the parser initialization if both a
     * default value and the {@link #required()} are set.
     *
     * @param defaultValue
     * @return this attribute builder
     */
    public B defaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
        return (B)this;
    }

}
