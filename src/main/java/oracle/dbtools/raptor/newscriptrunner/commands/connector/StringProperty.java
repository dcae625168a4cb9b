/*
 * Serves as the base for properties whose value is the raw value's text; subclasses pass only a
 * name and an optional short name.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.util.function.Consumer;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.Property;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.RawPropertyValues;

/**
 * A property whose value is the text given for it.
 */
class StringProperty implements Property<String> {
    private final String name;
    /**
     * May be null, meaning there is no short name, as for EDITION.
     */
    private final String shortName;

    StringProperty(String name, String shortName) {
        this.name = name;
        this.shortName = shortName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getShortName() {
        return shortName;
    }

    @Override
    public String createValue(ScriptRunnerContext ctx, RawPropertyValues rawValues, Consumer<String> errors) {
        // Looks up by the full name only; a raw value of any type becomes its toString text, and a
        // missing one gives null.
        Object raw = rawValues.get(name);
        return raw != null ? raw.toString() : null;
    }
}
