package oracle.dbtools.http.servlet;

import javax.servlet.http.HttpServlet;

/** Base of the servlets picked by their {@link #canDispatch} score. */
public abstract class DispatchableServletBase extends HttpServlet implements DispatchableServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Accepts the dependencies so the dispatcher can inject them, but keeps nothing.
     */
    protected DispatchableServletBase(DispatchableServletDependencies deps) {
    }
}
