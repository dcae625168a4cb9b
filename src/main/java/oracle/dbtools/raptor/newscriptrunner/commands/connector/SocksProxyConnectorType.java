/*
 * Defines the SOCKS connector type, short name S, built on the cloud wallet connector type. Its
 * inheritable properties are the SOCKS proxy property followed by those of the cloud wallet type,
 * and it creates a SocksProxyConnector from the given arguments.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.Property;

public class SocksProxyConnectorType extends CloudWalletConnectorType {
    
    @Override
	public String getName() {
		return "SOCKS";
	}

    @Override
    public String getShortName() {
        return "S";
    }

    @Override
    protected void addInheritablePropertiesTo(List<Property<?>> properties) {
        properties.add( SocksProxyProperty.SOCKSPROXY );
        super.addInheritablePropertiesTo(properties);
    }
    
    @Override
    public SocksProxyConnector createConnector(ConnectorArgs args) {
        return new SocksProxyConnector(args);
    }

}
