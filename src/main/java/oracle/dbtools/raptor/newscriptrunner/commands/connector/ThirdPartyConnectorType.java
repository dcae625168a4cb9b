/*
 * Registers the THIRD connector type, short name T. It adds a URL prefix check to the standard
 * spec parsing and creates a ThirdPartyConnector.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.text.MessageFormat;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ParseConnectionSpecArgs;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;

public class ThirdPartyConnectorType extends StandardFormConnectorType
{
    @Override
    public String getName()
    {
        return "THIRD";
    }

    @Override
    public String getShortName()
    {
        return "T";
    }

    @Override
    public void parseConnectionSpec(ParseConnectionSpecArgs args)
    {
        super.parseConnectionSpec(args);
        String url = args.getPropertyValue(URLProperty.URL);
        // A URL that is present but lacks a non-Oracle stub gets an INVALID_PREFIX error naming
        // this type and the URL.
        if (url != null && !SQLPLUSUtil.hasNonOracleStub(url))
        {
            args.addError(MessageFormat.format(Messages.getString(Messages.Key.INVALID_PREFIX), getName(), url));
        }
    }

    @Override
    public ThirdPartyConnector createConnector(ConnectorArgs args)
    {
        return new ThirdPartyConnector(args);
    }
}
