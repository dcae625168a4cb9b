package oracle.dbtools.jdbc.tns;

/**
 * The connect descriptor of a tnsnames.ora alias.
 */
public class TNSEntry {
    /**
     * The descriptor text including its outer parentheses.
     */
    private final String descriptor;

    public TNSEntry(String descriptor) {
        this.descriptor = descriptor;
    }

    public String getDescriptor() {
        return descriptor;
    }
}
