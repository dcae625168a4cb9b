package oracle.dbtools.landingpage;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.locale.Localization;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.tash.TashResources;
import oracle.dbtools.common.tash.TashTemplate;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.resources.HttpResourceHandler;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMappingBase;
import oracle.dbtools.url.mapping.util.ServletContextUtil;

/**
 * Generate ORDS landing page for requests at the context root.
 *
 */
@Provides
@Dispatches({@PathTemplate(name="resources", value="/_/landing/:resourcePath*"),
        @PathTemplate(name="index", value="/_/landing")})
public class ORDSLandingServlet extends HttpServletBase {

    private final HttpResourceHandler httpResources;
    private final Log log;
    private final Connection conn;
    private final Boolean sdwEnabled;
    private final Boolean restSqlEnabled;
    private final String plsqlGatewayMode;
    private final ResourcesContainer resources;
    private final IOStreams streams;
    private final PathTemplates pathTemplates;
    private final Configuration conf;

    private static final String TEMPLATE_FILENAME = "index.html";

    private final static String DISABLED_CARD_CLASS = "card--disabled";
    private final static String CDB_CARD_CLASS = "card--cdb";

    // Disabled Features
    private final static String SDW_CLASS_PLACEHOLDER = "{{SdwCardClass}}";
    // OAuth is not feature that can be disabled so it will always show as enabled
    private final static String OAUTH_CLASS_PLACEHOLDER = "{{OauthCardClass}}";
    private final static String APEX_CLASS_PLACEHOLDER = "{{ApexCardClass}}";
    private final static String IS_CDB_PLACEHOLDER = "{{isCDB}}";
    // Disabled Features End


    // Constant Strings
    private final static String PLSQL_GATEWAY_MODE_DISABLED = "disabled";
    private final static String PLSQL_GATEWAY_MODE_PROXIED = "proxied";
    private final static String PLSQL_GATEWAY_MODE_DIRECT = "direct";
    // Shared with LandingRedirectServlet to build its redirect target, and used to derive the
    // sign-in path; keep it in step with the "/_/landing" path templates.
    public static final String LANDING_PAGE_URI = "_/landing";

    private static final long serialVersionUID = -7142876878758842456L;

    @Inject
    ORDSLandingServlet(Log log, PathTemplates pathTemplates,
                       IOStreams streams,  ClassLoaderResources classLoaderResources,
                       @Named("feature.sdw") Boolean sdwEnabled, @Named("restEnabledSql.active") Boolean restSQLEnabled,
                       Configuration conf, HttpResources httpResources, @Optional
                       Connection conn, @Optional @Named("db.serviceNameSuffix") String suffix) {

        this.log = log;
        this.conn = conn;
        this.pathTemplates = pathTemplates;
        this.streams = streams;
        this.conf = conf;
        // Unboxing throws if either named boolean is not provided, so both must always be bound.
        this.sdwEnabled = sdwEnabled.booleanValue();
        this.restSqlEnabled = restSQLEnabled.booleanValue();
        // May be null; serveLandingPage treats null the same as "disabled".
        this.plsqlGatewayMode = this.conf.get("plsql.gateway.mode");

        // The resources to serve.
        this.resources = ResourcesContainer.builder(classLoaderResources).base("landing-page/").build();
        // Static assets under "landing-page/" on the class path are served below "_/landing".
        this.httpResources = httpResources.serve(resources).basePath("_/landing").build();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        PathTemplateMatch match = pathTemplates.matchedTemplate(req);

        // Without a connection, or if the check fails, the page is rendered as if the database
        // were a container database.
        boolean isCdb;
        try {
            if(conn != null) {
                isCdb = ServletContextUtil.isCDB(conn);
            }
            else {
                isCdb = true;
            }
        }
        catch (SQLException e) {
            isCdb = true;
        }

        // "index" is the bare "/_/landing" path; every other match is a static resource.
        switch (match.name()) {
            case "index":
                // Only redirect to "sign-in" if this is a node based mapping and only once
                if (isNodeMapping(req) && !"true".equalsIgnoreCase(req.getParameter("redirect"))) {
                    try {
                        String signInPath = req.getRequestURI().replace(LANDING_PAGE_URI ,"sign-in");
                        // Contacts this server on its local address and port instead of the host
                        // the client used, so a proxy in front is bypassed.
                        URL url = new URL(req.getScheme(), req.getLocalAddr(), req.getLocalPort(), signInPath);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        // Only the request side effect matters; the response message is read to
                        // make the call complete and is then discarded.
                        connection.getResponseMessage();
                        connection.disconnect();
                        // Any failure in the sign-in request skips the redirect and falls through
                        // to the normal checks.
                        resp.sendRedirect(req.getRequestURI() + "?redirect=true");
                        return;
                    } catch (Exception ignored) {
                        // ignored
                    }
                }

                // Landing page is only for schemaless not schema (only db)
                if (!ServletContextUtil.isSchemaLess(req)) {
                    throw new NotFoundException();
                }
                serveLandingPage(req, resp, isCdb);
                break;
            default:
                resource(req, resp);
                break;
        }
    }


    String getContextPath(HttpServletRequest request) {
        return (request.getContextPath());
    }

    /**
     * Create the landing page html from the index.html template, filling in
     * the card class and CDB placeholders.
     *
     * @param req The http servlet request.
     * @param resp The http servlet response.
     * @param isCdb Whether the database is a container database.
     * @throws IOException
     */
    private void serveLandingPage(HttpServletRequest req, HttpServletResponse resp, Boolean isCdb) throws IOException {

        TashResources templates = new TashResources(log, Localization.choose(req).resources(this.resources));

        TashTemplate landingPage = getLandingPageTemplate(templates, req);

        // For a container database the enabled cards carry CDB_CARD_CLASS; otherwise enabled cards
        // get no extra class.
        String replacementClass = isCdb ? CDB_CARD_CLASS : "";

        // Build up string for Response
        String html = landingPage.toString();

        if(isCdb) {
            html = html.replace(IS_CDB_PLACEHOLDER, "true");
        }
        else {
            html = html.replace(IS_CDB_PLACEHOLDER, "false");
        }

        // OAuth is not feature that can be disabled so it will always show as enabled
        html = html.replace(OAUTH_CLASS_PLACEHOLDER, replacementClass);

        // The SDW card needs both features; if either is off it is shown as disabled.
        if(sdwEnabled && restSqlEnabled) {
            html = html.replace(SDW_CLASS_PLACEHOLDER, replacementClass);
        }
        else {
            html = html.replace(SDW_CLASS_PLACEHOLDER, DISABLED_CARD_CLASS);
        }

        // Any mode other than null, "disabled", "proxied" or "direct" leaves the APEX placeholder
        // in the page unreplaced.
        if(plsqlGatewayMode == null || PLSQL_GATEWAY_MODE_DISABLED.equals(plsqlGatewayMode)) {
            html = html.replace(APEX_CLASS_PLACEHOLDER, DISABLED_CARD_CLASS);
        }
        else if (PLSQL_GATEWAY_MODE_PROXIED.equals(plsqlGatewayMode) || PLSQL_GATEWAY_MODE_DIRECT.equals(plsqlGatewayMode)) {
            html = html.replace(APEX_CLASS_PLACEHOLDER, replacementClass);
        }

        // Write back response
        StringReader text = new StringReader(html);
        resp.setContentType("text/html");
        streams.copy(text, resp.getWriter());
        // Flushing commits the response, so headers cannot be changed after this point.
        resp.flushBuffer();

    }

    /**
     * Return the {@link TashTemplate} to use for landing page.
     *
     * @param resources The template resources.
     * @param req The http servlet request.
     * @return The template to use.
     * @throws IOException
     */
    private TashTemplate getLandingPageTemplate(TashResources resources, HttpServletRequest req) throws IOException {

        return resources.template(TEMPLATE_FILENAME);
    }

    private Boolean isNodeMapping(HttpServletRequest request) {
        URLMapping urlMapping = ServletRequests.getInstance().services(request).acquire(URLMapping.class);

        // A missing mapping, or any mapping that is not database based, counts as node based.
        if (urlMapping == null || !(urlMapping instanceof DatabaseURLMappingBase)) {
            return true;
        }

        return false;
    }

    /**
     * Serve the static landing page resources.
     *
     * @param req The http servlet request.
     * @param resp The http servlet response.
     * @throws ServletException
     * @throws IOException
     */
    private void resource(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        httpResources.service(req, resp);
    }
}
