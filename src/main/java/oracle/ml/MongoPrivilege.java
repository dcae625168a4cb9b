/*
 * Tracks what one user may do in one database. Built-in role names map to 64-bit action masks,
 * setPermissions folds the user's role list into a per-schema table of action and role bits, and
 * the checkPermission methods test requested actions against that table. Each setPermissions call
 * builds a new MongoUserPermissions table and publishes it through the volatile dbPrivs field, so
 * a reader that takes one reference sees either the whole old table or the whole new one. Static
 * maps translate single action bits to names and back, and built-in role names to masks; they are
 * filled once when the class loads.
 */
package oracle.ml;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MongoPrivilege {

  // "any" schema pattern
  public static final String ALL_SCHEMAS = "";
  public static final String ANY_SCHEMA = null;
  
  // login parameters
  final String dbname;
  final String username;
  final byte []userid;
  /**
   * When true, getPermissionTimestamp reports Long.MAX_VALUE no matter when the permissions were
   * set.
   */
  final boolean neverExpires;

  // constructor
  public MongoPrivilege(String dbname, String username, byte []userid,
                        boolean neverExpires) {
    this.dbname = dbname;
    this.username = username;
    this.userid = userid;
    this.neverExpires = neverExpires;
  }
  public MongoPrivilege(String dbname, String username, byte []userid) {
    this(dbname, username, userid, false);
  }
  public MongoPrivilege(String dbname, String username) {
    this(dbname, username, null);
  }

  @Override
  public int hashCode () {
    // Hash and equality use only dbname and username, so two objects that differ only in userid or
    // neverExpires count as the same key.
    return dbname.hashCode() ^ username.hashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof MongoPrivilege)) {
      return false;
    }
    MongoPrivilege x = (MongoPrivilege) obj;
    return dbname.equals(x.dbname) &&
           username.equals(x.username);
  }
 
  // databases privileges
  private volatile MongoUserPermissions dbPrivs = null;

  // marks permissions that apply to any database
  public static final long ANY                  = 0x8000000000000000L;

  // Query and Write Actions

  public static final long FIND                 = (1L << 0);
  /**
   * Each action is a distinct single bit, from bit 0 up to bit 41. Masks combine with |, and a
   * request succeeds only when (mask & action) == action.
   */
  public static final long INSERT               = (1L << 1);
  public static final long REMOVE               = (1L << 2);
  public static final long UPDATE               = (1L << 3);

  // Database Management Actions
  public static final long BYPASSVALIDATION     = (1L <<  4);
  public static final long USEUUID              = (1L <<  5);

  public static final long CHANGECUSTOMDATA     = (1L <<  6);
  public static final long CHANGEOWNCUSTOMDATA  = (1L <<  7);
  public static final long CHANGEOWNPASSWORD    = (1L <<  8);
  public static final long CHANGEPASSWORD       = (1L <<  9);

  public static final long CREATECOLLECTION     = (1L << 10);
  public static final long CREATEINDEX          = (1L << 11);

  public static final long CREATEROLE           = (1L << 12);
  public static final long CREATEUSER           = (1L << 13);

  public static final long DROPCOLLECTION       = (1L << 14);

  public static final long DROPROLE             = (1L << 15);
  public static final long DROPUSER             = (1L << 16);

  public static final long ENABLEPROFILER       = (1L << 17);
  public static final long GRANTROLE            = (1L << 18);
  public static final long KILLCURSORS          = (1L << 19);
  public static final long REVOKEROLE           = (1L << 20);
  public static final long SETAUTHRESTRICTION   = (1L << 21);
  public static final long UNLOCK               = (1L << 22);
  public static final long VIEWROLE             = (1L << 23);
  public static final long VIEWUSER             = (1L << 24);

  // Special Actions
  public static final long DROPDATABASE         = (1L << 25);
  public static final long DROPINDEX            = (1L << 26);
  public static final long HOSTINFO             = (1L << 27);
  public static final long IMPERSONATE          = (1L << 28);
  public static final long LISTSESSIONS         = (1L << 29);
  public static final long KILLANYSESSION       = (1L << 30);

  // Monitoring Actions
  public static final long COLLSTATS            = (1L << 31);
  public static final long DBSTATS              = (1L << 32);
  public static final long GETLOG               = (1L << 33);
  public static final long LISTDATABASES        = (1L << 34);
  public static final long LISTCOLLECTIONS      = (1L << 35);
  public static final long LISTINDEXES          = (1L << 36);
  public static final long SERVERSTATUS         = (1L << 37);

  // Database Migration Actions
  public static final long DATASIZE             = (1L << 38);
  public static final long SETPARAMETER         = (1L << 39);

  public static final long CREATEDATABASE       = (1L << 40);

  public static final long VALIDATE             = (1L << 41);

  /**
   * Every bit except the sign bit, which ANY occupies. dbOwner gets ALL, and root gets ALL | ANY,
   * which sets all 64 bits.
   */
  public static final long ALL                  = 0x7FFFffffFFFFffffL;

  // actions a non-root "any database" role grants on the any schema
  public static final long ALLOWED_ANY = (
                             HOSTINFO
                           | GETLOG
                           | LISTDATABASES);

  //
  // Populate collected permissions into each database
  //
  void setPermissions(List <MongoRole> userRoles) {
    // Starts an empty table sized like the current one (2 when there is none) instead of editing
    // dbPrivs in place, so the old table stays intact for concurrent readers until the assignment
    // at the end. Only the capacity carries over, not the entries.
    MongoUserPermissions newPrivs = new MongoUserPermissions(dbPrivs);

    long permissions = 0;
    long any_permissions = 0; // to be added to ANY schema if nonzero
    int role_bits = 0;        // any roles set on current schema
    // Bits accumulate while consecutive roles share an owner and are flushed when the owner
    // changes. An owner that appears again later in the list is still merged, because
    // addPermissions and addRoles OR into an existing entry.
    String schema = "";
    for (MongoRole role : userRoles) {
      if (schema.equals(role.owner) == false) {
        // flush the collected bits of the previous schema
        if (permissions != 0) {
          newPrivs.addPermissions(schema, permissions);
          permissions = 0;
        }
        if (role_bits != 0) {
          newPrivs.addRoles(schema, role_bits);
          role_bits = 0;
        }
        schema = role.owner;
      }
      // Names that are not built-in contribute 0 role bits here and 0 action bits on the next
      // line.
      role_bits |= MongoRole.roleNameToCode(role.rolename);
      long bits = getBuiltInRole(role.rolename);
      // Any-database masks carry the sign bit. It is stripped so the remaining actions also apply
      // to the owning schema, and a copy goes to the any-schema entry. Example: dbAdminAnyDatabase
      // adds only LISTDATABASES to any_permissions, because its mask lacks HOSTINFO and GETLOG,
      // while readAnyDatabase adds nothing.
      if ((bits & ANY) != 0) {
        bits &= ~ANY;
        // Only root passes its full mask to the any-schema entry; every other any-database role is
        // limited to the ALLOWED_ANY actions.
        if ((role.builtInCode & MongoRole.ROLE_ROOT) == 0) {
          // not built-in root, need to mask out the disallowed actions
          any_permissions |= (bits & ALLOWED_ANY);
        } else { // built-in root
          any_permissions |= bits;
        }
      }
      permissions |= bits;
    }
    // Flushes the last group, because the loop never sees an owner change after it.
    if (permissions != 0) {
      newPrivs.addPermissions(schema, permissions);
    }
    if (role_bits != 0) {
      newPrivs.addRoles(schema, role_bits);
    }
    if (any_permissions != 0) {
      // The any-schema entry is keyed by the empty string, which sorts before every other schema,
      // and has the ANY bit set again.
      newPrivs.addPermissions(ALL_SCHEMAS, any_permissions | ANY);
    }
    // Publishes the new table in one volatile write. For an empty role list this is an empty,
    // non-null table: checks then fail, but getPermissionTimestamp returns the table's creation
    // time instead of 0.
    dbPrivs = newPrivs;
  }

  //
  // Check permissions of the database for access by the currently
  // logged in user for the given schema pattern.
  //
  boolean checkPermission(String schema, long action) {
    // Reads the volatile field once, so every step below uses the same table even if
    // setPermissions replaces it in the meantime.
    MongoUserPermissions oldPrivs = dbPrivs;
    if (oldPrivs == null) {
      return false;
    }
    // A null database name refuses every action.
    if (dbname == null) {
      return false;
    }
    // Exact match only: a schema without its own entry gets 0 and is refused, even when the
    // empty-string any-schema entry holds the action.
    long permissions = oldPrivs.findPermissions(schema);
    if (permissions == 0) {
      return false;
    }
    // Every requested bit must be present. Example: permissions FIND|INSERT and action FIND|UPDATE
    // give FIND, which is not FIND|UPDATE, so the result is false. A zero action passes whenever
    // the entry is nonzero.
    return ((permissions & action) == action);
  }

  //
  // Check whether any schema of the database grants the action to the
  // currently logged in user.
  //
  boolean checkPermission(long action) {
    MongoUserPermissions oldPrivs = dbPrivs;
    if (oldPrivs == null) {
      return false;
    }
    if (dbname == null) {
      return false;
    }
    // True only when one schema entry holds all requested bits. Bits spread across several entries
    // are not combined.
    return oldPrivs.checkAllPermissions(action);
  }

  //
  // Return the permission timestamp for db/user.
  //
  long getPermissionTimestamp() {
    if (neverExpires) {
      return Long.MAX_VALUE;
    }
    MongoUserPermissions oldPrivs = dbPrivs;
    // 0 means permissions were never set. Otherwise this is the time in milliseconds at which the
    // current table was created, at the start of setPermissions.
    return (oldPrivs == null ? 0L : oldPrivs.getTimestamp());
  }

  //
  // Return the permission bits for the database and user
  //
  public MongoUserPermissions getPermissions() {
    // Returns the live table, not a copy; it is null before the first setPermissions.
    return dbPrivs;
  }

  public static String getAction(long action) {
    // Only single-bit values have names. Combinations, ANY, ALL and unknown values give null.
    return actionToName.get(new Long(action));
  }
  
  public static long getBuiltInRole(String role) {
    Long lrole = builtInRoles.get(role);
    if (lrole != null) {
      return lrole.longValue();
    }
    // Unknown role names map to 0, so they grant no actions.
    return 0L;
  }
      
  //
  // map of permission bits to permission names
  //
  public static final HashMap<Long, String> actionToName  = new HashMap<Long, String>(64);
  /**
   * Reverse of actionToName, filled from it in the static block once all names are registered.
   */
  public static final HashMap<String, Long> actionFromName  = new HashMap<String, Long>(64);

  //
  // map of built-in role names to permission bits
  //
  public static final HashMap<String, Long> builtInRoles  = new HashMap<String, Long>(16);

  static {
    actionToName.put(new Long(FIND),             "find"            );
    actionToName.put(new Long(INSERT),           "insert"          );
    actionToName.put(new Long(REMOVE),           "remove"          );
    actionToName.put(new Long(UPDATE),           "update"          );

    actionToName.put(new Long(CREATECOLLECTION), "createCollection");
    actionToName.put(new Long(CREATEINDEX),      "createIndex"     );

    actionToName.put(new Long(DROPCOLLECTION),   "dropCollection"  );
    actionToName.put(new Long(DROPINDEX),        "dropIndex"       );

    actionToName.put(new Long(LISTDATABASES),    "listDatabases"   );
    actionToName.put(new Long(LISTCOLLECTIONS),  "listCollections" );
    actionToName.put(new Long(LISTINDEXES),      "listIndexes"     );

    actionToName.put(new Long(CREATEROLE),       "createRole"      );
    actionToName.put(new Long(CREATEUSER),       "createUser"      );

    actionToName.put(new Long(DROPROLE),         "dropRole"        );
    actionToName.put(new Long(DROPUSER),         "dropUser"        );

    actionToName.put(new Long(GRANTROLE),        "grantRole"       );
    actionToName.put(new Long(REVOKEROLE),       "revokeRole"      );

    actionToName.put(new Long(VIEWROLE),         "viewRole"        );
    actionToName.put(new Long(VIEWUSER),         "viewUser"        );

    actionToName.put(new Long(BYPASSVALIDATION), "bypassDocumentValidation");
    actionToName.put(new Long(USEUUID),          "useUUID"         );
    actionToName.put(new Long(CHANGECUSTOMDATA), "changeCustomData");
    actionToName.put(new Long(CHANGEOWNCUSTOMDATA), "changeOwnCustomData");
    actionToName.put(new Long(CHANGEOWNPASSWORD), "changeOwnPassword");
    actionToName.put(new Long(CHANGEPASSWORD),   "changePassword"  );
    actionToName.put(new Long(ENABLEPROFILER),   "enableProfiler"  );
    actionToName.put(new Long(KILLCURSORS),      "killCursors"     );
    actionToName.put(new Long(SETAUTHRESTRICTION), "setAuthenticationRestriction");
    actionToName.put(new Long(UNLOCK),           "unlock"          );

    actionToName.put(new Long(DROPDATABASE),     "dropDatabase"    );
    actionToName.put(new Long(CREATEDATABASE),   "createDatabase"  );
    actionToName.put(new Long(HOSTINFO),         "hostInfo"        );
    actionToName.put(new Long(IMPERSONATE),      "impersonate"     );
    actionToName.put(new Long(LISTSESSIONS),     "listSessions"    );
    actionToName.put(new Long(KILLANYSESSION),   "killAnySession"  );

    actionToName.put(new Long(COLLSTATS),        "collStats"       );
    actionToName.put(new Long(VALIDATE),   "validate"  );
    actionToName.put(new Long(DBSTATS),          "dbStats"         );
    actionToName.put(new Long(GETLOG),           "getLog"          );
    actionToName.put(new Long(SERVERSTATUS),     "serverStatus"    );
    actionToName.put(new Long(DATASIZE),         "dataSize"        );
    actionToName.put(new Long(SETPARAMETER),     "setParameter"    );

    // Runs after actionToName is complete. Each name is unique, so the reverse map ends up with
    // the same number of entries.
    for (Map.Entry<Long, String> entry : actionToName.entrySet()) {
      actionFromName.put(entry.getValue(), entry.getKey());
    }

    long bits;
    // Masks build cumulatively: readWrite is read plus INSERT, REMOVE and UPDATE, and each
    // any-database variant is the same mask with the ANY bit added.
    bits = 0;
    bits |= FIND;
    bits |= KILLCURSORS;
    bits |= LISTINDEXES;
    bits |= LISTCOLLECTIONS;
    bits |= COLLSTATS;
    bits |= DATASIZE;
    bits |= DBSTATS;
    builtInRoles.put("read", new Long(bits));
    builtInRoles.put("readAnyDatabase", new Long(bits | ANY));
    bits |= INSERT;
    bits |= REMOVE;
    bits |= UPDATE;
    builtInRoles.put("readWrite", new Long(bits));
    builtInRoles.put("readWriteAnyDatabase", new Long(bits | ANY));

    bits = 0; // no FIND, INSERT, REMOVE or UPDATE
    bits |= KILLCURSORS;
    bits |= LISTINDEXES;
    bits |= LISTCOLLECTIONS;
    bits |= CREATECOLLECTION;
    bits |= DROPCOLLECTION;
    bits |= CREATEINDEX;
    bits |= DROPINDEX;
    bits |= DROPDATABASE;
    bits |= CREATEDATABASE;
    bits |= COLLSTATS;
    bits |= VALIDATE;
    bits |= DATASIZE;
    bits |= DBSTATS;
    bits |= LISTDATABASES;
    builtInRoles.put("dbAdmin", new Long(bits));
    builtInRoles.put("dbAdminAnyDatabase", new Long(bits | ANY));

    bits = 0; // none of the above
    bits |= CHANGEPASSWORD;
    bits |= CREATEROLE;
    bits |= CREATEUSER;
    bits |= DROPROLE;
    bits |= DROPUSER;
    bits |= GRANTROLE;
    bits |= REVOKEROLE;
    bits |= VIEWROLE;
    bits |= VIEWUSER;
    builtInRoles.put("userAdmin", new Long(bits));
    builtInRoles.put("userAdminAnyDatabase", new Long(bits | ANY));

    // dbOwner gets every action on its own schema. root adds ANY, and setPermissions treats it as
    // the one role whose full mask reaches the any-schema entry.
    bits = ALL; 
    builtInRoles.put("dbOwner", new Long(bits));
    builtInRoles.put("root", new Long(bits | ANY));
  }

  // user permissions for all the schemas within one database
  public class MongoUserPermissions {
    /**
     * Number of slots in the three parallel arrays. The first numEntries slots are in use, sorted
     * by String.compareTo of the schema, and index i in each array describes the same schema.
     */
    int arraySize;
    int numEntries;
    String [] schemas;
    int [] roles;
    long [] permissions;
    /**
     * Set at construction, which setPermissions does once per update, so it records when the
     * current table was built.
     */
    long tstamp = System.currentTimeMillis();

    protected MongoUserPermissions(int sz) {
        arraySize = sz;
        numEntries = 0;
        schemas = new String[sz];
        roles = new int[sz];
        permissions = new long[sz];
    }
    protected MongoUserPermissions(MongoUserPermissions old) {
      this((old == null ? 2 : old.getSize()));

    }
    protected int getSize() {
      return arraySize;
    }
    protected long getTimestamp() {
      return tstamp;
    }
    /**
     * Scratch results of find, read by insert, addRoles, addPermissions and findRoles, so find
     * must run immediately before each of those uses.
     */
    int pos = 0;
    int cmp = -1;
    // locate the sorted position of a schema, leaving the result in pos/cmp
    private void find(String schema) {
        // Linear scan that leaves pos at the first entry not less than schema (numEntries if there
        // is none) and cmp at the last comparison, where 0 means an exact match. On an empty table
        // cmp keeps its earlier value, initially -1.
        pos = 0;
        while (pos < numEntries) {
          cmp = schema.compareTo(schemas[pos]);
          if (cmp <= 0) {
            return;
          }
          pos++;
        }
    }
    private void insert(String schema) {
        // add this schema to the array
        if (cmp == 0) {
          // An exact match from find keeps the existing entry and its bits.
          return;
        }
        // Doubles capacity when full; for example, a table of 2 that holds 2 entries grows to 4
        // before the shift.
        if (numEntries == arraySize) {
          arraySize *= 2; 
          schemas = Arrays.copyOf(schemas, arraySize);
          roles = Arrays.copyOf(roles, arraySize);
          permissions = Arrays.copyOf(permissions, arraySize);
        }
        // shift entries down from pos by one
        int delta = numEntries - pos;
        // Example: with schemas [A, C] and a new B, find leaves pos at 1. delta is 1, so C moves
        // to index 2 in all three arrays, and B then goes to index 1.
        if (delta > 0) {
          System.arraycopy(schemas, pos, schemas, pos + 1, delta);
          System.arraycopy(roles, pos, roles, pos + 1, delta);
          System.arraycopy(permissions, pos, permissions, pos + 1, delta);
        }
        // set new schema details and zap roles and permissions
        schemas[pos] = schema;
        roles[pos] = 0;
        permissions[pos] = 0;
        // finally update numEntries;
        numEntries++;
    }
    // add a role for a schema
    void addRoles(String schema, int rolebits) {
        find(schema);
        insert(schema);
        // pos now points at the schema's entry, existing or new, so bits are ORed in and never
        // cleared.
        roles[pos] |= rolebits;
    }

    // combine the permission bits into the existing bits for a schema
    void addPermissions(String schema, long permissionbits) {
        find(schema);
        insert(schema);
        permissions[pos] |= permissionbits;
    }

    public String [] getSchemas() {
      if (numEntries == 0) {
        return NO_SCHEMAS;
      }
      // Returns a copy of the used part, in sorted order. Index n in it matches getRoleBits(n) and
      // getPermissionBits(n) as long as no schema is added in between. An empty table returns the
      // shared NO_SCHEMAS array.
      return Arrays.copyOf(schemas, numEntries);
    }

    public int getRoleBits(int n) {
      return roles[n];
    }

    public long getPermissionBits(int n) {
      return permissions[n];
    }

    int findRoles(String schema) {
        find(schema);
        if (cmp != 0) {
          return 0;
        }
        return roles[pos];
    }

    long findPermissions(String schema) {
        // Its own scan, leaving pos and cmp untouched. Because entries are sorted, it stops at the
        // first schema not less than the key and returns 0 unless that schema is equal.
        for (int i = 0; i < numEntries; i++) {
          int c = schema.compareTo(schemas[i]);
          if (c <= 0) {
            return (c == 0 ? permissions[i] : 0);
          }
        }
        return 0;
    }

    boolean checkAllPermissions(long action) {
      for (int i = 0; i < numEntries; i++) {
         // Each entry is tested on its own, so the first entry holding every requested bit ends
         // the search.
         if ((permissions[i] & action) == action) {
           return true;
         }
      }
      return false;
    }
  }

  private static final String[] NO_SCHEMAS = new String[0];

}
