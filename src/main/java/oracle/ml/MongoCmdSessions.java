/*
 * Handles session and transaction commands by mapping eight subtype codes to command names and
 * help text and dispatching on the subtype in executeCmd. The commands that take a session list
 * read an array named after the command. They check that each entry is a document, take its binary
 * "id" and pass it to a per-session handler. killAllSessionsByPattern applies one rule per
 * pattern, chosen by which key is present. startSession creates a session in the context and
 * returns its UUID. Commit and abort pass the whole command to the manager's endTransaction with
 * true or false. BSON type errors are rethrown as MongoSodaException.
 */
package oracle.ml;

import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonValue;

/**
 * Transactions and Sessions: startSession, commitTransaction, abortTransaction
 * endSessions, refreshSessions, killSessions, killAllSessions, 
 * killAllSessionsByPattern 
 */
public class MongoCmdSessions extends MongoCmd
{
  static final int STARTSESSION           = 1;
  static final int ENDSESSIONS            = 2;
  static final int REFRESHSESSIONS        = 3;
  static final int KILLSESSIONS           = 4;
  static final int KILLALLSESSIONS        = 5;
  static final int KILLALLBYPATTERN       = 6;
  static final int COMMITTRANSACTION      = 7;
  static final int ABORTTRANSACTION       = 8;

  /**
   * Reported to the client as timeoutMinutes in the startSession reply.
   */
  static final int SESSION_TIMEOUT        = 30;

  BsonDocument body = null;
  String dbName;

  private MongoCmdSessions(MongoContext ctx, int subType)
  {
    super(ctx, subType);
  }

  public MongoCmdSessions(int subType)
  {
    super(subType);
  }

  @Override
  public boolean isLogged()
  {
    // Only the two transaction-ending commands are logged; the session commands are not.
    if (subType == COMMITTRANSACTION || subType == ABORTTRANSACTION)
      return true;
    else
    return false;
  }

  @Override
  protected String getCommandName(int subType)
  {
    switch (subType) {
    case STARTSESSION:
      return "startSession";
    case ENDSESSIONS:
      return "endSessions";
    case REFRESHSESSIONS:
      return "refreshSessions";
    case KILLSESSIONS:
      return "killSessions";
    case KILLALLSESSIONS:
      return "killAllSessions";
    case KILLALLBYPATTERN:
      return "killAllSessionsByPattern";
    case COMMITTRANSACTION:
      return "commitTransaction";
    case ABORTTRANSACTION:
      return "abortTransaction";
    default:
      return super.getCommandName(subType);
    }
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder bldr)
  {
    // All eight subtypes have a case; the session-list commands share the generic help text keyed
    // by their command name.
    switch (subType) {
    case STARTSESSION:
    case ENDSESSIONS:
    case REFRESHSESSIONS:
    case KILLSESSIONS:
    case KILLALLSESSIONS:
    case KILLALLBYPATTERN:
      bldr.addText(MongoMessage.HLP_NOOP_COMMAND.get(getCommandName()));
      break;
    case COMMITTRANSACTION:
      bldr.addText(MongoMessage.HLP_COMMITTRANSACTION.get());
      bldr.startExample();
      bldr.addArgument(getCommandName(), "1");
      bldr.addArgument("lsid", "<UUID>");
      bldr.addArgument("txnNumber","<int64>");
      bldr.endExample();
      break;
    case ABORTTRANSACTION:
      bldr.addText(MongoMessage.HLP_ABORTTRANSACTION.get());
      bldr.startExample();
      bldr.addArgument(getCommandName(), "1");
      bldr.addArgument("lsid", "<UUID>");
      bldr.addArgument("txnNumber","<int64>");
      bldr.endExample();
      break;
    }
  }

  @Override
  public MongoCmdSessions copy(MongoContext ctx)
  {
    return new MongoCmdSessions(ctx, subType);
  }

  @Override
  public void executeCmd(String dbname, BsonDocument cmd,
      List<BsonDocument> data) throws MongoSodaException
  {
    // asDocument and the field readers can throw BsonInvalidOperationException, and the catch
    // turns it into the MongoSodaException this method declares.
    try {
      switch (subType) {
      case STARTSESSION:
        runStartSession(dbname);
        break;
      case ENDSESSIONS:
        // The array is first looked up under the command's own spelling as optional, then under
        // the lowercased name as required. For example, "endSessions" is tried first and
        // "endsessions" second.
        BsonArray sessids = getArrayField(cmd, commandName, false);
        if (sessids == null)
          sessids = getArrayField(cmd, commandName.toLowerCase(), true);
        for (int i = 0; i < sessids.size(); ++i) {
          BsonValue sessval = sessids.get(i);
          // each entry must be a document
          checkType(sessval, commandName, BSON_DOCUMENT_FIELD);
          BsonDocument sessid = sessval.asDocument();
          runKillSessionById(getIdValue(sessid));
        }
        response.setBody(okBody);
        break;
      case KILLALLBYPATTERN:
        BsonArray patterns = getArrayField(cmd, commandName, true);
        // An empty pattern array skips the loop and still replies ok.
        if (patterns.size() != 0) {
          for (int i = 0; i < patterns.size(); ++i) {
            BsonValue patval = patterns.get(i);
            checkType(patval, commandName, BSON_DOCUMENT_FIELD);
            BsonDocument pattern = patval.asDocument();
            // Keys are tested in order lsid, users, uid, roles. A pattern holding both lsid and
            // users only kills by lsid, and a pattern with none of the four keys is passed over.
            if (pattern.containsKey("lsid")) {
              BsonDocument sessid = getDocumentField(pattern, "lsid", true);
              runKillSessionById(getIdValue(sessid));
            }
            else if (pattern.containsKey("users")) {
              runKillUserSessions(getArrayField(pattern, "users", true));
            }
            else if (pattern.containsKey("uid")) {
              // The uid value is read as binary before the not-implemented error, so a wrongly
              // typed uid is reported first.
              getBinaryValue(pattern, "uid", true);
              throw buildException(MongoMessage.RR_NOT_IMPLEMENTED, "kill by user hash code");              
            }
            else if (pattern.containsKey("roles")) {
              getArrayField(pattern, "roles", true);
              throw buildException(MongoMessage.RR_NOT_IMPLEMENTED, "kill by role/db pair");              
            }
          }
        }
        response.setBody(okBody);
        break;
      case KILLALLSESSIONS:
        // The command's own field holds the array of {user, db} documents, handled the same way as
        // a users pattern.
        runKillUserSessions(getArrayField(cmd, commandName, true));
        response.setBody(okBody);
        break;
      case KILLSESSIONS:
        sessids = getArrayField(cmd, commandName, true);
        for (int i = 0; i < sessids.size(); ++i) {
          BsonValue sessval = sessids.get(i);
          checkType(sessval, commandName, BSON_DOCUMENT_FIELD);
          BsonDocument sessid = sessval.asDocument();
          runKillSessionById(getIdValue(sessid));
        }
        response.setBody(okBody);
        break;
      case REFRESHSESSIONS:
        sessids = getArrayField(cmd, commandName, true);
        for (int i = 0; i < sessids.size(); ++i) {
          BsonValue sessval = sessids.get(i);
          checkType(sessval, commandName, BSON_DOCUMENT_FIELD);
          BsonDocument sessid = sessval.asDocument();
          runRefreshSession(getIdValue(sessid));
        }
        response.setBody(okBody);
        break;
      case COMMITTRANSACTION:
        // The whole command goes to the manager, which gets lsid and txnNumber from it; true
        // commits here and false aborts below.
        mgr.endTransaction( cmd, true );
        response.setBody( okBody );
        break;
      case ABORTTRANSACTION:
        mgr.endTransaction( cmd, false );
        response.setBody( okBody );
        break;
      default:
        throw buildException(MongoMessage.RR_NOT_IMPLEMENTED, commandName);
      }
    }
    catch (BsonInvalidOperationException e) {
      throw new MongoSodaException(e);
    }
  }

  /**
   * Session ids arrive as documents whose "id" field is required binary. For example, {id: <UUID>}
   * yields the UUID's bytes.
   */
  private byte[] getIdValue(BsonDocument doc)
  throws MongoSodaException, BsonInvalidOperationException
  {
    return getBinaryValue(doc, "id", true);
  }

  void runKillSessionById(byte[] sess_uuid)
  throws BsonInvalidOperationException
  {
    
  }

  /**
   * Each entry must be a document, and its user and db string fields are read.
   */
  void runKillUserSessions(BsonArray userdbs) 
  throws MongoSodaException, BsonInvalidOperationException
  {
    for (int i = 0; i < userdbs.size(); ++i) {
      BsonValue userval = userdbs.get(i);
      checkType(userval, commandName, BSON_DOCUMENT_FIELD);
      BsonDocument userdb = userval.asDocument();
      getStringValue(userdb, "user", true);
      getStringValue(userdb, "db", true).toLowerCase();
    }
  }

  /**
   * The reply nests the UUID as {id: {id: <UUID>}}, so the inner document has the same shape that
   * getIdValue reads from entries sent to endSessions, killSessions and refreshSessions.
   */
  void runStartSession(String dbname)
  throws BsonInvalidOperationException
  {
    // initBody starts the reply that this method fills, so it does not use the shared ok document.
    BsonDocument body = response.initBody();
    MongoSession sess = ctx.createSession(dbname);
    BsonDocument binaryDoc = new BsonDocument();
    binaryDoc.put("id", BsonJsonUtils.makeUUID(sess.getSessionId()));  
    body.put("id", binaryDoc);
    body.put("timeoutMinutes", new BsonInt32(SESSION_TIMEOUT));
    body.put("ok", MongoContext.BSON_DOUBLE_ONE);
  }

  void runRefreshSession(byte[] sess_uuid)
  throws BsonInvalidOperationException
  {

  }

  /**
   * A single reply document is shared by every successful session command except startSession.
   */
  private static final BsonDocument okBody = new BsonDocument();
  static {
    okBody.put("ok", MongoContext.BSON_DOUBLE_ONE);
  }

}
