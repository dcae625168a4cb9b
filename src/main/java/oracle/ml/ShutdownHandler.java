/*
 * Contract for reporting whether a component is running or shut down, plus a check call.
 */
package oracle.ml;

public interface ShutdownHandler {
    boolean running();
    boolean isShutdown();
    void check();
}
