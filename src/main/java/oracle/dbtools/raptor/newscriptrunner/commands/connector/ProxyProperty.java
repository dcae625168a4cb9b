package oracle.dbtools.raptor.newscriptrunner.commands.connector;

/**
 * The HTTPS proxy (host:port) of a cloud wallet connection.
 */
public final class ProxyProperty extends StringProperty {
    public static final ProxyProperty PROXY = new ProxyProperty();

    private ProxyProperty() {
        // Passes null as the short name, so PROXY has none.
        super("PROXY", null);
    }
}
