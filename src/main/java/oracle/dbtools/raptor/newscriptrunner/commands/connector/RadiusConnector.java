/*
 * Connector that sets its Oracle data source up for RADIUS authentication. It adds
 * oracle.net.authentication_services set to RADIUS to the copied properties, then lets
 * OracleConnector finish the configuration.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.jdbc.datasource.OracleDataSource;

public class RadiusConnector extends OracleConnector {
    
    public RadiusConnector(ConnectorArgs args) {
        super(args);
    }

    @Override
    protected void configureDataSource( OracleDataSource datasource, String url, Properties filteredProps ) throws SQLException {
        filteredProps.put( "oracle.net.authentication_services", "RADIUS" );
        super.configureDataSource( datasource, url, filteredProps );
    }
    
}
