/*
 * Defines the KERBEROS (short KER) connector type, which creates KerberosConnector instances and
 * registers the credential cache and config file properties before the inherited ones.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.Property;

/**
 * A simple kerberos connector type, which supports setting a single
 * kerberos config file and a credential cache.
 *
 */

public class KerberosConnectorType extends OracleConnectorType
{
  @Override
  public String getName()
  {
    return "KERBEROS";
  }

  @Override
  public String getShortName()
  {
    return "KER";
  }

  @Override
  public KerberosConnector createConnector(ConnectorArgs args)
  {
    return new KerberosConnector(args);
  }

  /**
   * A mandatory selector makes this type's selector flag report that it does not match a null
   * value.
   */
  @Override
  protected boolean isSelectorMandatory()
  {
    return true;
  }

  @Override
  protected void addInheritablePropertiesTo(List<Property<?>> properties)
  {
    properties.add(Krb5CCNameProperty.KRB5CCNAME);
    properties.add(Krb5ConfigProperty.KRB5_CONFIG);
    super.addInheritablePropertiesTo(properties);
  }

 
}
