package oracle.ml;

import java.sql.SQLException;

import oracle.json.common.Message;
import oracle.json.parser.QueryException;
import oracle.json.util.ByteArray;
import oracle.soda.OracleException;
import oracle.sql.json.OracleJsonException;

/**
 * Exception carrying an error code and an error prefix.
 *
 *   When the error code is otherwise unknown, a SQLException with error code 1
 *   found in the cause chain is reported as the duplicate key code 11000.
 *
 */
public class MongoSodaException extends Exception {
    private static final long serialVersionUID = 1L;

    private static final int UNKNOWN_ERROR_CODE = -1;

    private String expectedPrefix = null;
    private String errorPrefix;
    private int errorCode;
    private byte[] uuid;
    private final boolean defaultedMessage;

    private static final String MONGO_ERROR_PREFIX = "MONGO";
    private static final String SQL_ERROR_PREFIX = "SQL";
    private static final String SODA_ERROR_PREFIX = "SODA";

    public static final int MONGO_ERROR_CODE_NSNOTFOUND = 26;
    public static final int MONGO_ERROR_CODE_CANNOTCREATEINDEX = 67;
    public static final int MONGO_ERROR_CODE_RETRYABLEWRITE = 20;

    /**
     * Create an MongoSodaException from a Throwable - either SQLException or OracleException
     * @param e the Throwable
     */
    public MongoSodaException(final Throwable e) {
        super(e);
        defaultedMessage = true;
        if (e instanceof SQLException) {
            final SQLException t = (SQLException) e;
            errorCode = t.getErrorCode();
            errorPrefix = SQL_ERROR_PREFIX;
        } else if (e instanceof OracleException) {
            final OracleException t = (OracleException) e;
            errorCode = t.getErrorCode();
            errorPrefix = SODA_ERROR_PREFIX;
        } else {
            errorCode = UNKNOWN_ERROR_CODE;
            errorPrefix = MONGO_ERROR_PREFIX;
        }
        // A cause that gives no usable code is searched for a SQLException. If that SQLException
        // has code 1, the exception is reported as Mongo duplicate key error 11000 under the MONGO
        // prefix.
        if (errorCode == UNKNOWN_ERROR_CODE) {
            SQLException sqlEx = findSQLException(e);
            if (sqlEx != null) {
                if (sqlEx.getErrorCode() == 1) {
                    errorCode = 11000;
                    errorPrefix = MONGO_ERROR_PREFIX;
                }
            }

        }
    }

    /**
     * Walks the exception stack to find a SQLException.
     *
     * @param t exception to walk
     * @return SQLException, or null
     */
    private SQLException findSQLException(Throwable t) {
        // Follows getCause links recursively and returns the first SQLException found, or null at
        // the end of the chain.
        if (t == null) {
            return null;
        }
        if (t instanceof SQLException) {
            return (SQLException) t;
        }
        return findSQLException(t.getCause());
    }

    public MongoSodaException(final String message) {
        this(message, UNKNOWN_ERROR_CODE);
    }

    public MongoSodaException(final Message message, final Object... args) {
        this(message.get(args));
    }

    /**
     * Create an MongoSodaException from a string and an error code
     * @param message the error message
     * @param errorCode the error code
     */
    public MongoSodaException(final String message, final int errorCode) {
        super(message);
        defaultedMessage = false;
        this.errorCode = errorCode;
        this.errorPrefix = MONGO_ERROR_PREFIX;
    }

    /**
     * Create an MongoSodaException from a Throwable with a given error code
     * @param errorCode the error code
     * @param cause the Throwable
     */
    public MongoSodaException(final int errorCode, final Throwable cause) {
        super(cause);
        defaultedMessage = true;
        this.errorCode = errorCode;
        this.errorPrefix = MONGO_ERROR_PREFIX;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getMongoErrorCode() {
        String prefix = getErrorPrefix();
        return MONGO_ERROR_PREFIX.equals(prefix) ? getErrorCode() : UNKNOWN_ERROR_CODE;
    }

    public String getErrorPrefix() {
        return errorPrefix;
    }

    /**
     * Messages given explicitly are returned unchanged. Messages wrapped from a cause come from
     * the first trusted cause that has a message, or null if there is none.
     */
    public String getErrorMessage() {
        if (!defaultedMessage) {
            // keep message reported in exception
            return getMessage();
        }
        Throwable trusted = getTrusted();
        // clean up OracleException chaining
        if (trusted instanceof OracleException) {
            Throwable cause = trusted.getCause();
            // When an OracleException wraps a QueryException, the inner message is preferred, but
            // only if it is not null.
            if (cause instanceof QueryException) {
                // as child of OracleException, the cause has good
                // message and stack trace for query issues.
                if (cause.getMessage() != null) {
                    trusted = cause;
                }
            }
        }
        return (trusted == null) ? null : trusted.getMessage();
    }

    /**
     * Find a trusted exception, if there is one.
     * A trusted exception has a message and is of one of the types accepted by isTrusted.
     *
     * @return first trusted exception in stack.
     */
    private Throwable getTrusted() {
        for (Throwable cause = getCause(); cause != null; cause = cause.getCause()) {
            String msg = cause.getMessage();
            if (msg != null && isTrusted(cause)) {
                return cause;
            }
        }
        return null;
    }

    private boolean isTrusted(Throwable e) {
        return e instanceof OracleException || e instanceof SQLException || e instanceof QueryException
                || e instanceof MongoSodaException || e instanceof OracleJsonException;
    }

    public void setEcid(byte[] ecid) {
        this.uuid = ecid;
    }

    public String getEcidString() {
        return this.uuid == null ? null : ByteArray.rawToLowerHex(this.uuid);
    }

    public int getHttpStatusCode() {
        // This is a reference comparison. It matches because every constructor assigns one of the
        // prefix constants. A Mongo code that is not listed gets 400, as does a non-Mongo error
        // with no SQL or SODA cause.
        if (errorPrefix == MONGO_ERROR_PREFIX) {
            // REST API errors
            if (errorCode == MongoMessage.RR_NOT_FOUND.getKey()) {
                // not found
                return 404;
            } else if (errorCode == MongoMessage.RR_NOT_AUTHORIZED.getKey()) {
                // authorization denied
                return 401;
            } else if (errorCode == MongoMessage.RR_NOT_IMPLEMENTED.getKey()) {
                // not implemented
                return 501;
            } else if (errorCode == MongoMessage.RR_INVALID_REST_METHOD.getKey()) {
                // method not allowed
                return 405;
            } else if (errorCode == MongoMessage.RR_MISSING_ARGUMENT.getKey()) {
                return 400;
            } else if (errorCode == MongoMessage.RR_INVALID_ARGUMENT.getKey()) {
                return 400;
            } else if (errorCode == MongoMessage.RR_INVALID_REQUEST.getKey()) {
                return 400;
            } else if (errorCode == MongoMessage.RR_MISSING_VALUE.getKey()) {
                return 400;
            } else if (errorCode == MongoMessage.RR_INVALID_VALUE.getKey()) {
                return 400;
            } else if (errorCode == MongoMessage.RR_INVALID_FIELD.getKey()) {
                return 400;
            } else if (errorCode == MongoMessage.RR_EMPTY_ARGUMENT.getKey()) {
                return 400;
            } else if (errorCode == MongoMessage.RR_ARG_COMBINATION.getKey()) {
                return 400;
            } else if (errorCode == MongoMessage.RR_ARG_MISMATCH.getKey()) {
                return 400;
            } else if (errorCode == MongoMessage.RR_INVALID_TYPE.getKey()) {
                return 400;
            } else if (errorCode == MongoMessage.RR_INVALID_REST_URL.getKey()) {
                return 400;
            } else if (errorCode == MongoMessage.RR_INVALID_REST_BODY.getKey()) {
                return 400;
            } else if (errorCode == MongoMessage.RR_INVALID_REST_MSG.getKey()) {
                return 400;
            } else if (errorCode == MongoMessage.RR_INVALID_REST_ARG.getKey()) {
                return 400;
            }
        } else {
            // check cause for more information
            Throwable t = getCause();
            // Only the immediate cause is inspected. Errors caused by SQL or SODA map to 500.
            if (t != null) {
                // SQLException and OracleException causes are internal errors
                if (t instanceof SQLException) {
                    return 500;
                } else if (t instanceof OracleException) {
                    return 500;
                }
            }
        }
        return 400;
    }

    private void setExpectedPrefix(String value) {
        this.expectedPrefix = value;
    }

    public String getExpectedPrefix() {
        return expectedPrefix;
    }

    /**
     * The exception carries the message's key as its error code, with the MONGO prefix and the
     * message's expected prefix.
     */
    public static MongoSodaException buildException(MongoMessage msg, Object... params) {
        MongoSodaException e = new MongoSodaException(msg.get(params), msg.getKey());
        e.setExpectedPrefix(msg.getExpectedPrefix());
        return e;
    }

    /**
     * This is a single shared instance, so its stack trace and ecid are shared by every place that
     * throws it.
     */
    public static final MongoSodaException MONGO_ERROR_NSNOTFOUND = new MongoSodaException("ns not found", MONGO_ERROR_CODE_NSNOTFOUND);
}
