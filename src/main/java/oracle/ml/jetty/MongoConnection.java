package oracle.ml.jetty;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.StandardConstants;

import oracle.ml.MongoAccessLog;
import oracle.ml.MongoConnectionManager;
import oracle.ml.MongoContext;
import oracle.ml.MongoMessage;
import oracle.ml.MongoOp;
import oracle.ml.MongoOpFactory;
import oracle.ml.MongoServer;
import oracle.ml.MongoSharedServices;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoStats;
import oracle.ml.RateMonitor;

import org.eclipse.jetty.io.AbstractConnection;
import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.ssl.SslConnection;
import org.eclipse.jetty.io.ssl.SslHandshakeListener;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ProxyConnectionFactory;
import org.eclipse.jetty.util.BufferUtil;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.thread.Invocable;

/**
 * Jetty Connection used to implement the MongoDB protocol
 */
public class MongoConnection extends AbstractConnection
        implements Callback, Connection.UpgradeTo, SslHandshakeListener {
    protected static final long PARTIAL_CLOSE_IDLE_TIMEOUT =
            Long.getLong("oracle.ml.jetty.PARTIAL_CLOSE_IDLE_TIMEOUT",5000);

    protected static final Logger LOG = Logger.getLogger(MongoConnection.class.getName());
    protected static final Logger WIRE_LOG = Logger.getLogger("oracle.ml.wire");

    /**
     * The factory is kept per thread, and ops are reset after use so it can reuse them without
     * sharing across threads.
     */
    private static ThreadLocal<MongoOpFactory> OP_FACTORY = new ThreadLocal<MongoOpFactory>() {
        @Override
        protected MongoOpFactory initialValue() {
            return new MongoOpFactory();
        }
    };


    private final ByteBufferPool bufferPool;
    private final MongoConnectionFactory factory;

    private final MongoStats stats;

    //These fields are set when the tenant is initialized

    private MongoSharedServices tenant;
    private MongoContext mctx;
    /**
     * The network buffer used for write operations
     */
    private ByteBuffer outputBuffer = null;

    /**
     * The network buffer used for read operations
     */
    private volatile ByteBuffer inputBuffer = null;

    /**
     * The length of the buffered message or -1 if there is not a complete header
     */
    private int messageLength;

    private volatile MongoAccessLog.CloseReason closeReason = null;

    private volatile String closeMsg = null;

    /**
     * Number of in flight requests
     */
    private volatile long active;

    /**
     * @param con       the connector this MongoConnection is created on
     * @param endp      the EndPoint implementation used by this connection
     * @param executor  an executor
     * @param factory   the MongoConnectionFactory that is creating this connection
     */
    public MongoConnection(Connector con, EndPoint endp, Executor executor, MongoConnectionFactory factory) {
        super(endp, executor);

        bufferPool = con.getByteBufferPool();
        messageLength = -1;
        active = 0;
        this.factory = factory;

        stats = new MongoStats(getCreatedTimeStamp());
    }

    /**
     * Sets up the MongoDB context for this connection
     *
     * @param services  the MongoSharedServices that manages this tenant
     * @param host      the hostname for the MongoDB tenant.
     *                  This host does not need to correspond to the TLS certificate for this service.
     * @param loadBalancerPort the TCP port used by the connection in the load balancer
     */
    public void initTenant(MongoSharedServices services, String host, int loadBalancerPort) {
        // Calling this a second time is an error; a null services value still counts as
        // initialized.
        if(tenant != null)
            throw new IllegalStateException("Can not initialize tenant twice");
        tenant = services;
        // A null services value means the SNI host matched no tenant. The connection is closed
        // with the host recorded as the close message.
        if(services == null) {
            closeReason = MongoAccessLog.CloseReason.HOST_NOT_FOUND;
            closeMsg = host;
            //No SNI match.
            close();
            return;
        }

        RateMonitor rateMonitor = services.getRateMonitor();
        MongoConnectionManager manager = services.getConnectionManager();

        InetSocketAddress addr = getEndPoint().getRemoteAddress();
        mctx = new MongoContext(services, stats);
        mctx.setClientInfo(addr.getHostString(), addr.getPort(), loadBalancerPort);

        long rate = rateMonitor.connect();
        long connections = rateMonitor.getConnections();
        if(LOG.isLoggable(Level.FINE)) {
            LOG.fine("New connection: rate is " + rate + " with total connections " + connections);
        }
        // The connection is not refused at once. It is only marked, and the first request gets an
        // error reply before output is shut down.
        if (connections > manager.getMaxTCPConnections()) {
            setRateLimited(MongoAccessLog.CloseReason.TOTAL_EXCEEDED);
        } else if (rate > manager.getMaxTCPConnectionRate()) {
            setRateLimited(MongoAccessLog.CloseReason.RATE_EXCEEDED);
        }
        factory.getAccessLog().open(host, loadBalancerPort, getRemoteAddress(getEndPoint()),
                (String) MongoConnectionFactory.ConnectionAttribute.AUTHORITY2.get(getEndPoint()));
    }

    private void setRateLimited(MongoAccessLog.CloseReason reason) {
        if(LOG.isLoggable(Level.FINE)) {
            LOG.fine("Rate limiting connection " + reason);
        }
        closeReason = reason;
        // A rate-limited connection keeps this short idle timeout, in milliseconds and 5000 by
        // default, so it is reclaimed quickly.
        getEndPoint().setIdleTimeout(PARTIAL_CLOSE_IDLE_TIMEOUT);
    }

    /**
     * SslHandshakeListener method called when the TLS handshake succeeds
     *
     * @param event The event containing information about the handshake
     */
    public void handshakeSucceeded(Event event) {
        String host = getSniName(event.getSSLEngine());
        MongoSharedServices services = null;
        if(LOG.isLoggable(Level.FINE)) {
            LOG.fine("Using SNI host " + host + " for connection " + getRemoteAddress(getEndPoint()));
        }
        services = factory.getTenants().getMongoTenant(host);
        EndPoint endPoint = getEndPoint();
        // The proxy endpoint, if any, sits beneath the TLS layer, so this unwraps to the raw
        // endpoint first. The port stays -1 when no proxy is present.
        if(endPoint instanceof SslConnection.DecryptedEndPoint) {
            endPoint = ((SslConnection.DecryptedEndPoint) endPoint).getSslConnection().getEndPoint();
        }
        int port = -1;
        if(endPoint instanceof ProxyConnectionFactory.ProxyEndPoint) {
            port = endPoint.getLocalAddress().getPort();
        }
        initTenant(services, host, port);
    }

    /**
     * Extracts the SNI host name from the TLS handshake if present.
     *
     * @param engine    the SSLEngine the TLS handshake is using
     * @return  the SNI host name or null if not present in the handshake
     */
    public static String getSniName(SSLEngine engine) {
        SSLSession session = engine.getSession();
        if (!(session instanceof ExtendedSSLSession))
            return null;
        ExtendedSSLSession extendedSession = (ExtendedSSLSession) session;
        List<SNIServerName> names = extendedSession.getRequestedServerNames();

        if (names == null || names.size() == 0)
            return null;
        SNIServerName result = null;

        for(SNIServerName n : names) {
            // Type 0 is the host_name SNI type. Other types are ignored, and only the first host
            // name is used.
            if(n.getType() == StandardConstants.SNI_HOST_NAME) {
                result = n;
                break;
            }
        }

        return result == null ? null : new String(result.getEncoded(), StandardCharsets.US_ASCII);
    }

    /**
     * SslHandshakeListener method called when the TLS handshake fails
     *
     * @param event     the Event containing information about the failed handshake
     * @param failure   the Throwable describing the error
     */
    public void handshakeFailed(Event event, Throwable failure) {
        if(LOG.isLoggable(Level.FINE)) {
            LOG.fine("TLS handshake failed ");
            LOG.fine(MongoServer.renderException(failure));
        }
        // Only the reason is recorded here; onClose writes it to the access log.
        closeReason = MongoAccessLog.CloseReason.FAILURE;
        closeMsg = "TLS handshake failed : " + failure.getMessage();
    }

    /**
     * Called when Jetty has started the connection
     */
    public void onOpen() {
        super.onOpen();
        fillInterested();
    }

    /**
     * called when jetty has closed the connection
     */
    public void onClose() {
        onClose(null);
    }

    /**
     * called when jetty has closed the connection
     *
     * @param cause     a Throwable possibly describing why the close occured.
     */
    public void onClose(Throwable cause) {
        releaseInputBuffer();
        String host = null;
        // Without a tenant the rate monitor never counted a connect, so there is no disconnect to
        // count and the host is logged as null.
        if(tenant != null) {
            tenant.getRateMonitor().disconnect();
            host = tenant.getConnectionManager().getHost();
        }


        // An explicit reason set earlier wins over the close cause.
        if(cause != null && closeReason == null) {
            closeReason = MongoAccessLog.CloseReason.FAILURE;
            closeMsg = cause.getMessage();
        }

        factory.getAccessLog().close(host, getRemoteAddress(getEndPoint()),
                (String) MongoConnectionFactory.ConnectionAttribute.AUTHORITY2.get(getEndPoint()),
                closeReason, closeMsg);
        super.onClose();
    }

    /**
     * Determines if a request on the connection is currently in progress
     *
     * @return true if the connection is currently processing a request
     */
    public synchronized boolean isActive() {
        // Buffered but unprocessed input also counts as activity, so shutdown does not drop a
        // partially received request.
        return inputBuffer != null || active > 0;
    }

    /**
     * Increments the active request count on the connection
     */
    public synchronized void setActive() {
        active++;
    }

    /**
     * Decrements the active request count on the connection
     */
    public synchronized void setInactive() {
        active--;
    }

    /**
     * Called when a read either times out or fails
     * @param timeout   a Throwable describing the error
     * @return true to signal that the endpoint must be closed, false to keep the endpoint open
     */
    protected boolean onReadTimeout(Throwable timeout) {
        closeReason = MongoAccessLog.CloseReason.READ_TIMEOUT;
        return true;
    }

    @Override
    public boolean onIdleExpired() {
        closeReason = MongoAccessLog.CloseReason.IDLE;
        return true;
    }

    /**
     * Called when the MongoDB protocol has been successfully negotiated
     * @param buffer the ByteBuffer containing the data read from the network during the protocol negotiation
     */
    public void onUpgradeTo(ByteBuffer buffer) {
        if(LOG.isLoggable(Level.FINE)) {
            LOG.fine("Upgrading to MongoConnection" + buffer);
        }
        // The bytes read during negotiation seed the input buffer; they are appended as buffered
        // data so the next fill adds after them.
        inputBuffer = newBuffer(getInputBufferSize());
        BufferUtil.append(inputBuffer, buffer);
    }

    /**
     * Called by Jetty when the selector says the socket is readable
     */
    public void onFillable() {
        EndPoint endPoint = getEndPoint();

        // Reads continue until fill returns 0 or the endpoint closes. processBuffer may hand the
        // input buffer back to the pool, so it is reacquired at the top of each pass.
        while (endPoint.isOpen()) {
            if (inputBuffer == null)
                inputBuffer = newBuffer(getInputBufferSize());

            final int n;
            try {
                n = endPoint.fill(inputBuffer);
                // A negative fill means the client half-closed. Output is shut down too so the
                // connection finishes closing.
                if (n < 0) {
                    releaseInputBuffer();
                    getEndPoint().shutdownOutput();
                    closeReason = MongoAccessLog.CloseReason.INPUT_SHUTDOWN;
                    return;
                }
                stats.bytesReceived(n);
                processBuffer();
            } catch (Throwable e) {
                closeMsg = exceptionToCloseMessage(e);
                closeReason = MongoAccessLog.CloseReason.FAILURE;
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Read failure: " + endPoint + "\n" + MongoServer.renderException(e));
                }
                //No way to signal error to the client?
                close();
                return;
            }

            if (n == 0) {
                // After a partial fill the buffer is kept so the partial message is preserved;
                // only a buffer with nothing left is released.
                if (inputBuffer != null && inputBuffer.remaining() == 0)
                    releaseInputBuffer();
                fillInterested();
                return;
            }
        }
    }

    /**
     * Generate a close message
     *
     * @param e     the exception
     */
    private String exceptionToCloseMessage(Throwable e) {
        return e.getClass().getName() + " : " + e.getMessage();
    }

    /**
     * Process buffered requests
     *
     * @throws IOException
     */
    private void processBuffer() throws IOException {
        while (inputBuffer != null) {
            if (messageLength == -1) {//no message
                // Four bytes or fewer cannot hold a length plus any body, so parsing waits for
                // more data.
                if (inputBuffer.limit() <= 4) {//not enough data to start
                    return;
                }
                //read the length of the message from the head of the buffer and do not mutate the buffer position
                messageLength = inputBuffer.getInt(0);

                // A length under 4 cannot even cover its own prefix. Raising here sends the read
                // loop to close the connection.
                if (messageLength < 4) {
                    throw new IOException("Message size of " + messageLength + " is invalid.");
                }

                long opLimit = factory.getConfiguration().getOpLimit();
                // An op limit of zero or less disables the size cap.
                if (opLimit > 0 && messageLength > opLimit) {
                    throw new IOException("Message size of " + messageLength + " exceeds maximum length.");
                }
            }

            // A header longer than the current buffer forces a larger pooled buffer; the bytes
            // already read are copied in and the limit is set to the old position, so the limit
            // again marks the end of buffered data.
            if (messageLength > inputBuffer.capacity()) {//buffer is too small
                ByteBuffer oldBuffer = inputBuffer;

                inputBuffer = newBuffer(messageLength);

                inputBuffer.limit(messageLength);
                inputBuffer.position(0);
                BufferUtil.put(oldBuffer, inputBuffer);

                inputBuffer.position(0);
                inputBuffer.limit(oldBuffer.position());

                releaseBuffer(oldBuffer);
            }

            if (messageLength > inputBuffer.limit()) {//not enough data
                return;
            }

            // The parser sees only this message: the limit is cut to messageLength and restored
            // afterwards, so any pipelined bytes after it survive. For example, 150 bytes buffered
            // with a 100-byte message keeps 50 bytes that are compacted to the front.
            int size = inputBuffer.limit();
            inputBuffer.limit(messageLength);
            inputBuffer.position(4);//message length already read, skip it

            MongoOp op;
            try {
                op = OP_FACTORY.get().readOperation(inputBuffer);
            } catch (RuntimeException e) {
                if (mctx != null && mctx.protocolViolation()) {
                    logBadOp(e);
                }
                throw e;
            }
            inputBuffer.limit(size);//resume prev state

            // A fully consumed buffer goes back to the pool so idle connections hold no input
            // buffer; otherwise the leftover bytes move to the start for the next header.
            if (inputBuffer.limit() == inputBuffer.position())
                releaseInputBuffer();
            else
                BufferUtil.compact(inputBuffer);

            stats.request(messageLength);

            // Resetting to -1 must happen before process, because a later pass reads a fresh
            // header from offset 0.
            messageLength = -1;

            // A false return means the connection is closing or the reply was null, so buffered
            // requests are left unprocessed.
            if (!process(op))
                break;
        }
    }

    /**
     * This may be a bit aggressive but if we see a bad request on a MongoDB connection
     * the client may be fuzzing us
     *
     * @param e the runtime exception thrown when trying to read the request
     */
    private void logBadOp(RuntimeException e) {
        StringBuilder builder = new StringBuilder();
        builder.append("PROTOCOL VIOLATION ");
        builder.append(mctx.getConnectionManager().getHost());
        builder.append(" ");
        //if the remote address is spoofable they can set anyone up for failure
        builder.append(mctx.getClientAddress());
        // The buffer is reread from offset 0 to log the header ints, which are length, request id,
        // response-to and opcode.
        inputBuffer.position(0);
        builder.append(" [");
        builder.append(inputBuffer.getInt()).append(" ");
        //try to parse as an OP_QUERY and grab the rest of the fields
        if (inputBuffer.limit() >= 4 * 4) {//need the 4 int fields of the header
            builder.append(inputBuffer.getInt()).append(" ");
            builder.append(inputBuffer.getInt()).append(" ");
            builder.append(inputBuffer.getInt()).append(" ");
        }
        builder.append("]\n");
        builder.append(MongoServer.renderException(e));

        LOG.severe(builder.toString());
    }

    /**
     * @param size the desired minimum size of the buffer
     * @return a ByteBuffer from the pool sized at least to size bytes
     */
    private ByteBuffer newBuffer(int size) {
        // Pooled buffers are switched to little-endian for the wire format and set back to
        // big-endian on release, so other pool users see the default order.
        ByteBuffer result = bufferPool.acquire(size, false);
        result.order(ByteOrder.LITTLE_ENDIAN);
        return result;
    }

    /**
     * Sets oldBuffer back in the pool if not null
     *
     * @param oldBuffer a ByteBuffer to return to the pool
     */
    private void releaseBuffer(ByteBuffer oldBuffer) {
        if (oldBuffer != null) {
            oldBuffer.order(ByteOrder.BIG_ENDIAN);
            bufferPool.release(oldBuffer);
        }
    }

    private void releaseInputBuffer() {
        ByteBuffer buffer = inputBuffer;
        inputBuffer = null;
        if (buffer != null)
            releaseBuffer(buffer);
    }

    private void releaseOutputBuffer() {
        ByteBuffer buffer = outputBuffer;
        outputBuffer = null;
        if (buffer != null)
            releaseBuffer(buffer);
    }

    /**
     * Processes a MongoOp and remotely transmits the result. Returns false if
     * there is a problem and this connection should be dropped.
     *
     * @param op    the operation to process
     * @return  true if the next operation should be processed, false if the connection is to be dropped.
     */
    private boolean process(MongoOp op) {
        MongoOp reply = null;
        if(mctx == null) {
            closeReason = MongoAccessLog.CloseReason.HOST_NOT_FOUND;
            close();
            return false;
        }
        // A non-null closeReason here means a rate limit was set in initTenant. The first request
        // gets an error reply, then output is shut down while the shorter idle timeout closes the
        // rest.
        if(closeReason != null) { //rate limited connection
            if(closeReason == MongoAccessLog.CloseReason.TOTAL_EXCEEDED) {
                writeOp(mctx.getConnectTotalExceeded(op.getRequestID()));
            } else if(closeReason == MongoAccessLog.CloseReason.RATE_EXCEEDED) {
                writeOp(mctx.getConnectRateExceeded(op.getRequestID()));
            }
            getEndPoint().shutdownOutput();
            return true;
        }
        // Stopping is sampled once so execute and the shutdown check see the same state.
        boolean stopping = isStopping();
        try {
            // The active count rises before execute and falls in succeeded or failed once the
            // write completes, or here when there is no reply. That is why isActive stays true
            // while a response is still being written.
            setActive();
            if(WIRE_LOG.isLoggable(Level.FINE)) {
                WIRE_LOG.fine("REQUEST> \n" + opToString(op));

            }
            reply = mctx.execute(op, stopping);
        } catch (Throwable e) {
            LOG.severe(MongoServer.renderException(e));
            closeMsg = exceptionToCloseMessage(e);
            closeReason = MongoAccessLog.CloseReason.FAILURE;
            close();
            return false;
        } finally {
            // The op is reset in finally so the thread-local factory can reuse it even when
            // execute throws.
            op.reset();
        }
        // With no reply the counter is released at once, and during shutdown the shutdown hook is
        // re-checked since this request may have been the last.
        if (reply == null) {
            setInactive();
            if (stopping)
                factory.getShutdown().check();
            return false;
        }
        int size = reply.size();
        stats.response(size);
        try {
            if(WIRE_LOG.isLoggable(Level.FINE)) {
                WIRE_LOG.fine("RESPONSE> \n" + opToString(reply));
            }
            writeOp(reply);
        } finally {
            reply.reset();
        }
        MongoSodaException e = mctx.getLastError();
        // After this error the reply is still sent, then output is shut down so the client
        // reconnects.
        if(e != null && e.getMongoErrorCode() == MongoMessage.RR_DATABASE_CHANGED.getKey() ) {
            closeReason = MongoAccessLog.CloseReason.DATABASE_CHANGED;
            //Shut down the output side of the socket
            getEndPoint().shutdownOutput();
        }

        return true;
    }

    private String opToString(MongoOp op) {
        try {
            return op.toString();
        } catch(Exception e) {
            return "BAD OP: " + e.getMessage();
        }
    }

    /**
     * The outputBuffer field holds one write at a time; succeeded or failed returns it to the
     * pool. This connection is itself the write callback.
     */
    private void writeOp(MongoOp op) {
        outputBuffer = newBuffer(op.size());
        outputBuffer.position(0);

        outputBuffer.limit(op.size());
        op.serialize(outputBuffer);

        outputBuffer.position(0);
        getEndPoint().write(this, outputBuffer);
    }

    private boolean isStopping() {
        return !factory.getShutdown().running();
    }

    public MongoContext getMongoContext() {
        return mctx;
    }

    public InetAddress getServerAddress() {
        return getEndPoint().getLocalAddress().getAddress();
    }

    @Override
    public InvocationType getInvocationType() {
        return InvocationType.BLOCKING;
    }

    @Override
    public void failed(Throwable x) {
        releaseOutputBuffer();
        closeReason = MongoAccessLog.CloseReason.FAILURE;
        closeMsg = x.getClass().getName() + " " + x.getMessage();
        LOG.severe(MongoServer.renderException(x));
        setInactive();
        if(isStopping())
            factory.getShutdown().check();
        close();
    }

    @Override
    public void succeeded() {
        releaseOutputBuffer();
        setInactive();
        // Output is shut down during shutdown only once no request is in flight and no input is
        // buffered.
        if(isStopping() && !isActive()) {
            factory.getShutdown().check();
            getEndPoint().shutdownOutput();
        }
        Callback.super.succeeded();
    }

    /**
     * Creates a string representation of the client address
     *
     * @param endPoint  the EndPoint to stringify
     * @return the stringized client address
     */
    public static String getRemoteAddress(EndPoint endPoint) {
        if(endPoint == null)
            return null;
        InetSocketAddress iAddr = endPoint.getRemoteAddress();
        if(iAddr == null)
            return null;
        return iAddr.getHostString() + ":" + iAddr.getPort();
    }

    /**
     * Gets live statistics about this connection
     *
     * @return the live statistics about this connection
     */
    public MongoStats getStats() {
        return stats;
    }

    public static MongoConnection unwrapConnection(EndPoint endPoint) {
        Connection con = endPoint.getConnection();
        // This walks down through TLS layers to reach the MongoConnection. It returns null if some
        // other connection type is found.
        while(!(con instanceof MongoConnection)) {
            if(! (con instanceof SslConnection)) {
                return null;
            }
            SslConnection sslCon = (SslConnection) con;
            SslConnection.DecryptedEndPoint ep = sslCon.getDecryptedEndPoint();
            con = ep.getConnection();
        }
        return (MongoConnection) con;
    }
}
