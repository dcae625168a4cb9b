/*
 * Defines the PASSWORD property, short name P, whose value is held as a SealedString. It is
 * redacted, so it is left out when property values are written as text.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.util.function.Consumer;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.Property;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.RawPropertyValues;

/**
 * The password, sealed and never shown.
 */
public final class PasswordProperty implements Property<SealedString> {
    public static final PasswordProperty PASSWORD = new PasswordProperty();

    private PasswordProperty() {
    }

    @Override
    public String getName() {
        return "PASSWORD";
    }

    @Override
    public String getShortName() {
        return "P";
    }

    @Override
    public boolean isRedacted() {
        return true;
    }

    @Override
    public SealedString createValue(ScriptRunnerContext ctx, RawPropertyValues rawValues, Consumer<String> errors) {
        Object raw = rawValues.get(getName());
        // No raw value gives null rather than an empty password, while an empty string becomes an
        // empty SealedString.
        return raw != null ? new SealedString(raw.toString()) : null;
    }
}
