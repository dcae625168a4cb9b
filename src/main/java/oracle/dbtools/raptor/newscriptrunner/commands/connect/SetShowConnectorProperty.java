/*
 * Handles SET and SHOW for connector properties known to ConnectorTypeCache. handleEvent runs
 * parse, which returns null when the verb is not set or show, no property name follows, or the
 * property is unknown or not settable; handleEvent then returns false. For SET, leading dash
 * options and the remaining words become a case-insensitive raw-value map. setProperty turns that
 * map, through the property and each of its options, into values stored in the connection
 * context's PropertyValues. SHOW prints the stored values. Parse errors are written out, and they
 * stop both set and show.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.CommonServices;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class SetShowConnectorProperty extends CommandListener {

    private enum CommandType {
        SET, SHOW
    }

    private class ParseInfo {
        CommandType commandType;
        Property<?> property;
        Map<String, Object> rawValues;

        ParseInfo(CommandType commandType, Property<?> property, Map<String, Object> rawValues) {
            this.commandType = commandType;
            this.property = property;
            this.rawValues = rawValues;
        }
    }

    private ParseInfo parse(ConnectorTypeCache cache, String command, Consumer<String> errorConsumer) {
        // Splits only on runs of spaces, so tabs stay inside words.
        String[] words = command.trim().split("[ ]+");
        // A verb and a property name are both required, so a bare "set" yields null.
        if (words.length < 2) {
            return null;
        }
        String commandName = words[0];

        CommandType commandType;
        if ("set".equalsIgnoreCase(commandName)) {
            commandType = CommandType.SET;
        } else if ("show".equalsIgnoreCase(commandName)) {
            commandType = CommandType.SHOW;
        } else {
            return null;
        }
        // Case-insensitive keys make -User and -user the same option for the duplicate check.
        Map<String, Object> rawValues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String propertyName = words[1];
        Property<?> property = cache.getProperty(propertyName);
        // SHOW also needs a settable property at this point.
        if (property == null || property.getSetType() != SetType.SETTABLE) {
            return null;
        }

        switch (commandType) {
        case SET: {
            int wordNo = 2;
            // Reads dash-prefixed words until the first word without a dash, leaving wordNo at the
            // start of the property value. Example: "set p -a=1 -b 2 x y" gives a=1, b=2 (when b
            // is not a flag) and the value "x y" for p.
            for (; wordNo < words.length; wordNo++) {
                String word = words[wordNo];
                if (!word.startsWith("-")) {
                    break;
                }
                word = word.substring(1);
                String name;
                String value = null;
                // "-name=value" splits in two at the first "="; a value may itself contain "=".
                String[] parts = word.split("=", 2);
                if (parts.length == 2) {
                    name = parts[0];
                    value = parts[1];
                } else {
                    name = word;
                }
                // The first occurrence is kept and each later one is only reported.
                if (rawValues.containsKey(name)) {
                    errorConsumer.accept(MessageFormat.format(Messages.getString(Messages.Key.DUPLICATE_OPTION), name)
                            + "\n");
                    continue;
                }
                // A flag, known to the cache or declared as a flag option of this property, is
                // stored as "true". Any "=value" written after it is dropped.
                if (cache.isFlagProperty(name) || property.getOptions().stream().anyMatch(o -> o.isFlag() && o.getName().equalsIgnoreCase(name))) {
                    rawValues.put(name, "true");
                    continue;
                }
                // In the "-name value" form the next word is always taken as the value, even if it
                // starts with a dash: "-a -b" gives a the value "-b".
                if ((parts.length == 1) && (wordNo + 1 < words.length)) {
                    wordNo++;
                    value = words[wordNo];
                }
                if (value != null) {
                    rawValues.put(name, value);
                } else {
                    errorConsumer.accept(MessageFormat.format(Messages.getString(Messages.Key.MISSING_OPTION_VALUE),
                            name + "\n"));
                }
            }

            // The remaining words are joined with single spaces, so original spacing is lost. When
            // no words remain the join is empty and the property name gets no entry.
            String propertyValue = String.join(" ", Arrays.copyOfRange(words, wordNo, words.length));
            if (propertyValue != null && !propertyValue.isEmpty()) {
                rawValues.put(propertyName, propertyValue);
            }
        }
            break;
        case SHOW:
        default:
            // SHOW takes nothing after the name. Extra words are reported, and the returned
            // ParseInfo still makes handleEvent return true while the error blocks the show.
            if (words.length > 2) {
                errorConsumer.accept(MessageFormat.format(Messages.getString(Messages.Key.UNEXPECTED_VALUE),
                        String.join(" ", Arrays.copyOfRange(words, 2, words.length))));
            }
        }
        return new ParseInfo(commandType, property, rawValues);
    }

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        ConnectorTypeCache cache = CommonServices.get(ConnectorTypeCache.class);
        List<String> errors = new ArrayList<>();
        ParseInfo pi = parse(cache, cmd.getSql().trim(), errors::add);
        // Returning false means this listener did not handle the command.
        if (pi == null) {
            return false;
        }
        // Any parse error cancels the set or show; the errors are still printed below.
        if (errors.isEmpty()) {
            switch (pi.commandType) {
            case SET:
                setProperty(pi.property, ctx, cache.getConnectionContext(ctx).getContextPropertyValues(), pi.rawValues,
                        errors);
                break;
            case SHOW:
                showProperty(pi.property, false, ctx);
                break;
            default:
                break;
            }
        }

        for (String error : errors) {
            ctx.write(error + "\n");
        }
        return true;
    }

    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    private void setProperty(Property<?> property, ScriptRunnerContext ctx, PropertyValues propertyValues,
            Map<String, Object> rawValuesMap, List<String> errors) {
        RawPropertyValues rawValues = RawPropertyValues.create(rawValuesMap);
        if (property.getSetType() == SetType.SETTABLE) {
            // All entries share one error list, so after the first error later values are still
            // created (adding their errors) but none are stored. A main value that succeeded stays
            // stored even if an option later fails.
            Object value = property.createValue(ctx, rawValues, errors::add);
            if (errors.isEmpty()) {
                propertyValues.setValueOf(property, value);
            }
            for (Property<?> option : property.getOptions()) {
                Object optVal = option.createValue(ctx, rawValues, errors::add);
                if (errors.isEmpty()) {
                    propertyValues.setValueOf(option, optVal);
                }
            }
        }
    }

    private void showProperty(Property<?> property, boolean showName, ScriptRunnerContext ctx) {
        // Properties with SetType NONE print nothing.
        if (property.getSetType() == SetType.NONE) {
            return;
        }
        PropertyValues properties = CommonServices.get(ConnectorTypeCache.class).getConnectionContext(ctx)
                .getContextPropertyValues();
        String valueRep = property.asString(properties);
        // An empty main value suppresses the whole output, options included.
        if (!valueRep.isEmpty()) {
            StringBuilder buff = new StringBuilder();
            buff.append(property.getName().toLowerCase()).append(": ");
            // Redacted properties and options print "***" in place of their value.
            if (property.isRedacted()) {
                buff.append("***");
            } else {
                buff.append(valueRep);
            }
            for (Property<?> option : property.getOptions()) {
                String optValueRep = option.asString(properties);
                if (!optValueRep.isEmpty()) {
                    buff.append("\n").append(option.getName().toLowerCase()).append(": ");
                    if (option.isRedacted()) {
                        buff.append("***");
                    } else {
                        buff.append(optValueRep);
                    }
                }
            }
            if (buff.length() > 0) {
                ctx.write(buff.toString() + "\n");
            }
        }
    }
}
