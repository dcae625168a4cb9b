/*
 * Declares the EDITION string property, without a short name, as the single shared instance
 * EDITION.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

/**
 * The edition of the session.
 */
public final class EditionProperty extends StringProperty {
    public static final EditionProperty EDITION = new EditionProperty();

    private EditionProperty() {
        super("EDITION", null);
    }
}
