/*
 * Provides Jetty with connections for the MONGO protocol on one server connector. The constructor
 * builds the tenant registry and configuration, and puts a shutdown handler ahead of the server's
 * existing handler. initializeMonitorThreads starts the cursor, request and transaction monitors
 * and the access log once the connector has started. Until the access log exists, newConnection
 * hands out connections that close at once. For SSL, the tenant comes from attributes on the raw
 * endpoint once the handshake succeeds, or is left to the connection itself when SNI is in use.
 */
package oracle.ml.jetty;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.EventListener;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ml.MongoAccessLog;
import oracle.ml.MongoConfiguration;
import oracle.ml.MongoMemoryMonitor;
import oracle.ml.MongoServer;
import oracle.ml.ShutdownHandler;
import oracle.ml.jetty9.MongoShutdownHandler9;

import org.eclipse.jetty.io.AbstractConnection;
import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.ssl.SslConnection;
import org.eclipse.jetty.io.ssl.SslHandshakeListener;
import org.eclipse.jetty.server.AbstractConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.util.AttributesMap;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.ContainerLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class MongoConnectionFactory
        extends AbstractConnectionFactory {
    
    /**
     * True when ContainerLifeCycle has addLifeCycleListener(LifeCycle.Listener). A
     * SecurityException during that lookup fails class initialization.
     */
    public static final boolean JETTY9;

    static {
        // Jetty 9 is detected by the presence of addLifeCycleListener
        boolean jetty9;
        try {
            ContainerLifeCycle.class.getMethod("addLifeCycleListener",
                    LifeCycle.Listener.class);
            jetty9 = true;
        } catch (NoSuchMethodException e1) {
            jetty9 = false;
        } catch (SecurityException e) {
            throw new IllegalStateException(e);
        }
        JETTY9 = jetty9;
    }


    /**
     * Each constant is looked up by its own name in the endpoint's attributes. Endpoints that are
     * not an AttributesMap yield null for every constant.
     */
    enum ConnectionAttribute {
        PP2_TYPE_AUTHORITY, PP2_PORT, AUTHORITY2, VALID;

        Object get(EndPoint endPoint) {
            if (endPoint instanceof AttributesMap) {
                final AttributesMap map = (AttributesMap) endPoint;
                return map.getAttribute(this.toString());
            } else {
                return null;
            }
        }
    }
    protected static final Logger LOG =
        Logger.getLogger(MongoConnectionFactory.class.getName());

    public static String PROTOCOL_NAME = "MONGO";

    private MongoTenants tenants;
    private ServerConnector connector;
    private MongoConfiguration configuration;

    
    /**
     * Null until startMonitors runs, and newConnection treats null as "not started". It is
     * volatile because it may be set on a lifecycle listener thread and read on connection
     * threads.
     */
    private volatile MongoAsyncAccessLog accessLog;

    /**
     * Placeholder connection that closes itself as soon as it opens or becomes readable. On close
     * it records its reason and message in the access log.
     */
    private final class InvalidConnection extends AbstractConnection {
        private final MongoAccessLog.CloseReason reason;
        private final String message;
        
        private InvalidConnection(EndPoint endPoint, Executor executor,
                MongoAccessLog.CloseReason reason, String message) {
            super(endPoint, executor);
            this.reason = reason;
            this.message = message;
        }

        @Override
        public void onOpen() {
            close();
        }

        /**
         * Connections refused with "not started" reach this point while accessLog is still null,
         * so nothing is logged for them.
         */
        public void onClose() {
            EndPoint ep = getEndPoint();
            MongoAsyncAccessLog log = accessLog;
            // The access log is not there before the monitors are started
            if (log == null) {
                return;
            }
            log.close(
                    (String) ConnectionAttribute.PP2_TYPE_AUTHORITY.get(ep),
                    MongoConnection.getRemoteAddress(getEndPoint()),
                    (String) ConnectionAttribute.AUTHORITY2.get(ep),
                    reason, message);
        }

        public void onFillable() {
            close();
        }
    }


    private MongoMemoryMonitor memoryMonitor = null;
    final private ShutdownHandler shutdown;

    /**
     * Tenant key for non-SSL connections. It stays null until setHostname is called.
     */
    private String hostname = null;

    public MongoConnectionFactory(
            Properties configuration, 
            Map<?, ?> localTenants,
            ServerConnector connector) throws Exception {
        this(configuration, 
                new MongoLocalTenantManager(localTenants), 
                connector, 
                null);
    }

    public MongoConnectionFactory(Properties configuration,
            MongoTenantManager tenantManager, ServerConnector connector)
            throws Exception {
        this(configuration, tenantManager, connector, null);
    }

    public MongoConnectionFactory(Properties configuration, 
            MongoTenantManager tenantManager, 
            ServerConnector connector,
            SslContextFactory sslContextFactory) throws Exception {
        super(PROTOCOL_NAME);
        tenants = new MongoTenants(this, tenantManager);
        this.configuration = new MongoConfiguration(configuration);
        this.connector = connector;
        Server server = this.connector.getServer();
        HandlerCollection handlers = new HandlerCollection();
        // On Jetty 9 the handler is given the polling function from timedShutdown; otherwise it is
        // given this factory.
        if (JETTY9) {
            // On Jetty 9 the shutdown handler wraps a timed shutdown
            shutdown = new MongoShutdownHandler9(timedShutdown());
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Wrapped ShutdownHandler for Jetty 9");
            }
        } else {
           shutdown = new MongoShutdownHandler(this);
        }
        // The shutdown handler is placed first in the collection, with the server's previous
        // handler kept second.
        handlers.setHandlers(new Handler[] { 
                (Handler) shutdown, 
                server.getHandler() });
        server.setHandler(handlers);
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Shutdown handler registered.");
        }
    }

    /**
     * @return the connector
     */
    public ServerConnector getServerConnector() {
        return connector;
    }

    /**
     * @return the accessLog
     */
    public MongoAsyncAccessLog getAccessLog() {
        return accessLog;
    }

    /**
     * @return the memory monitor
     */
    public MongoMemoryMonitor getMemoryMonitor() {
        return memoryMonitor;
    }


    /**
     * @return the tenants
     */
    public MongoTenants getTenants() {
        return tenants;
    }

    /**
     * @return the configuration
     */
    public MongoConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * @return the shutdown
     */
    public ShutdownHandler getShutdown() {
        return shutdown;
    }

    public void setHostname(String value) {
        this.hostname = value;
    }

    /**
     * Starts the monitors now if the connector is already running. Otherwise it registers a
     * started-listener by reflection, trying addEventListener first and then addLifeCycleListener.
     * Any reflection failure becomes an IllegalStateException.
     */
    public void initializeMonitorThreads() {
        if (connector.isStarted()) {
            startMonitors();
        } else {
            // Create a listener on initialization done when ready
            try {
                Method method;
                try {
                    method =
                        ContainerLifeCycle.class.getMethod(
                                "addEventListener",
                                EventListener.class);
                } catch (NoSuchMethodException | SecurityException e) {
                    method = null;
                }
                if (method != null) {
                    // Overrides only lifeCycleStarted, which relies on LifeCycle.Listener
                    // supplying the other callbacks on this API.
                    method.invoke(connector, new LifeCycle.Listener() {
                        public void lifeCycleStarted(LifeCycle event) {
                            startMonitors();
                        }
                    });
                } else {
                    try {
                        method =
                            ContainerLifeCycle.class.getMethod(
                                "addLifeCycleListener",
                                new Class[] { LifeCycle.Listener.class });
                        method.invoke(
                            connector, 
                            new AbstractLifeCycle.AbstractLifeCycleListener() {
                                public void lifeCycleStarted(LifeCycle event) {
                                    startMonitors();
                                }
                            });
                    } catch (NoSuchMethodException | SecurityException e) {
                        throw new IllegalStateException(e);
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (IllegalArgumentException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The access log is assigned last, so newConnection only accepts real connections after every
     * monitor has been scheduled. The memory monitor is created only when the VM name contains
     * "HotSpot".
     */
    private void startMonitors() {
        new MongoCursorMonitor(connector, configuration, tenants).schedule();
        new MongoRequestMonitor(connector, configuration).schedule();
        new MongoTransactionMonitor(connector, configuration, tenants).schedule();
        String vmname = System.getProperty("java.vm.name");
        if (vmname.contains("HotSpot")) {
            memoryMonitor = new MongoMemoryMonitor();
            LOG.fine("Memory Monitor started for " + vmname);
        } else {
            LOG.fine("Memory Monitor not started for " + vmname);
        }
        accessLog = new MongoAsyncAccessLog(
                connector, 
                shutdown).schedule();
    }

    /**
     * Returns a MongoConnection, or an InvalidConnection that closes at once when monitors are not
     * started, SSL attributes are invalid, or any error occurs.
     */
    public Connection newConnection(Connector con, EndPoint endPoint) {
        if (accessLog == null) {
            return new InvalidConnection(endPoint, con.getExecutor(),
                    MongoAccessLog.CloseReason.SEVERE, "not started");
        }
        try {
            MongoConnection connection =
                new MongoConnection(con, endPoint, con.getExecutor(), this);
            // Without SSL, the tenant is resolved from the configured hostname with port -1 and
            // bound immediately.
            if (!configuration.useSsl()) {
                connection.initTenant(
                    tenants.getMongoTenant(hostname),
                    hostname,
                    -1);
                return connection;
            } else {
                // With SSL, the endpoint given here is the decrypted side. Attributes are read
                // from the raw endpoint underneath it. A ClassCastException on a non-SSL endpoint
                // is caught below and closes the connection with SEVERE.
                SslConnection.DecryptedEndPoint decryptedEndPoint =
                        (SslConnection.DecryptedEndPoint) endPoint;
                SslConnection sslCon =
                        decryptedEndPoint.getSslConnection();
                EndPoint sslEndPoint = sslCon.getEndPoint();
                // With SNI the connection listens for the handshake itself and picks its tenant
                // then, so no attributes are checked here.
                if (configuration.useSni()) {
                    // Wait for the handshake to connect
                    sslCon.addHandshakeListener(connection);
                    return connection;
                }
                // A missing or false VALID attribute closes the connection with INVALID and no
                // message.
                Boolean valid = (Boolean) ConnectionAttribute.VALID.get(sslEndPoint);
                if (valid == null || !valid) {
                    return new InvalidConnection(
                            endPoint, 
                            con.getExecutor(),
                            MongoAccessLog.CloseReason.INVALID, 
                            null);
                }

                final String host =
                    (String) ConnectionAttribute.PP2_TYPE_AUTHORITY.get(
                            sslEndPoint);

                // The cast unboxes the value, so a missing port throws NullPointerException before
                // the host check. That exception is caught below and reported as SEVERE.
                final int port =
                    (int) ConnectionAttribute.PP2_PORT.get(
                            sslEndPoint);
                if (host == null) {
                    throw new IllegalArgumentException("Host attribute is not set");
                }
                // The tenant is bound only when the handshake succeeds. A failed handshake leaves
                // the connection without a tenant.
                sslCon.addHandshakeListener(new SslHandshakeListener() {

                    @Override
                    public void handshakeSucceeded(Event event) {
                        connection.initTenant(tenants.getMongoTenant(host), host, port);
                    }
                });
                return connection;
            }
        } catch (Throwable t) {
            LOG.severe(MongoServer.renderException(t));
            return new InvalidConnection(
                endPoint, 
                con.getExecutor(), 
                MongoAccessLog.CloseReason.SEVERE, 
                t.getMessage());
        }
    }

    /**
     * Polling interval for timedShutdown, read once from a system property with a default of 1000
     * ms.
     */
    private static final int WAIT_INCREMENT_MS =
            Integer.getInteger("oracle.ml.jetty.WAIT_INCREMENT_MS", 1000);

    /**
     * The returned function blocks until no connected endpoint holds an active MongoConnection, or
     * until the timeout passes, and always returns null. Example: with a 5-second timeout and a
     * 1000 ms increment, stop is now+5000. Checks run at about 0, 1, 2, 3 and 4 seconds; after the
     * sleep ending near 5 s the deadline test breaks without a further check. Because the deadline
     * is tested only after a sleep, a timeout of 0 still allows one check plus one full sleep.
     */
    BiFunction<java.lang.Long, TimeUnit, Void> timedShutdown() {
        return new BiFunction<java.lang.Long, TimeUnit, Void>() {

            @Override
            public Void apply(Long timeout, TimeUnit unit) {
                long now = System.currentTimeMillis();
                long duration = unit.toMillis(timeout);
                long stop = now + duration;
                while (true) {
                    Collection<EndPoint> endPoints =
                            getServerConnector().getConnectedEndPoints();
                    boolean remaining = false;
                    for (EndPoint ep : endPoints) {
                        // Endpoints that do not unwrap to a MongoConnection are ignored and never
                        // hold up shutdown.
                        MongoConnection mcon =
                                MongoConnection.unwrapConnection(ep);
                        if (mcon != null) {
                            if (mcon.isActive()) {
                                remaining = true;
                                break;
                            }
                        }
                    }
                    if (!remaining) {
                        break;
                    } else {
                        try {
                            Thread.sleep(WAIT_INCREMENT_MS);
                        } catch (InterruptedException e) {
                            // An interrupt during the wait aborts the shutdown wait with an
                            // IllegalStateException instead of returning early.
                            throw new IllegalStateException(e);
                        }
                        if (stop <= System.currentTimeMillis()) {
                            break;
                        }
                    }
                }
                return null;
            }
        };
    }

}
