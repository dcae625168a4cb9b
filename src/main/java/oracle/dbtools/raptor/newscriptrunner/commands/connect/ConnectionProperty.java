package oracle.dbtools.raptor.newscriptrunner.commands.connect;

/**
 * What a connector reports back about a connect.
 */
public enum ConnectionProperty {
    /**
     * Keys under which a connector reports values to the property consumer.
     */
    ERROR_MESSAGE, LAST_LOGIN_TIME, DEF_PRIVILEGE, DEF_CONNECT_IDENTIFIER
}
