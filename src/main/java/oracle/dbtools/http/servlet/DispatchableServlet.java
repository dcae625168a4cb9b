package oracle.dbtools.http.servlet;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;

import oracle.dbtools.dispatch.DispatchScore;

/** A servlet that tells the dispatcher how strongly it claims each request. */
public interface DispatchableServlet extends Servlet {

    /**
     * Return CANNOT_DISPATCH to decline, not null, because the dispatcher calls beats on the
     * result.
     */
    DispatchScore canDispatch(ServletRequest request);
}
