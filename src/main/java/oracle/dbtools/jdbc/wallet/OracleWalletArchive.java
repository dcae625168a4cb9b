package oracle.dbtools.jdbc.wallet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import oracle.dbtools.jdbc.tns.TNSNames;

/**
 * A cloud wallet zip archive.
 */
public class OracleWalletArchive {
    private final File file;

    public OracleWalletArchive(File file) {
        this.file = file;
    }

    /**
     * The aliases of the archive's tnsnames.ora, or null when it has none or can't be read.
     */
    public TNSNames getTNSNames() {
        try (ZipFile zip = new ZipFile(file)) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                // Uses the first entry whose name ends in "tnsnames.ora", in any folder of the
                // archive.
                if (entry.getName().endsWith("tnsnames.ora")) {
                    // Read while the zip is open; closing the zip also closes this entry's stream.
                    return new TNSNames(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            // An unreadable archive gives null, the same as one without a tnsnames.ora.
            return null;
        }
        return null;
    }
}
