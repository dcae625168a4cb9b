/*
 * Abstract HttpServlet base for plug-in servlets; it adds only a serialVersionUID.
 */
package oracle.dbtools.plugin.api.servlet;

import javax.servlet.http.HttpServlet;

/** Base of plug-in servlets. */
public abstract class HttpServletBase extends HttpServlet {

    private static final long serialVersionUID = 1L;
}
