/*
 * Answers two diagnostic commands chosen by subType. validate resolves the database handler,
 * checks the privilege and selects the collection, then replies with its namespace, its document
 * count and valid true. explain turns the nested command into one that a find or aggregate command
 * object can run, and runs that object in explain mode. It then discards the object's documents
 * and replies with a queryPlanner section built from the object's filter and plan text. BSON type
 * errors in the request surface as MongoSodaException.
 */
package oracle.ml;

import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonString;

/**
 * Diagnostic commands: validate (checks a collection and counts its documents) and explain
 * (runs a command in explain mode and returns the store's plan).
 */
class MongoCmdDiagnostic extends MongoCmd {
  /**
   * Sub-type codes passed to the constructor; getCommandName maps each one to its wire name.
   */
  static final int VALIDATE = 1;
  static final int EXPLAIN  = 2;

  public MongoCmdDiagnostic(int subType) {
    super(subType);
  }

  private MongoCmdDiagnostic(MongoContext ctx, int subType) {
    super(ctx, subType);
  }

  @Override
  protected String getCommandName(int subType) {
    switch (subType) {
    case VALIDATE:
      return "validate";
    case EXPLAIN:
      return "explain";
    default:
      return super.getCommandName(subType);
    }
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder bldr) {
    switch (subType) {
    case VALIDATE:
      bldr.addText(MongoMessage.HLP_VALIDATE.get());
      bldr.startExample();
      bldr.addArgument(getCommandName(), "<collection name>");
      bldr.endExample();
      break;
    case EXPLAIN:
      bldr.addText(MongoMessage.HLP_EXPLAIN.get());
      bldr.startExample();
      bldr.addArgument(getCommandName(), "{<command>}");
      bldr.addArgument("verbosity", "<string>", true);
      bldr.endExample();
      break;
    }
  }

  @Override
  public MongoCmdDiagnostic copy(MongoContext ctx) {
    return new MongoCmdDiagnostic(ctx, subType);
  }

  @Override
  protected boolean supportTxn() {
    return false;
  }

  @Override
  public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> seq)
      throws MongoSodaException {
    try {
      if (subType == VALIDATE) {
        // For validate the command field's value must be a string naming the collection, e.g.
        // {validate: "orders"}. For explain it must be a document holding the command to explain.
        runValidate(dbname, getStringValue(cmd, commandName, true));
      } else {
        runExplain(dbname, getDocumentField(cmd, commandName, true));
      }
    } catch (BsonInvalidOperationException e) {
      throw new MongoSodaException(e);
    }
  }

  private void runValidate(String dbname, String collName) throws MongoSodaException {
    sodaHandler = mgr.getHandler(dbname);
    checkPermission(collName, MongoPrivilege.VALIDATE);
    // setCollection returns false when the collection does not exist, so a missing collection
    // fails before anything is counted.
    if (!sodaHandler.setCollection(collName, commandName)) {
      throw buildException(MongoMessage.RR_COLL_NOT_EXIST);
    }
    long n = sodaHandler.count();

    BsonDocument body = response.initBody();
    body.put("ns", new BsonString(dbname + '.' + collName));
    body.put("nrecords", makeFlexibleNumber(n));
    body.put("valid", BsonBoolean.TRUE);
    body.put("ok", MongoContext.BSON_DOUBLE_ONE);
  }

  private void runExplain(String dbname, BsonDocument inner) throws MongoSodaException {
    if (inner.isEmpty()) {
      throw buildException(MongoMessage.RR_EMPTY_ARGUMENT, commandName, commandName);
    }
    // The first key of the inner document names the command, e.g. "find" in {find: "orders",
    // filter: {a: 1}}.
    String name = inner.getFirstKey();
    BsonDocument find = findOf(name, inner);
    // When findOf has rewritten count, update or delete into a find, the find command object is
    // looked up instead of the named one.
    MongoCmd cmd = ctx.lookupCommand(find == null ? name : "find", null);
    if (cmd == null) {
      throw MongoSodaException.buildException(MongoMessage.EX_BAD_COMMAND, name);
    }
    // only find and aggregate stop at their plan; any other command would run
    if (!(cmd instanceof MongoCmdFind || cmd instanceof MongoCmdAggregate)) {
      throw buildException(MongoMessage.RR_NOT_IMPLEMENTED, commandName + " " + name);
    }

    // reset clears state left on the looked-up object by an earlier use. Only then is it switched
    // into explain mode and run on the rewritten or original document, with no document sequence.
    cmd.reset();
    cmd.setExplain(true);
    cmd.executeCmd(dbname, find == null ? inner : find, null);

    // the explained command does not run; only its plan is returned
    response.getDocs().clear();
    response.setCursorInfo(0L, 0L);
    BsonDocument planner = new BsonDocument();
    // The namespace uses the inner command's own value, which must be a string: {count: "orders"}
    // in database shop gives "shop.orders".
    planner.put("namespace", new BsonString(dbname + '.' + getStringValue(inner, name, true)));
    BsonDocument filter = cmd.getFilter();
    planner.put("parsedQuery", filter == null ? new BsonDocument() : filter);
    String plan = cmd.getPlanText();
    // Without plan text the stage is the upper-cased command name, e.g. "AGGREGATE".
    planner.put("winningPlan", new BsonDocument("stage",
        new BsonString(plan == null ? name.toUpperCase() : plan)));

    BsonDocument body = response.initBody();
    body.put("queryPlanner", planner);
    body.put("ok", MongoContext.BSON_DOUBLE_ONE);
  }

  /**
   * count, update and delete are explained by the plan of the find of the documents they reach
   * (of the first statement of an update or delete); null for any other command.
   */
  private BsonDocument findOf(String name, BsonDocument inner) throws MongoSodaException {
    BsonDocument stmt = inner;
    // update and delete take their filter and options from the first element of their updates or
    // deletes array, with the filter under q. count takes them from the command itself, with the
    // filter under query.
    if (name.equals("update") || name.equals("delete")) {
      BsonArray stmts = getArrayField(inner, name + "s", true);
      checkDocArray(name + "s", stmts, false);
      if (stmts.isEmpty()) {
        throw buildException(MongoMessage.RR_EMPTY_ARGUMENT, name + "s", name);
      }
      stmt = stmts.get(0).asDocument();
    } else if (!name.equals("count")) {
      return null;
    }
    // Example: {count: "c", query: {x: 1}, limit: 5} becomes {find: "c", filter: {x: 1}, limit:
    // 5}. {delete: "c", deletes: [{q: {y: 2}, limit: 1}]} becomes {find: "c", filter: {y: 2},
    // limit: 1}. A missing filter becomes an empty document.
    BsonDocument find = new BsonDocument("find", inner.get(name));
    find.put("filter", stmt.getDocument(stmt == inner ? "query" : "q", new BsonDocument()));
    for (String option : new String[] {"hint", "skip", "limit"}) {
      if (stmt.containsKey(option)) {
        find.put(option, stmt.get(option));
      }
    }
    return find;
  }
}
