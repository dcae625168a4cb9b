/*
 * Runs the aggregate, count and distinct commands through the session's SODA handler. executeCmd
 * reads the collection name and hint, logs the request, checks the find privilege and then
 * branches by subtype. count and distinct build their reply directly from an optional query
 * filter. aggregate parses every stage, then either hands a find-shaped pipeline to a find command
 * or compiles the whole pipeline into one SQL statement, and replies with a cursor. hint and
 * planText hold per-execution state and are cleared by reset.
 */
package oracle.ml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import oracle.ml.agg.DBStageResult;
import oracle.ml.agg.MongoStageDocuments;
import oracle.ml.agg.MongoStageOut;
import oracle.ml.agg.MongoStageSQL;
import oracle.ml.agg.PipelineStage;
import oracle.ml.agg.SQLStageBuilder;
import oracle.soda.OracleDocument;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonValue;

/**
 * Grouping commands: aggregate (the pipeline becomes one SQL statement), count and distinct.
 */
public class MongoCmdAggregate extends MongoCmd {
  /**
   * Subtype codes given to the constructor and switched on by getCommandName, getCommandInfo and
   * executeCmd.
   */
  static final int AGGREGATE = 1;
  static final int COUNT     = 3;
  static final int DISTINCT  = 4;

  /** The stages a find can run, in the order a find applies them. */
  private static final List<String> FIND_STAGES =
      List.of("$match", "$sort", "$skip", "$limit", "$project");

  /**
   * Taken from the command's hint field on each execution and passed to count, distinct and the
   * find path of aggregate.
   */
  private BsonValue hint = null;
  /**
   * Set by runAggregate to the find's plan text or to the generated SQL, and returned by
   * getPlanText.
   */
  private String planText = null;

  public MongoCmdAggregate(int subType) {
    super(subType);
  }

  private MongoCmdAggregate(MongoContext ctx, int subType) {
    super(ctx, subType);
  }

  @Override
  void reset() {
    super.reset();
    hint = null;
    planText = null;
  }

  @Override
  protected String getPlanText() {
    return planText;
  }

  /**
   * @return the hint given to the command, or null
   */
  public BsonValue getHint() {
    return hint;
  }

  @Override
  protected String getCommandName(int subType) {
    switch (subType) {
    case AGGREGATE:
      return "aggregate";
    case COUNT:
      return "count";
    case DISTINCT:
      return "distinct";
    default:
      return super.getCommandName(subType);
    }
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder bldr) {
    switch (subType) {
    case COUNT:
      bldr.addText(MongoMessage.HLP_COUNT.get());
      bldr.startExample();
      bldr.addArgument(getCommandName(), "<collection name>");
      bldr.addArgument("query", "{filter specification}", true);
      bldr.addArgument("skip", "<int>", true);
      bldr.addArgument("limit", "<int>", true);
      bldr.endExample();
      break;
    case DISTINCT:
      bldr.addText(MongoMessage.HLP_DISTINCT.get());
      bldr.startExample();
      bldr.addArgument(getCommandName(), "<collection name>");
      bldr.addArgument("key", "<field path>");
      bldr.addArgument("query", "{filter specification}", true);
      bldr.endExample();
      break;
    default:
      bldr.addText(MongoMessage.HLP_NO_DOCUMENTATION.get(getCommandName()));
    }
  }

  @Override
  public MongoCmdAggregate copy(MongoContext ctx) {
    return new MongoCmdAggregate(ctx, subType);
  }

  @Override
  public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> seq)
      throws MongoSodaException {
    // a cursor left open belongs to the session the message names
    setSessionFromMsg(dbname, cmd);
    try {
      hint = cmd.get("hint");
      BsonValue target = cmd.get(commandName);
      // Only a string names a collection; for aggregate any other value leaves collName null, and
      // the pipeline must then start with $documents, while count and distinct reject it.
      String collName = (target != null && target.isString()) ? target.asString().getValue() : null;
      if (collName == null && subType != AGGREGATE) {
        // A missing field is reported as if its value were the number zero.
        throwInvalidType(target == null ? MongoContext.BSON_ZERO : target, commandName);
      }

      MongoAccessLog.RequestLog writer = ctx.getRequestLog();
      writer.write("db", dbname);
      if (collName != null) {
        writer.write("coll", collName);
      }

      sodaHandler = mgr.getHandler(dbname);
      checkPermission(collName, MongoPrivilege.FIND);

      switch (subType) {
      case AGGREGATE:
        runAggregate(dbname, collName, cmd);
        break;
      case COUNT:
        runCount(collName, cmd);
        break;
      case DISTINCT:
        runDistinct(collName, cmd);
        break;
      default:
        throw buildException(MongoMessage.RR_NOT_IMPLEMENTED, commandName);
      }
    } catch (BsonInvalidOperationException e) {
      // Wrong-typed BSON read through the as* accessors is rethrown as the command's own error
      // type.
      throw new MongoSodaException(e);
    }
  }

  /**
   * Returns null when the query is absent or empty; otherwise the decoded query is rewritten for
   * the collection kind and converted to an OSON document.
   */
  private OracleDocument getStoreFilter(BsonDocument cmd) throws MongoSodaException {
    BsonDocument query = getDocumentField(cmd, "query", false, true);
    if (query == null || query.isEmpty()) {
      return null;
    }
    query = MongoSodaFilter.rewrite(ctx.decode(query),
                                    !sodaHandler.isCollectionDualvBasedOrMatColumn(),
                                    sodaHandler.isCollectionDualityViewBased());
    return sodaHandler.bsonToOsonDocument(query, (String) null, false);
  }

  private void runCount(String collName, BsonDocument cmd) throws MongoSodaException {
    long skip = 0L;
    int limit = MongoSodaHandler.UNLIMITED_ROWS;
    // skip counts only when positive; zero, negative or absent leaves 0.
    Long lval = getLongValue(cmd, "skip", false);
    if (lval != null && lval > 0) {
      skip = lval;
    }
    lval = getLongValue(cmd, "limit", false);
    // A limit of 0 or absent means unlimited; a negative one counts by its size, e.g. -5 gives 5,
    // and anything over Integer.MAX_VALUE is capped to it.
    if (lval != null && lval != 0) {
      limit = (int) Math.min(Math.abs(lval), Integer.MAX_VALUE);
    }

    long n = 0;
    // When setCollection fails the count stays 0 and the reply is still ok.
    if (sodaHandler.setCollection(collName, commandName)) {
      n = sodaHandler.count(getStoreFilter(cmd), skip, limit, hint);
    }

    BsonDocument body = response.initBody();
    body.put("n", makeFlexibleNumber(n));
    body.put("ok", MongoContext.BSON_DOUBLE_ONE);
    ctx.logAttr("n", n);
  }

  private void runDistinct(String collName, BsonDocument cmd) throws MongoSodaException {
    String key = getStringValue(cmd, "key", true);
    // The field path is split at dots, so a.b walks into field a and then b.
    String[] steps = key.split("\\.");
    // Insertion-ordered set: each distinct value is kept once, in the order first met.
    LinkedHashSet<BsonValue> values = new LinkedHashSet<>();

    if (sodaHandler.setCollection(collName, commandName)) {
      MongoCursor cursor = sodaHandler.findDocuments(getStoreFilter(cmd), null, 0L, MongoSodaHandler.UNLIMITED_ROWS, false,
                                                     null, 0, false, true, hint);
      try {
        for (BsonDocument doc = cursor.next(); doc != null; doc = cursor.next()) {
          collectValues(ctx.decode(doc), steps, 0, values);
        }
      } finally {
        // The cursor is closed even when reading fails; a failed close is rethrown as
        // MongoSodaException.
        try {
          cursor.close();
        } catch (IOException e) {
          throw new MongoSodaException(e);
        }
      }
    }

    BsonDocument body = response.initBody();
    body.put("values", new BsonArray(List.copyOf(values)));
    body.put("ok", MongoContext.BSON_DOUBLE_ONE);
    // The logged n is the number of distinct values, not of documents read.
    ctx.logAttr("n", values.size());
  }

  /**
   * Adds the values found at the path from step i on; arrays on the way are walked through and
   * an array at the end gives its elements.
   */
  private static void collectValues(BsonValue val, String[] steps, int i,
                                    LinkedHashSet<BsonValue> values) {
    // At the end of the path an array adds its elements one by one: with key a.b,
    // {a:[{b:1},{b:[2,3]}]} adds 1, 2 and 3.
    if (i == steps.length) {
      if (val.isArray()) {
        values.addAll(val.asArray());
      } else {
        values.add(val);
      }
    } else if (val.isDocument()) {
      BsonValue next = val.asDocument().get(steps[i]);
      if (next != null) {
        collectValues(next, steps, i + 1, values);
      }
    } else if (val.isArray()) {
      // An array in the middle is walked element by element at the same step; a scalar before the
      // path ends adds nothing.
      for (BsonValue elem : val.asArray()) {
        collectValues(elem, steps, i, values);
      }
    }
  }

  /**
   * Runs the pipeline. When every stage is a $match, $sort, $skip, $limit or $project in the order
   * a find applies them (a $project only including or excluding fields), the stages run as a find
   * whose cursor is handed on as a DBStageResult; otherwise the whole pipeline becomes one SQL
   * statement. Under explain the find's plan or the statement is kept and nothing runs.
   */
  private void runAggregate(String dbname, String collName, BsonDocument cmd)
      throws MongoSodaException {
    BsonArray pipeline = getArrayField(cmd, "pipeline", true);
    BsonDocument cursorSpec = getDocumentField(cmd, "cursor", false);
    Integer batchSize = (cursorSpec == null) ? null : getIntValue(cursorSpec, "batchSize", false);
    if (cmd.containsKey("let")) {
      throw buildException(MongoMessage.RR_LET_NOT_SUPPORTED);
    }

    // every stage is parsed first, so an invalid or unknown stage fails before anything runs
    List<PipelineStage> stages = new ArrayList<>();
    // findArgs holds each find stage's argument at its index in FIND_STAGES; rank is the index of
    // the last accepted stage.
    BsonValue[] findArgs = new BsonValue[FIND_STAGES.size()];
    int rank = -1;
    boolean findable = (collName != null);
    PipelineStage last = null;
    for (int i = 0; i < pipeline.size(); i++) {
      BsonDocument spec = PipelineStage.getStage(pipeline, i);
      // A stage document may carry hint as its first key; the stage name is then its second key.
      String name = spec.getFirstKey().equals("hint") ? spec.keySet().toArray()[1].toString()
                                                       : spec.getFirstKey();
      BsonValue val = spec.get(name);
      int r = FIND_STAGES.indexOf(name);
      // Once false, findable stays false. Unknown stages get index -1 and fail r > rank, as do
      // repeats and out-of-order stages: [$match, $limit] gives ranks 0 then 3 and stays findable,
      // while [$limit, $match] fails at the second stage. A $project qualifies only when all its
      // values are numbers or booleans.
      findable = findable && r > rank && !spec.containsKey("hint")
          && (r != 4 || !val.isDocument() || val.asDocument().values().stream()
              .allMatch(v -> v.isNumber() || v.isBoolean()));
      if (findable) {
        rank = r;
        findArgs[r] = val.isDocument() ? ctx.decode(val.asDocument()).clone() : val;
      }
      // Each stage is created with the previous one, so the chain follows pipeline order and last
      // ends as the final stage.
      last = PipelineStage.createStage(name, val, last, spec.get("hint"));
      stages.add(last);
    }
    // An empty pipeline fails only without a collection; with one, findable stays true and the
    // pipeline runs as a plain find of the whole collection.
    if (collName == null && last == null) {
      throw buildException(MongoMessage.RR_EMPTY_PIPELINE);
    }

    MongoCursor cursor;
    if (findable) {
      MongoCmdFind find = new MongoCmdFind(ctx);
      find.reset();
      find.hint = hint;
      find.setExplain(explain);
      // Arguments by FIND_STAGES index: 0 filter, 4 projection, 1 sort, 2 skip (default 0), 3
      // limit (default unlimited).
      cursor = find.runAggregate(dbname, collName, (BsonDocument) findArgs[0],
          (BsonDocument) findArgs[4], (BsonDocument) findArgs[1], toInt(findArgs[2], 0),
          toInt(findArgs[3], MongoSodaHandler.UNLIMITED_ROWS), true);
      planText = find.getPlanText();
      // Under explain, or when the find gives no cursor, the method stops after building the
      // cursor body.
      if (explain || cursor == null) {
        response.makeCursorBody(true, true);
        return;
      }
      // The find's cursor is wrapped as a stage result so createCursor receives it the same way as
      // an SQL stage.
      DBStageResult result = new DBStageResult();
      result.setCursor(cursor);
      cursor = sodaHandler.createCursor(ctx, collName, result);
    } else {
      SQLStageBuilder builder = new SQLStageBuilder(sodaHandler, this);
      // the insert of $out comes ahead of every sub-query in the statement
      if (last instanceof MongoStageOut) {
        builder.setOutputCollection((MongoStageOut) last);
      }
      if (collName != null) {
        builder.setStartingCollection(collName);
      }
      for (int i = 0; i < stages.size(); i++) {
        PipelineStage stage = stages.get(i);
        // Without a collection the first stage must be $documents, which becomes the statement's
        // source; any other first stage is rejected by its type name.
        if (i == 0 && collName == null && stage instanceof MongoStageDocuments) {
          builder.setDocumentsCollection((MongoStageDocuments) stage);
        } else if (i == 0 && collName == null) {
          throw buildException(MongoMessage.RR_INVALID_AGGR_STAGE,
                               stage.getStageType().getName());
        } else if (!(stage instanceof MongoStageOut && stage == last)) {
          SQLStageBuilder.AddStageResult result = builder.addStage(stage);
          if (!result.success()) {
            throw new MongoSodaException(result.getFailureReason());
          }
        }
      }

      MongoStageSQL sqlStage = builder.build();
      planText = sqlStage.getSql();
      // Under explain the SQL text stays in planText and nothing runs; no reply body is built on
      // this path.
      if (explain) {
        return;
      }
      sqlStage.setHandler(sodaHandler, ctx);
      cursor = sodaHandler.createCursor(ctx, collName, sqlStage);
    }
    // Without a collection the namespace is the database's command namespace, e.g.
    // test.$cmd.aggregate.
    response.setNamespace(dbname + '.' + (collName == null ? "$cmd.aggregate" : collName));
    MongoCmdFind.responseFromCursor(cursor, response, ctx,
        (batchSize == null) ? MongoContext.DEFAULT_BATCH_SIZE : batchSize, false);
    response.makeCursorBody(true, true);
  }

  /**
   * Null gives the default; larger values are capped, e.g. 5000000000 becomes 2147483647.
   */
  private static int toInt(BsonValue val, int dflt) {
    return (val == null) ? dflt : (int) Math.min(val.asNumber().longValue(), Integer.MAX_VALUE);
  }
}
