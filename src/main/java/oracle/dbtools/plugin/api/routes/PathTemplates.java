package oracle.dbtools.plugin.api.routes;

import javax.servlet.http.HttpServletRequest;

/** Tells which path template a request was dispatched on. */
public interface PathTemplates {

    /**
     * Its name() is the name of the PathTemplate in the servlet's Dispatches that matched.
     */
    PathTemplateMatch matchedTemplate(HttpServletRequest request);
}
