package oracle.dbtools.raptor.newscriptrunner.util.parser;

/**
 * Represents a parameter builder for a specified parsed command type.
 */
public final class ParameterBuilder extends AbstractAttributeBuilder<ParameterBuilder> {
    private static class ParameterImpl<T> extends AbstractAttributeImpl<T> implements Parameter<T> {
        private final boolean remainder;

        private ParameterImpl(ParameterBuilder builder) {
            super(builder);
            // Only the flag is copied here; the rule that a remainder must be the last parameter
            // is checked when the Parser is constructed.
            this.remainder = builder.remainder;
        }

        @Override
        public boolean isRemainder() {
            return remainder;
        }
    }

    private boolean remainder;

    public ParameterBuilder(Class<?> type, String name) {
        super(type, name);
    }

    /**
     * Marks this parameter as a remainder. If not specified then this
     * is similar to a normal parameter, which means each parameter is
     * set from a single "token". A remainder parameter will attempt to
     * capture all of the remaining tokens so it can, for example, be
     * used to capture multiple aliases (e.g. ALIAS1, ALIAS2).
     * <p>
     * Note: Remainder parameters must be the last parameter in the
     * command type.
     * 
     * @return this parser parameter
     */
    public ParameterBuilder remainder() {
        this.remainder = true;
        return this;
    }

    /**
     * Builds a parameter instance with the attributes specified so far.
     * <p>
     * Note that the {@code <T>} parameter is only used as a means to specify
     * a type the transformed parameter value. The actual parameter instance
     * being returned has type {@link Parameter}. Any consistencies are
     * checked at runtime in the impl constructor only as necessary.
     *
     * @param <T> the transformed type of the parameter value
     * @return the newly crated parameter instance
     */
    public <T> Parameter<T> build() {
        return new ParameterImpl<>(this);
    }
}
