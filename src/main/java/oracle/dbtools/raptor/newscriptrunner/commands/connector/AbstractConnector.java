/*
 * Serves as the base for connectors. The constructor copies the context, command, property values,
 * connection spec and property consumer out of ConnectorArgs into final protected fields, so
 * subclasses read them directly while building their connection.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.util.function.BiConsumer;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.Connector;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.PropertyValues;

/**
 * Base of the connectors: holds what the connector was made from.
 */
public abstract class AbstractConnector implements Connector {
    protected final ScriptRunnerContext ctx;
    protected final ISQLCommand cmd;
    protected final PropertyValues properties;
    protected final String connectionSpec;
    /**
     * Where a subclass reports values such as ERROR_MESSAGE; it is copied as given and not checked
     * for null.
     */
    protected final BiConsumer<ConnectionProperty, String> propertyConsumer;

    protected AbstractConnector(ConnectorArgs args) {
        ctx = args.getContext();
        cmd = args.getCommand();
        properties = args.getPropertyValues();
        connectionSpec = args.getConnectionSpec();
        propertyConsumer = args.getPropertyConsumer();
    }
}
