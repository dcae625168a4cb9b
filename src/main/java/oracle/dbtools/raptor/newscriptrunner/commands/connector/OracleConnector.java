package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import oracle.dbtools.raptor.newscriptrunner.CommonServices;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorTypeCache;
import oracle.jdbc.datasource.OracleDataSource;

/**
 * Connects with the thin URL "jdbc:oracle:thin:@" + connect identifier (host:port/service or a TNS
 * alias); a JDBC URL is used as given.
 */
public class OracleConnector extends OracleStandardFormConnector {
    public OracleConnector(ConnectorArgs args) {
        super(args);
    }

    /**
     * Without a connect identifier, the URL of the current connection is used again. A failure is
     * left in urlMessage and gives a record without a connection.
     */
    @Override
    protected ConnectionRec createOracleStandardFormConnection(List<String> urlMessage, String connectDB, Properties props) {
        if (connectDB == null || connectDB.isEmpty()) {
            connectDB = CommonServices.get(ConnectorTypeCache.class).getConnectionContext(ctx).getCurrentPropertyValues().getValueOf(URLProperty.URL);
        }
        Connection conn = null;
        if (connectDB != null && !connectDB.isEmpty()) {
            // Any "jdbc:" URL is kept as given; "h:1521/svc" becomes
            // "jdbc:oracle:thin:@h:1521/svc".
            String url = connectDB.startsWith("jdbc:") ? connectDB : "jdbc:oracle:thin:@" + connectDB;
            try {
                conn = logConnectionURL(urlMessage, props.getProperty("user"), url, props, true);
            } catch (Throwable e) {
                // The error is not rethrown; its message is kept on the context.
                ctx.putProperty("sqldev.last.err.message.forsqlcode", e.getMessage());
            }
        }
        // Built without the URL argument CloudWalletConnector passes.
        return new ConnectionRec(conn);
    }

    @Override
    protected void configureDataSource(OracleDataSource datasource, String url, Properties filteredProps) throws SQLException {
        // Only the URL and the copied properties are set; nothing is added to them.
        datasource.setURL(url);
        datasource.setConnectionProperties(filteredProps);
    }
}
