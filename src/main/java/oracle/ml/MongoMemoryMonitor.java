/*
 * Keeps a heap-pressure level (normal, stressed or critical) that two JMX listeners update and
 * getMememoryStatus reads. The constructor picks the first heap pool that supports usage
 * thresholds and sets its collection-usage threshold to 99% of its size. A listener on the memory
 * bean raises the level to critical when that threshold is exceeded. A GCListener registered on
 * every garbage collector lowers the level after a collection, judged by the pool whose name
 * contains "Eden". The level is raised only by the threshold notification and lowered only by
 * GCListener.
 */
package oracle.ml;

import com.sun.management.GarbageCollectionNotificationInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

public class MongoMemoryMonitor {
  /**
   * Atomic because the listeners run on notification threads while callers read it; starts at
   * normal.
   */
  AtomicInteger status = new AtomicInteger(MEMORY_NORMAL);

  MemoryPoolMXBean tenuredGen;

  final double threshold = 0.99;
  static final Logger LOG = Logger.getLogger(MongoMemoryMonitor.class.getName());

  public static final int MEMORY_NORMAL = 0;
  public static final int MEMORY_STRESSED = 1;
  public static final int MEMORY_CRITICAL = 2;

  public MongoMemoryMonitor() {
    try {
      tenuredGen = ManagementFactory.getMemoryPoolMXBeans()
          .stream()
          .filter(pool -> pool.getType() == MemoryType.HEAP)
          .filter(MemoryPoolMXBean::isUsageThresholdSupported)
          .findFirst()
          .orElseThrow(() -> new IllegalStateException("OldGen MemoryPoolMXBean not found"));
    } catch (IllegalStateException e) {
      LOG.severe(e.getMessage());
      // With no suitable pool no listener is registered, so the status stays normal for the life
      // of this object.
      return ;
   }

    LOG.fine("The MemoryPoolMXBean is " + tenuredGen.getName() );

    MemoryUsage usage = tenuredGen.getUsage();
    // getMax is -1 when undefined; in that case, or when max exceeds committed, committed memory
    // is used instead, e.g. max 8 GB and committed 2 GB give a threshold near 1.98 GB.
    long size = usage.getMax();
    if (size < 0 || size > usage.getCommitted()) {
      size = usage.getCommitted();
    }
    // Notified when the pool is still above this share of its size after a collection.
    tenuredGen.setCollectionUsageThreshold((long)( threshold * size));
    NotificationEmitter emitter = (NotificationEmitter) ManagementFactory.getMemoryMXBean();
    emitter.addNotificationListener((notification, handback) -> {
      if (MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED
          .equals(notification.getType())) {

        MemoryUsage oldGenUsage = tenuredGen.getUsage();
        long max = oldGenUsage.getMax();
        long used = oldGenUsage.getUsed();

        // The only place the status becomes critical.
        status.getAndSet(MEMORY_CRITICAL);
        LOG.severe("Memory critical:"  + (used * 100.0) / max + "%");
      }
    }, null, null);

    List<GarbageCollectorMXBean>  gcbeans = 
       java.lang.management.ManagementFactory.getGarbageCollectorMXBeans();

    for (GarbageCollectorMXBean gcbean : gcbeans) {
      emitter = (NotificationEmitter)gcbean;
      emitter.addNotificationListener(new GCListener() ,null, null);
        
    }
  }
  class GCListener implements NotificationListener {

    public void handleNotification(Notification notification, 
                                   Object handback) {
        if (notification.getType().
                equals(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION)) {

            CompositeData cd = (CompositeData) notification.getUserData();
            GarbageCollectionNotificationInfo info = GarbageCollectionNotificationInfo.from(cd);

            String action = info.getGcAction();
            String cause = info.getGcCause();
            if (LOG.isLoggable(Level.FINE))
                LOG.fine(action + "cause: " + cause);

            Map<String,MemoryUsage> mem = info.getGcInfo().getMemoryUsageAfterGc();

            for(Map.Entry<String, MemoryUsage> entry : mem.entrySet()){
                String name = entry.getKey() ;
                // Only the first entry whose name contains "Eden" is examined; the return below
                // ends this notification, and with no such pool nothing changes.
                if (name.contains("Eden")){

                    MemoryUsage memdetail = entry.getValue();

                    long memCommitted = memdetail.getCommitted();

                    long memMax = memdetail.getMax();

                    long memUsed = memdetail.getUsed();
		    
	            // Percentage of committed, not of max: 900 MB used of 1000 MB committed gives
	            // 90.0.
	            double ratio = (memUsed * 100.0)/ memCommitted;

                    boolean expanded = (memMax == memCommitted);
                    if (LOG.isLoggable(Level.FINE))
                        LOG.fine(name + (expanded ? "(fully expanded)": "(still expandable)") + 
                            "  usage=" + ratio + "%");

                    // Only a raised status is touched, so a collection never raises it. A pool
                    // that can still grow resets to normal; a fully expanded one goes to normal
                    // below STRESSED_LEVEL, to stressed below CRITICAL_LEVEL, and stays as is at
                    // or above it. With defaults, critical at ratio 95 becomes stressed.
                    if (status.get() != MEMORY_NORMAL) {
		        if (!expanded) 
                        {
                          status.getAndSet(MEMORY_NORMAL);
      		          LOG.severe("Memory Normal" );
                        }
		        else
		        {
		          if (ratio < STRESSED_LEVEL) 
			  {
			    status.getAndSet(MEMORY_NORMAL);
			    LOG.severe("Memory Normal" );
			  }
		          else if (ratio < CRITICAL_LEVEL) 
		          {
		            status.getAndSet(MEMORY_STRESSED);
		  	    LOG.severe("Memory Stressd");
		          }
		        }
	            }
                  return;
                  
                }
            }
        }
    }     
  }

  public int getMememoryStatus() {
    return this.status.get();
  }

  /**
   * Percent levels read once at class load from system properties, defaulting to 90 and 99 when a
   * property is absent or not an integer.
   */
  static final int STRESSED_LEVEL = Integer.getInteger("oracle.ml.MongoMemoryMonitor.STRESSED_LEVEL",90);
  static final int CRITICAL_LEVEL = Integer.getInteger("oracle.ml.MongoMemoryMonitor.CRITICAL_LEVEL",99);

}
