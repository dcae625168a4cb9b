package oracle.json.parser;

import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the vendor JSON library's AndORTree: compiles a filter document (the Mongo-style
 * query of the document store: field conditions with $eq $ne $gt $gte $lt $lte $in $nin $exists
 * $not $regex $startsWith, combined with $and $or $nor; "$id" for keys; optionally wrapped as
 * {"$query": ..., "$orderby": ...}) into an SQL JSON_EXISTS predicate whose values are bind
 * variables, the list of keys, and the order-by paths.
 */
public class AndORTree {

    private final JsonObject filter;
    private final ArrayList<Predicate> orderBy = new ArrayList<>();
    private final List<String> keys = new ArrayList<>();
    private final List<Object> binds = new ArrayList<>();
    private String filterSpec;

    private AndORTree(JsonObject filter) {
        this.filter = filter;
    }

    public static AndORTree createTree(JsonObject qbe, boolean strictJson23, boolean dualityView)
        throws QueryException {
        JsonValue query = qbe.get("$query");
        AndORTree tree = new AndORTree(query instanceof JsonObject ? (JsonObject) query : qbe);
        JsonValue ids = tree.filter.get("$id");
        if (ids instanceof JsonString) {
            tree.keys.add(((JsonString) ids).getString());
        } else if (ids != null) {
            for (JsonValue id : ids.asJsonArray()) {
                tree.keys.add(((JsonString) id).getString());
            }
        }
        JsonValue order = qbe.get("$orderby");
        if (order instanceof JsonObject && ((JsonObject) order).containsKey("$fields")) {
            for (JsonValue f : ((JsonObject) order).getJsonArray("$fields")) {
                JsonObject o = f.asJsonObject();
                tree.orderBy.add(new Predicate(new JsonQueryPath(o.getString("path")),
                                               "desc".equals(o.getString("order", "asc")) ? "-1" : "1"));
            }
        } else if (order instanceof JsonObject) {
            for (Map.Entry<String, JsonValue> e : ((JsonObject) order).entrySet()) {
                boolean desc = e.getValue() instanceof JsonNumber
                    ? ((JsonNumber) e.getValue()).intValue() < 0 : e.getValue().toString().contains("desc");
                tree.orderBy.add(new Predicate(new JsonQueryPath(e.getKey()), desc ? "-1" : "1"));
            }
        }
        return tree;
    }

    public void generateJsonExists() throws QueryException {
        filterSpec = compile(filter);
    }

    public boolean hasFilterSpec() {
        return filterSpec != null && !filterSpec.isEmpty();
    }

    /**
     * Appends JSON_EXISTS("column", '$?(...)' PASSING ? AS "B0", ...).
     */
    public void appendFilterSpec(StringBuilder sql, boolean unused, String column, String unused2,
                                 boolean treatAvailable) throws QueryException {
        sql.append("JSON_EXISTS(\"").append(column).append("\", '$?(").append(filterSpec).append(")'");
        for (int i = 0; i < binds.size(); i++) {
            sql.append(i == 0 ? " PASSING " : ", ").append("? AS \"B").append(i).append('"');
        }
        sql.append(')');
    }

    public boolean hasKeys() {
        return !keys.isEmpty();
    }

    public List<String> getKeys() {
        return keys;
    }

    public boolean hasOrderBy() {
        return !orderBy.isEmpty();
    }

    public ArrayList<Predicate> getOrderByArray() {
        return orderBy;
    }

    /**
     * Binds the filter's values after position index; returns the last position bound.
     */
    public int bind(PreparedStatement stmt, int index, Object unused) throws SQLException {
        for (Object b : binds) {
            stmt.setObject(++index, b);
        }
        return index;
    }

    private String compile(JsonObject o) throws QueryException {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, JsonValue> e : o.entrySet()) {
            String k = e.getKey();
            if (k.equals("$and") || k.equals("$or") || k.equals("$nor")) {
                List<String> sub = new ArrayList<>();
                for (JsonValue v : e.getValue().asJsonArray()) {
                    sub.add(compile(v.asJsonObject()));
                }
                String joined = "(" + String.join(k.equals("$and") ? " && " : " || ", sub) + ")";
                parts.add(k.equals("$nor") ? "!" + joined : joined);
            } else if (k.startsWith("$")) {
                if (!k.equals("$id") && !k.equals("$orderby")) {
                    throw new QueryException("Unsupported operator " + k);
                }
            } else {
                StringBuilder path = new StringBuilder();
                new JsonQueryPath(k).append(path, "@");
                parts.add(condition(path.toString(), e.getValue()));
            }
        }
        return parts.isEmpty() ? "" : "(" + String.join(" && ", parts) + ")";
    }

    private String condition(String path, JsonValue v) throws QueryException {
        if (!(v instanceof JsonObject) || !((JsonObject) v).keySet().stream().allMatch(s -> s.startsWith("$"))) {
            return path + " == " + value(v);
        }
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, JsonValue> e : ((JsonObject) v).entrySet()) {
            JsonValue arg = e.getValue();
            switch (e.getKey()) {
            case "$eq": parts.add(path + " == " + value(arg)); break;
            case "$ne": parts.add(path + " != " + value(arg)); break;
            case "$gt": parts.add(path + " > " + value(arg)); break;
            case "$gte": parts.add(path + " >= " + value(arg)); break;
            case "$lt": parts.add(path + " < " + value(arg)); break;
            case "$lte": parts.add(path + " <= " + value(arg)); break;
            case "$startsWith": parts.add(path + " starts with " + value(arg)); break;
            case "$exists":
                boolean exists = arg != JsonValue.FALSE && arg != JsonValue.NULL
                    && !(arg instanceof JsonNumber && ((JsonNumber) arg).doubleValue() == 0);
                parts.add((exists ? "" : "!") + "exists(" + path + ")");
                break;
            case "$in":
            case "$nin":
                List<String> alts = new ArrayList<>();
                for (JsonValue a : arg.asJsonArray()) {
                    alts.add(path + " == " + value(a));
                }
                String any = "(" + (alts.isEmpty() ? "false" : String.join(" || ", alts)) + ")";
                parts.add(e.getKey().equals("$in") ? any : "!" + any);
                break;
            case "$not":
                parts.add("!(" + condition(path, arg) + ")");
                break;
            case "$regex":
                parts.add(path + " like_regex \""
                          + ((JsonString) arg).getString().replace("\\", "\\\\").replace("\"", "\\\"")
                              .replace("'", "''") + "\"");
                break;
            default:
                throw new QueryException("Unsupported operator " + e.getKey());
            }
        }
        return String.join(" && ", parts);
    }

    /**
     * A bind variable for a scalar value, or the literal null.
     */
    private String value(JsonValue v) throws QueryException {
        switch (v.getValueType()) {
        case STRING:
            binds.add(((JsonString) v).getString());
            break;
        case NUMBER:
            binds.add(((JsonNumber) v).bigDecimalValue());
            break;
        case TRUE:
        case FALSE:
            binds.add(v == JsonValue.TRUE);
            break;
        case NULL:
            return "null";
        default:
            throw new QueryException("Filter values must be scalars: " + v);
        }
        return "$B" + (binds.size() - 1);
    }
}
