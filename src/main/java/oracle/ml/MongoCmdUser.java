/*
 * Runs the user-management commands against the database named in each request. executeCmd first
 * parses the arguments that all subtypes share: mechanisms into a credential bitmask, roles into
 * MongoRole entries, and pwd and digestPassword into a digest. It then dispatches on subType to a
 * do* helper, and each helper writes its result into body. The parsed roles list is shared mutable
 * state. grantRoles and revokeRoles remove entries as they apply them one owner schema at a time,
 * and updateRoles walks every database until nothing is left. reset clears the parsed state,
 * including the lazily cached database list used by getDatabaseList.
 */
package oracle.ml;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import oracle.json.util.ByteArray;
import oracle.json.util.HashFuncs;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * MongoCmdUser implements the user management commands:
 * createUser, updateUser, dropUser, grantRolesToUser,
 * revokeRolesFromUser, dropAllUsersFromDatabase, and usersInfo.
 */
public class MongoCmdUser extends MongoCmd
{
  /**
   * Lowercased form of the command's database name; the handler itself is looked up with the name
   * as given.
   */
  String dbName = null;
  /**
   * Schema of the command's database; bare role names are owned by it, and doGetInfo compares role
   * owners against it.
   */
  String schemaName = null;
  /**
   * Parsed "roles" argument: null when the argument is absent, empty when it is given empty.
   * grantRoles and revokeRoles remove entries from it as they apply them, so it must be mutable
   * whenever it has entries.
   */
  List<MongoRole> roles = null;
  /**
   * Cache filled by getDatabaseList and cleared by reset.
   */
  List<String> dbs = null;

  /**
   * Subtype codes handed to the constructors; getCommandName and getCommandInfo map them to wire
   * names and help text.
   */
  static final int CREATEUSER = 1;
  static final int UPDATEUSER = 2;
  static final int DROPUSER = 3;
  static final int GRANTROLES = 4;
  static final int REVOKEROLES = 5;
  static final int DROPALLUSERS = 6;
  static final int USERSINFO = 7;

  /**
   * Response body created by executeCmd; every do* helper adds its fields here.
   */
  BsonDocument body = null;

  private MongoCmdUser( MongoContext ctx, int subType )
  {
    super( ctx, subType );
  }

  public MongoCmdUser( int subType )
  {
    super( subType );
  }

  public boolean supportTxn()
  {
    // User commands report that they do not take part in transactions.
    return false;
  }

  void reset()
  {
    // Clears the per-request parse results so the instance can serve another command.
    super.reset();
    dbName = null;
    schemaName = null;
    roles = null;
    dbs = null;
  }

  protected String getCommandName( int subType )
  {
    switch (subType)
    {
      case CREATEUSER:
        return "createUser";
      case UPDATEUSER:
        return "updateUser";
      case DROPUSER:
        return "dropUser";
      case GRANTROLES:
        return "grantRolesToUser";
      case REVOKEROLES:
        return "revokeRolesFromUser";
      case DROPALLUSERS:
        return "dropAllUsersFromDatabase";
      case USERSINFO:
        return "usersInfo";
    }
    // Codes outside 1–7 fall back to the parent's naming.
    return super.getCommandName( subType );
  }

  public void getCommandInfo( MongoContext.HelpBuilder bldr )
  {
    switch (subType)
    {
    case CREATEUSER:
      bldr.addText( MongoMessage.HLP_CREATEUSER.get() );
      bldr.startExample();
      bldr.addArgument( getCommandName(), "\"<user name>\"" );
      // createUser passes false for pwd and roles where updateUser passes true; this matches
      // executeCmd, which requires both arguments only for createUser.
      bldr.addArgument( "pwd", "\"<plain password>\"", false );
      bldr.addArgument( "roles",
                        "[\n        {role: \"<role>\" , db: \"<database>\"} | <role>,  ... \n   ]",
                        false );
      bldr.addArgument( "mechanisms", "[\"<scram mechanism>\", ...]", true );
      bldr.addArgument( "digestPassword", "<boolean>", true );
      bldr.endExample();
      return;

    case UPDATEUSER:
      bldr.addText( MongoMessage.HLP_UPDATEUSER.get() );
      bldr.startExample();
      bldr.addArgument( getCommandName(), "\"<user name>\"" );
      bldr.addArgument( "pwd", "\"<plain password>\"", true );
      bldr.addArgument( "roles",
                        "[\n        {role: \"<role>\" , db: \"<database>\"} | <role>,  ... \n   ]",
                        true );
      bldr.addArgument( "mechanisms", "[\"<scram mechanism>\", ...]", true );
      bldr.addArgument( "digestPassword", "<boolean>", true );
      bldr.endExample();
      return;

    case DROPUSER:
      bldr.addText( MongoMessage.HLP_DROPUSER.get() );
      bldr.startExample();
      bldr.addArgument( getCommandName(), "\"<user name>\"" );
      bldr.endExample();
      return;

    case GRANTROLES:
      bldr.addText( MongoMessage.HLP_GRANTROLES.get() );
      bldr.startExample();
      bldr.addArgument( getCommandName(), "\"<user name>\"" );
      bldr.addArgument( "roles", "[<roles>]", false );
      bldr.endExample();
      return;

    case REVOKEROLES:
      bldr.addText( MongoMessage.HLP_REVOKEROLES.get() );
      bldr.startExample();
      bldr.addArgument( getCommandName(), "\"<user name>\"" );
      bldr.addArgument( "roles",
                        "[\n        {role: \"<role>\" , db: \"<database>\"} | <role>, ... \n   ]",
                        false );
      bldr.endExample();
      return;

    case DROPALLUSERS:
      bldr.addText( MongoMessage.HLP_DROPALLUSERS.get() );
      bldr.startExample();
      bldr.addArgument( getCommandName(), "1" );
      bldr.endExample();
      return;

    case USERSINFO:
      bldr.addText( MongoMessage.HLP_USERSINFO.get() );
      bldr.startExample();
      bldr.addArgument( getCommandName(),
                        "1 | \"<user name>\" | {user: \"<user name>\", db: \"<database>\"}\n" +
                        "               | [{user: \"<user name>\", db: \"<database>\"}, ...]\n" +
                        "               | [\"<user name>\", ...]" );
      bldr.addArgument( "showCredentials", "<boolean>", true );
      bldr.addArgument( "showPrivileges", "<boolean>", true );
      bldr.endExample();
      return;
    }
    // Subtypes without a case here get the parent's generic help.
    super.getCommandInfo( bldr );
  }

  public MongoCmdUser copy( MongoContext ctx )
  {
    // The new instance has the same subtype and is bound to ctx; none of this instance's parsed
    // state is carried over.
    return new MongoCmdUser( ctx, subType );
  }

  public void executeCmd( String dbname, BsonDocument cmd,
                          List<BsonDocument> data )
    throws MongoSodaException
  {
    String username;
    String pwd = null;
    String digest;
    boolean digestPwd = false;
    String db_name, user_name;

    // Lowercased once here; it is used for logging, error messages and comparisons with the
    // database list.
    dbName = dbname.toLowerCase();
    sodaHandler = mgr.getHandler( dbname );
    schemaName = sodaHandler.getSchemaName();

    // This check runs after the handler lookup but before any argument is parsed.
    if (!ctx.getConfiguration().userMgtEnabled())
      throw buildException( MongoMessage.RR_COMMOND_DISABLED,
                            getCommandName( subType ) );

    try
    {
      int credbits = 0;
      BsonArray mechanisms;

      body = response.initBody();
      // The presence check is off (false), so a missing "mechanisms" argument yields null and
      // leaves credbits at 0.
      mechanisms = getArrayField( cmd, "mechanisms", false );

      if (mechanisms != null)
      {
        int nmech = mechanisms.size();

        for (int i = 0; i < nmech; i++)
        {
          BsonValue mval = mechanisms.get( i );

          checkType( mval, "mechanisms", BSON_STRING_FIELD );

          String mech = mval.asString().getValue();
          int code = MongoUser.mechNameToCode( mech );

          // A code of zero or less means the mechanism name is not recognised.
          if (code <= 0)
            throw buildException( MongoMessage.RR_INVALID_VALUE, mech,
                                  "mechanisms" );

          // A mechanism code c sets bit c-1. For example, codes 1 and 2 give binary 11, which is
          // 3. A result of 0 later means no mechanism was named.
          credbits |= ( 1 << ( code - 1 ) );
        }
      }

      // Roles and pwd are parsed for every subtype, so a malformed roles array fails the request
      // even for dropUser or usersInfo.
      roles = translateRoles( getArrayField( cmd, "roles", false ) );
      pwd = getStringValue( cmd, "pwd", false );

      {
        /* digestPassword defaults to true only for clients of
           major version 4 or later.
         */
        boolean defVal = ( ctx.getClientMajorVersion() >= 4 );

        // A request can still override the version-based default by giving digestPassword
        // explicitly.
        digestPwd = BsonJsonUtils.getAsBoolean( cmd, "digestPassword", defVal);
      }

      digest = null;

      switch (subType)
      {
      case CREATEUSER:
      {
        checkPermission( MongoPrivilege.CREATEUSER );

        // The user name is the value of the command key itself, as in {createUser: "alice", ...}.
        username = getStringValue( cmd, commandName, true );

        MongoAccessLog.RequestLog writer = ctx.getRequestLog();

        writer.write( "db", dbName );
        writer.write( "user", username );

        if (pwd == null)
          throw buildException( MongoMessage.RR_MISSING_ARGUMENT, "pwd",
                                commandName );

        if (roles == null)
          throw buildException( MongoMessage.RR_MISSING_ARGUMENT, "roles",
                                commandName );

        // With digesting on, both the plain password and a digest computed from user name and
        // password are passed on. With it off, the supplied value is used as the digest itself,
        // and pwd is nulled so only the digest reaches the credential update.
        if (digestPwd)
          digest = MongoUser.computeMongoDigest( ctx.hasher, username, pwd );
        else
        {
          digest = pwd;
          pwd = null;
        }

        doCreateUser( username, pwd, digest, credbits );
      }
      break;

      case UPDATEUSER:
      {
        // No privilege is checked up front here. doUpdateUser checks CHANGEPASSWORD for credential
        // changes and GRANTROLE or REVOKEROLE for role changes.
        username = getStringValue( cmd, commandName, true );

        MongoAccessLog.RequestLog writer = ctx.getRequestLog();

        writer.write( "db", dbName );
        writer.write( "user", username );

        if (pwd != null)
        {
          if (digestPwd)
            digest =
                    MongoUser.computeMongoDigest( ctx.hasher, username, pwd );
          else
          {
            digest = pwd;
            pwd = null;
          }
        }
        else if (credbits == 0 && roles == null)
          // nothing to update: no password, credential or role
          throw buildException( MongoMessage.RR_INVALID_REQUEST, commandName );

        doUpdateUser( username, pwd, digest, credbits );
      }
      break;

      case DROPUSER:
        checkPermission( MongoPrivilege.DROPUSER );

        username = getStringValue( cmd, commandName, true );

        {
          MongoAccessLog.RequestLog writer = ctx.getRequestLog();

          writer.write( "db", dbName );
          writer.write( "user", username );
        }

        doDropUser( username );
        // This is reached only after a successful drop, because doDropUser throws when the user is
        // missing.
        ctx.markSecurityOp();
        break;

      case GRANTROLES:
        checkPermission( MongoPrivilege.GRANTROLE );

        // Null and empty are reported separately. Because translateRoles drops roles that carry
        // the ANY bit, a list made only of such roles also arrives here empty.
        if (roles == null)
          throw buildException( MongoMessage.RR_MISSING_ARGUMENT, "roles",
                                commandName );

        if (roles.size() == 0)
          throw buildException( MongoMessage.RR_EMPTY_ARGUMENT,
                                "roles",
                                commandName );

        username = getStringValue( cmd, commandName, true );

        {
          MongoAccessLog.RequestLog writer = ctx.getRequestLog();

          writer.write( "db", dbName );
          writer.write( "user", username );
        }

        doGrantRoles( username );
        ctx.markSecurityOp();
        break;

      case REVOKEROLES:
        checkPermission( MongoPrivilege.REVOKEROLE );

        if (roles == null)
          throw buildException( MongoMessage.RR_MISSING_ARGUMENT, "roles",
                                commandName );

        if (roles.size() == 0)
          throw buildException( MongoMessage.RR_EMPTY_ARGUMENT,
                                "roles",
                                commandName );

        username = getStringValue( cmd, commandName, true );

        {
          MongoAccessLog.RequestLog writer;

          writer =
            ctx.getRequestLog();
          writer.write( "db", dbName );
          writer.write( "user", username );
        }

        doRevokeRoles( username );
        ctx.markSecurityOp();
        break;

      case DROPALLUSERS:
        // Dropping all users is guarded by the same privilege as dropping one user.
        checkPermission( MongoPrivilege.DROPUSER );

        doDropAllUsers();
        ctx.markSecurityOp();
        break;

      case USERSINFO:
      {
        boolean showCreds = BsonJsonUtils.getAsBoolean( cmd, "showCredentials", false );
        boolean showPrivs = BsonJsonUtils.getAsBoolean( cmd, "showPrivileges", false );
        int numUsers = 0;

        user_name = null;
        db_name = null;

        // The command value selects one of four forms: the number 1, a user name, a {user, db}
        // document, or an array of names and documents.
        BsonValue requestInfo = cmd.get( commandName );

        // Created before dispatch because doGetInfo appends each record to this array through
        // body.getArray.
        body.put( "users", new BsonArray() );

        if (requestInfo.isNumber())
        {
          int x = requestInfo.asNumber().intValue();

          // Only the value 1 is accepted. For example, {usersInfo: 2} fails with an invalid-value
          // error.
          if (x != 1)
            throw buildException( MongoMessage.RR_INVALID_VALUE,
                                  Integer.toString( x ),
                                  commandName );

          checkPermission( MongoPrivilege.VIEWUSER );

          // Privileges cannot be requested in the list-all form.
          if (showPrivs)
            throw buildException( MongoMessage.RR_INVALID_ARGUMENT,
                                  "showPrivileges", commandName );

          List<MongoUser> users = sodaHandler.listUsers();

          // The stored userid is passed along, so doGetInfo skips the per-name lookup.
          for (MongoUser userRec : users)
            if (doGetInfo( sodaHandler, dbName, userRec.username, userRec.userid,
                           showCreds, showPrivs ))
              numUsers++;
        }
        else if (requestInfo.isString())
        {
          checkPermission( MongoPrivilege.VIEWUSER );
          user_name = requestInfo.asString().getValue();

          if (doGetInfo( sodaHandler, dbName, user_name, null, showCreds, showPrivs ))
            numUsers++;
        }
        else if (requestInfo.isDocument())
        {
          BsonDocument userDb = requestInfo.asDocument();

          user_name = getStringValue( userDb, "user", true );
          db_name = getStringValue( userDb, "db", true );
          // sodaHandler is reassigned to the named database's handler before the permission check
          // and the lookup. Here db_name is the value as given, not lowercased.
          sodaHandler = mgr.getHandler( db_name );

          checkPermission( MongoPrivilege.VIEWUSER );

          if (doGetInfo( sodaHandler, db_name, user_name, null, showCreds,
                         showPrivs ))
            numUsers++;
        }
        else if (requestInfo.isArray())
        {
          // A VIEWUSER check is made for the command's database once, through checkCurrentDb. For
          // another database it is made whenever its handler differs from the previous one, so the
          // databases A, B, A are checked three times.
          BsonArray userList = requestInfo.asArray();
          boolean checkCurrentDb = true;
          MongoSodaHandler lastHandler = sodaHandler;

          for (int i = 0; i < userList.size(); i++)
          {
            BsonValue userSpec = userList.get( i );
            BsonDocument userDb;

            if (userSpec.isDocument())
            {
              userDb = userSpec.asDocument();
              user_name = getStringValue( userDb, "user", true );
              db_name = getStringValue( userDb, "db", true );

              // This is compared with the lowercased dbName, so a match makes the entry behave
              // like a bare name.
              if (db_name.equals( dbName ))
                db_name = null;               // same as the command's database
            }
            else if (userSpec.isString())
            {
              user_name = userSpec.asString().getValue();
              db_name = null;
            }
            else
              throwInvalidType( userSpec, "userSpec" );

            MongoSodaHandler handler = sodaHandler;

            if (db_name != null)
            {
              handler = mgr.getHandler( db_name );
              if (handler != lastHandler)
              {
                String owner = handler.getSchemaName();

                checkPermission( owner, null, MongoPrivilege.VIEWUSER );
                lastHandler = handler;
              }
            }
            else
            {
              db_name = dbName;
              if (checkCurrentDb)
                checkPermission( MongoPrivilege.VIEWUSER );
              checkCurrentDb = false;
            }

            if (doGetInfo( handler, db_name, user_name, null, showCreds,
                           showPrivs ))
              numUsers++;
          }
        }
        else
          throwInvalidType( requestInfo, commandName );

        // n counts only the users that were found; names that don't resolve are skipped without
        // error.
        body.put( "n", new BsonInt32( numUsers ) );
        body.put( "ok", MongoContext.BSON_DOUBLE_ONE );
      }
      break;

      default:
        throw buildException( MongoMessage.RR_NOT_IMPLEMENTED, commandName );
      }
    }
    catch ( BsonInvalidOperationException e )
    {
      throw new MongoSodaException( e );
    }
    catch ( NoSuchAlgorithmException e )
    {
      throw new MongoSodaException( e );
    }
  }

  /**
   * Fetched once per request; a null result from the context becomes an empty list, so no role db
   * can then match.
   */
  private List<String> getDatabaseList()
    throws MongoSodaException
  {
    if (dbs == null)
      dbs = ctx.getDatabases();
    if (dbs == null)
      dbs = Collections.emptyList();
    return dbs;
  }

  /**
   * Returns null for a missing argument and an immutable empty list for an empty one. A string
   * entry is owned by schemaName. A document entry must name a database in the known list, after
   * lowercasing, and takes its owner from schemaFromDb. Each role name must be built in, that is,
   * have non-zero permissions, or the whole request fails.
   */
  private List<MongoRole> translateRoles( BsonArray roles )
    throws MongoSodaException
  {
    if (roles == null)
      return null;

    int nroles = roles.size();

    if (nroles == 0)
      return Collections.emptyList();

    ArrayList<MongoRole> results = new ArrayList<MongoRole>( nroles );

    try
    {
      for (int i = 0; i < nroles; i++)
      {
        BsonValue val = roles.get( i );
        String roleName;
        String ownerName = schemaName;

        if (val.isString())
          roleName = val.asString().getValue();
        else if (val.isDocument())
        {
          BsonDocument roleDoc = val.asDocument();

          roleName = getStringValue( roleDoc, "role", true );

          String dbn = getStringValue( roleDoc, "db", true );

          dbn = dbn.toLowerCase();

          if (!getDatabaseList().contains( dbn ))
            throw buildException( MongoMessage.RR_INVALID_VALUE, dbn, "db" );

          ownerName = MongoServer.schemaFromDb( dbn );
        } else {
          roleName = null;
          throwInvalidType( val, "role" );
        }

        long permissions = MongoPrivilege.getBuiltInRole( roleName );

        if (permissions == 0)
          throw buildException( MongoMessage.RR_INVALID_VALUE, roleName, "role" );

        // roles with the high bit set are not recorded
        if ((permissions & MongoPrivilege.ANY) == 0)
          results.add( new MongoRole( ownerName, roleName ) );
      }
    }
    catch ( BsonInvalidOperationException e )
    {
      throw new MongoSodaException( e );
    }

    return results;
  }

  /**
   * Only old roles owned by this handler's schema are handled. One kept in the new list is removed
   * from both lists; one not kept is queued for revoke and removed from oldRoles. i advances only
   * on a skip, because each removal shifts the list. For example, with old [read, write] and new
   * [read] under the same owner, write is revoked and both lists end empty.
   */
  private void revokeRoles( MongoSodaHandler handler, byte[] userid,
                            List<MongoRole> oldRoles )
    throws MongoSodaException
  {
    if ( oldRoles == null )
      return;
    if ( oldRoles.size() == 0 )
      return;

    String ownerName = handler.getSchemaName();
    ArrayList<String> revokeList = new ArrayList<String>();

    for (int i = 0; i < oldRoles.size();)
    {
      MongoRole oldRole = oldRoles.get( i );

      if (!ownerName.equals( oldRole.owner ))
      {
        i++;
        continue;
      }

      int pos = findRole( roles, oldRole );

      if (pos < 0)
      {
        revokeList.add( oldRole.rolename );
        oldRoles.remove( i );
      }
      else
      {
        roles.remove( pos );
        oldRoles.remove( i );
      }
    }

    if (revokeList.size() > 0)
    {
      // REVOKEROLE on the owner is checked only when something will actually be revoked.
      checkPermission( ownerName, null, MongoPrivilege.REVOKEROLE );
      handler.revokeRoles( userid, revokeList );
    }

    body.put( "ok", MongoContext.BSON_DOUBLE_ONE );
  }

  /**
   * Moves every role owned by this handler's schema out of roles and into one grant call. roles
   * must be non-null; roles of other owners are left for later handlers.
   */
  private void grantRoles( MongoSodaHandler handler, byte[] userid )
    throws MongoSodaException
  {
    ArrayList<String> grantList = new ArrayList<String>();
    String ownerName = handler.getSchemaName();

    for (int i = 0; i < roles.size();)
    {
      MongoRole newRole = roles.get( i );

      if (!ownerName.equals( newRole.owner ))
      {
        i++;
        continue;
      }

      grantList.add( newRole.rolename );

      roles.remove( i );
    }

    if (grantList.size() > 0)
    {
      checkPermission( ownerName, null, MongoPrivilege.GRANTROLE );
      handler.grantRoles( userid, grantList );
    }

    body.put( "ok", MongoContext.BSON_DOUBLE_ONE );
  }

  /**
   * Applies roles for the command's database first, then visits the other databases, stopping
   * early once both lists are empty. If a role is still left afterwards, its owner matched no
   * listed database, so the request is rejected. Any roles already granted or revoked by then stay
   * applied.
   */
  private void updateRoles( byte[] userid, List<MongoRole> oldRoles )
    throws MongoSodaException
  {
    revokeRoles( sodaHandler, userid, oldRoles );
    grantRoles( sodaHandler, userid );

    for (String db_name : getDatabaseList())
    {
      if (db_name.equals( dbName ))
        continue;

      if (roles.size() == 0 && (oldRoles == null || oldRoles.size() == 0))
        return;

      MongoSodaHandler handler = mgr.getHandler( db_name );

      revokeRoles( handler, userid, oldRoles );
      grantRoles( handler, userid );
    }

    if (roles.size() > 0)
      throw buildException( MongoMessage.RR_INVALID_REQUEST, commandName );
  }

  /**
   * Owners are collected into a set so that each schema is checked once. For example, three roles
   * spread over two schemas give two checks.
   */
  private void checkRolePermissions( List<MongoRole> roleList, long perm )
    throws MongoSodaException
  {
    if (roleList == null)
      return;

    int nroles = roleList.size();

    if (nroles == 0)
      return;

    HashSet<String> dbList = new HashSet<String>( nroles );

    for (MongoRole r : roleList)
      dbList.add( r.owner );

    for (String owner : dbList)
      checkPermission( owner, null, perm );
  }

  /**
   * Linear search by MongoRole.equals; returns -1 when the role is absent.
   */
  private int findRole( List<MongoRole> lst, MongoRole role )
  {
    for (int i = 0; i < lst.size(); i++)
    {
      MongoRole lrole = lst.get( i );

      if (role.equals( lrole ))
        return i;
    }

    return -1;
  }

  /**
   * Removes roles common to both lists from both. For example, new [A, B] and old [B, C] become
   * new [A] and old [C]; updateRoles then grants A and revokes C and leaves B alone.
   */
  private void mergeRoles( List<MongoRole> newRoles, List<MongoRole> oldRoles )
  {
    if (oldRoles == null || newRoles == null)
      return;
    if (oldRoles.size() == 0 || newRoles.size() == 0)
      return;

    for (int i = 0; i < oldRoles.size();)
    {
      MongoRole oldRole = oldRoles.get( i );
      int pos = findRole( newRoles, oldRole );

      if (pos >= 0)
      {
        newRoles.remove( pos );
        oldRoles.remove( i );
      } else
        i ++;
    }
  }

  private void doCreateUser( String username, String pwd, String digest,
                             int credbits )
    throws MongoSodaException
  {
    // GRANTROLE is checked on every owner before the user is created, so a permission failure
    // leaves no user behind.
    if (roles != null)
      checkRolePermissions( roles, MongoPrivilege.GRANTROLE );

    String description = "";          // no description is stored
    byte[] userid = sodaHandler.createUser( username, description );

    // The handler returns null when the name is already taken in this database.
    if (userid == null)
      throw buildException( MongoMessage.RR_USER_EXISTS, username, dbName );

    // If no mechanisms were requested, use the default ones.

    if (credbits == 0)
      credbits = ctx.getDefaultCreds();

    // The false argument here contrasts with true in doUpdateUser. Roles are granted only after
    // the credentials are stored.
    MongoServer.updateCredentials( sodaHandler, ctx.hasher, username, userid, pwd,
                                   digest, credbits, false );

    if (roles != null)
      updateRoles( userid, null );

    body.put( "uid", BsonJsonUtils.makeUUID( userid ) );
    body.put( "ok", MongoContext.BSON_DOUBLE_ONE );
  }

  /**
   * Resolves a name to its user id in the command's database and throws when it is absent.
   */
  private byte[] lookupUser( String username )
    throws MongoSodaException
  {
    byte[] userid = sodaHandler.getUserID( username );

    if (userid == null)
      throw buildException( MongoMessage.RR_USER_NOT_FOUND, username, dbName );

    return userid;
  }

  private void doUpdateUser( String username, String pwd, String digest,
                             int credbits )
    throws MongoSodaException
  {
    // The user must exist before any change is attempted.
    byte[] userid = lookupUser( username );

    if (pwd == null && digest == null)
    {
      if (credbits != 0)
      {
        // CHANGEPASSWORD is needed only when the target is not the user logged in to this
        // database; users may change their own credentials.
        if (ctx.findLogin( dbName, username ) == null)
          checkPermission( MongoPrivilege.CHANGEPASSWORD );

        // A mechanism list without a password changes only which stored credentials remain.
        MongoServer.reduceCredentials( sodaHandler, username, userid, credbits );
      }
    }
    else
    {
      if (ctx.findLogin( dbName, username ) == null)
        checkPermission( MongoPrivilege.CHANGEPASSWORD );

      MongoServer.updateCredentials( sodaHandler, ctx.hasher, username, userid,
                                     pwd, digest, credbits, true );
    }

    if (roles != null)
    {
      List<MongoRole> oldRoles = sodaHandler.getRoles( userid );

      // After merging, roles holds only additions and oldRoles only removals, so each side is
      // checked against the matching privilege.
      mergeRoles( roles, oldRoles );
      checkRolePermissions( roles, MongoPrivilege.GRANTROLE );
      checkRolePermissions( oldRoles, MongoPrivilege.REVOKEROLE );
      updateRoles( userid, oldRoles );
      ctx.markSecurityOp();
    }

    body.put( "uid", BsonJsonUtils.makeUUID( userid ) );
    body.put( "ok", MongoContext.BSON_DOUBLE_ONE );
  }

  private void doGrantRoles( String username )
    throws MongoSodaException
  {
    byte[] userid = lookupUser( username );

    if (roles != null)
    {
      checkRolePermissions( roles, MongoPrivilege.GRANTROLE );
      // Passing null old roles makes updateRoles grant only.
      updateRoles( userid, null );
    }
  }

  private void doRevokeRoles( String username )
    throws MongoSodaException
  {
    byte[] userid = lookupUser( username );

    if (roles != null)
    {
      checkRolePermissions( roles, MongoPrivilege.REVOKEROLE );

      // Swaps the lists: the requested roles become the old set and the new set is empty, so
      // findRole never matches and each requested role the user holds is revoked.
      List<MongoRole> dropRoles = roles;

      roles = Collections.emptyList();
      updateRoles( userid, dropRoles );
    }
  }

  private void doDropUser( String username )
    throws MongoSodaException
  {
    // The handler returns the dropped user's id, or null when no such user exists.
    byte[] userid = sodaHandler.dropUser( username );

    if (userid == null)
      throw MongoSodaException.buildException( MongoMessage.RR_USER_NOT_FOUND,
                                               username, dbName );

    body.put( "uid", BsonJsonUtils.makeUUID( userid ) );
    body.put( "ok", MongoContext.BSON_DOUBLE_ONE );
  }

  private void doDropAllUsers()
    throws MongoSodaException
  {
    sodaHandler.dropAllUsers();
    body.put( "ok", MongoContext.BSON_DOUBLE_ONE );
  }

  /**
   * Looks up the userid when none is given and returns false if the user does not exist. Otherwise
   * it appends one record to body's "users" array, which must already be there.
   */
  private boolean doGetInfo( MongoSodaHandler handler, String db_name, String username,
                             byte[] userid, boolean showCreds, boolean showPrivs )
    throws MongoSodaException
  {
    if (userid == null)
      userid = handler.getUserID( username );

    if (userid == null)
      return false;

    BsonArray userList = body.getArray( "users" );
    BsonDocument userRecord = new BsonDocument();

    userRecord.put( "user", new BsonString( username ) );
    userRecord.put( "db", ctx.stringToBson( db_name ) );
    userRecord.put( "uid", BsonJsonUtils.makeUUID( userid ) );

    if (showCreds)
    {
      BsonDocument credDoc = new BsonDocument();
      userRecord.put( "credentials", credDoc );

      // SCRAM_NAMES and CRED_TYPES are read as parallel arrays indexed together.
      for (int i = 0; i < MongoUser.SCRAM_NAMES.length; i++)
      {
        String credType = MongoUser.CRED_TYPES[i];
        MongoUser muser = handler.getCredential( username, credType );

        if (muser == null || muser.credential == null)
          continue;

        String credential = muser.credential;
        String mechKey = MongoUser.SCRAM_NAMES[i];

        // The credential at index 0 is reported as its stored string. The others are parsed into
        // their SCRAM parts.
        if (i == 0)
          credDoc.put( mechKey, new BsonString( credential ) );
        else
        {
          HashFuncs hasher = ctx.hasher;

          // The shared hasher holds the parsed fields, so they are read right after each parse,
          // before the next credential overwrites them.
          hasher.parseScramCredential( credential );

          BsonDocument mechDoc = new BsonDocument();

          mechDoc.put( "iterationCount", new BsonInt32( hasher.num_iters ) );
          mechDoc.put( "salt", new BsonString( ByteArray.encode64( hasher.salt ) ) );
          mechDoc.put( "storedKey", new BsonString( ByteArray.encode64( hasher.stored_key ) ) );
          mechDoc.put( "serverKey", new BsonString( ByteArray.encode64( hasher.server_key ) ) );

          credDoc.put( mechKey, mechDoc );
        }
      }
    }

    if (showPrivs)
    {
      BsonArray roleArray = new BsonArray();

      userRecord.put( "roles", roleArray );
      List<MongoRole> userRoles = handler.getRoles( userid );

      for (MongoRole role : userRoles)
      {
        String owner_db;

        // Roles owned by the command's schema are reported under db_name; any other owner is
        // mapped back to its database name.
        if (schemaName.equals( role.owner ))
          owner_db = db_name;
        else
          owner_db = MongoServer.dbFromSchema( role.owner );

        BsonString role_name = null;
        int role_code = MongoRole.roleNameToCode( role.rolename );

        // Built-in role names are reported in their canonical form; unknown names fall back to the
        // stored string.
        if (role_code > 0)
          role_name = MongoRole.getBsonRoleName( role_code );

        if (role_name == null)
          role_name = ctx.stringToBson( role.rolename );

        BsonDocument roleDoc = new BsonDocument();

        roleDoc.put( "role", role_name );
        roleDoc.put( "db", ctx.stringToBson( owner_db ) );

        roleArray.add( roleDoc );
      }
    }

    userList.add( userRecord );

    return true;
  }
}
