/*
 * Declares the properties that standard-form connector types accept and fills them from a
 * user/password@url spec. parseConnectionSpec runs the parent parse and then parses the spec with
 * ScriptUtils.getConnectionDetails. It checks the user name and copies each non-empty part into
 * args, recording problems as errors instead of throwing. Subclasses add their own checks after
 * calling this version.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.text.MessageFormat;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.CommonServices;
import oracle.dbtools.raptor.newscriptrunner.ConnectionDetails;
import oracle.dbtools.raptor.newscriptrunner.ScriptUtils;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorType;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorTypeCache;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ParseConnectionSpecArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.Property;

public abstract class StandardFormConnectorType extends AbstractConnectorType
{
    @Override
    protected void addInheritablePropertiesTo(List<Property<?>> properties)
    {
        properties.add(UserProperty.USER);
        properties.add(PasswordProperty.PASSWORD);
        properties.add(URLProperty.URL);
        properties.add(RoleProperty.ROLE);
        properties.add(EditionProperty.EDITION);
        properties.add(ReplaceFlag.REPLACE);
        properties.add(NameProperty.SAVE);
        properties.add(SavePasswordFlag.SAVEPWD);
        // The parent's inheritable properties are appended after this type's own.
        super.addInheritablePropertiesTo(properties);
    }

    @Override
    public void parseConnectionSpec(ParseConnectionSpecArgs args)
    {
        super.parseConnectionSpec(args);
        // ConnectionDetails parses the user name, password, URL etc. from the spec.
        ConnectionDetails cd = ScriptUtils.getConnectionDetails("connect " + args.getConnectionSpec());
        String userName = cd.getConnectName();
        // Unquoted user names must not contain dots.
        if( userName != null )
        {
            userName = userName.trim();
            // An unquoted name containing a dot is an error, so a.b fails while "a.b" passes. A
            // name that starts but does not end with a quote is still checked.
            if( userName.length() > 0 &&
                    (
                     userName.charAt(0) != '\"' ||
                     userName.charAt(userName.length() - 1) != '\"'
                    ) &&
                    userName.contains(".") )
            {
                args.addError(MessageFormat.format(Messages.getString(Messages.Key.INVALID_USERNAME), userName));
            }
        }
        String user = cd.getConnectName();
        if (user != null && !user.isEmpty()) {
            args.setPropertyValue(UserProperty.USER, user);
        }
        String password = cd.getConnectPassword();
        if (password != null && !password.isEmpty()) {
            // The password is stored wrapped in a SealedString, not as a plain string.
            args.setPropertyValue(PasswordProperty.PASSWORD, new SealedString(password));
        }
        String url = cd.getConnectDB();
        if (url != null && !url.isEmpty())
        {
            args.setPropertyValue(URLProperty.URL, url);
        }
        else if (args.getPropertyValue(URLProperty.URL) == null)
        {
            ConnectorType currentConnectorType = CommonServices.get(ConnectorTypeCache.class).getConnectionContext(args.getScriptRunnerContext()).getCurrentConnectorType();
            Class<? extends ConnectorType> connectorTypeClass = currentConnectorType != null ? currentConnectorType.getClass() : OracleConnectorType.class;
            if (!getClass().equals(connectorTypeClass))
            {
                args.addError(Messages.getString(Messages.Key.URL_UNAVAILABLE));
            }
        }
        String role = cd.getRole();
        if (role != null && !role.isEmpty())
        {
            // The role is kept only when it splits into exactly two words, and the second word is
            // used: "as sysdba" gives "sysdba", while a single word is dropped.
            String[] roleWords = role.split("[ ]+");
            if (roleWords.length == 2)
            {
                args.setPropertyValue(RoleProperty.ROLE, roleWords[1]);
            }
        }
        String edition = cd.getEdition();
        if (edition != null && !edition.isEmpty())
        {
            args.setPropertyValue(EditionProperty.EDITION, edition);
        }
    }
}
