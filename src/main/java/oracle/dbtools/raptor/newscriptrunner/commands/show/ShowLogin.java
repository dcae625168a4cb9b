package oracle.dbtools.raptor.newscriptrunner.commands.show;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Where the login scripts are found.
 */
public final class ShowLogin {
    private ShowLogin() {
    }

    /**
     * The existing copies of a login script, first the one that runs: for the user's login.sql
     * the working directory and then each SQLPATH directory; for glogin.sql the sqlplus/admin
     * directory under ORACLE_HOME.
     */
    public static ArrayList<String> getLocations(ScriptRunnerContext ctx, String fileName, boolean userLogin) {
        List<String> dirs = new ArrayList<>();
        if (userLogin) {
            // The working directory comes first, so a login.sql there comes before any found in
            // SQLPATH.
            dirs.add(System.getProperty("user.dir"));
            String sqlPath = System.getenv("SQLPATH");
            if (sqlPath != null) {
                // SQLPATH holds directories joined by the platform path separator, searched in the
                // order given.
                for (String dir : sqlPath.split(File.pathSeparator)) {
                    dirs.add(dir);
                }
            }
        } else if (System.getenv("ORACLE_HOME") != null) {
            // Without ORACLE_HOME there is no glogin.sql directory and the result is empty.
            dirs.add(System.getenv("ORACLE_HOME") + File.separator + "sqlplus" + File.separator + "admin");
        }
        ArrayList<String> locations = new ArrayList<>();
        for (String dir : dirs) {
            File file = new File(dir, fileName);
            // Only existing regular files are listed; missing names and directories are skipped.
            if (file.isFile()) {
                locations.add(file.getAbsolutePath());
            }
        }
        return locations;
    }

    public static String firstOrNull(List<String> list) {
        // Null for a null or empty list.
        return list == null || list.isEmpty() ? null : list.get(0);
    }
}
