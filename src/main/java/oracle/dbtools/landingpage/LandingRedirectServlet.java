/*
 * Claims GET requests for the context root when the configured default page is "landing", and
 * answers them with a redirect to the landing page under the request URI. canDispatch picks out
 * these requests, and doGet then sends the redirect.
 */
package oracle.dbtools.landingpage;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.dispatch.PriorityDispatchScore;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletBase;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.util.ServletContextUtil;

/**
 * Handle requests to the context root.
 *
 */
@Provides(DispatchableServlet.class)
public class LandingRedirectServlet extends DispatchableServletBase {

    private static final long serialVersionUID = 2980429713786816799L;
    private final String defaultPage;
    private static final String LANDING_PAGE_PROPERTY_VALUE = "landing";

    @Inject
    LandingRedirectServlet(DispatchableServletDependencies deps, Configuration conf) {
        super(deps);
        // When misc.defaultPage is unset it falls back to "landing", so the redirect is on by
        // default.
        defaultPage = conf.get("misc.defaultPage", "landing");
    }

    @Override
    public DispatchScore canDispatch(ServletRequest request) {
        if (request instanceof HttpServletRequest && LANDING_PAGE_PROPERTY_VALUE.equals(defaultPage)) {
            HttpServletRequest httpRequest = (HttpServletRequest)request;
            if (HttpMethod.GET.equals(HttpMethod.method(httpRequest))) {
                final String pathInfo = httpRequest.getPathInfo();
                // A null pathInfo never passes the next check, because equalsIgnoreCase(null)
                // returns false, so only a pathInfo of "/" reaches a match.
                if (null == pathInfo || "/".equals(pathInfo)) {
                    String path = httpRequest.getRequestURI();
                    path = path.substring(httpRequest.getContextPath().length());
                    // The URI with the context path stripped must equal pathInfo; for example,
                    // context "/ords" and URI "/ords/" leave "/", which matches pathInfo "/".
                    if (path.equalsIgnoreCase(pathInfo)) {
                        // The highest possible priority for a built-in resource lets this servlet
                        // win the root request over other candidates.
                        return new PriorityDispatchScore(DispatchableResourceType.BUILT_IN_RESOURCE, Integer.MAX_VALUE);
                    }
                }
            }
        }
        return DispatchScore.CANNOT_DISPATCH;
    }


    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String path = req.getRequestURI();
        path = path.substring(req.getContextPath().length());
        String[] parts = path.split("/");
        Boolean isSchemaLess = ServletContextUtil.isSchemaLess(req);
        Boolean isRootRequest = parts.length == 0;

        if (isRootRequest && LANDING_PAGE_PROPERTY_VALUE.equals(defaultPage) && isSchemaLess) {
        }

        // For URI "/ords/" the redirect target is "/ords/_/landing"; the trailing slash checked in
        // canDispatch supplies the separator.
        resp.sendRedirect(req.getRequestURI() + ORDSLandingServlet.LANDING_PAGE_URI);
    }
}
