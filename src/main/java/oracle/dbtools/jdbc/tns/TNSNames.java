/*
 * Parses tnsnames.ora text into an ordered map from alias to descriptor. It scans for each "=",
 * takes the parenthesised block after it by counting depth, and gives that block to every
 * comma-separated name between the end of the previous block and the "=".
 */
package oracle.dbtools.jdbc.tns;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of a tnsnames.ora text: "alias[, alias] = (descriptor)", with # comments.
 */
public class TNSNames {
    private final Map<String, TNSEntry> entries = new LinkedHashMap<>();

    public TNSNames(String text) {
        // Comments go first, so a "=" or parenthesis inside one cannot throw the scan off.
        text = text.replaceAll("#[^\n]*", "");
        int pos = 0;
        while (true) {
            int eq = text.indexOf('=', pos);
            int open = text.indexOf('(', eq + 1);
            // Stops when no "=" remains or no "(" follows it; trailing text without a descriptor
            // is ignored.
            if (eq < 0 || open < 0) {
                break;
            }
            int depth = 0;
            int close = open;
            for (; close < text.length(); close++) {
                char c = text.charAt(close);
                if (c == '(') {
                    depth++;
                } else if (c == ')' && --depth == 0) {
                    break;
                }
            }
            String descriptor = text.substring(open, Math.min(close + 1, text.length()));
            for (String name : text.substring(pos, eq).split(",")) {
                if (!name.isBlank()) {
                    // A repeated alias keeps the later descriptor but the position of its first
                    // entry.
                    entries.put(name.trim(), new TNSEntry(descriptor));
                }
            }
            pos = close + 1;
        }
    }

    public Iterable<String> nsNames() {
        return entries.keySet();
    }

    public TNSEntry getTNSEntry(String name) {
        return entries.get(name);
    }
}
