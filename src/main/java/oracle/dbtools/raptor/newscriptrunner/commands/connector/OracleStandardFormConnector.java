/*
 * Builds Oracle JDBC connections for standard-form connect commands, then reports on them and can
 * retry them. createConnection turns the user, password and role into driver properties and hands
 * them to the subclass's createOracleStandardFormConnection. logConnectionURL gives subclasses a
 * connect routine that records failure lines in a message list, can reset a password and can retry
 * with preliminary authentication. It reaches the driver through lowLevelConnect and
 * createDataSource, and createDataSource calls the subclass's configureDataSource.
 * completeConnectionDetails prompts for missing fields and may try up to three times, and
 * prepareConnection tunes each new connection and publishes its last login time.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.newscriptrunner.ConnectionDetails;
import oracle.dbtools.raptor.newscriptrunner.IGetPromptedPasswordFieldsProvider;
import oracle.dbtools.raptor.newscriptrunner.ResetPasswordHelper;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerDbArb;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;
import oracle.dbtools.util.Pair;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.datasource.OracleDataSource;

public abstract class OracleStandardFormConnector extends StandardFormConnector {
    
    
	protected OracleStandardFormConnector(ConnectorArgs args) {
        super(args);
    }
	
	
    @Override
    protected ConnectionRec createConnection(List<String> urlMessage, String connectName, String connectPassword,
            String connectDB, String role) {
        // Driver properties are layered. The program name goes in first, then any global
        // properties from the context, which can override it, then password and user, which
        // override global values with the same key.
        Properties props = new Properties();
        props.setProperty("v$session.program", SQLPLUSUtil.getProductName());
        Properties globalProps = (Properties) ctx.getProperty("sqlcl.global.conn.props");
        if (null != globalProps) {
            for (String key : globalProps.stringPropertyNames()) {
                props.setProperty(key, globalProps.getProperty(key));
            }
        }
        // A null or empty password leaves the property unset, so any password taken from the
        // global properties stays in place.
        if (connectPassword != null && connectPassword.length() > 0) {
            props.setProperty("password", connectPassword);
        }
        if (connectName != null && connectName.length() > 0) {
            String altered = connectName;
            // A role of one character or less is ignored. For an AS clause naming a role other
            // than SYSDBA, SYSOPER or SYSASM, the lower-cased role is appended to the user name,
            // so user hr with role "as SYSBACKUP" gives user "hr as sysbackup".
            if (role != null && role.length() > 1) {
                String[] retVal = SQLPLUSUtil.nextWordAndRest(role);
                if (retVal[0].trim().equalsIgnoreCase("as")
                        && !retVal[1].trim().equalsIgnoreCase("sysdba")
                        && !retVal[1].trim().equalsIgnoreCase("sysoper")
                        && !retVal[1].trim().equalsIgnoreCase("sysasm")) {
                    altered += " as " + retVal[1].trim().toLowerCase();
                }
            }

            props.setProperty("user", altered);
        }
        // The three administrative roles go into internal_logon instead of the user name, matched
        // without regard to case, so "AS SysDba" sets SYSDBA. Any other role leaves internal_logon
        // as the global properties set it, if they set it at all.
        if (role != null && role.length() > 1) {
            String[] retVal = SQLPLUSUtil.nextWordAndRest(role);
            if (retVal[0].trim().equalsIgnoreCase("as")
                    && retVal[1].trim().equalsIgnoreCase("sysdba")) {
                props.setProperty("internal_logon", "SYSDBA");
            }
            if (retVal[0].trim().equalsIgnoreCase("as")
                    && retVal[1].trim().equalsIgnoreCase("sysoper")) {
                props.setProperty("internal_logon", "SYSOPER");
            }
            if (retVal[0].trim().equalsIgnoreCase("as")
                    && retVal[1].trim().equalsIgnoreCase("sysasm")) {
                props.setProperty("internal_logon", "SYSASM");
            }
        }

        return createOracleStandardFormConnection(urlMessage, connectDB, props);
    }

    /**
     * Subclass step that opens the connection to connectDB using the properties assembled in
     * createConnection.
     */
    protected abstract ConnectionRec createOracleStandardFormConnection(List<String> urlMessage,
            String connectDB, Properties props);

    /**
     * Receives the copy made in createDataSource, so entries added here do not change the caller's
     * Properties.
     */
    protected abstract void configureDataSource(OracleDataSource datasource, String url,
            Properties filteredProps) throws SQLException;


	@Override
    protected void prepareConnection( Connection newConnection ) {
	    // Row prefetch is taken from script.runner.arraysize but is never below 50. An unset or
	    // non-numeric value gives 50, "15" gives 50 and "200" gives 200. A failure to set it is
	    // logged, not thrown.
	    if( supportsDefaultRowPrefetch() ){
		    try {
		        int pref = 0;
		        try {
		            pref = Integer.valueOf((String) ctx.getProperty("script.runner.arraysize"));
		        } catch (NumberFormatException e) {
		            
		        }
		        ((OracleConnection) newConnection).setDefaultRowPrefetch(Math.max(pref, 50));
		    } catch (SQLException e) {
		        Logger.getLogger(getClass().getName()).log(Level.WARNING,
		                e.getStackTrace()[0].toString(), e);
		    }
	    }
	    // The current user's last login time is read from dba_users and passed to the property
	    // consumer under LAST_LOGIN_TIME.
	    String lastLoginTime = DBUtil.getInstance(newConnection)
	            .executeReturnOneCol(
	                    "select INITCAP(TO_CHAR(last_login ,'DY MON DD YYYY HH24:MI:SS TZH:TZM')) from dba_users where username=USER");
	    propertyConsumer.accept(ConnectionProperty.LAST_LOGIN_TIME, lastLoginTime);
	}
    


	@Override
	protected boolean completeConnectionDetails( Connection conn, ConnectionDetails cd ) {
        // With no details there is nothing to complete, and that counts as success.
        if (cd == null) {
            return true;
        }
        int ii = 0;
        // Makes up to three passes. Fields are asked for on every pass after the first, and on the
        // first pass only when the details lack a slash or any of name, password or database. The
        // last argument tells the provider this is a retry, and a null result from the provider
        // ends the method with false.
        while (ii < 3) {
          if (ii != 0 || cd.getSlash() == -1 || cd.getConnectName() == null
                  || cd.getConnectPassword() == null || cd.getConnectDB() == null) {
            // get more than one field
            ConnectionDetails threeFields = ctx.getConnectFieldsProvider().get3Fields(ctx, cd, ii>0);
            if (threeFields == null) {
                return false;
            }
            cd.cloneFrom( threeFields );
          }
          String totalErrors = "";
          ArrayList<String> urlMessage = new ArrayList<String>();
          // Unless script.runner.threetimes is TRUE, the loop stops right after gathering fields
          // and does not connect here. When it is TRUE, passes 0 and 1 try to connect, and pass 2
          // only gathers fields.
          Boolean threeTimes = (Boolean) ctx.getProperty("script.runner.threetimes");
          if (threeTimes == null) {
              threeTimes = Boolean.FALSE;
          }
          if (ii == 2 || threeTimes.equals(Boolean.FALSE)) {
              break;
          }
          Connection myconn = getNewConnection(urlMessage, cd.getConnectName(), cd.getConnectPassword(),
                  cd.getConnectDB(), cd.getRole());
          // A new connection is stored on the details and ends the loop.
          if (myconn != null) {
              cd.setConnection(myconn);
              break;
          }
          // Failed
          for (String outln : urlMessage) {
              if (!ctx.isSQLPlusClassic()) {
                  totalErrors+= outln;
              } else {
                  if (outln != null && !outln.equals("")) {
                      totalErrors = outln;
                      break;
                  }
              }
          }
          // WHENEVER handling runs for the failure, and if it has ended the session the method
          // returns at once, with no report and no retry.
          SQLPLUSUtil.doWhenever(ctx, cmd, conn, true);
          if (ctx.getExited()) {
              return true;
          }
          // The "Z" prefix stops trim from removing leading spaces, so only trailing whitespace
          // goes: " ORA-x \n" becomes " ORA-x". At top level on the command line the text is
          // reported bare; otherwise it is wrapped as a line error for the command's statement.
          if (ctx.isCommandLine() && ctx.getTopLevel()) {
              // make sure message proper
              SQLPLUSUtil.report(ctx, ("Z" + totalErrors).trim().substring(1));                  
          } else {
              SQLPLUSUtil.report(ctx, ScriptRunnerContext.lineErr(cmd.getStartLine()+1,
                      cmd.getSQLOrig(), ScriptRunnerDbArb.format(
                              "CONNECTION_FAILED_RETRY_ARG",
                              ("Z" + totalErrors).trim().substring(1)), ctx).trim());
          }
          ii++;
        }
        return true;
    }


    /**
     * Subclasses return false to skip setting the default row prefetch in prepareConnection.
     */
    protected boolean supportsDefaultRowPrefetch() {
        return true;
    }



    /** Create a connection from a URL string, collecting failure messages in urlMessage.
     */
    protected Connection logConnectionURL(List<String> urlMessage, String username, String URLString,
            Properties props, boolean tryPrelim) throws Throwable {
        // Same as the six-argument form, with logging turned on.
        return logConnectionURL(urlMessage, username, URLString, props, tryPrelim, true);
    }

    protected Connection logConnectionURL(List<String> urlMessage, String username, String URLString,
            Properties props, boolean tryPrelim, boolean doLog) throws Throwable {
        // Returns the connection or rethrows the failure. When doLog is set, each failed attempt
        // adds one line to urlMessage, built from the user, the URL and the message.
        String user = "";
        boolean prelimAuthThrown = false;
        Connection conn = null;
        if (doLog) {
            Logger.getLogger(getClass().getName()).log(Level.INFO,
                    ScriptRunnerDbArb.format("CONNECTING", URLString));
        }
        String feedback = ScriptRunnerDbArb.getString("NO_ERROR");
        try {
            try {
                conn = lowLevelConnect(URLString, props);
            } catch (SQLException e) {
                // On error 28001 the message is reported and the user is asked for a new password.
                // ResetPasswordHelper then resets it and reconnects through a fresh data source. A
                // cancelled prompt rethrows, while having no password provider leaves conn null
                // without throwing.
                if (e.getErrorCode() == 28001) {
                    SQLPLUSUtil.report(ctx, e.getLocalizedMessage());
                    IGetPromptedPasswordFieldsProvider passProvider = ctx.getPasswordFieldsProvider();
                    if (passProvider != null) {
                        Pair<String, String> passPair = passProvider.passwordGetPassword(ctx, username + "donotdisplay", username);
                        if (passPair == null
                                || passPair.first() == null) {
                            throw e;
                        } else {
                            conn = new ResetPasswordHelper().resetAndReconnect(ctx,
                                    username, URLString, props, passPair.first(),
                                    e,
                                    (u, p) -> createDataSource(u, p).getConnection());
                        }
                    }
                } else {
                    throw e;
                }
            }
            // Reached on every normal return, so the context records that this connection does not
            // use preliminary authentication.
            ctx.putProperty("script.runner.PRELIM_AUTH", Boolean.FALSE);
        } catch (Throwable e) {
            // The failure text falls back from the localized message to the plain one and then to
            // empty, and is trimmed.
            feedback = e.getLocalizedMessage();
            if (feedback == null) {
                feedback = e.getMessage();
            }
            if (feedback != null) {
                feedback = feedback.trim();
            } else {
                feedback = "";
            }
            user = props.getProperty("user");
            if (user == null) {
                user = "";
            }
            try {
                String internalLogin = props.getProperty("internal_logon");
                // Preliminary authentication is tried only when tryPrelim is set and the command
                // line is in use. The error must be 1034 or 1090, or 1033 on a connect statement
                // with SYSDBA, SYSOPER or SYSASM internal logon.
                if (tryPrelim && ctx.isCommandLine()
                        && (((e instanceof SQLException) && ((((SQLException) e).getErrorCode() == 1034) || (((SQLException) e).getErrorCode() == 1090)))
                                || ((((SQLException) e).getErrorCode() == 1033)
                                        && cmd.getStmtSubType().equals(SQLCommand.StmtSubType.G_S_CONNECT)
                                        && (internalLogin != null) && (internalLogin.equalsIgnoreCase("SYSDBA")
                                                || internalLogin.equalsIgnoreCase("SYSOPER")
                                                || internalLogin.equalsIgnoreCase("SYSASM"))))) {
                    // Retry
                    Properties duplicateProperties = new Properties();

                    // The retry copies only user, password and internal_logon, adds prelim_auth,
                    // and connects through DriverManager. Global properties and anything
                    // configureDataSource would add are therefore not applied.
                    String userName = props.getProperty("user");
                    if (userName != null) {
                        duplicateProperties.setProperty("user", userName);
                    }

                    String password = props.getProperty("password");
                    if (password != null) {
                        duplicateProperties.setProperty("password", password);
                    }

                    duplicateProperties.setProperty("prelim_auth", "true");
                    if (internalLogin != null) {
                        duplicateProperties.setProperty("internal_logon", internalLogin);
                    }

                    try {
                        conn = DriverManager.getConnection(URLString, duplicateProperties);
                        try {
                            Logger.getLogger(getClass().getName()).log(Level.INFO,
                                    "(prelim auth) conn.isClosed()=" + conn.isClosed());
                        } catch (SQLException ee) {
                            Logger.getLogger(getClass().getName()).log(Level.INFO,
                                    "(prelim auth) conn.isClosed()_exception", ee);
                        }
                        // On success the context records that preliminary authentication was used,
                        // along with the original error code and the URL and full properties.
                        ctx.putProperty("script.runner.PRELIM_AUTH", Boolean.TRUE);
                        ctx.putProperty("PRELIMAUTHPREERROR", ((SQLException) e).getErrorCode());
                        if (ctx != null) {
                            ctx.putProperty("cli.conn.url", URLString);
                            ctx.putProperty("cli.conn.props",
                                    props);
                        }
                    } catch (Throwable t2) {
                        // If the retry also fails, two lines are recorded. This one carries the
                        // original error, and the finally block's line carries the retry's error
                        // with the user marked prelim_auth.
                        if (doLog) {
                            if (!ctx.isSQLPlusClassic()) {
                                urlMessage.add(ScriptRunnerDbArb.format(
                                        "URL_MESSAGE",
                                        new Object[] { user, URLString, feedback }));
                            } else {
                                SQLPLUSUtil.classicUrlMessageAdd(urlMessage, user, URLString, feedback);
                            }
                        }
                        feedback = t2.getLocalizedMessage();
                        if (feedback == null) {
                            feedback = e.getMessage();
                        }
                        if (feedback != null) {
                            feedback = feedback.trim();
                        } else {
                            feedback = "";
                        }
                        prelimAuthThrown = true;
                        throw t2;
                    }
                } else {
                    // not retrying, just throw exception
                    throw e;
                }
            } finally {
                // Runs on every failure path, including a successful preliminary retry, whose line
                // still carries the original error text.
                if ((feedback != null) && !feedback.equals("")) {
                    user = props.getProperty("user");
                    if (user == null) {
                        user = "";
                    }
                    if (prelimAuthThrown == true) {
                        user = user + " prelim_auth";
                    }
                    if (doLog) {
                        if (!ctx.isSQLPlusClassic()) {
                            urlMessage.add(ScriptRunnerDbArb.format("URL_MESSAGE",
                                    new Object[] { user, URLString, feedback }));
                        } else {
                            SQLPLUSUtil.classicUrlMessageAdd(urlMessage, user, URLString,
                                    feedback);
                        }
                    }
                }
            }
        }
        return conn;
    }

    private Connection lowLevelConnect(String urlin, Properties props) throws SQLException {
        String url = urlin;
        // With script.runner.jline set, a bare http or https URL becomes a REST driver URL by
        // adding jdbc:oracle:orest@ in front.
        if (ctx.getProperty("script.runner.jline") != null 
                && url != null 
                && (url.startsWith("http:") || url.startsWith("https:"))) {
            url = "jdbc:oracle:orest@" + url;
        }
        // REST-style URLs get a trailing slash, so one ending in /db becomes /db/. URLs that
        // already end in / or contain ? are left as they are.
        if ((url != null)
                && (url.startsWith("http:") || url.startsWith("https:") || url
                        .startsWith("jdbc:oracle:orest"))
                && (!url.endsWith("/") && (url.indexOf('?') == -1))) {
            url += "/";
        }
        // Stored before connecting, so the context holds the attempted URL and properties even
        // when the connect fails.
        if (ctx != null) {
            ctx.putProperty("cli.conn.url", url);
            ctx.putProperty("cli.conn.props", props);
        }
        boolean doDebug = false;
        if (url != null && (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("jdbc:oracle:orest"))) {
            doDebug = true;
        }
        // REST URLs go straight to DriverManager, and all others use a data source configured by
        // the subclass.
        Connection forReturn = url.startsWith("jdbc:oracle:orest") ? DriverManager.getConnection(url, props) : createDataSource(url, props).getConnection();
        if (doDebug) {
            oracle.dbtools.util.Logger.info(getClass(), "Connection got, class:" + forReturn.getClass());
        }
        return forReturn;
    }

    private OracleDataSource createDataSource( String url, Properties props ) throws SQLException {
        // The properties are copied into a new object so that configureDataSource can add entries,
        // as the RADIUS connector does, without altering the caller's properties.
        OracleDataSource dataSource = new oracle.jdbc.datasource.impl.OracleDataSource();

        Properties filteredProps = new Properties();
        filteredProps.putAll(props);
        
        configureDataSource( dataSource, url, filteredProps );
        return dataSource;
    }



}
