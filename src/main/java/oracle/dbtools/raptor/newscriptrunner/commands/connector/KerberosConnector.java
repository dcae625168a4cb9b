package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.jdbc.datasource.OracleDataSource;

/**
 * A simple kerberos connector, which depends on a kerberos configuration
 * with a {@link Krb5ConfigProperty} or the KRB5_CONFIG environment variable. 
 *
 */
public class KerberosConnector extends OracleConnector
{
  /**
   * Construct a new <code>KerberosConnector</code>.
   *
   * @param args
   *          the connector arguments.
   */
  public KerberosConnector(ConnectorArgs args)
  {
    super(args);
  }

  /**
   * sets the sqlnet.ora parameters <i>oracle.net.authentication_services</i> to KERBEROS, 
   * <i>oracle.net.kerberos5_mutual_authentication</i> to true and <i>oracle.net.kerberos5_cc_name</i>
   * to kerberos credential cache passed in via the {@link Krb5CCNameProperty} or via the KRB5CCNAME environment variable. 
   * If filteredProps has a kerberos5_cc_name property
   * its value is used if not overwritten by the property or KRB5CCNAME.
   * 
   * @param datasource  datasource for the call to Oracle Driver
   * @param url the connection url
   * @param filteredProps the properties to be passed to Oracle Driver
   * @throws SQLException thrown by delegate if the result cannot be returned
   */
  @Override
  protected void configureDataSource(OracleDataSource datasource, String url, Properties filteredProps) throws SQLException
  {
    String krb5_config = properties.getValueOf(Krb5ConfigProperty.KRB5_CONFIG);
    String krb5ccname = properties.getValueOf(Krb5CCNameProperty.KRB5CCNAME);
      
    // Precedence is an existing java.security.krb5.conf value, then the KRB5_CONFIG property, then
    // the KRB5_CONFIG environment variable; otherwise the property is cleared. This is a JVM-wide
    // setting, so once an earlier connection sets it, later connections keep it even when they
    // pass a different KRB5_CONFIG.
    String currConf = System.getProperty("java.security.krb5.conf");
    // java.security.krb5.conf system property takes priority
    if( currConf == null || currConf.equals("")) {
      if( krb5_config != null && ! krb5_config.equals("") ) {
        // property krb5_config takes next priority, set as java.security.krb5.conf
        System.setProperty("java.security.krb5.conf", krb5_config);
      } else {
        String confEnv = System.getenv("KRB5_CONFIG");
        if( confEnv != null && ! confEnv.equals("") ) {
          // enviroment KRB5_CONFIG takes next priority, set as java.security.krb5.conf
          System.setProperty("java.security.krb5.conf", confEnv);
        } else {
          // otherwise, unset java.security.krb5.conf
          System.clearProperty("java.security.krb5.conf");
        }
      }
    }

    filteredProps.put("oracle.net.authentication_services", "(KERBEROS5)");
    filteredProps.put("oracle.net.kerberos5_mutual_authentication", "true");
    
    // this sets the kerberos cache name
    if( krb5ccname != null && !krb5ccname.equals("")) {
      filteredProps.put("oracle.net.kerberos5_cc_name", krb5ccname);
    } else {
      String ccEnv = System.getenv("KRB5CCNAME");
      if( ccEnv != null && ! ccEnv.equals("")) {
        filteredProps.put("oracle.net.kerberos5_cc_name", ccEnv);
      }
    }

    // Called last so the delegate sees the Kerberos settings added above.
    super.configureDataSource(datasource, url, filteredProps);
  }

}
