package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.commands.SetTNSAdmin;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.DisconnectCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.SetShowConnectorProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand;

/**
 * Runs a script line by line: each line becomes a SQLCommand and goes to the registered command
 * listeners. Its main runs the shell on standard input.
 */
public class ScriptExecutor {
    private final BufferedReader reader;
    private final Connection conn;
    /**
     * The order here decides which listener is offered a SET or SHOW first, and the first one
     * whose handleEvent returns true ends the search.
     */
    private final List<CommandListener> listeners = Arrays.asList(
            new ConnectCommand(), new DisconnectCommand(), new SetTNSAdmin(), new SetShowConnectorProperty());
    private OutputStream out = System.out;
    private ScriptRunnerContext ctx;
    private String directory;
    private boolean prompt;

    public ScriptExecutor(InputStream in, Connection conn) {
        // Input is always decoded as UTF-8, whatever the platform default is.
        this.reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        this.conn = conn;
    }

    public void setOut(OutputStream out) {
        this.out = out;
    }

    public void setScriptRunnerContext(ScriptRunnerContext ctx) {
        this.ctx = ctx;
    }

    public ScriptRunnerContext getScriptRunnerContext() {
        return ctx;
    }

    /**
     * The directory of the script being run.
     */
    public void setDirectory(String directory) {
        this.directory = directory;
    }

    /**
     * Reads and runs every line until the end of the input or EXIT. Without a context set, a
     * top-level one is made on the output and the connection given.
     */
    public void run() {
        if (ctx == null) {
            ctx = new ScriptRunnerContext(out);
            ctx.setCurrentConnection(conn);
        }
        // This becomes the static current context before any line runs, so the commands reached
        // from this run see this context.
        ScriptRunnerContext.setCurrentContext(ctx);
        try {
            int lineNo = 0;
            String line;
            // Exit is checked before prompting, so no prompt is printed after EXIT. prompt() only
            // prints and always returns true. End of input ends the loop.
            while (!ctx.getExited() && prompt() && (line = reader.readLine()) != null) {
                if (ctx.isEchoOn()) {
                    ctx.write(line + "\n");
                }
                // Blank lines and lines starting with "--" are skipped but still counted, so
                // lineNo stays the 0-based position of the line in the input.
                if (!line.isBlank() && !line.trim().startsWith("--")) {
                    run(new SQLCommand(line, lineNo));
                }
                lineNo++;
            }
        } catch (IOException e) {
            // A read error ends the run after its message is written.
            ctx.write(e.getLocalizedMessage() + "\n");
        }
    }

    private boolean prompt() {
        if (prompt) {
            ctx.write("SQL> ");
        }
        return true;
    }

    /**
     * HELP goes to the IHelp of the command named, SHOW to the IShowCommand by its alias and then
     * to the listeners without a command word, as does SET; CONNECT and DISCONNECT go to the
     * listener of that command.
     */
    private void run(SQLCommand cmd) {
        String[] words = cmd.getSql().split("\\s+");
        switch (cmd.getStmtSubType()) {
        case G_S_HELP:
            help(words);
            return;
        case G_S_EXIT:
            ctx.setExited(true);
            return;
        case G_S_SHOW:
            for (CommandListener listener : listeners) {
                // The alias is compared in lower case using the root locale, so aliases must be
                // declared in lower case to match.
                if (listener instanceof IShowCommand && words.length > 1
                        && Arrays.asList(((IShowCommand) listener).getShowAliases()).contains(words[1].toLowerCase(Locale.ROOT))) {
                    Connection current = ctx.getCurrentConnection();
                    listener.beginEvent(current, ctx, cmd);
                    ((IShowCommand) listener).handleShow(current, ctx, cmd);
                    listener.endEvent(current, ctx, cmd);
                    return;
                }
            }
            // A SHOW with no matching alias falls through to the listeners that have no command
            // word.
            break;
        case G_S_UNKNOWN:
            ctx.write("Unknown command: " + words[0] + "\n");
            return;
        default:
            break;
        }
        for (CommandListener listener : listeners) {
            String command = listener.getCommand();
            // "||" binds tighter than "?:". So SET and SHOW are offered only to listeners with no
            // command word, and any other command only to the listener whose word classifies as
            // the same subtype, e.g. "CONNECT".
            boolean offered = cmd.getStmtSubType() == SQLCommand.StmtSubType.G_S_SET
                    || cmd.getStmtSubType() == SQLCommand.StmtSubType.G_S_SHOW ? command == null
                    : command != null && classOf(command) == cmd.getStmtSubType();
            if (offered) {
                Connection current = ctx.getCurrentConnection();
                listener.beginEvent(current, ctx, cmd);
                boolean handled = listener.handleEvent(current, ctx, cmd);
                listener.endEvent(current, ctx, cmd);
                if (handled) {
                    return;
                }
            }
        }
        // Reached when no listener handled the line, e.g. "set foo bar" writes "Unknown set
        // option: foo".
        ctx.write("Unknown " + words[0].toLowerCase(Locale.ROOT) + " option: " + (words.length > 1 ? words[1] : "") + "\n");
    }

    private static SQLCommand.StmtSubType classOf(String command) {
        // The command word is classified as if it were a line of its own.
        return new SQLCommand(command, 0).getStmtSubType();
    }

    /**
     * "help connect examples" asks the CONNECT listener for page "CONNECT/EXAMPLES".
     */
    private void help(String[] words) {
        for (CommandListener listener : listeners) {
            // Only the first listener whose command word matches answers, compared
            // case-insensitively.
            if (words.length > 1 && listener instanceof IHelp && words[1].equalsIgnoreCase(listener.getCommand())) {
                String path = String.join("/", Arrays.copyOfRange(words, 1, words.length)).toUpperCase(Locale.ROOT);
                Optional<String> page = ((IHelp) listener).getHelp(ctx, path);
                ctx.write(page.isPresent() ? page.get() + "\n" : "No help for " + path.replace('/', ' ') + "\n");
                return;
            }
        }
        StringBuilder topics = new StringBuilder("Help topics:");
        for (CommandListener listener : listeners) {
            if (listener instanceof IHelp) {
                // Every IHelp listener here is expected to have a command word, since a null one
                // makes toUpperCase throw.
                topics.append(' ').append(listener.getCommand().toUpperCase(Locale.ROOT));
            }
        }
        ctx.write(topics + "\n");
    }

    /**
     * The shell: runs standard input with a top-level context on standard output, and disconnects
     * at the end.
     */
    public static void main(String[] args) {
        // The connectors log each connect at INFO: that goes to a log, not between the answers.
        java.util.logging.Logger.getLogger("").setLevel(java.util.logging.Level.WARNING);
        ScriptExecutor executor = new ScriptExecutor(System.in, null);
        // The prompt appears only on a console, so piped input gets no "SQL> " in its output.
        executor.prompt = System.console() != null;
        executor.run();
        executor.prompt = false;
        // run() has set ctx by now. A connection left open at EXIT or at end of input is
        // disconnected.
        if (executor.ctx.getCurrentConnection() != null) {
            executor.run(new SQLCommand("disconnect", 0));
        }
    }
}
