package oracle.dbtools.raptor.newscriptrunner.commands.connector;

/**
 * The administrative role to connect with (sysdba, sysoper, ...).
 */
public final class RoleProperty extends StringProperty {
    public static final RoleProperty ROLE = new RoleProperty();

    private RoleProperty() {
        // Passes null as the short name, so ROLE has none.
        super("ROLE", null);
    }
}
