/*
 * Runs the SQL*Plus DISCONNECT command, also accepted as DISC. handleEvent parses the command text
 * against the type from createParserType, and only a successful parse creates the inner processor.
 * The processor reads the context's current connector type and, when one is set, prints the
 * disconnect message, commits, and closes the connection through that type's disconnector. It then
 * clears the connection-related SQL*Plus variables and marks the session as nolog. Finally it
 * clears the current connector type and the current connection. Parse errors are written to the
 * output afterwards, and the command always reports itself handled.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.CommonServices;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerDbArb;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPages;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPagesBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Parser;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.parser.TypeBuilder;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;

/**
 * SQL*Plus-compliant DISCONNECT command
 */
public class DisconnectCommand extends CommandListener implements IHelp {

    /**
     * Works on the ctx held by AbstractConnectionProcessor, so every step below reads and changes
     * the same script context.
     */
    private class DisconnectCommandProcessor extends AbstractConnectionProcessor {
        DisconnectCommandProcessor(ScriptRunnerContext ctx, ISQLCommand cmd) {
            super(ctx, cmd);
        }

        /**
         * The connector type and the connection are cleared even when no connector type was set.
         * After this call the context never holds a connection, but the connection is closed only
         * when a type is known.
         */
        void disconnect(Connection conn, ISQLCommand cmd) {
            ConnectionContext connectionContext = CommonServices.get(ConnectorTypeCache.class)
                    .getConnectionContext(ctx);
            ConnectorType currentConnectorType = connectionContext.getCurrentConnectorType();
            if (currentConnectorType != null) {
                processDisconnect(conn, cmd, currentConnectorType);
            }
            connectionContext.setCurrentConnectorType(null);
            ctx.setCurrentConnection(null);
        }

        private void processDisconnect(Connection connection, ISQLCommand cmd, ConnectorType connectorType) {
            // The variables below are reset whenever a connector type is current, even if the
            // connection is null or already closed.
            if (connection != null && !SQLPLUSUtil.isConnectionClosed(connection)) {
                // Under preliminary authentication (property set to TRUE) the message and the
                // commit are skipped, but the connection is still disposed. A missing property or
                // FALSE counts as normal authentication.
                if (ctx.getProperty("script.runner.PRELIM_AUTH") == null
                        || ((Boolean) ctx.getProperty("script.runner.PRELIM_AUTH")).equals(Boolean.FALSE)) {
                    disconnectMessage(connection, ctx);
                    SQLPLUSUtil.commitConnection(connection);
                }
                // Closing is left to the disconnector that the connector type builds from the
                // connection, context and command.
                disposeConnection(connection,
                        connectorType.createDisconnector(DisconnectorArgs.create(connection, ctx, cmd)));
            }
            ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString(), "");
            ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._USER.toString(), "");
            ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._SQL_ID.toString(), "");
            ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._PRIVILEGE.toString(), "");
            // Marks the context as not logged in, as SQL*Plus does after a disconnect.
            ctx.putProperty("script.runner.sqlplus.nolog", true);
        }

        private void disconnectMessage(Connection conn, ScriptRunnerContext src) {
            if (conn == null || SQLPLUSUtil.isConnectionClosed(conn)) {
                return;
            }
            // The version text shown in the message comes from the _O_VERSION substitution
            // variable.
            String localOVersion = src.doPromptReplaceSqlplusVar(
                    ScriptRunnerContext.SqlplusVariable._O_VERSION.toString(),
                    ScriptRunnerContext.SqlplusVariable._O_VERSION);
            // The XOR prints the message when exactly one side is true. With silent unset and
            // optionx unset it prints (true ^ false). With both set it also prints (false ^ true).
            // With silent unset and optionx set it stays quiet (true ^ true).
            if ((src.getProperty("script.runner.sqlplus.silent") == null)
                    ^ (src.getProperty("script.runner.sqlcl.optionx") != null)) {
                src.write(ScriptRunnerDbArb.format("DISCONNECTED_FROM", localOVersion) + "\n");
                try {
                    src.getOutputStream().flush();
                } catch (IOException e) {
                    // a failed flush is ignored
                }
            }
        }

    }

    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        List<String> errorMessages = new ArrayList<String>();
        Parser parser = new Parser(createParserType());
        Optional<ParsedCommand> parsedCommand = parser.parse(SQLPLUSUtil.cleanCommand(cmd).getSql(),
                errorMessages::add);
        // A failed parse skips the disconnect entirely and leaves only the collected messages to
        // write.
        if (parsedCommand.isPresent()) {
            DisconnectCommandProcessor processor = new DisconnectCommandProcessor(ctx, cmd);
            processor.disconnect(conn, cmd);
        }
        for (String errorMessage : errorMessages) {
            ctx.write(errorMessage + "\n");
        }
        // True is returned even after parse errors, so the command counts as handled.
        return true;
    }

    @Override
    public String getCommand() {
        return "disconnect";
    }

    @Override
    public Optional<String> getHelp(ScriptRunnerContext ctx, String pagePath) {
        // The linesize property must be present and numeric, or parseInt throws.
        int lineSize = Integer.parseInt(ctx.getProperty("script.runner.setlinesize").toString());
        HelpPages helpPages = new HelpPagesBuilder().lineSize(lineSize).addHelpContainerFor(this)
                .addPagesFor(createParserType()).build();
        return helpPages.get(pagePath);
    }

    @Override
    public boolean isSqlPlus() {
        return true;
    }

    private Type createParserType() {
        // The same type drives parsing in handleEvent and help pages in getHelp, so both accept
        // DISCONNECT and its DISC truncation.
        return new TypeBuilder("DISCONNECT").truncations("DISC").build();
    }

}
