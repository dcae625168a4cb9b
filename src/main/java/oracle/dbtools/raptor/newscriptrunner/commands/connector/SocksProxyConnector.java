/*
 * Adds SOCKS proxy settings to the filtered driver properties, then hands them to the cloud wallet
 * connector's data source setup.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.jdbc.datasource.OracleDataSource;

/**
 * A cloud wallet connection through a SOCKS proxy given as host:port.
 */
public class SocksProxyConnector extends CloudWalletConnector {
    public SocksProxyConnector(ConnectorArgs args) {
        super(args);
    }

    @Override
    protected void configureDataSource(OracleDataSource datasource, String url, Properties filteredProps) throws SQLException {
        String proxy = properties.getValueOf(SocksProxyProperty.SOCKSPROXY);
        // Splits at the last colon, so "proxyhost:1080" gives host "proxyhost" and port "1080";
        // with no colon, or one at index 0, the whole text is the host and no port is set.
        int colon = proxy.lastIndexOf(':');
        filteredProps.put("oracle.net.socksProxyHost", colon > 0 ? proxy.substring(0, colon) : proxy);
        if (colon > 0) {
            filteredProps.put("oracle.net.socksProxyPort", proxy.substring(colon + 1));
        }
        // Boolean.TRUE.equals treats an unset flag (null) as false.
        if (Boolean.TRUE.equals(properties.getValueOf(SocksProxyProperty.REMOTEDNS))) {
            filteredProps.put("oracle.net.socksRemoteDNS", "true");
        }
        // The SOCKS entries are added before this call so the parent receives them in
        // filteredProps.
        super.configureDataSource(datasource, url, filteredProps);
    }
}
