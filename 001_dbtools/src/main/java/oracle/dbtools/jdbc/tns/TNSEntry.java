package oracle.dbtools.jdbc.tns;

/**
 * One entry of a tnsnames.ora: an alias and its connect descriptor.
 */
public class TNSEntry {
    private final String name;
    private final String descriptor;

    public TNSEntry(String name, String descriptor) {
        this.name = name;
        this.descriptor = descriptor;
    }

    public String getName() {
        return name;
    }

    public String getDescriptor() {
        return descriptor;
    }
}
