/*
 * Runs the update command: each statement (q filter, u update, upsert, multi, arrayFilters, hint)
 * is checked first, then applied in order through runUpdate. When the context holds no transaction
 * and the collection already exists, all statements run inside one transaction opened here.
 * runUpdate picks a whole-document replace, a server-side merge patch or an operator update
 * applied in Java, along a single-document or a multi-document path. The helpers share nTotal
 * (matched or inserted count, reported as n) and upsertIds (keys of inserted documents), which
 * executeCmd reads after the loop to build n, nModified and upserted.
 */
package oracle.ml;

import jakarta.json.stream.JsonGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.soda.OracleDocument;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonObjectId;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.types.ObjectId;

class MongoCmdUpdate extends MongoCmd {
  String dbName;
  String collName;
  boolean doUpsert;
  boolean updateOne;
  /**
   * Set when setCollection reports that the collection does not exist; runUpdate then returns 0
   * for non-upserts and creates the collection on the first upsert, clearing the flag so later
   * statements take the normal path.
   */
  boolean newCollection;
  /**
   * Matched plus inserted documents across all statements of one command, raised by the helpers as
   * they go and reported as n.
   */
  int nTotal;
  Map<String, BsonDocument> arrayFilters;
  List<BsonDocument> documents;
  /**
   * One key per inserted document, in statement order; executeCmd pairs entry i with entry i of
   * its upsertIndex list.
   */
  List<BsonValue> upsertIds = new ArrayList<>();
  BsonValue hint;
  
  public MongoCmdUpdate(MongoContext ctx) {
    super(ctx);
  }
  
  public MongoCmdUpdate() {
    super();
  }
  
  /**
   * Clears per-command state so one instance can serve another command; updateOne defaults to
   * true, the same as multi being absent.
   */
  void reset() {
    super.reset();
    
    dbName = null;
    collName = null;
    doUpsert = false;
    updateOne = true;
    newCollection = false;
    documents = null;
    upsertIds.clear();
    arrayFilters = null;
    nTotal = 0;
    hint = null;
  }
  
  protected String getCommandName(int subType) { return "update"; }
  
  /**
   * Logs only the database and collection names.
   */
  @Override
  public void writeLog(JsonGenerator gen) {
    logCol(gen, dbName, collName);
  }
  
  /**
   * Builds help text: the command form first, then the shape of one update statement.
   */
  public void getCommandInfo(MongoContext.HelpBuilder bldr) {
    bldr.addText(MongoMessage.HLP_UPDATE.get());
    bldr.startExample();
    bldr.addArgument(getCommandName(), "<collection name>");
    bldr.addArgument("ordered", "<boolean>", true);
    bldr.addArgument("updates", "[<update>, ...]", false);
    bldr.endExample();
    bldr.addText("\n\nUpdate:");
    bldr.startExample();
    bldr.addArgument("q", "{filter specification}", false);
    bldr.addArgument("u", "{update specification}", false);
    bldr.addArgument("arrayFilters", "[filters]", false);
    bldr.addArgument("upsert", "<boolean>", true);
    bldr.addArgument("multi", "<boolean>", true);
    bldr.endExample();
  }
  
  /**
   * Returns a new instance bound to ctx; no state of this one is carried over.
   */
  public MongoCmdUpdate copy(MongoContext ctx) {
    return new MongoCmdUpdate(ctx);
  }
  
  /**
   * Replies with n, nModified, an upserted array when anything was inserted, and ok; statement
   * errors are added to the body by position rather than thrown.
   */
  public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> data)
      throws MongoSodaException {
    boolean ordered = true;
    int numUpdated = 0;
    int failures = 0;
    nTotal = 0;
    List<BsonInt32> upsertIndex = null;
    BsonDocument body = response.initBody();
    
    dbName = dbname;
    try {
      // The collection name is the value stored under the command's own key.
      collName = getStringValue(cmd, commandName, true);
      sodaHandler = mgr.getHandler(dbName);
      checkPermission(collName, MongoPrivilege.UPDATE);
      // A false result means the collection is missing; it is created later, and only if an upsert
      // needs it.
      if (!sodaHandler.setCollection(collName, commandName))
        newCollection = true;
      ordered = getBooleanDefaulted(cmd, "ordered", true);
      
      // Extract documents [{u: <JSONDOC>, q: <BSON>, upsert, multi }]
      documents = getDocuments(cmd, "updates", true);
      // When the command has no updates array, the separately passed data documents are used as
      // the statements.
      if (documents == null)
        documents = data;
      if (documents == null) 
        throw buildException(MongoMessage.RR_MISSING_ARGUMENT, "updates", commandName);
      else if (documents.size() == 0) 
        throw buildException(MongoMessage.RR_EMPTY_ARGUMENT, "updates", commandName);
      
      // Verify the syntax
      int ndocs = documents.size();
      // Validation pass: a malformed statement or unsupported collation throws here, before any
      // statement has written anything.
      for (BsonDocument doc : documents) {
        BsonDocument collation = getDocumentField(doc, "collation", false);
        if (collation != null && !checkCollation(collation))
          throw buildException(MongoMessage.RR_NOT_SUPPORT_OPTION, commandName, "collation");
        getDocumentField(doc, "q", true, true);
        getDocumentField(doc, "u", true, true);
        getBooleanDefaulted(doc, "upsert", false);
        getBooleanDefaulted(doc, "multi", false);
      }
      
      // Now perform the updates
      MongoAccessLog.RequestLog writer = ctx.getRequestLog();
      writer.write("db", dbName);
      writer.write("coll", collName);
      writer.write("count", ndocs);
      
      // The local transaction is skipped for a missing collection, because runUpdate must create
      // it first.
      if (!ctx.isInTransaction() && !newCollection)
        sodaHandler.startTransaction();
      for (int pos=0; pos < ndocs; pos++) {
        BsonDocument bdoc = documents.get(pos);
        BsonDocument filter = null;
        BsonDocument update = null;
        int errCode = 0;
        
        // ordered: stop at the first failure
        if (ordered && failures > 0)
          break;
        // With ordered, the loop has already stopped after the first failure, so this parse runs
        // only while failures are allowed.
        try {
          filter = getDocumentField(bdoc, "q", true, true);
          update = getDocumentField(bdoc, "u", true, true);
          // hint is passed through raw and is null when absent.
          hint = bdoc.get("hint");
          arrayFilters = null;
          BsonArray afilters = getArrayField(bdoc, "arrayFilters", false, true);
          if (afilters != null)
            arrayFilters = MongoCmdDml.getArrayFilters(afilters);
          doUpsert = getBooleanDefaulted(bdoc, "upsert", false);
          // multi false (the default) means only one document is updated.
          updateOne = !getBooleanDefaulted(bdoc, "multi", false);
        } catch (BsonInvalidOperationException e) {
          // Treat this as a BSON invalid values, for the case like
          // updates: [{u: {"_id" : 1, "x" : 1},q: { "_id" : 1 },multi: "foo"}]
          MongoSodaException me = new MongoSodaException(MongoMessage.RR_BSON_ERROR.get());
          // A wrongly typed field is recorded as a BSON error for this statement position and
          // counted as a failure; the loop moves on to the next statement.
          me.initCause(e);
          addError(body, pos, me);
          update = null;
          filter = null;
          failures++;
          ctx.putError(new MongoSodaException(e.getMessage(), errCode));
          continue;
        }
        if (filter != null || update != null) {
          try {
            int upsertSize = upsertIds.size();
            
            numUpdated += runUpdate(filter, update, doUpsert, updateOne, hint);
            // The upsertIds size before and after the call shows whether this statement inserted a
            // document; its position is kept for the upserted reply, e.g. three statements where
            // only statement 1 upserts give upsertIndex [1].
            if (upsertSize < upsertIds.size()) {
              if (upsertIndex == null)
                upsertIndex = new ArrayList<>();
              upsertIndex.add(new BsonInt32(pos));
            }
          } catch (MongoSodaException e) {
            if (log.isLoggable(Level.WARNING))
              log.warning(e.getMessage());
            // A failed statement is recorded by position and counted; unordered commands keep
            // going with the next statement.
            addError(body, pos, e);
            failures++;
            ctx.putError(e);
          }
        }
      }
    } catch (BsonInvalidOperationException e) {
      // Rolls back the locally opened transaction before rethrowing, so earlier statements of this
      // command are not kept.
      if (!ctx.isInTransaction())
        sodaHandler.endTransaction(false);
      body.put("nModified", new BsonInt32(numUpdated));
      throw new MongoSodaException(e);
    }
    // Commits the statements that succeeded even if others failed.
    if (!ctx.isInTransaction())
      sodaHandler.endTransaction(true);

    int uSize = upsertIds.size();
    
    // Inserted documents count in n but not in nModified, because every upsert path returns 0 from
    // runUpdate.
    body.put("n", new BsonInt32(nTotal));
    body.put("nModified", new BsonInt32(numUpdated));      
    ctx.logAttr("nModified", numUpdated);

    BsonArray array = uSize > 0 ? new BsonArray() : null;
    BsonDocument iDoc = null;
    // Each upserted entry pairs a statement index with the inserted _id, matched up by list
    // position.
    for (int idx=0; idx < uSize; idx++) {
      iDoc = new BsonDocument();
      iDoc.put("index", upsertIndex.get(idx));
      iDoc.put("_id", upsertIds.get(idx));
      array.add(iDoc);
    }
    if (array != null) {
      body.put("upserted", array);
      ctx.logAttr("nUpsert", array.size());
    }
    ctx.logAttr("nError", failures);
    body.put("ok", MongoContext.BSON_ONE);
  }

  /**
   * Writes a batch of locally changed documents back and returns the sum of replaceDocument
   * counts. For duality-view or materialized-column collections the key is the cursor key stored
   * at the same position in docKeys; otherwise it comes from the document's own _id, and docKeys
   * stays unused.
   */
  long replaceDocs(ArrayList<BsonDocument> updatedDocs,
                   ArrayList<String> docKeys)
    throws MongoSodaException {
    BsonValue oldKey = null;
    String soid = null;
    long count = 0;

    // replace updated docs using scan key
    for (int i = 0; i < updatedDocs.size(); i++) {
      BsonDocument udoc = updatedDocs.get(i);
      if (sodaHandler.isCollectionDualvBasedOrMatColumn()) {
        OracleDocument doc = sodaHandler.convertBsonToDocument(udoc, (BsonValue)null, false);
        count += sodaHandler.replaceDocument(docKeys.get(i), doc, false);
      } else {
        oldKey = BsonJsonUtils.getKeyValue(udoc, false);
        OracleDocument doc = sodaHandler.convertBsonToDocument(udoc, oldKey, false);
        soid = (oldKey == null)? null:BsonJsonUtils.getKeyAsString(oldKey);
        count += sodaHandler.replaceDocument(soid, doc, false);
      }
    }
    return count;
  }

  /**
   * Applies one statement and returns the number of documents modified; matches and inserts are
   * counted in nTotal and upsertIds by the helpers it calls.
   */
  private int runUpdate(BsonDocument filter, BsonDocument update,
                        boolean doUpsert, boolean updateOne, BsonValue hint)
      throws MongoSodaException {
    // Only the first key is checked: {x:1} or {} is a replace, {$set:{x:1}} is an operator update.
    boolean replace = update.isEmpty()? true : !update.getFirstKey().startsWith("$");
    OracleDocument ofilter = null;
    BsonDocument newDoc = null;
    BsonDocument mergePatch = null;
    BsonValue oldKey = null;
    String soid = null;
    boolean bypassIdReplaceError = false;

    // With a missing collection nothing can match, so a non-upsert returns 0 without creating
    // anything.
    if (newCollection) {
      if (!doUpsert)
        return 0;
      checkPermission(collName, MongoPrivilege.CREATECOLLECTION);
    }

    sodaHandler.disallowUnsupportedDualityViewOptions(doUpsert, arrayFilters);

    // A replacement can target only one document, so combining it with multi is rejected.
    if (replace) {
      if (!updateOne)
        throw buildException(MongoMessage.RR_ARG_COMBINATION, commandName, "multi", "replace");
      MongoCmdDml.checkReplaceUpdate(update);
    } else {
      // The operators may be turned into a merge patch; a null result means they are applied
      // locally instead. newDoc is the seed document built from the filter, used if an upsert
      // inserts.
      mergePatch = MongoCmdDml.updateToMergePatch(ctx, update);
      newDoc = MongoCmdDml.filterToUpsertDoc(filter);
    }
    
    BsonDocument oldFilter = null;
    if (filter != null) {
      filter = ctx.decode(filter);
      // keep the decoded filter before the key is pulled out of it
      oldFilter = filter.clone();
      if (!sodaHandler.isCollectionDualvBasedOrMatColumn()) {
        // Taking the key out of the filter leaves the rest behind, e.g. {_id: 5} gives oldKey 5
        // and an empty filter, which selects the key-only path below.
        oldKey = BsonJsonUtils.getKeyFromFilter(filter);
        soid = (oldKey == null)? null:BsonJsonUtils.getKeyAsString(oldKey);
      
        // use the original code path to handle the case of filter with only _id
        if (oldKey != null && filter.isEmpty() && !newCollection) {
          if (replace)
            return doReplace(update, doUpsert, oldKey, null);
          else if (mergePatch != null) {
            // The merge patch is applied by key; if nothing was updated and upsert is set, the
            // seed document is inserted instead.
            int n = doUpdate(mergePatch, oldKey);
            if (n == 0 && doUpsert)
              return localUpdate(newDoc, update, oldFilter, arrayFilters, true, null);
            return n;
          }
          else {
            // Without a merge patch, the document is locked by key, decoded and updated by the
            // operators in Java.
            OracleDocument docval = sodaHandler.lockDocument(soid);
            if (docval != null) {
              BsonDocument oldDoc = sodaHandler.convertDocumentToBson(docval, soid, false);
              oldDoc = ctx.decode(oldDoc);
              return localUpdate(oldDoc, update, oldFilter, arrayFilters, false, null);
            } else if (doUpsert)
              return localUpdate(newDoc, update, oldFilter, arrayFilters, true, null);
            else
              return 0;
          }
        }
      } else {
        /* for duality view filter of only _id */
        BsonDocument filterCopy = filter.clone();
        // Works on a clone so filter keeps its _id for the rewrite; an _id-only filter only allows
        // a replacement that contains _id.
        BsonValue oldKeyCopy = BsonJsonUtils.getKeyFromFilter(filterCopy);
        if (oldKeyCopy != null && filterCopy.isEmpty() && !newCollection) {
          bypassIdReplaceError = true;
        }
      }
       
      // The rewritten filter is turned into OSON for the handler's lock and update calls.
      BsonDocument newFilter = MongoSodaFilter.rewrite(filter, !sodaHandler.isCollectionDualvBasedOrMatColumn(),
                                                       sodaHandler.isCollectionDualityViewBased());
      ofilter = sodaHandler.bsonToOsonDocument(newFilter, (String)null, false);
    }
    // Reached only for an upsert, since non-upserts returned earlier; collection creation is
    // refused inside a transaction.
    if (newCollection) {
      if (ctx.isInTransaction())
        throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR,
                                                "Create collection not supported in transaction");
      if (sodaHandler.createCollection(collName, null) == null)
        throw buildException(MongoMessage.RR_OPERATION_FAILED, "createCollection");
      newCollection = false;
      // Both insert paths return 0, so the inserted document shows up only in n and upserted.
      if (replace)
        return doInsert(update, oldKey, doUpsert);
      localUpdate(newDoc, update, oldFilter, arrayFilters, true, null);
      return 0;
    }
    // Locks at most one matching document until the transaction ends; the second call is taken
    // when a merge patch will be applied.
    if (updateOne) {
      // need to protect the document being updated until end of transaction.
      MongoCursor cursor =
        (mergePatch == null || (replace && sodaHandler.isCollectionDualvBasedOrMatColumn()))?
        sodaHandler.lockDocuments(soid, ofilter, null, 0L, 1, false, hint):
        sodaHandler.lockDocuments(soid, ofilter, null, 0L, 1, true, hint);
      if (cursor == null)
        throw buildException(MongoMessage.RR_OPERATION_FAILED, "lockDocuments");
      // A null result means nothing matched; the cursor key is read only when a document came
      // back.
      BsonDocument oldDoc = cursor.next();
      if (oldDoc != null)
        soid = cursor.getLastKey();
      try {
        cursor.close();
      } catch (IOException e) {
        throw new MongoSodaException(e);
      }

      int num = 0;

      oldKey = (oldDoc == null)? null: BsonJsonUtils.getKeyValue(oldDoc,
          sodaHandler.isCollectionDualvBasedOrMatColumn());

      if (oldKey != null) {
        if (replace) {
          // check _id only if the _id is set
          if (!bypassIdReplaceError
              && update.containsKey("_id")) {
            // A replacement carrying _id is rejected unless the filter was _id alone on a
            // duality-view or materialized-column collection.
            throw buildException(MongoMessage.RR_MODIFY_ID);
          }
          // Duality-view and materialized-column collections are addressed by the cursor key,
          // others by the document's _id.
          if (sodaHandler.isCollectionDualvBasedOrMatColumn())
            num += doReplace(update, doUpsert, oldKey, soid);
          else
            num += doReplace(update, doUpsert, oldKey, null);
        }
        else {
          if (mergePatch != null) {
            if (sodaHandler.isCollectionDualvBasedOrMatColumn())
              num += doUpdate(mergePatch, soid);
            else
              num += doUpdate(mergePatch, oldKey);
          } else {
            // Operators that have no merge patch are applied to the decoded document in Java and
            // written back.
            if (oldDoc != null) {
              oldDoc = ctx.decode(oldDoc);
              if (sodaHandler.isCollectionDualvBasedOrMatColumn())
                num += localUpdate(oldDoc, update, filter, arrayFilters, 
                                   false, soid, true);
              else
                num += localUpdate(oldDoc, update, filter, arrayFilters, false, null);
            }
          }
        }
      }

      // An upsert inserts only when nothing matched; oldKey is null here, so a replace inserts
      // without a given key.
      if (doUpsert && oldDoc == null) {    
        if (replace)
          num += doInsert(update, oldKey, true);
        else {
          num += localUpdate(newDoc, update, filter, arrayFilters, true, null);
        }
      }
      return num;
    } else {
      // nStart holds nTotal before this statement, so the upsert check below can tell whether
      // anything matched.
      long count = 0;
      int nStart = nTotal;
      if (!newCollection) {
        if (mergePatch != null && !doUpsert) {
          // A merge patch is applied server side in one call. The limit -1 means every matching
          // document, and the affected count also feeds n. An upsert takes the scan below instead,
          // which also counts the documents that match but stay unchanged.
          OracleDocument odoc = sodaHandler.convertBsonToDocument(mergePatch, (String)null, true);
          count = sodaHandler.updateDocuments(ofilter, odoc, MongoSodaHandler.UNLIMITED_ROWS, hint);
          nTotal += count;
        } else {
          // Scan path: every match is locked and updated in Java, and changed documents are
          // buffered and written back in batches of the cursor prefetch size.
          MongoCmdDml.OperatorUpdate update_op =
            new MongoCmdDml.OperatorUpdate(update, arrayFilters, filter, false, ctx);
          MongoCursor cursor =
            sodaHandler.lockDocuments(soid, ofilter, null, 0L, MongoSodaHandler.UNLIMITED_ROWS, false, hint);


          BsonDocument oldDoc = null;

          int batchSize = ctx.getConfiguration().getCursorPrefetch();
          ArrayList<BsonDocument> updatedDocs = new ArrayList<BsonDocument>();
          ArrayList<String> docKeys = new ArrayList<String>();
          boolean updated = false;

          while (cursor.hasNext()) {
            // Every scanned document counts as matched, whether or not the operators change it.
            nTotal++;
            oldDoc = cursor.next();
            // A document whose update fails is skipped and not written, but stays counted in
            // nTotal.
            try {
              oldDoc = ctx.decode(oldDoc);
              updated = update_op.runUpdate(oldDoc, false);
            } catch (MongoSodaException e) {
              // skip documents that fail to update
              oldDoc = null;
            }
            if ((oldDoc != null) && updated) {
              updatedDocs.add(oldDoc);
              if (sodaHandler.isCollectionDualvBasedOrMatColumn())
                docKeys.add(cursor.getLastKey());
            }
            // A full batch is flushed only while more rows remain; e.g. with prefetch 100 and 250
            // changed documents, flushes come at 100 and 200 and the last 50 are written after the
            // loop.
            if ((updatedDocs.size() ==  batchSize) && cursor.hasNext()) {
              count += replaceDocs(updatedDocs, docKeys);
              updatedDocs.clear();
              if (sodaHandler.isCollectionDualvBasedOrMatColumn())
                docKeys.clear();
            }
          }

          try {
            cursor.close();
          } catch (IOException e) {
            throw new MongoSodaException(e);
          }

          if (updatedDocs.size() > 0)
            count += replaceDocs(updatedDocs, docKeys);
        }
     }
      // A multi upsert inserts only when no document matched.
      if (doUpsert && nTotal == nStart)
        return localUpdate(newDoc, update, filter, arrayFilters, true, null);
      // The long count is narrowed to int for the per-statement result.
      return (int)count;
    }
  }
  
  /**
   * Turns the key into its string form; a null key is passed on as a null string.
   */
  private int doUpdate(BsonDocument update, BsonValue oldKey) throws MongoSodaException {
    String soid = null;
    if (oldKey != null)
      soid = BsonJsonUtils.getKeyAsString(oldKey);
    return doUpdate(update, soid);
  }
  
  /**
   * Applies a merge patch to the one document with this key; the result is 1 or 0 and is added to
   * nTotal as well.
   */
  private int doUpdate(BsonDocument update, String soid) throws MongoSodaException {
    OracleDocument odoc = sodaHandler.convertBsonToDocument(update, (BsonValue)null, false);
    int n = sodaHandler.updateDocument(soid, odoc) ? 1 : 0;
    nTotal += n;
    return n;
  }
  
  /**
   * Replaces by key; when nothing was replaced and upsert is set, the second replaceDocument call
   * with its last flag true stores the document, its key is recorded and 0 is returned, so the
   * insert is not counted as modified.
   */
  private int doReplace(BsonDocument update, boolean doUpsert,
                        BsonValue oldKey, String soid) throws MongoSodaException {
    OracleDocument doc = sodaHandler.convertBsonToDocument(update, oldKey, false);
    int count = 0;
    if (soid == null)
      soid = (oldKey == null)? null: BsonJsonUtils.getKeyAsString(oldKey);
    count = sodaHandler.replaceDocument(soid, doc, false);
    if (count == 0 && doUpsert) {
      count = sodaHandler.replaceDocument(soid, doc, true);
      upsertIds.add(oldKey);
      count = 0;
    }
    // nTotal grows on a match and also on an upsert.
    if (count > 0 || doUpsert)
      nTotal++;
    return count;
  }
  
  /**
   * Inserts the replacement as a new document and always returns 0; the inserted key comes from
   * oldKey, from the stored document on duality-view or materialized-column collections, or else
   * from the returned key string.
   */
  private int doInsert(BsonDocument update, BsonValue oldKey, boolean doUpsert) throws MongoSodaException {
    OracleDocument doc = null;
    if (sodaHandler.isCollectionDualvBasedOrMatColumn() && doUpsert) {
      doc = sodaHandler.convertBsonToDocument(update, oldKey, false);
    } else {
      // The last argument is true only when no key is given.
      doc = sodaHandler.convertBsonToDocument(update, oldKey, (oldKey == null));
    }
    String soid = sodaHandler.putDocument(doc);
    if (oldKey != null)
      upsertIds.add(oldKey);
    else {
      if (sodaHandler.isCollectionDualvBasedOrMatColumn()) {
        BsonDocument bDoc = sodaHandler.convertDocumentToBson(sodaHandler.getDocument(soid, null), null, false);
        oldKey = BsonJsonUtils.getKeyValue(bDoc, sodaHandler.isCollectionDualvBasedOrMatColumn());
        if (oldKey != null)
          upsertIds.add(oldKey);
      } else {
        addUpsertId(soid);
      }
    }
    nTotal++;
    return 0;
  }
  
  /**
   * Same as the full form, with the key read as for an ordinary collection.
   */
  private int localUpdate(BsonDocument newDoc, BsonDocument update, BsonDocument filter,
                          Map<String, BsonDocument> arrFilter, boolean upsert, String soid) throws MongoSodaException {
    return localUpdate(newDoc, update, filter, arrFilter, upsert, soid, false);
  }
  
  /**
   * local update and insert.
   * 
   * @param newDoc the input document
   * @param update the update commands
   * @param filter the filter used to find the input document
   * @param arrFilter the array filters of the update
   * @param upsert support upsert?
   * @param soid the qbe key
   * @param dualityView whether the key is read as for a duality view
   * @return number of documents updated (always 0 for upsert)
   * @throws MongoSodaException
   */
  private int localUpdate(BsonDocument newDoc, BsonDocument update, BsonDocument filter,
                          Map<String, BsonDocument> arrFilter,
                          boolean upsert, String soid, boolean dualityView)
      throws MongoSodaException {
    // The key is read before the operators run, so the write uses the key the document had at the
    // start.
    BsonValue oldKey = BsonJsonUtils.getKeyValue(newDoc, dualityView);
    // Counted as matched, or as inserted for an upsert, even when the operators change nothing.
    nTotal++;

    MongoCmdDml.OperatorUpdate update_op =
      new MongoCmdDml.OperatorUpdate(update, arrFilter, filter, upsert, ctx);
    boolean updated = update_op.runUpdate(newDoc, upsert);
    
    // An unchanged existing document is not written back.
    if (!updated && !upsert)
      return 0;
    // An upserted document without _id gets a new ObjectId.
    if (upsert && !newDoc.containsKey("_id"))
      newDoc.put("_id", new BsonObjectId(new ObjectId()));
    OracleDocument insDoc =
      sodaHandler.convertBsonToDocument(newDoc, oldKey, upsert ? false : (oldKey == null));
    
    // An upsert inserts and records the new key; otherwise the document is replaced by soid, or by
    // its own key when soid is null.
    if (upsert) {
      soid = sodaHandler.putDocument(insDoc);
      if (sodaHandler.isCollectionDualvBasedOrMatColumn()) {
        BsonDocument bDoc = sodaHandler.convertDocumentToBson(sodaHandler.getDocument(soid, null), null, false);
        oldKey = BsonJsonUtils.getKeyValue(bDoc, sodaHandler.isCollectionDualvBasedOrMatColumn());
        if (oldKey != null)
          upsertIds.add(oldKey);
      } else
        addUpsertId(soid);
    } else
      sodaHandler.replaceDocument(soid != null ? soid : BsonJsonUtils.getKeyAsString(oldKey), insDoc, false);
    // A modified document counts 1; an insert counts 0 here and shows up only in n and upserted.
    return upsert ? 0 : 1;
  }
  
  /**
   * A key string that is a valid ObjectId is recorded as a BsonObjectId, any other string as a
   * BsonString, e.g. a 24-hex-digit string becomes an ObjectId; a null key records nothing.
   */
  private void addUpsertId(String soid) {
    if (soid == null)
      return; // smth seriously wrong
    BsonValue newId;
    if (ObjectId.isValid(soid))
      newId = new BsonObjectId(new ObjectId(soid));
    else
      newId = new BsonString(soid);
    upsertIds.add(newId);
  }
}
