package oracle.ml.jetty;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.sql.DataSource;

import oracle.dbtools.http.servlet.DispatcherServlet;
import oracle.jdbc.pool.OracleDataSource;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.DefaultHandler;

/**
 * Starts the Mongo wire-protocol server from a settings file:
 * <pre>java -cp ... oracle.ml.jetty.StandaloneServer server.properties</pre>
 * Settings read here (the mongo.* options of MongoConfiguration are read by the factory):
 * mongo.port, mongo.listen (the address listened on, 127.0.0.1 by default), mongo.host (the host
 * name whose tenant plain connections use), mongo.idle.timeout, mongo.access.log (optional log
 * file), db.url (the database's URL), db.accounts (the accounts that become the tenant's users),
 * db.account.NAME.password, db.proxy (the account that opens sessions of schemas made at run
 * time), and for the landing page http.port (no HTTP port when unset) and
 * http.account (the account whose database the pages look at). The stand-in database reads its
 * own db.* settings from the file named by system property db.settings, set to this file when
 * not set.
 */
public class StandaloneServer {

    public static void main(String[] args) throws Exception {
        // Wrong usage exits with status 2 before any file is read.
        if (args.length != 1) {
            System.err.println("usage: StandaloneServer <settings file>");
            System.exit(2);
        }
        File file = new File(args[0]);
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        // A db.settings already given on the command line wins. Otherwise the absolute path is
        // stored so that it does not depend on the working directory.
        if (System.getProperty("db.settings") == null) {
            System.setProperty("db.settings", file.getAbsolutePath());
        }
        Server server = start(props);
        for (Connector connector : server.getConnectors()) {
            // The cast holds because start adds only ServerConnectors.
            System.out.println(connector.getDefaultConnectionFactory().getProtocol() + " on port "
                    + ((ServerConnector) connector).getLocalPort());
        }
        server.join();
    }

    /**
     * Builds and starts the server: the Mongo connector on mongo.port and, when set, the HTTP one on
     * http.port.
     */
    public static Server start(Properties props) throws Exception {
        String host = props.getProperty("mongo.host", "localhost");
        String url = props.getProperty("db.url");
        String proxy = props.getProperty("db.proxy");
        // user keys are found whatever their case: schema names, login names, database names;
        // a schema made at run time (a new database) is reached through the db.proxy account
        Map<String, DataSource> users = new TreeMap<>(String.CASE_INSENSITIVE_ORDER) {
            @Override
            public DataSource get(Object user) {
                // Configured accounts are returned as is. Without db.proxy, an unknown name gives
                // null.
                DataSource ds = super.get(user);
                if (ds != null || proxy == null) {
                    return ds;
                }
                try {
                    OracleDataSource pds = new OracleDataSource();
                    pds.setURL(url);
                    // Proxy login form proxy[user]. Example: proxy ADMIN and user SALES log in as
                    // ADMIN[SALES]. The schema is not looked up until a connection is opened.
                    pds.setUser(proxy + "[" + user + "]");
                    pds.setPassword(props.getProperty("db.account." + proxy + ".password"));
                    return pds;
                } catch (SQLException e) {
                    // A data source that cannot be built is reported as an unknown user.
                    return null;
                }
            }

            // the schemas made at run time, those without authentication, are users too
            @Override
            public Set<String> keySet() {
                Set<String> keys = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                keys.addAll(super.keySet());
                // super.get bypasses the proxy fallback above, so the proxy must itself be listed
                // in db.accounts for the query to run.
                DataSource admin = proxy == null ? null : super.get(proxy);
                if (admin != null) {
                    // Every keySet call queries the database again.
                    try (Connection c = admin.getConnection(); ResultSet rs = c.createStatement().executeQuery(
                            "select USERNAME from SYS.DBA_USERS where AUTHENTICATION_TYPE = 'NONE'")) {
                        while (rs.next()) {
                            keys.add(rs.getString(1));
                        }
                    } catch (SQLException e) {
                        // the database can't be reached: the configured accounts alone
                    }
                }
                return keys;
            }
        };
        // db.accounts is comma-separated. Blanks around names and empty entries are ignored, so
        // "A, ,B," gives A and B.
        for (String user : props.getProperty("db.accounts", "").split(",")) {
            user = user.trim();
            if (user.isEmpty()) {
                continue;
            }
            OracleDataSource ds = new OracleDataSource();
            ds.setURL(url);
            ds.setUser(user);
            ds.setPassword(props.getProperty("db.account." + user + ".password"));
            users.put(user, ds);
        }
        // A single tenant, keyed by mongo.host, holds all the users.
        Map<String, Map<String, DataSource>> tenants = new HashMap<>();
        tenants.put(host, users);

        Server server = new Server();
        server.setStopAtShutdown(true);
        String listen = props.getProperty("mongo.listen", "127.0.0.1");
        String httpPort = props.getProperty("http.port");
        // The factory puts its shutdown handler in front of the server's handler, which must exist.
        server.setHandler(httpPort == null ? new DefaultHandler()
                : new DispatcherServlet(props, users.get(props.getProperty("http.account", ""))).handler());
        ServerConnector connector = new ServerConnector(server);
        // Drops the default HTTP factory so that this connector speaks only the Mongo protocol.
        connector.clearConnectionFactories();
        connector.setHost(listen);
        connector.setPort(Integer.parseInt(props.getProperty("mongo.port", "27017")));
        // Milliseconds. The default of 1800000 is 30 minutes.
        connector.setIdleTimeout(Long.parseLong(props.getProperty("mongo.idle.timeout", "1800000")));
        MongoConnectionFactory mongo = new MongoConnectionFactory(props, tenants, connector);
        mongo.setHostname(host);
        connector.addConnectionFactory(mongo);
        // Must equal the factory's protocol name, or new connections on this connector would get
        // no Mongo connection.
        connector.setDefaultProtocol(MongoConnectionFactory.PROTOCOL_NAME);
        server.addConnector(connector);
        if (httpPort != null) {
            ServerConnector http = new ServerConnector(server);
            http.setHost(listen);
            http.setPort(Integer.parseInt(httpPort));
            server.addConnector(http);
        }
        // Must come before any tenant is made, because tenants read the access log and memory
        // monitor that the factory creates when its monitors start.
        mongo.initializeMonitorThreads();
        String log = props.getProperty("mongo.access.log");
        if (log != null) {
            // one file of that name, no size limit
            MongoAsyncAccessLog.addFileHandler(new File(log).getAbsolutePath(), 0, 1);
        }
        server.start();
        return server;
    }
}
