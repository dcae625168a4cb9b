package oracle.dbtools.raptor.newscriptrunner.commands.show;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * A SHOW topic, found by its aliases (the word after SHOW).
 */
public interface IShowCommand {
    boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    /**
     * Each returned word selects this topic when it follows SHOW.
     */
    String[] getShowAliases();

    boolean needsDatabase();

    boolean inShowAll();
}
