package oracle.ml;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import oracle.json.common.Configuration;
import oracle.json.util.ByteArray;
import oracle.json.util.HashFuncs;
import oracle.ml.generic.GrantManager;

import org.bson.BsonBinary;
import org.bson.BsonBinarySubType;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Mongo commands: authentication
 */
public class MongoCmdAuth extends MongoCmd
{
  String dbName;

  static final int GETNONCE      = 1;
  static final int AUTHENTICATE  = 2;
  static final int LOGOUT        = 3;
  static final int SASL_START    = 4;
  static final int SASL_CONTINUE = 5;


  static final String AUTH_INTERNAL = "internal";
  static final String AUTH_EXTERNAL = "external";
  static final String AUTH_ALL      = "all";

  private static final BsonBinary EMPTY_PAYLOAD =
    new BsonBinary(BsonBinarySubType.BINARY, new byte[0]);

  private static final int NONCE_LENGTH = 24;
  private byte[] nonce_buf = new byte[NONCE_LENGTH];

  BsonDocument body = null;

  String username = null;
  String clientMsg = null;
  String nonce = null;
  String proof = null;


  /**
   * @param ctx MongoContext for request
   * @param subType index for internal commands
   */
  private MongoCmdAuth(MongoContext ctx, int subType)
  {
    super(ctx,subType);
  }


  /**
   * @param subType index for internal commands
   */
  public MongoCmdAuth(int subType) { super(subType); }


  @Override
  void reset()
  {
    super.reset();
    dbName = null;
    userid = null;
  }


  @Override
  public boolean supportTxn() { return false; }


  @Override
  protected String getCommandName(int subType)
  {
    switch (subType) {
    case GETNONCE:      return "getnonce";
    case AUTHENTICATE:  return "authenticate";
    case LOGOUT:        return "logout";
    case SASL_START:    return "saslStart";
    case SASL_CONTINUE: return "saslContinue";
    default:            return super.getCommandName(subType);
    }
  }


  @Override
  public void getCommandInfo(MongoContext.HelpBuilder bldr)
  {
    switch (subType) {
    case LOGOUT:
      bldr.addText(MongoMessage.HLP_LOGOUT.get());
      break;
    default:
      bldr.addText(MongoMessage.HLP_INTERNAL.get(getCommandName()));
      break;
    }
  }


  @Override
  public MongoCmdAuth copy(MongoContext ctx)
  {
    return new MongoCmdAuth(ctx, subType);
  }


  @Override
  public void executeCmd(String dbname, BsonDocument cmd,
       List<BsonDocument> data)
    throws MongoSodaException
  {
    MongoContext.Conversation conv = null;
    dbName = dbname;

    try {
      body = response.initBody();

      switch (subType) {

      case GETNONCE:

        if (ctx.endConversation())
          log.warning("getnonce out of sequence");

        nonce = generateNonce();
        ctx.nonce = nonce;
        body.put("nonce", new BsonString(nonce));
        body.put("ok", MongoContext.BSON_DOUBLE_ONE);
        break;


      case AUTHENTICATE:

        if (ctx.endConversation())
          log.warning("authenticate out of sequence");

        if (AUTH_EXTERNAL.equals(ctx.getConfiguration().getAuthMode()))
          throw buildException(MongoMessage.RR_LOGIN_FAILED);

        String user, key;
        user = getStringValue(cmd, "user", true);
        key = getStringValue(cmd, "key", true);
        nonce = getStringValue(cmd, "nonce", true);
        if (!nonce.equals(ctx.nonce))
          throw buildException(MongoMessage.RR_LOGIN_FAILED);

        String sdigest = lookupDigest(user);
        if (sdigest == null)
          throw buildException(MongoMessage.RR_LOGIN_FAILED);

        sdigest = nonce + user + sdigest;
        sdigest = ByteArray.rawToHex(ctx.hasher.MD5(sdigest));

        if (!key.equalsIgnoreCase(sdigest))
          throw buildException(MongoMessage.RR_LOGIN_FAILED);

        MongoAccessLog.RequestLog writer = ctx.getRequestLog();
        writer.write("db", dbName);
        writer.write("user", user);

        logUserIn(dbname, user, userid);

        body.put("ok", MongoContext.BSON_DOUBLE_ONE);
        break;


      case LOGOUT:

        if (ctx.endConversation())
          log.warning("logout out of sequence");

        writer = ctx.getRequestLog();
        writer.write("db", dbName);

        if (!ctx.logout(dbname))
          throw buildException(MongoMessage.RR_NOT_LOGGED_IN, dbname);
        ctx.clearErrors();

        body.put("ok", MongoContext.BSON_DOUBLE_ONE);
        break;


      case SASL_START:
        {
          String mechanism = getStringValue(cmd, "mechanism", true);
          String message = getPayload(cmd);

          if (mechanism.equals("PLAIN")) {
            runPlainLogin(message);
            return;
          }

          if (AUTH_EXTERNAL.equals(ctx.getConfiguration().getAuthMode()))
            throw buildException(MongoMessage.RR_LOGIN_FAILED);

          int credCode = MongoUser.mechNameToCode(mechanism);
          if (credCode <= 0)
            throw buildException(MongoMessage.RR_LOGIN_FAILED);
          String method = MongoUser.algorithmForCode(credCode);

          if (!parseStartSASL(message))
            throw buildException(MongoMessage.RR_LOGIN_FAILED);

          // save the user being logged in for reply logging
          writer = ctx.getRequestLog();
          writer.write("db", dbName);
          writer.write("user", username);

          // add server's nonce 
          nonce = nonce + generateNonce();

          // retrieve and process client's SCRAM credential
          lookupScramCredential(username, credCode);

          // respond to the login request
          StringBuilder sb = new StringBuilder(100);
          sb.append("r="); sb.append(nonce);
          sb.append(",s="); sb.append(ByteArray.encode64(salt));
          sb.append(",i="); sb.append(Integer.toString(num_iters));
          message = sb.toString();
          byte[] payload = message.getBytes(Configuration.DEFAULT_CHARSET);

          // start the conversation and record its state
          conv = ctx.startConversation(dbname, username);
          if (conv == null)
            throw buildException(MongoMessage.RR_LOGIN_FAILED);

          conv.setUserInfo(userid);
          conv.setKeyInfo(stored_key, server_key);
          conv.setCryptoInfo(method, nonce);
          conv.setMessages(clientMsg.getBytes(Configuration.DEFAULT_CHARSET), payload);

          ctx.logAttr("convId", conv.id);

          // prepare reply BSON message
          body.put("conversationId", new BsonInt32(conv.id));
          body.put("done", BsonBoolean.FALSE);
          body.put("payload", new BsonBinary(BsonBinarySubType.BINARY, payload));
          body.put("ok", MongoContext.BSON_DOUBLE_ONE);
        }
        return;


      case SASL_CONTINUE:
        {
          int conversationId = 0;
          if (cmd.containsKey("conversationId")) {
            BsonValue cid = cmd.get("conversationId");
            if (cid.isInt32())
              conversationId = cid.asInt32().getValue();
            else if (cid.isNull())
              conversationId = 0;
            else
              throwInvalidType(cid, "conversationId");
          }

          writer = ctx.getRequestLog();
          writer.write("conId", conversationId);

          // check the conversation
          conv = ctx.getConversation(conversationId);
          if (conv == null)
            throw buildException(MongoMessage.RR_LOGIN_FAILED);
          ctx.logAttr("convId", conversationId);

          if (conv.isDone()) {
            ctx.endConversation();
            ctx.logAttr("done", true);

            body.put("payload", EMPTY_PAYLOAD);
            body.put("done", BsonBoolean.TRUE);
            body.put("ok", MongoContext.BSON_DOUBLE_ONE);
            break;
          }
          if (!dbname.equals(conv.dbname))
            throw buildException(MongoMessage.RR_LOGIN_FAILED);

          // retrieve client's message and process it
          String message = getPayload(cmd);
          if (!parseContinueSASL(message))
            throw buildException(MongoMessage.RR_LOGIN_FAILED);

          if (!nonce.equals(conv.nonce))
            throw buildException(MongoMessage.RR_LOGIN_FAILED);

          // server checks proof
          byte[] auth_msg = buildAuthMsg(clientMsg, conv);

          byte[] server_sig;
          byte[] client_sig;
          try {
            server_sig = ctx.hasher.hmac(conv.method, conv.server_key, auth_msg);
            client_sig = ctx.hasher.hmac(conv.method, conv.stored_key, auth_msg);
          }
          catch (GeneralSecurityException e) {
            throw new MongoSodaException(e);
          }
          byte[] client_proof = ByteArray.decode64(proof);

          if (client_proof.length != client_sig.length)
            throw buildException(MongoMessage.RR_LOGIN_FAILED);

          // now decrypt the client proof (via xor'ing client proof and sig)
          // which yields the client's key. Hash the client's key for comparison with
          // the stored key.
          byte[] client_key = new byte[client_proof.length];
          for (int i = 0; i < client_proof.length; i++) {
            // NB: keep result within a byte's value range
            int x = client_proof[i] & 0xff;
            int y = client_sig[i] & 0xff;
            client_key[i] = (byte)((x ^ y) & 0xff);
          }
          stored_key = ctx.hasher.computeDigest(conv.method, client_key);
          if (!Arrays.equals(stored_key, conv.stored_key))
            throw buildException(MongoMessage.RR_LOGIN_FAILED);

          logUserIn(conv.dbname, conv.username, conv.userid);
          conv.setIsDone(true);

          // client has validated -- respond with the server's signature.
          StringBuilder sb = new StringBuilder(100);
          sb.append("v=");
          sb.append(ByteArray.encode64(server_sig));
          message = sb.toString();
          byte[] payload = message.getBytes(Configuration.DEFAULT_CHARSET);

          // now construct the reply
          body.put("conversationId", new BsonInt32(conv.id));
          body.put("payload", new BsonBinary(BsonBinarySubType.BINARY, payload));
          body.put("done", BsonBoolean.FALSE);
          ctx.logAttr("done", false);
          body.put("ok", MongoContext.BSON_DOUBLE_ONE);
        }
        return;


      default:
        throw buildException(MongoMessage.RR_NOT_IMPLEMENTED, commandName);
      }
    }
    catch (MongoSodaException e) {
      ctx.endConversation();
      throw e;
    }
    catch (BsonInvalidOperationException e) {
      ctx.endConversation();
      throw new MongoSodaException(e);
    }
    catch (NoSuchAlgorithmException e) {
      ctx.endConversation();
      throw new MongoSodaException(e);
    }
  }


  /**
   * Generates a random string for a nonce or a SCRAM challenge.
   * @return a random base64 string
   */
  private String generateNonce()
  {
    ctx.hasher.fillRandomBytes(nonce_buf);
    return ByteArray.encode64(nonce_buf);
  }


  // process PLAIN login request
  private void runPlainLogin(String message) throws MongoSodaException
  {
    // message is: authzid # 00 # authcid # 00 # password
    int loc1 = message.indexOf(0);
    if (loc1 < 0)
      throw buildException(MongoMessage.RR_LOGIN_FAILED);

    // parse the received data and store it in the log
    username = message.substring(0, loc1);
    ++loc1;  // advance to second field

    int loc2 = message.indexOf(0, loc1);
    if (loc2 < 0)
      throw buildException(MongoMessage.RR_LOGIN_FAILED);

    // a non-blank authcid replaces the authzid; ignore if blank
    String zid = "";
    if (loc2 > loc1) {
      zid = message.substring(loc1, loc2);
      if (!zid.equals(username))
        username = zid;
    }

    MongoAccessLog.RequestLog writer = ctx.getRequestLog();
    writer.write("db", dbName);
    writer.write("user", username);

    ++loc2;  // advance to third field
    String pwd = message.substring(loc2);

    // users of dbs other than $external are validated against the
    // locally stored SCRAM credential
    if (!dbName.equals("$external")) {
      // this may access the database: must conform to an authMode
      if (AUTH_EXTERNAL.equals(ctx.getConfiguration().getAuthMode()))
        throw buildException(MongoMessage.RR_LOGIN_FAILED);

      // lookup credentials and validate user
      // validate by locally calculating the server_key --
      // this must be compared with the retrieved value from the db.
      try {
        int credCode = MongoUser.MONGO_CRED_SHA1;
        String method = MongoUser.algorithmForCode(credCode);
        lookupScramCredential(username, credCode);

        HashFuncs hasher = ctx.hasher;
        String digest = MongoUser.computeMongoDigest(hasher, username, pwd);
        hasher.computeScramCredential(digest, method, num_iters, salt,
                                      HashFuncs.CLIENT_KEY, HashFuncs.SERVER_KEY);
        if (!Arrays.equals(server_key, hasher.server_key))
          throw buildException(MongoMessage.RR_LOGIN_FAILED);

        logUserIn(dbName, username, userid);
      }
      catch (Exception e) {
        throw e instanceof MongoSodaException ? (MongoSodaException) e : new MongoSodaException(e);
      }
    }
    // for external db, authenticate via JDBC connect to the database
    else {
      // must be compatible with the specified authMode
      if (AUTH_INTERNAL.equals(ctx.getConfiguration().getAuthMode()))
        throw buildException(MongoMessage.RR_LOGIN_FAILED);

      MongoConnectionManager manager = ctx.getConnectionManager();
      if (!manager.authenticate(username, pwd.toCharArray()))
        throw buildException(MongoMessage.RR_LOGIN_FAILED);

      // valid to login: construct basic session info
      String currentSchema;
      boolean isRoot;
      try (Connection conn = manager.getConnection(username)) {
        if (conn == null)
          throw buildException(MongoMessage.RR_LOGIN_FAILED);

        // determine if user is a DBA and their current schema
        currentSchema = conn.getSchema();
        GrantManager grantManager = new GrantManager(conn);
        isRoot = grantManager.isDBA();
      }
      catch (SQLException e) {
        MongoSodaException me = buildException(MongoMessage.RR_LOGIN_FAILED);
        me.initCause(e);
        throw me;
      }

      // store basic session info for the login to be used in this session
      String dbname = MongoServer.dbFromSchema(currentSchema);
      String owner = MongoServer.schemaFromDb(dbname);
      MongoRole role = new MongoRole(owner, isRoot ? "root" : "dbOwner");

      MongoLogin l = new MongoLogin(dbname, username, null,
                                    ctx.getClientAddress(), true);
      MongoPrivilege priv = new MongoPrivilege(dbname, username);
      priv.setPermissions(Collections.singletonList(role));
      l.privilege = priv;
      ctx.addLogin(l);
    }

    body.put("conversationId", new BsonInt32(1));
    body.put("payload", EMPTY_PAYLOAD);
    body.put("done", BsonBoolean.TRUE);
    body.put("ok", MongoContext.BSON_DOUBLE_ONE);
  }


  /**
   * Parses and validates the SCRAM client reply, extracting the
   * username and nonce. Leaves the initial SCRAM protocol
   * message received in 'clientMsg'.
   * @param message SCRAM client reply
   * @return false if client reply does not parse or supported otherwise
   */
  private boolean parseStartSASL(String message)
  {
    int loc1 = message.indexOf(',');
    if (loc1 != 1) return false;

    char x = message.charAt(0);
    if (x != 'n' && x != 'y' && x != 'p')
      return false;
    ++loc1;
    int loc2 = message.indexOf(',', loc1);
    if (loc2 < 0)
      return false;

    // this is the raw message (without GS2 header) used in log
    ++loc2;  // advance to next section
    clientMsg = message.substring(loc2);

    if (message.startsWith("m=", loc2)) {
      // skip the optional extension section
      loc2 = message.indexOf(',', loc2);
      if (loc2 < 0)
        return false;
      ++loc2;
    }

    // loc2 starts the next section of data -- this is the auth message
    int loc3 = message.indexOf(',', loc2);
    if (loc3 < 0)
      return false;

    // loc2 should be the user
    if (!message.startsWith("n=", loc2))
      return false;
    username = message.substring(loc2+2, loc3);

    // loc3 points to the next data element: nonce
    ++loc3;
    int loc4 = message.indexOf(',', loc3);
    if (!message.startsWith("r=", loc3))
      return false;

    if (loc4 > loc3)      // nonce is followed by more data
      nonce = message.substring(loc3+2, loc4);
    else                  // nonce is the last element
      nonce = message.substring(loc3+2);

    return true;
  }


  /**
   * Parses and validates the SCRAM client reply to the server's challenge.
   * @param message SCRAM client reply
   * @return false if client reply does not parse or fails validation
   */
  private boolean parseContinueSASL(String message)
  {
    // first section is symmetric with prior section containing the channelbinding
    // token, but is no longer needed. A new 'r=' is in this client reply.
    // the message must include a proof value, p=...
    int loc1 = message.indexOf(',');
    if (loc1 < 0)
      return false;

    // validate
    if (!message.substring(0, loc1).equals("c=biws"))
      return false;

    // advance to the nonce
    ++loc1;
    int loc2 = message.indexOf(',', loc1);
    if (loc2 < 0)
      return false;

    if (!message.startsWith("r=", loc1))
      return false;
    nonce = message.substring(loc1+2, loc2);

    // then find the proof token
    while (!message.startsWith("p=", loc2+1)) {
      loc2 = message.indexOf(',', loc2+1);
      if (loc2 < 0) return false;
    }
    clientMsg = message.substring(0, loc2);
    proof = message.substring(loc2+3);

    return true;
  }


  /**
   * Returns the login string supplied by the client as the "payload"
   * Transport maybe text or binary format.
   *
   * @param doc the request message from the client
   * @return the payload, or null if it is neither binary nor a string
   * @throws MongoSodaException if the payload is missing
   */
  private String getPayload(BsonDocument doc) throws MongoSodaException
  {
    BsonValue fldval = doc.get("payload");
    if (fldval == null)
      throw buildException(MongoMessage.RR_MISSING_ARGUMENT,
                           "payload", commandName);

    if (fldval.isBinary()) {
      return new String(fldval.asBinary().getData(), Configuration.DEFAULT_CHARSET);
    }
    else if (fldval.isString()) {
      return new String(Base64.getDecoder().decode(fldval.asString().getValue()),
                        Configuration.DEFAULT_CHARSET);
    }
    else
      return null;
  }


  /**
   * Combines the three pieces of the cached SCRAM data to create the
   * auth_message that will be used for computing the server signature
   * and for identifying the client sent clientProof.
   * @param msg the client's final message without the proof
   * @param conv the conversation holding the earlier messages
   * @return the comma-separated auth message
   */
  private byte[] buildAuthMsg(String msg, MongoContext.Conversation conv)
  {
    byte[] wout_proof = msg.getBytes(Configuration.DEFAULT_CHARSET);
    int pos = 0;
    int sz = conv.serverMsg.length + conv.clientMsg.length +
             wout_proof.length + 2;

    byte[] auth_msg = new byte[sz];
    System.arraycopy(conv.clientMsg, 0, auth_msg, pos, conv.clientMsg.length);
    pos += conv.clientMsg.length;
    auth_msg[pos++] = 0x2C;

    System.arraycopy(conv.serverMsg, 0, auth_msg, pos, conv.serverMsg.length);
    pos += conv.serverMsg.length;
    auth_msg[pos++] = 0x2C;

    System.arraycopy(wout_proof, 0, auth_msg, pos, wout_proof.length);

    return auth_msg;
  }


  //-------------------------------------------------------------------------
  // authentication processing


  private byte[] userid = null;
  private byte[] salt = null;
  private byte[] server_key = null;
  private byte[] stored_key = null;
  private int num_iters = 0;


  /**
   * @return the digest for the user, or null if no user found
   */
  String lookupDigest(String usr)
    throws MongoSodaException
  {
    sodaHandler = mgr.getHandler(dbName);
    String credType = MongoUser.credentialTypeForCode(MongoUser.MONGO_CRED_MD5);
    MongoUser muser = sodaHandler.getCredential(usr, credType);
    if (muser == null)
      return null;

    userid = muser.userid;
    return muser.credential;
  }


  private void lookupScramCredential(String usr, int credCode)
    throws MongoSodaException
  {
    sodaHandler = mgr.getHandler(dbName);
    String credType = MongoUser.credentialTypeForCode(credCode);
    MongoUser muser = sodaHandler.getCredential(usr, credType);
    if (muser == null)
      throw buildException(MongoMessage.RR_LOGIN_FAILED);

    if (muser.credential == null)
      throw buildException(MongoMessage.RR_LOGIN_FAILED);
    ctx.hasher.parseScramCredential(muser.credential);

    userid = muser.userid;
    stored_key = ctx.hasher.stored_key;
    server_key = ctx.hasher.server_key;
    num_iters = ctx.hasher.num_iters;
    salt = ctx.hasher.salt;
  }


  private void logUserIn(String dbname, String username, byte[] uid)
    throws MongoSodaException
  {
    dbname = ctx.nameFromCache(dbname);
    MongoLogin l = new MongoLogin(dbname, username, uid,
                                  ctx.getClientAddress(), false);

    ctx.loadRoles(sodaHandler, l);

    ctx.addLogin(l);
  }
}
