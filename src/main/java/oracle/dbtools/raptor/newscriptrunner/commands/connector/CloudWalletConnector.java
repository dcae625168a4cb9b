/*
 * Opens an Oracle thin JDBC connection through the cloud wallet held in the CLOUDCONFIG property.
 * The connection method builds a jdbc:oracle:thin:@ URL from the wallet's service alias for the
 * connect string, or from the connect string itself. Data source setup is handed to the same
 * wallet value.
 */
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
 * Cloud connector using a cloud wallet to provide a secure connection to cloud resources.
 */
public class CloudWalletConnector extends OracleStandardFormConnector
{
  /**
   * Construct a new <code>CloudWalletConnector</code>.
   *
   * @param args
   *          the connector arguments.
   */
  public CloudWalletConnector(ConnectorArgs args)
  {
    super(args);
  }

  @Override
  protected ConnectionRec createOracleStandardFormConnection(List<String> urlMessage, String connectDB, Properties props)
  {
    String connectName = props.getProperty("user");

    Connection myconn = null;
    String successfulAttempt=null;
    
    // A null or empty connect string falls back to the URL property value held by the current
    // connection context.
    if( connectDB==null || connectDB.equals("") ) {
      connectDB = CommonServices.get(ConnectorTypeCache.class).getConnectionContext(ctx).getCurrentPropertyValues().getValueOf(URLProperty.URL);
    }
    if ( connectDB != null && ! connectDB.equals("") ) {

      WalletValue walletValue = properties.getValueOf(CloudConfigProperty.CLOUDCONFIG);
      // When the wallet has no alias for the connect string, the connect string is used as is; for
      // example, "mydb_high" with no alias gives jdbc:oracle:thin:@mydb_high.
      String serviceAlias = walletValue.getCloudServiceAlias(connectDB);

      StringBuilder url = new StringBuilder();
      url.append("jdbc:oracle:thin:@");
      if (serviceAlias != null)
        url.append(serviceAlias);
      else
        url.append(connectDB);

      try
      {
        myconn = logConnectionURL(urlMessage, connectName, url.toString(), props,true);
        // The URL is recorded as the successful attempt only when logConnectionURL returns without
        // throwing.
        successfulAttempt = url.toString();
      }
      catch (Throwable ee)
      {
        // Failures are not rethrown: the message is stored on the context, and the returned record
        // carries a null connection and a null attempt.
        ctx.putProperty("sqldev.last.err.message.forsqlcode", ee.getMessage());
      }
    }

    return new ConnectionRec(myconn, successfulAttempt);
  }

  @Override
  protected void configureDataSource(OracleDataSource datasource, String url, Properties filteredProps) throws SQLException
  {
    WalletValue walletValue = properties.getValueOf(CloudConfigProperty.CLOUDCONFIG);
    // Passes both the filtered driver properties and the full connector properties, so the wallet
    // value can read other connector settings while configuring the data source.
    walletValue.configureDataSource(datasource, url, filteredProps, properties);
  }
}
