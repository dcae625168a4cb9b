package oracle.json.parser;

/**
 * Stands in for the vendor JSON library's Predicate: a path with a value; in an order-by list the
 * value is "1" for ascending and "-1" for descending.
 */
public class Predicate {

    private final JsonQueryPath path;
    private final String value;

    public Predicate(JsonQueryPath path, String value) {
        this.path = path;
        this.value = value;
    }

    public JsonQueryPath getQueryPath() {
        return path;
    }

    public String getValue() {
        return value;
    }
}
