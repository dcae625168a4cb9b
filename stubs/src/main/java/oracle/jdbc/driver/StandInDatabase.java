// Stands in for the vendor's database server: an in-memory database inside the JVM, reached
// through the stand-in JDBC classes. Its listener address, service names and accounts come from
// the settings file named by the system property db.settings (keys db.listener, db.services,
// db.accounts, db.account.<NAME>.password, db.account.<NAME>.dba, and db.kerberos.account, the account
// a Kerberos ticket stands for: see StandInKerberos); a DBA account may open sessions of
// other schemas as their proxy (user ACCOUNT[SCHEMA]). It answers the statements the
// project sends (session queries, the DBMS_SODA_USER_ADMIN blocks, schema create, list and drop) on its
// own tables, and refuses any other SQL. Nothing persists after the process ends.
// The collection and index statistics it answers are computed from the document store's collections.
package oracle.jdbc.driver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.Array;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.LongStream;

import oracle.soda.rdbms.impl.Store;

public final class StandInDatabase {
  public static final int MAJOR = 23;
  public static final int MINOR = 4;
  static final String PRODUCT = "Stand-in Database";
  static final String BANNER = PRODUCT + " " + MAJOR + " (in memory)\nVersion " + MAJOR + "." + MINOR + ".0.0.0";

  private static final Map<String,StandInDatabase> OPEN = new HashMap<>();
  private static final Pattern EZCONNECT = Pattern.compile("(?://)?([\\w.-]+)(?::(\\d+))?/([\\w.$#-]+)");
  private static final Map<String,String> KNOWN = new HashMap<>();

  /** A login account; a schema created without authentication has no password. */
  private static final class Account {
    String password;
    boolean dba;
    Instant lastLogin;
  }

  /** A row of the document-store user table: owner schema, name, credentials per type, roles. */
  private static final class User {
    String owner;
    String name;
    String description;
    String created;
    Map<String,String> creds = new HashMap<>();
    Set<List<String>> roles = new LinkedHashSet<>();

    User copy() {
      User u = new User();
      u.owner = owner;
      u.name = name;
      u.description = description;
      u.created = created;
      u.creds = new HashMap<>(creds);
      u.roles = new LinkedHashSet<>(roles);
      return u;
    }
  }

  final String id = Integer.toString(new SecureRandom().nextInt(Integer.MAX_VALUE));
  private final String host;
  private final String port;
  private final Set<String> services = new HashSet<>();
  private final Map<String,Account> accounts = new HashMap<>();
  private final String kerberosAccount;
  private final Map<String,User> users = new LinkedHashMap<>();

  private StandInDatabase(Properties p) {
    String listener = p.getProperty("db.listener", "");
    int colon = listener.lastIndexOf(':');
    host = listener.substring(0, Math.max(colon, 0)).trim();
    port = listener.substring(colon + 1).trim();
    kerberosAccount = p.getProperty("db.kerberos.account");
    for (String s : p.getProperty("db.services", "").split(",")) {
      if (!s.isBlank()) services.add(s.trim().toUpperCase());
    }
    for (String a : p.getProperty("db.accounts", "").split(",")) {
      if (a.isBlank()) continue;
      Account acc = new Account();
      acc.password = p.getProperty("db.account." + a.trim() + ".password");
      acc.dba = Boolean.parseBoolean(p.getProperty("db.account." + a.trim() + ".dba"));
      accounts.put(name(a.trim()), acc);
    }
  }

  static SQLException error(int code, String text) {
    return new SQLException(String.format("ORA-%05d: %s", code, text), null, code);
  }

  /** A user or schema name: upper case unless quoted. */
  private static String name(String s) {
    return s.startsWith("\"") && s.endsWith("\"") && s.length() > 1 ? s.substring(1, s.length() - 1)
                                                                     : s.toUpperCase();
  }

  /**
   * Opens a session for a thin URL. A URL of another form fails with 17067, an address the
   * database doesn't listen on with 17002, a service it doesn't offer with 12514 and a wrong user
   * or password with 1017. Of the connection properties, oracle.net.tns_admin names the tnsnames.ora
   * directory before the system property and TNS_ADMIN, and a Kerberos login signs in without a password.
   */
  public static PhysicalConnection connect(String url, String user, String password, Properties props)
      throws SQLException {
    String[] address = address(url, props.getProperty("oracle.net.tns_admin"));
    String settings = System.getProperty("db.settings");
    StandInDatabase db = settings == null ? null : open(settings);
    if (db == null || !db.port.equals(address[1]) || !loopback(db.host).equalsIgnoreCase(loopback(address[0]))) {
      throw error(17002, "I/O error: no listener at " + address[0] + ":" + address[1]);
    }
    if (!db.services.contains(address[2].toUpperCase())) {
      throw error(12514, "listener does not currently know of service " + address[2]);
    }
    String ticket = StandInKerberos.account(db.kerberosAccount, props);
    // A Kerberos ticket signs in as the configured account, with no password check at all.
    return ticket != null ? db.login(url, ticket, null, true) : db.login(url, user, password, false);
  }

  private static String loopback(String host) {
    return host.equals("127.0.0.1") || host.equals("::1") ? "localhost" : host;
  }

  private static synchronized StandInDatabase open(String settings) throws SQLException {
    StandInDatabase db = OPEN.get(settings);
    if (db == null) {
      Properties p = new Properties();
      try (var in = Files.newBufferedReader(Path.of(settings))) {
        p.load(in);
      }
      catch (IOException e) {
        throw error(17002, "I/O error: database settings " + settings + " unreadable: " + e);
      }
      OPEN.put(settings, db = new StandInDatabase(p));
    }
    return db;
  }

  /** host, port and service of a thin URL: host:port/service, //host:port/service or a TNS alias. */
  private static String[] address(String url, String tnsAdmin) throws SQLException {
    String rest = url != null && url.startsWith("jdbc:oracle:thin:@") ? url.substring(18).trim() : "";
    if (rest.matches("[\\w.$#-]+")) {
      rest = tnsEntry(rest, tnsAdmin);
    }
    Matcher m = EZCONNECT.matcher(rest);
    if (m.matches()) {
      return new String[]{m.group(1), m.group(2) == null ? "1521" : m.group(2), m.group(3)};
    }
    String[] address = {part(rest, "HOST"), part(rest, "PORT"), part(rest, "SERVICE_NAME")};
    if (!rest.startsWith("(") || address[0] == null || address[1] == null || address[2] == null) {
      throw error(17067, "invalid connection URL: " + url);
    }
    return address;
  }

  private static String part(String descriptor, String key) {
    Matcher m = Pattern.compile("\\(\\s*" + key + "\\s*=\\s*([^)\\s]+)\\s*\\)", Pattern.CASE_INSENSITIVE).matcher(descriptor);
    return m.find() ? m.group(1) : null;
  }

  /** The connect descriptor of an alias in tnsnames.ora under tnsAdmin, oracle.net.tns_admin or TNS_ADMIN. */
  private static String tnsEntry(String alias, String tnsAdmin) throws SQLException {
    String dir = tnsAdmin != null ? tnsAdmin : System.getProperty("oracle.net.tns_admin", System.getenv("TNS_ADMIN"));
    String text = "";
    try {
      if (dir != null) text = Files.readString(Path.of(dir, "tnsnames.ora")).replaceAll("#[^\n]*", "");
    }
    catch (IOException e) {
      // no tnsnames.ora: the alias is unknown
    }
    for (int i = 0, eq; (eq = text.indexOf('=', i)) > 0; ) {
      int start = text.indexOf('(', eq), end = start, depth = 0;
      if (start < 0) break;
      do {
        depth += text.charAt(end) == '(' ? 1 : text.charAt(end) == ')' ? -1 : 0;
      } while (depth > 0 && ++end < text.length());
      for (String name : text.substring(i, eq).split(",")) {
        if (name.trim().equalsIgnoreCase(alias)) return text.substring(start, Math.min(end + 1, text.length()));
      }
      i = end + 1;
    }
    throw error(12154, "could not resolve the connect identifier " + alias);
  }

  private synchronized PhysicalConnection login(String url, String user, String password, boolean ticket)
      throws SQLException {
    // A trailing "as ROLE" such as AS SYSDBA is stripped and grants nothing here, whereas the real
    // database would open a privileged session.
    String name = user == null ? null : name(user.trim().replaceFirst("(?i)\\s+as\\s+\\w+$", ""));
    // a proxy login "ACCOUNT[SCHEMA]": a DBA account opens a session of an existing schema
    Matcher proxy = Pattern.compile("(.+)\\[(.+)\\]").matcher(String.valueOf(name));
    boolean proxied = proxy.matches();
    Account acc = name == null ? null : accounts.get(proxied ? proxy.group(1) : name);
    // Any DBA account may open a session as any other account in brackets. The real database
    // instead requires a GRANT CONNECT THROUGH for proxy sessions, whatever the proxy's own roles.
    if (acc == null || !ticket && (acc.password == null || !acc.password.equals(password))
        || proxied && (!acc.dba || !accounts.containsKey(proxy.group(2)))) {
      throw error(1017, "invalid username/password; logon denied");
    }
    Instant previous = acc.lastLogin;
    acc.lastLogin = Instant.now();
    return new PhysicalConnection(this, proxied ? proxy.group(2) : name, url, previous);
  }

  /** Whitespace collapsed, none beside punctuation, upper case. */
  private static String normalize(String sql) {
    // The whole text is upper-cased, string literals included, so statements match only their
    // registered forms regardless of the case inside quotes.
    return sql.trim().replaceAll("\\s+", " ").replaceAll(" ?([^\\w ]) ?", "$1").toUpperCase();
  }

  private static void known(String op, String sql) {
    KNOWN.put(normalize(sql), op);
  }

  static {
    String pkg = "DBMS_SODA_USER_ADMIN.";
    known("CREATE_USER", "declare ID raw(16); begin " + pkg + "CREATE_USER(?, ?, ID); ? := ID; end;");
    known("UPDATE_USER", "begin " + pkg + "UPDATE_USER(?, ?); end;");
    known("DROP_USER", "declare ID raw(16); begin " + pkg + "DROP_USER(?,ID); ? := ID; end;");
    known("SET_CREDENTIAL", "begin " + pkg + "SET_CREDENTIAL(?,?,?); end;");
    known("GET_CREDENTIAL", "declare ID raw(16); CRED varchar2(4000); begin "
          + pkg + "GET_CREDENTIAL(?,?,CRED,ID); ? := CRED; ? := ID; end;");
    known("GET_USER", "declare OWNER varchar2(128); NAME nvarchar2(256); CREATED_ON timestamp;"
          + " DESCRIPTION varchar2(4000); begin " + pkg + "GET_USER(?,OWNER,NAME,CREATED_ON,DESCRIPTION);"
          + " ? := OWNER; ? := NAME; ? := to_char(CREATED_ON,'YYYY-MM-DD\"T\"HH24:MI:SS.FF');"
          + " ? := DESCRIPTION; end;");
    known("FIND_USER", "declare ID raw(16); begin " + pkg + "FIND_USER(?,?,ID); ? := ID; end;");
    known("GET_ROLES", "begin " + pkg + "GET_ROLES(?,?); end;");
    known("GET_USERS", "begin " + pkg + "GET_USERS(?); end;");
    known("DROP_ALL_USERS", "begin " + pkg + "DROP_ALL_USERS; end;");
    known("DROP_ALL_ROLES", "begin " + pkg + "DROP_ALL_ROLES; end;");
    for (String op : new String[]{"GRANT_ROLE", "REVOKE_ROLE"}) {
      known(op, "begin " + pkg + op + "(?,?); end;");
      known(op + "S", "declare ID raw(16); ARR XDB.DBMS_SODA_ADMIN.VCNTAB; begin ID := ?; ARR := ?;"
            + " for I in 1..ARR.count loop " + pkg + op + "(ID,ARR(I)); end loop; end;");
      String calls = pkg + op + "(ID,?);";
      for (int n = 2; n <= 10; n++) {
        known(op + "S", "declare ID raw(16); begin ID := ?; " + (calls += pkg + op + "(ID,?);") + " end;");
      }
    }
    known("CHECK_PROVISIONER", "declare CNT number; begin select count(PRIVILEGE) into CNT from SESSION_PRIVS"
          + " where PRIVILEGE in ('CREATE USER','ALTER USER','DROP USER'); ? := CNT; end;");
    String stats = "declare DOC varchar2(32767); FLAG boolean := false; begin if (? != 0) then FLAG := true; end if;"
                   + " DBMS_SODA_ADMIN.";
    known("INDEX_STATS", stats + "GET_INDEX_STATISTICS(?, ?, FLAG, DOC); ? := DOC; end;");
    known("TABLE_STATS", stats + "GET_COLLECTION_STATISTICS(?, FLAG, DOC); ? := DOC; end;");
    known("CLOUD_SERVICE", "SELECT SYS_CONTEXT('USERENV', 'CLOUD_SERVICE') FROM DUAL");
    known("CDB", "SELECT CDB FROM V$DATABASE");
    known("SCHEMAS", "select USERNAME from SYS.DBA_USERS where AUTHENTICATION_TYPE = 'NONE'");
    known("LAST_LOGIN", "select INITCAP(TO_CHAR(last_login ,'DY MON DD YYYY HH24:MI:SS TZH:TZM'))"
          + " from dba_users where username=USER");
  }

  /** The sample statistics query: length function, schema, table, sample size. */
  private static final Pattern SAMPLE = Pattern.compile("select count\\(T1\\.KEY#\\), sum\\(T1\\.CLEN#\\) from \\(select"
    + " T2\\.\"[^\"]+\" KEY#, (2\\*)?lengthb?\\(T2\\.\"[^\"]+\"\\) CLEN# from \"([^\"]+)\"\\.\"([^\"]+)\" T2 fetch next (\\d+)rows only\\) T1");
  private static final int BLOCK = 8192;
  private static final String CREATE_SCHEMA = normalize("declare USER_NAME varchar2(255);");
  private static final String DROP_SCHEMA =
    normalize("select USERNAME into SCHEMA_NAME from SYS.DBA_USERS where USERNAME = ? and AUTHENTICATION_TYPE = 'NONE'");

  /**
   * Runs one statement for a session: in holds the bind values by position, out receives the
   * out parameters and rows the rows of a query. Returns whether the statement was a query.
   */
  synchronized boolean execute(PhysicalConnection c, String sql, Map<Integer,Object> in,
                               Map<Integer,Object> out, List<Object[]> rows) throws SQLException {
    String text = normalize(String.valueOf(sql));
    String op = KNOWN.get(text);
    if (op == null && text.startsWith(CREATE_SCHEMA) && text.contains("'NO AUTHENTICATION'")) op = "CREATE_SCHEMA";
    if (op == null && text.contains(DROP_SCHEMA) && text.contains("'DROP USER'")) op = "DROP_SCHEMA";
    Matcher sample = SAMPLE.matcher(String.valueOf(sql));
    if (op == null && sample.matches()) op = "SAMPLE_STATS";
    if (op == null) {
      // Unlike the real database, which runs any valid SQL, every statement outside the registered
      // forms, the schema create and drop blocks and the sampling query is refused.
      throw error(3001, "unimplemented feature: the stand-in database runs only the statements it knows, and no SQL/JSON: " + sql);
    }
    boolean dba = accounts.get(c.user).dba;
    User u;
    switch (op) {
      case "CREATE_USER":
        if (find(c.user, (String) in.get(1)) != null) {
          out.put(3, null);
          break;
        }
        byte[] id = new byte[16];
        UUID uuid = UUID.randomUUID();
        for (int i = 0; i < 8; i++) {
          id[i] = (byte) (uuid.getMostSignificantBits() >>> (56 - 8 * i));
          id[i + 8] = (byte) (uuid.getLeastSignificantBits() >>> (56 - 8 * i));
        }
        save(c, key(id));
        u = new User();
        u.owner = c.user;
        u.name = (String) in.get(1);
        u.description = (String) in.get(2);
        u.created = LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS"));
        users.put(key(id), u);
        out.put(3, id);
        break;
      case "UPDATE_USER":
        user(c, in.get(1)).description = (String) in.get(2);
        break;
      case "DROP_USER":
        String dropped = find(c.user, (String) in.get(1));
        if (dropped != null) {
          save(c, dropped);
          users.remove(dropped);
        }
        out.put(2, bytes(dropped));
        break;
      case "SET_CREDENTIAL":
        u = user(c, in.get(1));
        if (in.get(3) == null) u.creds.remove((String) in.get(2));
        else u.creds.put((String) in.get(2), (String) in.get(3));
        break;
      case "GET_CREDENTIAL":
        String found = find(c.user, (String) in.get(1));
        out.put(3, found == null ? null : users.get(found).creds.get((String) in.get(2)));
        out.put(4, bytes(found));
        break;
      case "GET_USER":
        u = users.get(key(in.get(1)));
        out.put(2, u == null ? null : u.owner);
        out.put(3, u == null ? null : u.name);
        out.put(4, u == null ? null : u.created);
        out.put(5, u == null ? null : u.description);
        break;
      case "FIND_USER":
        out.put(3, bytes(find(name((String) in.get(1)), (String) in.get(2))));
        break;
      case "GET_ROLES":
        List<Object[]> roles = new ArrayList<>();
        u = users.get(key(in.get(1)));
        for (List<String> r : u == null ? Set.<List<String>>of() : u.roles) {
          roles.add(r.toArray());
        }
        out.put(2, StandInStatement.resultSet(null, roles));
        break;
      case "GET_USERS":
        List<Object[]> list = new ArrayList<>();
        users.forEach((k, v) -> {
          if (v.owner.equals(c.user)) list.add(new Object[]{v.name, bytes(k), v.created, v.description});
        });
        out.put(1, StandInStatement.resultSet(null, list));
        break;
      case "GRANT_ROLE":
      case "REVOKE_ROLE":
        role(c, op, in.get(1), in.get(2));
        break;
      case "GRANT_ROLES":
      case "REVOKE_ROLES":
        Object roleNames = in.get(2);
        Object[] names = roleNames instanceof Array ? (Object[]) ((Array) roleNames).getArray()
                                                     : in.keySet().stream().filter(i -> i > 1).sorted().map(in::get).toArray();
        for (Object r : names) {
          role(c, op, in.get(1), r);
        }
        break;
      case "DROP_ALL_USERS":
        for (String k : new ArrayList<>(users.keySet())) {
          if (users.get(k).owner.equals(c.user)) {
            save(c, k);
            users.remove(k);
          }
        }
        break;
      case "DROP_ALL_ROLES":
        for (String k : users.keySet()) {
          save(c, k);
          users.get(k).roles.removeIf(r -> r.get(0).equals(c.user));
        }
        break;
      case "CHECK_PROVISIONER":
        // Returns 3 for a DBA and 0 for anyone else, rather than counting the session's actual
        // CREATE, ALTER and DROP USER privileges as the real query does.
        out.put(1, dba ? 3 : 0);
        break;
      case "CREATE_SCHEMA":
        String schema = in.get(1) == null ? null : ((String) in.get(1)).toUpperCase();
        // Only a DBA creates a schema, the name is always upper-cased and a quoted name is
        // refused; the real database keeps quoted names as written.
        boolean create = dba && schema != null && !schema.contains("\"") && !accounts.containsKey(schema);
        if (create) accounts.put(schema, new Account());
        out.put(3, create ? 1 : 0);
        break;
      case "DROP_SCHEMA":
        if (!dba) throw error(942, "table or view does not exist");
        Account acc = accounts.get(in.get(1));
        boolean drop = acc != null && acc.password == null && !c.user.equals(in.get(1));
        if (drop) {
          accounts.remove(in.get(1));
          Store.dropSchema((String) in.get(1));
        }
        out.put(2, drop ? 1 : 0);
        break;
      case "TABLE_STATS":
      case "INDEX_STATS":
        boolean index = op.equals("INDEX_STATS");
        long[] sizes = Store.sizes(c.user, (String) in.get(2), index ? (String) in.get(3) : null);
        if (sizes == null) throw index ? error(40760, "index does not exist") : error(942, "table or view does not exist");
        long bytes = LongStream.of(sizes).sum();
        // The statistics are derived from the store's document sizes. With 3 documents totalling
        // 10000 bytes, for example, usedSize is 10000, numRows is 3, avgRowLen is 3333 and
        // allocated is 2 blocks of 8192. numExtents is always 1, empty is always 0 and
        // lastAnalyzed is the current time, not values kept by an analyzer.
        out.put(index ? 4 : 3, String.format("{\"blockSize\":%d,\"usedSize\":%d,\"numRows\":%d,\"avgRowLen\":%d,"
          + "\"numExtents\":1,\"lastAnalyzed\":\"%s\",\"%s\":{\"allocated\":%d,\"empty\":0,\"usedSize\":%d}}",
          BLOCK, bytes, sizes.length, sizes.length == 0 ? 0 : bytes / sizes.length, Instant.now(),
          index ? "indexBlocks" : "tableBlocks", (bytes + BLOCK - 1) / BLOCK, bytes));
        break;
      case "SAMPLE_STATS":
        long[] docs = dba || sample.group(2).equals(c.user) ? Store.sizes(sample.group(2), sample.group(3), null) : null;
        if (docs == null) throw error(942, "table or view does not exist");
        int n = Math.min(docs.length, Integer.parseInt(sample.group(4)));
        rows.add(new Object[]{n, n == 0 ? null : LongStream.of(docs).limit(n).sum() * (sample.group(1) == null ? 1 : 2)});
        return true;
      case "CLOUD_SERVICE":
        // Always null, as the real database returns on a deployment that is not a cloud service.
        rows.add(new Object[]{null});
        return true;
      case "SCHEMAS": // those made without authentication
        if (!dba) throw error(942, "table or view does not exist");
        accounts.forEach((name, a) -> {
          if (a.password == null) rows.add(new Object[]{name});
        });
        return true;
      case "CDB": // one database, no containers
        rows.add(new Object[]{"NO"});
        return true;
      default: // LAST_LOGIN
        if (!dba) throw error(942, "table or view does not exist");
        // The previous login is kept in memory only, so the first login after the process starts
        // always reports null.
        rows.add(new Object[]{c.previousLogin == null ? null : DateTimeFormatter
          .ofPattern("EEE MMM dd yyyy HH:mm:ss xxx", Locale.ENGLISH).format(c.previousLogin.atOffset(ZoneOffset.UTC))});
        return true;
    }
    return false;
  }

  private static String key(Object id) {
    return id == null ? null : java.util.HexFormat.of().formatHex((byte[]) id);
  }

  private static byte[] bytes(String key) {
    return key == null ? null : java.util.HexFormat.of().parseHex(key);
  }

  /** The id (as key) of the user of that name owned by the schema, or null. */
  private String find(String owner, String name) {
    for (Map.Entry<String,User> e : users.entrySet()) {
      if (e.getValue().owner.equals(owner) && e.getValue().name.equals(name)) return e.getKey();
    }
    return null;
  }

  /** The user of that id, saved for undo before the caller changes it. */
  private User user(PhysicalConnection c, Object id) throws SQLException {
    if (users.get(key(id)) == null) throw error(1403, "no data found");
    save(c, key(id));
    return users.get(key(id));
  }

  /** Roles belong to the schema of the session that grants them. */
  private void role(PhysicalConnection c, String op, Object id, Object role) throws SQLException {
    List<String> r = List.of(c.user, String.valueOf(role));
    if (op.startsWith("GRANT")) user(c, id).roles.add(r);
    else user(c, id).roles.remove(r);
  }

  /** Registers with the session the undo of a change to the user row of that key. */
  private void save(PhysicalConnection c, String key) {
    User old = users.get(key);
    User copy = old == null ? null : old.copy();
    c.addUndo(() -> {
      synchronized (this) {
        if (copy == null) users.remove(key);
        else users.put(key, copy);
      }
    });
  }
}
