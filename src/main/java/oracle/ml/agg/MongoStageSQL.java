/*
 * Runs one SQL statement as a pipeline stage and streams each result row as a BSON document. On
 * its first call, hasNext runs the onPrepare hook, prepares and binds the statement, executes it,
 * and caches column names, JDBC type codes and JSON flags. After that, each next call converts the
 * current row column by column, chosen by type code. finished closes the result set and statement
 * and then runs onSuccess, while any SQLException runs onError before the statement is closed.
 * setHandler must be called before hasNext, and next only after hasNext has returned true.
 * runUpdate is a separate path that executes the statement once and returns only its update count.
 */
package oracle.ml.agg;

import jakarta.json.JsonException;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSetMetaData;
import oracle.json.common.DocumentCodec;
import oracle.ml.MongoContext;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.oson.BsonOsonCodecFactory;
import oracle.sql.json.OracleJsonDatum;

import org.bson.BsonBinary;
import org.bson.BsonDateTime;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonNull;
import org.bson.BsonString;
import org.bson.BsonValue;

public class MongoStageSQL extends PipelineStage {
    private static final int BATCH_FETCH_SIZE = 100;
    private static final int LOB_PREFETCH_SIZE = 8 * 1024;
    private static final byte[] MAGIC_BYTES = { (byte) 0xff, 'J', 'Z' };

    protected MongoSodaHandler handler;

    private MongoContext ctx;
    private ExecutionHook onPrepare = null;
    private ExecutionHook onSuccess = null;
    private ExecutionHook onError = null;
    private String sqlStr;
    private ResultSet rs = null;
    private PreparedStatement stmt = null;
    private boolean update = false;
    BsonOsonCodecFactory bfac = new BsonOsonCodecFactory();
    int columns;
    String[] colNames = null;
    int[] colTypes = null;
    boolean[] isJson = null;
    boolean singleJson = false;
    /**
     * When the result has exactly one column, next returns that column's document itself instead
     * of wrapping it under the column name.
     */
    boolean inlineSingleJsonColumn = true;

    List<SQLStageBuilder.StatementBinder> bindValues = null;
    /**
     * Capped by setPrefetch, e.g. 500 becomes 100; a zero or negative value is ignored and the
     * current value stays.
     */
    int prefetch = BATCH_FETCH_SIZE;

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        BsonDocument doc = assertDocument(stageVal);
        sqlStr = getString(doc, "statement");
    }

    @Override
    public void setPrefetch(int value) {
        if (value > 0) {
            this.prefetch = Math.min(value, BATCH_FETCH_SIZE);
        }
    }

    void setBindValues(List<SQLStageBuilder.StatementBinder> bindValues) {
        this.bindValues = bindValues;
    }

    void setOnPrepare(ExecutionHook hook) {
        onPrepare = hook;
    }

    void setOnSuccess(ExecutionHook hook) {
        onSuccess = hook;
    }

    void setOnError(ExecutionHook hook) {
        onError = hook;
    }

    public List<SQLStageBuilder.StatementBinder> getBindValues() {
        return bindValues;
    }

    public MongoSodaHandler getHandler() {
        return handler;
    }

    public void setSQL(String sqlStr) {
        this.sqlStr = sqlStr;
    }

    public String getSql() {
        return sqlStr;
    }

    public ExecutionHook getOnPrepare() {
        return onPrepare;
    }

    public void setHandler(MongoSodaHandler handler, MongoContext ctx) throws MongoSodaException {
        this.handler = handler;
        this.ctx = ctx;
    }

    void setUpdate(boolean update) {
        this.update = update;
    }

    boolean isUpdate() {
        return update;
    }

    /**
     * Uses its own try-with-resources statement, so it shares no state with the hasNext/next
     * cursor.
     */
    int runUpdate() throws MongoSodaException {
        if (!update) {
            throw new MongoSodaException("Invalid $sql stage");
        }
        try (PreparedStatement statement = handler.getConnection().prepareStatement(sqlStr)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new MongoSodaException(e);
        }
    }

    @Override
    public boolean hasNext() throws MongoSodaException {
        try {
            // The statement is prepared and executed only on the first call; later calls only
            // advance the cursor.
            if (rs == null) {
                String sql = getSql();
                if (onPrepare != null) {
                    onPrepare.execute(this);
                }
                stmt = handler.getConnection().prepareStatement(sql);
                if (bindValues != null) {
                    // Each binder takes the current parameter index and returns the next one, so
                    // numbering carries on from one binder to the next.
                    int index = 0;
                    for (SQLStageBuilder.StatementBinder values : bindValues) {
                        index = values.bind(stmt, index);
                    }
                }
                // The cast requires an Oracle JDBC connection; any other driver's statement would
                // fail here with a ClassCastException.
                OraclePreparedStatement ostmt = (OraclePreparedStatement) stmt;
                ostmt.setFetchSize(prefetch);
                ostmt.setLobPrefetchSize(LOB_PREFETCH_SIZE);
                boolean query = stmt.execute();
                // a pure DML update
                if (!query) {
                    return finished();
                }

                rs = stmt.getResultSet();
                ResultSetMetaData rsmd = rs.getMetaData();
                columns = rsmd.getColumnCount();
                colNames = new String[columns];
                colTypes = new int[columns];
                isJson = new boolean[columns];
                if (columns == 1) {
                    singleJson = true;
                }

                // JDBC columns are numbered from 1, while the cached arrays are indexed from 0.
                for (int i = 0; i < columns; i++) {
                    colNames[i] = rsmd.getColumnName(i + 1);
                    colTypes[i] = rsmd.getColumnType(i + 1);
                    isJson[i] = ((OracleResultSetMetaData) rsmd).isColumnJSON(i + 1);
                }
            }
            rs.setFetchSize(prefetch);
            if (rs.next()) {
                return true;
            }
            // Once the rows run out, the result set and statement are closed and onSuccess runs.
            return finished();
        } catch (SQLException e) {
            // The onError hook runs before the statement is closed; a failure in the hook, or in
            // the close, is attached as suppressed to the original SQLException, which is then
            // rethrown wrapped.
            if (onError != null) {
                try {
                    onError.execute(this);
                } catch (MongoSodaException e2) {
                    e.addSuppressed(e2);
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e3) {
                    e.addSuppressed(e3);
                }
            }
            throw new MongoSodaException(e);
        }
    }

    private boolean finished() throws MongoSodaException, SQLException {
        if (rs != null) {
            rs.close();
        }
        if (stmt != null) {
            stmt.close();
        }
        if (onSuccess != null) {
            onSuccess.execute(this);
        }
        return false;
    }

    @Override
    public BsonDocument next() throws MongoSodaException {
        // Each column becomes a field named after the column, converted according to its cached
        // JDBC type code.
        BsonDocument newDoc = new BsonDocument();
        double dval = 0;
        String str = null;
        byte[] bytes = null;
        try {
            for (int i = 0; i < columns; i++) {
                switch (colTypes[i]) {
                case Types.FLOAT:
                case 100: // BINARY_FLOAT
                case 101: // BINARY_DOUBLE
                    dval = rs.getDouble(i + 1);
                    newDoc.put(colNames[i], new BsonDouble(dval));
                    break;
                case Types.BLOB:
                    Blob b = rs.getBlob(i + 1);
                    if (b == null) {
                        newDoc.put(colNames[i], BsonNull.VALUE);
                        break;
                    }
                    // Images larger than 8 MiB (8,388,608 bytes) are rejected, which also keeps
                    // the int cast in getBytes from overflowing.
                    if (b.length() > 8 * 1024 * 1024) {
                        throw new MongoSodaException("tood");
                    }
                    byte[] image = b.getBytes(1, (int) b.length());
                    DocumentCodec<BsonDocument> cvt = ctx.getSodaManager().getTranscoder();
                    // A BLOB starting with the three signature bytes is loaded as a binary image;
                    // anything else is decoded as UTF-8 JSON text.
                    if (isOson(image)) {
                        cvt.loadImage(image);
                        newDoc.put(colNames[i], getDocument(cvt));
                        break;
                    } else {
                        String jsonStr = new String(image, StandardCharsets.UTF_8);
                        cvt.loadString(jsonStr);
                        newDoc.put(colNames[i], getDocument(cvt));
                    }
                    break;
                case Types.CLOB:
                    String value = rs.getString(i + 1);
                    // Only CLOBs flagged as JSON by the metadata are parsed; other CLOBs become
                    // strings, or null.
                    if (isJson[i] && value != null) {
                        cvt = ctx.getSodaManager().getTranscoder();
                        cvt.loadString(value);
                        newDoc.put(colNames[i], getDocument(cvt));
                        break;
                    }
                    newDoc.put(colNames[i], value == null ? BsonNull.VALUE : new BsonString(value));
                    break;
                case Types.VARCHAR:
                    // stored as a document if the text parses as JSON, otherwise as a string
                    String jsonStr = rs.getString(i + 1);
                    try {
                        // A non-JSON string makes BsonDocument.parse throw, so the value falls
                        // back to a plain string.
                        newDoc.put(colNames[i], BsonDocument.parse(jsonStr));
                    } catch (Exception e) {
                        newDoc.put(colNames[i], jsonStr == null ? BsonNull.VALUE : new BsonString(jsonStr));
                    }
                    break;
                case 2016: // JSON
                    cvt = ctx.getSodaManager().getTranscoder();
                    OracleJsonDatum datum = rs.getObject(i + 1, OracleJsonDatum.class);
                    // A SQL NULL in a JSON column adds no field at all, unlike the other types,
                    // which store BsonNull.
                    if (datum == null) {
                        break;
                    }
                    byte[] oson = datum.shareBytes();

                    cvt.loadImage(oson);
                    newDoc.put(colNames[i], getDocument(cvt));
                    break;
                case Types.TIMESTAMP:
                    Timestamp ts = rs.getTimestamp(i + 1);
                    newDoc.put(colNames[i], ts == null ? BsonNull.VALUE : new BsonDateTime(ts.getTime()));
                    break;
                case -101: // TIMESTAMP WITH TIME ZONE
                    OffsetDateTime off = rs.getObject(i + 1, OffsetDateTime.class); // e.g. 1980-12-08T12:08-05:00
                    newDoc.put(colNames[i], off == null ? BsonNull.VALUE : toEpoch(off.toInstant()));
                    break;
                case Types.BINARY:
                    byte[] raw = rs.getBytes(i + 1);
                    newDoc.put(colNames[i], raw == null ? BsonNull.VALUE : new BsonBinary(raw));
                    break;
                case Types.DATE:
                    LocalDateTime ldt = rs.getObject(i + 1, LocalDateTime.class);
                    // DATE values have no zone, so they are read as UTC when converted to epoch
                    // milliseconds.
                    newDoc.put(colNames[i], ldt == null ? BsonNull.VALUE : toEpoch(ldt.toInstant(ZoneOffset.UTC)));
                    break;
                case Types.NUMERIC:
                    BigDecimal num = rs.getBigDecimal(i + 1);
                    // NUMERIC values are stored as BSON doubles, not as decimals.
                    newDoc.put(colNames[i], num == null ? BsonNull.VALUE : new BsonDouble(num.doubleValue()));
                    break;
                default:
                    // Any type code not listed above makes the whole row fail.
                    throw new MongoSodaException("TODO");
                }
            }
        } catch (SQLException e) {
            throw new MongoSodaException(e);
        }

        // For example, a query that selects one JSON column yields the stored document itself; if
        // that column is a string, is null, or is absent, RR_NOT_OBJECT is raised.
        if (inlineSingleJsonColumn && columns == 1) {
            // there is a "single" Json column with name colNames[0].
            if (newDoc.isEmpty() || !newDoc.get(newDoc.getFirstKey()).isDocument()) {
                throw new MongoSodaException(MongoMessage.RR_NOT_OBJECT.get());
            }
            return newDoc.getDocument(newDoc.getFirstKey());
        }
        return newDoc;
    }

    /**
     * A JsonException with a message is rethrown with that message and the original as its cause;
     * otherwise the exception is wrapped directly.
     */
    private BsonDocument getDocument(DocumentCodec<BsonDocument> cvt) throws MongoSodaException {
        try {
            return cvt.getDocument();
        } catch (JsonException e) {
            if (e.getMessage() != null) {
                MongoSodaException e2 = new MongoSodaException(e.getMessage());
                e2.initCause(e);
                throw e2;
            } else {
                throw new MongoSodaException(e);
            }
        }
    }

    private BsonDateTime toEpoch(Instant instant) {
        // Sub-millisecond precision is dropped, e.g. 1 second plus 500,000,000 nanoseconds gives
        // 1000 + 500 = 1500 ms; Instant nanos are never negative, so dates before the epoch add up
        // correctly too.
        long total = (instant.getEpochSecond() * 1000 + instant.getNano() / (1000 * 1000));
        return new BsonDateTime(total);
    }

    private boolean isOson(byte[] data) {
        // Data shorter than the three-byte signature is treated as text.
        if (data.length < 3) {
            return false;
        }
        return MAGIC_BYTES[0] == data[0] && MAGIC_BYTES[1] == data[1] && MAGIC_BYTES[2] == data[2];
    }

    @Override
    public StageType getStageType() {
        return StageType.SQL;
    }

    /**
     * Callback that receives the stage itself, so a hook can read or change its SQL, binds or
     * handler.
     */
    public interface ExecutionHook {
        void execute(MongoStageSQL sql) throws MongoSodaException;
    }
}
