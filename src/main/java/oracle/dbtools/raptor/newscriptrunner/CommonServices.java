/*
 * Holds one process-wide registry that maps a CommonService type to its implementation. get goes
 * through getServices, which lazily creates a registry filled by ServiceLoader unless a subclass
 * instance has already registered itself. Both paths lock on CommonService.class, and the field is
 * volatile for the double-checked read.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;

public abstract class CommonServices
{
  public static <T extends CommonService> T get(Class<T> cls)
  {
    // Throws NullPointerException when no implementation is registered under cls's name.
    return Objects.requireNonNull(getServices().getService(cls));
  }

  protected CommonServices()
  {
    this(false);
  }

  /**
   * A second instance throws unless reset is true. This also happens when the lazily created
   * default already exists.
   */
  protected CommonServices(boolean reset)
  {
    synchronized (CommonService.class)
    {
      if (services != null && !reset)
      {
        throw new IllegalStateException("Internal Error: unexpected second instance of CommonServices");
      }
      // The default instance is not stored here, because getServices assigns it itself.
      if (!(this instanceof DefaultCommonServices))
      {
        services = this;
      }
    }
  }

  protected abstract <T extends CommonService> T getService(Class<T> impl);

  private static volatile CommonServices services;
  
  private static CommonServices getServices()
  {
    CommonServices lServices = services;
    if (lServices == null)
    {
      synchronized (CommonService.class)
      {
        lServices = services;
        if (lServices == null)
        {
          services = lServices = new DefaultCommonServices();
        }
      }
    }
    return lServices;
  }

  private static class DefaultCommonServices extends CommonServices
  {

    private final Map<String, CommonService> serviceMap = new HashMap<>();

    private DefaultCommonServices()
    {
      for (CommonService service : ServiceLoader.load(CommonService.class))
      {
        // Keyed by class name, so a later provider for the same service class overwrites an
        // earlier one in ServiceLoader order.
        serviceMap.put(service.getServiceClass().getName(), service);
      }
    }

    @Override
    protected <T extends CommonService> T getService(Class<T> cls)
    {
      return (T) serviceMap.get(cls.getName());
    }
  }
  
}
