package oracle.ml;

/**
 * Defines the interface for a service provider that logs SQL API for MongoDB wire protocol
 * requests from clients to SQL API for MongoDB, their responses, and the commands executed.
 */
public interface MongoAccessLog {    
    // open API
    public void open(String clientIP, int port, String usr, String db);

    // close API
    public static enum CloseReason {
        IDLE,
        READ_TIMEOUT,
        FAILURE,
        TOTAL_EXCEEDED,
        RATE_EXCEEDED,
        HOST_NOT_FOUND,
        INPUT_SHUTDOWN,
        INVALID,
        DATABASE_CHANGED,
        SEVERE;
    }

    public void close(String clientIP, String usr, String db, CloseReason reason, String e);

    // start of a request
    public RequestLog startRequest(MongoContext ctx, String reqhost, int reqseq);

    // Contract that a RequestLog implementation must honor
    public static interface RequestLog {
        public void write(String key, String value);

        public void write(String key, long value);

        public void write(String key, boolean value);

        public void writeArray(String key, Object[] list);

        public void writeBeginObject(String key);

        public void writeEndObject();

        /**
         * Completes the request's log entry; no write calls follow it.
         */
        public void endRequest(MongoContext ctx, MongoOp op);
    }
}
