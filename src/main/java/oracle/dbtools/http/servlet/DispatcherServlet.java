package oracle.dbtools.http.servlet;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Parameter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.http.dispatch.PriorityDispatchScore;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.landingpage.LandingRedirectServlet;
import oracle.dbtools.landingpage.ORDSLandingServlet;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.url.mapping.util.ServletContextUtil;

/**
 * The landing page's host, mapped at "/*": builds the plug-in servlets through their {@code @Inject}
 * constructors and hands each request to the one that claims it best, answering
 * {@link NotFoundException} and unclaimed requests with 404. Dispatchable servlets are built once and
 * claim by {@code canDispatch}; {@code @Dispatches} servlets claim by path template, also below one
 * leading segment (a schema alias), and are built per request with their own connection from the
 * database, closed after the request.
 */
public class DispatcherServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    /**
     * Request attribute key under which the matched template is published; the PathTemplates
     * binding reads the same key back.
     */
    private static final String MATCH = PathTemplateMatch.class.getName();

    private final Configuration conf;
    private final transient DataSource database;
    private final Map<Class<?>, Object> bindings = new HashMap<>();
    private final List<DispatchableServlet> dispatchables = new ArrayList<>();
    private final List<Route> routes = new ArrayList<>();

    /**
     * A compiled path template whose literal-segment count serves as its priority, so more
     * specific templates outrank looser ones.
     */
    private record Route(Class<?> type, PathTemplate template, Pattern pattern, int literals) {
    }

    /**
     * @param settings the server's settings: "misc.defaultPage", "plsql.gateway.mode", "feature.sdw",
     *                 "restEnabledSql.active", "db.serviceNameSuffix"
     * @param database the database the pages look at, or null for none
     */
    public DispatcherServlet(Map<?, ?> settings, DataSource database) {
        // Each lookup reads the live map, so a missing key and a null value both count as unset;
        // other values are turned into strings.
        this.conf = key -> settings.get(key) == null ? null : settings.get(key).toString();
        this.database = database;
        bindings.put(Configuration.class, conf);
        bindings.put(DispatchableServletDependencies.class, new DispatchableServletDependencies());
        bindings.put(Log.class, new Log() { });
        // Reads the attribute that service sets before handing a request to a route, so it gives
        // null for requests served any other way.
        bindings.put(PathTemplates.class, (PathTemplates) req -> (PathTemplateMatch) req.getAttribute(MATCH));
        bindings.put(IOStreams.class, (IOStreams) Reader::transferTo);
        bindings.put(ClassLoaderResources.class, new ClassLoaderResources(ORDSLandingServlet.class.getClassLoader()));
        bindings.put(HttpResources.class, new HttpResources());
        for (Class<?> type : List.of(LandingRedirectServlet.class, ORDSLandingServlet.class)) {
            Dispatches dispatches = type.getAnnotation(Dispatches.class);
            if (dispatches == null) {
                // A class without @Dispatches is built here, once and with no connection, and must
                // implement DispatchableServlet.
                dispatchables.add((DispatchableServlet) create(type, null));
                continue;
            }
            for (PathTemplate template : dispatches.value()) {
                // The optional group captures one leading segment as the schema alias; group 1 is
                // null when the path has no such segment.
                StringBuilder regex = new StringBuilder("(?:/([^/]+))?");
                int literals = 0;
                // substring(1) drops the template's leading "/" before splitting; e.g.
                // "/ords/:rest*" becomes the optional alias group, then a quoted "/ords", then
                // "/.+", with one literal.
                for (String segment : template.value().substring(1).split("/")) {
                    if (segment.startsWith(":")) {
                        // ":name*" matches the rest of the path, slashes included; plain ":name"
                        // matches one segment.
                        regex.append(segment.endsWith("*") ? "/.+" : "/[^/]+");
                    } else {
                        regex.append('/').append(Pattern.quote(segment));
                        literals++;
                    }
                }
                routes.add(new Route(type, template, Pattern.compile(regex.toString()), literals));
            }
        }
    }

    /** A context at "/" with this servlet mapped at "/*", for a Jetty server's handler. */
    public ServletContextHandler handler() {
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        context.addServlet(new ServletHolder(this), "/*");
        return context;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Starting from CANNOT_DISPATCH, a servlet is picked only if it claims the request; on
        // equal scores the earlier servlet stays, since beats needs a strictly higher score.
        DispatchScore best = DispatchScore.CANNOT_DISPATCH;
        Servlet target = null;
        for (DispatchableServlet servlet : dispatchables) {
            DispatchScore score = servlet.canDispatch(req);
            if (score.beats(best)) {
                best = score;
                target = servlet;
            }
        }
        Route route = null;
        Matcher match = null;
        for (Route r : routes) {
            Matcher m = r.pattern().matcher(req.getPathInfo());
            // A route's priority is its literal count, so it must beat the best dispatchable and
            // every earlier matching route to win.
            DispatchScore score = new PriorityDispatchScore(DispatchableResourceType.BUILT_IN_RESOURCE, r.literals());
            if (m.matches() && score.beats(best)) {
                best = score;
                route = r;
                match = m;
            }
        }
        // No route beat the dispatchables, so the best dispatchable serves the request, or
        // dispatch answers 404 when none claimed it.
        if (route == null) {
            dispatch(target, req, resp);
            return;
        }
        // The match is published as a method reference giving the template's name, and group 1
        // becomes the schema alias.
        req.setAttribute(MATCH, (PathTemplateMatch) route.template()::name);
        req.setAttribute(ServletContextUtil.SCHEMA_ALIAS, match.group(1));
        // A fresh connection per request, closed once the servlet returns; with no database the
        // servlet gets null, which create accepts only if its Connection parameter is @Optional.
        try (Connection conn = database == null ? null : database.getConnection()) {
            dispatch((Servlet) create(route.type(), conn), req, resp);
        } catch (SQLException e) {
            throw new ServletException(e);
        }
    }

    private static void dispatch(Servlet target, HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        try {
            if (target == null) {
                throw new NotFoundException();
            }
            target.service(req, resp);
        } catch (NotFoundException e) {
            // Once output is committed the status can no longer change, so the response is left as
            // it stands.
            if (!resp.isCommitted()) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }
    }

    /**
     * Builds the type through its {@code @Inject} constructor: a {@code Connection} is the given one,
     * {@code @Named} values are settings (a Boolean is false when unset), anything else is bound by type.
     */
    private Object create(Class<?> type, Connection conn) {
        // The first @Inject constructor found is used, and getDeclaredConstructors returns
        // constructors in no set order.
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (!constructor.isAnnotationPresent(Inject.class)) {
                continue;
            }
            Parameter[] params = constructor.getParameters();
            Object[] args = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                Named named = params[i].getAnnotation(Named.class);
                Class<?> t = params[i].getType();
                // Example: a @Named("feature.sdw") Boolean is true only for the setting "true" in
                // any letter case and false when unset or anything else, while a String gets the
                // raw setting or null.
                String setting = named == null ? null : conf.get(named.value());
                args[i] = t == Connection.class ? conn
                    : named == null ? bindings.get(t) : t == Boolean.class ? Boolean.valueOf(setting) : setting;
                // Null passes only for @Optional parameters: an unbound type, an unset String
                // setting or a missing connection; a Boolean is never null here.
                if (args[i] == null && !params[i].isAnnotationPresent(Optional.class)) {
                    throw new IllegalStateException("Nothing to inject for " + params[i] + " of " + type);
                }
            }
            try {
                // Lets constructors that are not public be called too.
                constructor.setAccessible(true);
                return constructor.newInstance(args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException(type + " has no @Inject constructor");
    }
}
