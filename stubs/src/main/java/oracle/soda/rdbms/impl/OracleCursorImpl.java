/* Stands in for the document-store client's OracleCursorImpl: iterates the documents a read
   selected; skipRows and setLimit narrow it further; next() returns null at the end. */
package oracle.soda.rdbms.impl;

import java.util.List;

import oracle.soda.OracleCursor;
import oracle.soda.OracleDocument;

public class OracleCursorImpl implements OracleCursor {

    private final List<OracleDocument> docs;
    private int pos;
    private long end;

    OracleCursorImpl(List<OracleDocument> docs) {
        this.docs = docs;
        this.end = docs.size();
    }

    public void skipRows(long rows) {
        pos = (int) Math.min(docs.size(), pos + rows);
    }

    public void setLimit(int limit) {
        end = Math.min(docs.size(), (long) pos + limit);
    }

    @Override
    public boolean hasNext() {
        return pos < end;
    }

    @Override
    public OracleDocument next() {
        return hasNext() ? docs.get(pos++) : null;
    }

    @Override
    public void close() {
        pos = docs.size();
    }
}
