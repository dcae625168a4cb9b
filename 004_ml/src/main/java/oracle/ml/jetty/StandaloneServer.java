package oracle.ml.jetty;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.DefaultHandler;

/**
 * Starts the Mongo wire-protocol server from a settings file:
 * <pre>java -cp ... oracle.ml.jetty.StandaloneServer server.properties</pre>
 * Settings read here (the mongo.* options of MongoConfiguration are read by the factory):
 * mongo.port, mongo.host (the host name whose tenant plain connections use), mongo.idle.timeout,
 * mongo.access.log (optional log file), db.url (the database's URL), db.accounts (the accounts
 * that become the tenant's users) and db.account.NAME.password. The stand-in database reads its
 * own db.* settings from the file named by system property db.settings, set to this file when
 * not set.
 */
public class StandaloneServer {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: StandaloneServer <settings file>");
            System.exit(2);
        }
        File file = new File(args[0]);
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        if (System.getProperty("db.settings") == null) {
            System.setProperty("db.settings", file.getAbsolutePath());
        }
        Server server = start(props);
        System.out.println("Mongo wire protocol on port "
                + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
        server.join();
    }

    /**
     * Builds and starts the server; the connector listens on mongo.port of the settings.
     */
    public static Server start(Properties props) throws Exception {
        String host = props.getProperty("mongo.host", "localhost");
        String url = props.getProperty("db.url");
        // user keys are found whatever their case: schema names, login names, database names
        Map<String, DataSource> users = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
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
        Map<String, Map<String, DataSource>> tenants = new HashMap<>();
        tenants.put(host, users);

        Server server = new Server();
        // The factory puts its shutdown handler in front of the server's handler, which must exist.
        server.setHandler(new DefaultHandler());
        ServerConnector connector = new ServerConnector(server);
        connector.clearConnectionFactories();
        connector.setHost(props.getProperty("mongo.listen", "127.0.0.1"));
        connector.setPort(Integer.parseInt(props.getProperty("mongo.port", "27017")));
        connector.setIdleTimeout(Long.parseLong(props.getProperty("mongo.idle.timeout", "1800000")));
        MongoConnectionFactory mongo = new MongoConnectionFactory(props, tenants, connector);
        mongo.setHostname(host);
        connector.addConnectionFactory(mongo);
        connector.setDefaultProtocol(MongoConnectionFactory.PROTOCOL_NAME);
        server.addConnector(connector);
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
