package oracle.dbtools.common.utils;

import java.io.File;
import java.io.IOException;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Where a script file lies.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Whether the file is in the working directory.
     */
    public static boolean isFileOnCWD(File file, ScriptRunnerContext ctx) {
        // Only the file's direct parent counts, so a file in a subdirectory of the working
        // directory is not on it.
        return inDirectory(file, System.getProperty("user.dir"));
    }

    /**
     * Whether the file is in a directory of SQLPATH.
     */
    public static boolean isFileOnSQLPATH(File file, ScriptRunnerContext ctx) {
        String sqlPath = System.getenv("SQLPATH");
        if (sqlPath != null) {
            for (String dir : sqlPath.split(File.pathSeparator)) {
                if (inDirectory(file, dir)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean inDirectory(File file, String dir) {
        try {
            // Both sides are canonical, so "." or ".." do not make equal directories differ. A
            // path that can't be resolved counts as not inside.
            return new File(dir).getCanonicalFile().equals(file.getCanonicalFile().getParentFile());
        } catch (IOException e) {
            return false;
        }
    }
}
