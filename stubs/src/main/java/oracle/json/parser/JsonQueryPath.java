package oracle.json.parser;

/**
 * Stands in for the vendor JSON library's JsonQueryPath: a dotted field path ("a.b.0") and its
 * SQL/JSON path text ($."a"."b"[0]).
 */
public class JsonQueryPath {

    private final String[] steps;

    public JsonQueryPath(String path) {
        this.steps = path.split("\\.");
    }

    /**
     * Whether a step is an array position.
     */
    public boolean hasArraySteps() {
        for (String s : steps) {
            if (isPosition(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends the path for use inside an SQL string literal, from the context item "$".
     */
    public void toSingletonString(StringBuilder sb) {
        append(sb, "$");
    }

    void append(StringBuilder sb, String context) {
        sb.append(context);
        for (String s : steps) {
            if (isPosition(s)) {
                sb.append('[').append(s).append(']');
            } else {
                sb.append(".\"").append(s.replace("\"", "\\\"").replace("'", "''")).append('"');
            }
        }
    }

    private static boolean isPosition(String s) {
        return !s.isEmpty() && s.chars().allMatch(Character::isDigit);
    }
}
