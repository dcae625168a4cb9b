package oracle.dbtools.http.errors;

/** Thrown by a handler to answer the request with 404 Not Found. */
public class NotFoundException extends RuntimeException {

    /**
     * The dispatcher answers this with a 404 unless the response is already committed.
     */
    private static final long serialVersionUID = 1L;
}
