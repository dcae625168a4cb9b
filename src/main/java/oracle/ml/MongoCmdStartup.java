/*
 * Answers the commands a client sends on connecting and to inspect the server, chosen by subType.
 * executeCmd fills one reply body per command and adds ok: 1.0 when nothing throws. hello and
 * isMaster report limits, wire versions and sign-in mechanisms, and the first one carrying client
 * details records the handshake. Mechanisms come from the configured authentication mode or, for a
 * named user, from the credentials the store holds for that user. Status commands read the
 * runtime, the shared rate monitor and this connection's counters, and connectionStatus decodes
 * roles and actions from each login's permission bits.
 */
package oracle.ml;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDateTime;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonNull;
import org.bson.BsonObjectId;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Commands a client sends when it connects and to look at the server: isMaster, hello,
 * buildInfo, whatsmyuri, ping, hostInfo, listCommands, getLastError, getPrevError, resetError,
 * serverStatus, connectionStatus, getCmdLineOpts, getLog, getParameter, getFreeMonitoringStatus.
 */
class MongoCmdStartup extends MongoCmd {
  static final int ISMASTER         = 1;
  static final int WHATSMYURI       = 2;
  static final int BUILDINFO        = 3;
  static final int HOSTINFO         = 4;
  static final int PING             = 5;
  static final int GETLASTERROR     = 6;
  static final int LISTCOMMANDS     = 7;
  static final int RESETERROR       = 8;
  static final int GETPREVERROR     = 9;
  static final int SERVERSTATUS     = 10;
  static final int CONNECTIONSTATUS = 11;
  static final int GETCMDLINEOPTS   = 12;
  static final int GETLOG           = 13;
  static final int HELLO            = 14;
  static final int GETPARAMETER     = 15;
  static final int FREEMONITORING   = 16;

  // The server version and wire protocol range reported to clients
  static final String VERSION = "4.2.0";
  static final int MIN_WIRE_VERSION = 0;
  static final int MAX_WIRE_VERSION = 8;
  /**
   * hello reports MAX_WRITE_BATCH as maxWriteBatchSize; MAX_MESSAGE_SIZE caps the configured
   * operation limit it reports as maxMessageSizeBytes.
   */
  static final int MAX_WRITE_BATCH = 100000;
  static final int MAX_MESSAGE_SIZE = 48000000;

  /**
   * Shared by every instance and empty until populateCommandList replaces it, so listCommands
   * returns {} before that call.
   */
  private static BsonDocument commandList = new BsonDocument();

  /**
   * Keeps the help document of every registered command for listCommands.
   */
  static void populateCommandList(BsonDocument commands) {
    // Keeps a reference to the given document, so later changes to it show in listCommands
    // replies.
    commandList = commands;
  }

  public MongoCmdStartup(int subType) {
    super(subType);
  }

  private MongoCmdStartup(MongoContext ctx, int subType) {
    super(ctx, subType);
  }

  @Override
  protected String getCommandName(int subType) {
    switch (subType) {
    case ISMASTER:         return "isMaster";
    case WHATSMYURI:       return "whatsmyuri";
    case BUILDINFO:        return "buildInfo";
    case HOSTINFO:         return "hostInfo";
    case PING:             return "ping";
    case GETLASTERROR:     return "getLastError";
    case LISTCOMMANDS:     return "listCommands";
    case RESETERROR:       return "resetError";
    case GETPREVERROR:     return "getPrevError";
    case SERVERSTATUS:     return "serverStatus";
    case CONNECTIONSTATUS: return "connectionStatus";
    case GETCMDLINEOPTS:   return "getCmdLineOpts";
    case GETLOG:           return "getLog";
    case HELLO:            return "hello";
    case GETPARAMETER:     return "getParameter";
    case FREEMONITORING:   return "getFreeMonitoringStatus";
    default:               return super.getCommandName(subType);
    }
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder bldr) {
    switch (subType) {
    case ISMASTER:         bldr.addText(MongoMessage.HLP_ISMASTER.get()); break;
    case WHATSMYURI:       bldr.addText(MongoMessage.HLP_WHATSMYURI.get()); break;
    case BUILDINFO:        bldr.addText(MongoMessage.HLP_BUILDINFO.get()); break;
    case PING:             bldr.addText(MongoMessage.HLP_PING.get()); break;
    case GETLASTERROR:     bldr.addText(MongoMessage.HLP_GETLASTERROR.get()); break;
    case LISTCOMMANDS:     bldr.addText(MongoMessage.HLP_LISTCOMMANDS.get()); break;
    case RESETERROR:       bldr.addText(MongoMessage.HLP_RESETERROR.get()); break;
    case HELLO:            bldr.addText(MongoMessage.HLP_HELLO.get()); break;
    case CONNECTIONSTATUS:
      bldr.addText(MongoMessage.HLP_CONNECTIONSTATUS.get());
      bldr.startExample();
      bldr.addArgument(getCommandName(), "1");
      bldr.addArgument("showPrivileges", "<boolean>", true);
      bldr.endExample();
      break;
    case HOSTINFO:
      bldr.addText(MongoMessage.HLP_HOSTINFO.get());
      bldr.setAdminOnly();
      break;
    case SERVERSTATUS:
      bldr.addText(MongoMessage.HLP_SERVERSTATUS.get());
      bldr.setAdminOnly();
      break;
    default:
      bldr.addText(MongoMessage.HLP_NOOP_COMMAND.get(getCommandName()));
    }
  }

  @Override
  public MongoCmdStartup copy(MongoContext ctx) {
    return new MongoCmdStartup(ctx, subType);
  }

  @Override
  protected boolean supportTxn() {
    return false;
  }

  @Override
  public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> seq)
      throws MongoSodaException {
    BsonDocument body = response.initBody();

    try {
      switch (subType) {
      case ISMASTER:
      case HELLO:
        runHello(cmd, body);
        break;
      case WHATSMYURI:
        // String.valueOf turns a null client address into "null" rather than failing.
        body.put("you", new BsonString(String.valueOf(ctx.getClientAddress())));
        break;
      case BUILDINFO:
        body.put("version", new BsonString(VERSION));
        // Matches VERSION: 4, 2, 0, 0.
        body.put("versionArray", new BsonArray(List.of(new BsonInt32(4), new BsonInt32(2),
            MongoContext.BSON_ZERO, MongoContext.BSON_ZERO)));
        body.put("bits", new BsonInt32(64));
        body.put("debug", BsonBoolean.FALSE);
        body.put("maxBsonObjectSize", new BsonInt32(ctx.getConfiguration().getMsgLimit()));
        break;
      case HOSTINFO:
        checkPermission(MongoPrivilege.ANY_SCHEMA, null, MongoPrivilege.HOSTINFO);
        runHostInfo(body);
        break;
      case GETLASTERROR:
      case GETPREVERROR:
        // the error of the request before this one, kept when this request started
        ctx.restoreLastError();
        MongoSodaException err = ctx.getLastError();
        if (err == null) {
          body.put("err", BsonNull.VALUE);
        } else {
          // formatError writes the error fields into the body; errmsg is then moved to err, which
          // is null when no errmsg was written.
          MongoContext.formatError(body, err);
          BsonValue errmsg = body.remove("errmsg");
          body.put("err", errmsg == null ? BsonNull.VALUE : errmsg);
        }
        body.put("n", MongoContext.BSON_ZERO);
        if (subType == GETPREVERROR) {
          // nPrev is -1 when there is no earlier error and 1 otherwise.
          body.put("nPrev", new BsonInt32(err == null ? -1 : 1));
        }
        break;
      case PING:
        break;
      case RESETERROR:
        ctx.clearErrors();
        break;
      case LISTCOMMANDS:
        body.put("commands", commandList);
        break;
      case SERVERSTATUS:
        checkPermission(MongoPrivilege.ANY_SCHEMA, null, MongoPrivilege.SERVERSTATUS);
        runServerStatus(body);
        break;
      case CONNECTIONSTATUS:
        runConnectionStatus(getBooleanDefaulted(cmd, "showPrivileges", false), body);
        break;
      case GETCMDLINEOPTS:
        body.put("argv", new BsonArray());
        body.put("parsed", new BsonDocument());
        break;
      case GETLOG:
        checkPermission(MongoPrivilege.ANY_SCHEMA, null, MongoPrivilege.GETLOG);
        // The command value must be a string; "*" lists the log names instead of returning lines.
        if ("*".equals(getStringValue(cmd, commandName, true))) {
          body.put("names", new BsonArray(List.of(new BsonString("global"),
              new BsonString("startupWarnings"))));
        } else {
          // no log lines are kept for clients
          body.put("totalLinesWritten", MongoContext.BSON_ZERO);
          body.put("log", new BsonArray());
        }
        break;
      case GETPARAMETER:
        runGetParameter(cmd, body);
        break;
      case FREEMONITORING:
        body.put("state", new BsonString("disabled"));
        break;
      default:
        throw buildException(MongoMessage.RR_NOT_IMPLEMENTED, commandName);
      }
    } catch (BsonInvalidOperationException e) {
      throw new MongoSodaException(e);
    }

    body.put("ok", MongoContext.BSON_DOUBLE_ONE);
  }

  private void runHello(BsonDocument cmd, BsonDocument body) throws MongoSodaException {
    MongoConfiguration conf = ctx.getConfiguration();

    // helloOk is echoed only when the client sent helloOk: true.
    if (getBooleanDefaulted(cmd, "helloOk", false)) {
      body.put("helloOk", BsonBoolean.TRUE);
    }
    // hello reports isWritablePrimary and isMaster reports the older ismaster field; both are
    // always true.
    body.put(subType == HELLO ? "isWritablePrimary" : "ismaster", BsonBoolean.TRUE);
    body.put("maxBsonObjectSize", new BsonInt32(conf.getMsgLimit()));
    // Reports the configured operation limit capped at 48000000: a limit of 64000000 reports
    // 48000000, and one of 16000000 reports 16000000.
    body.put("maxMessageSizeBytes",
             new BsonInt32((int) Math.min(conf.getOpLimit(), MAX_MESSAGE_SIZE)));
    body.put("maxWriteBatchSize", new BsonInt32(MAX_WRITE_BATCH));
    body.put("localTime", new BsonDateTime(System.currentTimeMillis()));
    body.put("logicalSessionTimeoutMinutes", new BsonInt32(MongoCmdSessions.SESSION_TIMEOUT));
    body.put("minWireVersion", new BsonInt32(MIN_WIRE_VERSION));
    body.put("maxWireVersion", new BsonInt32(MAX_WIRE_VERSION));
    body.put("readOnly", BsonBoolean.FALSE);

    // a load balancer in front of the server: answer with a service id, if allowed
    if (getBooleanDefaulted(cmd, "loadBalanced", false)) {
      // Asking for load-balanced mode on a connection that is not load balanced is an error;
      // otherwise a fresh ObjectId is sent as the service id.
      if (!ctx.isLoadBalanced()) {
        throw buildException(MongoMessage.RR_NOT_LOADBALANCED);
      }
      body.put("serviceId", new BsonObjectId());
    }

    // mechanisms of a user named "db.user"; none for an unknown user
    String dbUser = getStringValue(cmd, "saslSupportedMechs", false);
    if (dbUser != null) {
      BsonArray mechs = userMechanisms(dbUser);
      // An empty list leaves the field out of the reply.
      if (!mechs.isEmpty()) {
        body.put("saslSupportedMechs", mechs);
      }
    }

    BsonDocument client = getDocumentField(cmd, "client", false);
    // Only the first hello that carries a client document records the handshake; setHandshake
    // makes later ones skip this block.
    if (client != null && !ctx.isHanshake()) {
      ctx.setHandshake();
      BsonDocument driver = getDocumentField(client, "driver", false);
      if (driver != null) {
        ctx.setClientVersion(getStringValue(driver, "version", false));
      }
      MongoAccessLog.RequestLog writer = ctx.getRequestLog();
      // The request log may be absent, in which case the client version is still kept but nothing
      // is written.
      if (writer != null) {
        writer.writeBeginObject("handshake");
        if (driver != null) {
          writer.write("driver", getStringValue(driver, "name", false) + " "
                       + getStringValue(driver, "version", false));
        }
        BsonDocument os = getDocumentField(client, "os", false);
        if (os != null) {
          writer.write("os", getStringValue(os, "type", false));
        }
        BsonDocument app = getDocumentField(client, "application", false);
        if (app != null) {
          writer.write("application", getStringValue(app, "name", false));
        }
        writer.writeEndObject();
      }
    }
  }

  /**
   * The sign-in mechanisms that the configured authentication mode allows.
   */
  private static BsonArray getMechanisms(String authMode) {
    BsonArray mechs = new BsonArray();

    // Any mode other than internal allows PLAIN, and any mode other than external allows every
    // SCRAM name, so a mode equal to neither allows both.
    if (!MongoCmdAuth.AUTH_INTERNAL.equals(authMode)) {
      mechs.add(new BsonString("PLAIN"));
    }
    if (!MongoCmdAuth.AUTH_EXTERNAL.equals(authMode)) {
      for (String name : MongoUser.SCRAM_NAMES) {
        mechs.add(new BsonString(name));
      }
    }
    return mechs;
  }

  private BsonArray getMechanisms() {
    return getMechanisms(ctx.getConfiguration().getAuthMode());
  }

  /**
   * The mechanisms of the stored credentials of the user named "db.user"; those of the mode for a
   * user of $external, or when only external sign-in is allowed.
   */
  private BsonArray userMechanisms(String dbUser) {
    int dot = dbUser.indexOf('.');
    // Example: "admin.alice" looks up user alice in database admin. "alice" with no dot,
    // "$external.bob", or the external-only mode returns the mode's mechanisms instead.
    if (dot < 0 || dbUser.startsWith("$external.")
        || MongoCmdAuth.AUTH_EXTERNAL.equals(ctx.getConfiguration().getAuthMode())) {
      return getMechanisms();
    }
    BsonArray mechs = new BsonArray();
    try {
      MongoSodaHandler handler = mgr.getHandler(dbUser.substring(0, dot));
      // Codes run from 1 to the number of SCRAM names; each code whose credential the user has
      // stored adds that code's mechanism name.
      for (int code = 1; code <= MongoUser.SCRAM_NAMES.length; code++) {
        MongoUser user = handler.getCredential(dbUser.substring(dot + 1),
                                               MongoUser.credentialTypeForCode(code));
        if (user != null && user.credential != null) {
          mechs.add(new BsonString(MongoUser.mechanismTypeForCode(code)));
        }
      }
    } catch (MongoSodaException e) {
      // no database of that name, so no such user
    }
    return mechs;
  }

  private void runHostInfo(BsonDocument body) {
    Runtime rt = Runtime.getRuntime();
    BsonDocument system = new BsonDocument();

    system.put("currentTime", new BsonDateTime(System.currentTimeMillis()));
    system.put("hostname", new BsonString(hostName()));
    system.put("cpuAddrSize", new BsonInt32(64));
    // Shifting by 20 converts bytes to MiB, so a maximum heap of 2147483648 bytes gives 2048. The
    // value is the JVM's maximum heap as Runtime reports it.
    system.put("memSizeMB", new BsonInt64(rt.maxMemory() >> 20));
    system.put("numCores", new BsonInt32(rt.availableProcessors()));
    system.put("cpuArch", new BsonString(System.getProperty("os.arch")));
    body.put("system", system);

    BsonDocument os = new BsonDocument();
    os.put("type", new BsonString(System.getProperty("os.name")));
    os.put("name", new BsonString(System.getProperty("os.name")));
    os.put("version", new BsonString(System.getProperty("os.version")));
    body.put("os", os);
    body.put("extra", new BsonDocument());
  }

  private static String hostName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      // Falls back to "localhost" when the local host name cannot be resolved.
      return "localhost";
    }
  }

  private void runServerStatus(BsonDocument body) {
    MongoSharedServices shared = ctx.getSharedServices();
    RateMonitor rates = shared.getRateMonitor();
    MongoStats stats = ctx.getStats();
    // Nanoseconds since the context's start, divided down to milliseconds: 90500000000 ns gives
    // uptimeMillis 90500 and uptime 90 seconds.
    long uptime = (System.nanoTime() - ctx.getStartTimeNanos()) / 1000000L;

    body.put("host", new BsonString(hostName()));
    body.put("version", new BsonString(VERSION));
    body.put("process", new BsonString("java"));
    body.put("pid", new BsonInt64(ProcessHandle.current().pid()));
    body.put("uptime", new BsonInt64(uptime / 1000L));
    body.put("uptimeMillis", new BsonInt64(uptime));
    body.put("localTime", new BsonDateTime(System.currentTimeMillis()));

    BsonDocument connections = new BsonDocument();
    connections.put("current", new BsonInt64(rates.getConnections()));
    connections.put("rate", new BsonInt64(rates.getConnectionRate()));
    connections.put("requestRate", new BsonInt64(rates.getRequestRate()));
    body.put("connections", connections);

    BsonDocument cursors = new BsonDocument();
    cursors.put("open", new BsonDocument("total",
        new BsonInt32(shared.getMongoServer().getCursorCount())));
    body.put("metrics", new BsonDocument("cursor", cursors));

    // counters of this connection
    BsonDocument network = new BsonDocument();
    network.put("bytesIn", new BsonInt64(stats.getTotalBytesReceived()));
    network.put("bytesOut", new BsonInt64(stats.getTotalBytesSent()));
    network.put("numRequests", new BsonInt64(stats.getTotalRequests()));
    network.put("largestRequest", new BsonInt64(stats.getLargestRequest()));
    network.put("largestResponse", new BsonInt64(stats.getLargestResponse()));
    network.put("longestRequest", new BsonInt64(stats.getLongestRequest()));
    body.put("network", network);

    Runtime rt = Runtime.getRuntime();
    BsonDocument mem = new BsonDocument();
    mem.put("bits", new BsonInt32(64));
    // resident is the heap in use and virtual is the heap currently allocated, both in MiB.
    mem.put("resident", new BsonInt64((rt.totalMemory() - rt.freeMemory()) >> 20));
    mem.put("virtual", new BsonInt64(rt.totalMemory() >> 20));
    mem.put("status", new BsonInt32(ctx.getMemoryStatus()));
    body.put("mem", mem);
  }

  private void runConnectionStatus(boolean showPrivileges, BsonDocument body) {
    BsonArray users = new BsonArray();
    BsonArray roles = new BsonArray();
    BsonArray privileges = new BsonArray();

    // Each login adds one user entry; a login without a privilege or permissions adds no roles or
    // privileges.
    for (MongoLogin l : ctx.logins) {
      users.add(new BsonDocument("user", new BsonString(l.username))
                .append("db", new BsonString(l.dbname)));
      MongoPrivilege priv = l.getPrivilege();
      MongoPrivilege.MongoUserPermissions perms = (priv == null) ? null : priv.getPermissions();
      if (perms == null) {
        continue;
      }
      String[] schemas = perms.getSchemas();
      for (int i = 0; i < schemas.length; i++) {
        // A null or empty schema gives an empty db name; otherwise the database name is derived
        // from the schema.
        BsonString db = new BsonString(schemas[i] == null || schemas[i].isEmpty() ? ""
                                       : MongoServer.dbFromSchema(schemas[i]));
        int bits = perms.getRoleBits(i);
        // Walks the powers of two up to bits: bits 5 tests 1, 2 and 4 and adds the roles for 1 and
        // 4. bit != 0 ends the loop once shifting leaves the int range, and codes with no role
        // name are skipped.
        for (int bit = 1; bit != 0 && bit <= bits; bit <<= 1) {
          String role = ((bits & bit) != 0) ? MongoRole.roleNameFromCode(bit) : null;
          if (role != null) {
            roles.add(new BsonDocument("role", new BsonString(role)).append("db", db));
          }
        }
        if (showPrivileges) {
          BsonArray actions = new BsonArray();
          long pbits = perms.getPermissionBits(i);
          // Each of the 64 permission bits that is set is mapped to an action name; bits without a
          // name are skipped.
          for (int n = 0; n < 64; n++) {
            String action = ((pbits >>> n) & 1L) != 0 ? MongoPrivilege.getAction(1L << n) : null;
            if (action != null) {
              actions.add(new BsonString(action));
            }
          }
          privileges.add(new BsonDocument("resource", new BsonDocument("db", db))
                         .append("actions", actions));
        }
      }
    }

    BsonDocument authInfo = new BsonDocument();
    authInfo.put("authenticatedUsers", users);
    authInfo.put("authenticatedUserRoles", roles);
    if (showPrivileges) {
      authInfo.put("authenticatedUserPrivileges", privileges);
    }
    body.put("authInfo", authInfo);
  }

  private void runGetParameter(BsonDocument cmd, BsonDocument body) {
    BsonValue which = cmd.get(commandName);
    // All parameters are returned for "*" or for a document holding allParameters; otherwise only
    // those named as fields of the command.
    boolean all = (which != null && which.isString() && "*".equals(which.asString().getValue()))
                  || (which != null && which.isDocument()
                      && which.asDocument().containsKey("allParameters"));

    BsonDocument params = new BsonDocument();
    params.put(MongoContext.AUTHENTICATION_MECHANISMS, getMechanisms());
    params.put("featureCompatibilityVersion",
               new BsonDocument("version", new BsonString("4.2")));
    MongoServer global = ctx.getSharedServices().getMongoServer();
    // Server parameters are added last, so one with the same name replaces the mechanisms or
    // version entry above.
    for (Map.Entry<String, BsonValue> e : global.mongoParameters.entrySet()) {
      params.put(e.getKey(), e.getValue());
    }

    for (Map.Entry<String, BsonValue> e : params.entrySet()) {
      // Example: {getParameter: 1, featureCompatibilityVersion: 1} returns only
      // featureCompatibilityVersion; a requested name that is not known is ignored.
      if (all || (cmd.containsKey(e.getKey()) && !e.getKey().equals(commandName))) {
        body.put(e.getKey(), e.getValue());
      }
    }
  }
}
