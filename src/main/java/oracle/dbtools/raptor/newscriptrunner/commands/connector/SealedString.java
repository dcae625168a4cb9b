package oracle.dbtools.raptor.newscriptrunner.commands.connector;

/**
 * A secret text (a password) kept apart from plain string values; toString gives it back.
 */
public final class SealedString {
    private final char[] value;

    public SealedString(String value) {
        // Copies the text into a char array; a null value throws NullPointerException.
        this.value = value.toCharArray();
    }

    @Override
    public String toString() {
        return new String(value);
    }
}
