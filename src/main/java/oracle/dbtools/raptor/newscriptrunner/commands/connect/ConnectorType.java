/*
 * Contract for a kind of connection that supplies its properties and builds connectors and
 * disconnectors; by default its name is the implementing class's simple name in upper case, and it
 * has no properties.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.util.Collections;
import java.util.List;

public interface ConnectorType extends NamedObject
{
    @Override
    default String getName()
    {
        return getClass().getSimpleName().toUpperCase();
    }

    default List<Property<?>> getProperties()
    {
        return Collections.<Property<?>>emptyList();
    }

    default void parseConnectionSpec(ParseConnectionSpecArgs args)
    {
    }

    Connector createConnector(ConnectorArgs args);

    Disconnector createDisconnector(DisconnectorArgs args);
}
