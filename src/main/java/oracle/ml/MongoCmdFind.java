package oracle.ml;

import jakarta.json.stream.JsonGenerator;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import oracle.soda.OracleDocument;

import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Handles the find command and, through runAggregate, the find stage of an aggregate pipeline.
 * Field state is cleared by reset between uses.
 */
class MongoCmdFind extends MongoCmd {

  String dbName;
  String collName;
  int skip = 0;
  int limit;
  int maxTimeMS = 0;
  BsonDocument filter;
  String planText = null;
  /**
   * The BSON document for "hint" could have multiple types including string,
   * object and string array.
   */
  BsonValue hint;
  BsonDocument sort;
  BsonDocument selector;
  int batchSize;
  boolean singleBatch;
  boolean keysOnly;
  private MongoCursor cursor = null;
  private boolean isAggregate = false;

  private boolean pipeline = false;

  public MongoCmdFind(MongoContext ctx) {
    super(ctx);
  }

  public MongoCmdFind() {}

  @Override
  void reset() {
    super.reset();
    dbName = null;
    collName = null;
    skip = 0;
    // A limit of -1 means no limit. executeCmd turns a requested limit of 0 into -1 as well.
    limit = MongoSodaHandler.UNLIMITED_ROWS;
    // Default first-batch size when the command gives no batchSize.
    batchSize = MongoContext.DEFAULT_BATCH_SIZE;
    maxTimeMS = 0;
    singleBatch = false;
    keysOnly = false;
    filter = null;
    sort = null;
    selector = null;
    planText = null;
    hint = null;
    cursor = null;
    isAggregate = false;
    pipeline = false;
  }

  @Override
  protected String getCommandName(int subType) {
    return "find";
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder bldr) {
    bldr.addText(MongoMessage.HLP_FIND.get());
    bldr.startExample();
    bldr.addArgument(getCommandName(), "<collection name>");
    bldr.addArgument("skip", "<number of rows to skip>", true);
    bldr.addArgument("limit", "<maximum number of rows to find>", true);
    bldr.addArgument("batchSize", "<number of rows to return>", true);
    bldr.addArgument("singleBatch", "<boolean>", true);
    bldr.addArgument("returnKey", "<boolean>", true);
    bldr.addArgument("filter", "{filter condition}", true);
    bldr.addArgument("sort", "{order by condition}", true);
    bldr.addArgument("projection", "{projection condition}", true);
    bldr.endExample();
  }

  @Override
  public MongoCmdFind copy(MongoContext ctx) {
    return new MongoCmdFind(ctx);
  }

  @Override
  public void writeLog(JsonGenerator gen) {
    logCol(gen, dbName, collName);
  }

  @Override
  public BsonDocument getFilter() {
    return filter;
  }

  @Override
  public String getPlanText() {
    return planText;
  }

  @Override
  public void executeCmd(
      String dbname, BsonDocument cmd, List<BsonDocument> data)
      throws MongoSodaException {
    dbName = dbname;
    // Reject unsupported collations.
    BsonDocument collation = getDocumentField(cmd, "collation", false);
    if (collation != null && !checkCollation(collation)) {
      throw buildException(MongoMessage.RR_NOT_SUPPORT_OPTION,
          commandName, "collation");
    }

    // set the session with information in the message
    setSessionFromMsg(dbname, cmd);

    try {
      collName = getStringValue(cmd, commandName, true);
      skip = BsonJsonUtils.getNumAsInt32(cmd, "skip", skip, true);
      limit = BsonJsonUtils.getNumAsInt32(cmd, "limit", limit, true);
      // A limit of 0 means no limit, so it is mapped to the internal -1.
      if (limit == 0) {
        limit = MongoSodaHandler.UNLIMITED_ROWS;
      }
      batchSize = BsonJsonUtils.getNumAsInt32(cmd, "batchSize", batchSize, true);
      singleBatch = getBooleanDefaulted(cmd, "singleBatch", false);
      keysOnly = getBooleanDefaulted(cmd, "returnKey", false);
      filter = getDocumentField(cmd, "filter", false);
      sort = getDocumentField(cmd, "sort", false);
      selector = getDocumentField(cmd, "projection", false);
      maxTimeMS = BsonJsonUtils.getNumAsInt32(cmd, "maxTimeMS", 0, true);
      hint = cmd.get("hint");
    } catch (BsonInvalidOperationException e) {
      throw new MongoSodaException(e);
    }

    // The request fields must all be parsed before runFind, which reads them from the fields
    // rather than from cmd.
    runFind();
    // An explain request answers with plan text, not with a cursor body.
    if (!explain) {
      response.makeCursorBody(true, true);
    }
  }

  /**
   * Runs a find on behalf of an aggregate. When pipeline is true more stages follow, so no
   * response body is built and the open cursor is returned for the next stage.
   */
  MongoCursor runAggregate(String db, String coll,
      BsonDocument filter, BsonDocument selector, BsonDocument sort,
      int skip, int limit, boolean pipeline) throws MongoSodaException {
    this.dbName = db;
    this.collName = coll;
    this.filter = filter;
    this.selector = selector;
    this.sort = sort;
    this.skip = skip;
    this.limit = limit;
    this.isAggregate = true;
    this.pipeline = pipeline;
    runFind();

    if (!pipeline) {
      // No more operators after this one and we want response in the original format
      response.makeCursorBody(true, true);
    }

    return this.cursor;
  }

  /**
   * Resolves the handler and collection, then takes one of two routes. A filter on a single key is
   * served by a direct document lookup. Anything else opens a cursor, with the _id range condition
   * moved into startKey, order and include.
   */
  private void runFind() throws MongoSodaException {
    // Aggregates and explains are not written to the request log as db and coll entries.
    if (!explain && !isAggregate) {
      MongoAccessLog.RequestLog writer = ctx.getRequestLog();
      writer.write("db", dbName);
      writer.write("coll", collName);
    }

    sodaHandler = mgr.getHandler(dbName);

    // Default hint for GridFS chunk queries on 19c databases.
    if (sodaHandler.isDBVersion19() && (hint == null)
        && collName.equals("fs.chunks")) {
      BsonString innerValue = new BsonString("number");
      BsonDocument innerDocument = new BsonDocument("n", innerValue);
      BsonDocument outerDocument = new BsonDocument();
      outerDocument.append("$type", innerDocument);
      hint = outerDocument;
    }

    checkPermission(collName, MongoPrivilege.FIND);
    response.setNamespace(dbName + '.' + collName);
    // If the collection cannot be set, the response stays empty with no error, and the find
    // returns no documents.
    if (!sodaHandler.setCollection(collName, commandName)) {
      return;
    }

    // Try to read a single document if possible and return it as result.
    if ((selector == null) && (filter != null) && !keysOnly &&
        (batchSize > 0) && !sodaHandler.isCollectionDualvBasedOrMatColumn() &&
        (filter.size() == 1) && (skip <= 0)) {
      String soid = BsonJsonUtils.extractKey(filter);
      if (soid != null) {
        // Explain on the fast path returns with planText still null.
        if (explain) {
          return;
        }
        OracleDocument docval = sodaHandler.getDocument(soid, hint);

        if (docval == null) {
          return;
        }
        BsonDocument bdoc =
            sodaHandler.convertDocumentToBson(docval, soid, false);

        response.getDocs().add(bdoc);
        return;
      }
    }

    boolean excludeID = false;
    boolean inclusionFound = false;
    OracleDocument ofilter = null;
    OracleDocument oselector = null;
    String startKey = null;
    int order = 0;
    boolean include = false;
    boolean ascend = true;

    if ((filter != null) && !sodaHandler.isCollectionDualvBasedOrMatColumn()) {
      // If there is a filter and the start key is not a number, remove it
      // from the filter. Search in the filter.
      BsonValue keyVal = filter.get("_id");

      if (keyVal != null) {
        if (keyVal.isDocument()) {
          BsonDocument keyDoc = (BsonDocument) keyVal;
          String key = null;

          // Look for operator.
          if (keyDoc.size() == 1) {
            if (keyDoc.containsKey("$gt")) {
              keyVal = keyDoc.get("$gt");
              order = 1;
              key = "$gt";
            } else if (keyDoc.containsKey("$gte")) {
              keyVal = keyDoc.get("$gte");
              order = 1;
              include = true;
              key = "$gte";
            } else if (keyDoc.containsKey("$lt")) {
              keyVal = keyDoc.get("$lt");
              order = -1;
              key = "$lt";
            } else if (keyDoc.containsKey("$lte")) {
              keyVal = keyDoc.get("$lte");
              order = -1;
              include = true;
              key = "$lte";
            }
          }

          // If the key is not a number, use it as the start key and remove
          // it from the filter.
          if ((keyVal != null) && !keyVal.isNumber() && !keyVal.isDecimal128()) {
            startKey = BsonJsonUtils.getKeyAsString(keyVal);
          }

          if (startKey != null) {
            // The _id condition is now carried by startKey, so it is removed from the filter. A
            // filter left empty becomes null so that no empty query is sent.
            filter.remove("_id");

            if (filter.isEmpty()) {
              filter = null;
            }
          }
        }
      }

      // If no key was found in _id and there is a filter, try to find the
      // key in the filter, e.g. {"_id": 4*rand()}
      if ((startKey == null) && (filter != null)) {
        keyVal = BsonJsonUtils.getKeyFromFilter(filter);

        if (keyVal != null) {
          startKey = BsonJsonUtils.getKeyAsString(keyVal);
        }
      }
    }

    // Whether the collection is of JSON type.
    boolean isJsonType = sodaHandler.isCollectionJson23();

    // Rewrite filter for dotted keys
    if (filter != null) {
      filter =
          MongoSodaFilter.rewrite(filter,
              !sodaHandler.isCollectionDualvBasedOrMatColumn(),
              sodaHandler.isCollectionDualityViewBased());
    }

    if (sort != null) {
      // A sort led by _id is folded into ascend when a start key is in use, and the sort is then
      // dropped. A zero or negative direction means descending.
      if ((startKey != null) && (sort.getFirstKey().equals("_id"))) {
        int direction = BsonJsonUtils.getNumAsInt32(sort, "_id", 0, false);

        ascend = (direction > 0);
        sort = null;
      }

      if (sort != null) {
        // Any sort that is left is merged into the filter document itself.
        filter = MongoCmdDml.combineFilterSort(filter, sort, hint, isJsonType);
      }
    }

    if (filter != null) {
      ofilter = sodaHandler.convertBsonToDocument(filter, (BsonValue) null, false);
    }

    // Check projection and ensure proper rules.
    if ((selector != null) && !keysOnly) {
      // _id is included unless the projection explicitly turns it off.
      if (!BsonJsonUtils.getAsBoolean(selector, "_id", true, true)) {
        excludeID = true;
      }

      for (String key : selector.keySet()) {
        if (!key.equals("_id") &&
            BsonJsonUtils.getAsBoolean(selector, key, false, true)) {
          inclusionFound = true;
          break;
        }
      }

      // In an inclusion projection _id is added when it was not excluded, so that it comes back by
      // default.
      if (inclusionFound && !excludeID) {
        selector.put("_id", new BsonInt32(1));
      }
    }

    // When _id was excluded in an inclusion projection, it is removed from the selector. Key
    // removal on the cursor then hides it as well.
    if (excludeID && inclusionFound) {
      ctx.decode(selector).remove("_id");
    }

    if ((selector != null) && (selector.size() > 0)) {
      oselector =
          sodaHandler.convertBsonToDocument(
              MongoCmdDml.translateProjection(selector), (BsonValue) null, false);
    }

    if (explain) {
      planText = sodaHandler.explainFind(ofilter, oselector,
          skip, limit, keysOnly, startKey, order, include, ascend, hint);
      return;
    }

    cursor = sodaHandler.findDocuments(ofilter, oselector,
        skip, limit, keysOnly, startKey, order, include, ascend, hint);

    // A null cursor counts as a failed operation, not as an empty result.
    if (cursor == null) {
      throw buildException(MongoMessage.RR_OPERATION_FAILED, commandName);
    }

    if (excludeID) {
      cursor.setKeyRemoval(excludeID);
    }

    // If it is an aggregate with more operations, let the process continue
    // to never send back a reply of the cursor.
    if (isAggregate && pipeline) {
      return;
    }

    responseFromCursor(cursor, response, ctx, batchSize, singleBatch);
  }

  /*
   * Checks the cursor against the first batch and sets the response
   * accordingly. Returns a boolean with the singleBatch condition
   */
  public static boolean responseFromCursor(MongoCursor cursor, MongoResponse response,
      MongoContext ctx, int batchSize, boolean singleBatch) throws MongoSodaException {
    MongoSodaManager mgr = ctx.getSodaManager();

    try {
      // The cursor is unlocked in finally on every path, so the caller must hold its lock.
      ctx.setCursorBusy(cursor);
      if (response.fillFromCursor(cursor, batchSize, ctx)) {
        singleBatch = true;
      }
      int size = response.getDocs().size();
      ctx.logAttr("n", size);

      if (singleBatch) {
        // make sure it is closed

        cursor.close();
        response.setCursorInfo(0, response.getFirstRowNumber());
      } else {
        cursor.setSession(ctx.getCurrentSession());

        // NOTE We use the same access level as for the collection
        cursor.setPrivilegeLevel(MongoPrivilege.FIND);

        if (ctx.isIncompleteCursor()) {
          cursor.setIncomplete();
        }

        // An error below during the storing will close the cursor in the catch
        mgr.storeCursor(cursor);
      }
    } catch (IOException e) {
      closeCursorOnError(cursor, ctx, e);
      throw new MongoSodaException(e);
    } catch (RuntimeException | Error | MongoSodaException e) {
      closeCursorOnError(cursor, ctx, e);
      throw e;
    } finally {
      ctx.clearBusy();
      cursor.unlock();
    }

    return singleBatch;
  }

  /* If the error occurred during the cursor operations, the cursor will be closed */
  private static void closeCursorOnError(MongoCursor cursor, MongoContext ctx, Throwable e) {
    try {
      ctx.getSodaManager().closeCursor(cursor);
    } catch (Exception e2) {
      e.addSuppressed(e2);
    }
  }

}
