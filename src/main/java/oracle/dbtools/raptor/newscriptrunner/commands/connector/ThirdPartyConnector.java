/*
 * Opens connections for the THIRD connector type through JDBC drivers registered with
 * DriverManager. createConnection takes the URL from the current connection context when none is
 * given. It prefixes the credentials in brackets for the db ConnectionDetails and sets the driver
 * class found for the URL. It returns a ConnectionRec without a URL, so getNewConnection records
 * no net alias.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.ConnectionDetails;
import oracle.dbtools.raptor.newscriptrunner.CommonServices;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorTypeCache;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;

public class ThirdPartyConnector extends StandardFormConnector
{
    public ThirdPartyConnector(ConnectorArgs args)
    {
        super(args);
    }

    @Override
    protected ConnectionRec createConnection(List<String> urlMessage, String connectName, String connectPassword, String connectDB, String role)
    {
        if( connectDB == null || connectDB.equals("") ) {
            connectDB = CommonServices.get(ConnectorTypeCache.class).getConnectionContext(ctx).getCurrentPropertyValues().getValueOf(URLProperty.URL);
        }

        Connection myconn = null;
        String thirdURL = connectDB;
        // Example: name u, password p and url jdbc:x give "[USERNAME=u,PASSWORD=p]jdbc:x"; a null
        // password gives "PASSWORD=]". A null name leaves the URL bare.
        if (connectName != null)
        {
            if (connectPassword != null)
            {
                thirdURL = "PASSWORD=" + connectPassword + "]" + thirdURL;
            }
            else
            {
                thirdURL = "PASSWORD=]" + thirdURL;
            }
            thirdURL = "[USERNAME=" + connectName + "," + thirdURL;
        }

        ConnectionDetails cd = null;
        try
        {
            if (!SQLPLUSUtil.hasUrlStub(connectDB))
            {
                // Only a URL without a connect stub is handed to the DriverManager
                cd = new ConnectionDetails(thirdURL);
                // When no registered driver accepts the URL, getDriver throws SQLException; the
                // catch writes NO_DRIVER and clears cd.
                Driver driver = DriverManager.getDriver(connectDB);
                String driverClassName = driver.getClass().getName();
                // The driver class found by DriverManager replaces whatever driver cd derived from
                // the URL.
                if( !driverClassName.equals(cd.getDriver()) )
                	cd.setDriver(driverClassName);
            }
        }
        catch (SQLException e)
        {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, e.getMessage());
            ctx.write(MessageFormat.format(Messages.getString(Messages.Key.NO_DRIVER), connectDB) + '\n');
            cd = null;
        }
        // A URL with a connect stub, or a failed driver lookup, leaves cd null, so the record
        // carries a null connection and connect reports failure.
        if (cd != null && cd.getDriver() != null)
        {
            myconn = cd.getConn();
        }
        return new ConnectionRec(myconn);
    }
}
