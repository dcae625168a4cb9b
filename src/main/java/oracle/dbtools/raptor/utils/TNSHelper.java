package oracle.dbtools.raptor.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.jdbc.tns.TNSEntry;
import oracle.dbtools.jdbc.tns.TNSNames;

/**
 * The tnsnames.ora in use: the one in the directory of the JVM property oracle.net.tns_admin, else
 * in the TNS_ADMIN directory.
 */
public final class TNSHelper {
    private TNSHelper() {
    }

    /**
     * Where tnsnames.ora is looked for when oracle.net.tns_admin is not set, by description; the
     * last one is in effect.
     */
    public static Map<String, String> getTNSLookupLocations() {
        Map<String, String> locations = new LinkedHashMap<>();
        // Only TNS_ADMIN is listed, so the map has at most one entry and is empty when the
        // variable is unset.
        if (System.getenv("TNS_ADMIN") != null) {
            locations.put("TNS_ADMIN environment variable", System.getenv("TNS_ADMIN"));
        }
        return locations;
    }

    /**
     * The entries of the tnsnames.ora in use that have a TCP host and port, with the thin URL of
     * their service name (or SID).
     */
    public static ArrayList<TCPTNSEntry> getTNSEntries() {
        ArrayList<TCPTNSEntry> result = new ArrayList<>();
        String dir = System.getProperty("oracle.net.tns_admin");
        // An empty property counts as unset. The last lookup location wins, and when there are
        // none, dir stays null.
        if (dir == null || dir.isEmpty()) {
            dir = null;
            for (String location : getTNSLookupLocations().values()) {
                dir = location;
            }
        }
        File file = dir != null ? new File(dir, "tnsnames.ora") : null;
        // With no directory or no tnsnames.ora, the result is an empty list; a read failure below
        // gives one too.
        if (file == null || !file.isFile()) {
            return result;
        }
        TNSNames names;
        try {
            names = new TNSNames(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return result;
        }
        for (String name : names.nsNames()) {
            TNSEntry entry = names.getTNSEntry(name);
            String host = value(entry, "HOST");
            String port = value(entry, "PORT");
            String service = value(entry, "SERVICE_NAME");
            String sid = value(entry, "SID");
            // Entries lacking TCP, a host or a port are skipped. SERVICE_NAME wins over SID: host
            // db, port 1521 and service orcl give jdbc:oracle:thin:@db:1521/orcl, while SID orcl
            // gives jdbc:oracle:thin:@db:1521:orcl.
            if ("TCP".equalsIgnoreCase(value(entry, "PROTOCOL")) && host != null && port != null) {
                result.add(new TCPTNSEntry(name, "jdbc:oracle:thin:@" + host + ":" + port
                        + (service != null ? "/" + service : sid != null ? ":" + sid : "")));
            }
        }
        return result;
    }

    /**
     * The entry of that name (any case), or null.
     */
    public static TCPTNSEntry getEntry(String name) {
        // Each lookup rereads and parses the file, and the first case-insensitive match wins.
        for (TCPTNSEntry entry : getTNSEntries()) {
            if (entry.getName().equalsIgnoreCase(name)) {
                return entry;
            }
        }
        return null;
    }

    private static String value(TNSEntry entry, String key) {
        // Finds the first (KEY = value) pair anywhere in the descriptor, ignoring case. A value
        // stops at whitespace or a parenthesis, so with several addresses the first match of each
        // key is used.
        Matcher m = Pattern.compile("\\(\\s*" + key + "\\s*=\\s*([^()\\s]+)\\s*\\)", Pattern.CASE_INSENSITIVE)
                .matcher(entry.getDescriptor());
        return m.find() ? m.group(1) : null;
    }
}
