package oracle.ml;

import jakarta.json.JsonException;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.json.common.DocumentCodec;
import oracle.json.common.DocumentCodecFactory;
import oracle.json.common.JsonFactoryProvider;
import oracle.json.common.MetricsCollector;
import oracle.json.util.HashFuncs;
import oracle.ml.MongoOpMsg.MongoMsgSection;
import oracle.sql.json.OracleJsonFactory;

import org.bson.BSONException;
import org.bson.BsonArray;
import org.bson.BsonBinaryReader;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.ByteBuf;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.io.ByteBufferBsonInput;

/**
 * Context for a connection request handler.
 * A single thread may handle multiple contexts. Contexts are reused but run in
 * single-threaded mode. No synchronization is needed unless the context is
 * shared with other threads.
 */
public final class MongoContext {

    static Integer MAX_VIOLATIONS = Integer.getInteger("oracle.ml.MAX_VIOLATIONS", 50);

    static final BsonDocument SHUTDOWN_RESPONSE = new BsonDocument().
            append("ok", new BsonDouble(0.0)).
            append("errmsg", new BsonString("interrupted at shutdown")).
            append("code", new BsonInt32(11600)).
            append("codeName", new BsonString("InterruptedAtShutdown"));

    static final Logger LOG = Logger.getLogger(MongoContext.class.getName());
    static final Logger WIRE_LOG = Logger.getLogger("oracle.ml.wire");

    static final BsonInt32 BSON_ZERO = new BsonInt32(0);
    static final BsonInt32 BSON_ONE = new BsonInt32(1);
    static final BsonInt32 BSON_NEGONE = new BsonInt32(-1);
    static final BsonDouble BSON_DOUBLE_ZERO = new BsonDouble(0);
    static final BsonDouble BSON_DOUBLE_ONE = new BsonDouble(1);
    static final BsonArray EMPTY_ARRAY = new BsonArray();
    static final BsonDocument EMPTY_DOCUMENT = new BsonDocument();

    static final int DEFAULT_BATCH_SIZE = 101;
    static final int MESSAGE_SMALL = 100 * 1024; // smallest size replies

    static final String ADMIN_DB = "admin";
    static final String CONFIG_DB = "config";

    static final String CMD_COLLECTION = "$cmd";

    // System collections
    static final String TABLE_COLLECTION = "system.namespaces";
    static final String INDEX_COLLECTION = "system.indexes";
    static final String VERSION_COLLECTION = "system.version";
    static final String SESSION_COLLECTION = "system.sessions";
    static final String USERS_COLLECTION = "system.users";

    static final String AUTHENTICATION_MECHANISMS = "authenticationMechanisms";

    // Special value: when false causes unknown command to return an empty response.
    // Otherwise an error message is returned
    static final String UNSUPPORTED_COMMAND_ERROR = "unsupportedCommandError";

    /**
     * This can be null when no hardware address is available.
     */
    static final byte[] MAC_ADDRESS = getMacAddress();

    /**
     * A response context for the current client request.
     * Reused between requests, allowing many large ByteBuffers to be reallocated.
     */
    private static ThreadLocal<MongoResponse> RESPONSE_FACTORY =
            new ThreadLocal<MongoResponse>() {
        @Override
        protected MongoResponse initialValue() {
            return new MongoResponse();
        }
    };

    /**
     * Server configuration
     */
    private final MongoConfiguration conf;

    /**
     * Shared services, across all client connections
     */
    private final MongoSharedServices shared;

    /**
     * Server globals, shared across client connections.
     */
    private final MongoServer global;

    /**
     * Performance metrics collector
     */
    private final MetricsCollector metrics = new MetricsCollector();

    /**
     * A reusable JSON/BSON transcoder
     */
    private DocumentCodecFactory transcoderFactory = null;

    /**
     * The BSON codec factory
     */
    private BsonCodecFactory codecFactory = new BsonCodecFactory();

    /**
     * The codec, allocated once per request
     */
    private DocumentCodec<BsonDocument> codec = null;

    /**
     * Implementation of JsonFactoryProvider
     */
    private final JsonFactoryProvider jProvider = new JsonFactoryProvider();
    
    /**
     * Factory for creating JSON types
     */
    private final OracleJsonFactory jFactory = new OracleJsonFactory();

    /**
     * A response context allocated from the ByteBuffer factory
     */
    private MongoResponse response = null;

    /**
     * The current request's reply. Resetable
     */
    private MongoOpReply reply = null;

    /**
     * The current request's reply for opMsg type requests. Resetable
     */
    private MongoOpMsg msgReply = null;

    /**
     * Client address (for diagnostics)
     */
    private String clientAddress = null;

    /**
     * Listener port for incoming traffic from a load balancer.
     */
    private int loadBalancerPort = -1;

    /**
     * Limit on message size
     */
    private int messageLimit = 16 * 1000 * 1000 - 5000; // leave room for headers

    /**
     * Count of protocol violations. Logging stops above a threshold.
     */
    private int protocolViolations = 0;

    /**
     * The SODA manager links to the SODA API
     */
    private MongoSodaManager sodaManager = null;

    /**
     * Thread specific response ID
     * Taken from a block assigned by the MongoServer
     */
    private int nextReplyId = 0;
    private int countReplyId = 0;

    /**
     * Current client request ID
     */
    int clientRequestId = 0;

    /**
     * Accumulated message fragments
     */
    private MongoOpMsg accumulatedMsg = null;

    /**
     * Current session
     */
    private MongoSession currentSession = null;

    private boolean inTransaction = false;

    /**
     * Server statistics
     */
    private MongoStats stats;

    /**
     * Access logging
     */
    private MongoAccessLog.RequestLog requestLog = null;

    private boolean logCommand = false;

    private boolean handshake = false;

    void startCmdLogging(MongoCmd cmd, MongoOp op) {

        if ( cmd.isLogged() ) {
            // requestLog is set only for logged commands. Callers of logAttr do not need to check
            // whether logging is active.
            logCommand = true;
            this.requestLog = shared.getAccesLog().
                                    startRequest(this,cmd.getCommandName(), op.size());
        } else {
            logCommand = false;
        }
        
    }
    
    public  void logAttr(String key, long value) {
        
        if ( requestLog != null ) {
            requestLog.write(key, value);
        }
    }
    
    public  void logAttr(String key, boolean value) {
        
        if ( requestLog != null ) {
            requestLog.write(key, value);
        }
    }
    
    public  void endCmdLogging(MongoOp result) {
        
        if ( this.requestLog != null ) {
            this.requestLog.endRequest(this,result);
        }
        
        this.requestLog = null;
    }
    
    public MongoAccessLog.RequestLog getRequestLog() {
        return this.requestLog;
    }
    
    MongoCmd lookupCommand(String cmdName,MongoOp op) {
        
        MongoCmd cmd = mongoCommands.get(cmdName);
        if ( cmd != null ) {
            // Each lookup returns a copy bound to this context, so the shared registry entries
            // never hold per-request state.
            cmd = cmd.copy(this);
            if ( op != null ) {
                this.startCmdLogging(cmd, op);
            }
        } 
        return cmd;
    }

    public MongoContext(MongoSharedServices shared, MongoStats stats) {
        this.stats = stats;
        this.shared = shared;
        this.global = shared.getMongoServer();
        this.conf = shared.getMongoConfiguration();
        this.sodaManager = new MongoSodaManager(shared, global, metrics, jProvider, jFactory, codecFactory,getTranscoderFactory(),this);
        this.hasher = new HashFuncs(MAC_ADDRESS);

        // A null address is not passed to the server; in that case HashFuncs receives null.
        if ( MAC_ADDRESS != null ) {
            global.setMachineIdentity(MAC_ADDRESS);
        }
    }

    public MongoConnectionManager getConnectionManager() {
        return shared.getConnectionManager();
    }

    public MongoSharedServices getSharedServices() {
        return shared;
    }

    public int getLoadBalancerPort() {
        return this.loadBalancerPort;
    }

    public int getMemoryStatus() {
        MongoMemoryMonitor monitor = shared.getMemoryMonitor();
        if ( monitor != null ) {
            return monitor.getMememoryStatus();
        } else {
            return MongoMemoryMonitor.MEMORY_NORMAL;
        }
    }

    void setClientVersion(String version) {

        // Only the first character is read, so "10.2" gives 1. A non-digit first character gives a
        // value outside 0 to 9.
        majorClientVersion
                = (version == null || version.length() == 0 ? 0 : version.charAt(0) - '0');

        // Major versions other than 2, 3 and 4 keep the previous defaultCreds, which is initially
        // 3.
        switch (majorClientVersion) {
            case 2:
                defaultCreds = MongoUser.DEFAULT_CREDS2;
                break;
            case 3:
                defaultCreds = MongoUser.DEFAULT_CREDS3;
                break;
            case 4:
                defaultCreds = MongoUser.DEFAULT_CREDS4;
                break;
        }
    }

    int getClientMajorVersion() {
        return majorClientVersion;
    }

    int getMessageLimit() {
        // Memory status 2 shrinks replies to MESSAGE_SMALL (102400 bytes) instead of the normal
        // limit.
        if (getMemoryStatus() == MongoMemoryMonitor.MEMORY_CRITICAL) {
            return MESSAGE_SMALL;
        } else {
            return messageLimit;
        }
    }

    public int getDefaultCreds() {
        return defaultCreds;
    }

    public boolean isIncompleteCursor() {
        return conf.getCursorIncomplete();
    }
    
    public MongoConfiguration getConfiguration() {
        return conf;
    }

    public void setClientInfo(String hostName, int portNum,int loadBalancerPort) {
        this.clientAddress = hostName + ":" + Integer.toString(portNum);
        this.loadBalancerPort = loadBalancerPort;
    }

    public String getClientAddress() {
        return this.clientAddress;
    }

    /**
     * Update a global parameter value
     *
     * @param key
     * @param val
     */
    public BsonValue setGlobalParameter(String key, BsonValue val) {
        return global.mongoParameters.put(key, val);
    }

    /**
     * Retrieve a global parameter value
     *
     * @param key
     * @return the parameter value
     */
    public BsonValue getGlobalParameter(String key) {
        return global.mongoParameters.get(key);
    }

    /**
     * Execute a query or message command.
     *
     * @param op the client request
     * @param stopping true in shutdown mode
     * @return the response to be sent to the client
     */
    public MongoOp execute(MongoOp op, boolean stopping) {

        MongoOp result = null;
        boolean isMsg = false;

        initResponse(); // set up local buffers
        // The previous request's error is saved before it is cleared, so restoreLastError can
        // bring it back, for example for a getLastError-style query.
        saveLastError();
        clearErrors();

        try {

            stats.startRequest();
            clientRequestId = op.getRequestID();

            // While shutting down, immediately return an error
            if (stopping) {
                switch (op.getType()) {
                    case QUERY:
                        return buildReply(SHUTDOWN_RESPONSE);
                    case MSG:
                        return buildReplyMsg(SHUTDOWN_RESPONSE, null);
                    default:
                        return null;
                }
            }

            currentSession = null; // use the default session
            reply.reset();
            response.reset();

            switch (op.getType()) {

                case QUERY:
                    result = doQueryCommand((MongoOpQuery) op);
                    break;

                case MSG:
                    isMsg = true;
                    result = doMessageCommand((MongoOpMsg) op);
                    break;

                default:
                    Object unsupported = getGlobalParameter(UNSUPPORTED_COMMAND_ERROR);

                    // The parameter, when set, must hold a BSON boolean. False makes an unknown request
                    // type return an empty reply, while absent or true returns a bad-request
                    // error.
                    if (unsupported != null && !((BsonValue) unsupported).asBoolean().getValue()) {
                        result = buildResponse(); // empty response to indicate unknown request
                    } else {
                        result = buildErrorReply(badRequest());
                    }
            }

        } catch (Exception e) {
            
            MongoSodaException ex;

            if ( e instanceof MongoSodaException) {
                ex = (MongoSodaException) e;
            } else if (e instanceof BSONException || e instanceof IllegalArgumentException ||
                       e instanceof IndexOutOfBoundsException ||
                       e instanceof IllegalStateException) {
                // Decoder and buffer failures (malformed BSON, bad offsets, bad state) count as
                // protocol violations. The client receives a generic internal error and never sees
                // the underlying exception text.
                ex = handleProtocolViolation(e, op);
            } else {
                ex = new MongoSodaException(e);
            }

            logAndPutError(ex);

            if (isMsg) {
                result = buildErrorMsg(ex);
            } else {
                result = buildErrorReply(ex);
            }

            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine(MongoServer.renderException(e));
            }
            
        } finally {

            // This cleanup runs on every path, including the early shutdown returns, so buffers,
            // handlers and the per-request codec never carry over to the next request on this
            // thread.
            clearBusy();
            response.reset();
            op.reset();
            sodaManager.releaseHandlers();
            codec = null;
            stats.stopRequest();

            // Logging ends only when a reply exists and the command was marked as logged. When
            // result is null, requestLog stays set until the next startCmdLogging or
            // endCmdLogging.
            if (result != null && logCommand) {
                  this.endCmdLogging(result);
            }
            
            inTransaction = false;
            // A partially merged message is kept only when no result was produced. Any reply,
            // including an error reply, discards the accumulated fragments.
            if (result != null) {
                 accumulatedMsg = null;
            }
        }

        return result;
    }
    
    private MongoSodaException handleProtocolViolation(Exception e,MongoOp op) {
        
        //
        // Detailed diagnostics are only logged for the first violations
        // on this connection.
        
        if ( this.protocolViolation() ) {
            this.logProtocolViolation(e, op);
        }
        
        
        return  MongoSodaException.buildException(
                    MongoMessage.RR_INTERNAL_ERROR);
    }
    
    private void logProtocolViolation(Exception e,MongoOp op) { 
        
        LOG.severe(MongoServer.renderException(e));
        try {
             
            LOG.severe("VIOLATION OP TYPE: " + op.getType());
            
            if ( op.getType() == MongoOp.OpType.MSG ) {

                MongoOpMsg msg = (MongoOpMsg) op;
                for (MongoMsgSection s : msg.getSections()) {
                    LOG.severe("SECTION: " + s.getName());
                    for (BsonDocument raw : s.getDocuments()) {
                        checkDoc((RawBsonDocument)raw);
                    }
                }
            }
        } catch ( Exception e2 ) {
            LOG.severe("DIAGNOSTIC TRACING FAILED");
            LOG.severe(MongoServer.renderException(e2));
        }
    }
    
    private void checkDoc(RawBsonDocument raw) {
        
        ByteBuf buf = raw.getByteBuffer();
        ByteBufferBsonInput input = new ByteBufferBsonInput(buf);

        try ( BsonBinaryReader reader = new BsonBinaryReader(input) ) {
            (new BsonDocumentCodec()).decode(reader, null);
            LOG.severe("DOCUMENT OK");
        } catch (Exception e) {
            LOG.severe("CAUGHT BSON EXCEPTION " + e.getMessage());
            LOG.severe("INPUT POSITION " + input.getPosition());
            // The first int32 of a BSON document is its declared length, which can be compared
            // against the buffer limit.
            LOG.severe("BUFFER SIZE: " + buf.limit() + " HEADER SIZE: " + buf.getInt(0));
            byte[] arr = buf.array();
            int context = 10;
            // Dumps the bytes in a 10-byte window that ends at the failing position. For example,
            // position 25 shows bytes 15 through 24.
            int start = Math.max(0, input.getPosition() - context);
            int end = Math.min(arr.length, start + context);
            StringBuilder hexOut = new StringBuilder();
            for (int i = start; i < end; i++) {
                String hex = Integer.toHexString(arr[i] & 0xFF);
                hexOut.append("0x");
                if (hex.length() == 1) {
                    hexOut.append("0");
                }
                hexOut.append(hex);
                hexOut.append(" ");
            }
            LOG.severe("BYTES SURROUNDING ERROR: " + hexOut.toString());
        }
    }

    private MongoSodaException badRequest() {
        return MongoSodaException.buildException(MongoMessage.EX_BAD_REQUEST);
    }

    /**
     * Initialize response buffers prior to command execution.
     */
    public void initResponse() {
        // Buffers are per thread, so contexts served by the same thread share one response object.
        response = RESPONSE_FACTORY.get();
        reply = response.opReply;
        msgReply = response.opMsg;
    }

    /**
     * Execute a command encoded using the MongoOpMsg wrapper
     *
     * @param msg the command wrapper
     * @return the response wrapped with a message
     */
    private MongoOp doMessageCommand(MongoOpMsg msg) {

        BsonDocument doc = null;
        List<BsonDocument> docseq = null;

        // Fragments held from an earlier call are merged with this message. If the merge fails the
        // request is rejected, and the held fragments are dropped in execute's finally block.
        if (accumulatedMsg != null) {
            if (!accumulatedMsg.merge(msg)) {
                return buildErrorMsg(badRequest());
            }

            msg = accumulatedMsg;
            accumulatedMsg = null;
        }

        msgReply.reset();
        response.setMsgReply();

        for (MongoMsgSection sect : msg.getSections()) {
            // Kind 1 is a document sequence and kind 0 is the command body. If several sections of
            // the same kind appear, the last one wins. Only the first document of a body section
            // is used.
            if (sect.getKind() == 1) {
                // this is a Document Sequence
                docseq = sect.getDocuments();
            } else if (sect.getKind() == 0) {
                doc = sect.getDocuments().get(0);
            }
        }

        if (doc == null) {
            return buildErrorMsg(badRequest());
        }

        // An empty command document has no first key to name a command, so it is rejected.
        if (doc.isEmpty()) {
            return buildErrorMsg(badRequest());
        }

        try {
            doc = decodeCommand(doc);

            String cmdName = doc.getFirstKey();
            MongoCmd cmd = lookupCommand(cmdName,msg);

            if (cmd == null) {
                // Return an empty response when unsupported command
                // errors are disabled
                Object unsupportError
                        = getGlobalParameter(UNSUPPORTED_COMMAND_ERROR);

                if (unsupportError != null && !((BsonValue) unsupportError).asBoolean().getValue()) {
                    return buildResponse();
                } else {
                    return buildErrorMsg(
                            MongoSodaException.buildException(MongoMessage.EX_BAD_COMMAND,
                                    cmdName));
                }
            }

            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Message command = " + cmdName);
            }

            return executeCmd(cmd.dbNameFromMsg(doc), doc, docseq, cmd);
            
        } catch (MongoSodaException e) {
            logAndPutError(e);
            return buildReplyMsg(buildError(e));
        }
    }

    /**
     * Execute a command either from the MongoOpMsg wrapper or from a legacy
     * query.
     *
     * @param name the database name
     * @param doc the request document
     * @param docseq a document sequence wrapped in a MsgOpSection
     * @return the response document
     */
    private MongoOp executeCmd(String name, BsonDocument doc, List<BsonDocument> docseq, MongoCmd cmd)
            throws MongoSodaException {

        cmd.reset();
   
        //
        // Optionally limit total request rate
        
        if ( this.rateCheck()) {
            return this.getRequestRateExceeded();
        }
        
        inTransaction = false;
        
        try {
            // When setTransaction fails for abortTransaction the error is swallowed, so the abort
            // can still run even when the transaction state could not be established.
            // inTransaction then stays false.
            inTransaction = sodaManager.setTransaction(doc,name,this);
        } catch ( MongoSodaException e ) {
            if ( ! doc.getFirstKey().equals("abortTransaction")) {
                throw e;
            }
            
        }
        
        // Commands that cannot run inside a transaction are rejected before they execute.
        if ( inTransaction && ! cmd.supportTxn() ) {
            throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR,
                    "Command " + cmd.getCommandName() + " cannot run in a transaction" );                           
        }

        cmd.executeCmd(name, doc, docseq);

        return buildResponse();

    }
    
    private boolean rateCheck() {

        RateMonitor rateMonitor = this.shared.getRateMonitor();
        MongoConnectionManager mgr = shared.getConnectionManager();
        long requestRate = rateMonitor.request();

        // The rate monitor records this request as it computes the rate, so rejected requests are
        // also counted.
        return requestRate > mgr.getRequestRate();
    }

    /**
     * Execute a legacy query. Only queries on the $cmd collection are
     * handled; they are looked up in the command list.
     *
     * @param qry the request. The query field contains the query document
     * @return the response document
     */
    private MongoOp doQueryCommand(MongoOpQuery qry) {

        String dbName = qry.getDbName();
        String collName = qry.getCollectionName();

        try {
            BsonDocument req = qry.getQuery();

            // Legacy queries on any collection other than $cmd produce no reply at all.
            if (!CMD_COLLECTION.equals(collName)) {
                return null;
            }

            if (req.size() == 0) {
                throw badRequest();
            }

            String cmdName = req.getFirstKey();

            MongoCmd cmd = translateQueryCommand(cmdName, qry);
            if (cmd == null) {
                throw MongoSodaException.buildException(MongoMessage.EX_BAD_COMMAND,
                        cmdName);
            }

            // In a wrapped legacy query the real command sits inside "$query", and the command
            // name comes from the first key of that inner document.
            if (cmdName.equals("$query")) {
                req = req.getDocument("$query");
            }

            req = decodeCommand(req);

            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("QUERY> " + cmdName + " on " + dbName);
            }

            return executeCmd(dbName, req, null, cmd);

        } catch (MongoSodaException e) {
            logAndPutError(e);
            return buildErrorReply(e);
        }
    }

    /**
     * Look up the command for a legacy query.
     *
     * @param cmdName the input command name
     * @param op the client request
     * @return the command or null if none
     */
    private MongoCmd translateQueryCommand(String cmdName, MongoOpQuery op) throws MongoSodaException {

        String collName = null;

        BsonDocument req = op.getQuery();

        if (cmdName.equals("$query")) {
            req = req.getDocument(cmdName);
            cmdName = req.getFirstKey();
        }

        BsonValue bval = req.get(cmdName);
        // The target collection name is known only when the command value is a string. A null
        // value here would throw, which execute treats as a protocol violation.
        if (bval.isString()) {
            collName = bval.asString().getValue();
        }

        // insert on system.indexes is really the create index command
        if (cmdName.equals("insert") && INDEX_COLLECTION.equals(collName)) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("QUERY> insert on collection = " + collName);
            }
            return lookupCommand("insertIndex",op);
        }

        return lookupCommand(cmdName,op);
    }

    List<String> getDatabases() throws MongoSodaException {
        return global.getDatabaseNames(shared);
    }

    public MongoSodaManager getSodaManager() {
        return this.sodaManager;
    }

    DocumentCodec<BsonDocument> getCodec() {
        if (codec == null) {
            codec = codecFactory.getCodec();
        }
        return codec;
    }

    /**
     * Encode a BSON document into its raw form using the codec
     */
    public RawBsonDocument encode(BsonDocument doc) {

        if (doc == null) {
            return null;
        }

        // Raw documents are already in wire form and are returned without re-encoding.
        if (doc instanceof RawBsonDocument) {
            return (RawBsonDocument) doc;
        }

        try {
            DocumentCodec<BsonDocument> cvt = getCodec();

            cvt.loadDocument(doc);
            byte[] bsonImage = cvt.getImage();

            return new RawBsonDocument(bsonImage);
        } catch (JsonException e) {
            LOG.severe(e.getMessage());
            // On a transcoding failure the error is logged and an empty raw document is sent in
            // place of the content, so the reply can still be built.
            return BsonCodecFactory.EMPTY_RAW;
        }
    }

    /**
     * Create a new BsonDocument from a RawBsonDocument and verify that the bytes
     * are well formed BSON.
     */
    public BsonDocument decode(BsonDocument rawdoc)  throws MongoSodaException {

        if (rawdoc == null) {
            return rawdoc;
        }

        if (!(rawdoc instanceof RawBsonDocument)) {
            return rawdoc;
        }

        try {
            BsonDocument doc = new BsonDocument();

            // Iterating a RawBsonDocument parses its bytes, so malformed input fails here. That
            // failure surfaces as BsonInvalidOperationException and becomes a MongoSodaException.
            for (Map.Entry<String, BsonValue> e : rawdoc.entrySet()) {
                doc.append(e.getKey(), e.getValue());
            }

            return doc;
        } catch (BsonInvalidOperationException e) {
            throw new MongoSodaException(e);
        }
    }

    /**
     * Return the response for the current request.
     *
     * @return the response minus the header
     */
    MongoResponse getResponse() {
        return response;
    }

    /**
     * Release resources when thread or client is closed.
     */
    public void close() {
        sodaManager.close();
    }

    JsonFactoryProvider getJsonFactoryProvider() {
        return jProvider;
    }

    /**
     * Acquire a unique request ID for the current message. IDs are allocated
     * into blocks to reduce global mutex overhead.
     *
     * @return the next ID for the server
     */
    public int assignReplyId() {
        // IDs are taken from the server in blocks of 10 to limit global locking. If
        // global.assignReplyId returns 100, this call returns 101 and later calls return 102 up to
        // 110, after which a new block is fetched.
        if (countReplyId == 0) {
            countReplyId = 10;
            nextReplyId = global.assignReplyId(countReplyId);
        }

        countReplyId--;
        return ++nextReplyId;
    }

    /**
     * Build an error response.
     *
     * @param e the error
     * @return the BSON document
     */
    private BsonDocument buildError(MongoSodaException e) {

        putError(e);
        e.setEcid(hasher.getRandom());

        BsonDocument response = new BsonDocument();

        formatError(response, e);
        response.put("ok", BSON_DOUBLE_ZERO);

        return response;
    }

    /**
     * Shortcut routine to return an error message
     *
     * @param e the exception
     * @return the error formatted as a reply document
     */
    private MongoOpReply buildErrorReply(MongoSodaException e) {
        return buildReply(buildError(e));
    }

    /**
     * Shortcut routine to return an error message
     *
     * @param e the exception
     * @return the error formatted as a reply document
     */
    private MongoOpMsg buildErrorMsg(MongoSodaException e) {
        return buildReplyMsg(buildError(e));
    }

    /**
     * Prepare a regular reply string of documents
     *
     * @param docs are the BSON documents to be returned
     * @param cursorNum
     * @param firstRowNum
     * @return the querie's reply message
     */
    private MongoOpReply buildReply(List<BsonDocument> docs, long cursorNum, long firstRowNum) {

        reply.reset();
        reply.setResponseTo(clientRequestId);
        reply.setRequestID(assignReplyId());
        reply.setResponseFlags(0);
        reply.setCursorId(cursorNum);
        reply.setStartingFrom((int) firstRowNum);
        reply.setNumberReturned(docs.size());

        for (BsonDocument doc : docs) {
            reply.addDocument(encode(doc));
        }

        return reply;
    }

    /**
     * Prepare a reply consisting of multiple documents.
     * The simplified interface is used when the cursor number and starting number
     * are 0 (since they are unused in this context).
     *
     * @param docs the array of documents
     * @return the query reply message
     */
    private MongoOpReply buildReply(List<BsonDocument> docs) {
        return buildReply(docs, 0, 0);
    }

    /**
     * Prepare a reply consisting of a single document. Other parameters for the
     * reply are always 0 except for the reply's ID.
     *
     * @param doc the response document
     * @return the query reply message
     */
    private MongoOpReply buildReply(BsonDocument doc) {
        return buildReply(Collections.singletonList(doc));
    }

    /**
     * Prepare a reply using the OP_MSG wrapper on the response document.
     * Optionally include a document sequence in another section
     *
     * @param doc the command response
     * @param docs an optional sequence of BSON document
     * @return a reply wrapped in the OP_MSG packet
     */
    private MongoOpMsg buildReplyMsg(BsonDocument doc, List<BsonDocument> docs) {

        msgReply.reset();
        msgReply.setResponseTo(clientRequestId);
        msgReply.setRequestID(assignReplyId());

        MongoMsgSection section = msgReply.createSection();
        section.addDocument(encode(doc));

        if (docs != null) {
            section = msgReply.createSection("cursor");
            for (BsonDocument bdoc : docs) {
                section.addDocument(encode(bdoc));
            }
        }

        return msgReply;
    }

    /**
     * Prepare a reply using the OP_MSG wrapper on the response document
     *
     * @param doc the command response
     * @return a reply wrapped in the OP_MSG packet
     */
    private MongoOpMsg buildReplyMsg(BsonDocument doc) {
        return buildReplyMsg(doc, null);
    }

    /**
     * Build the response to a client command. Commands send their response body
     * and optional sequence to the context object and this method copies the
     * response into the OP_MSG or legacy OP_REPLY.
     *
     * @return a reply wrapped in the OP_MSG packet
     */
    private MongoOp buildResponse() {

        BsonDocument body = response.getBody();
        List<BsonDocument> docs = response.getDocs();

        if (response.isMsgReply()) {

            // An empty sequence is passed as null so that no empty "cursor" section is written.
            if (docs.size() == 0) {
                docs = null; // avoid adding an empty section
            }

            return buildReplyMsg(body, docs);

        } else {

            long cursorNumber = response.getCursorNumber();
            long firstRowNum = response.getFirstRowNumber();

            // A legacy reply carries either the sequence or the body. The body is sent as the only
            // document only when the sequence is empty.
            if (body != null && docs.size() == 0) {
                docs = Collections.singletonList(body);
            }

            return buildReply(docs, cursorNumber, firstRowNum);
        }
    }

    /**
     * @return the time that execution started
     */
    public long getExecStartTime() {
        return stats.getExecStartTime();
    }

    /**
     * @return the server statistics
     */
    public MongoStats getStats() {
        return stats;
    }

    /**
     * Translate an object into a BsonDocument. Special case: if the document
     * has a single entry, then it is returned unchanged.
     *
     * @param doc the input document
     * @return the input document or a re-encoded value
     */
    BsonDocument decodeCommand(BsonDocument doc) throws MongoSodaException {
        
        // A single-entry document is returned as is, possibly still raw. Only documents with two
        // or more entries are copied into a mutable BsonDocument.
        if ( doc != null && doc.size() > 1 ) {
            doc = decode(doc);
        }

        return doc;
    }

    byte[] generateSessionId() {
        return hasher.getRandom();
    }

    /**
     * Create a new session
     *
     * @param dbname database name, in case the user has multiple sessions
     * @return the session
     */
    MongoSession createSession(String dbname) {

        byte[] uuid = generateSessionId();
        MongoSession sess = new MongoSession(uuid);

        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("CREATE SESSION> " + sess.getSessionKey() + " for " + dbname);
        }

        return sess;
    }

    /**
     * Set the current session for the request.
     *
     * @param uuid the session ID
     * @return the new session
     */
    MongoSession setSession(byte[] uuid, String dbname) {
        currentSession = new MongoSession(uuid);

        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("USE SESSION> " + currentSession.getSessionKey());
        }

        return currentSession;
    }

    /**
     * @return the current session or null if there is none
     */
    MongoSession getCurrentSession() {
        return currentSession;
    }

    public boolean isInTransaction() {
        return this.inTransaction;
    }

    final ArrayList<MongoLogin> logins = new ArrayList<>();

    public MongoLogin getDBALogin() {

        for (MongoLogin l : logins) {
            // Checks a null schema with every action bit set. The first login that passes is
            // returned.
            if (l.checkPermission(null, Long.MAX_VALUE)) {
                return l;
            }
        }

        return null;
    }

    /**
     * Logout users associated with the specified database
     *
     * @param dbname the database name
     * @return true if any user was logged out
     */
    synchronized boolean logout(String dbname) {

        int n = logins.size();
        int count = 0;

        // The list is walked backwards so that removals do not shift indices that have yet to be
        // visited.
        while (n > 0) {
            MongoLogin l = logins.get(--n);
            if (dbname.equals(l.dbname)) {
                logins.remove(n);
                ++count;
            }
        }

        return count > 0;
    }

    /**
     * Add a user identity
     *
     * @param login
     */
    synchronized MongoLogin addLogin(MongoLogin login) {

        // This depends on MongoLogin.equals. An equal login that is already present is returned
        // and the new one is discarded.
        int i = logins.indexOf(login);
        if (i >= 0) {
            return logins.get(i);
        }

        logins.add(login);
        return login;
    }

    /**
     * Search for a user identity
     *
     * @param dbname
     * @param username
     * @return the corresponding login or null if none
     */
    MongoLogin findLogin(String dbname, String username) 
    {
        int n = logins.size();
        while (n > 0) {
            MongoLogin login = logins.get(--n);

            if (dbname.equals(login.dbname) && username.equals(login.username)) {
                return login;
            }
        }

        return null;
    }

    /**
     * Load roles for the user and attach to the login object
     *
     * @param handler the database handler for the user
     * @param l the user login
     */
    void loadRoles(MongoSodaHandler handler, MongoLogin l)
            throws MongoSodaException {

        // A login with no userid has no roles to load, so nothing is attached.
        if (l.userid == null) {
            return; // No roles defined for external users
        }

        if (handler == null) {
            handler = sodaManager.getHandler(l.dbname);
        }

        MongoPrivilege priv = l.attachPrivilege(global);
        priv.setPermissions(handler.getRoles(l.userid));
    }

    /**
     * Set the user conversation state for SCRAM login
     */
    private Conversation conversation = null;

    /**
     * The nonce that getnonce issued on this connection, for the authenticate that follows it
     */
    String nonce = null;

    Conversation startConversation(String dbname, String username) {
        // A second start while a conversation is open does not begin a new one. It clears the old
        // one and returns null, so a conversation starts only on the following call.
        if (conversation != null) {
            conversation = null; // ignore protocol violation and reset the login sequence
        } else {
            int id = assignReplyId();
            conversation = new Conversation(id, dbname, username);
        }

        return conversation;
    }

    Conversation getConversation(int id) {
        // A conversation id that does not match discards the conversation and returns null, so the
        // client has to start the login sequence again.
        if (conversation != null && conversation.id != id) {
            conversation = null; // ignore protocol violation and reset conversation
        }
        return conversation;
    }

    // end the conversation at success or failure
    boolean endConversation() {
        if (conversation == null) {
            return false;
        }
        conversation = null;
        return true;
    }

    class Conversation {

        final int id;
        final String dbname;
        final String username;
        String method;
        String nonce;
        boolean isDone;
        byte[] userid;
        byte[] clientMsg;
        byte[] serverMsg;
        byte[] stored_key;
        byte[] server_key;

        private Conversation(int id, String dbname, String username) {
            this.id = id;
            this.dbname = dbname;
            this.username = username;
            this.isDone = false;
        }

        boolean isDone() {
            return isDone;
        }

        void setIsDone(boolean done) {
            this.isDone = done;
        }

        void setUserInfo(byte[] userid) {
            this.userid = userid;
        }

        void setKeyInfo(byte[] stored_key, byte[] server_key) {
            this.stored_key = stored_key;
            this.server_key = server_key;
        }

        void setCryptoInfo(String method, String nonce) {
            this.method = method;
            this.nonce = nonce;
        }

        void setMessages(byte[] clientMsg, byte[] serverMsg) {
            this.clientMsg = clientMsg;
            this.serverMsg = serverMsg;
        }
    }

    private MongoSodaException lastError = null;
    private MongoSodaException saveError = null;

    /**
     * Returns the last error raised to the current connection. The error is
     * cleared at the start of each request.
     */
    public MongoSodaException getLastError() {
        return lastError;
    }

    // Error protocol implementation (also see saveLastError in execute())
    // The previous error is saved before a request is executed and
    // can be restored later.
    void saveLastError() {
        saveError = lastError;
    }

    void restoreLastError() {
        lastError = saveError;
        saveError = null;
    }

    void logAndPutError(MongoSodaException ex) {
        
        MongoAccessLog.RequestLog writer = this.getRequestLog();
        if ( writer != null ) {
            writer.write("err", ex.getErrorMessage());
        }

        putError(ex);
    }

    /**
     * Save an error for later retrieval by getLastError(). Log the exception
     * when wire logging is enabled.
     *
     * @param ex the error
     */
    void putError(MongoSodaException ex) {

        if (ex != null) {
            logException(ex);
        }

        lastError = ex;
    }

    void clearErrors() {
        lastError = null;
    }

    private static void logException(MongoSodaException ex) {

        if (WIRE_LOG.isLoggable(Level.FINE)) {
            WIRE_LOG.fine(MongoServer.renderException(ex));
            WIRE_LOG.fine(ex.getEcidString());
        }
    }

    /**
     * Format a Mongo exception into the proper message
     *
     * @param response the response document
     * @param e the exception
     * @return the formatted exception
     */
    public static BsonDocument formatError(BsonDocument response, MongoSodaException e) {

        String prefix = e.getErrorPrefix();
        int code = e.getErrorCode();
        String msg = e.getErrorMessage();

        if (msg == null) {
            LOG.severe("Unexpected MongoSodaException has no message \n"
                    + MongoServer.renderException(e));
        } else {
            response.put("errmsg", new BsonString(msg));
        }

        response.put("code", new BsonInt32(code));

        // A codeName is added only for positive codes. An explicit expected prefix is preferred;
        // otherwise the name is built as prefix-code, for example "ERR-42".
        if (code > 0) {
            if (e.getExpectedPrefix() != null) {
                response.put("codeName", new BsonString(e.getExpectedPrefix()));
            } else if (prefix != null) {
                String codeText = prefix + "-" + Integer.toString(code);
                response.put("codeName", new BsonString(codeText));
            }
        }

        String ecid = e.getEcidString();
        if (ecid != null) {
            response.put("ecid", new BsonString(ecid));
        }

        return response;
    }

    void markSecurityOp() {
        global.markSecurityOp();
    }

    /**
     * @param l the user login
     * @param ostamp is the security object timestamp
     * @param cstamp is the request start time
     * @return true if roles were reloaded
     * @throws MongoSodaException
     */
    private boolean refreshPermissions(
            MongoLogin l, long ostamp, long cstamp) throws MongoSodaException {
        long tstamp = l.getPermissionTimestamp();
        // Roles are reloaded when the server's security timestamp is newer than the login's. When
        // the auth timeout is positive, they are also reloaded once the login's roles are older
        // than that interval at request start.
        boolean needRefresh = ostamp > tstamp;

        if (!needRefresh) {
            long refreshInterval = conf.getAuthTimeout();
            if (refreshInterval > 0 && cstamp - tstamp > refreshInterval) {
                needRefresh = true;
            }
        }

        if (needRefresh) {
            loadRoles(null, l);
        }

        return needRefresh;
    }

    /**
     * Check if the logins have permissions for the specified operation.
     * If a refresh is needed, then update the roles. Each login has an
     * associated timestamp for when the permissions were loaded. This timestamp
     * is compared against the timestamp from the MongoServer.
     *
     * @param schema the schema name
     * @param col
     * @param action
     * @return true if a login has the permission
     */
    boolean findPermission(String schema, String col, long action)
            throws MongoSodaException {

        long cstamp = stats.getExecStartTime(); // get request start time
        long ostamp = global.getSecurityTimestamp();

        for (MongoLogin l : logins) {
            // Every login is checked for refresh in list order until one grants the permission.
            // Logins after the first match are not refreshed.
            refreshPermissions(l, ostamp, cstamp); // reload permissions if necessary

            if (l.checkPermission(schema, action)) {
                return true;
            }
        }

        return false;
    }
    /**
     * Cache of BSON strings
     */
    private final HashMap<String, BsonString> stringToBson = new HashMap<>();

    BsonString stringToBson(String str) {

        BsonString bstr = stringToBson.get(str);
        if (bstr == null) {
            bstr = new BsonString(str);

            // If a mapping appeared between the get and the put, the earlier instance is kept so
            // callers share a single object.
            BsonString ostr = stringToBson.put(str, bstr);
            if (ostr != null) {
                bstr = ostr;
            }
        }

        return bstr;
    }

    String nameFromCache(String name) {
        return global.nameFromCache(name);
    }

    public boolean cancelSodaOperation() {
        return sodaManager.cancelOperation();
    }

    void setCursorBusy(MongoCursor cursor) {
        if (cursor != null) {
            MongoSodaHandler handler = cursor.getSodaHandler();
            if (handler != null) {
                handler.setBusy();
            }
        }
    }

    void clearBusy() {
        sodaManager.setBusyDatabase(null);
    }

    long getStartTimeNanos() {
        return global.getStartTimeNanos();
    }

    /**
     * Helper for composing the help fields of commands
     */
    static class HelpBuilder {

        private final StringBuilder sb = new StringBuilder();
        private boolean adminOnly = false;

        void reset() {
            sb.setLength(0);
            adminOnly = false;
        }

        void setAdminOnly() {
            this.adminOnly = true;
        }

        void addText(String msg) {
            sb.append(msg);
        }

        void startExample() {
            addText("\n{\n");
        }

        void addArgument(String argname, String descr, boolean optional) {
            addText("  \"");
            addText(argname);
            addText("\" : ");
            addText(descr);
            if (optional) {
                addText("  (optional)");
            }
            addText("\n");
        }

        void addArgument(String argname, String descr) {
            addArgument(argname, descr, false);
        }

        void endExample() {
            addText("}");
        }

        BsonDocument build() {

            BsonDocument help = new BsonDocument();
            help.put("help", new BsonString(sb.toString()));

            if (adminOnly) {
                help.put("adminOnly", BsonBoolean.TRUE);
            }

            // The builder resets itself after building, so one instance can produce help for many
            // commands in turn.
            reset();
            return help;
        }
    }

    // Returns the MAC address of the first network interface on the machine.
    static public final byte[] getMacAddress() {

        byte[] macAddress = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // Only the first interface reported is used. It can be a loopback with no hardware
            // address, in which case the result is null. A SocketException also gives null.
            if (interfaces.hasMoreElements()) {
                NetworkInterface card = interfaces.nextElement();
                if (card != null) {
                    macAddress = card.getHardwareAddress();
                }
            }
        } catch (SocketException e) {
        }

        return macAddress;
    }

    private static void addCommand(MongoCmd cmd, boolean withLowerCase) {

        String cmdName = cmd.getCommandName();
        mongoCommands.put(cmdName, cmd);

        if (withLowerCase) {
            // The lower-case alias refers to the same command object as the original name.
            mongoCommands.put(cmdName.toLowerCase(), cmd);
        }
    }
    /**
     * The hash map maintains a mapping from case sensitive commands to
     * implementation objects.
     */
    private static final HashMap<String, MongoCmd> mongoCommands = new HashMap<>(100);

    static {
        // loadHelp reads the map that loadCommands fills, so the order of these two calls matters.
        // This static block must also stay below the mongoCommands initializer.
        loadCommands();
        loadHelp();
    }

    /**
     * Helper method. Extract help message for each command and build the "help"
     * command response.
     */
    private static final void loadHelp() {

        BsonDocument commandList = new BsonDocument();

        // Remove duplicate commands for lower case comparisons
        int sz = mongoCommands.size();
        HashMap<String, MongoCmd> uniqueCommands = new HashMap<>(sz);

        for (Map.Entry<String, MongoCmd> entry : mongoCommands.entrySet()) {

            String cmd_name = entry.getKey();

            // Mongo shell command is ignored
            if (cmd_name.equals("getCmdLineOpts")) {
                continue;
            }

            String lower_cmd_name = cmd_name.toLowerCase();

            // Duplicates come from addCommand registering both a name and its lower-case form. An
            // all-lower-case key is skipped when the same lower-case name already holds a command,
            // so the mixed-case entry wins. HashMap iteration order is unspecified, so a
            // mixed-case entry seen later still overwrites the lower-case one.
            if (uniqueCommands.containsKey(lower_cmd_name) && lower_cmd_name.equals(cmd_name)) {
                continue; // mixed case commands have priority over lower case 
            }

            uniqueCommands.put(lower_cmd_name, entry.getValue());
        }

        sz = uniqueCommands.size();

        int i = 0;
        MongoCmd[] all_commands = new MongoCmd[sz];

        for (MongoCmd cmd : uniqueCommands.values()) {
            all_commands[i++] = cmd;
        }

        Arrays.sort(all_commands);

        HelpBuilder builder = new HelpBuilder();

        for (MongoCmd cmd : all_commands) {
            builder.reset();
            cmd.getCommandInfo(builder);
            commandList.put(cmd.getCommandName(), builder.build());
        }

        MongoCmdStartup.populateCommandList(commandList);
    }

    public int getRequestId() {
        return this.clientRequestId;
    }

    /**
     * Load all commands used in this application. Commands registered with
     * lower case are also found by their lower case name.
     */
    private static final void loadCommands() {

        // The six core Mongo commands
        addCommand(new MongoCmdInsert(), false);
        addCommand(new MongoCmdFind(), false);
        addCommand(new MongoCmdUpdate(), false);
        addCommand(new MongoCmdDelete(), false);
        addCommand(new MongoCmdGetMore(), false);
        addCommand(new MongoCmdKillCursors(), false);

        MongoCmd cmd;

        // Standard commands
        cmd = new MongoCmdDml(MongoCmdDml.FINDANDMODIFY);
        addCommand(cmd, true);

        // Startup commands
        cmd = new MongoCmdStartup(MongoCmdStartup.LISTCOMMANDS);
        // Commands whose flag is true can also be found by their lower-case name.
        addCommand(cmd, false);
        cmd = new MongoCmdStartup(MongoCmdStartup.ISMASTER);
        addCommand(cmd, true);
        cmd = new MongoCmdStartup(MongoCmdStartup.SERVERSTATUS);
        addCommand(cmd, true);
        cmd = new MongoCmdStartup(MongoCmdStartup.GETPREVERROR);
        addCommand(cmd, true);
        cmd = new MongoCmdStartup(MongoCmdStartup.WHATSMYURI);
        addCommand(cmd, false);
        cmd = new MongoCmdStartup(MongoCmdStartup.BUILDINFO);
        addCommand(cmd, true);
        cmd = new MongoCmdStartup(MongoCmdStartup.HOSTINFO);
        addCommand(cmd, false);
        cmd = new MongoCmdStartup(MongoCmdStartup.GETLASTERROR);
        addCommand(cmd, true);
        cmd = new MongoCmdStartup(MongoCmdStartup.RESETERROR);
        addCommand(cmd, true);
        cmd = new MongoCmdStartup(MongoCmdStartup.CONNECTIONSTATUS);
        addCommand(cmd, false);
        cmd = new MongoCmdStartup(MongoCmdStartup.GETCMDLINEOPTS);
        addCommand(cmd, false);
        cmd = new MongoCmdStartup(MongoCmdStartup.FREEMONITORING);
        addCommand(cmd, false);
        cmd = new MongoCmdStartup(MongoCmdStartup.PING);
        addCommand(cmd, false);
        cmd = new MongoCmdStartup(MongoCmdStartup.GETLOG);
        addCommand(cmd, false);

        // Authentication
        cmd = new MongoCmdAuth(MongoCmdAuth.GETNONCE);
        addCommand(cmd, false);
        cmd = new MongoCmdAuth(MongoCmdAuth.AUTHENTICATE);
        addCommand(cmd, false);
        cmd = new MongoCmdAuth(MongoCmdAuth.LOGOUT);
        addCommand(cmd, false);
        cmd = new MongoCmdAuth(MongoCmdAuth.SASL_START);
        addCommand(cmd, false);
        cmd = new MongoCmdAuth(MongoCmdAuth.SASL_CONTINUE);
        addCommand(cmd, false);

        // User management commands
        cmd = new MongoCmdUser(MongoCmdUser.CREATEUSER);
        addCommand(cmd, false);
        cmd = new MongoCmdUser(MongoCmdUser.UPDATEUSER);
        addCommand(cmd, false);
        cmd = new MongoCmdUser(MongoCmdUser.DROPUSER);
        addCommand(cmd, false);
        cmd = new MongoCmdUser(MongoCmdUser.GRANTROLES);
        addCommand(cmd, false);
        cmd = new MongoCmdUser(MongoCmdUser.REVOKEROLES);
        addCommand(cmd, false);
        cmd = new MongoCmdUser(MongoCmdUser.DROPALLUSERS);
        addCommand(cmd, false);
        cmd = new MongoCmdUser(MongoCmdUser.USERSINFO);
        addCommand(cmd, false);

        // Role management commands
        cmd = new MongoCmdRole(MongoCmdRole.INVALIDATECACHE);
        addCommand(cmd, false);

        // Administration commands
        cmd = new MongoCmdInstAdmin(MongoCmdInstAdmin.DBSTATS);
        addCommand(cmd, true);
        cmd = new MongoCmdInstAdmin(MongoCmdInstAdmin.LISTDATABASES);
        addCommand(cmd, false);
        cmd = new MongoCmdInstAdmin(MongoCmdInstAdmin.LISTINDEXES);
        addCommand(cmd, false);
        cmd = new MongoCmdInstAdmin(MongoCmdInstAdmin.CREATE);
        addCommand(cmd, false);
        cmd = new MongoCmdInstAdmin(MongoCmdInstAdmin.COLLSTATS);
        addCommand(cmd, true);
        cmd = new MongoCmdInstAdmin(MongoCmdInstAdmin.DROP);
        addCommand(cmd, false);
        cmd = new MongoCmdInstAdmin(MongoCmdInstAdmin.DATASIZE);
        addCommand(cmd, false);
        cmd = new MongoCmdInstAdmin(MongoCmdInstAdmin.CREATEINDEXES);
        addCommand(cmd, false);
        cmd = new MongoCmdInstAdmin(MongoCmdInstAdmin.RENAMECOLLECTION);
        addCommand(cmd, false);
        cmd = new MongoCmdInstAdmin(MongoCmdInstAdmin.DROPINDEXES);
        addCommand(cmd, false);
        cmd = new MongoCmdInstAdmin(MongoCmdInstAdmin.INSERTINDEX);
        addCommand(cmd, false);
        cmd = new MongoCmdInstAdmin(MongoCmdInstAdmin.CURRENTOP);
        addCommand(cmd, false);
        cmd = new MongoCmdInstAdmin(MongoCmdInstAdmin.COLLMOD);
        addCommand(cmd, false);
        cmd = new MongoCmdInstAdmin(MongoCmdInstAdmin.KILLOP);
        addCommand(cmd, false);
        cmd = new MongoCmdInstAdmin(MongoCmdInstAdmin.SETPARAMETER);
        addCommand(cmd, false);
        cmd = new MongoCmdInstAdmin(MongoCmdInstAdmin.LISTCOLLECTIONS);
        addCommand(cmd, false);
        cmd = new MongoCmdInstAdmin(MongoCmdInstAdmin.DROPDATABASE);
        addCommand(cmd, false);

        // Session commands
        cmd = new MongoCmdSessions(MongoCmdSessions.STARTSESSION);
        addCommand(cmd, true);
        cmd = new MongoCmdSessions(MongoCmdSessions.ENDSESSIONS);
        addCommand(cmd, true);
        cmd = new MongoCmdSessions(MongoCmdSessions.KILLALLSESSIONS);
        addCommand(cmd, false);
        cmd = new MongoCmdSessions(MongoCmdSessions.KILLSESSIONS);
        addCommand(cmd, false);
        cmd = new MongoCmdSessions(MongoCmdSessions.KILLALLBYPATTERN);
        addCommand(cmd, false);
        cmd = new MongoCmdSessions(MongoCmdSessions.REFRESHSESSIONS);
        addCommand(cmd, false);
        cmd = new MongoCmdSessions(MongoCmdSessions.COMMITTRANSACTION);
        addCommand(cmd, false);
        cmd = new MongoCmdSessions(MongoCmdSessions.ABORTTRANSACTION);
        addCommand(cmd, false);


        // Grouping aggregate command
        cmd = new MongoCmdAggregate(MongoCmdAggregate.COUNT);
        addCommand(cmd, false);
        cmd = new MongoCmdAggregate(MongoCmdAggregate.DISTINCT);
        addCommand(cmd, false);
        cmd = new MongoCmdAggregate(MongoCmdAggregate.AGGREGATE);
        addCommand(cmd, false);

        // Further startup commands
        cmd = new MongoCmdStartup(MongoCmdStartup.HELLO);
        addCommand(cmd, false);
        cmd = new MongoCmdStartup(MongoCmdStartup.GETPARAMETER);
        addCommand(cmd, false);

        // Simple diagnostic commands
        cmd = new MongoCmdDiagnostic(MongoCmdDiagnostic.VALIDATE);
        addCommand(cmd, false);
        cmd = new MongoCmdDiagnostic(MongoCmdDiagnostic.EXPLAIN);
        addCommand(cmd, false);
    }


    /**
     * Returns a transcoder object
     *
     * @return the transcoder factory
     */
    public DocumentCodecFactory getTranscoderFactory() {

        if (transcoderFactory == null) {
            transcoderFactory = MongoServer.createTranscoderFactory();
            if (transcoderFactory != null) {
                  transcoderFactory.setFactoryProvider(jProvider);
            }
        }

        return transcoderFactory;
    }

    public MongoOp getRequestRateExceeded() {
        return error(MongoMessage.RR_REQ_RATE_EXCEEDED,"RequestRateExceeded");
    }

    public MongoOp getConnectRateExceeded(int requestId) {
        // The reply must answer this request ID, because these paths do not go through execute.
        this.clientRequestId = requestId;
        return error(MongoMessage.RR_CON_RATE_EXCEEDED,"ConnectionRateExceeded");
    }

    public MongoOp getConnectTotalExceeded(int requestId) {
        this.clientRequestId = requestId;
        return error(MongoMessage.RR_CON_LIMIT_EXCEEDED,"ConnectionTotalExceeded");
    }

    private MongoOp error(MongoMessage msg, String codeName) {
        // Initializes the thread's buffers because these errors can be built outside execute.
        initResponse();

        BsonDocument doc = new BsonDocument()
                .append("ok", new BsonDouble(0.0))
                .append("errmsg",new BsonString(msg.get()))
                .append("code", new BsonInt32(msg.getKey()))
                .append("codeName", new BsonString(codeName));
        // An OP_MSG request (the request rate) gets an OP_MSG reply
        return response.isMsgReply() ? buildReplyMsg(doc) : buildReply(doc);
    }

    public boolean protocolViolation() {
        protocolViolations++;
        // Returns true for the first MAX_VIOLATIONS - 1 violations on this context. With the
        // default of 50, violations 1 to 49 are logged in detail and later ones are not.
        return protocolViolations < MAX_VIOLATIONS;
    }

    public boolean isLoadBalanced() {

        int configuredPort = this.getConfiguration().getLoadBalancedPort();
        // A configured port of 0 treats every connection as load balanced. Otherwise the
        // connection must have arrived on that exact port, and a port of -1 means the connection
        // did not come through a listener port.
        return configuredPort == 0 ||
                    getLoadBalancerPort() > 0 &&
                        configuredPort == getLoadBalancerPort();
    }

    /**
     * Iterate over the logins to find the external user name
     * associated with the specified database.
     *
     * @param dbname the database name
     * @return the first external user for the database, otherwise the
     *         schema derived from the database name
     */
    public String getDatabaseUser(String dbname)  throws MongoSodaException {
        for (MongoLogin l : logins) {
            if (l.isExternal && dbname.equals(l.dbname)) {
                return l.username;
            }
        }

        // No external login found, fall back to the schema name
        return MongoServer.schemaFromDb(dbname);
    }

    // Remember if a conection handshake was sent, for logging
    public boolean isHanshake() {
        return this.handshake;
    }

    public void setHandshake() {
        this.handshake = true;
    }
    
    private int majorClientVersion;
    private int defaultCreds = 3;

    // Hash functions, also used to generate random identifiers
    final HashFuncs hasher;
    
    /**
     * @return the JSON implementation factory
     */
    public OracleJsonFactory getJsonFactory() {
        return jFactory;
    }

}
