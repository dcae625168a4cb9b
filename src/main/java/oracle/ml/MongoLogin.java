/*
 * Records one login: database, user, id bytes, client address, creation time in milliseconds,
 * whether it is external, and a privilege attached later. Equality and hashing use only dbname and
 * username, so logins that differ in userid, address or time compare equal. attachPrivilege builds
 * a privilege from the login's fields and keeps whatever the server's createPrivilege returns.
 * Until a privilege is attached, checkPermission answers false and getPermissionTimestamp answers
 * 0.
 */
package oracle.ml;

public class MongoLogin {
  public final String   dbname;
  public final String   username;
  public final byte[]   userid;
  public final String   clientAddress;
  public final long     tstamp;
  public final boolean  isExternal;
  MongoPrivilege  privilege;

  public MongoLogin(String dbname, String username,
                    byte[] userid, String clientAddress, boolean isExternal) {
    this.dbname        = dbname;
    this.username      = username;
    this.userid        = userid;
    this.clientAddress = clientAddress;
    this.tstamp        = System.currentTimeMillis();
    this.isExternal    = isExternal;
  }

  public int hashCode() {
    return dbname.hashCode() ^ username.hashCode();
  }

  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }

    if (!(obj instanceof MongoLogin)) {
      return false;
    }

    MongoLogin x = (MongoLogin)obj;

    return dbname.equals(x.dbname) && username.equals(x.username);
  }

  MongoPrivilege attachPrivilege(MongoServer svr) {
    if (svr == null)
      return privilege;

    if (userid == null)
      return privilege;

    if (privilege == null)
      privilege = new MongoPrivilege(dbname, username, userid);

    return privilege = svr.createPrivilege(privilege);
  }

  long getPermissionTimestamp() {
    if (privilege == null)
      return 0L;
    else
      return privilege.getPermissionTimestamp();
  }

  boolean checkPermission(String schema, long action) {
    if (privilege == null)
      return false;

    // ANY_SCHEMA is matched by reference, so only that constant selects the schema-free check; an
    // equal string from elsewhere takes the per-schema path.
    return schema == MongoPrivilege.ANY_SCHEMA ?
           privilege.checkPermission(action) :
           privilege.checkPermission(schema, action);
  }

  public MongoPrivilege getPrivilege() {
    return this.privilege;
  }
}
