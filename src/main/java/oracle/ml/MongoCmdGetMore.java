/*
 * Serves a getMore request by parsing the cursor number, collection and batch size from the
 * command, then looking the cursor up in the SODA manager and filling the response with its next
 * batch. Before reading, it checks that the collection, session and stored privilege level still
 * match the cursor. The cursor is locked and marked busy in the context for the whole fetch, and
 * both are released in a finally block. When the fetch exhausts the cursor it is closed and the
 * reply carries cursor id 0; otherwise it stays stored and its last-used time is refreshed.
 */
package oracle.ml;

import jakarta.json.stream.JsonGenerator;

import java.util.List;

import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;

public class MongoCmdGetMore extends MongoCmd {

  public static final String CMD_GET_MORE = "getMore";

  static final String FIRST_ROW_NUM = "firstRowNumber";

  private String dbName = null;
  private String collName = null;
  /**
   * Numeric cursor id taken from the value of the command-name key; it is also written to the
   * request log and by writeLog.
   */
  private long cursorNum = 0;
  private int batchSize = 0;

  public MongoCmdGetMore(MongoContext ctx) {
    super(ctx);
  }

  public MongoCmdGetMore() {}

  @Override
  void reset() {
    super.reset();
    dbName = null;
    collName = null;
    cursorNum = 0;
    batchSize = 0;
  }

  @Override
  protected String getCommandName(int subType) {
    return CMD_GET_MORE;
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder bldr) {
    bldr.addText(MongoMessage.HLP_GETMORE.get());
    bldr.startExample();
    bldr.addArgument(getCommandName(), "<cursor number>");
    bldr.addArgument("collection", "<collection name>", false);
    bldr.addArgument("batchSize", "<number of rows>", true);
    bldr.endExample();
  }

  @Override
  public MongoCmdGetMore copy(MongoContext ctx) {
    return new MongoCmdGetMore(ctx);
  }

  @Override
  public void writeLog(JsonGenerator gen) {
    gen.writeKey("cursorNum");
    gen.write(cursorNum);
  }

  @Override
  public void executeCmd(
      String dbname, BsonDocument cmd, List<BsonDocument> data)
      throws MongoSodaException {
    dbName = dbname;

    // set the session with information in the message
    setSessionFromMsg(dbname, cmd);

    try {
      // The cursor id is the value stored under the command name itself, e.g. {getMore: 42,
      // collection: "c"} yields 42.
      cursorNum = getLongValue(cmd, commandName, true);
      collName = getStringValue(cmd, "collection", true);
      batchSize = BsonJsonUtils.getNumAsInt32(cmd, "batchSize", 0, true);
      MongoAccessLog.RequestLog writer = ctx.getRequestLog();
      writer.write("db", dbName);
      writer.write("coll", collName);
      writer.write("cursor", cursorNum);
    } catch (BsonInvalidOperationException e) {
      throw new MongoSodaException(e);
    }

    runFetch();
    response.makeCursorBody(true, false);
  }

  private void runFetch() throws MongoSodaException {
    // A batch size of 0 means no limit, so it becomes Integer.MAX_VALUE and fillFromCursor may
    // return every remaining row in one reply.
    if (batchSize == 0) {
      batchSize = Integer.MAX_VALUE;
    }

    MongoSodaManager mgr = ctx.getSodaManager();
    MongoCursor cursor = mgr.getCursor(cursorNum);
    if (cursor == null) {
      throw buildException(MongoMessage.RR_CURSOR_NOT_FOUND,
          Long.toString(cursorNum));
    }

    // make sure the collection name matches what is in the cursor, even if
    // there is no table yet
    String curColl = cursor.getCollectionName();
    // Checked only when the cursor remembers a collection; a cursor whose name is null accepts any
    // collection argument.
    if (curColl != null && !collName.equals(curColl)) {
      throw buildException(MongoMessage.RR_INVALID_ARGUMENT, collName,
          "collection");
    }

    // The lock is taken before the try so the finally's unlock runs only for a lock actually held;
    // failing to get it within SHORT_WAIT is reported as an internal error.
    if (!cursor.getLock(MongoCursor.SHORT_WAIT)) {
      // this is a runtime error not a user error
      throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
    }

    try {
      // The cursor must belong to the current session
      if (!cursor.checkSession(ctx.getCurrentSession())) {
        // A wrong session is reported as cursor-not-found, the same as a missing cursor.
        throw buildException(MongoMessage.RR_CURSOR_NOT_FOUND,
            Long.toString(cursorNum));
      }

      // the schema could be null if the cursor was stored while not attached
      // to the session
      String schemaName = cursor.getSchemaName();
      long privLevel = cursor.getPrivilegeLevel();
      // The stored privilege is rechecked only when both a schema and a non-zero level were
      // recorded; a denied check again looks like cursor-not-found.
      if (schemaName != null && privLevel != 0L) {
        if (!checkPermission(
            schemaName, null, privLevel, false)) {
          throw buildException(MongoMessage.RR_CURSOR_NOT_FOUND,
              Long.toString(cursorNum));
        }
      }

      if (cursor.getLastUsedTime() < 0) {
        throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
      }

      // The cursor's collection and the handler's account name override the request values, so the
      // namespace reflects where the cursor was opened.
      cursor.touch(ctx.getExecStartTime());

      // reset the handler, the collection and database in case it was changed
      String name = cursor.getCollectionName();
      if (name != null) {
        collName = name;
      }
      sodaHandler = cursor.getSodaHandler();
      if (sodaHandler != null) {
        name = sodaHandler.getAccountName();
        if (name != null && !name.equalsIgnoreCase(dbName)) {
          dbName = name;
        }
      }
      response.setNamespace(dbName + '.' + collName);

      ctx.setCursorBusy(cursor);

      // A true result means the cursor is exhausted, so it is closed by id and cursor info 0 tells
      // the client no further getMore is needed.
      if (response.fillFromCursor(cursor, batchSize, ctx)) {
        mgr.closeCursor(cursorNum);
        response.setCursorInfo(0, response.getFirstRowNumber());
      } else {
        cursor.touch(ctx.getExecStartTime());
      }

      int size = response.getDocs().size();
      ctx.logAttr("n", size);
    } finally {
      ctx.clearBusy();
      cursor.unlock();
    }
  }
}
