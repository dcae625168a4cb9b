/*
 * Declares the KRB5CCNAME string property, with no short name, as the single shared instance
 * KRB5CCNAME.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

/**
 * The Kerberos credential cache.
 */
public final class Krb5CCNameProperty extends StringProperty {
    public static final Krb5CCNameProperty KRB5CCNAME = new Krb5CCNameProperty();

    private Krb5CCNameProperty() {
        super("KRB5CCNAME", null);
    }
}
