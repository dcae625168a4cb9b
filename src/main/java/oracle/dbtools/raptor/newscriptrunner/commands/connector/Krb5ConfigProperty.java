/*
 * Declares the KRB5_CONFIG string property, with no short name, as the single shared instance
 * KRB5_CONFIG.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

/**
 * The Kerberos configuration file.
 */
public final class Krb5ConfigProperty extends StringProperty {
    public static final Krb5ConfigProperty KRB5_CONFIG = new Krb5ConfigProperty();

    private Krb5ConfigProperty() {
        super("KRB5_CONFIG", null);
    }
}
