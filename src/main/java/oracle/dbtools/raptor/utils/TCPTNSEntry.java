package oracle.dbtools.raptor.utils;

/**
 * A TNS alias with a TCP address, and the thin URL that reaches it.
 */
public class TCPTNSEntry {
    /**
     * Both values are set once at construction and are stored as given, without checks.
     */
    private final String name;
    private final String jdbcUrl;

    public TCPTNSEntry(String name, String jdbcUrl) {
        this.name = name;
        this.jdbcUrl = jdbcUrl;
    }

    public String getName() {
        return name;
    }

    public String getJDBCUrl() {
        return jdbcUrl;
    }
}
