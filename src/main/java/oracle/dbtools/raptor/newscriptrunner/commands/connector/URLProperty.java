package oracle.dbtools.raptor.newscriptrunner.commands.connector;

/**
 * The connect identifier: host:port/service, a TNS alias or a JDBC URL.
 */
public final class URLProperty extends StringProperty {
    public static final URLProperty URL = new URLProperty();

    private URLProperty() {
        super("URL", null);
    }
}
