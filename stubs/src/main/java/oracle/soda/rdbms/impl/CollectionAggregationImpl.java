/* Stands in for the document-store client's CollectionAggregationImpl: count and content size
   of the documents a filter selects, and the distinct values at a path (arrays flattened). */
package oracle.soda.rdbms.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.json.common.DistinctValue;
import oracle.json.util.Pair;
import oracle.soda.OracleCursor;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.sql.json.OracleJsonDatum;

public class CollectionAggregationImpl {

    /** An iterator the caller closes. */
    public interface CloseableIterator<T> extends Iterator<T>, AutoCloseable {
        @Override
        void close();
    }

    private final OracleCollectionImpl coll;

    public CollectionAggregationImpl(OracleCollectionImpl coll) {
        this.coll = coll;
    }

    private List<OracleDocumentImpl> select(OracleDocument filter) throws OracleException {
        OracleCursor c = coll.find().orderByKey(false).filter(filter).getCursor();
        List<OracleDocumentImpl> docs = new ArrayList<>();
        for (OracleDocument d = c.next(); d != null; d = c.next()) {
            docs.add((OracleDocumentImpl) d);
        }
        return docs;
    }

    /** The number of documents the filter selects and the sum of their content sizes in bytes. */
    public Pair<Long, Long> summarize(OracleDocument filter) throws OracleException {
        long size = 0;
        List<OracleDocumentImpl> docs = select(filter);
        for (OracleDocumentImpl d : docs) {
            byte[] b = d.getBinaryContentAsByteArray();
            size += b == null ? 0 : b.length;
        }
        return new Pair<>((long) docs.size(), size);
    }

    /** The distinct values at the path, in value order. */
    private List<Object> values(String path, OracleDocument filter) throws OracleException {
        List<Object> out = new ArrayList<>();
        for (OracleDocumentImpl d : select(filter)) {
            List<Object> vals = new ArrayList<>();
            Qbe.resolve(d.tree(), Qbe.path(path), 0, vals);
            for (Object v : vals) {
                for (Object x : v instanceof List ? (List<?>) v : List.of(v)) {
                    if (out.stream().noneMatch(o -> JsonTree.compare(o, x) == 0)) {
                        out.add(x);
                    }
                }
            }
        }
        out.sort(JsonTree::compare);
        return out;
    }

    /** Distinct values whose toString() is the value's JSON text. */
    public List<DistinctValue> distinct(String path, OracleDocument filter) throws OracleException {
        List<DistinctValue> out = new ArrayList<>();
        for (Object v : values(path, filter)) {
            String text = JsonTree.toText(v);
            out.add(new DistinctValue() {
                @Override
                public String toString() {
                    return text;
                }
            });
        }
        return out;
    }

    /** Distinct values as binary-JSON images (type OracleJsonDatum). */
    public <T> CloseableIterator<T> distinctStrict(String path, OracleDocument filter, Class<T> type)
            throws OracleException {
        Iterator<Object> it = values(path, filter).iterator();
        return new CloseableIterator<T>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public T next() {
                return type.cast(new OracleJsonDatum(JsonTree.toImage(it.next(), coll.db.jsonFactory)));
            }

            @Override
            public void close() {
            }
        };
    }
}
