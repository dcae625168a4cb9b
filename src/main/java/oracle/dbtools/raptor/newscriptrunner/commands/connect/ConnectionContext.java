package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.sql.Connection;
import java.util.function.BiConsumer;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;

/**
 * The connection state of one script context: the values SET gives, and how the current
 * connection was made.
 */
public interface ConnectionContext {
    /**
     * The values SET gave for this context; the values the current connection was made with are
     * kept apart, under getCurrentPropertyValues.
     */
    PropertyValues getContextPropertyValues();

    ConnectorType getCurrentConnectorType();

    void setCurrentConnectorType(ConnectorType connectorType);

    String getCurrentConnectionSpec();

    void setCurrentConnectionSpec(String connectionSpec);

    PropertyValues getCurrentPropertyValues();

    void setCurrentPropertyValues(PropertyValues propertyValues);

    ISQLCommand getCurrentCommand();

    void setCurrentCommand(ISQLCommand command);

    /**
     * Opens a second connection made like the current one.
     */
    Connection cloneCurrentConnection(BiConsumer<ConnectionProperty, String> propertyConsumer);
}
