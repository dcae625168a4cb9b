/*
 * Runs the delete command: it validates every delete entry first, then runs each one through the
 * SODA handler, inside a transaction it opens unless one is already active, and sums the documents
 * removed. A failure of a single delete is recorded by position in the reply, and an ordered
 * command stops after the first one. dbName, collName and deletes are kept for the access log and
 * cleared by reset.
 */
package oracle.ml;

import jakarta.json.stream.JsonGenerator;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import oracle.soda.OracleDocument;

import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonValue;

/**
 * Deletes the documents of a collection that match each delete's filter: the first one (limit 1)
 * or all of them (limit 0).
 */
class MongoCmdDelete extends MongoCmd {
  /**
   * Kept after executeCmd so writeLog can name the collection; reset clears all three.
   */
  String dbName;
  String collName;
  List<BsonDocument> deletes;

  public MongoCmdDelete(MongoContext ctx) {
    super(ctx);
  }

  public MongoCmdDelete() {
    super();
  }

  @Override
  void reset() {
    super.reset();
    dbName = null;
    collName = null;
    deletes = null;
  }

  @Override
  protected String getCommandName(int subType) {
    return "delete";
  }

  @Override
  public void writeLog(JsonGenerator gen) {
    logCol(gen, dbName, collName);
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder bldr) {
    bldr.addText(MongoMessage.HLP_DELETE.get());
    bldr.startExample();
    bldr.addArgument(getCommandName(), "<collection name>");
    bldr.addArgument("ordered", "<boolean>", true);
    bldr.addArgument("deletes", "[<delete>, ...]", false);
    bldr.endExample();
    bldr.addText("\n\nDelete:");
    bldr.startExample();
    bldr.addArgument("q", "{filter specification}", false);
    bldr.addArgument("limit", "0 | 1", false);
    bldr.addArgument("hint", "<index>", true);
    bldr.endExample();
  }

  @Override
  public MongoCmdDelete copy(MongoContext ctx) {
    return new MongoCmdDelete(ctx);
  }

  @Override
  public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> data)
      throws MongoSodaException {
    BsonDocument body = response.initBody();
    boolean ordered;
    int count = 0;
    int failures = 0;

    dbName = dbname;
    try {
      collName = getStringValue(cmd, commandName, true);
      ordered = getBooleanDefaulted(cmd, "ordered", true);
      // Deletes come from the command's deletes array, or else from the document sequence passed
      // as data.
      deletes = getDocuments(cmd, "deletes");
      if (deletes == null) {
        deletes = data;
      }
      if (deletes == null) {
        throw buildException(MongoMessage.RR_MISSING_ARGUMENT, "deletes", commandName);
      }
      if (deletes.isEmpty()) {
        throw buildException(MongoMessage.RR_EMPTY_ARGUMENT, "deletes", commandName);
      }
      // Every entry is checked before any runs, so a bad collation, a missing q or a limit other
      // than 0 or 1 fails the whole command with nothing deleted.
      for (BsonDocument del : deletes) {
        BsonDocument collation = getDocumentField(del, "collation", false);
        if (collation != null && !checkCollation(collation)) {
          throw buildException(MongoMessage.RR_NOT_SUPPORT_OPTION, commandName, "collation");
        }
        getDocumentField(del, "q", true, true);
        Integer limit = getIntValue(del, "limit", true);
        if (limit != 0 && limit != 1) {
          throw buildException(MongoMessage.RR_INVALID_VALUE, limit, "limit");
        }
      }
    } catch (BsonInvalidOperationException e) {
      throw new MongoSodaException(e);
    }

    MongoAccessLog.RequestLog writer = ctx.getRequestLog();
    writer.write("db", dbName);
    writer.write("coll", collName);
    writer.write("count", deletes.size());

    sodaHandler = mgr.getHandler(dbName);
    checkPermission(collName, MongoPrivilege.REMOVE);
    // A collection that setCollection rejects gives n of 0 instead of an error.
    if (!sodaHandler.setCollection(collName, commandName)) {
      returnCount(body, 0);
      return;
    }

    // Only a transaction opened here is ended here; inside a client transaction the caller's
    // transaction stays open.
    if (!ctx.isInTransaction()) {
      sodaHandler.startTransaction();
    }
    boolean success = false;
    try {
      for (int pos = 0; pos < deletes.size(); pos++) {
        // Ordered: the loop stops after the first failure; unordered: every delete is tried.
        if (ordered && failures > 0) {
          break;
        }
        BsonDocument del = deletes.get(pos);
        try {
          count += runDelete(ctx.decode(getDocumentField(del, "q", true, true)),
                             getIntValue(del, "limit", true) == 1, del.get("hint"));
        } catch (MongoSodaException e) {
          if (log.isLoggable(Level.WARNING)) {
            log.warning(e.getMessage());
          }
          addError(body, pos, e);
          ctx.putError(e);
          failures++;
        }
      }
      // success is true even when single deletes failed; it stays false only when something other
      // than MongoSodaException escapes the loop.
      success = true;
    } finally {
      if (!ctx.isInTransaction()) {
        sodaHandler.endTransaction(success);
      }
    }

    ctx.logAttr("nError", failures);
    returnCount(body, count);
  }

  private int runDelete(BsonDocument filter, boolean deleteOne, BsonValue hint)
      throws MongoSodaException {
    String soid = null;
    OracleDocument ofilter = null;
    // Key lookup applies only when isCollectionDualvBasedOrMatColumn is false.
    boolean keyed = !sodaHandler.isCollectionDualvBasedOrMatColumn();

    // Works on a copy, so changes made to the filter here stay off the document passed in.
    filter = filter.clone();
    if (keyed) {
      BsonValue key = BsonJsonUtils.getKeyFromFilter(filter);
      soid = (key == null) ? null : BsonJsonUtils.getKeyAsString(key);
      // a filter on _id alone: delete by key
      if (soid != null && filter.isEmpty()) {
        return sodaHandler.deleteDocument(soid);
      }
    }
    // What remains of the filter is rewritten for the collection kind; an empty filter leaves
    // ofilter null.
    if (!filter.isEmpty()) {
      BsonDocument newFilter = MongoSodaFilter.rewrite(filter, keyed,
                                                       sodaHandler.isCollectionDualityViewBased());
      ofilter = sodaHandler.convertBsonToDocument(newFilter, (BsonValue) null, false);
    }

    // limit 0: one call deletes every match, given both the filter and the key.
    if (!deleteOne) {
      return sodaHandler.deleteDocuments(ofilter, soid, hint);
    }

    // limit 1: at most one matching document is locked, then deleted by its key; no match returns
    // 0.
    MongoCursor cursor = sodaHandler.lockDocuments(soid, ofilter, null, 0L, 1, true, hint);
    if (cursor == null) {
      throw buildException(MongoMessage.RR_OPERATION_FAILED, "lockDocuments");
    }
    try {
      if (cursor.next() == null) {
        return 0;
      }
      soid = cursor.getLastKey();
    } finally {
      try {
        cursor.close();
      } catch (IOException e) {
        throw new MongoSodaException(e);
      }
    }
    return sodaHandler.deleteDocument(soid);
  }
}
