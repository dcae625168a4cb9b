package oracle.ml.jetty;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Properties;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import org.eclipse.jetty.server.Server;

/**
 * Starts StandaloneServer for the end-to-end tests from the shipped settings, on free ports of
 * 127.0.0.1, and signs clients in as the settings' accounts.
 */
public final class TestServer {
    public static final String SETTINGS = "server.properties";

    private TestServer() {
    }

    /**
     * The shipped settings with a free Mongo port and no HTTP connector, then the given key/value pairs.
     */
    public static Properties settings(String... pairs) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(SETTINGS)) {
            props.load(in);
        }
        props.remove("http.port");
        // A fresh Mongo port on every call, so each server started from these settings listens
        // apart.
        props.setProperty("mongo.port", Integer.toString(freePort()));
        // The pairs are read two at a time and override the shipped values and earlier pairs. An
        // odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            props.setProperty(pairs[i], pairs[i + 1]);
        }
        return props;
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static Server start(Properties props) throws Exception {
        System.setProperty("db.settings", new File(SETTINGS).getAbsolutePath());
        return StandaloneServer.start(props);
    }

    /**
     * A client signed in with PLAIN on $external as an account of the settings.
     */
    public static MongoClient client(Properties props, String account) {
        // Passwords are looked up under the upper-cased account name, as the
        // db.account.<NAME>.password keys are written.
        return MongoClients.create("mongodb://" + account + ":"
            + props.getProperty("db.account." + account.toUpperCase() + ".password")
            + "@127.0.0.1:" + props.getProperty("mongo.port") + "/?authMechanism=PLAIN&authSource=$external"
            + "&retryWrites=false&serverSelectionTimeoutMS=5000");
    }
}
