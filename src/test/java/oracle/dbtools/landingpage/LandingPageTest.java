/*
 * Starts an embedded Jetty server around the dispatcher's handler and checks, over real HTTP, how
 * it routes the root path and the landing page and its assets. One shared server is started once
 * before all tests and stopped after them. It carries settings that turn on the sdw feature and
 * choose the proxied gateway mode, plus a reflective database proxy. A test that needs other
 * settings starts and stops a server of its own. The JDK HTTP client does not follow redirects by
 * default, so each 302 and its Location header can be asserted directly.
 */
package oracle.dbtools.landingpage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import javax.sql.DataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.http.servlet.DispatcherServlet;

class LandingPageTest {

    /**
     * Shared by every test except otherDefaultPageStopsRedirect; it is set only in start() and
     * stopped only in stop().
     */
    private static Server server;

    @BeforeAll
    static void start() throws Exception {
        server = start(Map.of("feature.sdw", "true", "plsql.gateway.mode", "proxied"), (DataSource) database(DataSource.class));
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    static Server start(Map<String, String> settings, DataSource database) throws Exception {
        Server s = new Server();
        ServerConnector connector = new ServerConnector(s);
        connector.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port; send reads the real one back from the
        // connector, so no fixed port can clash.
        connector.setPort(0);
        s.addConnector(connector);
        s.setHandler(new DispatcherServlet(settings, database).handler());
        s.start();
        return s;
    }

    /** A database whose every query gives rows of "NO": not a container database. */
    static Object database(Class<?> type) {
        // Any method that returns an interface answers another such proxy, so connection,
        // statement and result set all come from one root; boolean methods answer true, so next()
        // always reports another row, and String methods answer "NO". Every other return gets
        // null, which the proxy machinery turns into a NullPointerException for primitive returns
        // such as int.
        return Proxy.newProxyInstance(LandingPageTest.class.getClassLoader(), new Class<?>[] {type}, (p, m, a) ->
            m.getReturnType().isInterface() ? database(m.getReturnType())
                : m.getReturnType() == boolean.class ? Boolean.TRUE : m.getReturnType() == String.class ? "NO" : null);
    }

    static HttpResponse<String> send(Server s, String method, String path) throws Exception {
        // Takes the first connector, which is the only one start adds.
        URI uri = URI.create("http://127.0.0.1:" + ((ServerConnector) s.getConnectors()[0]).getLocalPort() + path);
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).method(method, HttpRequest.BodyPublishers.noBody()).build(),
            HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void rootRedirectsToLanding() throws Exception {
        HttpResponse<String> r = send(server, "GET", "/");
        assertEquals(302, r.statusCode());
        assertTrue(r.headers().firstValue("Location").get().endsWith("/_/landing"));
    }

    @Test
    void otherDefaultPageStopsRedirect() throws Exception {
        // A null database is passed, and the finally block stops this extra server even when the
        // assertion fails.
        Server s = start(Map.of("misc.defaultPage", "home"), null);
        try {
            assertEquals(404, send(s, "GET", "/").statusCode());
        } finally {
            s.stop();
        }
    }

    @Test
    void landingRedirectsOnceAfterSignIn() throws Exception {
        HttpResponse<String> r = send(server, "GET", "/_/landing");
        assertEquals(302, r.statusCode());
        assertTrue(r.headers().firstValue("Location").get().endsWith("/_/landing?redirect=true"));
    }

    @Test
    void pageHasPlaceholdersFilled() throws Exception {
        HttpResponse<String> r = send(server, "GET", "/_/landing?redirect=true");
        assertEquals(200, r.statusCode());
        assertTrue(r.headers().firstValue("Content-Type").get().startsWith("text/html"));
        // The proxy's "NO" answers give data-is-cdb false, and no leftover "{{" means every
        // placeholder was substituted.
        assertTrue(r.body().contains("data-is-cdb=\"false\""));
        assertTrue(r.body().contains("id=\"sdw\" class=\"card card--disabled\""));
        assertTrue(r.body().contains("id=\"apex\" class=\"card \""));
        assertFalse(r.body().contains("{{"));
    }

    @Test
    void assetsServedWithTheirType() throws Exception {
        HttpResponse<String> r = send(server, "GET", "/_/landing/landing.css");
        assertEquals(200, r.statusCode());
        assertTrue(r.headers().firstValue("Content-Type").get().startsWith("text/css"));
        assertTrue(r.body().contains(".card--disabled"));
        // A name under the same prefix with no asset behind it gets 404, not the page.
        assertEquals(404, send(server, "GET", "/_/landing/missing.css").statusCode());
    }

    @Test
    void pageUnderSchemaAliasIsNotFound() throws Exception {
        // The landing page answers only at the root path; with a leading segment such as a schema
        // alias in front it is 404.
        assertEquals(404, send(server, "GET", "/hr/_/landing?redirect=true").statusCode());
    }

    @Test
    void postIsNotAllowed() throws Exception {
        assertEquals(405, send(server, "POST", "/_/landing").statusCode());
    }
}
