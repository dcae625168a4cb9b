/*
 * Runs a periodic check on a Jetty connector: each run scans its open Mongo connections and asks
 * any request running longer than the configured operation timeout to cancel. It then reschedules
 * itself on the connector's scheduler. The timeout is read again on every run, and a value of zero
 * or less ends the chain of runs.
 */
package oracle.ml.jetty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ml.MongoConfiguration;
import oracle.ml.MongoContext;
import oracle.ml.MongoServer;

import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.ssl.SslConnection;
import org.eclipse.jetty.server.Connector;

public class MongoRequestMonitor implements Runnable
{
  static final Logger LOG = Logger.getLogger(MongoRequestMonitor.class.getName()) ;

  Connector connector ;
  MongoConfiguration configuration ;

  public MongoRequestMonitor(Connector connector, MongoConfiguration configuration)
  {
    this.configuration = configuration ;
    this.connector = connector ;
  }

  private long getTimeout()
  {
    return configuration.getOpTimeout() ;
  }

  @Override
  public void run()
  {
    // Errors from the scan are logged and not rethrown, so the reschedule below still happens.
    long delay = getTimeout() ;
    try {
      requestCheck(delay);
    } catch (Exception e) {
      LOG.severe(MongoServer.renderException(e));
    }
    schedule(delay);
  }

  public void schedule() {
      schedule(getTimeout());
  }

  public void schedule(long time) {
      if (LOG.isLoggable(Level.FINE)) LOG.fine("Request monitor is scheduled: " + time);
      if (time > 0) // a timeout of 0 means no timeout
        connector.getScheduler().schedule(this, time, TimeUnit.MILLISECONDS);
  }

  /**
   * Example: a timeout of 30000 ms, a start time of 100000 and a current time of 131000 give a
   * delta of 31000, which exceeds the timeout, so the log reports 31 seconds and cancellation is
   * requested.
   */
  void requestCheck(long timeout) {
      long currTime = System.currentTimeMillis();
      for (MongoConnection con : getCurrentConnections()) {
        MongoContext ctx = con.getMongoContext();
        if (ctx == null) {
          // TODO report that there is no context
          continue;
        }
        long startTime = ctx.getExecStartTime();
        // A start time of zero or less is treated as no request in progress.
        if (startTime <= 0) {
          // TODO report that there is no startTime
          continue;
        }
        long deltaTime = currTime - startTime;
        if (deltaTime > timeout) {
          String clientAddress = ctx.getClientAddress();
          LOG.fine("Request on connection " + clientAddress + " has been running for " + Long.toString(deltaTime / 1000) + " seconds");
          if (ctx.cancelSodaOperation()) {
            // TODO: report success?
          } else {
            // TODO: report failure
          }
        }
      }
  }

  /**
   * SSL connections are unwrapped to reach the connection beneath them; closed endpoints and
   * non-Mongo connections are skipped.
   */
  public Collection<MongoConnection> getCurrentConnections()
  {
    ArrayList<MongoConnection> result = new ArrayList<>() ;
    Collection<EndPoint> endPoints = connector.getConnectedEndPoints();
    for (EndPoint ep : endPoints) {
      Connection con = ep.getConnection();
      if (con instanceof SslConnection) {
        SslConnection sslCon = (SslConnection) con ;
        SslConnection.DecryptedEndPoint decryptedEndPoint = sslCon.getDecryptedEndPoint();
        con = decryptedEndPoint.getConnection() ;
      }
      if (ep.isOpen() && con instanceof MongoConnection) {
        result.add((MongoConnection) con);
      }
    }
    return result ;
  }


}
