/*
 * Serves documents to a pipeline from two sources: a single preset document set through setResult,
 * and then a database cursor set through setCursor. The preset document is always served first.
 * hasNext closes and drops the cursor once it reports no more rows, so later calls return false
 * without touching it. init ignores its stage value, so the stage gets its data only through the
 * two setters.
 */
package oracle.ml.agg;

import java.io.IOException;

import oracle.ml.MongoCursor;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

public class DBStageResult extends PipelineStage {
    MongoCursor cursor;
    BsonDocument doc;

    public void setCursor(MongoCursor cursor) throws MongoSodaException {
        this.cursor = cursor;
    }

    @Override
    void init(BsonValue val) throws MongoSodaException {
    }

    void setResult(BsonDocument result) {
        this.doc = result;
    }

    @Override
    public boolean hasNext() throws MongoSodaException {
        // A pending preset document is reported before any cursor rows are checked.
        if (doc != null)
            return true;

        if (cursor != null && cursor.hasNext())
            return true;

        // Closing the exhausted cursor here and setting it to null keeps a later hasNext or close
        // from closing it a second time.
        if (cursor != null) {
            try {
                cursor.close();
            } catch (IOException e) {
                throw new MongoSodaException(e);
            }
            cursor = null;
        }
        return false;
    }

    @Override
    public BsonDocument next() throws MongoSodaException {
        // The preset document is handed out only once; clearing doc lets the next call fall
        // through to the cursor.
        if (doc != null) {
            BsonDocument current = doc;
            doc = null;
            return current;
        }
        if (cursor != null) {
            try {
                return cursor.next();
            } catch (Exception e) {
                throw new MongoSodaException(e);
            }
        }
        // With no document and no cursor, next returns null rather than throwing.
        return null;
    }

    @Override
    public void close() throws MongoSodaException {

        doc = null;
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                // The reference is dropped before rethrowing, so a failed close is not retried by
                // a second close call.
                cursor = null;
                throw new MongoSodaException(e);
            }
            cursor = null;
        }
    }

    @Override
    public StageType getStageType() {
        return StageType.DB;
    }
}
