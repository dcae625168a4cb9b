/*
 * Drives the SQL shell end to end: each test joins typed lines into one input stream, runs a fresh
 * ScriptExecutor over it and asserts on the captured output. A class-wide temporary directory
 * holds a database settings file, made known through the db.settings system property, and a
 * tnsnames.ora with one reachable alias and one whose service does not exist. The password is
 * random per run, so a test can prove it never appears in output. Tests that set TNS_ADMIN rely on
 * the per-test cleanup of the oracle.net.tns_admin property.
 */
package oracle.dbtools.raptor.newscriptrunner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the SQL shell, fed as typed lines to ScriptExecutor.
 */
class ShellJobsTest {
    private static final String PW = UUID.randomUUID().toString();
    private static final String DB = "localhost:1521/FREEPDB1";

    @TempDir
    static Path dir;

    /**
     * Kept from the latest run so a test can inspect the session context after the script has
     * ended.
     */
    private ScriptExecutor executor;

    @BeforeAll
    static void database() throws IOException {
        Path settings = dir.resolve("db.properties");
        // Names a listener, a service and account SCOTT with the random password, and makes SCOTT
        // the account for Kerberos sign-in.
        Files.writeString(settings, "db.listener=localhost:1521\ndb.services=FREEPDB1\ndb.accounts=SCOTT\n"
                + "db.account.SCOTT.password=" + PW + "\ndb.kerberos.account=SCOTT\n");
        System.setProperty("db.settings", settings.toString());
        // TESTDB points at the real service and GONE at a service named NONE on the same listener,
        // so tnsping meets one of each outcome.
        Files.writeString(dir.resolve("tnsnames.ora"), "# aliases\nTESTDB = (DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)"
                + "(HOST=localhost)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=FREEPDB1)))\n"
                + "GONE = (DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=localhost)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=NONE)))\n");
    }

    @AfterEach
    void clearTnsAdmin() {
        // Cleared after each test so a TNS_ADMIN set by one test cannot change alias lookup in the
        // next.
        System.clearProperty("oracle.net.tns_admin");
    }

    private String run(String... lines) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Joining with newlines makes each argument one typed command.
        executor = new ScriptExecutor(new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8)), null);
        executor.setOut(out);
        executor.run();
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void connectsWithGoodPasswordAndRefusesWrongOne() {
        // The output must open with the first success, and the second connect, using a wrong
        // password, must report ORA-01017.
        String out = run("connect scott/" + PW + "@" + DB, "connect scott/wrong@" + DB);
        assertTrue(out.startsWith("Connected."), out);
        assertTrue(out.contains("ORA-01017"), out);
    }

    @Test
    void verboseConnectShowsValuesWithoutPassword() {
        String out = run("conn -verbose scott/" + PW + "@" + DB);
        assertTrue(out.contains("type: ORACLE\nuser: scott\nurl: " + DB), out);
        assertTrue(out.contains("Connected."), out);
        assertFalse(out.contains(PW), out);
    }

    @Test
    void disconnectClosesAndClearsSessionVariables() {
        // After a sysdba session, disconnect must leave no current connection and an empty
        // _PRIVILEGE value.
        String out = run("connect scott/" + PW + "@" + DB + " as sysdba", "disconnect");
        assertTrue(out.contains("Connected.\nDisconnected from "), out);
        assertNull(executor.getScriptRunnerContext().getCurrentConnection());
        assertEquals("", executor.getScriptRunnerContext().getMap().get("_PRIVILEGE"));
    }

    @Test
    void setTnsAdminThenShowTnsListsAliases() {
        // The double space checks that extra blanks after set are accepted. Aliases come out
        // sorted: GONE before TESTDB, though the file lists TESTDB first.
        String out = run("set  tns_admin " + dir, "show tns");
        assertTrue(out.startsWith("TNS_ADMIN set to: " + dir + "\n"), out);
        assertTrue(out.endsWith("---\nGONE\nTESTDB\n"), out);
    }

    @Test
    void tnspingTellsUpFromDown() {
        String out = run("set tns_admin " + dir, "show tnsping");
        assertTrue(out.contains("GONE\n\tListener is up but the database service is not available\n"), out);
        assertTrue(out.contains("TESTDB\n\tDatabase is up\n\tLatency: "), out);
    }

    @Test
    void setAndShowSettablePropertyWithFlagOption() {
        // -remotedns takes no value, so proxy:1080 is the property value; show prints the value
        // and the flag on separate lines.
        String out = run("set socksproxy -remotedns proxy:1080", "show socksproxy");
        assertEquals("socksproxy: proxy:1080\nremotedns: true\n", out);
    }

    @Test
    void helpConnectShowsUsageAndOptions() {
        String out = run("help connect");
        assertTrue(out.contains("Usage:") && out.contains("-verbose") && out.contains("CONNECT EXAMPLES"), out);
        // No !NAME! marker may remain, so every help key used by the page must have found its
        // text.
        assertFalse(out.matches("(?s).*![A-Z_]+!.*"), out);
    }

    @Test
    void saveRefusesAnExistingNameWithoutReplace() {
        // The first -save prints nothing and stores the connection as mine; the second, lacking
        // -replace, is refused with this one message.
        String out = run("connect scott/" + PW + "@" + DB, "connect -save mine", "connect -save mine");
        assertEquals("Connected.\nConnection mine exists; use -replace to replace it\n", out);
    }

    @Test
    void setCloudconfigThenShowTnsAndConnectThroughWallet() throws IOException {
        Path zip = dir.resolve("wallet.zip");
        // The wallet zip holds only a tnsnames.ora with the single alias mywallet_high, pointing
        // at the test service.
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("tnsnames.ora"));
            z.write(("mywallet_high = (DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=localhost)(PORT=1521))"
                    + "(CONNECT_DATA=(SERVICE_NAME=FREEPDB1)))\n").getBytes(StandardCharsets.UTF_8));
        }
        // The final connect uses an alias that is defined only inside the wallet's tnsnames.ora.
        String out = run("set cloudconfig " + zip, "show cloudconfig", "show tns", "connect scott/" + PW + "@mywallet_high");
        assertTrue(out.startsWith("cloudconfig: " + zip + "\nCloud wallet location: " + zip + "\n"), out);
        assertTrue(out.endsWith("---\nmywallet_high\nConnected.\n"), out);
    }

    @Test
    void kerberosConnectWithCacheFileSignsInWithoutPassword() throws IOException {
        // An empty cache file is enough here; the connect string names no password, and the output
        // must be exactly Connected.
        Path cache = Files.createFile(dir.resolve("krb5cc"));
        assertEquals("Connected.\n", run("connect -kerberos -krb5ccname " + cache + " scott@" + DB));
    }
}
