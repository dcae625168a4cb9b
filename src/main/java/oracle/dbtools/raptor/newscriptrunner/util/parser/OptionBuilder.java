package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Represents an option builder for a specified parsed command type.
 */
public final class OptionBuilder extends AbstractAttributeBuilder<OptionBuilder> {
    private static class OptionImpl<T> extends AbstractAttributeImpl<T> implements Option<T> {
        private final Optional<String> truncations;
        private final List<String> abbreviations;

        private OptionImpl(OptionBuilder builder) {
            super(builder);
            // Truncations and abbreviations are upper-cased once here, matching the upper-cased
            // keys the parser builds its synonym map from.
            this.truncations = Optional.ofNullable(builder.truncations != null ? builder.truncations.toUpperCase() : null);
            // A missing abbreviation list becomes an empty list, so callers never see null.
            this.abbreviations = builder.abbreviations != null ? Collections.unmodifiableList(builder.abbreviations.stream()
                    .map(abbrev -> abbrev.toUpperCase()).collect(Collectors.toList())) : Collections.EMPTY_LIST;
        }

        // check for a boolean value type
        @Override
        public boolean isFlag() {
            // Only an option of type Boolean is a flag; the parser then stores "true" for it and
            // accepts no attached value.
            return type.equals(Boolean.class);
        }

        @Override
        public Optional<String> getTruncations() {
            return truncations;
        }

        @Override
        public List<String> getAbbreviations() {
            return abbreviations;
        }
    }

    private String truncations;
    private List<String> abbreviations;

    public OptionBuilder(Class<?> type, String name) {
        super(type, name);
    }

    /**
     * Specifies a root string (i.e. truncation) of a legal prefix for this
     * option name. If not specified then the name must be specified exactly.
     * <p>
     * For example, a truncation of "AB" for the name "ABCDE" implies that
     * the following strings are all valid for the option name: "abcde",
     * "abcd", "abc", or "ab" (case insensitive).
     * 
     * @param truncations the truncations string for this option
     * @return this type builder
     */
    public OptionBuilder truncations(String truncations) {
        this.truncations = truncations;
        return this;
    }

    /**
     * Specifies a list of legal abbreviations for option names.
     * <p>
     * For example, the abbreviation "ABCDE" for the name "AB"
     * implies that the following strings are all valid for the
     * name: "ABCDE" or "AB" (case insensitive).
     * 
     * @param abbreviations list of abbreviations for this option name
     * @return this type builder
     */
    public OptionBuilder abbreviations(String... abbreviations) {
        // Arrays.asList keeps the varargs array, so the list is fixed size; it is copied and
        // upper-cased when the option is built.
        this.abbreviations = Arrays.asList(abbreviations);
        return this;
    }

    /**
     * Builds an option instance with the attributes specified so far.
     * <p>
     * Note that the {@code <T>} parameter is only used as a means to specify
     * a type the transformed option value. The impl however uses raw type
     * and casts to the actual instance being returned. Any consistencies are
     * checked at runtime in the impl constructor as necessary.
     * 
     * @param <T> the transformed type of the option value
     * @return the newly crated option instance
     */
    public <T> Option<T> build() {
        return new OptionImpl<>(this);
    }
}
