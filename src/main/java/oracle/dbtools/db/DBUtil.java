package oracle.dbtools.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

/**
 * Queries on a connection.
 */
public final class DBUtil {
    private final Connection conn;

    private DBUtil(Connection conn) {
        this.conn = conn;
    }

    public static DBUtil getInstance(Connection conn) {
        return new DBUtil(conn);
    }

    /**
     * The first column of the first row, or null when there is none or the query fails.
     */
    public String executeReturnOneCol(String sql) {
        // The statement and result set are closed on every path; the connection stays open.
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            // Logged only at fine level, so a null result doesn't distinguish no rows from a
            // failed query.
            Logger.getLogger(getClass().getName()).fine(e.getMessage());
            return null;
        }
    }
}
