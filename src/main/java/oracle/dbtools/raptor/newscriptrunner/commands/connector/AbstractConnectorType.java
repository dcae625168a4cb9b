package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import oracle.dbtools.raptor.newscriptrunner.CommonServices;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorType;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorTypeCache;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.Disconnector;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.DisconnectorArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.FlagProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.HelpContainerRef;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.Property;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpContainer;

/**
 * Supports many of the common features of {@link ConnectorType} providing default implementations for the majority of the required methods.
 */
public abstract class AbstractConnectorType implements ConnectorType
{
  /**
   * Construct a new <code>AbstractConnectorType</code>.
   * <p>
   * Derived classes should typically also provide an {@link #addPropertiesTo(List)} implementation.
   */
  public AbstractConnectorType()
  {
    // Runs in the base constructor, so these overrides execute before any subclass field
    // initializers and must not rely on subclass instance state. Order is fixed: selector first,
    // then inheritable properties, then type-specific ones.
    properties.add(createSelectorProperty(this.getName(), this.getShortName(), isSelectorMandatory()));
    addInheritablePropertiesTo(properties);
    addPropertiesTo(properties);
  }

  @Override
  public List<Property<?>> getProperties()
  {
    // Returns the same list instance built in the constructor, not a copy.
    return properties;
  }

  @Override
  public Disconnector createDisconnector(DisconnectorArgs args)
  {
    return new DefaultDisconnector(args.getConnection());
  }

  /**
   * Indicates if the selector property associated with this connector type is always required or not.
   * <p>
   * The default behavior is to not have the selector property as required, so the selector property
   * may also match a <code>null</code> value.
   *
   * @return <code>true</code> if the selector is always mandatory.
   */
  protected boolean isSelectorMandatory()
  {
    return false;
  }

  /**
   * Adds properties that are known to be relevant to this connector type which the primary connector inherits from the input properties.
   * <p>
   * To inherit additional properties one can override this method as follows:
   * <pre>
   * &#064;Override
   * protected void addInheritablePropertiesTo(List&lt;Property&lt;?&gt;&gt; properties)
   * {
   *   properties.add(SQLProperty.SQL_ONLY);
   *   super.addInheritablePropertiesTo(properties);
   * }
   * </pre>
   * It is recommended that the <code>addInheritablePropertiesTo(List)</code> method of the super class be invoked <i>after</i> adding custom
   * properties.
   *
   * @param properties
   *          the list of properties where inheritable properties should be added.
   * @see #addPropertiesTo(List)
   */
  protected void addInheritablePropertiesTo(List<Property<?>> properties)
  {
    // empty base implementation
  }

  /**
   * Adds properties that are custom and specific to this connector type (or inherited from derived types) to the provided <code>properties</code>
   * where the implementation can then consume values from a set of connector arguments.
   * <p>
   * Override this method if a derived connector type introduces custom/specific properties.
   * <pre>
   * &#064;Override
   * public void addPropertiesTo(List&lt;Property&lt;&gt;&gt; properties)
   * {
   *   properties.add(MyCustomProperty.MY_PROPERTY);
   *   super.addPropertiesTo(properties);
   * }
   * </pre>
   *
   * @param properties
   *          the properties to which the custom properties should be added.
   * @see #addInheritablePropertiesTo(List)
   */
  protected void addPropertiesTo(List<Property<?>> properties)
  {
    // empty base implementation
  }

  /**
   * Creates and returns a {@link FlagProperty} used to indicate an interest in using the connector type as name or short name.
   *
   * @param name
   *          the name of the connector type.
   * @param shortName
   *          the short name of the connector type.
   * @param mandatory
   *          whether the selector is always required.
   *
   * @return a selector property with help support for the connector type.
   */
  private FlagProperty createSelectorProperty(String name, String shortName, boolean mandatory)
  {
    FlagProperty selector = new FlagProperty()
    {
      @Override
      public String getName()
      {
        return name;
      }

      @Override
      public String getShortName()
      {
        return shortName;
      }

      @Override
      public String getHelpId()
      {
        // For example, the name "WALLET" gives the help id "WALLET_SELECTOR".
        return this.getName() + "_SELECTOR";
      }

      @Override
      public HelpContainerRef getHelpContainer()
      {
        return HelpContainerRef.create(selectorHelpContainer);
      }

      @Override
      public boolean matchesNull()
      {
        // A non-mandatory selector also matches when no value is given, so the type can be chosen
        // without naming it.
        return !mandatory;
      }

      @Override
      public boolean isFlag()
      {
        return true;
      }
    };

    // The suppliers are lazy, so the help bundle is only looked up when help text is requested,
    // not while a connector type is being constructed. Each selector registers three keys: the id,
    // id + "_SH" and id + "_EX". With "WALLET", the arguments are "WALLET" and, for the example,
    // also "wallet".
    selectorHelpMap.put(selector.getHelpId(), () -> MessageFormat.format(
            getHelpBundle().get("SELECTOR_PROPERTY").get(), this.getName().toUpperCase()));
    selectorHelpMap.put(selector.getHelpId() + "_SH", () -> MessageFormat.format(
            getHelpBundle().get("SELECTOR_PROPERTY_SH").get(), this.getName().toUpperCase()));
    selectorHelpMap.put(selector.getHelpId() + "_EX", () -> MessageFormat.format(
            getHelpBundle().get("SELECTOR_PROPERTY_EX").get(), this.getName().toUpperCase(), this.getName().toLowerCase()));

    return selector;
  }

  private final List<Property<?>> properties = new ArrayList<>();

  /**
   * Static and shared by every connector type; entries are keyed by help id, so two types with the
   * same name write to the same keys.
   */
  private static final Map<String, Supplier<String>> selectorHelpMap = new HashMap<>();

  /**
   * The container has an empty name and resolves keys only through selectorHelpMap. An unknown key
   * or a null supplier result gives an empty Optional.
   */
  private static final HelpContainer selectorHelpContainer = new HelpContainer()
  {
    @Override
    public String getContainerName()
    {
      return "";
    }

    @Override
    public Optional<String> get(String key)
    {
      Supplier<String> supplier = selectorHelpMap.get(key);
      if (supplier != null)
        return Optional.ofNullable(supplier.get());

      return Optional.empty();
    }
  };

  private static HelpContainer helpBundle;

  private static HelpContainer getHelpBundle()
  {
    // The first container whose name matches is cached. If none matches, the field stays null,
    // null is returned, and the search is repeated on the next call.
    if (helpBundle == null)
    {
      String bundleName = ConnectorTypeCache.class.getPackageName() + ".Help";
      for (HelpContainer helpContainer : CommonServices.get(ConnectorTypeCache.class).getHelpContainers())
      {
        if (bundleName.equals(helpContainer.getContainerName()))
        {
          helpBundle = helpContainer;
          break;
        }
      }
    }

    return helpBundle;
  }
}
