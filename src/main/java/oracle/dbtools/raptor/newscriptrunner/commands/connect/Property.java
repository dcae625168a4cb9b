package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * A connection property: an option of CONNECT and, when settable, of SET and SHOW. Its value is
 * made from the raw value under its own name.
 */
public interface Property<T> extends NamedObject {
    /**
     * True for FlagProperty, whose value is only TRUE or null.
     */
    default boolean isFlag() {
        return false;
    }

    /**
     * Whether a connector type may match with this property left unset.
     */
    default boolean matchesNull() {
        return true;
    }

    default SetType getSetType() {
        return SetType.NONE;
    }

    /**
     * Sub-options given with SET of this property.
     */
    default List<Property<?>> getOptions() {
        return Collections.emptyList();
    }

    /**
     * Null by default, so the property starts unset.
     */
    default T getInitialValue() {
        return null;
    }

    default boolean isRedacted() {
        return false;
    }

    /**
     * The value from the raw value under this property's name (null when there is none); problems
     * go to errors.
     */
    T createValue(ScriptRunnerContext ctx, RawPropertyValues rawValues, Consumer<String> errors);

    /**
     * The value as text, "" for none.
     */
    default String asString(PropertyValues values) {
        T value = getValue(values);
        // A set flag gives "true"; an unset property gives "", never "null".
        return value != null ? value.toString() : "";
    }

    /**
     * Looked up with this property itself as the key, so values must be stored under the same
     * property.
     */
    default T getValue(PropertyValues values) {
        return values.getValueOf(this);
    }
}
