/*
 * Bundles the five inputs a connector is built from into one holder: the connection spec, property
 * values, script context, command, and the consumer that receives reported ConnectionProperty
 * values. Instances are made only through create, and their fields never change after that.
 * AbstractConnector copies each of them into its own fields through the getters.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.util.function.BiConsumer;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * What a connector is made from.
 */
public final class ConnectorArgs {
    private final String connectionSpec;
    private final PropertyValues propertyValues;
    private final ScriptRunnerContext context;
    private final ISQLCommand command;
    /**
     * Receives what a connect reports, for example ERROR_MESSAGE with the failure text.
     */
    private final BiConsumer<ConnectionProperty, String> propertyConsumer;

    private ConnectorArgs(String connectionSpec, PropertyValues propertyValues, ScriptRunnerContext context,
            ISQLCommand command, BiConsumer<ConnectionProperty, String> propertyConsumer) {
        this.connectionSpec = connectionSpec;
        this.propertyValues = propertyValues;
        this.context = context;
        this.command = command;
        this.propertyConsumer = propertyConsumer;
    }

    /**
     * No argument is checked, so nulls are stored and later handed out as given.
     */
    public static ConnectorArgs create(String connectionSpec, PropertyValues propertyValues, ScriptRunnerContext context,
            ISQLCommand command, BiConsumer<ConnectionProperty, String> propertyConsumer) {
        return new ConnectorArgs(connectionSpec, propertyValues, context, command, propertyConsumer);
    }

    public String getConnectionSpec() {
        return connectionSpec;
    }

    public PropertyValues getPropertyValues() {
        return propertyValues;
    }

    public ScriptRunnerContext getContext() {
        return context;
    }

    public ISQLCommand getCommand() {
        return command;
    }

    public BiConsumer<ConnectionProperty, String> getPropertyConsumer() {
        return propertyConsumer;
    }
}
