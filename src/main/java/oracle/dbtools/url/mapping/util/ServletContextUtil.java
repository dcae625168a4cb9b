package oracle.dbtools.url.mapping.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.http.HttpServletRequest;

/** What a request and its database connection tell about the database served. */
public class ServletContextUtil {

    /** The request attribute holding the schema alias the request's path named, if any. */
    public static final String SCHEMA_ALIAS = "oracle.dbtools.url.mapping.schemaAlias";

    /** True if the request's path names no schema alias. */
    public static boolean isSchemaLess(HttpServletRequest request) {
        // Only whether the attribute is present is checked, not its value.
        return request.getAttribute(SCHEMA_ALIAS) == null;
    }

    /** True if the database is a container database. */
    public static boolean isCDB(Connection conn) throws SQLException {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT CDB FROM V$DATABASE")) {
            // No row, or any value but YES, gives false. A query failure propagates as
            // SQLException.
            return rs.next() && "YES".equals(rs.getString(1));
        }
    }
}
