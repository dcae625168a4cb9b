/*
 * Collects access-log records for connection opens, connection closes and requests into a
 * concurrent queue, then drains that queue on a scheduled task that writes each record to a
 * java.util.logging logger as one JSON line. Request threads only enqueue: open and close add
 * entries directly, while startRequest returns a RequestEntry that gathers key/value pairs and
 * adds itself to the queue in endRequest. run polls the queue and renders each entry through one
 * shared writer. It then consults the shutdown handler and reschedules itself on the connector's
 * scheduler, so schedule must be called once to start the cycle.
 */
package oracle.ml.jetty;

import jakarta.json.Json;
import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonGeneratorFactory;
import jakarta.json.stream.JsonParser;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import oracle.ml.MongoAccessLog;
import oracle.ml.MongoConnectionManager;
import oracle.ml.MongoContext;
import oracle.ml.MongoOp;
import oracle.ml.MongoServer;
import oracle.ml.MongoStats;
import oracle.ml.ShutdownHandler;

import org.eclipse.jetty.server.Connector;

/**
 * This class provides asynchronous logging features.
 * The log entry is added to a queue which is then read asynchronously.
 * 
 * Logging function can be enabled by adding a file handler to the java util
 * logging class which corresponds to this class.
 *
 */
public class MongoAsyncAccessLog implements MongoAccessLog, Runnable
{

    /**
     * Delay in milliseconds between drain passes, read from the system property named after this
     * class plus ".sleep", defaulting to 2000.
     */
    private static final long SLEEP_INTERVAL = Long.getLong(MongoAsyncAccessLog.class.getName() + ".sleep", 2000);
    /**
     * Longest time in milliseconds one drain pass may run before the rest of the queue is
     * discarded, defaulting to two minutes (120000).
     */
    private static final long PURGE_LIMIT = Long.getLong(
        MongoAsyncAccessLog.class.getName() + ".purge",
        TimeUnit.MINUTES.toMillis(2));
    /**
     * Diagnostics about the access log itself go to the logger named after the MongoAccessLog
     * interface, not to the access logger below.
     */
    private static final java.util.logging.Logger SERVER_LOG = java.util.logging.Logger.getLogger(MongoAccessLog.class.getName());
    private static final java.util.logging.Logger ACCESS_LOG = java.util.logging.Logger.getLogger(MongoAsyncAccessLog.class.getName());
    static
    {
        // Keeps access records away from parent handlers such as the console, so they reach only
        // handlers added to this logger, for example by addFileHandler.
        ACCESS_LOG.setUseParentHandlers(false);
    }

    /**
     * The timestamp and thread name are captured at construction, on the thread that produced the
     * event rather than the drain thread.
     */
    private static abstract class LogEntry
    {
        java.time.Instant ts = java.time.Instant.now();
        String host;
        String client;
        String thread = Thread.currentThread().getName();

        public LogEntry(String host, String client)
        {
            this.host = host;
            this.client = client;
        }

        /**
         * Writes one JSON object: ts, h only when host is set, client (an empty string when null),
         * thread, then the subclass fields.
         */
        public void flush(JsonGenerator out)
        {
            out.writeStartObject();
            out.writeKey("ts");
            out.write(ts.toString());
            if (host != null)
            {
                out.writeKey("h");
                out.write(host);
            }
            out.writeKey("client");
            out.write(client == null ? "" : client);
            out.writeKey("thread");
            out.write(thread);
            doFlush(out);
            out.writeEnd();
        }

        abstract void doFlush(JsonGenerator out);
    }

    private static class OpenEntry extends LogEntry
    {
        int port;
        String host2;

        public OpenEntry(String host, int port, String client, String host2)
        {
            super(host, client);
            this.port = port;
            this.host2 = host2;
        }

        void doFlush(JsonGenerator out)
        {
            out.writeKey("con");
            out.write("OPEN");
            // A port of zero or less is omitted from the record.
            if (port > 0)
            {
                out.writeKey("port");
                out.write(port);
            }
            if (host2 != null)
            {
                out.writeKey("host2");
                out.write(host2);
            }
        }
    }

    private static class CloseEntry extends LogEntry
    {
        CloseReason reason;
        String msg;
        String host2;

        public CloseEntry(String host, String client, String host2, CloseReason reason, String msg)
        {
            super(host, client);
            this.reason = reason;
            this.msg = msg;
            this.host2 = host2;
        }

        void doFlush(JsonGenerator out)
        {
            out.writeKey("con");
            out.write("CLOSE");
            if (reason != null)
            {
                out.writeKey("reason");
                out.write(reason.toString());
            }
            if (msg != null)
            {
                out.writeKey("msg");
                out.write(msg);
            }
            if (host2 != null)
            {
                out.writeKey("host2");
                out.write(host2);
            }
        }
    }

    /**
     * Inner rather than static so that endRequest can reach the enclosing log's queue. entries is
     * a flat list holding a key followed by its value, or an END_OBJECT marker standing alone.
     */
    public class RequestEntry extends LogEntry implements RequestLog
    {
        String cmdName;
        int id;
        List<Object> entries;
        int received;
        int sent;
        long elapsed;

        public RequestEntry(String host, String client, String cmdName, int id, int received)
        {
            super(host, client);
            this.cmdName = cmdName;
            entries = new ArrayList<Object>(8);
            this.received = received;
            this.id = id;
        }

        void doFlush(JsonGenerator out)
        {
            out.write("cmd", cmdName);
            out.write("id", id);
            // For example, write("a",1L), writeBeginObject("o"), write("b","x"), writeEndObject()
            // produce [a, 1, o, START_OBJECT, b, x, END_OBJECT], which renders as
            // "a":1,"o":{"b":"x"}.
            for (int i = 0; i < entries.size(); ++i)
            {
                Object entry = entries.get(i);
                if (entry == JsonParser.Event.END_OBJECT)
                {
                    out.writeEnd();
                }
                else
                {
                    String key = entry.toString();
                    // Advancing i here consumes the value, so the loop resumes at the next key or
                    // marker.
                    Object value = entries.get(++i);
                    out.writeKey(key);
                    writeValue(out, value);
                }
            }
            out.write("received", received);
            out.write("sent", sent);
            out.write("elapsed", elapsed);
        }

        /**
         * Values from write(String,long) arrive boxed as Long and array values are written element
         * by element. Any other type, including an Integer inside an array, is written as its
         * string form.
         */
        private void writeValue(JsonGenerator out, Object value)
        {
            if (value instanceof Boolean)
                out.write((Boolean) value);
            else if (value instanceof Long)
                out.write((Long) value);
            else if (value instanceof Object[])
            {
                out.writeStartArray();
                for (Object o : (Object[]) value)
                    writeValue(out, o);
                out.writeEnd();
            }
            else if (value == JsonParser.Event.START_OBJECT)
                out.writeStartObject();
            else
                out.write(String.valueOf(value));
        }

        @Override
        public void endRequest(MongoContext ctx, MongoOp result)
        {
            MongoStats stats = ctx.getStats();
            // elapsed is the difference between the context's last stop and start times, in
            // whatever unit MongoStats records.
            elapsed = stats.getLastRequestStopTime() - stats.getLastRequestTime();
            if (result != null)
            {
                sent = result.size();
            }
                // Once queued, the entry is read by the drain thread, so no further write calls
                // should be made on it.
                logBuffer.add(this);
        }

        @Override
        public void write(String key, String value)
        {
            entries.add(key);
            entries.add(value);
        }

        @Override
        public void write(String key, long value)
        {
            entries.add(key);
            entries.add(value);
        }

        @Override
        public void write(String key, boolean value)
        {
            entries.add(key);
            entries.add(value);
        }

    /**
     * Each call must be matched by writeEndObject before endRequest so the nesting produced in
     * doFlush balances.
     */
    @Override public void writeBeginObject(String key)
    {
      entries.add(key);
      entries.add(JsonParser.Event.START_OBJECT);
    }

      @Override public void writeEndObject()
      {
          entries.add(JsonParser.Event.END_OBJECT);
      }

    @Override public void writeArray(String key, Object[] values)
    {
      entries.add(key);
      entries.add(values);
    }
    }


    /**
     * Shared between every producer thread and the single drain task; the concurrent queue lets
     * both sides use it without locks.
     */
    private ConcurrentLinkedQueue<LogEntry> logBuffer;
    private JsonGeneratorFactory generatorFactory = Json.createGeneratorFactory(null);

    /**
     * Reused for every entry and touched only by run. Passes do not overlap because run
     * reschedules itself only after finishing.
     */
    private CharArrayWriter writer = new CharArrayWriter();

    private Connector connector;

    private ShutdownHandler shutdown;

    public MongoAsyncAccessLog(Connector connector, ShutdownHandler shutdown)
    {
        this.connector = connector;
        logBuffer = new ConcurrentLinkedQueue<LogEntry>();
        this.shutdown = shutdown;
    }


    @Override
    public void open(String host, int port, String client, String host2)
    {
        logBuffer.add(new OpenEntry(host, port, client, host2));
    }

    @Override
    public void close(String host, String client, String host2, CloseReason reason, String msg)
    {
        logBuffer.add(new CloseEntry(host, client, host2, reason, msg));
    }

    @Override
    public RequestLog startRequest(MongoContext ctx, String cmdName, int size)
    {
        String client = ctx.getClientAddress();
        MongoConnectionManager mgr = ctx.getConnectionManager();
        String host = mgr == null ? null : mgr.getHost();
        // The request size is recorded as the received count.
        return new RequestEntry(host, client, cmdName, ctx.getRequestId(), size);
    }


    public boolean isEmpty()
    {
        return logBuffer.isEmpty();
    }

    @Override
    public void run()
    {
        try {
            // With the access logger below INFO, queued entries are dropped so the queue cannot
            // grow without bound, and draining is still rescheduled.
            if (!ACCESS_LOG.isLoggable(java.util.logging.Level.INFO))
            {
                logBuffer.clear();
                schedule();
                return;
            }
            int ct = 0;
            long start = System.currentTimeMillis();
            while (!logBuffer.isEmpty())
            {
                LogEntry entry = logBuffer.poll();
                try {
                    // A failed conversion is reported and skipped, so one bad entry does not stop
                    // the rest of the pass.
                    ACCESS_LOG.info(entryToString(entry));
                }
                catch (Exception e) {
                    SERVER_LOG.severe("Conversion of log entry failed. " + MongoServer.renderException(e));
                }

                // inspect the time taken to process every 1000th log entry
                if ((ct++ % 1000) == 0 && System.currentTimeMillis() - start > PURGE_LIMIT)
                {
                    // Elapsed time is checked only when ct is 0, 1000, 2000 and so on. If a pass
                    // has run for 130 s when ct reaches 3000, the 120000 ms limit is exceeded, the
                    // queue is cleared and the loop ends.
                    logBuffer.clear();
                    SERVER_LOG.severe("Access log cleared after exceeding purge limit of " + PURGE_LIMIT);
                }
            }
        }
        catch (Throwable t) {
            // Catching Throwable ensures the shutdown check and rescheduling below still run after
            // any failure.
            SERVER_LOG.severe(MongoServer.renderException(t));
        }
        // Checked after the drain so entries queued before shutdown get one last pass.
        shutdown.check();
        schedule();
    }

    private String entryToString(LogEntry entry)
    {
        // Empties the shared buffer before rendering. Closing the generator completes its output
        // before the newline is appended.
        writer.reset();
        JsonGenerator gen = generatorFactory.createGenerator(writer);
        entry.flush(gen);
        gen.close();
        writer.append('\n');
        return writer.toString();
    }

    /**
     * Returns this so construction and the first scheduling can be chained.
     */
    public MongoAsyncAccessLog schedule()
    {
        connector.getScheduler().schedule(this, SLEEP_INTERVAL, TimeUnit.MILLISECONDS);
        return this;
    }

    /**
     * Install a file handler for access logging. If the file parameter is null or empty,
     * this method will return without setting up a file handler.
     * 
     * Otherwise an exception will be thrown if the filename is not absolute.
     * 
     * @param file   the path of the log file
     * @param limit  the number of bytes to write per file
     * @param count  the number of available files to rotate
     * @throws SecurityException
     * @throws IOException
     */
    public static void addFileHandler(String file, int limit, int count) throws SecurityException, IOException
    {
      if (file == null || file.isEmpty())
        return;

      Path path = Paths.get(file);
      if (!path.isAbsolute())
        throw new IllegalArgumentException("Path is not absolute");

      // Rebuilds the absolute path from its name elements joined with "/" and doubles each percent
      // sign, so /var/log/a%b.log becomes /var/log/a%%b.log.
      StringBuilder pattern = new StringBuilder();
      path.forEach(step -> {
        pattern.append("/");
        pattern.append(step.toString().replace("%", "%%"));
        });
      ACCESS_LOG.addHandler(new MongoAccessLogFileHandler(pattern.toString(), limit, count));
      // Raising the level to INFO makes run write entries instead of discarding them.
      ACCESS_LOG.setLevel(java.util.logging.Level.INFO);
    }
}
