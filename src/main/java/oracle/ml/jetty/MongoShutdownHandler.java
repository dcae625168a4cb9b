package oracle.ml.jetty;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.ml.ShutdownHandler;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.component.Graceful;

/**
 * Graceful shutdown for Jetty versions without the lifecycle listener (Jetty 9.4 uses
 * MongoShutdownHandler9). shutdown() stops new requests; the returned future completes once no
 * Mongo connection has a request in progress, checked whenever a request ends.
 */
public class MongoShutdownHandler extends AbstractHandler implements Graceful, ShutdownHandler {
    private final MongoConnectionFactory factory;
    /**
     * Null until shutdown() is first called. It is volatile so that check(), called on request
     * threads, sees the future that shutdown() set.
     */
    private volatile CompletableFuture<Void> stopping = null;

    public MongoShutdownHandler(MongoConnectionFactory factory) {
        this.factory = factory;
    }

    public CompletableFuture<Void> shutdown() {
        // Repeated calls keep and return the same future.
        if (stopping == null) {
            stopping = new CompletableFuture<>();
        }
        // Checked once right away, so a server with no active request completes at once instead of
        // waiting for some request to end.
        check();
        return stopping;
    }

    public boolean isShutdown() {
        return stopping != null && stopping.isDone();
    }

    @Override
    public boolean running() {
        // Turns false as soon as shutdown starts, before the future completes.
        return stopping == null;
    }

    @Override
    public void check() {
        // Read once into a local so the null test and complete() act on the same future.
        CompletableFuture<Void> future = stopping;
        if (future == null || future.isDone()) {
            return;
        }
        for (EndPoint ep : factory.getServerConnector().getConnectedEndPoints()) {
            MongoConnection mcon = MongoConnection.unwrapConnection(ep);
            // A single active connection keeps the future open. A later check, made when a request
            // ends, has to complete it.
            if (mcon != null && mcon.isActive()) {
                return;
            }
        }
        future.complete(null);
    }

    // Requests are not handled by this handler
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    }
}
