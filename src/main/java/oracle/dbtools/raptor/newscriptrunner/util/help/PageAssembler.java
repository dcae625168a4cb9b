/*
 * Supplies one help page: its '/'-separated path and its text laid out to a line size.
 */
package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.List;

/**
 * A help page assembler.
 */
public interface PageAssembler {
    public String getPagePath();
    public String getPage(int lineSize, boolean alphaSort, HelpStrings helpStrings, List<String> moreHelpTopics);
}
