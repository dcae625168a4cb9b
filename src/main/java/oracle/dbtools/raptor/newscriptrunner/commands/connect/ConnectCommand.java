/*
 * Implements the CONNECT command. The command text is parsed against a grammar built from the
 * properties in the shared connector-type cache. Recognised options become property values layered
 * over the session's context values. One connector type whose properties fit the request is
 * chosen, and the code connects, swaps the session's current connection, runs login scripts and
 * reports the result. When a name property is given without a connection spec, the current
 * connection's details are saved instead of connecting. Help pages come from the same grammar plus
 * one page set per connector type, and all collected errors are written to the context at the end.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.common.utils.ModelUtil;
import oracle.dbtools.db.ConnectionDetails;
import oracle.dbtools.db.ConnectionSaveHandler;
import oracle.dbtools.db.ConnectionStoreBridge;
import oracle.dbtools.db.LockManager;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.CommonServices;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerDbArb;
import oracle.dbtools.raptor.newscriptrunner.ScriptUtils;
import oracle.dbtools.raptor.newscriptrunner.commands.SetAppinfo;
import oracle.dbtools.raptor.newscriptrunner.commands.show.ShowLogin;
import oracle.dbtools.raptor.newscriptrunner.util.help.CommandPageAssemblers;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpContainer;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPages;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPagesBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.help.PageAssembler;
import oracle.dbtools.raptor.newscriptrunner.util.parser.OptionBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParameterBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Parser;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.parser.TypeBuilder;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;

/**
 * CONNECT command.
 */
public class ConnectCommand extends CommandListener implements IHelp {

    /**
     * Shared cache that supplies property names, connector types and the per-session connection
     * context; both the parser grammar and the help pages are rebuilt from it on every call, so
     * they follow its current contents.
     */
    private final ConnectorTypeCache cache = CommonServices.get(ConnectorTypeCache.class);

    /* (non-Javadoc)
     * @see oracle.dbtools.raptor.newscriptrunner.CommandListener#beginEvent(java.sql.Connection, oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext, oracle.dbtools.raptor.newscriptrunner.ISQLCommand)
     */
    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.raptor.newscriptrunner.CommandListener#endEvent(java.sql.Connection, oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext, oracle.dbtools.raptor.newscriptrunner.ISQLCommand)
     */
    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.raptor.newscriptrunner.CommandListener#handleEvent(java.sql.Connection, oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext, oracle.dbtools.raptor.newscriptrunner.ISQLCommand)
     */
    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        // Single error sink shared by the parser and the processor; it is printed only after
        // processing finishes, so parse, option, matching and connect messages come out together
        // in the order they were added.
        List<String> errorMessages = new ArrayList<>();
        Parser parser = new Parser(createConnectParser());
        // A new Parser is built from a fresh grammar on each invocation; parse yields an empty
        // Optional when the text cannot be parsed, and its messages land in errorMessages through
        // the method reference.
        Optional<ParsedCommand> parsedCommand = parser.parse(SQLPLUSUtil.cleanCommand(cmd).getSql(), errorMessages::add);
        if (parsedCommand.isPresent()) {
            ConnectCommandProcessor processor = new ConnectCommandProcessor(parsedCommand.get(), ctx, cmd, errorMessages);
            processor.connect(conn, cmd);
        }
        for (String errorMessage : errorMessages) {
            ctx.write(errorMessage + "\n");
        }
        // Returns true on every path, so CONNECT counts as handled even when parsing, matching or
        // connecting failed; failures surface only through the written messages.
        return true;
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.raptor.newscriptrunner.CommandListener#getCommand()
     */
    @Override
    public String getCommand() {
        return "CONNECT";
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.raptor.newscriptrunner.IHelp#getHelp(oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext, java.lang.String)
     */
    @Override
    public Optional<String> getHelp(final ScriptRunnerContext ctx, final String pagePath) {
        // Requires the linesize property to be set to an integer string; toString on a missing
        // value or parseInt on non-numeric text throws before any page is built.
        int lineSize = Integer.parseInt(ctx.getProperty("script.runner.setlinesize").toString());
        HelpPagesBuilder helpPagesBuilder = new HelpPagesBuilder().lineSize(lineSize);
        for (HelpContainer helpContainer : cache.getHelpContainers()) {
            helpPagesBuilder.addHelpContainer(helpContainer);
        }
        // Adds the generic CONNECT grammar, which has every cache property as an option, before
        // the per-connector variants, each of which lists only that connector's options.
        helpPagesBuilder.addPagesFor(createConnectParser());
        for (ConnectorType connectorType : cache.getConnectorTypes()) {
            helpPagesBuilder.addPages(createConnectorPageAssemblers(connectorType));
        }
        HelpPages helpPages = helpPagesBuilder.build();
        return helpPages.get(pagePath);
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.raptor.newscriptrunner.CommandListener#isSqlPlus()
     */
    @Override
    public boolean isSqlPlus() {
        return true;
    }

    /**
     * Builds the CONNECT/CONN grammar with one option per property name known to the cache, a
     * VERBOSE flag abbreviated V, and a CONNECTIONSPEC parameter that takes the rest of the text.
     */
    private Type createConnectParser() {
        TypeBuilder typeBuilder = new TypeBuilder("CONNECT")
            .truncations("CONN");
        for (String propertyName : cache.getPropertyNames()) {
            Property<?> property = cache.getProperty(propertyName);
            // Flag properties become Boolean options that are either present or absent; every
            // other property takes a String value that Property.createValue converts later.
            Class<?> propertyType = property.isFlag()? Boolean.class : String.class;
            OptionBuilder optionBuilder = new OptionBuilder(propertyType, propertyName)
                .helpKey(property.getHelpId());
            // A null short name means the option can be written only in full.
            if (property.getShortName() != null) {
                optionBuilder.abbreviations(property.getShortName());
            }
            typeBuilder.add(optionBuilder.build());
        }
        typeBuilder.add(new OptionBuilder(Boolean.class, "VERBOSE")
            .abbreviations("V")
            .build());
        // CONNECTIONSPEC swallows everything after the options and falls back to an empty string,
        // which connect() checks with hasLength to choose between saving and connecting.
        typeBuilder.add(new ParameterBuilder(String.class, "CONNECTIONSPEC")
            .remainder()
            .defaultValue("")
            .build());
        return typeBuilder.build();
    }

    /**
     * Builds help pages for one connector type: a base type named after the connector holds only
     * that connector's options plus VERBOSE and CONNECTIONSPEC, nested under a CONNECT/CONN node
     * so the pages read as a variant of CONNECT.
     */
    private Iterable<PageAssembler> createConnectorPageAssemblers(ConnectorType connectorType) {
        TypeBuilder typeBuilder = new TypeBuilder(connectorType.getName())
            .base()
            .helpKey(connectorType.getHelpId());
        for (Property<?> property : connectorType.getProperties()) {
            Class<?> propertyType = property.isFlag()? Boolean.class : String.class;
            OptionBuilder optionBuilder = new OptionBuilder(propertyType, property.getName())
                .helpKey(property.getHelpId());
            if (property.getShortName() != null) {
                optionBuilder.abbreviations(property.getShortName());
            }
            typeBuilder.add(optionBuilder.build());
        }
        Type connectNode;
        typeBuilder
            .add(new OptionBuilder(Boolean.class, "VERBOSE")
                     .abbreviations("V")
                     .build())
            .add(new ParameterBuilder(String.class, "CONNECTIONSPEC")
                     .remainder()
                     .defaultValue("")
                     .build());
        connectNode = new TypeBuilder("CONNECT")
                          .truncations("CONN")
                          .add(typeBuilder.build())
                          .build();
        return new CommandPageAssemblers(connectNode, connectNode);
    }

    /**
     * Carries the state of a single CONNECT invocation; connect() must assign commandProperties
     * and propertyValues before any other method runs, because matching and ConnectorInfo
     * construction read them.
     */
    private class ConnectCommandProcessor extends AbstractConnectionProcessor {
        private final List<String> errorMessages;
        private final ParsedCommand parsedCommand;
        private Set<Property<?>> commandProperties;
        private PropertyValues propertyValues;
        /**
         * Holds the executor of the most recently run login script; it is replaced on every
         * runLoginSQLFile call.
         */
        private ScriptExecutor scriptExecutor = null;

        /**
         * Per-candidate working state for one connector type; its field initialisers copy the
         * outer propertyValues and commandProperties when it is constructed, so it can only be
         * created after connect() has set both.
         */
        private class ConnectorInfo {
            ConnectorType connectorType;

            ConnectorInfo(ConnectorType connectorType) {
                this.connectorType = connectorType;
            }

            /**
             * A private copy, so that values one connector writes while parsing the spec never
             * leak into another candidate or into the shared property values.
             */
            PropertyValues connectorPropertyValues = propertyValues.createCopy();
            Set<Property<?>> connectorCommandProperties = new HashSet<>(commandProperties);
            List<String> connectorErrorMessages = new ArrayList<>();
            /**
             * Set by the matching phases in findMatchedConnector; a candidate counts as a final
             * choice only when this is true and its own error list is empty.
             */
            boolean matches = false;
        }

        ConnectCommandProcessor(ParsedCommand parsedCommand, ScriptRunnerContext ctx, ISQLCommand cmd, List<String> errorMessages) {
            super(ctx, cmd);
            this.parsedCommand = parsedCommand;
            this.errorMessages = errorMessages;
        }

        /**
         * Collects explicit properties and their values, then either saves the current connection
         * under a name or finds the matching connector and connects with it.
         */
        void connect(Connection currentConnection, ISQLCommand cmd) {
            commandProperties = getCommandProperties();
            propertyValues = getPropertyValues();
            // A null result means some option value failed to convert; those messages are already
            // in errorMessages, and the method then does nothing else.
            if (propertyValues != null) {
                ConnectionContext connectionContext = CommonServices.get(ConnectorTypeCache.class).getConnectionContext(ctx);
                String connectionSpec = (String)parsedCommand.getParameterValue("CONNECTIONSPEC");
                String name = ConnectionSaveHandler.getName(propertyValues);
                // The save branch runs only when no connection spec was typed and the property
                // values carry a name; any typed spec always leads to a connect attempt.
                if (!ModelUtil.hasLength(connectionSpec) && name != null) {
                    if (currentConnection == null) {
                        ScriptUtils.report(ctx, Messages.getString(Messages.Key.NO_CONNECTION_TO_SAVE));
                    } else {
                        // The save handler is built from the newly typed values and the current
                        // connector type, but it validates and saves the property values stored
                        // for the current connection.
                        ConnectionSaveHandler persistor =
                            ((ConnectionStoreBridge)ctx.getProperty("cli.conn.resolver"))
                            .createSaveHandler(ctx, propertyValues, connectionContext.getCurrentConnectorType());
                        Map<ConnectionProperty, String> connectProperties = new EnumMap<>(ConnectionProperty.class);
                        persistor.validateProperties(connectionContext.getCurrentPropertyValues(), connectProperties);
                        // Validation reports problems through ERROR_MESSAGE in the map; when that
                        // entry is set nothing is saved and the message is reported.
                        if (connectProperties.get(ConnectionProperty.ERROR_MESSAGE) != null) {
                            ScriptUtils.report(ctx, connectProperties.get(ConnectionProperty.ERROR_MESSAGE));
                        } else {
                            persistor.saveConnectionDetails(connectionContext.getCurrentPropertyValues(), currentConnection);
                        }
                    }
                } else {
                    // A null result means matching failed, and the ambiguous or unrecognised
                    // messages have already been added.
                    ConnectorInfo connectorInfo = findMatchedConnector();
                    if (connectorInfo != null) {
                        Connection newConnection =
                            processConnect(
                                currentConnection,
                                connectionContext.getCurrentConnectorType(),
                                (String)parsedCommand.getParameterValue("CONNECTIONSPEC"), 
                                connectorInfo.connectorPropertyValues,
                                connectorInfo.connectorType);
                        // Records whatever processConnect returns as the context's current
                        // connection.
                        ctx.setCurrentConnection(newConnection);
                    }
                }
            }
        }

        /**
         * Keeps only the cache properties the user typed explicitly, that is those whose option
         * has a non-null parsed value; an empty result means only a connection spec was given.
         */
        private Set<Property<?>> getCommandProperties() {
            Set<Property<?>> result = new HashSet<>();
            for (Property<?> property : cache.getProperties()) {
                String name = property.getName();
                if (parsedCommand.getOptionValue(name) != null) {
                    result.add(property);
                }
            }
            return result;
        }

        /**
         * Starts from a copy of the context's property values so the stored values are left
         * untouched, then overwrites only the explicitly typed properties with converted values.
         */
        private PropertyValues getPropertyValues() {
            PropertyValues result = cache.getConnectionContext(ctx).getContextPropertyValues().createCopy();
            RawPropertyValues rawValues = RawPropertyValues.create(parsedCommand);
            for (Property<?> property : commandProperties) {
                Object value = property.createValue(ctx, rawValues, errorMessages::add);
                result.setValueOf(property, value);
            }
            // Checks the whole shared list rather than just this loop's additions, so any earlier
            // message, including one from parsing, also makes the result null.
            if (!errorMessages.isEmpty()) {
                result = null;
            }
            return result;
        }

        /**
         * Chooses one connector type in three phases, each working on candidates that accept every
         * typed option and whose spec has already been parsed into their own copy. First, a
         * candidate matches if the user typed all of its required properties. Only if that yields
         * no error-free match is value-based matching tried. The final choice must be unique and
         * error-free.
         */
        private ConnectorInfo findMatchedConnector() {
            List<ConnectorInfo> matchCandidates = new ArrayList<>();
            for (ConnectorType connectorType : cache.getConnectorTypes()) {
                if (validCommandPropertiesFor(connectorType)) {
                    ConnectorInfo matchInfo = new ConnectorInfo(connectorType);
                    matchCandidates.add(matchInfo);
                    // The spec is parsed right after the candidate is created, so every later
                    // phase sees the values and errors that this connector's spec parser produced.
                    parseConnectionSpecFor(matchInfo);
                }
            }
            for (ConnectorInfo matchCandidate : matchCandidates) {
                if (matchByCommandProperties(matchCandidate)) {
                    matchCandidate.matches = true;
                }
            }
            ConnectorInfo result = null;
            List<ConnectorInfo> matches;
            // Value-based fallback: a candidate qualifies when all its required properties have
            // values from any source (context, options or spec), and its qualifying set is kept
            // for the superset test.
            if (!existMatchesWithoutError(matchCandidates)) {
                Map<ConnectorInfo, Set<Property<?>>> matchSetMap = new HashMap<>();
                for (ConnectorInfo matchCandidate : matchCandidates) {
                    Set<Property<?>> matchPropertySet = matchByPropertyValues(matchCandidate);
                    if (matchPropertySet != null) {
                        matchSetMap.put(matchCandidate, matchPropertySet);
                    }
                }
                // Exactly one value-qualified candidate matches outright, even if it also carries
                // parse errors; those are handled in the final selection.
                if (matchSetMap.size() == 1) {
                    for (ConnectorInfo matchCandidate : matchSetMap.keySet()) {
                        matchCandidate.matches = true;
                    }
                } else {
                    // With several candidates, a candidate matches when its required set contains
                    // every other's. For example, if A requires {user, host} and B requires
                    // {user}, A matches and B does not. If A requires {user, host} and B requires
                    // {user, port}, neither matches here.
                    for (ConnectorInfo matchCandidate : matchSetMap.keySet()) {
                        boolean superset = true;
                        Set<Property<?>> matchPropertySet = matchSetMap.get(matchCandidate);
                        for (Set<Property<?>> otherMatchSet : matchSetMap.values()) {
                            // The != is a reference test that only skips comparing a set with
                            // itself; two distinct but equal sets each contain the other, so both
                            // candidates are marked.
                            if (matchPropertySet != otherMatchSet && !matchPropertySet.containsAll(otherMatchSet)) {
                                superset = false;
                                break;
                            }
                        }
                        if (superset) {
                            matchCandidate.matches = true;
                        }
                    }
                    // When the superset test left no error-free match, every value-qualified
                    // candidate is marked, so the final step reports ambiguity or picks the single
                    // error-free one.
                    if (!existMatchesWithoutError(matchCandidates)) {
                        for (ConnectorInfo matchCandidate : matchSetMap.keySet()) {
                            matchCandidate.matches = true;
                        }
                    }
                }
            }
            // A unique error-free match wins. Several error-free matches give an ambiguous-request
            // error, and none at all lead to the error-reporting branch below.
            matches = findMatchesWithoutError(matchCandidates);
            if (!matches.isEmpty()) {
                if (matches.size() == 1) {
                    result = matches.get(0);
                } else {
                    errorMessages.add(Messages.getString(Messages.Key.AMBIGUOUS_CONNECT_REQUEST));
                }
            } else {
                List<ConnectorInfo> errorMatches = findMatchesWithError(matchCandidates);
                // Only when exactly one matched candidate failed are its own specific errors
                // shown; zero or several failed matches produce the generic unrecognised-request
                // message.
                if (errorMatches.size() == 1) {
                    ConnectorInfo matchInfo = errorMatches.get(0);
                    errorMessages.addAll(matchInfo.connectorErrorMessages);
                } else {
                    errorMessages.add(Messages.getString(Messages.Key.UNRECOGNIZED_CONNECT_REQUEST));
                }
            }
            return result;
        }

        /**
         * True as soon as any candidate is both marked as matching and free of errors; it decides
         * whether the fallback phases need to run.
         */
        private boolean existMatchesWithoutError(List<ConnectorInfo> matchCandidates) {
            for (ConnectorInfo matchCandidate : matchCandidates) {
                if (matchCandidate.matches && matchCandidate.connectorErrorMessages.isEmpty()) {
                    return true;
                }
            }
            return false;
        }

        private List<ConnectorInfo> findMatchesWithoutError(List<ConnectorInfo> matchCandidates) {
            List<ConnectorInfo> matches = new ArrayList<>();
            for (ConnectorInfo matchCandidate : matchCandidates) {
                if (matchCandidate.matches && matchCandidate.connectorErrorMessages.isEmpty()) {
                    matches.add(matchCandidate);
                }
            }
            return matches;
        }

         /**
          * Returns the matched candidates that collected errors, whose messages are used only when
          * exactly one such candidate exists.
          */
         private List<ConnectorInfo> findMatchesWithError(List<ConnectorInfo> matchCandidates) {
            List<ConnectorInfo> matches = new ArrayList<>();
             for (ConnectorInfo matchCandidate : matchCandidates) {
                if (matchCandidate.matches && !matchCandidate.connectorErrorMessages.isEmpty()) {
                    matches.add(matchCandidate);
                }
            }
            return matches;
        }

        /**
         * Every typed option must belong to the connector; with no typed options this holds for
         * every connector type, so all of them become candidates.
         */
        private boolean validCommandPropertiesFor(ConnectorType connectorType) {
            Collection<Property<?>> connectorProperties = connectorType.getProperties();
            for (Property<?> commandProperty : commandProperties) {
                if (!connectorProperties.contains(commandProperty)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Lets the connector parse the spec into this candidate's own values and error list. The
         * callbacks read from and write to the copy in ConnectorInfo and never touch the shared
         * values.
         */
        private void parseConnectionSpecFor(ConnectorInfo connectorInfo) {
            connectorInfo.connectorType.parseConnectionSpec(new ParseConnectionSpecArgs() {
                @Override public String getConnectionSpec() {
                    return (String)parsedCommand.getParameterValue("CONNECTIONSPEC");
                }

                @Override public <T> T getPropertyValue(Property<T> property) {
                    return connectorInfo.connectorPropertyValues.getValueOf(property);
                }

                @Override public void setPropertyValue(Property<?> property, Object value) {
                    // A value the spec tries to set for an option the user typed explicitly is
                    // refused, and an OPTION_OVERRIDE error naming that property is recorded on
                    // this candidate only.
                    if (connectorInfo.connectorCommandProperties.contains(property)) {
                        connectorInfo.connectorErrorMessages.add(MessageFormat.format(Messages.getString(Messages.Key.OPTION_OVERRIDE), property.getName()));
                    } else {
                        connectorInfo.connectorPropertyValues.setValueOf(property, value);
                    }
                }

                @Override public ScriptRunnerContext getScriptRunnerContext() {
                    return ctx;
                }

                @Override public ConnectorTypeCache getConnectorTypeCache() {
                    return cache;
                }

                @Override public void addError(String message) {
                    connectorInfo.connectorErrorMessages.add(message);
                }
            });
        }

        /**
         * Phase-one test. A candidate with no typed options never matches here, so a bare spec
         * always goes on to value-based matching. Properties that report matchesNull are optional
         * and are ignored.
         */
        private boolean matchByCommandProperties(ConnectorInfo connectorInfo) {
            if (connectorInfo.connectorCommandProperties.isEmpty()) {
                return false;
            }
            Collection<Property<?>> connectorProperties = connectorInfo.connectorType.getProperties();
            for (Property<?> connectorProperty : connectorProperties) {
                if (!connectorProperty.matchesNull()) {
                    if (!connectorInfo.connectorCommandProperties.contains(connectorProperty)) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Returns the set of this connector's required properties when every one of them has a
         * value, or null as soon as one is missing. A connector with no required properties yields
         * an empty set, which any other set contains.
         */
        private Set<Property<?>> matchByPropertyValues(ConnectorInfo connectorInfo) {
            Set<Property<?>> result = new HashSet<>();
            Collection<Property<?>> connectorProperties = connectorInfo.connectorType.getProperties();
            for (Property<?> connectorProperty : connectorProperties) {
                if (!connectorProperty.matchesNull()) {
                    if (connectorInfo.connectorPropertyValues.getValueOf(connectorProperty) == null) {
                        return null;
                    }
                    result.add(connectorProperty);
                }
            }
            return result;
        }

        /**
         * Connects in a fixed order: optional echo, validation, connect, session setup,
         * registration, context update, login scripts, save and report. Login scripts therefore
         * run on the new connection before its details are saved and before the banner is printed.
         */
        private Connection processConnect(Connection currentConnection, ConnectorType currentConnectorType, 
                String connectionSpec, PropertyValues connectorProperties, ConnectorType newConnectorType) {
            if (parsedCommand.isFlagSet("VERBOSE")) {
                // VERBOSE prints the resolved property values for the chosen connector type, one
                // per line, before any connection attempt.
                ctx.write(connectorProperties.asStringFor(newConnectorType, "\n") + "\n\n");
            }
            Map<ConnectionProperty, String> connectProperties = new EnumMap<>(ConnectionProperty.class);
            Connection newConnection = null;
            ConnectionStoreBridge connResolver = (ConnectionStoreBridge)ctx.getProperty("cli.conn.resolver");
            ConnectionSaveHandler saveHandler = connResolver.createSaveHandler(ctx, connectorProperties, newConnectorType);
            // The connector can report results such as an error message, privilege, connect
            // identifier or last login time into connectProperties through the put callback, which
            // the later steps read.
            Connector connector =
                newConnectorType.createConnector(ConnectorArgs.create(
                    connectionSpec,
                    connectorProperties,
                    ctx,
                    cmd,
                    connectProperties::put));

            // A validation error leaves newConnection null, so connect() is skipped and
            // initNewConnection takes its failure path with that error message.
            saveHandler.validateProperties(connectorProperties, connectProperties);
            if (connectProperties.get(ConnectionProperty.ERROR_MESSAGE) == null) {
                newConnection = connector.connect();
            }
            initNewConnection(currentConnection, currentConnectorType, newConnection, connectProperties);
            postProcessConnection(newConnection);
            // The connection context is updated only on success, so after a failure it still
            // describes the previous connection, and the save branch in connect() keeps using
            // those stored values.
            if (newConnection != null) {
                ConnectionContext connectionContext = CommonServices.get(ConnectorTypeCache.class).getConnectionContext(ctx);
                connectionContext.setCurrentConnectorType(newConnectorType);
                connectionContext.setCurrentConnectionSpec(connectionSpec);
                connectionContext.setCurrentPropertyValues(connectorProperties);
                connectionContext.setCurrentCommand(cmd);
            }
            processLoginScripts(newConnection);
            // Details are saved only for a live connection when no error message was recorded by
            // either the connector or the validation.
            if (newConnection != null && connectProperties.get(ConnectionProperty.ERROR_MESSAGE) == null) {
                saveHandler.saveConnectionDetails(connectorProperties, newConnection);
            }
            reportConnection(newConnection, connectProperties);
            return newConnection;
        }

        /**
         * Does nothing once the context has exited. On success it sets the session variables and
         * autocommit. On failure it reports the error, clears the session variables and sets
         * nolog. In both cases it then resets autotrace and, under the lock, commits and disposes
         * the old connection before installing the new one as current.
         */
        private void initNewConnection(Connection currentConnection, ConnectorType currentConnectorType, Connection newConnection, Map<ConnectionProperty, String> connectProperties) {
            if (!ctx.getExited()) {
                if (newConnection != null) {
                    if (currentConnection != null) {
                        if (ctx.getBaseConnection() != null) {
                            // Only when the connection being replaced is the base connection, and
                            // its connect identifier variable is not blank, is the resolved
                            // identifier stored as the connection id property.
                            if (currentConnection.equals(ctx.getBaseConnection())) {
                                if (!"".equals(ctx.getMap().get(ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString()))) {
                                    ctx.putProperty("script.runner.connection.id", ctx.doPromptReplaceSqlplusVar(ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString(), ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER));
                                }
                            }
                        }
                    }
                    String priv = connectProperties.get(ConnectionProperty.DEF_PRIVILEGE);
                    if (priv != null) {
                        ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._PRIVILEGE.toString(), priv);
                    } else {
                        // A connection that reports no privilege is recorded as NOTSYSDBA.
                        ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._PRIVILEGE.toString(), "NOTSYSDBA");
                    }
                    String connident = connectProperties.get(ConnectionProperty.DEF_CONNECT_IDENTIFIER);
                    // An identifier of 2 to 80 characters is used as given. A null identifier, or
                    // one of length 1 or 81 and up, blanks both variables and lets the context
                    // derive the identifier from the new connection.
                    if (connident != null && connident.length() > 1 && connident.length() < 81) {
                        ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString(), connident);
                    } else {
                        ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString(), "");
                        ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._SQL_ID.toString(), "");
                        ctx.doPromptReplaceSqlplusVar(newConnection, ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString(), ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER);
                    }
                    Boolean getCommit = (Boolean) ctx.getProperty("script.runner.autocommit.checkbox");
                    try {
                        // Autocommit is on only when the checkbox property is Boolean TRUE; a
                        // missing value means off. A failure to set it is only logged.
                        if (getCommit == null || getCommit.equals(Boolean.FALSE)) {
                            newConnection.setAutoCommit(false);
                        } else {
                            newConnection.setAutoCommit(true);
                        }
                    } catch (SQLException e) {
                        Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
                    }
                } else {
                    String failed = connectProperties.get(ConnectionProperty.ERROR_MESSAGE);
                    if (failed == null) {
                        // Fallback text used when neither the connector nor the validation
                        // supplied a message.
                        failed = "Unable to establish connection";
                    }
                    // On a top-level or classic command line, the not-connected notice is appended
                    // only if no SQL or OS error is pending and nolog is not TRUE. Other contexts
                    // get a CONNECTION_FAILED heading and a line-error layout instead.
                    if ((ctx.isCommandLine() && (ctx.getTopLevel() || ctx.isSQLPlusClassic())) ) {
                        if (ctx.getSqlError() == 0 && ctx.getOsError() == 0 && (ctx.getProperty("script.runner.sqlplus.nolog") == null || !Boolean.valueOf(ctx.getProperty("script.runner.sqlplus.nolog").equals(Boolean.TRUE)))) {
                            if(!failed.equals("")) {
                                failed = failed+"\n"+ScriptRunnerDbArb.getString("NO_LONGER_CONNECTED");
                            } else {
                                failed =
                                ScriptRunnerDbArb.getString("NO_LONGER_CONNECTED");
                            }
                        }
                        SQLPLUSUtil.report(ctx, failed);
                    } else {
                        if(!failed.equals("")) {
                            failed = ScriptRunnerDbArb.getString("CONNECTION_FAILED")+"\n"+failed;
                        } else {
                            failed = ScriptRunnerDbArb.getString("CONNECTION_FAILED");
                        }
                        // Uses the command's start line plus one and the fixed text "connect ..."
                        // rather than the real command text, then trims the formatted result.
                        SQLPLUSUtil.report(ctx, ScriptRunnerContext.lineErr(
                                SQLPLUSUtil.cleanCommand(cmd).getStartLine() + 1,
                                "  "
                                        + "connect ...", failed, ctx)
                                .trim());
                    }
                    SQLPLUSUtil.doWhenever(ctx,cmd, currentConnection, true);
                    if(currentConnection != null){
                        // The lock is taken only for an open connection and is always released in
                        // the finally block; the "Commit" notice is printed only outside a
                        // top-level command line and outside classic mode.
                        if ( !SQLPLUSUtil.isConnectionClosed(currentConnection) && LockManager.lock(currentConnection) ) {
                            try {
                                if ((!ctx.isCommandLine() || !ctx.getTopLevel()) && !ctx.isSQLPlusClassic()) {
                                    SQLPLUSUtil.report(ctx, "Commit");
                                }
                            } finally {
                                LockManager.unlock(currentConnection);
                            }
                        }
                    }
                    ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._PRIVILEGE.toString(), "");
                    ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString(), "");
                    ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._USER.toString(), "");
                    ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._SQL_ID.toString(), "");

                    // Sets nolog to true after clearing the variables; the lock block below still
                    // commits and disposes the old connection and installs the null result, so a
                    // failed CONNECT leaves the session without a connection.
                    ctx.setCurrentConnection(currentConnection);
                    ctx.putProperty("script.runner.sqlplus.nolog", true);
                }
                // Autotrace is switched off on both success and failure, so it never carries over
                // to a different session.
                ctx.putProperty("AUTOTRACE_STATE", false);
                ctx.putProperty("AUTOTRACE_TYPE", "NONE");
                // The lock result alone decides whether the swap happens. Unlock runs in finally
                // for the same connection that was locked, even though the current connection is
                // replaced inside the block.
                if  ( LockManager.lock(currentConnection) ) {
                    try {
                        if (currentConnection != null) {
                            SQLPLUSUtil.commitConnection(currentConnection);
                            disposeConnection(currentConnection,
                                currentConnectorType == null ? null :
                                currentConnectorType.createDisconnector(DisconnectorArgs.create(currentConnection, ctx, cmd)));
                        } else {
                            // When no previous connection exists, the first new connection becomes
                            // the base connection, but only if none is set yet.
                            if (ctx.getBaseConnection() == null) {
                                ctx.setBaseConnection(newConnection);
                            }
                        }
                        ctx.setCurrentConnection(newConnection);
                    } finally {
                        LockManager.unlock(currentConnection);
                    }
                }
            }
        }

        /**
         * Clears the preliminary-auth flag, then registers the new connection under its JDBC URL
         * with the connection resolver and prints the whole SQLWarning chain once, under a single
         * heading, before clearing it.
         */
        private void postProcessConnection(Connection newConnection) {
            ctx.putProperty("script.runner.PRELIM_AUTH", Boolean.FALSE);
            if (!ctx.getExited()) {
                if (newConnection != null) {
                    try {
                        ConnectionDetails cdFinal = new ConnectionDetails(newConnection.getMetaData().getURL());
                        cdFinal.setConn(newConnection);
                        ConnectionStoreBridge connResolver = (ConnectionStoreBridge)ctx.getProperty("cli.conn.resolver");
                        connResolver.addConnection(cdFinal);
                        ctx.putProperty("cli.conn.name", cdFinal.getUrl());
                        {
                            SQLWarning sw = newConnection.getWarnings();
                            if (sw != null) {
                                ScriptUtils.report(ctx, Messages.getString(Messages.Key.CONNECTION_WARNINGS));
                            }
                            // Walks the chain through getNextWarning and skips warnings that have
                            // no message; clearing afterwards stops the same warnings from being
                            // shown again.
                            while (sw != null) {
                                String w = sw.getLocalizedMessage();
                                if (w != null) {
                                    ScriptUtils.report(ctx, w);
                                }
                                sw = sw.getNextWarning();
                            }
                            newConnection.clearWarnings();  
                        }
                    } catch (SQLException e) {
                        Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
                    }
                    // Runs even when registration threw, because the SQLException is caught and
                    // only logged, so a live connection always clears nolog.
                    ctx.putProperty("script.runner.sqlplus.nolog", false);
                }
            }
        }

        /**
         * Forces echo off while login scripts run and restores the saved echo state in finally,
         * even if a script throws.
         */
        private void processLoginScripts(Connection newConnection) {
            if (newConnection != null) {
                Boolean oldEcho = ctx.isEchoOn();
                try {
                    SQLPLUSUtil.forceEcho(ctx, false, false);
                    Boolean commandLineConnect = (Boolean)ctx.getProperty("script.runner.commandlineconnect");
                    // The command-line-connect flag is consumed once: it is reset to FALSE, and
                    // substitution is switched on.
                    if ((commandLineConnect != null) && commandLineConnect.equals(Boolean.TRUE)) {
                        ctx.putProperty("script.runner.commandlineconnect", Boolean.FALSE);
                        ctx.setSubstitutionOn(true);
                    }
                    ctx.putProperty("script.runner.sqlplus.nolog", false);
                    final Object gloginSetting = ctx.getProperty("DBConfig.GLOGIN");
                    // Both the global and the user login scripts run only when the GLOGIN setting
                    // is Boolean true, and the global one always runs first.
                    if (gloginSetting != null && ((Boolean)gloginSetting).equals(Boolean.valueOf("true"))) {
                        runGLoginSQL(newConnection);
                        runUserLoginSQL(newConnection);
                    }
                } finally {
                    SQLPLUSUtil.forceEcho(ctx, oldEcho, true);
                }
            }
        }

        /**
         * For a command-line login, unless option x or silent is set, it prints the last login
         * time if no other login time is recorded, then a banner with the server version. Other
         * connections get a short "Connected." message unless silent.
         */
        private void reportConnection(Connection newConnection, Map<ConnectionProperty, String> connectProperties) {
            ctx.putProperty("script.runner.PRELIM_AUTH", Boolean.FALSE);
            if (!ctx.getExited() && newConnection != null) {
                if (ctx.getProperty("script.runner.cmdline.login") != null) {
                    if (ctx.getProperty("script.runner.sqlcl.optionx") == null &&
                        ctx.getProperty("script.runner.sqlplus.silent") == null &&
                        (ctx.getProperty("script.runner.PRELIM_AUTH") == null || ctx.getProperty("script.runner.PRELIM_AUTH").equals(Boolean.FALSE))) {
                        if(ctx.getProperty("sqlcl.last.login.time") == null) {
                            String lastLogin = connectProperties.get(ConnectionProperty.LAST_LOGIN_TIME);
                            if (lastLogin != null && !lastLogin.isEmpty()) {
                                ScriptUtils.report(ctx, MessageFormat.format("Last Successful login time: {0}\n", lastLogin));
                            }
                        }
                        String version = ctx.doPromptReplaceSqlplusVar(ScriptRunnerContext.SqlplusVariable._O_VERSION.toString(), ScriptRunnerContext.SqlplusVariable._O_VERSION);
                        ScriptUtils.report(ctx, MessageFormat.format(Messages.getString(Messages.Key.CONNECTED_TO), version) + "\n");
                    }
                    // The command-line login marker is removed after its first use, so later
                    // CONNECTs within the session use the short message.
                    ctx.getProperties().remove("script.runner.cmdline.login");
                } else if (ctx.getProperty("script.runner.PRELIM_AUTH") != null && ctx.getProperty("script.runner.PRELIM_AUTH").equals(Boolean.FALSE) &&
                    ctx.getProperty("script.runner.sqlplus.silent") == null) {
                    ScriptUtils.report(ctx, MessageFormat.format("{0}.", ScriptRunnerDbArb.getString("CONNECTED")));
                }
            }
        }

        /**
         * Runs the first login.sql found. When it lies in the working directory but not on
         * SQLPATH, a warning goes to both the output and the error log first. The flag marks the
         * run only while the script executes.
         */
        private void runUserLoginSQL(final Connection conn) {
            ArrayList<String> logins = ShowLogin.getLocations(ctx, "login.sql", true);
            String loginFile = ShowLogin.firstOrNull(logins);
            if (loginFile != null) {
                File f = new File(loginFile);
                if (f.exists()) {
                    ctx.putProperty("sqlcli.login.sql", Boolean.TRUE);

                    if (FileUtils.isFileOnCWD(f, ctx) && !FileUtils.isFileOnSQLPATH(f, ctx)) {
                        ctx.write(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("SQLPLUS.24"));
                        ctx.errorLog(ctx.getSourceRef(), oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("SQLPLUS.24"), "");
                    }
                    runLoginSQLFile(f, conn);
                    ctx.putProperty("sqlcli.login.sql", Boolean.FALSE);
                }
            }
        }

        private void runGLoginSQL(final Connection conn) {
            String gloginFile = ShowLogin.firstOrNull(ShowLogin.getLocations(ctx,"glogin.sql", false));
            if (gloginFile != null) {
                File file = new File(gloginFile);
                // The global script must exist and be readable, while the user script above is
                // checked only for existence.
                if (file.exists() && file.canRead()) {
                    ctx.putProperty("sqlcli.glogin.sql", Boolean.TRUE);
                    runLoginSQLFile(file, conn);
                    ctx.putProperty("sqlcli.glogin.sql", Boolean.FALSE);
                }
            }
        }

        /**
         * Runs a login file through a nested ScriptExecutor that shares this context. It bounds
         * the nesting depth and keeps the application-info stack in step, and it restores the
         * source reference, depth and top-level state afterwards whatever happens.
         */
        private void runLoginSQLFile(final File file, Connection conn) {
            String directoryRemoved = file.getName();
            // Name used in the error messages below; it stays "login.sql" when the canonical path
            // cannot be resolved.
            Object gloginFile = "login.sql";
            try {
                gloginFile = file.getCanonicalPath();
            } catch (IOException ioe) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, ioe.getStackTrace()[0].toString(), ioe);
            }
            if (FileUtils.isFileOnCWD(file, ctx) && !FileUtils.isFileOnSQLPATH(file, ctx)) {
                ctx.putProperty("LOGIN_FILE_ON_CWD", Boolean.TRUE);
            }
            String prevFile = ctx.getSourceRef();
            // At top level, or when no depth is recorded, the run counts as depth 1; a nested run
            // continues from the recorded depth.
            Integer localDepth = 0;
            try {
                if (!ctx.getTopLevel() && ctx.getProperty("script.runner.script_depth") != null) {
                    localDepth = (Integer) ctx.getProperty("script.runner.script_depth");
                } else {
                    localDepth = 1;
                }
                int oneOff = 0;
                String theName = "";
                String theGLogin = ShowLogin.firstOrNull(ShowLogin.getLocations(ctx, "glogin.sql", false));
                if (theGLogin != null) {
                    // Takes the base name after whichever of '/' or '\' appears last; for example
                    // "C:\x\glogin.sql" gives "glogin.sql". A file is treated as the global script
                    // by base name alone.
                    int slash = theGLogin.lastIndexOf("/");
                    int bslash = theGLogin.lastIndexOf("\\");
                    if (slash > bslash) {
                        bslash = slash;
                    }
                    if (bslash != -1) {
                        theName = theGLogin.substring(bslash + 1);
                    } else {
                        theName = theGLogin;
                    }
                }
                if (directoryRemoved != null && directoryRemoved.equals(theName)) {
                    oneOff = 1;
                }

                // The global script counts one level deeper. For example, at depth 19 login.sql
                // runs (19 < 20), but glogin.sql does not (19 + 1 = 20) and reports the
                // maximum-nesting error instead.
                if (localDepth + oneOff < 20) {
                    ctx.putProperty("sqlplus.login.file", Boolean.TRUE);
                    // A missing file throws FileNotFoundException here, which the outer catch
                    // reports as "No <path> found".
                    scriptExecutor = new ScriptExecutor(new FileInputStream(file), conn);
                    ctx.putProperty("runner", scriptExecutor);
                    scriptExecutor.setOut(out);
                    boolean localTopLevel = ctx.getTopLevel();
                    // The nested run sees a non-top-level context and a depth one higher, so
                    // scripts it starts are bounded by the same limit; top level is restored in
                    // the inner finally.
                    ctx.setTopLevel(false);
                    ctx.putProperty("script.runner.script_depth", localDepth + 1);
                    scriptExecutor.setScriptRunnerContext(ctx);
                    String pathval = file.getCanonicalPath();
                    ctx.setSourceRef(pathval);
                    // The executor's directory is the canonical path up to its last separator, so
                    // relative references inside the login script resolve next to it.
                    int ii = pathval.lastIndexOf(File.separator);
                    pathval = pathval.substring(0, ii);
                    scriptExecutor.setDirectory(pathval);
                    ArrayList <String> scrArrayList;
                    try {
                        // Pushes the script's base name onto the shared application-info stack and
                        // reports it with the stack size; the inner finally pops it and reports
                        // the new top, or the product name with 0 once the stack is empty.
                        scrArrayList = (ArrayList <String>) ctx.getProperty("script.runner.appinfo.arraylist");
                        scrArrayList.add(directoryRemoved);
                        ctx.putProperty("script.runner.appinfo.arraylist", scrArrayList);
                        if (!scrArrayList.isEmpty()) {
                            SetAppinfo.setAppinfo(ctx, ctx.getCurrentConnection(),scrArrayList.get(scrArrayList.size() - 1), scrArrayList.size());
                        }
                        scriptExecutor.run();
                    } finally {
                        ctx.setTopLevel(localTopLevel);
                        conn = scriptExecutor.getScriptRunnerContext().getCurrentConnection();
                        scrArrayList = (ArrayList <String>) ctx.getProperty("script.runner.appinfo.arraylist");
                        if (!scrArrayList.isEmpty()) {
                            scrArrayList.remove(scrArrayList.size() - 1);
                        }
                        ctx.putProperty("script.runner.appinfo.arraylist", scrArrayList);
                        if (!scrArrayList.isEmpty()) {
                            SetAppinfo.setAppinfo(ctx, ctx.getCurrentConnection(), scrArrayList.get(scrArrayList.size() - 1), scrArrayList.size());
                        } else {
                            SetAppinfo.setAppinfo(ctx, ctx.getCurrentConnection(), SQLPLUSUtil.getProductName(), 0);
                        }
                    }
                } else {
                    // Over the limit, classic mode gets a plain message, while other modes get a
                    // line error built from the CONNECT command's own line and text.
                    if (ctx.getProperty("sqlplus.classic.mode") != null && Boolean.parseBoolean(ctx.getProperty("sqlplus.classic.mode").toString())) {
                        SQLPLUSUtil.report(ctx, ScriptRunnerDbArb.getString("MAX_NEST_CLASSIC"));
                    } else {
                        SQLPLUSUtil.report(ctx, ScriptRunnerContext.lineErr(cmd.getStartLine() + 1, cmd.getSQLOrig(), ScriptRunnerDbArb.getString("MAX_NEST"), ctx));
                    }
                }
            } catch (FileNotFoundException e) {
                SQLPLUSUtil.report(ctx, "No " + gloginFile + " found");
            } catch (IOException e) {
                SQLPLUSUtil.report(ctx, "No " + gloginFile + " found");
            } finally {
                // Always restores the previous source reference, clears the login-file flag and
                // writes back localDepth, so a top-level run leaves the depth property at 1.
                ctx.setSourceRef(prevFile);
                ctx.removeProperty("sqlplus.login.file");
                ctx.putProperty("script.runner.script_depth", localDepth);
            }
        }

    }

}
