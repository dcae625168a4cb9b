/*
 * Turns raw help markup into a terminal page: getPage asks the subclass for raw text, then a new
 * LayoutHelper tokenizes it, wraps words at the line size, turns leading tabs into two-space
 * hanging indents and swaps $ region markers for ANSI colour escapes. A null raw page returns null
 * with no layout. Each call gets its own LayoutHelper, so no layout state carries over from one
 * page to the next.
 */
package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractPageAssembler implements PageAssembler {
   
    @Override
    public String getPage(int lineSize, boolean alphaSort, HelpStrings helpStrings, List<String> moreHelpTopics) {
        LayoutHelper layoutHelper = new LayoutHelper(lineSize);
        String rawPage = getRawPage(alphaSort, helpStrings, moreHelpTopics);
        if (rawPage != null) {
            layoutHelper.layout(rawPage);
            return layoutHelper.get();
        }
        return null;
    }
    
    /**
     * Raw text uses $ around highlighted spans, \t after a newline for indentation and \n for hard
     * breaks; returning null makes getPage return null.
     */
    protected abstract String getRawPage(boolean alphaSort, HelpStrings helpStrings, List<String> moreHelpTopics);
    
    /**
     * <pre>
     * Regex for layout:
     * -----------------
     *   $          start/end of region that uses alternate colour style
     *   \$         a literal $ that is not interpreted as an alernate region marker
     *   \n         newline
     *   \t         tab
     *   spaces plus \r and \f
     *   a run of non-whitespace characters
     * 
     * Regex:
     *   (?:         __either__
     *
     *     \$        escaped region delimiter
     * 
     *   |           __or__
     * 
     *     $         region delimiter
     * 
     *   |           __or__
     * 
     *     \n        newline
     * 
     *   |           __or__
     * 
     *     \t        tab
     * 
     *   |           __or__
     * 
     *     [ \r\f]+  one or more spaces, \r or \f characters
     * 
     *   |           __or__
     *  
     *     [^\\\$\s]+    one or more non-whitespace characters excluding backslashes and region delimiters
     * 
     *   )
    */
    private static final Pattern LAYOUT_PATTERN = Pattern.compile("(?:\\\\\\$|\\$|\\n|\\t|[ \\r\\f]+|[^\\\\$\\s]+)");
    private class LayoutHelper {
        private final StringBuilder buff = new StringBuilder();
        private final int maxLineLength;
        private int lineLength = 0;
        /**
         * Index in buff of the last whitespace character on the current line, or -1 when the line
         * has no break point yet.
         */
        private int wrapPosition = -1;

        /**
         * Count of tabs that opened the current line; each wrapped continuation line is indented
         * by two spaces per tab.
         */
        private int tabs = 0;
        /**
         * Set only by addNewLine, so tabs before the first newline of the text add no hanging
         * indent; addTab leaves it set, so every tab in a leading run counts.
         */
        private boolean atLineStart;
        
        private boolean inRegion;

        LayoutHelper(int maxLineLength) {
            this.maxLineLength = maxLineLength;
        }   
        
        void layout(String text) {
            Matcher styleMatcher = LAYOUT_PATTERN.matcher(text);
            // find skips any character that no alternative matches, such as a backslash not
            // followed by $, so such characters are dropped from the page.
            while (styleMatcher.find()) {
                String match = styleMatcher.group();
                switch (match) {
                case "\\$": {
                    addWordPart("$");
                    break;
                }
                case "$": {
                    regionDelim();
                    break;
                }
                case "\n": {
                    addNewLine();
                    break;
                }
                case "\t": {
                    addTab();
                    break;
                }
                default: {
                    if (match.trim().isEmpty()) {
                        addWhiteSpace(match);
                    } else {
                        addWordPart(match);
                    }
                    break;
                }
                }
            }
        }
        
        private void addWordPart(String text) {
            int textLen = text.length();
            // Wraps only when the line already has a break point; otherwise an overlong word is
            // appended anyway and overflows. With max 10 after a newline, \tabc def ghi gives two
            // spaces (2, tabs 1), abc 5, space 6, def 9, space 10, then ghi would reach 13, so
            // that last space becomes \n and ghi follows two indent spaces at 5.
            if (lineLength + textLen > maxLineLength && wrapPosition >= 0) {
                // Only the last character of a space run becomes the newline; the earlier spaces
                // stay at the end of the previous line.
                buff.setCharAt(wrapPosition, '\n');
                wrapPosition = -1;
                lineLength = 0;
                for (int t = 0; t < tabs; t++) {
                    buff.append("  ");
                    lineLength += 2;
                }
            }
            buff.append(text);
            lineLength += textLen;
            atLineStart = false;
        }
        
        private void addWhiteSpace(String text) {
            int textLen = text.length();
            // An overflowing whitespace run is not written; a newline plus the hanging indent
            // takes its place.
            if (lineLength + textLen > maxLineLength) {
                buff.append('\n');
                wrapPosition = -1;
                lineLength = 0;
                for (int t = 0; t < tabs; t++) {
                    buff.append("  ");
                    lineLength += 2;
                }
            } else {
                buff.append(text);
                lineLength += textLen;
                wrapPosition = buff.length()-1;
            }
            atLineStart = false;
        }
        
        private void addNewLine() {
            buff.append("\n");
            wrapPosition = -1;
            lineLength = 0;
            tabs = 0;
            atLineStart = true;
        }
        
        private void addTab() {
            // A tab that does not fit starts a new line and clears the indent count.
            if (lineLength + 2 > maxLineLength) {
                buff.append('\n');
                wrapPosition = -1;
                lineLength = 0;
                tabs = 0;
            } else {
                buff.append("  ");
                lineLength += 2;
                if (atLineStart) {
                    tabs++;
                }
            }
        }

        /**
         * Escapes leave lineLength unchanged, so colour never affects wrapping; an unmatched $
         * leaves the colour on to the end of the page.
         */
        private void regionDelim() {
            if (inRegion) {
                buff.append('\u001b').append("[0m");    // revert to regular colour/style
                inRegion = false;
            } else {
                buff.append('\u001b').append("[33m");   // start yellow
                inRegion = true;
            }
        }
        
        String get() {
            return buff.toString();
        }
        
    }
}
