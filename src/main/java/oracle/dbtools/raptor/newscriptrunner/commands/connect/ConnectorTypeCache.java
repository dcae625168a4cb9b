/*
 * Service interface, fetched through CommonServices by its class, that looks up connector types
 * and connection properties by name and gives each script context its ConnectionContext. The
 * connect commands use it to find the current connector type and the property values stored for a
 * context.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.util.Collection;
import java.util.Set;

import oracle.dbtools.raptor.newscriptrunner.CommonService;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpContainer;

public interface ConnectorTypeCache extends CommonService {
	/**
	 * Returns all defined connector types.
	 * 
	 * @return the collection 
	 */
	Collection<ConnectorType> getConnectorTypes();

	ConnectorType getConnectorType(String name);

	Set<String> getConnectorTypeNames();

	Collection<Property<?>> getProperties();

	<T> Property<T> getProperty(String name);

	Set<String> getPropertyNames();

	boolean isValueProperty(String propertyName);

	/**
	 * A name accepted here is treated by SET as a bare switch: it is stored as "true" and no
	 * following word is read as its value.
	 */
	boolean isFlagProperty(String propertyName);

	ConnectionContext getConnectionContext(ScriptRunnerContext context);

	Collection<HelpContainer> getHelpContainers();
}
