/* Stands in for the document-store client's OracleException: the checked error of every store
   call, carrying an error code (-1 with a SQLException of code 1 as cause for a duplicate key). */
package oracle.soda;

public class OracleException extends Exception {

    private final int errorCode;

    public OracleException(String message, int errorCode) {
        this(message, errorCode, null);
    }

    public OracleException(String message, int errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
