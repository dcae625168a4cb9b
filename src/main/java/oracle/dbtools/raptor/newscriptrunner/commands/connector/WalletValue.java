/*
 * Represents a cloud wallet zip. getCloudServiceAlias matches a connect identifier against the
 * archive's TNS aliases. configureDataSource unpacks the archive into a temporary directory,
 * points the driver's TNS admin and wallet location there, and adds an HTTPS proxy if one is set.
 * It then applies the URL and properties to the data source. The unpacked directory is cached in
 * the instance, so later connections with the same value reuse it.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import oracle.dbtools.jdbc.tns.TNSNames;
import oracle.dbtools.jdbc.wallet.OracleWalletArchive;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.PropertyValues;
import oracle.jdbc.datasource.OracleDataSource;

/**
 * A cloud wallet archive: its TNS aliases, and the directory it is unpacked to for a connection.
 */
public class WalletValue {
    private final File archiveFile;
    /**
     * Null until the first unpack succeeds, then fixed for the life of this object.
     */
    private Path directory;

    public WalletValue(File archiveFile) {
        this.archiveFile = archiveFile;
    }

    public OracleWalletArchive getArchive() {
        // Builds a new archive object on each call, so getCloudServiceAlias reads the TNS names
        // afresh every time.
        return new OracleWalletArchive(archiveFile);
    }

    public String getLocation() {
        return archiveFile.getAbsolutePath();
    }

    @Override
    public String toString() {
        return getLocation();
    }

    /**
     * The wallet's alias named by connectDB (any case), or null when it has none.
     */
    public String getCloudServiceAlias(String connectDB) {
        TNSNames names = getArchive().getTNSNames();
        if (names != null) {
            for (String name : names.nsNames()) {
                // Returns the alias in the archive's own spelling, for example "db_high" for
                // "DB_HIGH"; a null connectDB matches nothing.
                if (name.equalsIgnoreCase(connectDB)) {
                    return name;
                }
            }
        }
        return null;
    }

    /**
     * Points the connection at the unpacked wallet (its tnsnames.ora and keys) and the HTTPS
     * proxy, if any, and sets the URL and properties on the data source.
     */
    public void configureDataSource(OracleDataSource datasource, String url, Properties props, PropertyValues values)
            throws SQLException {
        String dir = unpack().toString();
        props.setProperty("oracle.net.tns_admin", dir);
        props.setProperty("oracle.net.wallet_location", dir);
        String proxy = values.getValueOf(ProxyProperty.PROXY);
        // Applied only when the last colon is past index 0: "proxy:8080" gives host "proxy" and
        // port "8080", and otherwise no HTTPS proxy is set.
        if (proxy != null && proxy.lastIndexOf(':') > 0) {
            props.setProperty("oracle.net.httpsProxyHost", proxy.substring(0, proxy.lastIndexOf(':')));
            props.setProperty("oracle.net.httpsProxyPort", proxy.substring(proxy.lastIndexOf(':') + 1));
        }
        datasource.setURL(url);
        datasource.setConnectionProperties(props);
    }

    /**
     * Synchronized so that concurrent first calls unpack the archive only once.
     */
    private synchronized Path unpack() throws SQLException {
        if (directory == null) {
            try (ZipFile zip = new ZipFile(archiveFile)) {
                Path dir = Files.createTempDirectory("wallet");
                for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                    ZipEntry entry = entries.nextElement();
                    // Only the entry's last path segment is kept, so nested entries land flat in
                    // one directory; two entries with the same file name make Files.copy fail.
                    Path target = dir.resolve(new File(entry.getName()).getName());
                    if (!entry.isDirectory()) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            Files.copy(in, target);
                        }
                    }
                }
                // Set only after every entry is copied, so a failure leaves it null and the next
                // call tries again in a new temporary directory.
                directory = dir;
            } catch (IOException e) {
                // Wraps IO failures so callers see the SQLException their signature allows.
                throw new SQLException(e.getMessage(), e);
            }
        }
        return directory;
    }
}
