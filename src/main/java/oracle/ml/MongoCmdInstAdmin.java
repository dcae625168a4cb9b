/*
 * Serves database, collection and index administration commands chosen by subType. executeCmd
 * reads the collection name from the command field and logs the database and collection. It
 * handles the commands that need no database handler itself and sends the rest to runOnDatabase,
 * which resolves the handler (creating the database for create and createIndexes) and checks each
 * command's privilege before acting. Index commands translate between Mongo index documents, whose
 * key maps field paths to 1, -1 or "2dsphere", and the store's index specifications. listIndexes
 * reports the key index "_id_" first, and counts and drops are checked against that list.
 */
package oracle.ml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.soda.OracleDocument;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Database, collection and index administration: create, drop, listCollections, listDatabases,
 * listIndexes, createIndexes, dropIndexes, insertIndex (legacy insert into system.indexes),
 * dataSize, collStats, renameCollection, dbStats, setParameter, currentOp, killOp, collMod,
 * dropDatabase.
 */
class MongoCmdInstAdmin extends MongoCmd {
  /**
   * Sub-type codes; getCommandName maps each one to its wire name, and executeCmd and
   * runOnDatabase switch on them.
   */
  static final int CREATE           = 3;
  static final int DROP             = 4;
  static final int LISTCOLLECTIONS  = 5;
  static final int LISTDATABASES    = 6;
  static final int LISTINDEXES      = 7;
  static final int CREATEINDEXES    = 8;
  static final int DROPINDEXES      = 9;
  static final int INSERTINDEX      = 10;
  static final int DATASIZE         = 11;
  static final int COLLSTATS        = 12;
  static final int RENAMECOLLECTION = 13;
  static final int DBSTATS          = 14;
  static final int SETPARAMETER     = 15;
  static final int CURRENTOP        = 16;
  static final int KILLOP           = 17;
  static final int COLLMOD          = 18;
  static final int DROPDATABASE     = 19;

  public MongoCmdInstAdmin(int subType) {
    super(subType);
  }

  private MongoCmdInstAdmin(MongoContext ctx, int subType) {
    super(ctx, subType);
  }

  @Override
  protected String getCommandName(int subType) {
    switch (subType) {
    case CREATE:           return "create";
    case DROP:             return "drop";
    case LISTCOLLECTIONS:  return "listCollections";
    case LISTDATABASES:    return "listDatabases";
    case LISTINDEXES:      return "listIndexes";
    case CREATEINDEXES:    return "createIndexes";
    case DROPINDEXES:      return "dropIndexes";
    case INSERTINDEX:      return "insertIndex";
    case DATASIZE:         return "dataSize";
    case COLLSTATS:        return "collStats";
    case RENAMECOLLECTION: return "renameCollection";
    case DBSTATS:          return "dbStats";
    case SETPARAMETER:     return "setParameter";
    case CURRENTOP:        return "currentOp";
    case KILLOP:           return "killOp";
    case COLLMOD:          return "collMod";
    case DROPDATABASE:     return "dropDatabase";
    default:               return super.getCommandName(subType);
    }
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder bldr) {
    switch (subType) {
    case CREATE:          bldr.addText(MongoMessage.HLP_CREATE.get()); break;
    case DROP:            bldr.addText(MongoMessage.HLP_DROP.get()); break;
    case LISTCOLLECTIONS: bldr.addText(MongoMessage.HLP_LISTCOLLECTIONS.get()); break;
    case LISTDATABASES:   bldr.addText(MongoMessage.HLP_LISTDATABASES.get()); break;
    case LISTINDEXES:     bldr.addText(MongoMessage.HLP_LISTINDEXES.get()); break;
    case CREATEINDEXES:   bldr.addText(MongoMessage.HLP_CREATEINDEXES.get()); break;
    case DROPINDEXES:     bldr.addText(MongoMessage.HLP_DROPINDEXES.get()); break;
    case DATASIZE:        bldr.addText(MongoMessage.HLP_DATASIZE.get()); break;
    case COLLSTATS:       bldr.addText(MongoMessage.HLP_COLLSTATS.get()); break;
    case DBSTATS:         bldr.addText(MongoMessage.HLP_DBSTATS.get()); break;
    case DROPDATABASE:    bldr.addText(MongoMessage.HLP_DROPDATABASE.get()); break;
    case INSERTINDEX:     bldr.addText(MongoMessage.HLP_INTERNAL.get(getCommandName())); break;
    case SETPARAMETER:
      bldr.addText(MongoMessage.HLP_NO_DOCUMENTATION.get(getCommandName()));
      bldr.setAdminOnly();
      break;
    case RENAMECOLLECTION:
    case COLLMOD:
      bldr.addText(MongoMessage.HLP_NOT_IMPLEMENTED.get());
      break;
    default:
      bldr.addText(MongoMessage.HLP_NOOP_COMMAND.get(getCommandName()));
    }
  }

  @Override
  public MongoCmdInstAdmin copy(MongoContext ctx) {
    return new MongoCmdInstAdmin(ctx, subType);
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
      String collName = null;
      // The command field is tried under its exact name, then lower-cased, so {collstats: "c"} is
      // found for collStats. Only a string value yields a collection name; a number, as in
      // {listCollections: 1}, leaves it null.
      BsonValue target = cmd.get(commandName);
      if (target == null) {
        target = cmd.get(commandName.toLowerCase());
      }
      if (target != null && target.isString()) {
        collName = target.asString().getValue();
      }
      // dataSize names its collection by namespace: "<database>.<collection>"
      if (subType == DATASIZE && collName != null && collName.startsWith(dbname + '.')) {
        // Example: with database "shop", "shop.orders" becomes "orders". A name not starting with
        // the database prefix is kept as given.
        collName = collName.substring(dbname.length() + 1);
      }
      MongoAccessLog.RequestLog writer = ctx.getRequestLog();
      writer.write("db", dbname);
      if (collName != null) {
        writer.write("coll", collName);
      }

      switch (subType) {
      case LISTDATABASES:
        checkPermission(MongoPrivilege.ANY_SCHEMA, null, MongoPrivilege.LISTDATABASES);
        runListDatabases(body);
        break;
      case SETPARAMETER:
        // on the shared entry, which only root fills with more than ALLOWED_ANY
        checkPermission(MongoPrivilege.ALL_SCHEMAS, null, MongoPrivilege.SETPARAMETER);
        // Every other field, except $-prefixed ones and the session id, is set as a global
        // parameter: {setParameter: 1, foo: 5} sets foo. When several fields replace earlier
        // values, "was" holds the one returned for the last of them.
        for (Map.Entry<String, BsonValue> e : cmd.entrySet()) {
          if (!e.getKey().equals(commandName) && !e.getKey().startsWith("$")
              && !e.getKey().equals(LSID_FIELD_NAME)) {
            BsonValue was = ctx.setGlobalParameter(e.getKey(), e.getValue());
            if (was != null) {
              body.put("was", was);
            }
          }
        }
        break;
      case CURRENTOP:
        // Replies with an empty list of in-progress operations; killOp below does nothing and just
        // replies ok.
        body.put("inprog", new BsonArray());
        break;
      case KILLOP:
        break;
      case RENAMECOLLECTION:
      case COLLMOD:
        throw buildException(MongoMessage.RR_NOT_IMPLEMENTED, commandName);
      case INSERTINDEX:
        runInsertIndex(dbname, cmd, seq, body);
        // Returns before the ok step at the end of this method, so the body holds only what
        // runInsertIndex put there.
        return;
      default:
        // listCollections, dbStats and dropDatabase work on the whole database; every other
        // command reaching here needs a collection name.
        if (collName == null && subType != LISTCOLLECTIONS && subType != DBSTATS
            && subType != DROPDATABASE) {
          throw buildException(MongoMessage.RR_MISSING_ARGUMENT, commandName, commandName);
        }
        runOnDatabase(dbname, collName, cmd, body);
      }
    } catch (BsonInvalidOperationException e) {
      throw new MongoSodaException(e);
    }

    // A body that already holds ok keeps its own value; otherwise a successful command gets ok:
    // 1.0.
    if (!body.containsKey("ok")) {
      body.put("ok", MongoContext.BSON_DOUBLE_ONE);
    }
  }

  private void runOnDatabase(String dbname, String collName, BsonDocument cmd, BsonDocument body)
      throws MongoSodaException {
    try {
      sodaHandler = mgr.getHandler(dbname);
    } catch (MongoSodaException e) {
      // create (and createIndexes) may make the database
      if ((subType != CREATE && subType != CREATEINDEXES) || !createDatabase(dbname)) {
        throw e;
      }
      sodaHandler = mgr.getHandler(dbname);
    }

    switch (subType) {
    case CREATE:
      checkPermission(collName, MongoPrivilege.CREATECOLLECTION);
      // Views cannot be created; a viewOn option is rejected before anything is made.
      if (cmd.containsKey("viewOn")) {
        throw buildException(MongoMessage.RR_VIEW_NOT_SUPP);
      }
      sodaHandler.createCollection(collName, null);
      break;
    case DROP:
      checkPermission(collName, MongoPrivilege.DROPCOLLECTION);
      // dropCollection returns false for a collection that does not exist, which becomes an error.
      if (!sodaHandler.dropCollection(collName)) {
        throw buildException(MongoMessage.RR_COLL_NOT_EXIST);
      }
      body.put("ns", new BsonString(dbname + '.' + collName));
      break;
    case LISTCOLLECTIONS:
      checkPermission(null, MongoPrivilege.LISTCOLLECTIONS);
      runListCollections(dbname, cmd);
      break;
    case LISTINDEXES:
      checkPermission(collName, MongoPrivilege.LISTINDEXES);
      if (!sodaHandler.setCollection(collName, commandName)) {
        throw buildException(MongoMessage.RR_COLL_NOT_EXIST);
      }
      List<BsonDocument> docs = new ArrayList<>();
      for (BsonDocument index : listIndexes(dbname + '.' + collName)) {
        docs.add(index);
      }
      respondWithCursor(dbname + '.' + collName, docs);
      break;
    case CREATEINDEXES:
      // Every entry of indexes must be a document. The privilege check happens inside
      // createIndexes, which runInsertIndex also calls.
      BsonArray indexes = getArrayField(cmd, "indexes", true);
      checkDocArray("indexes", indexes, false);
      List<BsonDocument> specs = new ArrayList<>();
      for (BsonValue v : indexes) {
        specs.add(v.asDocument());
      }
      createIndexes(dbname, collName, specs, body);
      break;
    case DROPINDEXES:
      checkPermission(collName, MongoPrivilege.DROPINDEX);
      runDropIndexes(dbname, collName, cmd, body);
      break;
    case DATASIZE:
    case COLLSTATS:
      checkPermission(collName, subType == DATASIZE ? MongoPrivilege.DATASIZE
                                                    : MongoPrivilege.COLLSTATS);
      runCollStats(dbname, collName, body);
      break;
    case DBSTATS:
      checkPermission(null, MongoPrivilege.DBSTATS);
      runDbStats(dbname, body);
      break;
    case DROPDATABASE:
      checkPermission(null, MongoPrivilege.DROPDATABASE);
      // the collections go; a schema made for the database goes too, through a DBA's login (an
      // account's own schema stays)
      for (String name : sodaHandler.listCollections()) {
        sodaHandler.dropCollection(name);
      }
      MongoLogin dba = ctx.getDBALogin();
      if (dba != null && !dba.dbname.equals(dbname)) {
        mgr.getHandler(dba.dbname).dropSchema(sodaHandler.getSchemaName());
      }
      ctx.getSharedServices().getMongoServer().clearDescriptors(ctx.getSharedServices(), dbname);
      body.put("dropped", new BsonString(dbname));
      break;
    default:
      throw buildException(MongoMessage.RR_NOT_IMPLEMENTED, commandName);
    }
  }

  private void respondWithCursor(String namespace, List<BsonDocument> docs)
      throws MongoSodaException {
    // The cursor holds the whole list and is numbered by the manager. The largest int is passed to
    // responseFromCursor as its size argument.
    MongoCursor cursor = new MongoCursor(mgr.assignCursor(), docs, sodaHandler.getSchemaName());
    response.setNamespace(namespace);
    MongoCmdFind.responseFromCursor(cursor, response, ctx, Integer.MAX_VALUE, true);
    response.makeCursorBody(true, true);
  }

  private void runListDatabases(BsonDocument body) throws MongoSodaException {
    BsonArray dbs = new BsonArray();
    MongoCursor cursor = mgr.listDatabases(ctx);

    try {
      // Reads documents until next returns null.
      for (BsonDocument doc = cursor.next(); doc != null; doc = cursor.next()) {
        dbs.add(doc);
      }
    } finally {
      // The cursor is closed on the server by its number whether or not reading failed, and it is
      // unlocked even when closing throws. An IOException from closing becomes a
      // MongoSodaException.
      try {
        ctx.getSharedServices().getMongoServer().closeCursor(cursor.getNumber());
      } catch (IOException e) {
        throw new MongoSodaException(e);
      } finally {
        cursor.unlock();
      }
    }
    body.put("databases", dbs);
  }

  private void runListCollections(String dbname, BsonDocument cmd) throws MongoSodaException {
    BsonDocument filter = getDocumentField(cmd, "filter", false, true);
    String only = null;
    // Only name and type may appear in the filter. type is accepted but not applied; name keeps
    // just the collection of that name, e.g. {filter: {name: "orders"}}.
    if (filter != null && !filter.isEmpty()) {
      for (String key : filter.keySet()) {
        if (!key.equals("name") && !key.equals("type")) {
          throw buildException(MongoMessage.RR_NOT_SUPPORT_OPTION, commandName, "filter." + key);
        }
      }
      only = getStringValue(filter, "name", false);
    }
    // nameOnly leaves options, info and idIndex out of each entry.
    boolean nameOnly = getBooleanDefaulted(cmd, "nameOnly", false);

    List<BsonDocument> docs = new ArrayList<>();
    for (String name : sodaHandler.listCollections()) {
      if (only != null && !only.equals(name)) {
        continue;
      }
      BsonDocument doc = new BsonDocument("name", new BsonString(name));
      doc.put("type", new BsonString("collection"));
      if (!nameOnly) {
        doc.put("options", new BsonDocument());
        doc.put("info", new BsonDocument("readOnly", BsonBoolean.FALSE));
        doc.put("idIndex", idIndex(dbname + '.' + name));
      }
      docs.add(doc);
    }
    // The reply namespace takes the form "<db>.$cmd.listCollections".
    respondWithCursor(dbname + ".$cmd.listCollections", docs);
  }

  /**
   * Builds the key index that listIndexes and listCollections report for every collection: name
   * _id_, key {_id: 1}, version 2.
   */
  private static BsonDocument idIndex(String ns) {
    return new BsonDocument("v", new BsonInt32(2))
        .append("key", new BsonDocument("_id", MongoContext.BSON_ONE))
        .append("name", new BsonString("_id_"))
        .append("ns", new BsonString(ns));
  }

  /**
   * The indexes of the current collection in Mongo form: the key index, then the store's.
   */
  private List<BsonDocument> listIndexes(String ns) throws MongoSodaException {
    List<BsonDocument> result = new ArrayList<>();
    // The key index goes first; runCollStats relies on this when it skips position 0 to sum index
    // sizes.
    result.add(idIndex(ns));
    for (OracleDocument spec : sodaHandler.listIndexes(0, MongoSodaHandler.UNLIMITED_ROWS)) {
      BsonDocument sdoc;
      try {
        sdoc = BsonDocument.parse(spec.getContentAsString());
      } catch (Exception e) {
        throw new MongoSodaException(e);
      }
      BsonDocument key = new BsonDocument();
      if (sdoc.containsKey("spatial")) {
        // A spatial spec yields a one-field key with "2dsphere" on its path.
        key.put(sdoc.getString("spatial").getValue(), new BsonString("2dsphere"));
      } else if (sdoc.containsKey("fields")) {
        for (BsonValue f : sdoc.getArray("fields")) {
          BsonDocument field = f.asDocument();
          // An order such as "DESC" or "descending" gives -1; a missing order or any other value
          // gives 1.
          boolean desc = field.containsKey("order")
              && field.getString("order").getValue().toLowerCase().startsWith("desc");
          key.put(field.getString("path").getValue(),
                  desc ? MongoContext.BSON_NEGONE : MongoContext.BSON_ONE);
        }
      } else {
        // A spec with neither spatial nor fields is left out of the list.
        continue;   // a search index has no Mongo form
      }
      BsonDocument index = new BsonDocument("v", new BsonInt32(2)).append("key", key);
      // A spec without a name is reported with an empty name.
      index.put("name", sdoc.getString("name", new BsonString("")));
      if (sdoc.getBoolean("unique", BsonBoolean.FALSE).getValue()) {
        index.put("unique", BsonBoolean.TRUE);
      }
      index.put("ns", new BsonString(ns));
      result.add(index);
    }
    return result;
  }

  /**
   * The store's index specification of a Mongo index: {name, unique, fields: [{path, order}]},
   * or {name, spatial: path} for a 2dsphere key.
   */
  private BsonDocument toStoreSpec(BsonDocument index) throws MongoSodaException {
    BsonDocument key = getDocumentField(index, "key", true);
    if (key.isEmpty()) {
      throw buildException(MongoMessage.RR_INVALID_INDEX_SPEC, key.toJson());
    }
    BsonDocument spec = new BsonDocument();
    BsonArray fields = new BsonArray();
    for (Map.Entry<String, BsonValue> e : key.entrySet()) {
      BsonValue dir = e.getValue();
      String path = MongoSodaFilter.translatePathString(e.getKey());
      // "2dsphere" is accepted only as the sole key. Any other string, a zero, or any other
      // non-number direction makes the spec invalid. A positive number maps to asc and a negative
      // one to desc, as in {a: 1, b: -1}.
      if (dir.isString() && dir.asString().getValue().equals("2dsphere") && key.size() == 1) {
        spec.put("spatial", new BsonString(path));
      } else if (dir.isNumber() && dir.asNumber().doubleValue() != 0) {
        fields.add(new BsonDocument("path", new BsonString(path))
            .append("order", new BsonString(dir.asNumber().doubleValue() > 0 ? "asc" : "desc")));
      } else {
        throw buildException(MongoMessage.RR_INVALID_INDEX_SPEC, key.toJson());
      }
    }
    String name = getStringValue(index, "name", false);
    if (name == null) {
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<String, BsonValue> e : key.entrySet()) {
        // A missing name is built from the key as path_direction pairs joined by underscores: {a:
        // 1, b: -1} gives "a_1_b_-1" and {loc: "2dsphere"} gives "loc_2dsphere". A direction of
        // 1.5 becomes 1 through intValue.
        sb.append(sb.length() == 0 ? "" : "_").append(e.getKey()).append('_')
          .append(e.getValue().isNumber() ? Integer.toString(e.getValue().asNumber().intValue())
                                          : e.getValue().asString().getValue());
      }
      name = sb.toString();
    }
    spec.put("name", new BsonString(name));
    // A spatial spec has no fields, so unique is written only for a spec that has fields.
    if (!fields.isEmpty()) {
      spec.put("fields", fields);
      if (getBooleanDefaulted(index, "unique", false)) {
        spec.put("unique", BsonBoolean.TRUE);
      }
    }
    return spec;
  }

  private OracleDocument toStoreDocument(BsonDocument spec) throws MongoSodaException {
    return sodaHandler.createDocument(spec.toJson());
  }

  private void createIndexes(String dbname, String collName, List<BsonDocument> indexes,
                             BsonDocument body) throws MongoSodaException {
    checkPermission(collName, MongoPrivilege.CREATEINDEX);
    boolean created = false;
    // A missing collection is created first, which needs its own privilege, and the reply reports
    // this through createdCollectionAutomatically.
    if (!sodaHandler.setCollection(collName, commandName)) {
      checkPermission(collName, MongoPrivilege.CREATECOLLECTION);
      sodaHandler.createCollection(collName, null);
      created = true;
    }
    // The before count is taken after any creation and includes the key index, so a new collection
    // starts at 1.
    int before = listIndexes(dbname + '.' + collName).size();
    for (BsonDocument index : indexes) {
      BsonDocument key = getDocumentField(index, "key", true);
      // the key index always exists
      if (key.size() == 1 && key.containsKey("_id")) {
        continue;
      }
      sodaHandler.createIndex(collName, toStoreDocument(toStoreSpec(index)));
    }
    body.put("createdCollectionAutomatically", BsonBoolean.valueOf(created));
    body.put("numIndexesBefore", new BsonInt32(before));
    body.put("numIndexesAfter", new BsonInt32(listIndexes(dbname + '.' + collName).size()));
  }

  private void runInsertIndex(String dbname, BsonDocument cmd, List<BsonDocument> seq,
                              BsonDocument body) throws MongoSodaException {
    // Index documents come from the documents field, or else from the message's document sequence.
    // Either way at least one is required.
    List<BsonDocument> docs = getDocuments(cmd, "documents");
    if (docs == null) {
      docs = seq;
    }
    if (docs == null || docs.isEmpty()) {
      throw buildException(MongoMessage.RR_MISSING_ARGUMENT, "documents", commandName);
    }
    sodaHandler = mgr.getHandler(dbname);
    int n = 0;
    for (BsonDocument doc : docs) {
      // ns is "<database>.<collection>"
      String ns = getStringValue(doc, "ns", true);
      // Everything after the first dot is the collection: "shop.orders.v2" gives "orders.v2". With
      // no dot, indexOf returns -1 and the whole string is used. The database part is ignored in
      // favour of dbname.
      String collName = ns.substring(ns.indexOf('.') + 1);
      // Each document goes through its own createIndexes call with a throwaway reply body; n
      // counts the documents handled.
      createIndexes(dbname, collName, List.of(doc), new BsonDocument());
      n++;
    }
    returnCount(body, n);
  }

  private void runDropIndexes(String dbname, String collName, BsonDocument cmd,
                              BsonDocument body) throws MongoSodaException {
    if (!sodaHandler.setCollection(collName, commandName)) {
      throw buildException(MongoMessage.RR_COLL_NOT_EXIST);
    }
    List<BsonDocument> existing = listIndexes(dbname + '.' + collName);
    BsonValue index = cmd.get("index");
    if (index == null) {
      throw buildException(MongoMessage.RR_MISSING_ARGUMENT, "index", commandName);
    }
    List<String> names = new ArrayList<>();
    // "*" drops every listed index except the key index.
    if (index.isString() && index.asString().getValue().equals("*")) {
      for (BsonDocument d : existing) {
        names.add(d.getString("name").getValue());
      }
      names.remove("_id_");
    } else if (index.isString()) {
      names.add(index.asString().getValue());
    } else if (index.isArray()) {
      for (BsonValue v : index.asArray()) {
        if (!v.isString()) {
          throwInvalidType(v, "index");
        }
        names.add(v.asString().getValue());
      }
    } else if (index.isDocument()) {
      for (BsonDocument d : existing) {
        // A key document selects the indexes whose reported key equals it, field order included:
        // {a: 1} matches an index listed as {a: 1} but not one listed as {a: 1, b: 1}.
        if (d.getDocument("key").equals(index.asDocument())) {
          names.add(d.getString("name").getValue());
        }
      }
      if (names.isEmpty()) {
        throw buildException(MongoMessage.RR_INDEX_NO_MATCH, index.asDocument().toJson());
      }
    } else {
      throwInvalidType(index, "index");
    }
    // Names are checked and dropped one at a time, so the names before a failing one are already
    // dropped when the error is thrown.
    for (String name : names) {
      if (name.equals("_id_")) {
        // The key index can never be dropped, whether it is named directly or inside an array.
        throw buildException(MongoMessage.RR_INVALID_VALUE, name, "index");
      }
      if (existing.stream().noneMatch(d -> d.getString("name").getValue().equals(name))) {
        throw buildException(MongoMessage.RR_INDEX_NO_MATCH, name);
      }
      sodaHandler.dropIndex(collName, name, null);
    }
    // nIndexesWas is the count before dropping, key index included.
    body.put("nIndexesWas", new BsonInt32(existing.size()));
  }

  private void runCollStats(String dbname, String collName, BsonDocument body)
      throws MongoSodaException {
    if (!sodaHandler.setCollection(collName, commandName)) {
      throw buildException(MongoMessage.RR_COLL_NOT_EXIST);
    }
    StatisticsCarrier stats = sodaHandler.getStatistics(subType == DATASIZE);
    long count = stats.getNumRows();
    long size = stats.getDataSize();

    // dataSize replies with only size and numObjects.
    if (subType == DATASIZE) {
      body.put("size", makeFlexibleNumber(size));
      body.put("numObjects", makeFlexibleNumber(count));
      return;
    }
    List<BsonDocument> indexes = listIndexes(dbname + '.' + collName);
    body.put("ns", new BsonString(dbname + '.' + collName));
    body.put("count", makeFlexibleNumber(count));
    body.put("size", makeFlexibleNumber(size));
    // Integer division: 1000 bytes over 3 documents gives 333, and no documents gives 0.
    body.put("avgObjSize", makeFlexibleNumber(count == 0 ? 0 : size / count));
    body.put("storageSize", makeFlexibleNumber(stats.getStorageSize()));
    body.put("nindexes", new BsonInt32(indexes.size()));
    BsonDocument sizes = new BsonDocument();
    long total = 0;
    // Starts at 1 to skip the key index that listIndexes puts first; the store is asked for the
    // size of each other index by name.
    for (BsonDocument index : indexes.subList(1, indexes.size())) {
      long isize = sodaHandler.getIndexSize(index.getString("name").getValue()).getStorageSize();
      sizes.put(index.getString("name").getValue(), makeFlexibleNumber(isize));
      total += isize;
    }
    body.put("totalIndexSize", makeFlexibleNumber(total));
    body.put("indexSizes", sizes);
  }

  private void runDbStats(String dbname, BsonDocument body) throws MongoSodaException {
    long objects = 0;
    long size = 0;
    long storage = 0;
    int nindexes = 0;
    List<String> names = sodaHandler.listCollections();

    // A collection that setCollection cannot select adds no statistics but still counts in
    // collections below. Each selected collection's index count includes its key index.
    for (String name : names) {
      if (sodaHandler.setCollection(name, commandName)) {
        StatisticsCarrier stats = sodaHandler.getStatistics();
        objects += stats.getNumRows();
        size += stats.getDataSize();
        storage += stats.getStorageSize();
        nindexes += listIndexes(dbname + '.' + name).size();
      }
    }
    body.put("db", new BsonString(dbname));
    body.put("collections", new BsonInt32(names.size()));
    body.put("objects", makeFlexibleNumber(objects));
    body.put("avgObjSize", makeFlexibleNumber(objects == 0 ? 0 : size / objects));
    body.put("dataSize", makeFlexibleNumber(size));
    body.put("storageSize", makeFlexibleNumber(storage));
    body.put("indexes", new BsonInt32(nindexes));
  }
}
