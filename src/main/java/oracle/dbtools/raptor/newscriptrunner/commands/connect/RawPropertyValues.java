/*
 * Read-only lookup of raw option values by key, cast to whatever type the caller expects. The two
 * factories adapt either a ParsedCommand's option values or a plain map.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.util.Map;

import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public interface RawPropertyValues {
    <T> T get(String key);

    static RawPropertyValues create(ParsedCommand parsedCommand) {
        return parsedCommand::getOptionValue;
    }

    static RawPropertyValues create(Map<String, Object> rawValuesMap) {
        return new RawPropertyValues() {

            @SuppressWarnings("unchecked")
            @Override
            public <T> T get(String key) {
                // Unchecked cast: a wrong expected type fails with ClassCastException where the
                // caller uses the value, not here.
                return (T) rawValuesMap.get(key);
            }
        };
    }
}
