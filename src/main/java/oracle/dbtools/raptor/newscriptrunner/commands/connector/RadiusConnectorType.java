/*
 * Registers the RADIUS connector type, named RADIUS with short name RAD. It requires a selector
 * and creates a RadiusConnector from the given arguments.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;

public class RadiusConnectorType extends OracleConnectorType {

    @Override
	public String getName() {
		return "RADIUS";
	}

    @Override
    public String getShortName() {
        return "RAD";
    }
    
    @Override
    public RadiusConnector createConnector(ConnectorArgs args) {
        return new RadiusConnector(args);
    }

    @Override
    protected boolean isSelectorMandatory() {
    	return true;
    }

}
