package oracle.ml;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.logging.Logger;

/**
 * Class to encapsulate access to the collection metadata handling.
 */
public final class SodaCollectionHelper {
    static final Logger log = Logger.getLogger(SodaCollectionHelper.class.getName());

    /**
     * Both fields are fixed at construction; every statement this helper runs goes through this
     * one connection and is bound to this collection name.
     */
    private final String collectionName;
    private final Connection conn;

    /* Collection descriptor components */
    private String dbSchema = null;
    /**
     * The object, key and content names are spliced into SQL inside double quotes by
     * getCollectionStats, so they must be set before that call and must not contain a double
     * quote.
     */
    private String dbObjectName = null;
    private String keyColumnName = null;
    private String contentColumnName = null;

    /* Data type definition */
    private boolean isBinary = true;
    /**
     * Defaults describe a binary LOB content column on a view; setContentColumnType and setIsTable
     * override them.
     */
    private boolean isLob = true;
    private boolean isNatChar = false;
    private boolean isTable = false;

    /**
     * Constructor for the helper class to work with collections.
     *
     * @param collectionName Collection name to work with
     * @param conn SQL session to operate in.
     */
    public SodaCollectionHelper(String collectionName, Connection conn) {
        this.collectionName = collectionName;
        this.conn = conn;
    }

    /**
     * Set schema name for the collection.
     *
     * @param name Schema name
     */
    public void setSchemaName(String name) {
        dbSchema = name;
    }

    /**
     * Set Table name for the collection.
     *
     * @param name Table name
     */
    public void setTableName(String name) {
        dbObjectName = name;
    }

    /**
     * Set key column name for the collection.
     *
     * @param name Column name
     */
    public void setKeyColumnName(String name) {
        keyColumnName = name;
    }

    /**
     * Set content column name for the collection.
     *
     * @param name Column name
     */
    public void setContentColumnName(String name) {
        contentColumnName = name;
    }

    /**
     * Set content column type for the collection.
     *
     * @param isBinary Content column is binary data type (RAW, BLOB)
     * @param isLob Content column is LOB (BLOB or CLOB)
     * @param isNatChar Content column is a national character data type
     */
    public void setContentColumnType(boolean isBinary, boolean isLob, boolean isNatChar) {
        this.isBinary = isBinary;
        this.isLob = isLob;
        this.isNatChar = isNatChar;
    }

    /**
     * Set the definition table state
     *
     * @param value TRUE for tables and FALSE for views
     */
    public void setIsTable(boolean value) {
        isTable = value;
    }

    /**
     * The property to indicate whether the collection is based on the table or VIEW
     *
     * @return TRUE for the table, else view
     */
    public boolean isTable() {
        return isTable;
    }

    /**
     * Gather/retrieve index statistics for the collection.
     *
     * @param indexName Index name to call against
     * @param gatherStats Requesting statistics gathering operation
     * @return JSON document with computed statistics
     *
     * @throws SQLException
     */
    public String getIndexStatistics(String indexName, boolean gatherStats) throws SQLException {
        CallableStatement stmt = null;
        String descriptor = null;

        try {
            // Parameter order follows GET_INDEX_STATS: flag, collection name, index name, then the
            // output document.
            stmt = conn.prepareCall(GET_INDEX_STATS);
            // The PL/SQL block turns this integer into its boolean FLAG, since the value is sent
            // as a number: any nonzero value requests gathering.
            stmt.setInt(1, gatherStats ? 1 : 0);
            stmt.setNString(2, collectionName);
            stmt.setString(3, indexName);
            stmt.registerOutParameter(4, Types.VARCHAR);
            stmt.execute();
            descriptor = stmt.getString(4);
            // Closing here and again in finally is harmless; the second close only matters when
            // execute or getString throws first.
            stmt.close();
        } finally {
            closeStatement(stmt, null);
        }
        return descriptor;
    }

    /**
     * Gather/retrieve collection statistics for the object.
     *
     * @param gatherStats Requesting statistics gathering operation
     * @return JSON document with computed statistics
     *
     * @throws SQLException
     */
    public String getTableStatistics(boolean gatherStats) throws SQLException {
        CallableStatement stmt = null;
        String descriptor = null;

        try {
            // Same pattern as getIndexStatistics, without the index name, so the output parameter
            // moves to position 3.
            stmt = conn.prepareCall(GET_TABLE_STATS);
            stmt.setInt(1, gatherStats ? 1 : 0);
            stmt.setNString(2, collectionName);
            stmt.registerOutParameter(3, Types.VARCHAR);
            stmt.execute();
            descriptor = stmt.getString(3);
            stmt.close();
        } finally {
            closeStatement(stmt, null);
        }
        return descriptor;
    }

    /**
     * Explicit statistics request, uses data from the collection itself instead of the statistics tables.
     *
     * @param sampleSize Limits number of items to fetch from account it estimating statistics
     * @return Carrier object to hold statistics items
     *
     * @throws SQLException
     */
    public StatisticsCarrier getCollectionStats(int sampleSize) throws SQLException {
        StringBuilder sb = new StringBuilder();
        PreparedStatement stmt = null;
        ResultSet rows = null;

        sb.setLength(0);
        // The outer query counts keys and sums per-document byte lengths over at most sampleSize
        // rows taken from the inner query.
        sb.append("select count(T1.KEY#), sum(T1.CLEN#)");
        sb.append(" from (select T2.\"");
        sb.append(keyColumnName);
        // Length is chosen by column type: binary length is already bytes, a character LOB counts
        // characters at two bytes each, and lengthb gives bytes for a plain character column.
        if (isBinary)
            sb.append("\" KEY#, length(T2.\"");
        else if (isLob)
            sb.append("\" KEY#, 2*length(T2.\"");
        else
            sb.append("\" KEY#, lengthb(T2.\"");
        sb.append(contentColumnName);
        sb.append("\") CLEN# from \"");
        sb.append(dbSchema);
        sb.append("\".\"");
        sb.append(dbObjectName);
        sb.append("\" T2 fetch next ");
        sb.append(Integer.toString(sampleSize));
        // No space precedes "rows", so the text reads as in "fetch next 100rows only".
        sb.append("rows only) T1");

        String sqltext = sb.toString();
        StatisticsCarrier results = null;
        try {
            stmt = conn.prepareStatement(sqltext);
            rows = stmt.executeQuery();
            if (rows.next()) {
                int num = rows.getInt(1);
                long sz = rows.getLong(2);
                results = new StatisticsCarrier();
                // A count below sampleSize means the whole collection was read, so the counts are
                // complete; e.g. 40 rows with a sample of 100 gives allRows true, 100 of 100 gives
                // false.
                results.setRows(num, num < sampleSize);
                results.setDataSize(sz);
            }
            rows.close();
            // Nulling after each close keeps the finally block from closing them a second time.
            rows = null;
            stmt.close();
            stmt = null;
        } finally {
            closeStatement(stmt, rows);
        }
        return results;
    }

    // Internal cleanup routine for callable statements and result sets.
    private void closeStatement(Statement stmt, ResultSet rows) {
        try {
            if (rows != null)
                rows.close();
        } catch(SQLException e) {
            // Close failures are only logged, so cleanup never hides the exception that caused it.
            log.warning (e.getMessage());
        }
        try {
            if (stmt != null)
                stmt.close();
        } catch (SQLException e) {
            log.warning (e.getMessage());
        }
    }

    // Helper code snippet to run statistics calculation on user collections.
    private static final String GET_INDEX_STATS =
            "declare\n" +
                    "  DOC  varchar2(32767);\n" +
                    "  FLAG boolean := false;\n" +
                    "begin\n" +
                    "  if (? != 0) then\n" +
                    "    FLAG := true;\n" +
                    "  end if;\n" +
                    "  DBMS_SODA_ADMIN.GET_INDEX_STATISTICS(?, ?, FLAG, DOC);\n" +
                    "  ? := DOC;\n" +
                    "end;\n";
    /**
     * The table variant passes only the collection name before FLAG; the output varchar2 holds at
     * most 32767 bytes.
     */
    private static final String GET_TABLE_STATS =
            "declare\n" +
                    "  DOC  varchar2(32767);\n" +
                    "  FLAG boolean := false;\n" +
                    "begin\n" +
                    "  if (? != 0) then\n" +
                    "    FLAG := true;\n" +
                    "  end if;\n" +
                    "  DBMS_SODA_ADMIN.GET_COLLECTION_STATISTICS(?, FLAG, DOC);\n" +
                    "  ? := DOC;\n" +
                    "end;\n";
}
