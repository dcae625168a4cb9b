/*
 * Issues PL/SQL anonymous blocks over one JDBC connection to call the DBMS_SODA_USER_ADMIN
 * procedures that create, update, find, list and drop users, set and read credentials, and grant
 * and revoke roles. It also creates and drops schemas that have no authentication, and checks the
 * session's user-management privileges. Each public method prepares a CallableStatement, binds
 * inputs, registers out parameters, executes, reads the results and then closes the statement
 * through a closeStatement overload in a finally block. The role-list methods share the
 * reflectively found createArray method, which decides whether a whole list is bound as one
 * collection. When it is absent, they instead generate a multi-call block or loop a single call
 * inside one transaction.
 */
package oracle.ml.generic;

import java.lang.reflect.Method;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.json.util.Pair;

// wraps the DBMS_SODA_USER_ADMIN package

public class GrantManager {

  /**
   * Passed to registerOutParameter as the SQL type of the out parameters that getRoles and
   * listUsers later read back with getObject(..., ResultSet.class).
   */
  private static final int RESULT_SET = -10;
  /**
   * Upper bound on list size for which the role-list methods generate one block with a call per
   * role; for example, 10 roles give a block with 11 bind markers, while 11 roles fall back to
   * executing the single-role statement in a loop.
   */
  public static final int MAX_ROLE_BATCH_SIZE = 10;

  static final Logger log = Logger.getLogger(GrantManager.class.getName());
  /**
   * Every statement is prepared on this connection, and the role-list methods temporarily switch
   * its auto-commit off; it is never closed here.
   */
  private final Connection conn;
  /**
   * Found in the constructor; while non-null, role lists go through makeStringArray and the
   * collection blocks. makeStringArray sets it to null after the first failed call, so from then
   * on this instance uses the batch or loop paths.
   */
  private Method createArray = null;

  /**
   * Holder for one user's details; which fields are filled depends on the producer, since getUser
   * leaves userid null and listUsers leaves dbName null.
   */
  public static class GrantUser {
    public final byte[] userid;
    public final String userName;
    public final String dbName;
    public final String createdOn;
    public final String description;
    protected GrantUser(byte[] id,String user,String db,String cre,String desc) {
      userid = id;
      userName = user;
      dbName = db;
      createdOn = cre;
      description = desc;
    }
  }

  /**
   * getMethod only finds a public createARRAY(String, Object) on the connection's runtime class;
   * if there is none, createArray stays null and collection binding is not used.
   */
  public GrantManager(Connection conn) {
    this.conn = conn;
    try {
      createArray = conn.getClass().getMethod("createARRAY",
                                               String.class, Object.class);
    }
    catch ( NoSuchMethodException e ) {
      createArray = null;
    }
  }

  /**
   * The procedure's generated id lands in the local raw(16) ID and is then copied to the third
   * bind, so the bind order is name, description, out id.
   */
  private static final String CREATE_USER =
    "declare\n"+
    "  ID raw(16);\n" +
    "begin\n"+
    "  DBMS_SODA_USER_ADMIN.CREATE_USER(?, ?, ID);\n"+
    "  ? := ID;\n"+
    "end;\n";

  /**
   * Binds the name as a national-character string and returns the id bytes read from the third
   * parameter; the statement is closed even when execution throws.
   */
  public byte[] createUser(String username, String description)
    throws SQLException {
    CallableStatement stmt = null;
    byte[] result = null;
    try {
      stmt = conn.prepareCall( CREATE_USER );
      stmt.setNString(1, username);
      stmt.setString(2, description);
      stmt.registerOutParameter(3, java.sql.Types.BINARY);
      stmt.execute();
      result = stmt.getBytes(3);
    } finally {
      closeStatement(stmt);
    }
    return result;
  }


  private static final String UPDATE_USER =
    "begin\n"+
    "  DBMS_SODA_USER_ADMIN.UPDATE_USER(?, ?);\n"+
    "end;\n";

  /**
   * Identifies the user by its raw id and passes the new description to UPDATE_USER; nothing is
   * returned.
   */
  public void updateUser(byte[] userid, String description)
    throws SQLException {
    CallableStatement stmt = null;
    byte[] result = null;
    try {
      stmt = conn.prepareCall( UPDATE_USER );
      stmt.setBytes(1, userid);
      stmt.setString(2, description);
      stmt.execute();
    } finally {
      closeStatement(stmt);
    }
  }


  private static final String DROP_USER =
    "declare\n"+
    "  ID raw(16);\n" +
    "begin\n"+
    "  DBMS_SODA_USER_ADMIN.DROP_USER(?,ID);\n"+
    "  ? := ID;\n"+
    "end;\n";

  /**
   * Looks the user up by name and returns the raw id that DROP_USER reports through the local ID.
   */
  public byte[] dropUser(String username) throws SQLException {
    CallableStatement stmt = null;
    byte[] result = null;
    try {
      stmt = conn.prepareCall( DROP_USER );
      stmt.setNString(1, username);
      stmt.registerOutParameter(2, java.sql.Types.BINARY);
      stmt.execute();
      result = stmt.getBytes(2);
    } finally {
      closeStatement(stmt);
    }

    return result;
  }

  private static final String SET_CREDENTIAL =
    "begin\n"+
    "  DBMS_SODA_USER_ADMIN.SET_CREDENTIAL(?,?,?);\n"+
    "end;\n";

  /**
   * Binds the raw user id, the credential type and the credential text in that order; nothing is
   * read back.
   */
  public void setCredential(byte[] userid, String credType,
                            String credString) throws SQLException {
    CallableStatement stmt = null;
    try {
      stmt = conn.prepareCall( SET_CREDENTIAL );
      stmt.setBytes(1,userid);
      stmt.setString(2,credType);
      stmt.setString(3,credString);

      stmt.execute();
    } finally {
      closeStatement(stmt);
    }
  }

  /**
   * The credential comes back through a varchar2(4000) local and the id through a raw(16) local;
   * out binds 3 and 4 then receive them in that order.
   */
  private static final String GET_CREDENTIAL =
    "declare\n"+
    "  ID raw(16);\n" +
    "  CRED varchar2(4000);\n" +
    "begin\n"+
    "  DBMS_SODA_USER_ADMIN.GET_CREDENTIAL(?,?,CRED,ID);\n"+
    "  ? := CRED;\n" +
    "  ? := ID;\n" +
    "end;\n";

  /**
   * Returns a Pair whose first element is the credential text and whose second is the user id,
   * both read after execute.
   */
  public Pair<String,byte[]> getCredential(String username, String credType)
    throws SQLException {
    CallableStatement stmt = null;
    Pair<String,byte[]> result = null;

    try {
    stmt = conn.prepareCall( GET_CREDENTIAL );
    stmt.setNString(1,username);
    stmt.setString(2,credType);
    stmt.registerOutParameter(3, java.sql.Types.VARCHAR);
    stmt.registerOutParameter(4, java.sql.Types.BINARY);

    stmt.execute();
    String cred = stmt.getString(3);
    byte[] userid = stmt.getBytes(4);

    result = new Pair(cred,userid);
    } finally {
      closeStatement(stmt);
    }

    return result;
  }


  /**
   * CREATED_ON is converted in SQL with to_char to date and time text, separated by a literal T
   * and followed by fractional seconds, so the Java side reads it as a plain VARCHAR.
   */
  private static final String GET_USER =
    "declare\n"+
    "  OWNER varchar2(128);\n" +
    "  NAME  nvarchar2(256);\n" +
    "  CREATED_ON timestamp;\n" +
    "  DESCRIPTION varchar2(4000);\n" +
    "begin\n"+
    "  DBMS_SODA_USER_ADMIN.GET_USER(?,OWNER,NAME,"+
    "CREATED_ON,DESCRIPTION);\n"+
    "  ? := OWNER;\n" +
    "  ? := NAME;\n" +
    "  ? := to_char(CREATED_ON,'YYYY-MM-DD\"T\"HH24:MI:SS.FF');\n" +
    "  ? := DESCRIPTION;\n" +
    "end;\n";

  /**
   * The name is read with getNString to match its NVARCHAR registration. The returned GrantUser
   * has a null userid, because the caller already holds it, and takes dbName from the OWNER out
   * value.
   */
  public GrantUser getUser(byte[] userid) throws SQLException {
    CallableStatement stmt = null;
    GrantUser result = null;

    try {
    stmt = conn.prepareCall( GET_USER );
    stmt.setBytes(1,userid);
    stmt.registerOutParameter(2, java.sql.Types.VARCHAR);
    stmt.registerOutParameter(3, java.sql.Types.NVARCHAR);
    stmt.registerOutParameter(4, java.sql.Types.VARCHAR);
    stmt.registerOutParameter(5, java.sql.Types.VARCHAR);

    stmt.execute();
    String dbname = stmt.getString(2);
    String username = stmt.getNString(3);
    String createdOn = stmt.getString(4);
    String description = stmt.getString(5);

    result = new GrantUser(null, username,dbname,createdOn,description);
    } finally {
      closeStatement(stmt);
    }

    return result;
  }

  private static final String FIND_USER =
    "declare\n"+
    "  ID raw(16);\n" +
    "begin\n"+
    "  DBMS_SODA_USER_ADMIN.FIND_USER(?,?,ID);\n"+
    "  ? := ID;\n" +
    "end;\n";

  /**
   * The database name is bound as a plain string and the user name as a national string; the
   * result is the id that FIND_USER writes to the local ID.
   */
  public byte[] findUser(String dbname,String username)
    throws SQLException {
    CallableStatement stmt = null;
    byte[] result = null;


    try {
    stmt = conn.prepareCall( FIND_USER );
    stmt.setString(1, dbname);
    stmt.setNString(2, username);
    stmt.registerOutParameter(3, java.sql.Types.BINARY);
    stmt.execute();
    result = stmt.getBytes(3);
    } finally {
      closeStatement(stmt);
    }
    return result;
  }

  private static final String GET_ROLES =
    "begin\n"+
    "  DBMS_SODA_USER_ADMIN.GET_ROLES(?,?);\n"+
    "end;\n";


  /**
   * Reads the second out parameter as a cursor and turns each row into a Pair of database name and
   * role name; if there are no rows, the list is empty.
   */
  public List<Pair<String,String>> getRoles(byte[] userid)
    throws SQLException {
    ArrayList<Pair<String,String>> results = new ArrayList<Pair<String,String>>();
    CallableStatement stmt = null;
    ResultSet rows = null;

    try {
    stmt = conn.prepareCall( GET_ROLES );
    stmt.setBytes(1,userid);
    stmt.registerOutParameter(2, RESULT_SET);
    stmt.execute();

    rows = stmt.getObject(2, ResultSet.class);

    while ( rows.next() ) {
          String dbName = rows.getString(1);
          String roleName = rows.getString(2);
          results.add(new Pair(dbName, roleName));
    }
    } finally {
      // Closes the result set before the statement.
      closeStatement(stmt, rows);
    }

    return results;
  }

 private static final String GET_USERS =
    "begin\n"+
    "  DBMS_SODA_USER_ADMIN.GET_USERS(?);\n"+
    "end;\n";

  /**
   * Row columns are read by position as name, id, creation text and description; each GrantUser
   * gets a null dbName because the cursor carries none.
   */
  public List<GrantUser> listUsers() throws SQLException {
    ArrayList<GrantUser> results = new ArrayList<GrantUser>();
    CallableStatement stmt = null;
    ResultSet rows = null;

    try {
    stmt = conn.prepareCall( GET_USERS );
    stmt.registerOutParameter(1, RESULT_SET);
    stmt.execute();
    rows = stmt.getObject(1, ResultSet.class);
    while ( rows.next() ) {
          String userName = rows.getNString(1);
          final byte[] userId = rows.getBytes(2);
          String createdOn = rows.getString(3);
          String description = rows.getString(4);
          GrantUser item =
            new GrantUser(userId, userName, null, createdOn, description);
          results.add(item);
    }
    } finally {
      closeStatement(stmt, rows);
    }

    return results;
  }


  private static final String GRANT_ROLE =
    "begin\n"+
    "  DBMS_SODA_USER_ADMIN.GRANT_ROLE(?,?);\n"+
    "end;\n";

  public void grantRole(byte[] userid, String roleName) throws SQLException {
    CallableStatement stmt = null;

    try {
    stmt = conn.prepareCall( GRANT_ROLE );
    stmt.setBytes(1,userid);
    stmt.setString(2,roleName);

    stmt.execute();
    } finally {
      closeStatement(stmt);
    }
  }

  private static final String REVOKE_ROLE =
    "begin\n"+
    "  DBMS_SODA_USER_ADMIN.REVOKE_ROLE(?,?);\n"+
    "end;\n";

  public void revokeRole(byte[] userid, String roleName) throws SQLException {
    CallableStatement stmt = null;

    try {
    stmt = conn.prepareCall( REVOKE_ROLE );
    stmt.setBytes(1,userid);
    stmt.setString(2,roleName);

    stmt.execute();
    } finally {
      closeStatement(stmt);
    }
  }

  /**
   * For operation GRANT_ROLE and num 3, builds a block that assigns the first marker to the local
   * ID and then calls GRANT_ROLE(ID,?) three times, giving 4 markers in all. The user id is bound
   * once, at position 1, and the role names follow in order.
   */
  private String buildBatchRoleOperation(String operation, int num) {
    StringBuilder sb = new StringBuilder();

    sb.append("declare\n");
    sb.append("  ID raw(16);\n");
    sb.append("begin\n");
    sb.append("  ID := ?;\n");
    for ( int i = 0; i < num; i++ ) {
      sb.append("  DBMS_SODA_USER_ADMIN.");
      sb.append(operation);
      sb.append("(ID,?);\n");
    }
    sb.append("end;\n");

    return sb.toString();
  }

  /**
   * First tries the vendor createARRAY with the collection type name used in the PL/SQL blocks. On
   * any exception it logs a warning, clears createArray so later list calls skip the collection
   * path, and falls back to the standard createArrayOf with VARCHAR for this call.
   */
  private Array makeStringArray(String[] arr) throws SQLException {
    
    if ( createArray != null ) {
      String dtype = "XDB.DBMS_SODA_ADMIN.VCNTAB";
      try {
        return (Array) createArray.invoke(conn, dtype, arr);
      }
      catch ( Exception e ) {
        log.warning(e.getMessage());
        createArray = null;
      }
    }

    return conn.createArrayOf("VARCHAR",arr);
  }

  /**
   * Binds the whole role array to ARR and loops in PL/SQL, so one execute grants every element
   * regardless of the list size.
   */
  private static final String GRANT_ROLES =
    "declare\n"+
    "  ID  raw(16);\n"+
    "  ARR XDB.DBMS_SODA_ADMIN.VCNTAB;\n"+
    "begin\n"+
    "  ID := ?;\n"+
    "  ARR := ?;\n"+
    "  for I in 1..ARR.count loop\n"+
    "    DBMS_SODA_USER_ADMIN.GRANT_ROLE(ID,ARR(I));\n"+
    "  end loop;\n"+
    "end;\n";


  /**
   * Any SQLException here is logged and rethrown, so callers of the list overload see the error
   * when the collection call fails.
   */
  private void grantRoles(byte[] userid, String[] roleNames)
    throws SQLException {
    CallableStatement stmt = null;

    try {
    // makeStringArray sits inside the try, so a SQLException from building the array is logged and
    // rethrown too.
    Array rarr = makeStringArray(roleNames);
    stmt = conn.prepareCall( GRANT_ROLES );
    stmt.setBytes(1,userid);
    stmt.setArray(2,rarr);

    stmt.execute();
    }
    catch ( SQLException e ) {
      log.severe(e.getMessage());
      throw e;
    }
    finally {
      closeStatement(stmt);
    }
  }

  /**
   * Chooses a path by list size: null or empty does nothing, one role uses grantRole, and a found
   * createArray uses the collection block. Otherwise up to MAX_ROLE_BATCH_SIZE roles use a
   * generated block, and larger lists run GRANT_ROLE once per role. For example, 25 roles without
   * createArray mean 25 executions followed by one commit.
   */
  public void grantRoles(byte[] userid, List<String> roleNames)
    throws SQLException {
    // Stays as the single-role statement only for the loop path; the batch path replaces it.
    String sqlstmt = GRANT_ROLE;
    CallableStatement stmt = null;
    boolean useBatch = false;
    boolean restoreAutoCommit = false;

    if ( roleNames == null ) {
      return;
    }

    int count = roleNames.size();
    if ( count == 0 ) {
      return;
    }

    if ( count == 1 ) {
      grantRole(userid,roleNames.get(0));
      return;
    }

    if ( createArray != null ) {
      String[] arr = roleNames.toArray(new String[count]);
      grantRoles(userid,arr);
      return;
    }

    if ( count <= MAX_ROLE_BATCH_SIZE ) {
      sqlstmt = buildBatchRoleOperation("GRANT_ROLE",count);
      useBatch = true;
    }

    try {
    stmt = conn.prepareCall( sqlstmt );

    if ( !useBatch ) {
      // Auto-commit is switched off so that all loop executions commit or roll back together. If
      // the caller already had it off, this method neither commits nor rolls back and leaves the
      // transaction to the caller.
      if ( conn.getAutoCommit() ) {
        conn.setAutoCommit(false);
        restoreAutoCommit = true;
      }
      for ( int i = 0; i < count; i++ ) {
        stmt.setBytes(1,userid);
        stmt.setString(2,roleNames.get(i));
        stmt.execute();
      }
      if ( restoreAutoCommit ) {
        conn.commit();
        conn.setAutoCommit(true);
        // Resetting the flag after a successful commit keeps the finally block from rolling back
        // or re-enabling auto-commit a second time.
        restoreAutoCommit = false;
      }
    }
    else {
      // Position 1 takes the user id and positions 2 to count+1 take the role names; with 3 roles,
      // the names go to positions 2, 3 and 4.
      int bindpos = 0;
      bindpos++; stmt.setBytes(bindpos,userid);
      for ( int i = 0; i < count; i++ ) {
        bindpos++; stmt.setString(bindpos, roleNames.get(i));
      }
      stmt.execute();
    }
    } finally {
      // If the loop threw while the flag was still set, this rolls back the grants already
      // executed and turns auto-commit back on.
      closeStatement(stmt, restoreAutoCommit);
    }
  }

  private static final String REVOKE_ROLES =
    "declare\n"+
    "  ID  raw(16);\n"+
    "  ARR XDB.DBMS_SODA_ADMIN.VCNTAB;\n"+
    "begin\n"+
    "  ID := ?;\n"+
    "  ARR := ?;\n"+
    "  for I in 1..ARR.count loop\n"+
    "    DBMS_SODA_USER_ADMIN.REVOKE_ROLE(ID,ARR(I));\n"+
    "  end loop;\n"+
    "end;\n";


  /**
   * Any SQLException here is logged and rethrown, so callers of the list overload see the error
   * when the collection call fails.
   */
  private void revokeRoles(byte[] userid, String[] roleNames)
    throws SQLException {
    CallableStatement stmt = null;

    try {
    Array rarr = makeStringArray(roleNames);
    stmt = conn.prepareCall( REVOKE_ROLES );
    stmt.setBytes(1,userid);
    stmt.setArray(2,rarr);

    stmt.execute();
    }
    catch ( SQLException e ) {
      log.severe(e.getMessage());
      throw e;
    }
    finally {
      closeStatement(stmt);
    }
  }

  /**
   * Follows the same path selection and transaction handling as the list form of grantRoles, with
   * REVOKE_ROLE in every statement.
   */
  public void revokeRoles(byte[] userid, List<String> roleNames)
    throws SQLException {
    String sqlstmt = REVOKE_ROLE;
    CallableStatement stmt = null;
    boolean useBatch = false;
    boolean restoreAutoCommit = false;

    if ( roleNames == null ) {
      return;
    }

    int count = roleNames.size();
    if ( count == 0 ) {
      return;
    }

    if ( count == 1 ) {
      revokeRole(userid,roleNames.get(0));
      return;
    }

    if ( createArray != null ) {
      String[] arr = roleNames.toArray(new String[count]);
      revokeRoles(userid,arr);
      return;
    }


    if ( count <= MAX_ROLE_BATCH_SIZE ) {
      sqlstmt = buildBatchRoleOperation("REVOKE_ROLE",count);
      useBatch = true;
    }

    try {
    stmt = conn.prepareCall( sqlstmt );

    if ( !useBatch ) {
      if ( conn.getAutoCommit() ) {
        conn.setAutoCommit(false);
        restoreAutoCommit = true;
      }
      for ( int i = 0; i < count; i++ ) {
        stmt.setBytes(1,userid);
        stmt.setString(2,roleNames.get(i));
        stmt.execute();
      }
      if ( restoreAutoCommit ) {
        conn.commit();
        conn.setAutoCommit(true);
        restoreAutoCommit = false;
      }
    }
    else {
      int bindpos = 0;
      bindpos++; stmt.setBytes(bindpos,userid);
      for ( int i = 0; i < count; i++ ) {
        bindpos++; stmt.setString(bindpos,roleNames.get(i));
      }
      stmt.execute();
    }
    } finally {
      // As in grantRoles, a failure in the loop path rolls back the revokes already run and
      // re-enables auto-commit.
      closeStatement(stmt, restoreAutoCommit);
    }
  }


  private static final String DROP_ALL_USERS =
    "begin\n"+
    "  DBMS_SODA_USER_ADMIN.DROP_ALL_USERS;\n"+
    "end;\n";

  /**
   * Calls DROP_ALL_USERS with no binds and returns nothing.
   */
  public void dropAllUsers() throws SQLException {
    CallableStatement stmt = null;

    try {
    stmt = conn.prepareCall( DROP_ALL_USERS );
    stmt.execute();
    } finally {
      closeStatement(stmt);
    }
  }

  private static final String DROP_ALL_ROLES =
    "begin\n"+
    "  DBMS_SODA_USER_ADMIN.DROP_ALL_ROLES;\n"+
    "end;\n";

  /**
   * Executes DROP_ALL_ROLES with no binds.
   */
  public void revokeAllRoles() throws SQLException {
    CallableStatement stmt = null;

    try {
    stmt = conn.prepareCall( DROP_ALL_ROLES );
    stmt.execute();
    } finally {
      closeStatement(stmt);
    }
  }

  private static final String CHECK_DBA =
    "declare\n"+
    "  CNT number;\n"+
    "begin\n"+
    "  begin\n"+
    "    select count(ROLE) into CNT\n"+
    "      from SESSION_ROLES\n"+
    "     where ROLE in ('DBA','PDB_DBA');\n"+
    "  exception when others then\n"+
    "    CNT := 0;\n"+
    "  end;\n"+
    "  ? := CNT;\n"+
    "end;\n";


  /**
   * Counts how many of the three user-management privileges the session holds, giving a value from
   * 0 to 3.
   */
  private static final String CHECK_PROVISIONER =
    "declare\n"+
    "  CNT number;\n"+
    "begin\n"+
    "  select count(PRIVILEGE) into CNT\n"+
    "    from SESSION_PRIVS\n"+
    "   where PRIVILEGE in ('CREATE USER','ALTER USER','DROP USER');\n"+
    "  ? := CNT;\n"+
    "end;\n";


  /**
   * Creates a user with no authentication under the enquoted bind name, grants SODA_APP and the
   * create privileges, and gives it the caller's default tablespace with unlimited quota when the
   * caller has one. When DO_ORDS is positive, it enables the schema through
   * ORDS_ADMIN.ENABLE_SCHEMA, binding the unquoted name. Any error is caught and reported as CNT
   * 0, but the handler does not undo statements already executed.
   */
  private static final String CREATE_SCHEMA =
    "declare\n" +
    "  USER_NAME   varchar2(255);\n" +
    "  TS_NAME     varchar2(255);\n" +
    "  SCHEMA_NAME varchar2(255);\n" +
    "  SQL_TEXT    varchar2(1000);\n" +
    "  DO_ORDS     number := 1;\n" +
    "  CNT         number := 0;\n" +
    "begin\n" +
    "  begin\n" +
    "    USER_NAME := ?;\n" +
    "    DO_ORDS := ?;\n" +
    "    SCHEMA_NAME := DBMS_ASSERT.ENQUOTE_NAME(USER_NAME);\n" +
    "    select DEFAULT_TABLESPACE into TS_NAME\n" +
    "      from USER_USERS where USERNAME = USER;\n" +
    "    SQL_TEXT := 'create user '||SCHEMA_NAME||' no authentication';\n" +
    "    execute immediate SQL_TEXT;\n" +
    "    SQL_TEXT := 'grant SODA_APP to '||SCHEMA_NAME;\n" +
    "    execute immediate SQL_TEXT;\n" +
    "    SQL_TEXT := 'grant create SESSION to '||SCHEMA_NAME;\n" +
    "    execute immediate SQL_TEXT;\n" +
    "    SQL_TEXT := 'grant create TABLE to '||SCHEMA_NAME;\n" +
    "    execute immediate SQL_TEXT;\n" +
    "    SQL_TEXT := 'grant create VIEW to '||SCHEMA_NAME;\n" +
    "    execute immediate SQL_TEXT;\n" +
    "    SQL_TEXT := 'grant create SEQUENCE to '||SCHEMA_NAME;\n" +
    "    execute immediate SQL_TEXT;\n" +
    "    SQL_TEXT := 'grant create PROCEDURE to '||SCHEMA_NAME;\n" +
    "    execute immediate SQL_TEXT;\n" +
    "    SQL_TEXT := 'grant create JOB to '||SCHEMA_NAME;\n" +
    "    execute immediate SQL_TEXT;\n" +
    "    if (TS_NAME is not null) then\n" +
    "      TS_NAME := DBMS_ASSERT.ENQUOTE_NAME(TS_NAME);\n" +
    "      SQL_TEXT := 'alter user '||SCHEMA_NAME||' default tablespace '||TS_NAME;\n" +
    "      execute immediate SQL_TEXT;\n" +
    "      SQL_TEXT := 'alter user '||SCHEMA_NAME||' quota unlimited on '||TS_NAME;\n" +
    "      execute immediate SQL_TEXT;\n" +
    "    end if;\n" +
    "    if (DO_ORDS > 0) then\n" +
    "      SQL_TEXT := 'begin ORDS_ADMIN.ENABLE_SCHEMA(P_ENABLED=>true,'||'P_SCHEMA=>:USER_NAME); end;';\n" +
    "      execute immediate SQL_TEXT using USER_NAME;\n" +
    "    end if;\n" +
    "    CNT := 1;\n" +
    "  exception when others then\n" +
    "    CNT := 0;\n" +
    "  end;" +
    "  ? := CNT;\n" +
    "end;\n";


  /**
   * Always passes 1, so ORDS enabling is attempted. Returns false when the block reports CNT 0,
   * including when any step inside it failed; SQLExceptions raised outside the inner handler
   * propagate to the caller.
   */
  public boolean createSchema(String schemaName) throws SQLException {
    CallableStatement stmt = null;

    try {
      stmt = conn.prepareCall(CREATE_SCHEMA);
      stmt.setString(1,schemaName);
      stmt.setInt(2,1/*doORDS*/);
      stmt.registerOutParameter(3, java.sql.Types.INTEGER);
      stmt.execute();
      if ( stmt.getInt(3) <= 0 )
        return false;
    }
    catch ( SQLException x ) {
      throw x;
    }
    finally {
      closeStatement(stmt);
    }

    return true;
  }

  /**
   * Drops the user only if its name matches exactly, its authentication type is NONE, and it is
   * neither the session user nor the current user. Only no_data_found maps to 0, so other errors,
   * such as a failing drop, surface as a SQLException.
   */
  private static final String DROP_SCHEMA =
    "declare\n"+
    "  SCHEMA_NAME varchar2(128);\n" +
    "  SQL_TEXT    varchar2(1000);\n" +
    "  CNT         number := 0;\n" +
    "begin\n"+
    "  begin\n" +
    "    select USERNAME into SCHEMA_NAME\n" +
    "      from SYS.DBA_USERS\n" +
    "     where USERNAME = ?\n" +
    "       and AUTHENTICATION_TYPE = 'NONE'\n" +
    "       and SYS_CONTEXT('USERENV','SESSION_USER') <> USERNAME\n" +
    "       and SYS_CONTEXT('USERENV','CURRENT_USER') <> USERNAME;\n"+
    "    SQL_TEXT := 'drop user '||DBMS_ASSERT.ENQUOTE_NAME(SCHEMA_NAME);\n"+
    "    execute immediate SQL_TEXT;\n" +
    "    CNT := 1;\n" +
    "  exception when no_data_found then\n" +
    "    CNT := 0;\n" +
    "  end;" +
    "  ? := CNT;\n" +
    "end;\n";

  /**
   * Returns true when the block dropped the user and false when no user met the conditions.
   */
  public boolean dropSchema(String schemaName) throws SQLException {
    CallableStatement stmt = null;

    try {
      stmt = conn.prepareCall(DROP_SCHEMA);
      stmt.setString(1,schemaName);
      stmt.registerOutParameter(2, java.sql.Types.INTEGER);
      stmt.execute();
      if ( stmt.getInt(2) <= 0 )
        return false;
    }
    finally {
      closeStatement(stmt);
    }

    return true;
  }


  /**
   * Uses the privilege count rather than a role check, so it returns true only when all three
   * privileges are present; for example, CREATE USER and ALTER USER alone give 2 and return false.
   */
  public boolean isDBA() throws SQLException {
    CallableStatement stmt = null;
    int result = 0;

      try {
      stmt = conn.prepareCall( CHECK_PROVISIONER );

      stmt.registerOutParameter(1, java.sql.Types.INTEGER);
      stmt.execute();
      result = stmt.getInt(1);
      } finally {
        closeStatement(stmt);
      }
    if ( result < 3 ) {
      return false;
    }

    return true;
  }


  /**
   * Close failures are only logged, so they never replace an exception already thrown from the try
   * block.
   */
  private void closeStatement(Statement stmt) {
    try {
      if ( stmt != null ) stmt.close();
    }
    catch ( SQLException e ) {
      log.warning(e.getMessage());
    }
  }

  /**
   * The flag is true only when the role-list loop path turned auto-commit off and did not reach
   * its commit; in that case this rolls back, then restores auto-commit, logging rather than
   * throwing on either failure.
   */
  private void closeStatement(Statement stmt, boolean restoreAutoCommit) {
    closeStatement(stmt);

    if ( !restoreAutoCommit ) return;

    try {
      conn.rollback();
    }
    catch ( SQLException e ) {
      log.warning(e.getMessage());
    }

    try {
      conn.setAutoCommit(true);
    }
    catch ( SQLException e ) {
      log.warning(e.getMessage());
    }
  }

  /**
   * Closes the cursor rows first, logging any failure, and then closes the statement.
   */
  private void closeStatement(Statement stmt, ResultSet rows) {
    try {
      if ( rows != null ) rows.close();
    }
    catch ( SQLException e ) {
      log.warning(e.getMessage());
    }

    closeStatement(stmt);
  }
}
