package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.util.function.Consumer;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * A property without a value: set (TRUE) or not (null). Its raw value is a Boolean from CONNECT
 * or the text "true" from SET.
 */
public abstract class FlagProperty implements Property<Boolean> {
    @Override
    public boolean isFlag() {
        return true;
    }

    @Override
    public Boolean createValue(ScriptRunnerContext ctx, RawPropertyValues rawValues, Consumer<String> errors) {
        Object raw = rawValues.get(getName());
        // parseBoolean ignores case, so "TRUE" sets the flag; "false", "yes" or no value give
        // null, never Boolean.FALSE.
        return raw != null && Boolean.parseBoolean(raw.toString()) ? Boolean.TRUE : null;
    }
}
