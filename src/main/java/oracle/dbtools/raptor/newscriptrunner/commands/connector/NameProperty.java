package oracle.dbtools.raptor.newscriptrunner.commands.connector;

/**
 * The name to save the connection under.
 */
public final class NameProperty extends StringProperty {
    /**
     * The only instance; its property name is "SAVE", not "NAME".
     */
    public static final NameProperty SAVE = new NameProperty();

    private NameProperty() {
        super("SAVE", null);
    }
}
