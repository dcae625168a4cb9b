/* Part of the document-store stand-in (no library class of its own): evaluates the Mongo-style
   filter the project hands to OracleOperationBuilder.filter ({"$query":..., "$orderby":{"$fields":
   [...]}} or a bare filter) on a document tree from JsonTree, sorts by $orderby, applies a
   projection and an RFC 7396 merge patch. A bad filter raises IllegalArgumentException. */
package oracle.soda.rdbms.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The constructor splits a spec into the query map and an $orderby comparator. matches() walks
 * that map through all(), which handles $and, $or, $nor, $not and $id itself. Every other field
 * goes to cond() and op() with the values resolve() gathered at its path, so a field missing from
 * the document gives an empty list. project() and merge() are static helpers on trees. A malformed
 * filter throws a RuntimeException, which OracleOperationBuilderImpl wraps as a bad-filter error.
 */
final class Qbe {

    private final Map<String, Object> query;
    private final Comparator<Object> order;

    /** @param spec the filter document's tree, or null for no filter */
    @SuppressWarnings("unchecked")
    Qbe(Object spec) {
        if (spec != null && !(spec instanceof Map)) {
            throw new IllegalArgumentException("filter is not a JSON object");
        }
        Map<String, Object> m = (Map<String, Object>) spec;
        Comparator<Object> c = null;
        if (m != null && (m.containsKey("$query") || m.containsKey("$orderby"))) {
            Object ob = m.get("$orderby");
            if (ob instanceof Map) {
                Object fields = ((Map<String, Object>) ob).get("$fields");
                for (Object f : fields instanceof List ? (List<Object>) fields : List.of()) {
                    Map<String, Object> fm = (Map<String, Object>) f;
                    // Only path and order are read from each $fields entry. SODA also accepts
                    // datatype and maxLength there, to convert values before sorting; here they
                    // are ignored, so values compare by JsonTree.compare as stored.
                    Comparator<Object> fc = sortKey(path((String) fm.get("path")),
                            "desc".equalsIgnoreCase(String.valueOf(fm.get("order"))));
                    c = (c == null) ? fc : c.thenComparing(fc);
                }
            }
            m = (Map<String, Object>) m.get("$query");
        }
        query = m;
        order = c;
    }

    /** The $orderby order of document trees, or null. */
    Comparator<Object> order() {
        return order;
    }

    boolean matches(Object doc, String key) {
        return query == null || all(doc, key, query);
    }

    @SuppressWarnings("unchecked")
    private static boolean all(Object doc, String key, Map<String, Object> q) {
        for (Map.Entry<String, Object> e : q.entrySet()) {
            String name = e.getKey();
            Object arg = e.getValue();
            boolean ok;
            switch (name) {
            case "$and":
            case "$or":
            case "$nor":
                if (!(arg instanceof List)) {
                    throw new IllegalArgumentException(name + " needs an array");
                }
                int n = 0;
                for (Object x : (List<Object>) arg) {
                    n += all(doc, key, asMap(x, name)) ? 1 : 0;
                }
                int size = ((List<Object>) arg).size();
                ok = name.equals("$and") ? n == size : name.equals("$or") ? n > 0 : n == 0;
                break;
            case "$not":
                ok = !all(doc, key, asMap(arg, name));
                break;
            case "$id":
                ok = arg instanceof List ? ((List<Object>) arg).contains(key) : arg.equals(key);
                break;
            default:
                List<Object> vals = new ArrayList<>();
                resolve(doc, path(name), 0, vals);
                if (name.equals("_id") && vals.isEmpty() && key != null) {
                    vals.add(key);
                }
                ok = cond(vals, arg);
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object x, String op) {
        if (!(x instanceof Map)) {
            throw new IllegalArgumentException(op + " needs an object");
        }
        return (Map<String, Object>) x;
    }

    /** Whether a condition is an operator object; the project's text forms of binaries and
        timestamps ({"$type":..,"$binary":..}, {"$timestamp":..}) are values. */
    private static boolean isOps(Object arg) {
        return arg instanceof Map && !((Map<?, ?>) arg).isEmpty()
                && ((Map<?, ?>) arg).keySet().iterator().next().toString().startsWith("$")
                && !((Map<?, ?>) arg).containsKey("$binary") && !((Map<?, ?>) arg).containsKey("$timestamp");
    }

    /** Whether the values found at a path satisfy a condition (a value or an operator object). */
    @SuppressWarnings("unchecked")
    private static boolean cond(List<Object> vals, Object arg) {
        if (!isOps(arg)) {
            return op("$eq", vals, arg, null);
        }
        Map<String, Object> ops = (Map<String, Object>) arg;
        for (Map.Entry<String, Object> e : ops.entrySet()) {
            if (!e.getKey().equals("$options") && !op(e.getKey(), vals, e.getValue(), ops.get("$options"))) {
                return false;
            }
        }
        return true;
    }

    /** The values and, for arrays, their elements: what a comparison is tried against. */
    private static List<Object> candidates(List<Object> vals) {
        List<Object> out = new ArrayList<>(vals);
        for (Object v : vals) {
            if (v instanceof List) {
                out.addAll((List<?>) v);
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static boolean op(String op, List<Object> vals, Object arg, Object options) {
        switch (op) {
        case "$eq":
            if (arg == null && vals.isEmpty()) {
                return true;
            }
            for (Object v : candidates(vals)) {
                if (JsonTree.compare(v, arg) == 0) {
                    return true;
                }
            }
            return false;
        case "$ne":
            return !op("$eq", vals, arg, null);
        case "$gt":
        case "$gte":
        case "$lt":
        case "$lte":
            for (Object v : candidates(vals)) {
                boolean sameType = JsonTree.rank(v) == JsonTree.rank(arg)
                        || (v instanceof JsonTree.Bin && arg instanceof String);
                int c = JsonTree.compare(v, arg);
                if (sameType && (op.equals("$gt") ? c > 0 : op.equals("$gte") ? c >= 0
                        : op.equals("$lt") ? c < 0 : c <= 0)) {
                    return true;
                }
            }
            return false;
        case "$in":
        case "$nin":
            if (!(arg instanceof List)) {
                throw new IllegalArgumentException(op + " needs an array");
            }
            boolean in = false;
            for (Object x : (List<Object>) arg) {
                in |= op("$eq", vals, x, null);
            }
            return in == op.equals("$in");
        case "$all":
            if (!(arg instanceof List)) {
                throw new IllegalArgumentException(op + " needs an array");
            }
            for (Object x : (List<Object>) arg) {
                if (!op("$eq", vals, x, null)) {
                    return false;
                }
            }
            return !((List<Object>) arg).isEmpty();
        case "$exists":
            return vals.isEmpty() != (Boolean.TRUE.equals(arg)
                    || (arg instanceof Number && ((Number) arg).doubleValue() != 0));
        case "$not":
            return !cond(vals, arg);
        case "$size":
            for (Object v : vals) {
                if (v instanceof List && arg instanceof Number && ((List<?>) v).size() == ((Number) arg).intValue()) {
                    return true;
                }
            }
            return false;
        case "$elemMatch":
            for (Object v : vals) {
                for (Object x : v instanceof List ? (List<Object>) v : List.of()) {
                    List<Object> one = new ArrayList<>();
                    one.add(x);
                    if (isOps(arg) ? cond(one, arg) : x instanceof Map && all(x, null, asMap(arg, op))) {
                        return true;
                    }
                }
            }
            return false;
        case "$regex":
            String flags = options == null ? "" : options.toString();
            Pattern p = Pattern.compile(String.valueOf(arg), (flags.contains("i") ? Pattern.CASE_INSENSITIVE : 0)
                    | (flags.contains("m") ? Pattern.MULTILINE : 0) | (flags.contains("s") ? Pattern.DOTALL : 0)
                    | (flags.contains("x") ? Pattern.COMMENTS : 0));
            for (Object v : candidates(vals)) {
                if (v instanceof String && p.matcher((String) v).find()) {
                    return true;
                }
            }
            return false;
        case "$type":
            for (Object t : arg instanceof List ? (List<Object>) arg : List.of(arg)) {
                for (Object v : candidates(vals)) {
                    if (typeName(v).contains("," + t + ",")) {
                        return true;
                    }
                }
            }
            return false;
        default:
            // Operators beyond those listed, such as SODA's $startsWith, $like or $between, end
            // here with IllegalArgumentException, which the builder reports as a bad filter,
            // whereas the library evaluates them.
            throw new IllegalArgumentException("unsupported operator " + op);
        }
    }

    /** The Mongo type names and numbers of a value, as ",name,number,...," (numbers also "number"). */
    private static String typeName(Object v) {
        if (v == null) {
            return ",null,10,";
        }
        if (v instanceof Integer) {
            return ",int,16,number,";
        }
        if (v instanceof Long) {
            return ",long,18,number,";
        }
        if (v instanceof Double) {
            return ",double,1,number,";
        }
        if (v instanceof Number) {
            return ",decimal,19,number,";
        }
        if (v instanceof JsonTree.Bin) {
            return ((JsonTree.Bin) v).id && ((JsonTree.Bin) v).bytes.length == 12 ? ",objectId,7," : ",binData,5,";
        }
        return v instanceof String ? ",string,2," : v instanceof Map ? ",object,3," : v instanceof List ? ",array,4,"
                : v instanceof Boolean ? ",bool,8," : ",date,9,";
    }

    /** Splits a path "a.b", "a[0].b" or "a.0.b" into steps; quotes around a step are dropped. */
    static List<String> path(String path) {
        List<String> steps = new ArrayList<>();
        for (String s : path.split("\\.|(?=\\[)")) {
            s = s.startsWith("[") && s.endsWith("]") ? s.substring(1, s.length() - 1) : s;
            steps.add(s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s);
        }
        return steps;
    }

    /** Collects the values at a path; steps through arrays as Mongo does (an index, or each
        object element). */
    static void resolve(Object node, List<String> steps, int i, List<Object> out) {
        if (i == steps.size()) {
            out.add(node);
            return;
        }
        String s = steps.get(i);
        if (node instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) node;
            if (m.containsKey(s)) {
                resolve(m.get(s), steps, i + 1, out);
            }
        } else if (node instanceof List) {
            List<?> l = (List<?>) node;
            if (s.equals("*")) {
                for (Object x : l) {
                    resolve(x, steps, i + 1, out);
                }
                return;
            }
            if (s.matches("\\d{1,9}") && Integer.parseInt(s) < l.size()) {
                resolve(l.get(Integer.parseInt(s)), steps, i + 1, out);
            }
            for (Object x : l) {
                if (x instanceof Map) {
                    resolve(x, steps, i, out);
                }
            }
        }
    }

    /** Order by one path: ascending by the least value found there, descending by the greatest. */
    private static Comparator<Object> sortKey(List<String> steps, boolean desc) {
        Comparator<Object> c = Comparator.comparing(doc -> {
            List<Object> vals = new ArrayList<>();
            resolve(doc, steps, 0, vals);
            List<Object> cand = new ArrayList<>();
            for (Object v : vals) {
                if (v instanceof List && !((List<?>) v).isEmpty()) {
                    cand.addAll((List<?>) v);
                } else {
                    cand.add(v);
                }
            }
            Object best = null;
            boolean first = true;
            for (Object v : cand) {
                if (first || (desc ? JsonTree.compare(v, best) > 0 : JsonTree.compare(v, best) < 0)) {
                    best = v;
                    first = false;
                }
            }
            return new Object[] {best};
        }, (a, b) -> JsonTree.compare(((Object[]) a)[0], ((Object[]) b)[0]));
        return desc ? c.reversed() : c;
    }

    /** Applies a projection {path: 1|0, ...}: keeps the given paths (and _id unless it is 0),
        or drops them when all are 0. */
    @SuppressWarnings("unchecked")
    static Object project(Object doc, Map<String, Object> spec) {
        boolean include = false;
        Map<String, Object> tree = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : spec.entrySet()) {
            if (!e.getKey().equals("_id") && truth(e.getValue())) {
                include = true;
            }
        }
        for (Map.Entry<String, Object> e : spec.entrySet()) {
            if (truth(e.getValue()) == include) {
                Map<String, Object> t = tree;
                List<String> steps = path(e.getKey());
                for (int i = 0; i < steps.size() - 1 && t != null; i++) {
                    Object sub = t.computeIfAbsent(steps.get(i), k -> new LinkedHashMap<String, Object>());
                    t = sub instanceof Map ? (Map<String, Object>) sub : null;
                }
                if (t != null) {
                    t.put(steps.get(steps.size() - 1), Boolean.TRUE);
                }
            }
        }
        if (include && !spec.containsKey("_id")) {
            tree.put("_id", Boolean.TRUE);
        }
        return shape(doc, tree, include);
    }

    private static boolean truth(Object v) {
        return Boolean.TRUE.equals(v) || (v instanceof Number && ((Number) v).doubleValue() != 0);
    }

    @SuppressWarnings("unchecked")
    private static Object shape(Object v, Map<String, Object> tree, boolean include) {
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object x : (List<Object>) v) {
                if (x instanceof Map || !include) {
                    out.add(shape(x, tree, include));
                }
            }
            return out;
        }
        if (!(v instanceof Map)) {
            return v;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
            Object t = tree.get(e.getKey());
            if (t == null) {
                if (!include) {
                    out.put(e.getKey(), e.getValue());
                }
            } else if (t instanceof Map) {
                out.put(e.getKey(), shape(e.getValue(), (Map<String, Object>) t, include));
            } else if (include) {
                out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    /** RFC 7396 merge patch. */
    @SuppressWarnings("unchecked")
    static Object merge(Object target, Object patch) {
        if (!(patch instanceof Map)) {
            return patch;
        }
        Map<String, Object> out = target instanceof Map
                ? new LinkedHashMap<>((Map<String, Object>) target) : new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) patch).entrySet()) {
            if (e.getValue() == null) {
                out.remove(e.getKey());
            } else {
                out.put(e.getKey(), merge(out.get(e.getKey()), e.getValue()));
            }
        }
        return out;
    }
}
