/*
 * Handles role-management commands by mapping each subtype code to its command name and help text,
 * then running only the cache-invalidation subtype. That subtype looks up the database handler,
 * checks a permission, marks the context as having run a security operation and replies with a
 * shared {ok: 1} document. Every other subtype fails with a not-implemented error. These commands
 * are never logged and never run inside a transaction. `copy` gives each context its own instance
 * with the same subtype.
 */
package oracle.ml;

import java.util.List;

import org.bson.BsonDocument;

/**
 * Role management commands: create role, drop role, grant, revoke, etc.
 */
public class MongoCmdRole extends MongoCmd
{
  /**
   * Subtype codes 1–10 pick the behaviour in getCommandName, getCommandInfo and executeCmd; any
   * other code falls through to the base class name.
   */
  static final int CREATEROLE        = 1;
  static final int DROPROLE          = 2;
  static final int DROPALLROLES      = 3;
  static final int GRANTPRIVILEGES   = 4;
  static final int GRANTROLESTOROLE  = 5;
  static final int INVALIDATECACHE   = 6;
  static final int REVOKEPRIVILEGES  = 7;
  static final int REVOKEROLESFROMROLE = 8;
  static final int ROLESINFO         = 9;
  static final int UPDATEROLE        = 10;

  BsonDocument body = null;

  private MongoCmdRole(MongoContext ctx, int subType)
  {
    super(ctx, subType);
  }

  public MongoCmdRole(int subType)
  {
    super(subType);
  }

  @Override
  public boolean isLogged()
  {
    return false;
  }

  @Override
  public boolean supportTxn()
  {
    return false;
  }

  @Override
  protected String getCommandName(int subType)
  {
    switch (subType) {
    case CREATEROLE:
      return "createRole";
    case DROPROLE:
      return "dropRole";
    case DROPALLROLES:
      return "dropAllRolesFromDatabase";
    case GRANTPRIVILEGES:
      return "grantPrivilegesToRole";
    case GRANTROLESTOROLE:
      return "grantRolesToRole";
    case INVALIDATECACHE:
      return "invalidateUserCache";
    case REVOKEPRIVILEGES:
      return "revokePrivilegesFromRole";
    case REVOKEROLESFROMROLE:
      return "revokeRolesFromRole";
    case ROLESINFO:
      return "rolesInfo";
    case UPDATEROLE:
      return "updateRole";
    default:
      return super.getCommandName(subType);
    }
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder bldr)
  {
    // Only cache invalidation gets its own help, marked admin-only; the early return keeps the
    // base help from being appended as well.
    if (subType == INVALIDATECACHE) {
      bldr.addText(MongoMessage.HLP_INVALIDATECACHE.get());
      bldr.setAdminOnly();
      return;
    }
    super.getCommandInfo(bldr);
  }

  @Override
  public MongoCmdRole copy(MongoContext ctx)
  {
    // The public constructor binds no context, so copies made for a context go through the private
    // constructor while keeping the subtype.
    return new MongoCmdRole(ctx, subType);
  }

  @Override
  public void executeCmd(String dbname, BsonDocument cmd,
      List<BsonDocument>data)
  throws MongoSodaException
  {
    switch (subType) {
    case INVALIDATECACHE:
      // The permission check comes before the security mark and the reply, so a refused call
      // leaves the context unmarked. The check needs the database's handler.
      sodaHandler = mgr.getHandler(dbname);
      checkPermission(2097152L);
      ctx.markSecurityOp();
      response.setBody(okBody);
      break;
    default:
      // Reached by every subtype except INVALIDATECACHE, including those that have command names
      // and help above.
      throw buildException(MongoMessage.RR_NOT_IMPLEMENTED, commandName);
    }
  }

  /**
   * Built once in the static initializer and handed as the body of every successful reply, so
   * callers must not modify it.
   */
  private static BsonDocument okBody = new BsonDocument();
  static {
    okBody.put("ok", MongoContext.BSON_DOUBLE_ONE);
  }
}
