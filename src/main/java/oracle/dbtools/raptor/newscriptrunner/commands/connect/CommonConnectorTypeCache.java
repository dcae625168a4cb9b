/*
 * Builds a registry of connector types and their properties, by default from ServiceLoader, and
 * validates it once in the constructor. Names, short names and help IDs are checked for word
 * characters, reserved symbols and duplicates; every problem is gathered into one buffer, printed,
 * and followed by an IllegalStateException, so no instance is returned from a failing registry.
 * Afterwards the maps are only read, with case-insensitive lookups. Each script context gets one
 * lazily created ConnectionContext whose property values start from each property's initial value
 * and can be filled from command-line style arguments.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;

import oracle.dbtools.raptor.newscriptrunner.CommonService;
import oracle.dbtools.raptor.newscriptrunner.ICommandHistory;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpBundleBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpContainer;

/**
 * Unchecked casts are needed because properties are stored under a wildcard type and handed back
 * typed by the caller's type parameter.
 */
@SuppressWarnings("unchecked")
public class CommonConnectorTypeCache implements ConnectorTypeCache
{
    /**
     * Keyed case-insensitively, so lookups for 'Abc' and 'ABC' find the same entry.
     */
    private final Map<String, ConnectorType> connectorTypeMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Property<?>> propertyMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Each registered property goes into exactly one of these two sets according to isFlag,
     * telling switch arguments apart from arguments that take a value.
     */
    private final Set<String> flagPropertyNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> valuePropertyNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Filled once in the constructor from the deduplicated help container references; the list
     * itself is returned to callers.
     */
    private final List<HelpContainer> helpContainers = new ArrayList<>();

    public CommonConnectorTypeCache()
    {
        // Discovers connector types through ServiceLoader, so every implementation registered as a
        // ConnectorType service provider is included.
        this(ServiceLoader.load(ConnectorType.class));
    }

    public CommonConnectorTypeCache(Iterable<ConnectorType> connectorTypesIterable)
    {
        // A default-ordered TreeSet, so the reserved-name check is case-sensitive, unlike the
        // registry maps.
        final Set<String> reservedNames = new TreeSet<>(ReservedNames.get());

        final StringBuilder errorBuff = new StringBuilder();
        // Maps each long and short property name seen so far to its property, so a clash can name
        // both sources.
        final Map<String, Property> propertyNames = new HashMap<>();
        // Tracks property instances already handled, so a property shared by several connector
        // types is verified and registered once, judged by the property's own equals.
        final Set<Property> properties = new HashSet<>();
        final Set<String> helpKeys = new HashSet<>();

        // References are collected in a set so a container referenced by several objects is
        // resolved once; the package's own Help bundle is always included.
        final Set<HelpContainerRef> helpContainerRefSet = new HashSet<>();
        helpContainerRefSet.add(HelpContainerRef.create(new HelpBundleBuilder(getClass().getPackageName() + ".Help").build()));

        for (ConnectorType connectorType : connectorTypesIterable)
        {
            final String connectorTypeName = connectorType.getName();
            verifyName(errorBuff, reservedNames, connectorTypeName);
            verifyHelpKey(errorBuff, helpKeys, connectorType);
            // A duplicate type name is reported, and the later type still replaces the earlier one
            // in the map; construction then fails at the end.
            if (connectorTypeMap.containsKey(connectorTypeName))
                errorBuff.append("\tconnector type must have unique name ").append(connectorTypeName).append('\n');

            final HelpContainerRef connectorHelpContainerRef = connectorType.getHelpContainer();
            if (connectorHelpContainerRef != null)
                helpContainerRefSet.add(connectorHelpContainerRef);

            connectorTypeMap.put(connectorType.getName(), connectorType);
            for (Property<?> property : connectorType.getProperties())
            {
                if (properties.add(property))
                {
                    verifyPropertyName(errorBuff, reservedNames, propertyNames, property);
                    verifyHelpKey(errorBuff, helpKeys, property);

                    final HelpContainerRef propertyHelpContainerRef = property.getHelpContainer();
                    if (propertyHelpContainerRef != null)
                        helpContainerRefSet.add(propertyHelpContainerRef);

                    propertyMap.put(property.getName(), property);
                    if (property.isFlag())
                        flagPropertyNames.add(property.getName());
                    else
                        valuePropertyNames.add(property.getName());
                }
            }
        }
        // Containers are resolved only after all types are scanned, in HashSet iteration order
        // rather than registration order.
        for (HelpContainerRef helpContainerRef : helpContainerRefSet)
            helpContainers.add(helpContainerRef.get());

        // Every option of a registered property must accept a missing value, meaning matchesNull
        // returns true; any option that does not is reported.
        for (Property<?> property : propertyMap.values())
        {
            for (Property<?> option : property.getOptions())
            {
                if (!option.matchesNull())
                    errorBuff.append("\tall property options must be optional (that is, matchesNull must be true)").append(option.getName()).append('\n');
            }
        }
        // All errors are gathered before failing, so one run shows every misconfiguration; the
        // exception has no message, and the detail goes to standard output.
        if (errorBuff.length() != 0)
        {
            System.out.println("Error initializing connector cache:\n" + errorBuff.toString());
            throw new IllegalStateException();            
        }
    }

    @Override
    public Class<? extends CommonService> getServiceClass()
    {
        return ConnectorTypeCache.class;
    }

    @Override
    public Set<String> getConnectorTypeNames()
    {
        // Returns a live view of the map rather than a copy, iterating in case-insensitive name
        // order.
        return connectorTypeMap.keySet();
    }

    @Override
    public ConnectorType getConnectorType(String name)
    {
        // A null name returns null instead of reaching the case-insensitive comparator, which
        // would throw on null.
        return name != null ? connectorTypeMap.get(name) : null;
    }

    @Override
    public Collection<ConnectorType> getConnectorTypes()
    {
        return connectorTypeMap.values();
    }

    @Override
    public Set<String> getPropertyNames()
    {
        return propertyMap.keySet();
    }

    @Override
    public <T> Property<T> getProperty(String name)
    {
        // The cast is unchecked, so the caller must ask for the type the property was declared
        // with.
        return name != null ? (Property<T>)propertyMap.get(name) : null;
    }

    @Override
    public Collection<Property<?>> getProperties()
    {
        return propertyMap.values();
    }

    @Override
    public Collection<HelpContainer> getHelpContainers()
    {
        return helpContainers;
    }

    @Override
    public boolean isFlagProperty(String propertyName)
    {
        // Membership is case-insensitive; an unregistered name is neither a flag property nor a
        // value property.
        return flagPropertyNames.contains(propertyName);
    }

    @Override
    public boolean isValueProperty(String propertyName)
    {
        return valuePropertyNames.contains(propertyName);
    }

    @Override
    public ConnectionContext getConnectionContext(final ScriptRunnerContext context)
    {
        // Stored in the script context's properties, so every caller for the same
        // ScriptRunnerContext shares one instance, and its state lasts across commands.
        ConnectionContext result = (ConnectionContext)context.getProperty("sqlcl.connection.properties");
        if (result == null)
        {
            // Remembers the current connector type, connection spec, property values and command,
            // so cloneCurrentConnection can reconnect with the same inputs.
            result = new ConnectionContext() {
                // Created once per context and seeded with every property's initial value, from
                // the maps filled during construction.
                private final PropertyValues contextPropertyValues = new ModifiablePropertyValuesImpl(context);

                private ConnectorType currentConnectorType;
                private String currentConnectionSpec;
                private PropertyValues currentPropertyValues;
                private ISQLCommand currentCommand;

                @Override
                public PropertyValues getContextPropertyValues()
                {
                    return contextPropertyValues;
                }

                @Override
                public ConnectorType getCurrentConnectorType()
                {
                    return currentConnectorType;
                }

                @Override
                public void setCurrentConnectorType(ConnectorType currentConnectorType)
                {
                    this.currentConnectorType = currentConnectorType;
                }

                @Override
                public String getCurrentConnectionSpec()
                {
                    return currentConnectionSpec;
                }

                @Override
                public void setCurrentConnectionSpec(String currentConnectionSpec)
                {
                    this.currentConnectionSpec = currentConnectionSpec;
                }

                @Override
                public PropertyValues getCurrentPropertyValues()
                {
                    // Falls back to the context-wide values until a connection sets its own.
                    return currentPropertyValues != null ? currentPropertyValues : getContextPropertyValues();
                }

                @Override
                public void setCurrentPropertyValues(PropertyValues currentPropertyValues)
                {
                    this.currentPropertyValues = currentPropertyValues;
                }

                @Override
                public ISQLCommand getCurrentCommand()
                {
                    return currentCommand;
                }

                @Override
                public void setCurrentCommand(ISQLCommand currentCommand)
                {
                    this.currentCommand = currentCommand;
                }

                @Override
                public Connection cloneCurrentConnection(BiConsumer<ConnectionProperty, String> propertyConsumer)
                {
                    Connection clonedConnection = null;
                    // Without a recorded connector type there is nothing to clone; the consumer
                    // receives an error message, and null is returned.
                    if (currentConnectorType != null)
                    {
                        ICommandHistory history = (ICommandHistory)context.getProperty("sqlcl.ihistorycommand");
                        // History recording is disabled while reconnecting, and the earlier flag,
                        // not simply false, is restored in finally even when connect throws.
                        boolean wasDisabled = false;
                        if (history != null)
                        {
                            wasDisabled = history.isDisabled();
                            history.setDisabled(true);
                        }
                        try
                        {
                            Connector connector = currentConnectorType.createConnector(
                                    ConnectorArgs.create(currentConnectionSpec, currentPropertyValues, context, currentCommand, propertyConsumer)
                                 );
                            clonedConnection = connector.connect();
                        }
                        finally
                        {
                            if (history != null)
                                history.setDisabled(wasDisabled);
                        }
                    }
                    else
                        propertyConsumer.accept(ConnectionProperty.ERROR_MESSAGE, Messages.getString(Messages.Key.NO_CONNECTION_TO_CLONE));
                    return clonedConnection;
                }
            };
            context.getProperties().put("sqlcl.connection.properties", result);
        }
        return result;
    }

    /**
     * Long names and optional short names share one namespace, so a short name equal to another
     * property's long name is reported as a duplication.
     */
    private void verifyPropertyName(
        StringBuilder errorBuff, Set<String> reservedNames, Map<String, Property> propertyNames, Property<?> property)
    {
        verifyName(errorBuff, reservedNames, propertyNames, property, property.getName());
        if (property.getShortName() != null)
            verifyName(errorBuff, reservedNames, propertyNames, property, property.getShortName());
    }

    private void verifyName(
        StringBuilder errorBuff, Set<String> reservedNames, Map<String, Property> propertyNames, Property<?> property, String name)
    {
        verifyName(errorBuff, reservedNames, name);
        // The first property to claim a name keeps it; later ones are only reported, with both
        // sources identified.
        if (propertyNames.containsKey(name))
        {
            errorBuff.append("\tname duplication for ").append(name)
                .append(" (sources ").append(propertyId(property)).append(" and ").append(propertyId(propertyNames.get(name))).append(")\n");
        }
        else
            propertyNames.put(name, property);
    }

    private void verifyName(StringBuilder errorBuff, Set<String> reservedNames, String name)
    {
        // \w+ must match the whole name, so a name with a hyphen or space fails; only a
        // well-formed name is then checked against the reserved symbols.
        if (!name.matches("\\w+"))
        {
            errorBuff.append("\tconnector, property and option names may only contain word characters (A-Z, a-z, 0-9 or _): ").append(name).append('\n');
        }
        else if (reservedNames.contains(name))
        {
            errorBuff.append("\tproperty may not be named using reserved symbol '").append(name).append("'").append('\n');
        }
    }

    private void verifyHelpKey(StringBuilder errorBuff, Set<String> helpKeys, NamedObject namedObject)
    {
        String helpId = namedObject.getHelpId();
        // One set serves connector types and properties alike, so help IDs must be unique across
        // both.
        if (!helpKeys.add(helpId))
            errorBuff.append("\tduplicate help ID '").append(helpId).append("' for object '").append(namedObject.getName()).append("'\n");
    }

    /**
     * Walks out through enclosing classes to the top-level one; a property class nested in a
     * ConnectorType yields connector::NAME, and any other yields property::NAME.
     */
    private String propertyId(Property property)
    {
        Class cls = property.getClass();
        Class outer = null;
        while (outer == null)
        {
            Class enclosing = cls.getEnclosingClass();
            if (enclosing == null)
                outer = cls;
            else
                cls = enclosing;
        }
        if (ConnectorType.class.isAssignableFrom(outer))
            return "connector::" + property.getName();
        return "property::" + property.getName();
    }

    /**
     * An inner class, so it reads the owning cache's propertyMap; each instance holds one value
     * per registered property.
     */
    private class ModifiablePropertyValuesImpl implements PropertyValues
    {
        private final ScriptRunnerContext context;
        private final Map<Property<?>, Object> valueMap;

        ModifiablePropertyValuesImpl(ScriptRunnerContext context)
        {
            this.context = context;
            valueMap = new HashMap<>();
            // Every registered property starts at its initial value, so getValueOf returns that
            // value until it is set.
            for (String propertyName : propertyMap.keySet())
            {
                Property<?> property = propertyMap.get(propertyName);
                valueMap.put(property, property.getInitialValue());
            }
        }

        ModifiablePropertyValuesImpl(ModifiablePropertyValuesImpl propertyValues)
        {
            context = propertyValues.context;
            // The copy is shallow: the map is new, but the value objects are shared with the
            // source.
            valueMap = new HashMap<>(propertyValues.valueMap);
        }

        @Override
        public PropertyValues createCopy()
        {
            return new ModifiablePropertyValuesImpl(this);
        }

        @Override
        public <T> void setValueOf(Property<T> property, Object value)
        {
            valueMap.put(property, value);
        }

        @Override
        public <T> T getValueOf(Property<T> property)
        {
            return (T)valueMap.get(property);
        }

        @Override
        public String asStringFor(ConnectorType connectorType, String separator)
        {
            StringBuilder buff = new StringBuilder();
            buff.append("type: ").append(connectorType.getName());

            // Lists only the given type's properties, skipping redacted ones and null values, with
            // names lowercased; with separator ', ' the result looks like 'type: T, p: v'.
            for (Property property : connectorType.getProperties())
            {
                if (!property.isRedacted())
                {
                    Object value = getValueOf(property);
                    if (value != null)
                    {
                        buff.append(separator).append(property.getName().toLowerCase()).append(": ").append(value.toString());
                    }
                }
            }
            return buff.toString();
        }

        @Override
        public String loadFromArgs(String[] args)
        {
            StringBuilder buff = new StringBuilder();

            Map<String, Object> rawValuesMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int argNo = 0; argNo < args.length; ++argNo)
            {
                String arg = args[argNo];
                // Tokens not starting with a dash, and dash tokens that name no property, are
                // skipped; a flag records 'true'.
                if (arg.startsWith("-"))
                {
                    String name = arg.substring(1);
                    Property<?> property = getProperty(name);
                    if (property != null)
                    {
                        if (property.isFlag())
                        {
                            // CONFIGURATION properties are parsed but left out of the returned
                            // text. For example, '-a x -b', with a as a value property and b as a
                            // flag, neither being CONFIGURATION, returns '-a x -b'.
                            if (property.getSetType() != SetType.CONFIGURATION)
                            {
                                if (buff.length() > 0)
                                    buff.append(" ");
                                buff.append(arg);
                            }
                            rawValuesMap.put(name, "true");
                        }
                        else if (argNo + 1 < args.length)
                        {
                            String value = args[argNo + 1];
                            if (property.getSetType() != SetType.CONFIGURATION)
                            {
                                if (buff.length() > 0)
                                    buff.append(" ");
                                buff.append(arg).append(" ").append(value);
                            }
                            rawValuesMap.put(name, value);
                        }
                    }
                }
            }

            // Values are created only after every argument is collected, so createValue can see
            // the other raw values; properties whose SetType is NONE are not stored.
            RawPropertyValues rawValues = RawPropertyValues.create(rawValuesMap);
            List<String> errors = new ArrayList<>();
            for (String name : rawValuesMap.keySet())
            {
                Property<?> property = getProperty(name);
                if (property != null && property.getSetType() != SetType.NONE)
                {
                    Object value = property.createValue(context, rawValues, errors::add);
                    setValueOf(property, value);
                }
            }
            // Errors are printed to standard output and make the method return null; values
            // created in the loop above stay set.
            for (String error : errors)
                System.out.println(error + "\n");
            if (!errors.isEmpty())
                return null;

            return buff.toString();
        }
    }
}
