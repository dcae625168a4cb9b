/*
 * Translates an aggregation pipeline into one SQL statement built from chained WITH sub-queries
 * "Q1", "Q2" and so on. Each sub-query reads the DATA column of the one before it, and the
 * starting one also carries the key column as ID. A caller sets the source with
 * setStartingCollection or setDocumentsCollection, may call setOutputCollection for $out, then
 * calls addStage for each stage and finally build. All methods append to the shared sql buffer and
 * push binders onto bindValues in the order their ? markers appear. Expressions become SQL/JSON
 * path text inside json_transform through the inner translator.
 */
package oracle.ml.agg;

import jakarta.json.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.json.parser.AndORTree;
import oracle.json.parser.JsonQueryPath;
import oracle.json.parser.Predicate;
import oracle.json.parser.QueryException;
import oracle.json.util.ByteArray;
import oracle.json.util.HashFuncs;
import oracle.ml.MongoCmd;
import oracle.ml.MongoCmdAggregate;
import oracle.ml.MongoCmdDml;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaFilter;
import oracle.ml.MongoSodaHandler;
import oracle.ml.agg.MongoStageGroup.MongoAccumulator;
import oracle.ml.agg.expr.MongoAccumulateOp;
import oracle.ml.agg.expr.MongoArrayExpr;
import oracle.ml.agg.expr.MongoArrayOp;
import oracle.ml.agg.expr.MongoBooleanOp;
import oracle.ml.agg.expr.MongoCompOp;
import oracle.ml.agg.expr.MongoCondOp;
import oracle.ml.agg.expr.MongoConvertOp;
import oracle.ml.agg.expr.MongoDatePartsOp;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoExpression.ExpressionType;
import oracle.ml.agg.expr.MongoIfNullOp;
import oracle.ml.agg.expr.MongoLiteralOp;
import oracle.ml.agg.expr.MongoMergeObjectOp;
import oracle.ml.agg.expr.MongoNumeric1Op;
import oracle.ml.agg.expr.MongoNumericOp;
import oracle.ml.agg.expr.MongoObjectExpr;
import oracle.ml.agg.expr.MongoObjectToArrayOp;
import oracle.ml.agg.expr.MongoPathExpr;
import oracle.ml.agg.expr.MongoRandOp;
import oracle.ml.agg.expr.MongoSetOp;
import oracle.ml.agg.expr.MongoSortArrayOp;
import oracle.ml.agg.expr.MongoStringOp;
import oracle.ml.agg.expr.MongoTrimStrOp;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonValue;

import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonValue;

/**
 * Oracle specific implementation. It builds SQL query which can be executed in Oracle to run aggregation pipeline
 */
public class SQLStageBuilder {
    /**
     * Outcome of adding a stage or translating an expression. addStage uses a failure to roll back
     * its text, while setDocumentsCollection and renameTable turn a failure into a
     * MongoSodaException.
     */
    public static class AddStageResult {
        private boolean success;
        private String reason;

        public AddStageResult(boolean success, String reason) {
            this.success = success;
            this.reason = reason;
        }

        public boolean success() {
            return success;
        }

        /**
         * Null for the shared SUCCESS instance; for results made by failure(...) it is the message
         * that addStage passes back to its caller.
         */
        public String getFailureReason() {
            return reason;
        }
    }

   /**
    * Gives each thread its own HashFuncs. In the code shown it is used only to draw the random
    * bytes that name the temporary $out table.
    */
   private static ThreadLocal<HashFuncs> HASHER = new ThreadLocal<HashFuncs>(){
        @Override
        public HashFuncs initialValue() {
            return new HashFuncs();
        }
    };
    /**
     * Success carries no reason, so success() hands out this one shared instance instead of
     * allocating a new one per stage.
     */
    private static final AddStageResult SUCCESS = new AddStageResult(true, null);

    /**
     * appendNewline writes this once per indent level, so indent 3 becomes six spaces after the
     * line break.
     */
    private static final String TAB = "  ";
    /**
     * Sub-queries are named by this prefix plus queryCount, so the third one appended is "Q3".
     */
    private static String WITHPREFIX = "Q";
    /**
     * Alias given to the previous sub-query in each FROM clause; the lookup stage refers to it as
     * q.DATA in its correlated sub-select.
     */
    private static String SUBQUERY_ALIAS = "q";
    /**
     * Every sub-query exposes its document under this column name, and generated path expressions
     * read from it.
     */
    private static String JSON_COLUMN_NAME = "DATA";
    /**
     * Only the sub-query written by selectFromCollection selects the key under this name, and
     * bindIdValues filters on it.
     */
    private static String ID_COLUMN_NAME = "ID";

    /**
     * Supplies collection metadata, hints, database version and BSON-to-OSON conversion;
     * setCollection switches which collection these answers describe.
     */
    private MongoSodaHandler handler;

    /**
     * Shared output buffer; the inner translator also writes into it directly, so call order
     * equals text order.
     */
    private StringBuilder sql;
    /**
     * One instance is reused for the whole statement, and init resets its bind list, context stack
     * and temp-variable counter before each expression or projection.
     */
    private MongoExpressionSqlTranslator expressionTranslator;
    /**
     * Count of WITH sub-queries written so far; the newest is "Q" plus this value, and zero means
     * no source has been set yet.
     */
    private int queryCount;
    /**
     * One binder per ? placeholder group, in text order; each binder receives the last used
     * parameter index and returns the new last index.
     */
    private List<StatementBinder> bindValues;
    private MongoCmdAggregate cmd;

    /**
     * When non-null, build emits an insert-select into the temporary table instead of a plain
     * select.
     */
    private String outputCollection;
    /**
     * Name of the table filled by the insert; the success hook swaps it into place under the
     * output collection's name.
     */
    private String temporaryOutputCollection;

    /** the database/collection hint in combination with final $out to another collection */
    private BsonValue	outHint = null;

    /** whether the last sub-query selects the key column as well */
    private boolean		prevHasId = false;
    /**
     * Create a new SQLStageBuilder instance
     * @param handler the handler for reading collection metadata
     */
    public SQLStageBuilder(MongoSodaHandler handler, MongoCmdAggregate cmd) {
        queryCount = 0;
        bindValues = new ArrayList<>();
        sql = new StringBuilder();
        expressionTranslator = new MongoExpressionSqlTranslator();
        this.handler = handler;
        this.cmd = cmd;
    }

    /**
     * Get values for bind variables
     *
     * @return list of bind values
     */
    public List<StatementBinder> getBindValues() {
        // Returns the builder's own list, so binders added after this call also appear in it.
        return bindValues;
    }

    /**
     * Get current query count
     *
     * @return the query count
     */
    public int getQueryCount() {
        return queryCount;
    }

    /**
     * Build and get the SQL query
     *
     * @return MongoStageSQL object representing the SQL query
     * @throws MongoSodaException
     */
    public MongoStageSQL build() throws MongoSodaException {
        // A statement needs at least one sub-query, so build refuses to run before a source has
        // been set.
        if (queryCount == 0) {
            throw new IllegalStateException();
        }

        // Without $out the statement ends with a select of DATA from the newest sub-query, which
        // yields one document per row.
        if (this.outputCollection == null) {
        	sql.append("\nselect "); appendHint(cmd.getHint());
        		appendId(JSON_COLUMN_NAME);
        		sql.append(" from ");
        		appendQueryNameAsId();
        	MongoStageSQL stage = new MongoStageSQL();
        		stage.setSQL(sql.toString());
				stage.setBindValues(bindValues);
			return stage;
		}

        // The $out path first adds a sub-query that gives every document an _id, and then selects
        // the columns named in setOutputCollection's insert list.
        addIdentifiers();
    	sql.append("\nselect ");		appendHint(cmd.getHint());
    	appendNewline(1);
    	// The key column appears only under the same version test used for the insert column list,
    	// so both lists stay the same length.
    	if (isNotMaterializedColumn(handler)) {
    		sql.append("json_value(");
    			appendId(JSON_COLUMN_NAME);
    			sql.append(", '$._id'),");appendNewline(1);
    	}
    	appendId(JSON_COLUMN_NAME);		sql.append(",");	appendNewline(1);
    	// The created and modified columns both receive the current UTC timestamp, and the version
    	// column receives a fresh sys_guid.
    	sql.append("sys_extract_utc(SYSTIMESTAMP),");		appendNewline(1);
    	sql.append("sys_extract_utc(SYSTIMESTAMP),");		appendNewline(1);
    	sql.append("sys_guid()");							appendNewline(0);
    	sql.append("from ");		appendQueryNameAsId();
    MongoStageSQL stage = new MongoStageSQL();
        stage.setSQL(sql.toString());
        stage.setBindValues(bindValues);
        // Attaches the hooks that create the temporary table before execution and swap or drop it
        // afterwards.
        addOutputCollectionHandlers(stage);
        return stage;
    }

    /**
     * Set the starting collection. Must be invoked before building the query
     *
     * @param collection name of the starting collection
     * @throws MongoSodaException
     */
    public void setStartingCollection(String collection) throws MongoSodaException {
        // The source must be the first sub-query, because stages always read from the sub-query
        // numbered one below theirs.
        if (queryCount != 0) {
            throw new IllegalStateException();
        }
        selectFromCollection(collection, cmd.getHint());
    }

    /**
     * Writes a sub-query with columns ID and DATA that selects the key and content columns of the
     * collection's table, and returns whether the collection exists.
     */
    private boolean selectFromCollection(String collection, BsonValue hint) throws MongoSodaException {
        appendBeginQuery(ID_COLUMN_NAME, JSON_COLUMN_NAME);
        boolean result = handler.setCollection(collection, null);
        if (result) {
            String table = handler.getDbObjectName();
            String column = handler.getContentColumnName();
            String idColumn = handler.getKeyColumnName();
            // The table, content column and key column names come from the handler after
            // setCollection, so they describe the requested collection.
            sql.append("select ");			appendHint(hint);
            	appendId(idColumn);			sql.append(", ");
            	appendId(column);			sql.append(" from ");
            	appendId(table);
        } else {
        	sql.append("select 1, json{} from dual where 1=2"); // no such collection: select no rows
        }
        // Passing hasId as true marks this sub-query as relaying the key, which later allows _id
        // rewrites and ID filters in a $match placed right after it.
        appendEndQuery(false, true);
        return result;
    }

    /**
     * Set the documents collection. Must be invoked before building the query
     *
     * @param docsStage MongoStageDocuments representing the collection sent by client
     * @throws MongoSodaException
     */
    public void setDocumentsCollection(MongoStageDocuments docsStage) throws MongoSodaException {
        // Only valid as the first sub-query; it produces one DATA row per element of the documents
        // expression instead of reading a table.
        if (queryCount != 0) {
            throw new IllegalStateException();
        }

        // Uses the single DATA column, so no ID is relayed and no key filtering can follow.
        appendBeginQuery();
        appendNewline(1);
        sql.append("select DATA");
        appendNewline(1);
        sql.append("from json_table(");
        appendNewline(2);
        sql.append("treat(");
        MongoExpression expression = docsStage.expression;
        // isDocumentsExpr makes a non-trivial expression transform an empty object json{} instead
        // of DATA, since no source row exists here.
        AddStageResult result = appendExpression(expression, 3, true);
        // There is no rollback around this call, so a failure is raised as an exception instead of
        // being returned.
        if (!result.success()) {
        	throw new MongoSodaException(result.getFailureReason());
        }
        appendNewline(2);
        // The value is treated as a JSON array so that json_table can iterate over its elements.
        sql.append(" as json(array)),");
        appendNewline(2);
        // The path '$[*]' gives one row per array element, and each whole element becomes the data
        // column.
        sql.append("'$[*]' columns(data json path '$'))");
        appendNewline(1);
        // Closes the sub-query by hand instead of calling appendEndQuery, so prevHasId keeps its
        // earlier value.
        sql.append(")");
    }

    /**
     * Sets the output collection
     * @param stage the $out stage
     * @throws MongoSodaException when the database differs from the current one, a transaction is active or no collection is given
     */
    public void setOutputCollection(MongoStageOut stage) throws MongoSodaException {
        // The target must live in the current account, outside a transaction, and must name a
        // collection; each check throws its own message.
        String db = stage.getDatabase();
        if (db != null && !db.equals(handler.getAccountName())) {
            throw new MongoSodaException(MongoMessage.PSH_BAD_OUT2.get(handler.getAccountName()));
        } else if (cmd.getMongoContext().isInTransaction()) {
            throw new MongoSodaException(MongoMessage.PSH_BAD_OUT3.get());
        }
        this.outputCollection = stage.getCollection();
        if (outputCollection == null) {
            throw new MongoSodaException(MongoMessage.PSH_BAD_OUT4.get());
        }
        // Kept for addIdentifiers, which puts it on the sub-query that assigns _id values.
        this.outHint = stage.getHint();

        // Builds the name from "_TMP_" and the hex form of random bytes, so separate $out runs
        // write to different tables.
        temporaryOutputCollection = "_TMP_" + ByteArray.rawToHex(HASHER.get().getRandom());
        // The insert clause goes straight into the buffer; for the statement to read as SQL it has
        // to come before the WITH text that the source call writes.
        sql.append("insert into ");
        	appendId(temporaryOutputCollection);
        sql.append(" (");
        // The key column is filled from json_value of _id only on versions where
        // isNotMaterializedColumn holds; the other columns are listed in every case.
        if (isNotMaterializedColumn(handler)) {
			appendId(MongoSodaHandler.DEFAULT_KEY_COLUMN);	sql.append(", ");
		}
		appendId(MongoSodaHandler.DEFAULT_CONTENT_COLUMN);		sql.append(", ");
		appendId(MongoSodaHandler.DEFAULT_CREATED_COLUMN);		sql.append(", ");
		appendId(MongoSodaHandler.DEFAULT_MODIFIED_COLUMN);		sql.append(", ");
		appendId(MongoSodaHandler.DEFAULT_VERSION_COLUMN);
		sql.append(")\n");
    }

    /**
     * The prepare hook creates the temporary collection, the success hook moves its table under
     * the output name, and the error hook drops it.
     */
    private void addOutputCollectionHandlers(MongoStageSQL stage) {
        stage.setOnPrepare(new MongoStageSQL.ExecutionHook() {
            @Override
            public void execute(MongoStageSQL stage) throws MongoSodaException {
                MongoSodaHandler handler = stage.getHandler();
                // The temporary collection is created first so that the insert built in
                // setOutputCollection has a table to write into.
                handler.setCollection(temporaryOutputCollection, "$sql");
                handler.createCollection(temporaryOutputCollection, null);
            }
        });
        stage.setOnSuccess(new MongoStageSQL.ExecutionHook() {
            @Override
            public void execute(MongoStageSQL stage) throws MongoSodaException {
                MongoSodaHandler handler = stage.getHandler();
                // Any existing output collection is dropped and created again, so the output ends
                // up holding only this pipeline's result.
                if (handler.setCollection(outputCollection, "$sql")) {
                    handler.dropCollection(outputCollection);
                }
                handler.createCollection(outputCollection, null);
                // The table name is read after createCollection, so it is the table of the freshly
                // created, empty output collection.
                String targetTableName = handler.getDbObjectName();
                Connection con = handler.getConnection();
                // Three renames swap two tables through a spare name. For example, output T and
                // temp X become: T to X_, then X to T, then X_ to X. T now holds the inserted rows
                // and X holds the empty table.
                renameTable(targetTableName, temporaryOutputCollection + "_", con);
                renameTable(temporaryOutputCollection, targetTableName, con);
                renameTable(temporaryOutputCollection + "_", temporaryOutputCollection, con);
                // Dropping the temporary collection now removes the empty table that was created
                // for the output collection.
                handler.setCollection(temporaryOutputCollection, "$sql");
                handler.dropCollection(temporaryOutputCollection);
            }

            // Writes "rename" followed by both quoted names; a first name that fails identifier
            // validation raises before any SQL runs.
            private void renameTable(String t1, String t2, Connection con) throws MongoSodaException {
                StringBuilder builder = new StringBuilder();
                builder.append("rename ");
                AddStageResult result = appendId(t1, builder);
                if (!result.success()) {
                    throw new MongoSodaException(result.reason);
                }
                builder.append(" to ");
                result = appendId(t2, builder);
                try {
                    Statement stmt = con.createStatement();
                    stmt.execute(builder.toString());
                    stmt.close();
                } catch (SQLException e) {
                    throw new MongoSodaException(e);
                }
            }
        });
        // On failure only the temporary collection is dropped, and any existing output collection
        // is left alone.
        stage.setOnError(new MongoStageSQL.ExecutionHook() {
            @Override
            public void execute(MongoStageSQL stage) throws MongoSodaException {
                MongoSodaHandler handler = stage.getHandler();
                handler.setCollection(temporaryOutputCollection, "$sql");
                handler.dropCollection(temporaryOutputCollection);
            }
        });
    }

    /**
     * Adds a stage; when it cannot be translated, the SQL text and bind values are reset to their previous state.
     *
     * @param stage the stage to add
     * @return see {@link AddStageResult}
     * @throws MongoSodaException
     */
    public AddStageResult addStage(PipelineStage stage) throws MongoSodaException {
        // Records the buffer length, sub-query count and bind list size so that a failed stage can
        // be cut back to exactly this point.
        int position = sql.length();
        int queryCount = this.queryCount;
        int bindValues = this.bindValues.size();
        AddStageResult result = addStageInternal(stage);
        if (!result.success()) {
            sql.setLength(position);
            this.queryCount = queryCount;
            // Removes only the binders the failed stage added, taking them from the end of the
            // list.
            while (this.bindValues.size() > bindValues) {
                this.bindValues.remove(this.bindValues.size() - 1);
            }
        }
        return result;
    }

    /**
     * Adds a sub-query that sets '$._id' on every document from the previous sub-query, using
     * outHint as its hint.
     */
    private void addIdentifiers() throws MongoSodaException {
    	appendBeginQuery();										appendNewline(1);
    	sql.append("select ");									appendHint(this.outHint);
    	sql.append("json_transform(");							appendId(JSON_COLUMN_NAME);
    	sql.append(", set '$._id' = ");  						appendNewline(2);
    	sql.append("json_scalar(");								appendNewline(3);
    	// The outer ltrim strips leading blanks that to_char leaves on the hex text.
    	sql.append("ltrim(");									appendNewline(4); // 8 hex digits of epoch seconds
    	sql.append("to_char(");									appendNewline(5);
    	sql.append("mod(");										appendNewline(6);
    	sql.append("floor(");									appendNewline(7);
    	sql.append("(");
    		sql.append("to_date(to_char(sys_extract_utc(systimestamp), 'YYYY-MM-DD\"T\"HH24:MI:SS'),'YYYY-MM-DD\"T\"HH24:MI:SS') - to_date('1970-01-01','YYYY-MM-DD')");// force millis to zero
    		sql.append(")");
    	sql.append("*24*60*60");								appendNewline(6);
    	sql.append(")");
    	// Taking the seconds modulo 2^32 keeps the count within the eight 'x' digits of the
    	// format.
    	sql.append(",power(2,32)");								appendNewline(5);
    	sql.append(")");
    	sql.append(",'xxxxxxxx'");								appendNewline(4);
    	sql.append(")");
    	sql.append(",' '");										appendNewline(3);
    	sql.append(") || ");									appendNewline(3);
    	sql.append("lower(");									appendNewline(4);
    	// rawtohex of a sys_guid gives 32 hex characters. The slices from 27 to the end, 13 for 4
    	// and 7 for 6 give 6+4+6 = 16 characters, which follow the 8 time digits.
    	sql.append("substr(rawtohex(sys_guid()),32-5) ||");		appendNewline(4);
    	sql.append("substr(rawtohex(sys_guid()),13,4) ||");		appendNewline(4);
    	sql.append("substr(rawtohex(sys_guid()),7,6)");			appendNewline(3);
    	sql.append(")");										appendNewline(2);
    	// "ignore on existing" leaves documents that already have an _id unchanged, so only
    	// missing ids are generated.
    	sql.append(" as id) ignore on existing");				appendNewline(1);
    	sql.append("type(strict))");
    	appendFromClause(1);
    	appendEndQuery(true);
    }

    private AddStageResult success() {
        return SUCCESS;
    }

    private AddStageResult failure(String reason) {
        return new AddStageResult(false, reason);
    }

    /**
     * Each stage type goes to its own method; $lookup is translated only under a $preview hint,
     * and any type not handled ends in a failure naming it.
     */
    private AddStageResult addStageInternal(PipelineStage stage) throws MongoSodaException {
        PipelineStage.StageType type = stage.getStageType();
        switch(stage.getStageType()) {
            case COUNT:
                return addStageCount((MongoStageCount)stage);
            case LIMIT:
                return addStageLimit((MongoStageLimit)stage);
            case GROUP:
                return addStageGroup((MongoStageGroup)stage);
            case SKIP:
                return addStageSkip((MongoStageSkip) stage);
            case MATCH:
                return addStageMatch((MongoStageMatch)stage);
            case SORT:
                return addStageSort((MongoStageSort)stage);
            case PROJECT:
            case ADD_FIELDS:
            case UNSET:
                return addStageProject((MongoStageProject)stage);
            case LOOKUP:
                if (isPreview(stage.getHint()) || isPreview(cmd.getHint())) {
                    return addStageLookup((MongoStageLookup)stage);
                }
                // Without the preview hint, control falls through to the unsupported-stage failure
                // below.
                break;
            case REPLACE_ROOT:
                return addStageReplaceRoot((MongoStageReplaceRoot)stage);
            case UNWIND:
                return addStageUnwind((MongoStageUnwind) stage);
        }
        return failure(MongoMessage.PSH_STAGE_NOT_SUPPORT.get(type.getName()));
    }

    /**
     * True only when the hint is a document whose "$preview" entry is numeric; hints of any other
     * shape are ignored.
     */
    private boolean isPreview(BsonValue hint) {
        if (hint != null && hint.isDocument()) {
            BsonValue preview = hint.asDocument().get("$preview");
            return (preview != null) && preview.isNumber();
        }
        return false;
    }

    /**
     * Emits a single-row sub-query holding an object whose key is the bound field name and whose
     * value is count(*).
     */
    private AddStageResult addStageCount(MongoStageCount stage) throws MongoSodaException {
        appendBeginQuery();
        sql.append("select ");
        appendHint(stage.getHint());
        sql.append("json { ");
        // The field name is bound as a string instead of being written into the SQL text.
        appendStringBindVariable(stage.getField());
        sql.append(" value count(*) ");
        sql.append("}");
        sql.append(" ");
        // An indent of -1 keeps the FROM clause on the same line.
        appendFromClause(-1);
        // The HAVING clause makes empty input give no row at all instead of a row with a count of
        // 0.
        sql.append(" having count(*) > 0");
        appendEndQuery(false);
        return success();
    }

    /**
     * The handler turns the BSON hint into optimizer hint text; null means no hint comment is
     * written.
     */
    private void appendHint(BsonValue hint) throws MongoSodaException {
        String hintStr = handler.getOracleHint(hint);
        if (hintStr == null) {
            return;
        }

        sql.append(" /*+ ").append(hintStr).append(" */ ");
    }

    /**
     * The limit number is written into the text as a literal, so it adds no bind value.
     */
    private AddStageResult addStageLimit(MongoStageLimit stage) throws MongoSodaException {
        appendBeginQuery();
        appendSelectFrom(1, stage.getHint());
        long limit = stage.getLimit();
        sql.append(" fetch first " + Long.toString(limit) + " rows only");
        appendEndQuery(true);
        return success();
    }

    /**
     * Skips rows with an OFFSET clause on a select of the previous sub-query.
     */
    private AddStageResult addStageSkip(MongoStageSkip stage) throws MongoSodaException {
        appendBeginQuery();
        appendSelectFrom(1, stage.getHint());
        long skip = stage.getSkip();
        sql.append(" offset " + Long.toString(skip) + " rows");
        appendEndQuery(true);
        return success();
    }

    /**
     * Turns the sort spec into a filter document holding only ordering, so appendWhereAndOrderBy
     * emits the ORDER BY.
     */
    private AddStageResult addStageSort(MongoStageSort stage) throws BsonInvalidOperationException, MongoSodaException {
        appendBeginQuery();
        appendSelectFrom(1, stage.getHint());
        BsonValue sortSpec = stage.getSortSpec();
        BsonDocument filter = MongoCmdDml.combineFilterSort(null, (BsonDocument)sortSpec, null, true);
        appendWhereAndOrderBy(filter, 1);
        appendEndQuery(true);
        return success();
    }

    /**
     * The filter is rewritten first, with _id rewrites depending on doIdRewrites and on whether
     * the collection is based on a duality view.
     */
    private AddStageResult addStageMatch(MongoStageMatch stage) throws MongoSodaException {
        appendBeginQuery();
        appendSelectFrom(1, stage.getHint());

        BsonDocument bFilter = MongoSodaFilter.rewrite(stage.getFilter(), doIdRewrites(handler), handler.isCollectionDualityViewBased());
        appendWhereAndOrderBy(bFilter, 1);
        appendEndQuery(true);
        return success();
    }

    /**
     * Whether _id values of a filter get rewritten: only when the previous sub-query relays the key column
     * and the collection exists with VARCHAR2 keys assigned from embedded ObjectIds.
     *
     * @param handler
     * @return true when _id rewrites apply
     * @throws MongoSodaException
     */
	private boolean	doIdRewrites(MongoSodaHandler handler)
		throws MongoSodaException {
	// prevHasId still describes the previous sub-query here, because this sub-query's
	// appendEndQuery has not run yet.
	return handler.isCollectionExists()
			&& prevHasId
    		&& "VARCHAR2".equals(handler.getKeyColumnType())
    		&& "EMBEDDED_OID".equals(handler.getKeyAssignmentMethod());
	}

    /**
     * Builds two sub-queries: the first computes KEY and one ACCi column per accumulator that
     * needs input, and the second groups them into one object per key.
     */
    private AddStageResult addStageGroup(MongoStageGroup stage) throws MongoSodaException {
        MongoExpression key = stage.getKeyExpression();
        MongoExpression[] expressions = stage.getExpressions();
        String[] fields = stage.getFields();
        MongoAccumulator[] accumulators = stage.getAccumulators();

        // first sub-query evaluates the key and the accumulator expressions
        if (queryCount == 0) {
            sql.append("with \n");
        } else {
            sql.append(", \n");
        }
        // The header is written here rather than through appendBeginQuery because the column list
        // depends on the accumulators. For example, [$sum, $count, $max] gives columns KEY, ACC0
        // and ACC2.
        sql.append('"').append(WITHPREFIX).append(++queryCount).append("\" (");
        	appendId("KEY");
        	for (int i = 0; i < accumulators.length; i++) {
        		if (accumulators[i] != MongoAccumulator.$count) {
        			sql.append(", ");
        			sql.append("\"ACC").append(i).append("\"");
        		}
        	}
        sql.append(") as (");	appendNewline(1);
        sql.append("select");	appendHint(stage.getHint());		appendNewline(2);
        sql.append("coalesce(");appendNewline(3);
        // coalesce with json('null') makes documents whose key expression is missing form a single
        // null-key group.
        AddStageResult result1 = appendExpression(key, 3, false);
        sql.append(",");        appendNewline(3);
        sql.append("json('null')"); appendNewline(2);
        sql.append(") as \"KEY\"");                  // key value defaulted to json null when key expr is missing
        // Returning after partial text is fine, because addStage cuts the buffer back on failure.
        if (!result1.success()) {
            return result1;
        }

        for (int i = 0; i < fields.length; i++) {
            // $count is skipped, since count(1) needs no input column; the index i still names the
            // column, so the numbers match appendAccumulator.
            if (accumulators[i] != MongoAccumulator.$count) {
	          sql.append(", ");	appendNewline(2);
	          result1 = appendExpression(expressions[i], 3, false);
	          if (!result1.success()) {
	              return result1;
	          }
	          sql.append(" as ").append("ACC").append(i);
        }
        }
        appendFromClause(1);
        appendEndQuery(true);

        appendBeginQuery();
        	appendNewline(1);
        sql.append("select ");	appendHint(stage.getHint());
        sql.append("json {");	appendNewline(2);
        // All rows in a group share one key, so any_value simply picks it as the _id.
        sql.append("'_id' : any_value(\"KEY\")");
        for (int i = 0; i < fields.length; i++) {
        sql.append(", ");		appendNewline(2);
        	  // Output field names are bound as strings, one binder each, in field order.
        	  appendStringBindVariable(fields[i]);
            sql.append(" value ");
            result1 = appendAccumulator(accumulators[i], i);
            if (!result1.success()) {
                return result1;
            }
        }
        appendNewline(1);
        sql.append("}");
        appendFromClause(1);				appendNewline(1);
        // Groups on the key extracted as a comparable SQL value; "error on error" raises an error
        // instead of quietly turning bad keys into nulls.
        sql.append("group by json_value(\"KEY\", '$' returning any ora_rawcompare error on error)");
        appendEndQuery(true);
        return success();
    }

    /**
     * Maps an accumulator to an SQL aggregate over column ACCi; accumulators not listed here
     * return a failure instead of throwing.
     */
    private AddStageResult appendAccumulator(MongoAccumulator acc, int column) throws MongoSodaException {
        switch(acc) {
            case $count:
                sql.append("count(1)");
                break;
            case $sum:
                sql.append("sum(");
                // Non-numeric values count as 0 for $sum. For example, inputs 3, "a" and null give
                // 3 + 0 + 0 = 3.
                appendZeroWhenNotNumber(column);
                sql.append(")");
                break;
            case $avg:
                sql.append("avg(");
                // Non-numbers become SQL null, which avg skips. For example, inputs 3, "a" and 5
                // average to (3+5)/2 = 4.
                appendNullWhenNotNumber(column);
                sql.append(")");
                break;
            case $max:
                sql.append("max(");
                // JSON nulls become SQL nulls so that max and min ignore them.
                appendJsonNullToSqlNull(column);
                sql.append(")");
                break;
            case $min:
                sql.append("min(");
                appendJsonNullToSqlNull(column);
                sql.append(")");
                break;
            default:
                return failure(MongoMessage.PSH_ACCUM_NOT_SUPPORT2.get(acc.toString()));
        }
        return success();
    }

    private void appendJsonNullToSqlNull(int column) {
        sql.append("case when json_value(\"ACC").append(column).append("\",'$.type()') != 'null' then \"ACC").append(column).append("\" else null end");
    }

    private void appendNullWhenNotNumber(int column) {
        sql.append("case when json_value(\"ACC").append(column).append("\",'$.type()') in ('number','double','float') then \"ACC").append(column).append("\" else null end");
    }

    private void appendZeroWhenNotNumber(int column) {
        sql.append("case when json_value(\"ACC").append(column).append("\",'$.type()') in ('number','double','float') then \"ACC").append(column).append("\" else json_scalar(0) end");
    }

    /**
     * Renders an expression as one SQL value. Null and boolean literals are inlined, other
     * literals are bound, a plain path becomes json_query, and anything else becomes
     * json_transform assigning the result to '$'.
     */
    private AddStageResult appendExpression(MongoExpression expr, int indent, boolean isDocumentsExpr) throws MongoSodaException {
        AddStageResult result = success();
        switch(expr.getExpressionType()) {
            case LITERAL:
                MongoLiteralOp op = (MongoLiteralOp)expr;
                BsonValue value = op.getValue();
                if (value.isNull()) {
                    sql.append("json('null')");
                } else if (value.isBoolean()){
                    BsonBoolean bool = (BsonBoolean)value;
                    if (bool.getValue()) {
                        sql.append("json('true')");
                    } else {
                        sql.append("json('false')");
                    }
                } else {
                    // Numbers, strings, documents and other such values go through a ? bind, so
                    // the value never appears in the SQL text.
                    appendBindVariable(value);
                }
                break;
            case PATH_EXPR:
                sql.append("json_query(");
                	appendId(JSON_COLUMN_NAME);
                sql.append(", '");

                MongoPathExpr pathExpr = (MongoPathExpr)expr;

                // Resets the translator so that its bind list and temp counter start fresh for
                // this path.
                expressionTranslator.init(1);
                // A null context means only ROOT and CURRENT resolve, both as '$'; any other $$
                // variable throws from translatePathExpr.
                expressionTranslator.translatePathExpr(pathExpr, null);
                sql.append("'");
                // "null on empty" gives SQL null for a missing path, which addStageGroup's
                // coalesce then turns into JSON null.
                sql.append(" error on error null on empty)");
                break;
            default:
                appendNewline(indent);
                sql.append("json_transform(");
                	appendNewline(indent + 1);
	                // Documents input has no DATA column, so the transform starts from an empty
	                // object.
	                if (isDocumentsExpr){
	                    sql.append("json{}");
	                }
	                else {
	                    appendId(JSON_COLUMN_NAME);
	                }
                sql.append(",");		appendNewline(indent + 1);
                expressionTranslator.init(indent + 1);
                // Called with no target path, so the assignment goes to '$' and the transform's
                // result is the expression value itself.
                result = appendJsonTransformSet(expr, true);
                // Must come after the translation, because only then does the translator's list
                // hold every $bN literal it referenced.
                appendPassingClause(expressionTranslator.getBindValues(), indent + 1);
                                        	appendNewline(indent + 1);
                sql.append("type(strict)");
                                        	appendNewline(indent);
                sql.append(")");
                break;
        }
        return result;
    }

    /**
     * Gives the type name used in treat(? as json(...)) for each JSON value type; TRUE and FALSE
     * both map to boolean, and other types give null.
     */
    private String getVariableType(OracleJsonValue bind) {
        switch(bind.getOracleJsonType()){
            case STRING:
                return "scalar string";
            case DECIMAL:
                return "scalar number";
            case TIMESTAMP:
                return "scalar timestamp";
            case TIMESTAMPTZ:
                return "scalar timestamp with time zone";
            case DATE:
                return "scalar date";
            case BINARY:
                return "scalar binary";
            case INTERVALYM:
                return "scalar interval year to month";
            case INTERVALDS:
                return "scalar interval day to second";
            case FLOAT:
                return "scalar binary_float";
            case NULL:
                return "scalar null";
            case TRUE:
                return "scalar boolean";
            case FALSE:
                return "scalar boolean";
            case DOUBLE:
                return "scalar binary_double";
            case OBJECT:
                return "object";
            case ARRAY:
                return "array";
        }
        return null;
    }

    /**
     * Converts the value to OSON when the SQL is built, and the binder later passes that object
     * with the JSON type code.
     */
    private void appendBindVariable(BsonValue value) throws MongoSodaException {
        OracleJsonValue bind = convertBsonValueToOsonValue(value);
        // Only on versions where isTreatAvailable holds is the placeholder wrapped in treat with
        // an explicit JSON type.
        if (isTreatAvailable(handler)) {
            String type = getVariableType(bind);
            sql.append("treat(? as json(").append(type).append("))");
        }
        else {
            sql.append("?");
        }
        // The binder fills the next parameter and returns its index. For example, called with 4,
        // it sets parameter 5 and returns 5.
        bindValues.add(new StatementBinder() {
            @Override
            public int bind(PreparedStatement stmt, int index) throws SQLException {
                // 2016 is the JDBC type code for JSON
                stmt.setObject(++index, bind, 2016);
                return index;
            }
        });
    }

    /**
     * Binds a plain string with no JSON type, used for field names written as object keys.
     */
    private void appendStringBindVariable(String value) throws MongoSodaException {
        sql.append("?");
        bindValues.add(new StatementBinder() {
            @Override
            public int bind(PreparedStatement stmt, int index) throws SQLException {
                stmt.setString(++index, value);
                return index;
            }
        });
    }

    /**
     * Expands the array at the given path into one row per element. With includeArrayIndex set, a
     * second sub-query writes the element position into the named field.
     */
    private AddStageResult addStageUnwind(MongoStageUnwind stage) throws MongoSodaException {
        String[] path = stage.getPath();
        String includeArrayIndex = stage.getIncludeArrayIndex();

        if (includeArrayIndex != null && !includeArrayIndex.isEmpty()) {
            // The position is carried as a second column so that the follow-up sub-query can read
            // it.
            appendBeginQuery(JSON_COLUMN_NAME, "POSITION");
            appendNewline(1);
            sql.append("select jt.");
            	appendId(JSON_COLUMN_NAME);
                sql.append(", jt.position-1"); // ensure that sequence starts from zero
        }
        else {
            appendBeginQuery();
            appendNewline(1);
            sql.append("select jt.");
                appendId(JSON_COLUMN_NAME);
        }
        appendFromClause(1);
        // json_expand_array reads q.DATA, the previous sub-query's document, at the quoted path
        // with [*] appended, for example '$."a"."b"[*]'.
        sql.append(", json_expand_array(");
            sql.append(SUBQUERY_ALIAS).append(".");
            appendId(JSON_COLUMN_NAME);
            sql.append(", '");		appendPathInLiteral(path);
            sql.append("[*]'");
                // These clauses keep documents whose array is missing, empty or null instead of
                // dropping them.
                if (stage.getPreserveNullAndEmptyArrays()) {
            sql.append(" ignore on missing ignore on empty null on null");
                }
            sql.append(" columns(");
                appendId(JSON_COLUMN_NAME);
                sql.append(" json path '$'");
                if (includeArrayIndex != null && !includeArrayIndex.isEmpty()) {
            sql.append(", position for ordinality");
                }
            sql.append(")");
        sql.append(") jt");
        appendEndQuery(true);

        if (includeArrayIndex != null && !includeArrayIndex.isEmpty()) {
            appendBeginQuery();
            	appendNewline(1);
            sql.append("select json_transform(");
	            appendId(JSON_COLUMN_NAME);
	            sql.append(", set '$.");
                // The index field name is placed raw in a SQL string literal, so
                // escapeSqlStringLiteral doubles quotes and rejects non-ASCII names by throwing.
                sql.append(escapeSqlStringLiteral(includeArrayIndex)).append("' = ");
                appendId("POSITION");
            sql.append(")");
            appendFromClause(1);
            appendEndQuery(true);
        }

        return success();
    }


    /**
     * The document is replaced by the value of the expression, because appendExpression assigns
     * the result to the root '$'.
     */
    private AddStageResult addStageReplaceRoot(MongoStageReplaceRoot stage) throws MongoSodaException {
        appendBeginQuery();
        appendNewline(1);
        sql.append("select ");
        appendHint(stage.getHint());
        AddStageResult result = appendExpression(stage.getExpression(), 1, false);
        appendFromClause(1);
        appendEndQuery(true);
        return result;
    }

    /**
     * Writes the foreign collection's source and inner pipeline as extra sub-queries, then one
     * outer sub-query that reads the left side and assigns the matching foreign documents as an
     * array under the 'as' path.
     */
    private AddStageResult addStageLookup(MongoStageLookup stage) throws MongoSodaException {
        // Remembers the left side's sub-query number, because the inner pipeline's sub-queries are
        // written after it and would otherwise be the ones the outer FROM reads.
        int lhs = queryCount;
        String from = stage.getFrom();
        // The handler is switched to the foreign collection for the inner stages, so this name is
        // needed to switch it back.
        String lhsCollection = handler.getCollection();

        // Inner pipeline
        selectFromCollection(from, stage.getHint());
        // Each inner stage goes through addStage, so a failing one is rolled back; returning its
        // failure also makes the outer addStage roll back the whole lookup.
        for (PipelineStage pipeline = stage.getPipeline(); pipeline != null; pipeline = pipeline.getPreceding()) {
            AddStageResult result = addStage(pipeline);
            if (!result.success()) {
                return result;
            }
        }

        // Back to outer pipeline
        handler.setCollection(lhsCollection, null);
        // The last inner sub-query is the joined side, and the correlated sub-select below reads
        // from it under the alias f.
        int rhs = queryCount;
        appendBeginQuery();											appendNewline(1);
        sql.append("select ");										appendHint(stage.getHint());
	        sql.append("json_transform(").append(SUBQUERY_ALIAS).append(".");
        		appendId(JSON_COLUMN_NAME);							sql.append(",");	appendNewline(2);
        	sql.append("assign ");
            appendPathAsLiteral(stage.getAs());					sql.append(" = json [");	appendNewline(3);
            sql.append("select ");		appendHint(stage.getJoinHint());
            sql.append("f.");			appendId(JSON_COLUMN_NAME);	    appendNewline(3);
               sql.append("from ");	    appendQueryNameAsId(rhs);   sql.append(" f ");
       appendNewline(3);
       String foreignField[] = stage.getForeignField();
       String localField[] = stage.getLocalField();
       // Without localField there is no WHERE clause, so every document of the inner pipeline is
       // attached to every outer document.
       if (localField != null) {
           sql.append("where ");                                	appendNewline(4);
               sql.append("json_exists(f.");
               	appendId(JSON_COLUMN_NAME);						sql.append(", ");
               // Matches when any value at the foreign path equals any element of $x, the local
               // values wrapped into an array.
               sql.append("'");		appendPathInLiteral(foreignField); sql.append("?(@ == $x[*])'");
               sql.append(" passing "
                	+ "json_query(q.");
                	appendId(JSON_COLUMN_NAME);					sql.append(", ");
                	appendPathAsLiteral(localField);            sql.append(" with array wrapper) as ");
                	appendId("x");							    sql.append(" type(strict))");
       }
       appendNewline(2);
       sql.append("]");										appendNewline(2);
       sql.append("type(strict)");							appendNewline(1);
       // The FROM clause names the left-side sub-query lhs rather than the newest one.
       sql.append(")");							appendFromClause(1, lhs);
       appendEndQuery(true);

       return success();
   }

    /**
     * Builds one json_transform per project-like stage: EXCLUDE emits remove operations, INCLUDE
     * emits assignments followed by a keep list, and SET only assigns.
     */
    private AddStageResult addStageProject(MongoStageProject stage) throws MongoSodaException {
        AddStageResult result = success();

        appendBeginQuery();
        appendNewline(1);
        sql.append("select ");
        appendHint(stage.getHint());
        sql.append("json_transform(");
        appendNewline(2);
        appendId(JSON_COLUMN_NAME);
        switch(stage.getMode()) {
            case EXCLUDE:
                // removeKey drops _id before the other exclusions are written.
                if (stage.removeKey()) {
                    sql.append(", ");
                    appendJsonTransformRemove("_id");
                }
                // The deque holds the current path while nested objects are walked, and one remove
                // operation is written per leaf.
                projectExclude(stage.getProjection(), new ArrayDeque<>(2));
                break;
            case INCLUDE:
            	// One translator init covers every field of the stage, so the $bN numbers keep
            	// running across fields and a single passing clause serves them all.
            	ArrayDeque<String> path = new ArrayDeque<>(2);
                expressionTranslator.init(2);
                result = projectIncludeExpressions(stage.getProjection(), path);
                if (!result.success()) {
                    return result;
                }
                path.clear();
                // Every leaf path goes into the keep list, computed ones included, so the values
                // assigned just before survive the keep.
                boolean firstKeep = projectIncludeKeep(stage.getProjection(), path, true);
                if (stage.removeKey()) {
                    sql.append(", ");
                    appendJsonTransformRemove("_id");
                } else {
                    // _id is kept unless it is excluded; firstKeep tells whether this entry has to
                    // open the keep clause itself.
                    addKeepPath(Collections.singleton("_id"), firstKeep);
                }
                // Binds the literals that every INCLUDE assignment referenced, in the same $bN
                // order.
                appendPassingClause(expressionTranslator.getBindValues(), 2);
                break;
            case SET:
                expressionTranslator.init(2);
                path = new ArrayDeque<>(2);
                result = projectSetExpressions(stage.getProjection(), path);
                if (!result.success()) {
                    return result;
                }
                appendPassingClause(expressionTranslator.getBindValues(), 2);
                break;
        }
        appendNewline(2);
        sql.append("type(strict)");
        appendNewline(1);
        sql.append(")");
        appendFromClause(1);
        appendEndQuery(true);

        return result;
    }

    /**
     * Walks the projection depth first and writes one keep path per leaf; it returns false once
     * any path has been written, which appears in the text as "keep" followed by the paths.
     */
    private boolean projectIncludeKeep(MongoObjectExpr projection, ArrayDeque<String> path, boolean isFirst) {
        for(String key : projection.getKeys()) {
            path.addLast(key);
            MongoExpression expr = projection.getExpression(key);
            if (expr.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
                // The recursive call runs first, so the walk never stops early, and its result
                // combined with isFirst stays false after any write.
                isFirst = projectIncludeKeep((MongoObjectExpr)expr, path, isFirst) && isFirst;
            } else {
                isFirst = addKeepPath(path, isFirst);
            }
            path.removeLast();
        }
        return isFirst;
    }

    /**
     * The first path opens the clause with ", keep" and later paths only add ", path". The return
     * value is the updated isFirst.
     */
    private boolean addKeepPath(Collection<String> path, boolean isFirst) {
        if (isFirst) {
            sql.append(",");
                appendNewline(2);
                sql.append("keep ");
                    appendNewline(3);
                    appendPathAsLiteral(path);
            isFirst = false;
        } else {
            sql.append(",");
                appendNewline(3);
                appendPathAsLiteral(path);
        }
        return isFirst;
    }

    /**
     * Assigns every leaf that is not a plain boolean inclusion flag; $literal booleans count as
     * computed values and are assigned.
     */
    private AddStageResult projectIncludeExpressions(MongoObjectExpr projection, ArrayDeque<String> path) {
        for(String key : projection.getKeys()) {
            path.addLast(key);
            MongoExpression expr = projection.getExpression(key);
            // A boolean that is not $literal only marks inclusion, so it is handled by the keep
            // list and not assigned here.
            if (expr.getExpressionType() != MongoExpression.ExpressionType.LITERAL || !((MongoLiteralOp)expr).getValue().isBoolean() || ((MongoLiteralOp)expr).isDollarLiteral()) {
                if (expr.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
                    // Scan into nested object for more expressions
                    AddStageResult result = projectIncludeExpressions((MongoObjectExpr)expr, path);
                    if (!result.success()) {
                        return result;
                    }
                } else {
                    sql.append(",");
                        appendNewline(2);
                    AddStageResult result = appendJsonTransformSet(expr, true, path);
                    if (!result.success()) {
                        return result;
                    }
                }
            }
            path.removeLast();
        }

        return success();
    }

    /**
     * Assigns every leaf of an $addFields-style projection, nested ones at their full dotted path.
     */
    private AddStageResult projectSetExpressions(MongoObjectExpr projection, ArrayDeque<String> path) throws MongoSodaException {
        Set<String> keys = projection.getKeys();
        // An empty object at any level, the top or a nested one, is rejected with an exception.
        if (keys.size() == 0) {
            throw MongoCmd.buildException(MongoMessage.RR_EMPTY_PROJECT);
        }
        for(String key : keys) {
            path.addLast(key);
            MongoExpression expr = projection.getExpression(key);
            if (expr.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
                // A failure in the nested call is returned to the caller.
                AddStageResult result = projectSetExpressions((MongoObjectExpr)expr, path);
                if (!result.success()) {
                    return result;
                }
            } else {
                sql.append(",");
                    appendNewline(2);
                AddStageResult result = appendJsonTransformSet(expr, true, path);
                if (!result.success()) {
                    return result;
                }
            }
            path.removeLast();
        }
        return success();
    }

    /**
     * Writes one remove operation for each literal leaf at its full path.
     */
    private void projectExclude(MongoObjectExpr projection, ArrayDeque<String> path) {
        for(String key : projection.getKeys()) {
            path.addLast(key);
            MongoExpression expr = projection.getExpression(key);
            if (expr.getExpressionType() == MongoExpression.ExpressionType.LITERAL) {
                sql.append(", ");
                    appendNewline(2);
                appendJsonTransformRemove(path);
            } else {
                // An exclusion projection may only hold literals and nested objects; anything else
                // is a precondition violation.
                if (expr.getExpressionType() != MongoExpression.ExpressionType.OBJ_EXPR) {
                    throw new IllegalStateException();
                }
                projectExclude((MongoObjectExpr)expr, path);
            }
            path.removeLast();
        }
    }

    /**
     * A simple expression becomes one assignment with its path text inline. A non-simple one first
     * writes the translator's own operations, and the assignment then reads '$tmp'.
     */
    private AddStageResult appendJsonTransformSet(MongoExpression rhs, boolean assign, String... lhs) {
        AddStageResult result = success();
        if (isSimpleExpression(rhs)) {
            sql.append(assign ? "assign " : "set ");
            	appendPathAsLiteral(lhs);
            	sql.append(" = PATH '");
            result = expressionTranslator.translateExpr(rhs);
            sql.append("'");
        } else {
            result = expressionTranslator.translateExpr(rhs);
            sql.append(",");
            	appendNewline(2);
            sql.append(assign ? "assign " : "set ");
            	appendPathAsLiteral(lhs);
            sql.append(" = PATH '$tmp'");
        }
        return result;
    }

    /**
     * Same as the varargs form, for a path held in a collection such as the projection's deque.
     */
    private AddStageResult appendJsonTransformSet(MongoExpression rhs, boolean assign, Collection<String> lhs) {
        AddStageResult result = success();
        if (isSimpleExpression(rhs)) {
            sql.append(assign ? "assign " : "set ");
            	appendPathAsLiteral(lhs);
            	sql.append(" = PATH '");
            result = expressionTranslator.translateExpr(rhs);
            sql.append("'");
        } else {
            result = expressionTranslator.translateExpr(rhs);
            sql.append(",");
            	appendNewline(2);
            sql.append(assign ? "assign " : "set ");
            	appendPathAsLiteral(lhs);
            sql.append(" = PATH '$tmp'");
        }
        return result;
    }

    /**
     * Writes a remove operation for a quoted path such as '$."a"."b"'.
     */
    private void appendJsonTransformRemove(Collection<String> path) {
        sql.append("remove ");
            appendPathAsLiteral(path);
    }

    private void appendJsonTransformRemove(String path) {
        sql.append("remove ");
            appendPathAsLiteral(path);
    }

    /**
     * Binds each literal the translator collected as "b1", "b2" and so on; the number is the
     * position plus one, matching the $bN names in translateLiteral.
     */
    private void appendPassingClause(List<BsonValue> exprBindValues, int indent) throws MongoSodaException {
        if (exprBindValues == null || exprBindValues.isEmpty()) {
            return;
        }

        appendNewline(indent);
        sql.append("passing ");
        for (int i = 0; i < exprBindValues.size(); i++) {
            if (i > 0) {
                sql.append(",");
                appendNewline(indent + 1);
            }
            appendBindVariable(exprBindValues.get(i));
            sql.append(" as \"b" + (i + 1) + "\"");
        }
    }

    private void appendEscapedChar(int cp){
      for(char c : Character.toChars(cp)){
        String hex = Integer.toHexString(c).toUpperCase();
        sql.append("\\u");
        for(int i = 0;i < 4 - hex.length();++i){
          sql.append('0');
        }
        sql.append(hex);
      }
    }

    private void appendQuotedPathIdentifier(String value) {
        sql.append('"');
        int cp;
        for (int i = 0; i < value.length(); i += Character.charCount(cp)) {
            cp = value.codePointAt(i);

            // The apostrophe is escaped as well, because the whole path sits inside a
            // single-quoted SQL literal.
            if (cp < 0x1f || cp == 0x22 || cp == 0x27 || cp == 0x5c || cp == 0x60 || cp > 0x7f) {
                appendEscapedChar(cp);
            }
            else {
                sql.appendCodePoint(cp);
            }
        }
        sql.append('"');
    }

    /**
     * Writes a complete path literal, for example the steps a and b become '$."a"."b"'; with no
     * steps it is just '$'.
     */
    private void appendPathAsLiteral(String... path) {
        sql.append("'");
            appendPathInLiteral(path);
        sql.append("'");
    }

    private void appendPathAsLiteral(Collection<String> path) {
        sql.append("'");
            appendPathInLiteral(path);
        sql.append("'");
    }

    private void appendPathInLiteral(String... path) {
        sql.append("$");
        for (String s : path) {
            sql.append(".");
                appendQuotedPathIdentifier(s);
        }
    }

    private void appendPathInLiteral(Collection<String> path) {
        sql.append("$");
        for (String s : path) {
            sql.append(".");
                appendQuotedPathIdentifier(s);
        }
    }

    /**
     * Returns the input itself when it has no quote; otherwise it copies the text, doubling each
     * quote. For example, a'b becomes a''b.
     */
    private String escapeSqlStringLiteral(String userInput) throws MongoSodaException {
        StringBuilder result = null;
        int cp;
        for(int i = 0; i < userInput.length(); i += Character.charCount(cp)) {
            cp = userInput.codePointAt(i);
            if (cp == '\'') {
                // double the single quote
                if (result == null) {
                    result = new StringBuilder(userInput.length() + 2);
                    result.append(userInput, 0, i);
                }
                result.appendCodePoint(cp);
            } else if (cp > 0x7f) {
                // Non-ASCII characters are refused outright rather than escaped, with a message
                // that includes the input.
                throw new MongoSodaException(MongoMessage.RR_NON_ASCII.get(userInput));
            }
            if (result != null) {
                result.appendCodePoint(cp);
            }
        }
        return result != null ? result.toString() : userInput;
    }

    /**
     * Identifiers are written between double quotes without escaping, so NUL and double quote are
     * the characters refused.
     */
    private AddStageResult validateSqlQuotedIdentifier(String input) {
        for(int i = 0; i < input.length(); i++) {
            int cp = input.codePointAt(i);
            if (cp == 0x0 || cp == '"') {
                return failure(MongoMessage.PSH_BAD_QUOT_ID.get());
            }
        }
        return success();
    }

    /**
     * True for major versions above 23, and for 23 with any minor version except 2. For example,
     * 23.4 gives true and 23.2 gives false.
     */
    public boolean isTreatAvailable(MongoSodaHandler handler) {
        int majorVersion = handler.getDbMajorVersion();
        int minorVersion = handler.getDbMinorVersion();
        return  majorVersion > 23
                || (majorVersion == 23 && minorVersion != 2);
    }

    /**
     * Exactly the opposite of isTreatAvailable: true below 23 and for 23.2. For example, 19 gives
     * true and 23.4 gives false.
     */
    public boolean isNotMaterializedColumn(MongoSodaHandler handler) {
        int majorVersion = handler.getDbMajorVersion();
        int minorVersion = handler.getDbMinorVersion();
        return majorVersion < 23 || (majorVersion == 23 && minorVersion == 2);
    }

    /**
     * Turns a filter document into a WHERE clause, ID filters and an ORDER BY on DATA. The tree's
     * own binder is added before the ID binders because its predicates come first in the text.
     */
    public SQLStageBuilder appendWhereAndOrderBy(BsonDocument bFilter, int indent) throws MongoSodaException {
        OracleDocument odoc = handler.bsonToOsonDocument(bFilter, null, false);
        try {
            // The tree is built from the OSON form of the filter, and its shape depends on the
            // collection's format flags.
            final AndORTree tree = AndORTree.createTree(odoc.getContentAs(JsonObject.class), handler.isCollectionJson23(), handler.isCollectionDualityViewBased());
            tree.generateJsonExists();
            if (tree.hasFilterSpec()) {
                appendNewline(indent);
                sql.append("where ");
                tree.appendFilterSpec(sql, false, JSON_COLUMN_NAME, (String)null, isTreatAvailable(handler));
            }
            // the tree binds the values of its filter spec
            bindValues.add(new StatementBinder() {
                @Override
                public int bind(PreparedStatement stmt, int index) throws SQLException {
                    return tree.bind(stmt, index, null);
                }
            });
            // Must come after the filter spec, because it continues that WHERE clause with "and"
            // or opens a new one.
            bindIdValues(tree, indent);

            if (tree.hasOrderBy()) {

                appendNewline(indent);
                sql.append("order by ");
                ArrayList<Predicate> orderByArray = tree.getOrderByArray();

                Predicate entry = null;
                entry = orderByArray.get(0);
                for (int i =0; i < orderByArray.size(); i ++){
                    entry = orderByArray.get(i);
                    if (i != 0){
                        sql.append(", ");
                    }

                    sql.append("JSON_VALUE(JSON_QUERY(");
                        appendId(JSON_COLUMN_NAME);

                        JsonQueryPath qpath = entry.getQueryPath();

                        // Sort paths with array steps are refused, since each key reduces to one
                        // value through [*].min() or [*].max().
                        if (qpath.hasArraySteps()) {
                            throw new MongoSodaException(MongoMessage.RR_ARRAY_STEP_SORT.get());
                        } else {
                            sql.append(", '");
                            qpath.toSingletonString(sql);
                            // For an ascending key the smallest array element is used, and for a
                            // descending key the largest. For example, a value of [3, 7] sorts as
                            // 3 ascending and as 7 descending.
                            if(entry.getValue().equals("1")){
                                sql.append("[*].min()");
                            }
                            else{
                                sql.append("[*].max()");
                            }
                            sql.append("')");
                            sql.append(", '$' returning any ora_rawcompare error on error)");
                        }

                    // A value of "1" gives ascending order with nulls first, and any other value
                    // gives descending order with nulls last.
                    if(entry.getValue().equals("1")){
                        sql.append(" asc");
                    }
                    else{
                        sql.append(" desc");
                    }
                    if(entry.getValue().equals("1")){
                        sql.append(" nulls first");
                    }
                    else{
                        sql.append(" nulls last");
                    }
                }
            }
            return this;
        } catch (QueryException e) {
            throw new MongoSodaException(e);
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        }
    }

    /**
     * Adds "ID in (?, ...)" with one string binder per key that the tree pulled from the filter;
     * with no keys nothing is written.
     */
    private void bindIdValues(final AndORTree tree, int indent) {
        if (!tree.hasKeys()) {
            return;
        }

        if (tree.hasFilterSpec()) {
            sql.append(" and ");
        } else {
            appendNewline(indent);
            sql.append("where ");
        }

        appendId(ID_COLUMN_NAME);    sql.append(" in (");
        boolean first = true;
        for (String key : tree.getKeys()) {
            if (!first) {
                sql.append(", ");
            }
            sql.append("?");
            first = false;
            bindValues.add(new StatementBinder() {
                @Override
                public int bind(PreparedStatement stmt, int index) throws SQLException {
                    stmt.setString(++index, key);
                    return index;
                }
            });
        }
        sql.append(")");
    }

    /**
     * Opens a sub-query whose only column is DATA, the shape most stages produce.
     */
    private void appendBeginQuery() {
        appendBeginQuery(JSON_COLUMN_NAME);
    }

    /**
     * Writes "with" before the first sub-query and a comma before later ones, then the new name
     * and columns. For example, the first call gives: with "Q1" ("DATA") as (.
     */
    private void appendBeginQuery(String... columns) {
        if (queryCount == 0) {
            sql.append("with \n");
        } else {
            sql.append(", \n");
        }
        sql.append('"').append(WITHPREFIX).append(++queryCount).append("\" (");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                sql.append(", ");
            }
            appendId(columns[i]);
        }
        sql.append(") as (");
    }

    private void appendEndQuery(boolean newline) {
        appendEndQuery(newline, false);
    }

    /**
     * Closes the sub-query and records whether it relays the ID column; every call except
     * selectFromCollection's passes false.
     */
    private void appendEndQuery(boolean newline, boolean hasId) {
        if (newline) {
            sql.append("\n");
        }
        sql.append(")");
        prevHasId = hasId;
    }

    /**
     * Selects DATA from the previous sub-query, ready for a trailing WHERE, ORDER BY, OFFSET or
     * FETCH clause.
     */
    private void appendSelectFrom(int indent, BsonValue hint) throws MongoSodaException {
        appendNewline(indent);
        sql.append("select ");
        appendHint(hint);
        appendId(JSON_COLUMN_NAME);
        appendFromClause(indent);
    }

    /**
     * Used after appendBeginQuery has raised queryCount, so queryCount - 1 is the previous
     * sub-query; inside "Q4" it reads from "Q3" q.
     */
    private void appendFromClause(int indent) {
        appendFromClause(indent, queryCount - 1);
    }

    /**
     * Indents of zero or less keep FROM on the current line.
     */
    private void appendFromClause(int indent, int query) {
        if (indent > 0) {
            appendNewline(indent);
        }
        sql.append("from ");
        appendQueryNameAsId(query);
        sql.append(" ").append(SUBQUERY_ALIAS);
    }

    private AddStageResult appendId(String identifier) {
        return appendId(identifier, sql);
    }

    /**
     * Validates first and appends nothing when the name is refused, returning the failure to the
     * caller.
     */
    private AddStageResult appendId(String identifier, StringBuilder builder) {
        AddStageResult result = validateSqlQuotedIdentifier(identifier);
        if (result.success()) {
            builder.append("\"").append(identifier).append("\"");
        }
        return result;
    }

    private void appendQueryNameAsId(int id) {
        sql.append("\"").append(WITHPREFIX).append(id).append("\"");
    }

    /**
     * Names the newest sub-query, which is the one the final select in build reads.
     */
    private void appendQueryNameAsId() {
        sql.append("\"").append(WITHPREFIX).append(queryCount).append("\"");
    }

    private void appendNewline(int indent) {
        sql.append("\n");
        for (int i =0; i < indent; i++) {
            sql.append(TAB);
        }
    }

    private boolean isSimpleExpression(MongoExpression expr) {
        return isSimpleExpression(expr, false);
    }

    /**
     * Returns false for operators that need json_transform operations and a temp variable of their
     * own; unless selfOnly is set, an expression is also non-simple when any descendant is. For
     * example, $add over "$a" and {$size: "$b"} is non-simple because of $size.
     */
    private boolean isSimpleExpression(MongoExpression expr, boolean selfOnly) {
        ExpressionType type = expr.getExpressionType();

        // Operators that need json_transform operations of their own are not simple
        if ((type == ExpressionType.ARRAY_OP && (
                expr.getOpType() == MongoArrayOp.FILTER ||
                        expr.getOpType() == MongoArrayOp.MAP ||
                        expr.getOpType() == MongoArrayOp.REV_ARRAY ||
                        expr.getOpType() == MongoArrayOp.IS_ARRAY ||
                        expr.getOpType() == MongoArrayOp.FIRST ||
                        expr.getOpType() == MongoArrayOp.LAST ||
                        expr.getOpType() == MongoArrayOp.SIZE ||
                        expr.getOpType() == MongoArrayOp.ZIP ||
                        expr.getOpType() == MongoArrayOp.REDUCE)) ||
                (type == ExpressionType.CONVERT_OP && expr.getOpType() == MongoConvertOp.IS_NUMBER) ||
                // $cmp operator
                (type == ExpressionType.COMP_OP && expr.getOpType() == MongoCompOp.OP_COMP) ||
                type == ExpressionType.SET_OP ||
                type == ExpressionType.COND_OP ||
                type == ExpressionType.MERGE_OBJ ||
                type == ExpressionType.SORT_ARRAY_OP ||
                type == ExpressionType.RAND_OP) {
            return false;
        }

        if (!selfOnly) {
            for (MongoExpression child : expr.getChildExpressions()) {
                if (child != null && !isSimpleExpression(child)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Writes SQL/JSON path text for an expression tree into the outer buffer. Non-simple children
     * are first translated into their own set operations on $tmp variables, and the parent then
     * refers to those variables in its path.
     */
    private class MongoExpressionSqlTranslator {
        /**
         * Literals in order of appearance; the one at position i is written as $b(i+1) and bound
         * through appendPassingClause.
         */
        private List<BsonValue> exprBindValues;
        private int topIndent;
        /**
         * Counter behind temp variable names: the first is "$tmp", then "$tmp1", "$tmp2" and so
         * on.
         */
        private int tmpCount;
        /**
         * Context of the expression being translated is at the head of the stack; a child's
         * context is pushed over its parent's.
         */
        private Deque<TranslationContext> contextStack;
        /**
         * Per-expression state: tmpVar holds this node's result when it has been spilled,
         * childTmpVars maps child indexes to spilled variables, and exprVarsMap holds $$ variables
         * the node defines.
         */
        private class TranslationContext {
            private TranslationContext parent;
            private MongoExpression expr;
            private int indent;
            private String tmpVar;
            private Map<Integer, String> childTmpVars;
            /**
             * Variable that children created under this context take as their own tmpVar, so the
             * $cond branches write their results into one shared variable.
             */
            private String reuseTmpVar;
            private Map<String, String> exprVarsMap;

            /**
             * True when no child was spilled, so the node can be written as one path expression.
             */
            private boolean allChildrenSimple() {
                return childTmpVars == null || childTmpVars.isEmpty();
            }
        }

        /**
         * Must run before each independent translation; bind numbering and temp names restart
         * here.
         */
        private void init(int indent) {
            exprBindValues = new ArrayList<>();
            contextStack = new ArrayDeque<>();
            topIndent = indent;
            tmpCount = 0;
        }

        private List<BsonValue> getBindValues() { return exprBindValues; }

        private TranslationContext createNewContext(MongoExpression expr, TranslationContext parentCtx) {
            TranslationContext newCtx = new TranslationContext();
            newCtx.parent = parentCtx;
            newCtx.expr = expr;
            if (parentCtx == null) {
                newCtx.indent = topIndent;
            }
            else {
                newCtx.indent = parentCtx.indent;
                // A child inherits the parent's reuse variable as its result target and inherits
                // the parent's indent.
                if (parentCtx.reuseTmpVar != null) {
                    newCtx.tmpVar = parentCtx.reuseTmpVar;
                }
            }
            contextStack.addFirst(newCtx);
            return newCtx;
        }

        private TranslationContext getCurrentContext() {
            return contextStack.peekFirst();
        }

        private TranslationContext removeCurrentContext() {
            return contextStack.removeFirst();
        }

        private String reserveTmpVar(TranslationContext ctx) {
            return reserveTmpVar(ctx, false);
        }

        /**
         * Without local set, the context's existing variable is reused, or a newly reserved one is
         * stored on it. With local set, a fresh name is always returned and the context is left
         * unchanged.
         */
        private String reserveTmpVar(TranslationContext ctx, boolean local) {
            if (!local && ctx.tmpVar != null) {
                return ctx.tmpVar;
            }

            String tmpVar = "$tmp";
            if (tmpCount > 0) {
                tmpVar += String.valueOf(tmpCount);
            }

            tmpCount++;

            if (!local) {
                ctx.tmpVar = tmpVar;
            }

            return tmpVar;
        }

        /**
         * Any exception, including unsupported operators, becomes a failure result, which lets
         * addStage roll back instead of throwing.
         */
        private AddStageResult translateExpr(MongoExpression expr) {
            try {
                translateExprInternal(expr);
            } catch (Exception e) {
                return failure(e.getMessage());
            }
            return success();
        }

        /**
         * Pushes a context, spills non-simple children, writes this node, then pops the context
         * and returns it so the caller can read its tmpVar.
         */
        private TranslationContext translateExprInternal(MongoExpression expr) throws MongoSodaException {
            TranslationContext parentCtx = getCurrentContext();
            TranslationContext ctx = createNewContext(expr, parentCtx);

            // When spilled children exist and this node is itself simple, pre-visit opens "set
            // 'tmp' = PATH '" and the post-visit closes the quote.
            boolean postVisitRequired = doPreVisit(expr, ctx);

            switch (expr.getExpressionType()) {
                case LITERAL:
                    translateLiteral((MongoLiteralOp)expr, ctx);
                    break;
                case PATH_EXPR:
                    translatePathExpr((MongoPathExpr)expr, ctx);
                    break;
                case ACCUMULATE_OP:
                    translateAccumulateOp((MongoAccumulateOp)expr, ctx);
                    break;
                case ARRAY_EXPR:
                    translateArrayExpr((MongoArrayExpr)expr, ctx);
                    break;
                case ARRAY_OP:
                    translateArrayOp((MongoArrayOp)expr, ctx);
                    break;
                case BOOLEAN_OP:
                    translateBooleanOp((MongoBooleanOp)expr, ctx);
                    break;
                case COMP_OP:
                    translateCompOp((MongoCompOp)expr, ctx);
                    break;
                case COND_OP:
                    translateCondOp((MongoCondOp)expr, ctx);
                    break;
                case CONVERT_OP:
                    translateConvertOp((MongoConvertOp)expr, ctx);
                    break;
                case DATE_PARTS_OP:
                    translateDatePartsOp((MongoDatePartsOp)expr, ctx);
                    break;
                case IF_NULL_OP:
                    translateIfNullOp((MongoIfNullOp)expr, ctx);
                    break;
                case MERGE_OBJ:
                    translateMergeObj((MongoMergeObjectOp)expr, ctx);
                    break;
                case NUMERIC_OP:
                    translateNumericOp((MongoNumericOp)expr, ctx);
                    break;
                case NUMERIC_1_OP:
                    translateNumeric1Op((MongoNumeric1Op)expr, ctx);
                    break;
                case OBJ_EXPR:
                    translateObjectExpr((MongoObjectExpr)expr, ctx);
                    break;
                case OBJ_TO_ARRAY:
                    translateObjectToArrayOp((MongoObjectToArrayOp)expr, ctx);
                    break;
                case RAND_OP:
                    translateRandOp((MongoRandOp)expr, ctx);
                    break;
                case SET_OP:
                    translateSetOp((MongoSetOp)expr, ctx);
                    break;
                case SORT_ARRAY_OP:
                    translateSortArrayOp((MongoSortArrayOp)expr, ctx);
                    break;
                case STRING_OP:
                    translateStringOp((MongoStringOp)expr, ctx);
                    break;
                case TRIM_STRING_OP:
                    translateTrimStringOp((MongoTrimStrOp)expr, ctx);
                    break;
                default:
                    throw exprNotSupported(expr);
            }

            if (postVisitRequired) {
                doPostVisit();
            }

            return removeCurrentContext();
        }

        /**
         * Reports the operator name when the expression has one, otherwise its expression type.
         */
        private MongoSodaException exprNotSupported(MongoExpression expr) throws MongoSodaException {
            if (expr.getOp() != null) {
                return new MongoSodaException(MongoMessage.PSH_OP_NOT_SUPPORT.get(expr.getOp()));
            }
            return new MongoSodaException(MongoMessage.PSH_EXPR_NOT_SUPPORT.get(expr.getExpressionType()));
        }

        /**
         * Null is written inline; any other value is appended to the bind list and referenced by
         * number. For example, the third bound literal is written as $b3.
         */
        private void translateLiteral(MongoLiteralOp literalOp, TranslationContext ctx) {
            BsonValue value = literalOp.getValue();
            if (value.isNull()) {
                sql.append("null");
            } else {
                exprBindValues.add(value);
                sql.append("$b" + exprBindValues.size());
            }
        }

        /**
         * ROOT always maps to '$'. CURRENT is looked up and its value looked up again as a
         * variable name, falling back to '$'. Other names must have been defined by $map, $filter
         * or $reduce.
         */
        private void translatePathExpr(MongoPathExpr pathExpr, TranslationContext ctx) throws MongoSodaException {
            String[] steps = pathExpr.getSteps();
            String var = pathExpr.getVariable();
            switch(var) {
                case "ROOT":
                    sql.append("$");
                    break;
                case "CURRENT":
                    String current = lookupExprVar("CURRENT", ctx);
                    if (current != null) {
                        sql.append(lookupExprVar(current, ctx));
                    } else {
                        sql.append("$");
                    }
                    break;
                default:
                    // Inside $reduce, $$this.x resolves as "@" plus the step, giving @."x".
                    String varValue = lookupExprVar(var, ctx);
                    if (varValue == null) {
                        throw new MongoSodaException(MongoMessage.RR_VAR_NOT_SUPPORTED.get("$$" + var));
                    }
                    sql.append(varValue);
            }
            for (int i = 0; i < steps.length; i++) {
                sql.append(".");
                appendQuotedPathIdentifier(steps[i]);
            }
        }

        private void translateAccumulateOp(MongoAccumulateOp accumulateOp, TranslationContext ctx) throws MongoSodaException {
            throw exprNotSupported(accumulateOp);
        }

        /**
         * Each element is translated in place inside newArray(...).
         */
        private void translateArrayExpr(MongoArrayExpr arrayExpr, TranslationContext ctx) throws MongoSodaException {
            MongoExpression[] values = arrayExpr.getChildExpressions();
            sql.append("newArray(");
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    sql.append(",");
                }
                translateExprInternal(values[i]);
            }
            sql.append(")");
        }

        /**
         * Keys are written as quoted strings and values through visitChild, so a spilled value
         * appears as its temp variable.
         */
        private void translateObjectExpr(MongoObjectExpr objExpr, TranslationContext ctx) throws MongoSodaException {
            int i = 0;
            sql.append("newObject(");
            for (Map.Entry<String, MongoExpression> entry: objExpr.getEntries()) {
                if (i > 0) {
                    sql.append(",");
                }
                appendQuotedPathIdentifier(entry.getKey());
                sql.append(", ");
                visitChild(entry.getValue(), i, ctx);
                i++;
            }
            sql.append(")");
        }

        private void translateObjectToArrayOp(MongoObjectToArrayOp objToArrayOp, TranslationContext ctx) throws MongoSodaException {
            MongoExpression[] children = objToArrayOp.getChildExpressions();
            sql.append("keyValues(");
            visitChild(children[0], 0, ctx);
            sql.append(", \"k\", \"v\")");
        }

        /**
         * Only $dateToString and $dateFromString are handled. A literal format string is written
         * quoted, and otherwise the format expression, when present, becomes the second argument.
         */
        private void translateDatePartsOp(MongoDatePartsOp datePartsOp, TranslationContext ctx) throws MongoSodaException {
            int opType = datePartsOp.getOpType();
            if (opType != MongoDatePartsOp.DATETOSTRING && opType != MongoDatePartsOp.DATEFROMSTRING) {
                throw exprNotSupported(datePartsOp);
            }
            String format = datePartsOp.getFormatString();
            MongoExpression dateExpr = datePartsOp.getChildExpressions()[0];
            MongoExpression formatExpr = datePartsOp.getChildExpressions()[1];
            switch (opType) {
                case MongoDatePartsOp.DATETOSTRING:
                    sql.append("formatDate(");
                    break;
                case MongoDatePartsOp.DATEFROMSTRING:
                    sql.append("parseDate(");
                    break;
            }

            visitChild(dateExpr, 0, ctx);
            if (format != null && !format.isEmpty()) {
                sql.append(", ");
                appendQuotedPathIdentifier(format);
            } else if (formatExpr != null) {
                sql.append(", ");
                visitChild(formatExpr, 1, ctx);
            }
            sql.append(")");
        }

        private void translateIfNullOp(MongoIfNullOp ifNullOp, TranslationContext ctx) throws MongoSodaException {
            MongoExpression[] children = ifNullOp.getChildExpressions();
            sql.append("coalesce(");
            for (int i = 0; i < children.length; i++) {
                if (i > 0) {
                    sql.append(", ");
                }
                visitChild(children[i], i, ctx);
            }
            sql.append(")");
        }

        /**
         * $pow, $round and $trunc become functions taking an optional second argument; other
         * operators are joined infix. For example, {$multiply:[{$add:["$a","$b"]},"$c"]} becomes
         * ($."a" + $."b") * $."c".
         */
        private void translateNumericOp(MongoNumericOp numericOp, TranslationContext ctx) throws MongoSodaException {
            MongoExpression[] children = numericOp.getChildExpressions();
            int opType = numericOp.getOpType();
            if (opType == MongoNumericOp.POW || opType == MongoNumericOp.ROUND || opType == MongoNumericOp.TRUNC) {
                switch (opType) {
                    case MongoNumericOp.POW:
                        sql.append("pow(");
                        break;
                    case MongoNumericOp.ROUND:
                        sql.append("round(");
                        break;
                    case MongoNumericOp.TRUNC:
                        sql.append("truncate(");
                        break;
                }

                visitChild(children[0], 0, ctx);
                if (children.length > 1 && children[1] != null) {
                    sql.append(", ");
                    visitChild(children[1], 1, ctx);
                }
                sql.append(")");
            } else {
                for (int i = 0; i < children.length; i++) {
                    if (i > 0) {
                        switch (opType) {
                            case MongoNumericOp.ADD:
                                sql.append(" + ");
                                break;
                            case MongoNumericOp.DIVIDE:
                                sql.append(" / ");
                                break;
                            case MongoNumericOp.MOD:
                                sql.append(" % ");
                                break;
                            case MongoNumericOp.MULT:
                                sql.append(" * ");
                                break;
                            case MongoNumericOp.SUBTRT:
                                sql.append(" - ");
                                break;
                            default:
                                throw exprNotSupported(numericOp);
                        }
                    }

                    // Parentheses around non-trivial operands keep the operator's grouping in the
                    // infix text.
                    visitChild(children[i], i, ctx, true);
                }
            }
        }

        private void translateNumeric1Op(MongoNumeric1Op numeric1Op, TranslationContext ctx) throws MongoSodaException {
            MongoExpression child = numeric1Op.getChildExpressions()[0];
            switch (numeric1Op.getOpType()) {
                case MongoNumeric1Op.ABS:
                    sql.append("abs(");
                    break;
                case MongoNumeric1Op.CEIL:
                    sql.append("ceiling(");
                    break;
                case MongoNumeric1Op.EXP:
                    sql.append("exp(");
                    break;
                case MongoNumeric1Op.FLOOR:
                    sql.append("floor(");
                    break;
                case MongoNumeric1Op.LN:
                    // The natural logarithm of $ln maps to the path function log.
                    sql.append("log(");
                    break;
                case MongoNumeric1Op.SQRT:
                    sql.append("sqrt(");
                    break;
                default:
                    throw exprNotSupported(numeric1Op);
            }

            visitChild(child, 0, ctx);
            sql.append(")");
        }

        private void translateStringOp(MongoStringOp stringOp, TranslationContext ctx) throws MongoSodaException {
            MongoExpression[] children = stringOp.getChildExpressions();
            switch (stringOp.getOpType()) {
                case MongoStringOp.CONCAT:
                    for (int i = 0; i < children.length; i++) {
                        if (i == 0) {
                            sql.append("addStrings(");
                        } else {
                            sql.append(", ");
                        }
                        visitChild(children[i], i, ctx);
                    }
                    sql.append(")");
                    break;
                case MongoStringOp.CASE_COMP:
                    sql.append("strcasecmp(");
                    visitChild(children[0], 0, ctx);
                    sql.append(", ");
                    visitChild(children[1], 1, ctx);
                    sql.append(")");
                    break;
                case MongoStringOp.TO_LOWER:
                    sql.append("lower(");
                    visitChild(children[0], 0, ctx);
                    sql.append(")");
                    break;
                case MongoStringOp.TO_UPPER:
                    sql.append("upper(");
                    visitChild(children[0], 0, ctx);
                    sql.append(")");
                    break;
                default:
                    throw exprNotSupported(stringOp);
            }
        }

        private void translateTrimStringOp(MongoTrimStrOp trimOp, TranslationContext ctx) throws MongoSodaException {
            MongoExpression[] children = trimOp.getChildExpressions();
            switch(trimOp.getOpType()) {
                case MongoTrimStrOp.TRIM:
                    sql.append("trim(");
                    break;
                case MongoTrimStrOp.LTRIM:
                    sql.append("ltrim(");
                    break;
                case MongoTrimStrOp.RTRIM:
                    sql.append("rtrim(");
                    break;
                default:
                    throw exprNotSupported(trimOp);
            }

            visitChild(children[0], 0, ctx);
            // The optional second argument carries the characters to trim.
            if (children.length > 1) {
                sql.append(", ");
                visitChild(children[1], 1, ctx);
            }
            sql.append(")");
        }

        /**
         * $not, $and and $or become !, && and || with each non-trivial operand in parentheses.
         */
        private void translateBooleanOp(MongoBooleanOp booleanOp, TranslationContext ctx) throws MongoSodaException {
            MongoExpression[] children = booleanOp.getChildExpressions();
            int opType = booleanOp.getOpType();
            if (opType == MongoBooleanOp.OP_NOT) {
                sql.append("!");
                visitChild(children[0], 0, ctx, true);
            } else if (opType == MongoBooleanOp.OP_AND || opType == MongoBooleanOp.OP_OR) {
                for (int i =0; i < children.length; i++) {
                    if (i > 0) {
                        sql.append(opType == MongoBooleanOp.OP_AND ? " && " : " || ");
                    }
                    visitChild(children[i], i, ctx, true);
                }
            } else {
                throw exprNotSupported(booleanOp);
            }
        }

        private void translateCompOp(MongoCompOp compOp, TranslationContext ctx) throws MongoSodaException {
            MongoExpression[] children = compOp.getChildExpressions();
            // Every comparison except $cmp writes its left operand before the operator.
            if (compOp.getOpType() != MongoCompOp.OP_COMP) {
                visitChild(children[0], 0, ctx);
            }
            switch (compOp.getOpType()) {
                case MongoCompOp.OP_COMP:
                    // $cmp has no infix form, so it sets its temp variable to 1, -1 or 0 through a
                    // case with two path tests, each of which writes both operands again.
                    beginOpComment("$cmp", false, true, ctx.indent);
                    String tmpVar = reserveTmpVar(ctx);
                    sql.append("case when '$?(");
                    visitChild(children[0], 0, ctx);
                    sql.append(" > ");
                    visitChild(children[1], 1, ctx);
                    sql.append(")'");
                    ctx.indent += 1;
                    appendNewline(ctx.indent);
                    sql.append("then (set '").append(tmpVar).append("' = 1)");
                    appendNewline(ctx.indent);
                    sql.append("when '$?(");
                    visitChild(children[0], 0, ctx);
                    sql.append(" < ");
                    visitChild(children[1], 1, ctx);
                    sql.append(")'");
                    appendNewline(ctx.indent);
                    sql.append("then (set '").append(tmpVar).append("' = -1)");
                    appendNewline(ctx.indent);
                    sql.append("else (set '").append(tmpVar).append("' = 0) end");
                    ctx.indent -= 1;
                    endOpComment("$cmp", true, false, ctx.indent);
                    break;
                case MongoCompOp.OP_EQ:
                    sql.append(" == ");
                    visitChild(children[1], 1, ctx);
                    break;
                case MongoCompOp.OP_GT:
                    sql.append(" > ");
                    visitChild(children[1], 1, ctx);
                    break;
                case MongoCompOp.OP_GTE:
                    sql.append(" >= ");
                    visitChild(children[1], 1, ctx);
                    break;
                case MongoCompOp.OP_LT:
                    sql.append(" < ");
                    visitChild(children[1], 1, ctx);
                    break;
                case MongoCompOp.OP_LTE:
                    sql.append(" <= ");
                    visitChild(children[1], 1, ctx);
                    break;
                case MongoCompOp.OP_NE:
                    sql.append(" != ");
                    visitChild(children[1], 1, ctx);
                    break;
                default:
                    throw exprNotSupported(compOp);
            }
        }

        /**
         * Array operators either map to one path function or build their result in a temp variable
         * through set, append, sort or nested path operations.
         */
        private void translateArrayOp(MongoArrayOp arrayOp, TranslationContext ctx) throws MongoSodaException {
            MongoExpression[] children = arrayOp.getChildExpressions();
            switch (arrayOp.getOpType()) {
                case MongoArrayOp.FILTER: // $filter
                    beginOpComment("$filter", false, true, ctx.indent);
                    MongoExpression input = children[0];
                    String as = arrayOp.getName();
                    // The "as" name becomes path variable $name, quoted for the SQL literal, and
                    // registering it on this context lets $$name inside the condition resolve to
                    // it.
                    String asVar = escapeSqlStringLiteral("$" + as);
                    addExprVar(as,asVar, ctx);
                    MongoExpression cond = children[1];
                    String tmpVar = reserveTmpVar(ctx);
                    // The input is evaluated once into its own variable, and the nested path then
                    // loops over it.
                    String inputTmpVar = appendChildAsNewTmpVar(input, 0, ctx, false, true);

                    sql.append("set '").append(tmpVar).append("' = PATH 'newArray()',");
                    appendNewline(ctx.indent);

                    sql.append("nested path '").append(inputTmpVar).append("[*]' (");
                    appendNewline(ctx.indent + 1);
                    sql.append("set '").append(asVar).append("' = PATH '@'");
                    // The condition is written one level deeper, inside the nested path, and its
                    // value goes into a variable tested just below.
                    String condTmpVar = appendChildAsNewTmpVar(cond, 1, ctx, true, true, ctx.indent + 1, null);

                    // Each element at '@' is appended to the result only when its condition
                    // variable is true.
                    sql.append("case when '@?(").append(condTmpVar).append(" == true)'");
                    appendNewline(ctx.indent + 1);
                    sql.append("then (append '").append(tmpVar).append("'= PATH '@') end )");

                    // A positive limit trims the filtered array with slice starting at 0.
                    if (arrayOp.getLimit() > 0) {
                        sql.append(",");
                        appendNewline(ctx.indent);
                        sql.append("set '").append(tmpVar).append("' = PATH '")
                                .append("slice(")
                                .append(tmpVar)
                                .append(", 0, ")
                                .append(arrayOp.getLimit())
                                .append(")'");
                    }
                    endOpComment("$filter", true, false, ctx.indent);
                    break;
                // visitChild with forceTmpVar leaves "set 'tmp' = PATH '" plus the child text
                // open, and the type test and closing quote are added here.
                case MongoArrayOp.IS_ARRAY: // $isArray
                    tmpVar = reserveTmpVar(ctx);
                    visitChild(children[0], 0, ctx, false, true);
                    sql.append(".type() == \"array\"'");
                    break;
                // Like $filter, except that the value of "in" for each element is appended to the
                // result instead of the element.
                case MongoArrayOp.MAP: // $map
                    beginOpComment("$map", false, true, ctx.indent);
                    input = children[0];
                    as = arrayOp.getName();
                    asVar = escapeSqlStringLiteral("$" + as);
                    MongoExpression in = children[1];
                    tmpVar = reserveTmpVar(ctx);
                    inputTmpVar = appendChildAsNewTmpVar(input, 0, ctx, false, true);
                    sql.append("set '").append(tmpVar).append("' = PATH 'newArray()',");
                    appendNewline(ctx.indent);
                    sql.append("nested path '").append(inputTmpVar).append("[*]' (");
                    appendNewline(ctx.indent + 1);
                    sql.append("set '").append(asVar).append("' = PATH '@'");
                    addExprVar(as, asVar, ctx);
                    String inTmpVar = appendChildAsNewTmpVar(in, 1, ctx, true, true, ctx.indent + 1, null);
                    sql.append("append '").append(tmpVar).append("' = PATH '").append(inTmpVar).append("'");
                    sql.append(")");
                    endOpComment("$map", true, false, ctx.indent);
                    break;
                // $arrayToObject becomes mergeFields over "k" and "v" pairs, the reverse of
                // objectToArray's keyValues.
                case MongoArrayOp.ARR_TO_OBJ:
                    sql.append("mergeFields(");
                    visitChild(children[0], 0, ctx);
                    sql.append(", \"k\", \"v\")");
                    break;
                // The accumulator starts as initialValue in its own variable; $$value names that
                // variable and $$this names '@'. The loop updates it for each element, and at the
                // end it is copied into the result.
                case MongoArrayOp.REDUCE: // $reduce
                    beginOpComment("$reduce", false, true, ctx.indent);
                    input = children[0];
                    MongoExpression initialValue = children[1];
                    in = children[2];
                    tmpVar = reserveTmpVar(ctx);
                    inputTmpVar = appendChildAsNewTmpVar(input, 0, ctx, false, true);
                    String valueTmpVar = appendChildAsNewTmpVar(initialValue, 0, ctx, false, true);
                    addExprVar("value", valueTmpVar, ctx);
                    addExprVar("this", "@", ctx);

                    sql.append("nested path '").append(inputTmpVar).append("[*]' (");
                    appendNewline(ctx.indent + 1);
                    // When "in" is an object, each of its fields is set separately on the
                    // accumulator; simple values are inlined and others are first computed into a
                    // variable.
                    if (in.getExpressionType() == ExpressionType.OBJ_EXPR) {
                        final MongoObjectExpr objExpr = (MongoObjectExpr)in;
                        int i = 0;
                        for (Map.Entry<String, MongoExpression> e: objExpr.getEntries()) {
                            if (i > 0) {
                                sql.append(",");
                                appendNewline(ctx.indent + 1);
                            }
                            i++;
                            if (isSimpleExpression(e.getValue())) {
                                sql.append("set '").append(valueTmpVar).append(".");
                                appendQuotedPathIdentifier(e.getKey());
                                sql.append("' = ");
                                appendChildAsPath(e.getValue());
                            } else {
                                inTmpVar = appendChildAsNewTmpVar(e.getValue(), 2, ctx, true, false, true, ctx.indent + 1, null);
                                sql.append("set '").append(valueTmpVar).append(".");
                                appendQuotedPathIdentifier(e.getKey());
                                sql.append("' = PATH '").append(inTmpVar).append("'");
                            }
                        }
                    } else if (isSimpleExpression(in)) {
                        sql.append("set '").append(valueTmpVar).append("' = ");
                        appendChildAsPath(in);
                    } else {
                        inTmpVar = appendChildAsNewTmpVar(in, 2, ctx, true, false, true, ctx.indent + 1, null);
                        sql.append("set '").append(valueTmpVar).append("' = PATH '").append(inTmpVar).append("'");
                    }
                    appendNewline(ctx.indent);
                    sql.append("),");
                    appendNewline(ctx.indent);
                    sql.append("set '").append(tmpVar).append("' = PATH '").append(valueTmpVar).append("'");
                    endOpComment("$reduce", true, false, ctx.indent);
                    break;
                // The input is copied into the result variable and then sorted in reverse order in
                // place.
                case MongoArrayOp.REV_ARRAY: // $reverseArray
                    tmpVar = reserveTmpVar(ctx);
                    sql.append("set '").append(tmpVar).append("' = ");
                    appendChildAsPath(children[0], 0, ctx);

                    sql.append(",");
                    appendNewline(ctx.indent);

                    sql.append("sort ").append("'").append(tmpVar).append("' reverse");
                    break;
                // Appends ".size()" to the forced temp assignment, for example set '$tmp' = PATH
                // '$."a".size()'.
                case MongoArrayOp.SIZE: // $size
                    tmpVar = reserveTmpVar(ctx);
                    visitChild(children[0], 0, ctx, false, true);
                    sql.append(".size()'");
                    break;
                case MongoArrayOp.SLICE: // $slice
                    sql.append("slice(");
                    visitChild(children[0], 0, ctx);
                    sql.append(", ");
                    // With two arguments the start is passed as null, so slice(a, null, n); with
                    // three, slice(a, pos, n).
                    if (children.length == 2) {
                        sql.append("null, ");
                        visitChild(children[1], 1, ctx);
                    }
                    else {
                        visitChild(children[1], 1, ctx);
                        sql.append(", ");
                        visitChild(children[2], 2, ctx);
                    }
                    sql.append(")");
                    break;
                // The arrays are combined position by position with pivotArrays when
                // useLongestLength is set and rotateArrays otherwise. When defaults are given,
                // each input is first padded to the greatest size.
                case MongoArrayOp.ZIP: // $zip
                    boolean isLongest = arrayOp.isLongest();
                    MongoExpression defaults = arrayOp.getDefaults();
                    tmpVar = reserveTmpVar(ctx);
                    List<String> arrayTmpVars = new ArrayList<>();

                    if (defaults != null) {
                        beginOpComment("$zip", false, true, ctx.indent);
                        String sizeTmpVar = reserveTmpVar(ctx, true);
                        String defaultsTmpVar = appendChildAsNewTmpVar(defaults, -1, ctx, false, true);
                        sql.append("set '").append(sizeTmpVar).append("' = PATH 'greatest(");
                        for (int i = 0; i < children.length; i++) {
                            if (i > 0) {
                                sql.append(", ");
                            }
                            visitChild(children[i], i, ctx);
                            sql.append(".size()");
                        }
                        sql.append(")'");
                        for (int i = 0; i < children.length; i++) {
                            sql.append(",");
                            appendNewline(ctx.indent);
                            String arrTmpVar = reserveTmpVar(ctx, true);
                            arrayTmpVars.add(arrTmpVar);
                            // Input i is padded with element i of the defaults array, up to the
                            // size computed just above.
                            sql.append("let '").append(arrTmpVar).append("' = PATH 'padArray(");
                            visitChild(children[i], i, ctx);
                            sql.append(", ").append(sizeTmpVar).append(", ");
                            sql.append(defaultsTmpVar).append("[").append(i).append("])'");
                        }
                        sql.append(",");
                        appendNewline(ctx.indent);
                    }

                    sql.append("set '").append(tmpVar).append("' = PATH '");
                    for (int i = 0; i < children.length; i++) {
                        if (i == 0) {
                            sql.append(isLongest ? "pivotArrays(" : "rotateArrays(");
                        } else {
                            sql.append(", ");
                        }

                        if (defaults == null) {
                            visitChild(children[i], i, ctx);
                        } else {
                            sql.append(arrayTmpVars.get(i));
                        }
                    }
                    sql.append(")'");
                    if (defaults != null) {
                        endOpComment("$zip", true, false, ctx.indent);
                    }
                    break;
                case MongoArrayOp.ELEM_AT: // $arrayElemAt
                    sql.append("elementAt(");
                    visitChild(children[0], 0, ctx);
                    sql.append(", ");
                    visitChild(children[1], 1, ctx);
                    sql.append(")");
                    break;
                case MongoArrayOp.CONCAT: // $concatArrays
                    for (int i = 0; i < children.length; i++) {
                        if (i == 0) {
                            sql.append("concatArrays(");
                        }
                        else {
                            sql.append(", ");
                        }
                        visitChild(children[i], i, ctx);
                    }
                    sql.append(")");
                    break;
                // The first element is read with [0] and the last with [last], both added to the
                // forced temp assignment.
                case MongoArrayOp.FIRST: // $first
                    tmpVar = reserveTmpVar(ctx);
                    visitChild(children[0], 0, ctx, false, true);
                    sql.append("[0]'");
                    break;
                case MongoArrayOp.LAST: // $last
                    tmpVar = reserveTmpVar(ctx);
                    visitChild(children[0], 0, ctx, false, true);
                    sql.append("[last]'");
                    break;
                case MongoArrayOp.FIRST_N:
                    sql.append("sliceFirst(");
                    visitChild(children[0], 0, ctx);
                    sql.append(", ");
                    visitChild(children[1], 1, ctx);
                    sql.append(")");
                    break;
                case MongoArrayOp.LAST_N:
                    sql.append("sliceLast(");
                    visitChild(children[0], 0, ctx);
                    sql.append(", ");
                    visitChild(children[1], 1, ctx);
                    sql.append(")");
                    break;
                default:
                    throw exprNotSupported(arrayOp);
            }
        }

        /**
         * Writes a set operation with a random value into this node's temp variable; the value is
         * not a path expression, so the operator is listed as non-simple.
         */
        private void translateRandOp(MongoRandOp randOp, TranslationContext ctx) throws MongoSodaException {
            String tmpVar = reserveTmpVar(ctx);
            sql.append("set '")
                    .append(tmpVar)
                    .append("' = dbms_random.value()");
        }

        /**
         * Only $setUnion is handled. The first input is copied into the variable and each further
         * input is merged with a union operation. For example, inputs a and b give set '$tmp' =
         * PATH '$."a"', union '$tmp' = PATH '$."b"[*]'.
         */
        private void translateSetOp(MongoSetOp setOp, TranslationContext ctx) throws MongoSodaException {
            MongoExpression[] children = setOp.getChildExpressions();
            String tmpVar = null;
            switch (setOp.getOpType()) {
                case MongoSetOp.UNION: // $setUnion
                    for (int i = 0; i < children.length; i++) {
                        if (i == 0) {
                            tmpVar = reserveTmpVar(ctx);
                            sql.append("set '").append(tmpVar).append("' = ");
                            // With a single input the variable starts as an empty array, and that
                            // input is then added through union like the others.
                            if (children.length > 1) {
                                appendChildAsPath(children[0], 0, ctx);
                                continue;
                            }
                            sql.append("PATH 'newArray()'");
                        }

                        sql.append(",");
                        appendNewline(ctx.indent);
                        visitChild(children[i], i, ctx, false, true, "union");
                        sql.append("[*]'");
                    }
                    break;
                default:
                    throw exprNotSupported(setOp);
            }
        }

        /**
         * Writes a case with a path test on the condition; each branch sets the result variable
         * inside its own parentheses.
         */
        private void translateCondOp(MongoCondOp condOp, TranslationContext ctx) throws MongoSodaException {
            MongoExpression[] children = condOp.getChildExpressions();
            sql.append("case when '@?(");
            visitChild(children[0], 0, ctx);
            // A spilled condition arrives as a variable, so it is compared with true. childTmpVars
            // is never null here because pre-visit always creates the map.
            if (ctx.childTmpVars.get(0) != null) {
                sql.append(" == true");
            }
            sql.append(")'");
            appendNewline(ctx.indent);
            sql.append("then (");
            ctx.indent += 1;
            // The then branch writes into the node's variable, or into a new one that then becomes
            // the node's variable when none existed.
            String thenTmpVar = appendChildAsNewTmpVar(children[1], 1, ctx, false, false, -1, ctx.tmpVar);
            sql.append(")");

            if (ctx.tmpVar == null) {
                ctx.tmpVar = thenTmpVar;
            }

            if (children.length > 2) {
                appendNewline(ctx.indent - 1);
                sql.append("else (");
                // The else branch reuses the then branch's variable, so both branches leave their
                // result in the same place.
                appendChildAsNewTmpVar(children[2], 2, ctx, false, false, -1, thenTmpVar);
                sql.append(")");
            }
            sql.append(" end");
            ctx.indent -= 1;
        }

        /**
         * $isNumber copies the value into a variable and overwrites it with true or false
         * depending on its JSON type; $toString becomes string().
         */
        private void translateConvertOp(MongoConvertOp convertOp, TranslationContext ctx) throws MongoSodaException {
            MongoExpression[] children = convertOp.getChildExpressions();
            switch (convertOp.getOpType()) {
                case MongoConvertOp.IS_NUMBER: // $isNumber
                    String tmpVar = reserveTmpVar(ctx);
                    sql.append("set '")
                            .append(tmpVar)
                            .append("' = ");
                    appendChildAsPath(children[0], 0, ctx);

                    sql.append(",");
                    appendNewline(ctx.indent);

                    sql.append("case when '$?(")
                            .append(tmpVar)
                            .append(".type() in (\"number\", \"double\", \"float\"))'");
                    appendNewline(ctx.indent);
                    sql.append("then (set '")
                            .append(tmpVar)
                            .append("' = json_scalar(true))");
                    appendNewline(ctx.indent);
                    sql.append("else (set '")
                            .append(tmpVar)
                            .append("' = json_scalar(false)) end");
                    break;
                case MongoConvertOp.TO_STRING: // $toString
                    sql.append("string(");
                    visitChild(children[0], 0, ctx);
                    sql.append(")");
                    break;
                default:
                    throw exprNotSupported(convertOp);
            }
        }

        /**
         * The first input is copied into the variable and each further one is merged into it. A
         * single input starts from an empty object that it is then merged into.
         */
        private void translateMergeObj(MongoMergeObjectOp mergeObj, TranslationContext ctx) throws MongoSodaException {
            MongoExpression[] children = mergeObj.getChildExpressions();
            String tmpVar = null;
            for (int i = 0; i < children.length; i++) {
                if (i == 0) {
                    tmpVar = reserveTmpVar(ctx);
                    sql.append("set '").append(tmpVar).append("' = ");
                    if (children.length > 1) {
                        appendChildAsPath(children[0], 0, ctx);
                        continue;
                    }
                    sql.append("PATH 'newObject()'");
                }

                sql.append(",");
                appendNewline(ctx.indent);
                sql.append("merge '").append(tmpVar).append("' = ");
                appendChildAsPath(children[i], i, ctx);
            }
        }

        /**
         * Copies the array and sorts the copy. A numeric sortBy gives asc when positive and desc
         * otherwise, while a document gives one ordered key per entry.
         */
        private void translateSortArrayOp(MongoSortArrayOp sortArrayOp, TranslationContext ctx) throws MongoSodaException {
            MongoExpression[] children = sortArrayOp.getChildExpressions();
            BsonValue sortBy = sortArrayOp.getSortBy();
            String tmpVar = reserveTmpVar(ctx);
            sql.append("set '").append(tmpVar).append("' = ");
            appendChildAsPath(children[0], 0, ctx);

            sql.append(",");
            appendNewline(ctx.indent);

            sql.append("sort '").append(tmpVar).append("' ");
            if (sortBy.isNumber()) {
                sql.append(sortBy.asNumber().intValue() > 0 ? "asc" : "desc");
            } else {
                sql.append("order by ");
                Set<Map.Entry<String,BsonValue>> sortEntries = sortBy.asDocument().entrySet();
                boolean first = true;
                for (Map.Entry<String, BsonValue> entry: sortEntries) {
                    String key = entry.getKey();
                    boolean ascending = entry.getValue().asNumber().intValue() > 0;
                    if (first) {
                        first = false;
                    } else {
                        sql.append(", ");
                    }

                    // Sort keys are written as '$.key' with quotes doubled, for example a'b
                    // becomes '$.a''b'.
                    sql.append("'$.").append(key.replace("'", "''")).append(ascending ? "' asc" : "' desc");
                }
            }
        }

        private void visitChild(MongoExpression child, int childIdx, TranslationContext ctx) throws MongoSodaException {
            visitChild(child, childIdx, ctx, false);
        }

        private void visitChild(MongoExpression child, int childIdx, TranslationContext ctx, boolean parentheses) throws MongoSodaException {
            visitChild(child, childIdx, ctx, parentheses, false);
        }

        private void visitChild(MongoExpression child, int childIdx, TranslationContext ctx, boolean parentheses, boolean forceTmpVar) throws MongoSodaException {
            visitChild(child, childIdx, ctx, parentheses, forceTmpVar, null);
        }

        /**
         * A spilled child is written as its variable name. forceTmpVar opens an assignment to
         * ctx.tmpVar (or uses jtOp instead of set) and leaves the quote open for the caller's
         * suffix.
         */
        private void visitChild(MongoExpression child, int childIdx, TranslationContext ctx, boolean parentheses, boolean forceTmpVar, String jtOp) throws MongoSodaException {
            String childTmpVar = ctx.childTmpVars.get(childIdx);
            if (childTmpVar != null) {
                if (forceTmpVar) {
                    sql.append("set '").append(ctx.tmpVar).append("' = PATH '");
                }

                sql.append(childTmpVar);
            } else {
                if (forceTmpVar) {
                    // A literal or path child is written straight into the forced assignment.
                    if (child.getExpressionType() == ExpressionType.LITERAL || child.getExpressionType() == ExpressionType.PATH_EXPR) {
                        sql.append(jtOp != null ? jtOp : "set").append(" '").append(ctx.tmpVar).append("' = PATH '");
                    } else {
                        // Other children are computed into a fresh local variable first, and
                        // ctx.tmpVar is then assigned from it; the trailing quote is left for the
                        // caller.
                        childTmpVar = reserveTmpVar(ctx, true);
                        ctx.childTmpVars.put(childIdx, childTmpVar);
                        sql.append("set '").append(childTmpVar).append("' = PATH '");
                    }
                }

                if (parentheses && child.getExpressionType() != ExpressionType.LITERAL && child.getExpressionType() != ExpressionType.PATH_EXPR) {
                    sql.append("(");
                }

                translateExprInternal(child);

                if (parentheses && child.getExpressionType() != ExpressionType.LITERAL && child.getExpressionType() != ExpressionType.PATH_EXPR) {
                    sql.append(")");
                }

                if (forceTmpVar && child.getExpressionType() != ExpressionType.LITERAL && child.getExpressionType() != ExpressionType.PATH_EXPR) {
                    sql.append("',");
                    appendNewline(ctx.indent);
                    sql.append(jtOp != null ? jtOp : "set").append(" '").append(ctx.tmpVar).append("' = PATH '").append(childTmpVar);
                }
            }
        }

        /**
         * Translates each non-simple child ahead of its parent and records the child's variable by
         * index, reserving the parent's own variable before the first spilled child.
         */
        private void setChildrenTmpVars(MongoExpression[] children, TranslationContext parentCtx)
                throws MongoSodaException {
            if (parentCtx.childTmpVars == null) {
                parentCtx.childTmpVars = new HashMap<>();
            }

            boolean first = true;
            MongoExpression parent = parentCtx.expr;
            for (int i =0; i < children.length; i++) {
                MongoExpression child = children[i];
                if (child != null) {
                    // children of $map, $filter, $reduce and the branches of $cond are translated by the operator itself
                    if (hasNestedPath(parent) || (isCondOp(parent) && i > 0)) {
                        return;
                    }

                    // Operators that translate their children themselves, namely $map, $filter,
                    // $reduce and the branches of $cond, stop the loop before any child is
                    // spilled.
                    if (!isSimpleExpression(child)) {
                        if (first) {
                            first = false;
                            reserveTmpVar(parentCtx);
                        } else {
                            sql.append(",");
                            appendNewline(parentCtx.indent);
                        }
                        TranslationContext childCtx = translateExprInternal(child);
                        parentCtx.childTmpVars.put(i, childCtx.tmpVar);
                    }
                }
            }
        }

        private String appendChildAsNewTmpVar(MongoExpression child, int childIdx, TranslationContext parentCtx,
                                              boolean newlineBefore, boolean newLineAfter) throws MongoSodaException {
            return appendChildAsNewTmpVar(child, childIdx, parentCtx, newlineBefore, newLineAfter, -1, null);
        }

        private String appendChildAsNewTmpVar(MongoExpression child, int childIdx, TranslationContext parentCtx,
                                              boolean newlineBefore, boolean newLineAfter, int indentOverride,
                                              String reuseTmpVar)
                throws MongoSodaException {
            return appendChildAsNewTmpVar(child, childIdx, parentCtx, false, newlineBefore,
                    newLineAfter, indentOverride, reuseTmpVar);
        }

        /**
         * Computes a child into a variable and returns its name. A simple child is set from its
         * path, and a non-simple one is translated and its context's variable used. An indent
         * override is undone only when newLineAfter is set.
         */
        private String appendChildAsNewTmpVar(MongoExpression child, int childIdx, TranslationContext parentCtx,
                                              boolean forceNonSimple, boolean newlineBefore, boolean newLineAfter, int indentOverride,
                                              String reuseTmpVar)
                throws MongoSodaException {
            int originalIndent = -1;
            if (indentOverride >= 0) {
                originalIndent = parentCtx.indent;
                parentCtx.indent = indentOverride;
            }

            if (newlineBefore) {
                sql.append(",");
                appendNewline(parentCtx.indent);
            }

            // The first reuse variable given sticks on the parent, and child contexts created
            // afterwards take it as their own tmpVar.
            if (reuseTmpVar != null && parentCtx.reuseTmpVar == null) {
                parentCtx.reuseTmpVar = reuseTmpVar;
            }

            String result;
            // A simple child gets the reuse variable when one is given, and a fresh local variable
            // otherwise.
            if (!forceNonSimple && isSimpleExpression(child)) {
                String childTmpVar = reuseTmpVar == null ? reserveTmpVar(parentCtx, true) : reuseTmpVar;
                sql.append("set '").append(childTmpVar).append("' = ");
                appendChildAsPath(child);

                if (childIdx >= 0) {
                    parentCtx.childTmpVars.put(childIdx, childTmpVar);
                }
                result = childTmpVar;
            } else {
                if (parentCtx.childTmpVars == null) {
                    parentCtx.childTmpVars = new HashMap<>();
                }
                TranslationContext childCtx = translateExprInternal(child);
                if (childIdx >= 0) {
                    parentCtx.childTmpVars.put(childIdx, childCtx.tmpVar);
                }

                result = childCtx.tmpVar;
            }

            if (newLineAfter) {
                sql.append(",");
                appendNewline(parentCtx.indent);
                if (indentOverride >= 0) {
                    parentCtx.indent = originalIndent;
                }
            }

            return result;
        }

        /**
         * Always runs setChildrenTmpVars, which creates the childTmpVars map, so translators can
         * read it without a null check.
         */
        private boolean doPreVisit(MongoExpression expr, TranslationContext ctx)
                throws MongoSodaException {
            MongoExpression[] children = expr.getChildExpressions();

            // translate non-simple children into temporary variables first
            setChildrenTmpVars(children, ctx);
            boolean postVisitRequired = false;
            if (!ctx.allChildrenSimple()) {
                sql.append(",");
                appendNewline(ctx.indent);

                // Only a node that is simple apart from its children is wrapped in a set here;
                // non-simple nodes write their own set operations.
                if (isSimpleExpression(expr, true)) {
                    postVisitRequired = true;
                    sql.append("set '").append(ctx.tmpVar).append("' = PATH '");
                }
            }

            return postVisitRequired;
        }

        private void doPostVisit() {
            sql.append("'");
        }

        private void appendChildAsPath(MongoExpression child) throws MongoSodaException {
            appendChildAsPath(child, -1, (TranslationContext) null);
        }

        /**
         * Wraps the child in PATH '...'. Without a context it is translated directly, and with one
         * it goes through visitChild so spilled results are used.
         */
        private void appendChildAsPath(MongoExpression child, int childIdx, TranslationContext ctx) throws MongoSodaException {
            sql.append("PATH '");
            if (ctx != null) {
                visitChild(child, childIdx, ctx);
            } else {
                translateExprInternal(child);
            }
            sql.append("'");
        }

        /**
         * Searches from the given context outward through its parents, so an inner $map or
         * $filter's variable hides an outer one of the same name.
         */
        private String lookupExprVar(String name, TranslationContext ctx) {
            String value;
            if (ctx != null) {
                do {
                    if (ctx.exprVarsMap != null) {
                        value = ctx.exprVarsMap.get(name);
                        if (value != null) {
                            return value;
                        }
                    }
                    ctx = ctx.parent;
                } while (ctx != null);
            }

            return null;
        }

        /**
         * Defines the variable on the given context only, so it is visible to that node's
         * descendants and not to its siblings.
         */
        private void addExprVar(String name, String value, TranslationContext ctx) {
            if (ctx != null) {
                if (ctx.exprVarsMap == null) {
                    ctx.exprVarsMap = new HashMap<>();
                }
                ctx.exprVarsMap.put(name, value);
            }
        }

        /**
         * Writes a SQL comment that marks where an operator's generated operations begin in the
         * output text.
         */
        private void beginOpComment(String opName, boolean newLineBefore, boolean newLineAfter, int indent) {
            if (newLineBefore) {
                appendNewline(indent);
            }
            sql.append("/* begin " + opName + " */");
            if (newLineAfter) {
                appendNewline(indent);
            }
        }

        private void endOpComment(String opName, boolean newLineBefore, boolean newLineAfter, int indent) {
            if (newLineBefore) {
                appendNewline(indent);
            }
            sql.append("/* end " + opName + " */");
            if (newLineAfter) {
                appendNewline(indent);
            }
        }

        /**
         * True for the three operators that loop over an array with a nested path.
         */
        private boolean hasNestedPath(MongoExpression expr) {
            return isMapOp(expr) || isFilterOp(expr) || isReduceOp(expr);
        }

        private boolean isMapOp(MongoExpression expr) {
            return expr != null && expr.getExpressionType() == ExpressionType.ARRAY_OP && expr.getOpType() == MongoArrayOp.MAP;
        }

        private boolean isFilterOp(MongoExpression expr) {
            return expr != null && expr.getExpressionType() == ExpressionType.ARRAY_OP && expr.getOpType() == MongoArrayOp.FILTER;
        }

        private boolean isReduceOp(MongoExpression expr) {
            return expr != null && expr.getExpressionType() == ExpressionType.ARRAY_OP && expr.getOpType() == MongoArrayOp.REDUCE;
        }

        private boolean isCondOp(MongoExpression expr) {
            return expr != null && expr.getExpressionType() == ExpressionType.COND_OP;
        }

        private boolean isMergeObj(MongoExpression expr) {
            return expr != null && expr.getExpressionType() == ExpressionType.MERGE_OBJ;
        }

        /**
         * True when this context or any enclosing one belongs to a $map.
         */
        private boolean belongsToMapOp(TranslationContext ctx) {
            for (TranslationContext currentCtx = ctx; currentCtx != null; currentCtx = currentCtx.parent) {
                if (isMapOp(currentCtx.expr)) {
                    return true;
                }
            }
            return false;
        }


        /**
         * Searches all descendants, at any depth, for a $filter.
         */
        private boolean containsFilterOp(MongoExpression expr) {
            MongoExpression[] children = expr.getChildExpressions();
            for (MongoExpression child: children) {
                if (child != null) {
                    if (isFilterOp(child) || containsFilterOp(child)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Bind callbacks run in list order. Each one receives the index of the last bound parameter
     * and returns the index of the last one it set.
     */
    public interface StatementBinder {
        int bind(PreparedStatement stmt, int index) throws SQLException;
    }

    // scalars are wrapped in a document for the conversion
    public OracleJsonValue convertBsonValueToOsonValue(BsonValue value) throws MongoSodaException {
        try {
            if (value.isDocument()) {
                // A document converts straight to an OSON value, with no wrapping.
                return handler.bsonToOsonDocument(value.asDocument(), null, false).getContentAs(OracleJsonValue.class);
            }

            BsonDocument doc = new BsonDocument();
            doc.put("x", value);
            OracleJsonObject obj = handler.bsonToOsonDocument(doc, null, false).getContentAs(OracleJsonObject.class);
            // The scalar is read back from the wrapper under the same key "x".
            return obj.get("x");
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        }
    }
}
