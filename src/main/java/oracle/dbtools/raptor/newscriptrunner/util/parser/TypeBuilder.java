/*
 * Collects a type's truncations, abbreviations, options, parameters and nested types through
 * chained calls, then freezes them into an immutable Type with build. The built type upper-cases
 * truncations and abbreviations. It wraps the builder's option, parameter and nested-type lists in
 * unmodifiable views rather than copying them, so anything added to the builder after build still
 * shows up in the built Type.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public final class TypeBuilder extends NamedItemBuilder<TypeBuilder> {

  public TypeBuilder(String name) {
    super(name);
  }

  public TypeBuilder truncations(String truncations) {
    this.truncations = truncations;
    return this;
  }

  /**
   * Each call replaces any earlier abbreviations; build later copies them into a new upper-cased
   * list.
   */
  public TypeBuilder abbreviations(String... abbreviations) {
    this.abbreviations = Arrays.asList(abbreviations);
    return this;
  }

  public <T> TypeBuilder add(Option<T> option) {
    options.add(option);
    return this;
  }

  public <T> TypeBuilder add(Parameter<T> parameter) {
    parameters.add(parameter);
    return this;
  }

  public TypeBuilder add(Type nestedType) {
    nestedTypes.add(nestedType);
    return this;
  }

  /**
   * The flag can only be switched on; nothing here clears it.
   */
  public TypeBuilder base() {
    base = true;
    return this;
  }

  /**
   * Repeated calls create separate TypeImpl objects that all share this builder's option,
   * parameter and nested-type lists.
   */
  public Type build() {
    return new TypeImpl(this);
  }

  private static class TypeImpl extends NamedItemBuilder.NamedItemImpl implements Type {

    private TypeImpl(TypeBuilder builder) {
      super(builder);
      // A null value becomes Optional.empty(), while "abc" becomes Optional of "ABC"; toUpperCase
      // follows the default locale's rules.
      truncations = Optional
          .ofNullable(builder.truncations != null ? builder.truncations.toUpperCase() : null);

      // When abbreviations were never set, the shared empty list is used, so getAbbreviations
      // never returns null.
      abbreviations = builder.abbreviations != null
          ? Collections
              .unmodifiableList(builder.abbreviations.stream().map(abbrev -> abbrev.toUpperCase())
                  .collect(Collectors.toList()))
          : Collections.EMPTY_LIST;

      // These are views over the builder's lists, not snapshots.
      options = Collections.unmodifiableList(builder.options);
      parameters = Collections.unmodifiableList(builder.parameters);
      nestedTypes = Collections.unmodifiableList(builder.nestedTypes);

      base = builder.base;
    }

    @Override
    public Optional<String> getTruncations() {
      return truncations;
    }

    @Override
    public List<String> getAbbreviations() {
      return abbreviations;
    }

    @Override
    public List<Option> getOptions() {
      return options;
    }

    @Override
    public List<Parameter> getParameters() {
      return parameters;
    }

    @Override
    public List<Type> getNestedTypes() {
      return nestedTypes;
    }

    @Override
    public boolean isBase() {
      return base;
    }

    private final Optional<String> truncations;
    private final List<String> abbreviations;
    private final List<Option> options;
    private final List<Parameter> parameters;
    private final List<Type> nestedTypes;
    private final boolean base;
  }

  private String truncations;
  private List<String> abbreviations;
  private final List<Option> options = new ArrayList<>();
  private final List<Parameter> parameters = new ArrayList<>();
  private final List<Type> nestedTypes = new ArrayList<>();
  private boolean base;
}
