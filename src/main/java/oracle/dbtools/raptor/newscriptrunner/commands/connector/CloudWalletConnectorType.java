/*
 * Defines the WALLET (short W) connector type, which creates CloudWalletConnector instances and
 * adds the cloud config and proxy properties ahead of the inherited ones. Parsing runs the parent
 * parsing first, then rejects JDBC URLs that don't use the thin prefix and requires both a URL and
 * a wallet value.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.text.MessageFormat;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ParseConnectionSpecArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.Property;

public class CloudWalletConnectorType extends OracleStandardFormConnectorType
{
  @Override
  public String getName()
  {
    return "WALLET";
  }

  @Override
  public String getShortName()
  {
    return "W";
  }

  @Override
  public void parseConnectionSpec(ParseConnectionSpecArgs args)
  {
    super.parseConnectionSpec(args);

    String url = args.getPropertyValue(URLProperty.URL);

    // A connect string without a jdbc: prefix passes this check, but jdbc:oracle:oci:@x reports
    // INVALID_PREFIX and returns before the wallet check.
    if (url != null && url.startsWith("jdbc:") && !url.startsWith("jdbc:oracle:thin:"))
    {
      args.addError(MessageFormat.format(Messages.getString(Messages.Key.INVALID_PREFIX), this.getName(), url));
      return;
    }
    WalletValue walletValue = args.getPropertyValue(CloudConfigProperty.CLOUDCONFIG);
    if (url == null || walletValue == null)
    {
      args.addError(Messages.getString(Messages.Key.INVALID_WALLET_URL));
    }
  }

  @Override
  protected void addInheritablePropertiesTo(List<Property<?>> properties)
  {
    properties.add(CloudConfigProperty.CLOUDCONFIG);
    properties.add(ProxyProperty.PROXY);

    super.addInheritablePropertiesTo(properties);
  }

  @Override
  public CloudWalletConnector createConnector(ConnectorArgs args)
  {
    return new CloudWalletConnector(args);
  }
}
