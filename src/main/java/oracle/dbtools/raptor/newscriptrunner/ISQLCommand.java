package oracle.dbtools.raptor.newscriptrunner;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;

/**
 * A script command: its SQL text in several forms, its classification, its source line range, its
 * binds and a property map.
 */
public interface ISQLCommand {

	/**
	 * These are keys for getProperty and setProperty.
	 */
	public final static String PROP_STATUS_BOOLEAN =  "prop_status_boolean";
	public final static String PROP_STRING = "prop_file_string";
	public final static String PROP_PRINTED_STRING = "prop_printed_string";
	public final static String PROP_ERROR_STRING = "prop_error_string";
	public final static String PROP_IS_WRAPPED = "prop_is_wrapped";  
	public final static String PROP_DBMS_OUTPUT_CALLED = "prop_dbms_output_called";
	public final static String PROP_POST_SUBSTITUTION = "prop_post_substitution";
	public final static String PROP_POST_ENVVAREXPANSION = "prop_post_env_var_expansion";
	public final static String PROP_PARAMETERPOLICY = "prop_parameterpolicy";

	  /* Lowered and trimmed forms of the SQL, used for state checking
	   * of the command.
	   */
	  public String getLoweredTrimmedNoWhitespaceSQL();

	  public String getLoweredTrimmedSQL();

	  /** Whether this command will be run by the user. */
	  public boolean getRunnable();

	  public boolean getExecutable();

	  public void setRunnable(boolean runnable);

	  public void setExecutable(boolean executible);

	  public String getSql();

	  /**
	   * getSql, getSQLOrig and getModifiedSQL are separate text forms, and the SQL passed here
	   * need not equal the original.
	   */
	  public void setSql(String sql);

	  /** Set or get the statement class. */
	  public SQLCommand.StmtType getStmtClass();

	  public void setStmtClass(SQLCommand.StmtType stmtClass);

	  /** Set or get the statement id. */
	  public SQLCommand.StmtSubType getStmtId();

	  public void setStmtId(SQLCommand.StmtSubType stmtId);

	  /**
	   * Sets the number of lines.
	   * 
	   * @param value
	   *          The number of lines as an int.
	   */
	  public void setLines(int value);

	  public int getLines();

	  public String toString();

	  public SQLCommand.StmtResultType getResultsType();

	  public void setResultsType(SQLCommand.StmtResultType resultsType);

	  /**
	   * Return an ordered list of binded objects for the statement. This list is
	   * necessary if the statement should be reparsed and/or rebinded on an other
	   * connection.
	   * 
	   * @return an ordered list
	   */
	  public List<Object> getBinds();

	  public void setBinds(List<Object> binds);

	  /**
	   * Binds are appended, so their order is the order of the addBind calls.
	   */
	  public void addBind(Object obj);

	  /**
	   * Sets the original SQL command.
	   */
	  public void setSQLOrig(String sqlOrig);

	  /* The original SQL except that substitution may be applied before execution.*/
	  public String getSQLOrig();

	  /* The original SQL including any terminators.
	   * The value returned here may not be the same as that returned
	   * from getSql().
	   */
	  public String getSQLOrigWithTerminator();

	  // Allows external classes to modify command before execution.
	  public void setModifiedSQL(String sql);

	  /* This is typically the modified or escaped version of the SQL */
	  public String getModifiedSQL();

	  public void setStartLine(int startLine);

	  public int getStartLine();

	  public void setEndLine(int endLine);

	  public int getEndLine();

	  public SQLCommand.StmtSubType getStmtSubType();

	  public SQLCommand.StmtType getStmtType();

	  public void setStmtSubType(SQLCommand.StmtSubType subtype);

	  public void setStmtType(SQLCommand.StmtType type);

	  public String getStmtProperty();

	  public boolean isSqlPlusSetCmd();

	  public boolean isCreateCmd();

	  /**
	   * Keys are free-form strings; the PROP_ constants above are the shared ones.
	   */
	  public Object getProperty(String string);

	  public void setProperty(String string, Object value);
	  public boolean isCreateSQLCmd();
	  public boolean isCreatePLSQLCmd();

	  public String getStatementTerminator();

	  public boolean equals(Object obj);

	  public long getTiming();
	  
	  public void setTiming(long timing);

	public boolean isTopLevel();

	public void setTopLevel(boolean topLevel);

	public boolean isComplete();
	/**
	 * setFail takes no argument, and nothing in this interface clears the failed state.
	 */
	public void setFail();
	public boolean isFail();
	public String getSqlWithTerminator();

	public boolean isSetCompoundCmd();

	public String getCompoundSetcmd();
    public String getReadableType();
	/**
	 * Note the lowercase "d" in getdepth, unlike setDepth.
	 */
	public int getdepth();
    public void setDepth(int depth);
    
    /**
     * This is the list of statements the command carries as a batch.
     */
    void setBatchStatements(List<String> lBatchStatements);
    List<String> getBatchStatements();
    
    Restricted.Level getRestrictedLevel();
}
