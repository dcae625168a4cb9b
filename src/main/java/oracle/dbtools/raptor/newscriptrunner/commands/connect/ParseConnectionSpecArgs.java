package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * What a connector type parses a connection spec with: the spec, the values it reads and sets,
 * and where its errors go.
 */
public interface ParseConnectionSpecArgs {
    String getConnectionSpec();

    <T> T getPropertyValue(Property<T> property);

    /**
     * Takes Object, so nothing here ties the value to the property's type; callers must pass a
     * matching value.
     */
    void setPropertyValue(Property<?> property, Object value);

    ScriptRunnerContext getScriptRunnerContext();

    ConnectorTypeCache getConnectorTypeCache();

    void addError(String message);
}
