package oracle.dbtools.raptor.newscriptrunner.commands.connector;

/**
 * The user name to connect as.
 */
public final class UserProperty extends StringProperty {
    public static final UserProperty USER = new UserProperty();

    private UserProperty() {
        super("USER", "U");
    }
}
