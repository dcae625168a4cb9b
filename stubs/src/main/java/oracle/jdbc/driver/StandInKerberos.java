// Stands in for the Kerberos sign-in service of the vendor's driver and database, which is not
// rebuilt: no ticket is read, checked or asked for. A login whose connection properties ask for
// the KERBEROS5 authentication service (oracle.net.authentication_services) and name a credential
// cache (oracle.net.kerberos5_cc_name) that exists as a file stands for the account of the
// database setting db.kerberos.account, and StandInDatabase signs it in without a password.
package oracle.jdbc.driver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

final class StandInKerberos {
  private StandInKerberos() {
  }

  /** The account the login's ticket stands for, or null when it is no Kerberos login with a cache file. */
  static String account(String account, Properties props) {
    String cache = props.getProperty("oracle.net.kerberos5_cc_name");
    return account != null && cache != null && Files.isRegularFile(Path.of(cache))
        && props.getProperty("oracle.net.authentication_services", "").toUpperCase().contains("KERBEROS5") ? account : null;
  }
}
