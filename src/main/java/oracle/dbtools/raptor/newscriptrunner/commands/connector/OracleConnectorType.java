package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;

/**
 * Connector type "ORACLE": a thin connection to the database the connect identifier names.
 */
public class OracleConnectorType extends OracleStandardFormConnectorType {
    /**
     * ORACLE is not among ReservedNames, which no connector type may take.
     */
    @Override
    public String getName() {
        return "ORACLE";
    }

    @Override
    public OracleConnector createConnector(ConnectorArgs args) {
        return new OracleConnector(args);
    }
}
