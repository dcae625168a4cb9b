/*
 * Handles insert by taking documents from the command's "documents" field or, if that is absent,
 * from the data list passed in, then converting each BSON document to a SODA document and writing
 * them in one putDocuments call. A failed handler lookup triggers one attempt to create the
 * database, and a missing collection is created by forceCreate unless a transaction is open. A
 * write failure is recorded in the reply body with a count of 0 instead of being thrown, when a
 * body exists.
 */
package oracle.ml;

import jakarta.json.stream.JsonGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import oracle.soda.OracleDocument;

import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;

class MongoCmdInsert extends MongoCmd {

  String dbName;
  String collName;
  boolean continueOnError;
  List<BsonDocument> documents;

  public MongoCmdInsert(MongoContext ctx) {
    super(ctx);
  }

  public MongoCmdInsert() {}

  @Override
  void reset() {
    super.reset();
    dbName = null;
    collName = null;
    documents = null;
    continueOnError = false;
  }

  public String getCollection() {
    return collName;
  }

  public String getDatabase() {
    return dbName;
  }

  @Override
  protected String getCommandName(int subType) {
    return "insert";
  }

  @Override
  public void writeLog(JsonGenerator gen) {
    logCol(gen, dbName, collName);
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder bldr) {
    bldr.addText(MongoMessage.HLP_INSERT.get());
    bldr.startExample();
    bldr.addArgument(getCommandName(), "<collection name>");
    bldr.addArgument("documents", "[...]");
    bldr.endExample();
  }

  @Override
  public MongoCmdInsert copy(MongoContext ctx) {
    return new MongoCmdInsert(ctx);
  }

  @Override
  public void executeCmd(
      String dbname, BsonDocument cmd, List<BsonDocument> data)
      throws MongoSodaException {
    dbName = dbname;

    try {
      collName = getStringValue(cmd, commandName, true);
      getBooleanDefaulted(cmd, "ordered", true);
      documents = getDocuments(cmd, "documents", true);
      if (documents == null) {
        documents = data;
      }
      if (documents == null) {
        throw buildException(MongoMessage.RR_MISSING_ARGUMENT, "documents",
            commandName);
      }

      // An empty list is rejected here, so runInsert always has at least one document.
      if (documents.size() == 0) {
        throw buildException(MongoMessage.RR_EMPTY_ARGUMENT, "documents",
            commandName);
      }
    } catch (BsonInvalidOperationException e) {
      throw new MongoSodaException(e);
    }

    runInsert(response.initBody());
  }

  private void runInsert(BsonDocument body) throws MongoSodaException {
    MongoAccessLog.RequestLog writer = ctx.getRequestLog();
    writer.write("db", dbName);
    writer.write("coll", collName);

    try {
      sodaHandler = mgr.getHandler(dbName);
    } catch (MongoSodaException e) {

      // If the database cannot be created the original lookup exception is rethrown; otherwise the
      // lookup is retried once.
      if (!createDatabase(dbName)) {
        throw e;
      }

      sodaHandler = mgr.getHandler(dbName);
    }

    checkPermission(collName, MongoPrivilege.INSERT);
    // A false result means the collection does not exist yet, so the caller needs CREATECOLLECTION
    // in addition to INSERT.
    if (!sodaHandler.setCollection(collName, commandName)) {
      if (ctx.isInTransaction()) {
        throw MongoSodaException.buildException(
            MongoMessage.RR_TRANSACTION_ERROR,
            "Create collection not supported in transaction");
      }
      checkPermission(collName, MongoPrivilege.CREATECOLLECTION);
    }

    sodaHandler.forceCreate(commandName);

    int i = 0;
    int ndocs = (documents == null) ? 0 : documents.size();
    ArrayList<OracleDocument> odocs = new ArrayList<OracleDocument>(ndocs);

    for (i = 0; i < ndocs; ++i) {
      BsonDocument doc = documents.get(i);
      OracleDocument odoc = null;

      // For ordinary collections the key from the document is passed along, with the removal flag
      // set only when no key was found; other collection kinds get no key.
      if (!sodaHandler.isCollectionDualvBasedOrMatColumn()) {
        String soid = BsonJsonUtils.extractKey(doc);
        boolean removeOldKey = (soid == null);
        odoc = sodaHandler.convertBsonToDocument(doc, soid, removeOldKey);
      } else {
        odoc = sodaHandler.convertBsonToDocument(doc, (String) null, false);
      }

      odocs.add(odoc);
    }

    int count = 0;
    try {
      count = odocs.size();
      if (count > 0) {
        sodaHandler.putDocuments(odocs);
      }
    } catch (MongoSodaException e) {
      // With no reply body there is nowhere to record the error, so it propagates.
      if (body == null) {
        throw e;
      }

      if (log.isLoggable(Level.WARNING)) {
        log.warning(e.getMessage());
      }

      // Add an error because it might not have received an error by now
      addError(body, 0, e);
      // The error is recorded at index 0 whichever document failed, and the reported count drops
      // to 0.
      count = 0;
    }

    ctx.clearErrors();

    ctx.logAttr("n", count);
    returnCount(body, count);
  }
}
