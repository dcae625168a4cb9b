package oracle.json.parser;

/**
 * Stands in for the vendor JSON library's QueryException: a filter (query-by-example) document
 * that cannot be compiled.
 */
public class QueryException extends Exception {

    public QueryException(String message) {
        super(message);
    }
}
