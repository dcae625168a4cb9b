/*
 * Wraps one line of script text as a command and classifies it by its first word when it is built.
 * The constructor keeps the raw line and a trimmed copy, then derives the subtype and the coarse
 * type from that word, which the runner dispatches on. The rest is mutable state (flags, line
 * range, binds, timing, properties) that the runner sets and reads, and no setter recomputes the
 * classification.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;

/**
 * One command line of a script, classified by its first word.
 */
public class SQLCommand implements ISQLCommand {

    /**
     * G_C_UNKNOWN only when the subtype was G_S_UNKNOWN at construction, otherwise G_C_SQLPLUS.
     */
    public enum StmtType {
        G_C_SQLPLUS, G_C_UNKNOWN
    }

    /**
     * Chosen by classify from the first word; G_S_EXIT covers both exit and quit.
     */
    public enum StmtSubType {
        G_S_CONNECT, G_S_DISCONNECT, G_S_SET, G_S_SHOW, G_S_HELP, G_S_EXIT, G_S_UNKNOWN
    }

    public enum StmtResultType {
        G_R_NONE
    }

    /**
     * Trimmed text used for classification and returned by getSql, getSqlWithTerminator and, until
     * one is set, getModifiedSQL.
     */
    private String sql;
    /**
     * The line exactly as given, untrimmed; toString, the lowered getters and
     * getSQLOrigWithTerminator read this, not sql.
     */
    private String sqlOrig;
    private String modifiedSql;
    private StmtType stmtType;
    private StmtSubType stmtSubType;
    private StmtResultType resultsType = StmtResultType.G_R_NONE;
    private boolean runnable = true;
    private boolean executable = true;
    private boolean topLevel = true;
    private boolean fail;
    /**
     * A command built here spans one line, so the count starts at 1 and the start and end lines
     * are equal.
     */
    private int lines = 1;
    private int startLine;
    private int endLine;
    private int depth;
    private long timing;
    private List<Object> binds = new ArrayList<>();
    private List<String> batchStatements = new ArrayList<>();
    /**
     * Per-command values under arbitrary keys; a key never set reads as null.
     */
    private final Map<String, Object> properties = new HashMap<>();

    /**
     * A command from one line of text at the given (0-based) line.
     */
    public SQLCommand(String text, int line) {
        sqlOrig = text;
        // Trimming first means a line like "  set echo on " is classified on "set".
        sql = text.trim();
        startLine = endLine = line;
        stmtSubType = classify(sql);
        // Derived once here; a later setStmtSubType leaves it unchanged.
        stmtType = stmtSubType == StmtSubType.G_S_UNKNOWN ? StmtType.G_C_UNKNOWN : StmtType.G_C_SQLPLUS;
    }

    /**
     * CONN[ECT] and DISC[ONNECT] may be truncated to four letters; the others are whole words.
     */
    private static StmtSubType classify(String text) {
        // Splitting at the first whitespace run yields the command word; an empty line gives "",
        // which matches no case and becomes G_S_UNKNOWN.
        String word = text.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        // Prefix test with a four-letter floor: "conn" is a four-letter prefix of "connect" and
        // gives G_S_CONNECT, "con" is too short and falls through to unknown, and "connects" is
        // not a prefix.
        if (word.length() >= 4 && "connect".startsWith(word)) {
            return StmtSubType.G_S_CONNECT;
        }
        // The same rule for disconnect: "disc" through "disconnect" match.
        if (word.length() >= 4 && "disconnect".startsWith(word)) {
            return StmtSubType.G_S_DISCONNECT;
        }
        // The remaining words need an exact lowercase match, so "sho" or "sets" are G_S_UNKNOWN.
        switch (word) {
        case "set":
            return StmtSubType.G_S_SET;
        case "show":
            return StmtSubType.G_S_SHOW;
        case "help":
            return StmtSubType.G_S_HELP;
        case "exit":
        case "quit":
            return StmtSubType.G_S_EXIT;
        default:
            return StmtSubType.G_S_UNKNOWN;
        }
    }

    @Override
    public String getLoweredTrimmedNoWhitespaceSQL() {
        // Reads sqlOrig, not sql: " Set  Echo On" becomes "setechoon".
        return sqlOrig.toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
    }

    @Override
    public String getLoweredTrimmedSQL() {
        return sqlOrig.toLowerCase(Locale.ROOT).trim();
    }

    @Override
    public boolean getRunnable() {
        return runnable;
    }

    @Override
    public boolean getExecutable() {
        return executable;
    }

    @Override
    public void setRunnable(boolean runnable) {
        this.runnable = runnable;
    }

    @Override
    public void setExecutable(boolean executable) {
        this.executable = executable;
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public void setSql(String sql) {
        this.sql = sql;
    }

    @Override
    public StmtType getStmtClass() {
        // getStmtClass and getStmtType read the same field, as do getStmtId and getStmtSubType.
        return stmtType;
    }

    @Override
    public void setStmtClass(StmtType stmtClass) {
        stmtType = stmtClass;
    }

    @Override
    public StmtSubType getStmtId() {
        return stmtSubType;
    }

    @Override
    public void setStmtId(StmtSubType stmtId) {
        stmtSubType = stmtId;
    }

    @Override
    public void setLines(int value) {
        lines = value;
    }

    @Override
    public int getLines() {
        return lines;
    }

    @Override
    public String toString() {
        return sqlOrig;
    }

    @Override
    public StmtResultType getResultsType() {
        return resultsType;
    }

    @Override
    public void setResultsType(StmtResultType resultsType) {
        this.resultsType = resultsType;
    }

    @Override
    public List<Object> getBinds() {
        return binds;
    }

    @Override
    public void setBinds(List<Object> binds) {
        this.binds = binds;
    }

    @Override
    public void addBind(Object obj) {
        binds.add(obj);
    }

    @Override
    public void setSQLOrig(String sqlOrig) {
        this.sqlOrig = sqlOrig;
    }

    @Override
    public String getSQLOrig() {
        return sqlOrig;
    }

    @Override
    public String getSQLOrigWithTerminator() {
        return sqlOrig;
    }

    @Override
    public void setModifiedSQL(String sql) {
        modifiedSql = sql;
    }

    @Override
    public String getModifiedSQL() {
        // While nothing was set, callers get the trimmed text.
        return modifiedSql != null ? modifiedSql : sql;
    }

    @Override
    public void setStartLine(int startLine) {
        this.startLine = startLine;
    }

    @Override
    public int getStartLine() {
        return startLine;
    }

    @Override
    public void setEndLine(int endLine) {
        this.endLine = endLine;
    }

    @Override
    public int getEndLine() {
        return endLine;
    }

    @Override
    public StmtSubType getStmtSubType() {
        return stmtSubType;
    }

    @Override
    public StmtType getStmtType() {
        return stmtType;
    }

    @Override
    public void setStmtSubType(StmtSubType subtype) {
        // Only the subtype changes; isSqlPlusSetCmd and getReadableType follow it, and stmtType
        // does not.
        stmtSubType = subtype;
    }

    @Override
    public void setStmtType(StmtType type) {
        stmtType = type;
    }

    @Override
    public String getStmtProperty() {
        return null;
    }

    @Override
    public boolean isSqlPlusSetCmd() {
        return stmtSubType == StmtSubType.G_S_SET;
    }

    @Override
    public boolean isCreateCmd() {
        return false;
    }

    @Override
    public Object getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    @Override
    public boolean isCreateSQLCmd() {
        return false;
    }

    @Override
    public boolean isCreatePLSQLCmd() {
        return false;
    }

    @Override
    public String getStatementTerminator() {
        return "";
    }

    @Override
    public long getTiming() {
        return timing;
    }

    @Override
    public void setTiming(long timing) {
        this.timing = timing;
    }

    @Override
    public boolean isTopLevel() {
        return topLevel;
    }

    @Override
    public void setTopLevel(boolean topLevel) {
        this.topLevel = topLevel;
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public void setFail() {
        fail = true;
    }

    @Override
    public boolean isFail() {
        return fail;
    }

    @Override
    public String getSqlWithTerminator() {
        return sql;
    }

    @Override
    public boolean isSetCompoundCmd() {
        return false;
    }

    @Override
    public String getCompoundSetcmd() {
        return null;
    }

    @Override
    public String getReadableType() {
        // The enum constant's name, such as G_S_CONNECT for "conn scott".
        return stmtSubType.toString();
    }

    @Override
    public int getdepth() {
        return depth;
    }

    @Override
    public void setDepth(int depth) {
        this.depth = depth;
    }

    @Override
    public void setBatchStatements(List<String> lBatchStatements) {
        batchStatements = lBatchStatements;
    }

    @Override
    public List<String> getBatchStatements() {
        return batchStatements;
    }

    @Override
    public Restricted.Level getRestrictedLevel() {
        return null;
    }
}
