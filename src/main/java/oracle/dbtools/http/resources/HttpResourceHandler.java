/*
 * Turns a request path into a resource name by cutting everything up to and including
 * "/basePath/". It streams that resource to the response, with the content type the servlet
 * context gives for the name.
 */
package oracle.dbtools.http.resources;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.http.errors.NotFoundException;

/**
 * Serves the resource named by the path after "/basePath/" with the content type of its extension;
 * throws {@link NotFoundException} if there is none.
 */
public class HttpResourceHandler {

    private final ResourcesContainer resources;
    private final String prefix;

    HttpResourceHandler(ResourcesContainer resources, String basePath) {
        this.resources = resources;
        this.prefix = "/" + basePath + "/";
    }

    public void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo();
        // The prefix may sit anywhere in the path, so a leading segment is allowed: with base
        // "static", "/alias/static/css/a.css" gives "css/a.css"; no prefix, or nothing after it,
        // gives an empty name and so a 404.
        int at = path.indexOf(prefix);
        String name = at < 0 ? "" : path.substring(at + prefix.length());
        InputStream in = name.isEmpty() ? null : resources.open(name);
        if (in == null) {
            throw new NotFoundException();
        }
        try (in) {
            // The content type is set before any body bytes are written, while the response can
            // still take it.
            resp.setContentType(req.getServletContext().getMimeType(name));
            in.transferTo(resp.getOutputStream());
        }
    }
}
