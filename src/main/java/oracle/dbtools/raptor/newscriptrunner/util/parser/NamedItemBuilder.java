package oracle.dbtools.raptor.newscriptrunner.util.parser;

/**
 * The base class for item builders, which just provides the {@link #helpKey(String)}
 * method.
 *
 * @param <B>
 */
public abstract class NamedItemBuilder<B extends NamedItemBuilder<B>> {
    /**
     * Base class for item impl classes.
     *
     * @see OptionBuilder.OptionImpl
     * @see ParameterBuilder.ParameterImpl
     */
    static abstract class NamedItemImpl implements NamedItem {
        private final String name;
        private final String helpKey;

        NamedItemImpl(NamedItemBuilder<?> builder) {
            // Names and help keys are stored upper case so lookups by synonym can upper-case their
            // input and match.
            this.name = builder.name.toUpperCase();
            // Without an explicit help key the help id falls back to the upper-cased name.
            this.helpKey = builder.helpKey != null ? builder.helpKey.toUpperCase() : this.name;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public String getHelpId() {
            return this.helpKey;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    final String name;
    private String helpKey;

    protected NamedItemBuilder(String name) {
        this.name = name;
    }

    /**
     * Sets the id to use for help. If not specified the help id is
     * just the item name. The value specified here overrides the
     * default behavior.
     * 
     * @param helpKey
     * @return this builder
     */
    public B helpKey(String helpKey) {
        this.helpKey = helpKey;
        return (B) this;
    }
}
