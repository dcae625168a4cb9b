/*
 * Tracks server shutdown without handling any requests, and hands the actual stopping to a timed
 * function given at construction. shutdown() returns a Future, and the shutdown itself runs only
 * when that Future's timed get is called. That call moves a shared state from running to stopping
 * to stopped, and running(), isDone() and isShutdown() read that state. The untimed get throws, so
 * callers must use the timed form.
 */
package oracle.ml.jetty9;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiFunction;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.ml.ShutdownHandler;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.component.Graceful;

public class MongoShutdownHandler9 extends AbstractHandler implements Graceful, ShutdownHandler {
    private static final int STATE_RUNNING = 0;
    private static final int STATE_STOPPING = 1;
    private static final int STATE_STOPPED = 2;

    /**
     * Volatile so that state set by the thread calling get is seen by threads calling running() or
     * isShutdown().
     */
    private volatile int state = STATE_RUNNING;
    /**
     * Called with the timeout and unit passed to Shutdown.get; its result is ignored.
     */
    BiFunction <Long, TimeUnit, Void> timedshutdown;

    /**
     * Every instance shares the outer state, so isDone is true once any instance's timed get
     * finishes.
     */
    public class Shutdown implements Future<Void> {

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return (state == STATE_STOPPED);
        }

        @Override
        public Void get() throws InterruptedException, ExecutionException {
            // Throws without starting shutdown.
            throw new UnsupportedOperationException();
        }

        @Override
        public Void get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            // If the function throws, the state stays at stopping, so running() returns false
            // while isShutdown() also stays false.
            state = STATE_STOPPING;
            timedshutdown.apply(timeout, unit);
            state = STATE_STOPPED;
            return null;
        }
    }

    public MongoShutdownHandler9(BiFunction<Long, TimeUnit, Void> shutdownFunction) {
        timedshutdown = shutdownFunction;
    }

    @Override
    public boolean running() {
        return (state == STATE_RUNNING);
    }

    @Override
    public void check() {

    }

    public Future<Void> shutdown() {
        // Creating the Future starts nothing.
        return (new Shutdown());
    }

    public boolean isShutdown() {
        return (state == STATE_STOPPED);
    }

    // Requests are not handled by this handler
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        return;
    }


}
