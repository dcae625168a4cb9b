/*
 * Represents a role a user holds, identified by the schema that owns it and the role name.
 * Built-in role names are encoded as int bit flags, so several roles can be ORed into one value
 * per schema. Single-database roles use bits below 0x100 and their any-database counterparts use
 * bits from 0x100 up. Static maps from name to code, code to name and code to a cached BsonString
 * are filled once at class load.
 */
package oracle.ml;

import java.util.HashMap;
import java.util.Map;

import org.bson.BsonString;

public class MongoRole {
  public static final int ROLE_READ = 1;
  public static final int ROLE_READ_WRITE = 2;
  public static final int ROLE_DB_ADMIN = 4;
  public static final int ROLE_USER_ADMIN = 8;
  public static final int ROLE_DB_OWNER = 0x10;

  public static final int ROLE_READ_ANY = 0x100;
  public static final int ROLE_READ_WRITE_ANY = 0x200;
  public static final int ROLE_DB_ADMIN_ANY = 0x400;
  public static final int ROLE_USER_ADMIN_ANY = 0x800;
  public static final int ROLE_ROOT = 0x1000;

  private static HashMap<String, Integer> nameToCode 
                                             = new HashMap<String, Integer>(10);
  private static HashMap<Integer, String> codeToName 
                                             = new HashMap<Integer, String>(10);
  private static HashMap<Integer, BsonString> codeToBson 
                                             = new HashMap<Integer, BsonString>(10);
  static {
    nameToCode.put("read",                     ROLE_READ                 );
    nameToCode.put("readWrite",                ROLE_READ_WRITE           );
    nameToCode.put("dbAdmin",                  ROLE_DB_ADMIN             );
    nameToCode.put("userAdmin",                ROLE_USER_ADMIN           );
    nameToCode.put("dbOwner",                  ROLE_DB_OWNER             );
    nameToCode.put("readAnyDatabase",          ROLE_READ_ANY             );
    nameToCode.put("readWriteAnyDatabase",     ROLE_READ_WRITE_ANY       );
    nameToCode.put("dbAdminAnyDatabase",       ROLE_DB_ADMIN_ANY         );
    nameToCode.put("userAdminAnyDatabase",     ROLE_USER_ADMIN_ANY       );
    nameToCode.put("root",                     ROLE_ROOT                 );

    // The reverse maps are derived from nameToCode, so a new role needs only a nameToCode entry.
    for (Map.Entry<String, Integer> entry : nameToCode.entrySet()) {
      String  rname = entry.getKey();
      Integer rcode = entry.getValue();
      codeToName.put(rcode, rname);
      codeToBson.put(rcode, new BsonString(rname));
    }
  }

  public final String owner;
  public final String rolename;
  final int builtInCode;

  MongoRole(String owner, String rolename) {
    this.owner = owner;
    this.rolename = rolename;
    // 0 for a name that is not built-in.
    this.builtInCode = roleNameToCode(rolename);
  }

  @Override
  public int hashCode () {
    // Hash and equality use owner and rolename; builtInCode follows from rolename.
    return owner.hashCode() ^ rolename.hashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof MongoRole)) {
      return false;
    }
    MongoRole x = (MongoRole) obj;
    return owner.equals(x.owner) && rolename.equals(x.rolename);
  }
    
  public static int roleNameToCode(String roleName) {
    Integer code = nameToCode.get(roleName);
    if (code == null) {
      return 0;
    }
    return code.intValue();
  }

  public static String roleNameFromCode(int code) {
    // Expects exactly one code. An ORed combination such as ROLE_READ | ROLE_READ_ANY (0x101), or
    // an unknown value, returns null.
    return codeToName.get(new Integer(code));
  }

  public static BsonString getBsonRoleName(int code) {
    // Returns the shared BsonString created at class load rather than a new one per call.
    return codeToBson.get(new Integer(code));
  }

}
