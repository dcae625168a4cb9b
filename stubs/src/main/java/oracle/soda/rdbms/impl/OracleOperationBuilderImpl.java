/* Stands in for the document-store client's OracleOperationBuilderImpl: selects documents of an
   in-memory collection by key, keys, start key and filter (Qbe), orders them ($orderby; else by
   key, ascending unless keyOrder(false), when a start key, keyOrder or orderByKey(true) asks for
   it; else in insertion order), applies skip, limit, header-only or a projection, and reads,
   counts, replaces, merge-patches or removes them. lock() takes no row lock: every store call
   runs alone on its collection. */
package oracle.soda.rdbms.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.json.parser.QueryException;
import oracle.soda.OracleCursor;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.OracleOperationBuilder;

/**
 * Setters only record state; remove, count, getOne, getCursor, replaceOneAndGet and merge each
 * hold the collection's table monitor while select() filters, orders and slices the rows this
 * session sees, where the library issues SQL to the database instead.
 */
public class OracleOperationBuilderImpl implements OracleOperationBuilder {

    private final OracleCollectionImpl coll;
    private String key;
    private Set<String> keys;
    private String startKey;
    private boolean startAscending;
    private boolean startInclusive;
    private OracleDocument filter;
    private String hint;
    private long skip;
    private int limit = -1;
    private boolean byKey;
    private Boolean keyAscending;
    private boolean headerOnly;
    private Map<String, Object> projection;

    OracleOperationBuilderImpl(OracleCollectionImpl coll) {
        this.coll = coll;
    }

    @Override
    public OracleOperationBuilder key(String key) {
        this.key = key;
        return this;
    }

    @Override
    public OracleOperationBuilder keys(Set<String> keys) {
        this.keys = keys;
        return this;
    }

    @Override
    public OracleOperationBuilder filter(OracleDocument filter) {
        this.filter = filter;
        return this;
    }

    /** Kept for the plan only: the in-memory store has no index to choose. */
    @Override
    public OracleOperationBuilder hint(String hint) {
        this.hint = hint;
        return this;
    }

    @Override
    public OracleOperationBuilder skip(long skip) {
        this.skip = skip;
        return this;
    }

    @Override
    public OracleOperationBuilder limit(int limit) {
        this.limit = limit;
        return this;
    }

    @Override
    public OracleOperationBuilder orderByKey(boolean byKey) {
        this.byKey = byKey;
        return this;
    }

    /** Keys from the start key on, upwards or downwards, with or without the start key. */
    @Override
    public OracleOperationBuilder startKey(String key, Boolean ascending, Boolean inclusive) {
        this.startKey = key;
        this.startAscending = !Boolean.FALSE.equals(ascending);
        this.startInclusive = !Boolean.FALSE.equals(inclusive);
        return this;
    }

    public OracleOperationBuilder keyOrder(Boolean ascending) {
        this.keyAscending = ascending;
        return this;
    }

    @Override
    public OracleOperationBuilder headerOnly() {
        this.headerOnly = true;
        return this;
    }

    public OracleOperationBuilder project(OracleDocument spec) throws OracleException {
        Object t = ((OracleDocumentImpl) spec).tree();
        if (!(t instanceof Map)) {
            throw new OracleException("projection is not a JSON object", Store.BAD_FILTER);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> m = (Map<String, Object>) t;
        this.projection = m;
        return this;
    }

    public OracleOperationBuilder project(OracleDocument spec, boolean a, boolean b, boolean c, boolean d)
            throws OracleException {
        return project(spec);
    }

    @Override
    public OracleOperationBuilder lock() {
        return this;
    }

    private Object tree(Store.Row r) throws OracleException {
        return new OracleDocumentImpl(r.key, r.text, r.image).tree();
    }

    /** The selected rows with their trees (null when not needed), ordered, skipped and limited;
        callers hold the table's lock. */
    private List<Object[]> select() throws OracleException {
        coll.check(false);
        Qbe qbe;
        try {
            qbe = new Qbe(filter == null ? null : ((OracleDocumentImpl) filter).tree());
        } catch (RuntimeException e) {
            throw badFilter(e);
        }
        List<Object[]> sel = new ArrayList<>();
        for (Store.Row r : Store.visible(coll.db.conn, coll.table)) {
            coll.db.checkCancel();
            int c = startKey == null ? 1 : r.key.compareTo(startKey);
            if ((key != null && !key.equals(r.key)) || (keys != null && !keys.contains(r.key))
                    || (startKey != null && (startAscending ? c < 0 : c > 0)) || (c == 0 && !startInclusive)) {
                continue;
            }
            Object t = filter == null ? null : tree(r);
            try {
                if (qbe.matches(t, r.key)) {
                    sel.add(new Object[] {r, t});
                }
            } catch (RuntimeException e) {
                throw badFilter(e);
            }
        }
        Comparator<Object[]> order = null;
        if (qbe.order() != null) {
            order = (a, b) -> qbe.order().compare(a[1], b[1]);
        } else if (startKey != null || keyAscending != null || byKey) {
            order = Comparator.comparing(a -> ((Store.Row) a[0]).key);
            order = Boolean.FALSE.equals(keyAscending) ? order.reversed() : order;
        }
        if (order != null) {
            sel.sort(order);
        }
        int from = (int) Math.min(skip, sel.size());
        int to = limit < 0 ? sel.size() : (int) Math.min(sel.size(), (long) from + limit);
        return sel.subList(from, to);
    }

    /** A filter the store cannot evaluate: the QueryException cause carries the reason. */
    private static OracleException badFilter(RuntimeException e) {
        QueryException q = new QueryException("invalid filter: " + e.getMessage());
        q.initCause(e);
        return new OracleException(q.getMessage(), Store.BAD_FILTER, q);
    }

    private OracleDocument document(Object[] sel) throws OracleException {
        Store.Row r = (Store.Row) sel[0];
        if (headerOnly) {
            // A header document here carries only the key; the library's header-only reads also
            // return each document's version and its created and last-modified times.
            return new OracleDocumentImpl(r.key, null, null);
        }
        if (projection == null) {
            return new OracleDocumentImpl(r.key, r.text, r.image);
        }
        Object t = Qbe.project(sel[1] != null ? sel[1] : tree(r), projection);
        return r.image != null ? new OracleDocumentImpl(r.key, null, JsonTree.toImage(t, coll.db.jsonFactory))
                : new OracleDocumentImpl(r.key, JsonTree.toText(t), null);
    }

    @Override
    public int remove() throws OracleException {
        synchronized (coll.table) {
            coll.check(true);
            List<Object[]> sel = select();
            for (Object[] s : sel) {
                coll.delete(((Store.Row) s[0]).key);
            }
            return sel.size();
        }
    }

    @Override
    public long count() throws OracleException {
        synchronized (coll.table) {
            return select().size();
        }
    }

    @Override
    public OracleDocument getOne() throws OracleException {
        synchronized (coll.table) {
            List<Object[]> sel = select();
            return sel.isEmpty() ? null : document(sel.get(0));
        }
    }

    /** A cursor over the documents selected now. */
    @Override
    public OracleCursor getCursor() throws OracleException {
        List<OracleDocument> docs = new ArrayList<>();
        synchronized (coll.table) {
            for (Object[] s : select()) {
                docs.add(document(s));
            }
        }
        return new OracleCursorImpl(docs);
    }

    private void needKey() throws OracleException {
        if (key == null) {
            throw new OracleException("the operation needs a key", Store.NO_KEY);
        }
    }

    /** Replaces the content of the document with the key; null when there is none. */
    @Override
    public OracleDocument replaceOneAndGet(OracleDocument doc) throws OracleException {
        needKey();
        synchronized (coll.table) {
            coll.check(true);
            if (select().isEmpty()) {
                return null;
            }
            coll.put(((OracleDocumentImpl) doc).toRow(key));
        }
        // The returned document holds just the key, while the library's result also carries the
        // new version and last-modified time.
        return new OracleDocumentImpl(key, null, null);
    }

    @Override
    public boolean mergeOne(OracleDocument patch) throws OracleException {
        needKey();
        return merge(patch).getProcessedCount() > 0;
    }

    /** Merge-patches (RFC 7396) every selected document; counts those selected and changed. */
    public WriteResult merge(OracleDocument patch) throws OracleException {
        Object p = ((OracleDocumentImpl) patch).tree();
        int changed = 0;
        synchronized (coll.table) {
            coll.check(true);
            List<Object[]> sel = select();
            for (Object[] s : sel) {
                Store.Row r = (Store.Row) s[0];
                Object before = s[1] != null ? s[1] : tree(r);
                Object after = Qbe.merge(before, p);
                if (JsonTree.compare(before, after) != 0) {
                    changed++;
                    coll.put(r.image != null ? new Store.Row(r.key, null, JsonTree.toImage(after, coll.db.jsonFactory))
                            : new Store.Row(r.key, JsonTree.toText(after), null));
                }
            }
            return new WriteResult(sel.size(), changed);
        }
    }

    /** The plan of the read this builder describes, as XML. */
    public String explainPlan(String level, String format) throws OracleException {
        // The level and format arguments are not read, and the XML is assembled from this
        // builder's own fields, whereas the library returns the database optimizer's plan for the
        // SQL it would run.
        String f = filter == null ? "" : filter.getContentAsString();
        return "<plan><collection>" + xml(coll.getName()) + "</collection><access>"
                + (key != null || keys != null ? "key" : startKey != null ? "key range" : "full scan")
                + "</access><filter>" + xml(f) + "</filter>" + (hint == null ? "" : "<hint>" + xml(hint) + "</hint>")
                + "<skip>" + skip + "</skip><limit>" + limit + "</limit></plan>";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;");
    }
}
