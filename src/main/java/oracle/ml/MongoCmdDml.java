/*
 * Runs a findAndModify command against a SODA collection. executeCmd reads the command fields into
 * instance state, rejects bad combinations, checks privileges and then calls runFindAndModify.
 * runFindAndModify locates at most one document: it locks by _id when the filter names one, or
 * otherwise reads the first row of a locking cursor whose filter may carry an $orderby built by
 * combineFilterSort. It then removes that document, replaces it, applies update operators through
 * OperatorUpdate, or inserts an upsert document seeded by filterToUpsertDoc. It answers with
 * lastErrorObject and value, and value may be projected by selectFields; the other static helpers
 * convert projections, array filters and merge-patch updates.
 */
package oracle.ml;

import jakarta.json.stream.JsonGenerator;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import oracle.soda.OracleDocument;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDateTime;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonNull;
import org.bson.BsonObjectId;
import org.bson.BsonString;
import org.bson.BsonTimestamp;
import org.bson.BsonValue;
import org.bson.types.ObjectId;

public class MongoCmdDml extends MongoCmd {
	/**
	 * Subtype constant; getCommandName returns "findAndModify" whatever subtype the instance
	 * holds.
	 */
	static final int FINDANDMODIFY = 1;

	String dbName;
	String collName;

	/**
	 * Sort document from the command; it affects only the cursor path, where combineFilterSort
	 * turns it into an $orderby clause.
	 */
	BsonDocument sort;

	/*
	 * The filter condition
	 */
	BsonDocument filter;

	/*
	 * The projection document
	 */
	BsonDocument selector;

	/*
	 * Update documet
	 */
	BsonDocument update;

	/*
	 * arrayFilters
	 */
	HashMap<String, BsonDocument> arrayFilters;

	/*
	 * remove document returns it without any changes
	 */
	boolean removeFlag;

	/*
	 * option to specify if an upsert operation (insert a document in case the
	 * documents does not exists) should be performed (if not provided, default is
	 * false).
	 */
	boolean upsertFlag;

	/*
	 * flag to set if the returned document either returns the document as it was
	 * before update (default value: false), or the document after the update (set
	 * this field to true)
	 */
	boolean newFlag;

	/**
	 * Raw "hint" value of any BSON type; it is passed to lockDocuments, and a document form
	 * holding a $type subdocument also steers the sort datatypes in combineFilterSort.
	 */
	BsonValue hint;

	/**
	 * Clears every parsed field so one instance can serve another command; the three flags return
	 * to their false defaults.
	 */
	@Override
	void reset() {
		super.reset();
		this.dbName = null;
		this.collName = null;
		this.filter = null;
		this.sort = null;
		this.selector = null;

		this.update = null;
		this.arrayFilters = null;
		this.removeFlag = false;
		this.upsertFlag = false;
		this.newFlag = false;
		this.hint = null;
	}

	@Override
	protected String getCommandName(int subType) {
		return "findAndModify";
	}

	/**
	 * Help text lists the collection argument first, then the optional query, sort, fields,
	 * update, remove, upsert and new arguments.
	 */
	@Override
	public void getCommandInfo(MongoContext.HelpBuilder bldr) {
		bldr.addText(MongoMessage.HLP_FINDANDMODIFY.get());

		bldr.startExample();
		bldr.addArgument(getCommandName(), "<collection name>");
		bldr.addArgument("query", "{filter condition}", true);
		bldr.addArgument("sort", "{order by condition}", true);
		bldr.addArgument("fields", "{projection condition}", true);
		bldr.addArgument("update", "{update specification}", true);
		bldr.addArgument("remove", "<boolean>", true);
		bldr.addArgument("upsert", "<boolean>", true);
		bldr.addArgument("new", "<boolean>", true);
		bldr.endExample();
	}

	/**
	 * Used only by copy, to bind a fresh instance to a context.
	 */
	private MongoCmdDml(MongoContext ctx, int subType) {
		super(ctx, subType);
	}

	public MongoCmdDml(int subType) {
		super(subType);
	}

	/**
	 * The copy keeps only subType; all parsed command state starts empty in the new instance.
	 */
	@Override
	public MongoCmdDml copy(MongoContext ctx) {
		return new MongoCmdDml(ctx, subType);
	}

	/**
	 * Logs the collection plus the remove, upsert and new flags; filter and update contents are
	 * not written.
	 */
	@Override
	public void writeLog(JsonGenerator gen) {
		this.logCol(gen, dbName, collName);
		gen.writeKey("remove");
		gen.write(removeFlag);

		gen.writeKey("upsert");
		gen.write(upsertFlag);

		gen.writeKey("new");
		gen.write(newFlag);
	}

	/**
	 * Parses and validates first, then runs the command; a wrongly typed field surfaces as
	 * BsonInvalidOperationException and is rewrapped as MongoSodaException, while errors from
	 * runFindAndModify pass through unwrapped because the call sits outside the try.
	 */
	@Override
	public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> data) throws MongoSodaException {

		this.dbName = dbname;

		try {

			// The collection name is the value of the command's own key, found case-insensitively.
			this.collName = getStringIgnoreCase(cmd, commandName);

			/*
			 * filter is $query, sort is $orderby
			 */
			this.filter = getDocumentField(cmd, "query", false, true);
			this.sort = getDocumentField(cmd, "sort", false, true);
			this.selector = getDocumentField(cmd, "fields", false, false);
			this.update = getDocumentField(cmd, "update", false, true);

			BsonDocument collation = getDocumentField(cmd, "collation", false);
			// A collation is accepted only when checkCollation approves it; otherwise the whole
			// command fails.
			if (collation != null && !checkCollation(collation)) {
				throw buildException(MongoMessage.RR_NOT_SUPPORT_OPTION, commandName, "collation");
			}

			// Each flag is false when the command omits it.
			this.removeFlag = BsonJsonUtils.getAsBoolean(cmd, "remove", false);
			this.upsertFlag = BsonJsonUtils.getAsBoolean(cmd, "upsert", false);
			this.newFlag = BsonJsonUtils.getAsBoolean(cmd, "new", false);
			BsonArray afilters = getArrayField(cmd, "arrayFilters", false, true);

			// Stays null when the command has no arrayFilters; OperatorUpdate then throws on any
			// $[id] path element.
			this.arrayFilters = getArrayFilters(afilters);

			/**
			 * The hint command - / $type for the moment.
			 * 
			 */
			this.hint = cmd.get("hint");

			// remove cannot be combined with new, upsert or update, and without remove an update
			// is required; for example {remove:true, new:true} fails naming remove and new.
			if (removeFlag) {
				if (newFlag) {
					throw buildException(MongoMessage.RR_ARG_COMBINATION, commandName, "remove", "new");
				}
				if (upsertFlag) {
					throw buildException(MongoMessage.RR_ARG_COMBINATION, commandName, "remove", "upsert");
				}
				if (update != null) {
					throw buildException(MongoMessage.RR_ARG_COMBINATION, commandName, "remove", "update");
				}
			} else if (this.update == null) {
				throw buildException(MongoMessage.RR_MISSING_ARGUMENT, "update", commandName);
			}
			// The handler for this database is fetched before the privilege checks and is used by
			// every step of runFindAndModify.
			this.sodaHandler = mgr.getHandler(this.dbName);

			/*
			 * Check permissions READ , + Write permission or REMOVE if needed
			 */
			checkPermission(MongoPrivilege.FIND);
			checkPermission(MongoPrivilege.UPDATE);

			if (upsertFlag) {
				checkPermission(MongoPrivilege.INSERT);
			}
			if (removeFlag) {
				checkPermission(MongoPrivilege.REMOVE);
			}

		} catch (BsonInvalidOperationException e) {
			throw new MongoSodaException(e);
		}

		this.runFindAndModify();

		// Errors recorded on the context are cleared only after the command completes without
		// throwing.
		ctx.clearErrors();
	}

	/**
	 * Logs the request, ensures the collection exists, opens a local transaction unless the caller
	 * is already in one, locates and changes at most one document, commits, and fills the response
	 * body.
	 */
	private void runFindAndModify() throws MongoSodaException {
		/*
		 * Profile or log
		 */
		MongoAccessLog.RequestLog writer = ctx.getRequestLog();

		writer.write("db", this.dbName);
		writer.write("coll", this.collName);
		if (this.removeFlag) {
			writer.write("type", "remove");
		} else {
			/*
			 * Is it a replace operation
			 */
			boolean replace = (update.isEmpty() ? true : !update.getFirstKey().startsWith("$"));
			// Replacement means an empty update or one whose first key lacks a $ prefix: {a:1}
			// logs "replace", {$set:{a:1}} logs "op"; only the first key decides here.
			if (replace) {
				writer.write("type", "replace");
			} else {
				writer.write("type", "op");
			}
		}
		writer.write("upsert", this.upsertFlag);

		/*
		 * The answer
		 */
		BsonDocument body = response.initBody();
		// n starts at 1 and is lowered to 0 on each path that finds or inserts nothing.
		BsonDocument lastErrorObject = new BsonDocument();
		lastErrorObject.put("n", MongoContext.BSON_ONE);
		body.put("lastErrorObject", lastErrorObject);

		/*
		 * Does the collection exist; a missing collection is only created for an upsert
		 */
		boolean newCollection = !this.sodaHandler.setCollection(this.collName, this.commandName);

		// Cleared when the _id fast path proves that no document can match, so the cursor scan is
		// skipped.
		boolean runCursor = true;

		// setCollection returned false, so the collection is absent; without upsert the reply is
		// value null, n 0 and updatedExisting false, and it returns before any transaction is
		// started.
		if (newCollection) {
			if (!this.upsertFlag) {
				/*
				 * if the document is not found -> return null
				 */
				body.put("value", new BsonNull());
				lastErrorObject.put("n", MongoContext.BSON_ZERO);
				lastErrorObject.put("updatedExisting", new BsonBoolean(false));
				body.put("ok", MongoContext.BSON_DOUBLE_ONE);
				return;
			}
			// Creating the collection needs CREATECOLLECTION, is refused inside a caller's
			// transaction, and a null result from createCollection fails the command.
			checkPermission(this.collName, MongoPrivilege.CREATECOLLECTION);
			if (ctx.isInTransaction()) {
				throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR,
						"Create collection not supported in transaction");
			}
			if (this.sodaHandler.createCollection(this.collName, null) == null) {
				throw buildException(MongoMessage.RR_OPERATION_FAILED, "createCollection");
			}
		}

		/*
		 * Reject options not supported by duality views
		 */
		this.sodaHandler.disallowUnsupportedDualityViewOptions(upsertFlag, arrayFilters);

		// oldDoc ends up as the reply's value: the document before the change by default, the
		// document after it when new is set, or null.
		BsonDocument oldDoc = null;
		BsonDocument newDoc = null;

		/*
		 * Is it a replace operation
		 */
		boolean replace = false;

		// For operator updates newDoc is seeded from the filter's equality conditions; for example
		// filter {a:1, b:{$gt:2}} seeds {a:1}. The seed survives only on the upsert path, because
		// a found document replaces it with ctx.decode(oldDoc).
		if (update != null) {
			replace = (update.isEmpty() ? true : !update.getFirstKey().startsWith("$"));
			if (!replace) {
				newDoc = MongoCmdDml.filterToUpsertDoc(this.filter);
			}
		}

		BsonValue oldKey = null;
		String soid = null;

		// A local transaction is opened only when the caller has none; it is committed further
		// down under the same condition.
		if (!ctx.isInTransaction()) {
			this.sodaHandler.startTransaction();
		}

		/*
		 * oldKey is set when a single document can be found given the _id is specified
		 */
		if (this.filter != null && !this.sodaHandler.isCollectionDualvBasedOrMatColumn()) {
			// Fast path for ordinary collections: when the filter yields an _id, the document is
			// locked directly by that key's string form.
			oldKey = BsonJsonUtils.getKeyFromFilter(filter);

			if (oldKey != null) {
				soid = BsonJsonUtils.getKeyAsString(oldKey);

				/*
				 * First check if there is an _id in the filter if yes find the document with
				 * for update clause.
				 */
				OracleDocument docval = this.sodaHandler.lockDocument(soid);

				// No document exists under that _id, so nothing can match the filter and the
				// cursor scan is skipped.
				if (docval == null) {
					runCursor = false;
				} else {
					oldDoc = this.sodaHandler.convertDocumentToBson(docval, soid, false);

					// The filter may hold conditions beyond _id, so the locked document must still
					// match all of it; a mismatch means no document matches.
					if (filter.size() > 0 && !BsonJsonUtils.match(oldDoc, this.filter, null)) {
						oldDoc = null;
						runCursor = false;
					}
				}
			}

		}

		/*
		 * No document found by _id: lock the first document matching the filter
		 */
		if (oldDoc == null && runCursor) {
			OracleDocument ofilter = null;
			OracleDocument oselector = null;

			boolean isJsonType = this.sodaHandler.isCollectionJson23();

			// The filter is cloned so rewriting and sort wrapping work on a separate document from
			// this.filter, which OperatorUpdate later reads for positional $ lookups.
			BsonDocument newFilter = this.filter == null ? null : this.filter.clone();

			if (newFilter != null) {
				newFilter = MongoSodaFilter.rewrite(newFilter, !this.sodaHandler.isCollectionDualvBasedOrMatColumn(),
						this.sodaHandler.isCollectionDualityViewBased());
			}

			if (this.sort != null) {
				// With a sort the filter becomes {$query, $orderby}; the minMax option is switched
				// on only for collections that report isCollectionJson23.
				newFilter = combineFilterSort(newFilter, this.sort, this.hint, isJsonType);
			}

			if (newFilter != null) {
				ofilter = this.sodaHandler.convertBsonToDocument(newFilter, (BsonValue) null, false);
			}

			/*
			 * The cursor returns the first element
			 */
			int limit = MongoSodaHandler.UNLIMITED_ROWS;
			// The cursor starts at offset 0 with no row limit, but only its first document is read
			// before it is closed.
			MongoCursor cursor = this.sodaHandler.lockDocuments(null, ofilter, oselector, 0L, limit, false, this.hint);

			if (cursor == null) {
				throw buildException(MongoMessage.RR_OPERATION_FAILED, "lockDocuments");
			}

			// next returns null when no document matches the filter.
			oldDoc = cursor.next();

			// For duality-view or materialized-column collections the key comes from the cursor
			// rather than from the document's content.
			if (oldDoc != null && this.sodaHandler.isCollectionDualvBasedOrMatColumn()) {
				soid = cursor.getLastKey();
			}

			try {
				cursor.close();
			} catch (IOException e) {
				throw new MongoSodaException(e);
			}
		}

		int num = 0;

		if (oldDoc != null) {
			// The key is taken again from the found document, overwriting any value from the
			// filter.
			oldKey = BsonJsonUtils.getKeyValue(oldDoc, this.sodaHandler.isCollectionDualvBasedOrMatColumn());

			if (!this.sodaHandler.isCollectionDualvBasedOrMatColumn() && oldDoc != null) {
				soid = BsonJsonUtils.getKeyAsString(oldKey);
			}

			if (this.removeFlag) {

				// num is the delete count; oldDoc keeps the removed document, which becomes the
				// reply's value.
				num = this.sodaHandler.deleteDocument(soid);
			} else {
				OracleDocument odoc;
				if (replace) {
					// checkReplaceUpdate checks every top-level key, unlike the first-key test
					// above, so {a:1, $set:{b:2}} reaches this branch but is rejected; the
					// replacement is converted with the found document's key.
					checkReplaceUpdate(update);
					odoc = this.sodaHandler.convertBsonToDocument(update, oldKey, true);
				} else {

					// The operators are applied to newDoc, which holds ctx.decode(oldDoc);
					// isInsert is false, so $setOnInsert writes nothing here.
					newDoc = ctx.decode(oldDoc);

					/*
					 * udpate op
					 */
					OperatorUpdate updateOp = new OperatorUpdate(update, this.arrayFilters, this.filter, this.upsertFlag,
							ctx);

					updateOp.runUpdate(newDoc, false);

					odoc = this.sodaHandler.convertBsonToDocument(newDoc, (String) null, false);
				}

				// When new is set and a row was replaced, value is rebuilt from the written
				// document instead of the one before the change.
				num = this.sodaHandler.replaceDocument(soid, odoc, false);

				if (this.newFlag && num > 0) {
					if (this.sodaHandler.isCollectionDualvBasedOrMatColumn()) {
						oldDoc = this.sodaHandler.convertDocumentToBson(odoc, (String) null, false);

					} else {
						/*
						 * May return a partial result
						 */
						oldDoc = this.sodaHandler.convertDocumentToBson(odoc, soid, soid != null);
					}
				}

				// updatedExisting is true whenever a document was found, whatever count
				// replaceDocument returned.
				lastErrorObject.put("updatedExisting", new BsonBoolean(true));

			}
		} else if (this.upsertFlag) {
			// No match and upsert set; operator updates act on the filter-derived seed, for
			// example filter {a:1} with {$inc:{n:2}} yields an insert built from {a:1} plus the
			// $inc result.
			if (!replace) {

				/*
				 * as filter does not find the document, but we an "upsert",
				 * transform the filter into a document and apply the update operators
				 * ($inc, ...)
				 */
				OperatorUpdate updateOp = new OperatorUpdate(update, this.arrayFilters, this.filter, this.upsertFlag,
						ctx);
				// isInsert is true, so $setOnInsert fields are written into the new document.
				updateOp.runUpdate(newDoc, true);

				OracleDocument insDoc = this.sodaHandler.convertBsonToDocument(newDoc, (String) null, false);
				// The inserted key is returned; a null key leaves value unset and lowers n to 0
				// below.
				soid = this.sodaHandler.putDocument(insDoc);

				if (soid != null) {
					/*
					 * return the new value
					 */
					oldDoc = this.sodaHandler.convertDocumentToBson(insDoc, soid, true);
				}
			} else {
				// A replacement upsert inserts the update document itself; oldKey may still hold
				// the filter's _id from the fast path and is passed along with it.
				checkReplaceUpdate(update);
				boolean removeOldKey = update.containsKey("_id");
				OracleDocument doc = this.sodaHandler.convertBsonToDocument(update, oldKey, removeOldKey);
				soid = this.sodaHandler.putDocument(doc);
				oldDoc = update;
			}

			// Without new, the document before an insert is reported, which is null.
			if (!this.newFlag) {
				/*
				 * Do not return the new doc, but the old one, i.e. null
				 */
				oldDoc = null;
			}

			lastErrorObject.put("updatedExisting", new BsonBoolean(false));

			// On success the upserted key is reported, and it is looked up when it is not already
			// known.
			if (soid != null) {
				if (oldKey == null) {
					if (this.sodaHandler.isCollectionDualvBasedOrMatColumn()) {
						// Duality-view and materialized-column keys are read back from the stored
						// document, because soid alone does not give the key value.
						BsonDocument bDoc = this.sodaHandler
								.convertDocumentToBson(this.sodaHandler.getDocument(soid, null), null, false);
						oldKey = BsonJsonUtils.getKeyValue(bDoc, this.sodaHandler.isCollectionDualvBasedOrMatColumn());
					} else {
						// On an ordinary collection, a replacement's own _id is reported; otherwise
						// a generated key is expected to be an ObjectId hex string for the upserted field.
						oldKey = (replace && update.containsKey("_id")) ? update.get("_id")
								: new BsonObjectId(new ObjectId(soid));
					}
				}

				lastErrorObject.put("upserted", oldKey);
			} else {
				// Insert produced no key, so nothing counts as modified.
				lastErrorObject.put("n", MongoContext.BSON_ZERO);
			}
		} else {
			// Nothing matched and no upsert was requested.
			lastErrorObject.put("n", MongoContext.BSON_ZERO);
			lastErrorObject.put("updatedExisting", new BsonBoolean(false));
		}

		// Commits only the transaction this method opened; a caller's transaction is left for the
		// caller.
		if (!ctx.isInTransaction()) {
			this.sodaHandler.endTransaction(true);
		}

		if (oldDoc != null) {
			// The projection applies only to the returned value, never to what was stored.
			if (this.selector != null) {
				oldDoc = this.selectFields(this.selector, oldDoc);
			}

			body.put("value", oldDoc);
		} else {
			body.put("value", new BsonNull());
		}
		body.put("ok", MongoContext.BSON_DOUBLE_ONE);
	}

	/**
	 * Shared constant values used to build the $orderby field entries in combineFilterSort.
	 */
	private final static BsonString ASC_STRING = new BsonString("asc");

	private final static BsonString DESC_STRING = new BsonString("desc");

	private final static BsonBoolean SORT_BY_MINMAX = new BsonBoolean(true);

	private final static BsonString NUM_TYPE = new BsonString("NUMBER");

	private final static BsonString DATE_TYPE = new BsonString("DATE");

	private final static BsonString TS_TYPE = new BsonString("TIMESTAMP");

	/**
	 * Wraps a filter and sort into {$query, $orderby:{$fields:[...], $lax:true}}. For example
	 * filter {a:{$gt:1}} with sort {a:-1}, no hint and minMax false gives $fields [{path:"a",
	 * order:"desc", datatype:"NUMBER"}]. A null or empty sort returns the filter unchanged. Sort
	 * values must be numbers whose int value is 1 or -1, so 1.5 truncates to 1 and sorts
	 * ascending, while 2 is rejected.
	 */
	public static BsonDocument combineFilterSort(BsonDocument filter, BsonDocument sort, BsonValue hint, boolean minMax)
			throws MongoSodaException, BsonInvalidOperationException {
		if (sort == null) {
			return filter;
		}
		if (sort.size() == 0) {
			return filter;
		}

		BsonDocument typeHints = null;
		// Only a hint shaped {$type:{path:"number"|"date"|"dateTime"}} supplies types, mapped to
		// NUMBER, DATE and TIMESTAMP; any other string adds no datatype but still suppresses the
		// filter-based guess below.
		if (hint != null && hint.isDocument()) {
			BsonValue typeVal = hint.asDocument().get("$type");
			if (typeVal != null && typeVal.isDocument()) {
				typeHints = (BsonDocument) typeVal;
			}
		}
		// A null filter becomes the shared empty document as $query.
		if (filter == null) {
			filter = MongoContext.EMPTY_DOCUMENT;
		}

		BsonDocument wrappedFilter = new BsonDocument();
		wrappedFilter.put("$query", filter);

		BsonArray fieldsArray = new BsonArray();
		Set<Map.Entry<String, BsonValue>> entries = sort.entrySet();
		for (Map.Entry<String, BsonValue> nvpair : entries) {
			BsonDocument doc = new BsonDocument();
			BsonValue bval = nvpair.getValue();
			if (!bval.isNumber()) {
				throw MongoSodaException.buildException(MongoMessage.RR_INVALID_TYPE, "sort",
						bval.getBsonType().toString());
			}
			String spath = nvpair.getKey();
			doc.put("path", new BsonString(spath));

			int order = bval.asNumber().intValue();
			if (order == 1) {
				doc.put("order", ASC_STRING);
			} else if (order == -1) {
				doc.put("order", DESC_STRING);
				order = -order;
			} else {
				throw MongoSodaException.buildException(MongoMessage.RR_INVALID_SORT_DIR);
			}

			// Every field entry gets sortByMinMax when minMax is true.
			if (minMax) {
				doc.put("sortByMinMax", SORT_BY_MINMAX);
			}

			String type = null;
			if (typeHints != null) {
				BsonValue val = typeHints.get(spath);
				if (val != null && val.isString()) {
					type = val.asString().getValue();
				}
				if (type != null) {
					if (type.equals("number")) {
						doc.put("datatype", NUM_TYPE);
					} else if (type.equals("date")) {
						doc.put("datatype", DATE_TYPE);
					} else if (type.equals("dateTime")) {
						doc.put("datatype", TS_TYPE);
					}
				}
			}

			// Without a type hint, NUMBER is inferred only when the filter's condition on this
			// exact path is a document whose operators are all $gt, $gte, $lt or $lte with numeric
			// operands: {a:{$gte:1,$lt:5}} qualifies, while {a:{$gt:1,$ne:3}}, {a:5} and {a:{}} do
			// not.
			if (type == null) {
				/*
				 * No types are specified, check the query selector
				 */
				boolean isNumeric = false;
				BsonValue tgt = filter.get(spath);
				if (tgt != null && tgt.isDocument()) {
					// We have a condition on a path
					BsonDocument filterTarget = tgt.asDocument();
					for (Map.Entry<String, BsonValue> entry : filterTarget.entrySet()) {
						String key = entry.getKey();
						if (!entry.getValue().isNumber()) {
							isNumeric = false;
							break;
						}

						if (key.equals("$gt") || key.equals("$gte") || key.equals("$lt") || key.equals("$lte")) {
							isNumeric = true;
						} else {
							isNumeric = false;
							break;
						}
					}
				}
				if (isNumeric) {
					doc.put("datatype", NUM_TYPE);
				}
			}

			fieldsArray.add(doc);
		}

		BsonDocument orderBy = new BsonDocument();
		orderBy.put("$fields", fieldsArray);
		// $lax is always set on the generated $orderby.
		orderBy.put("$lax", BsonBoolean.TRUE);

		wrappedFilter.put("$orderby", orderBy);

		return wrappedFilter;
	}

	/**
	 * Transform projection string from mongoDb notation, i.e. a.b.c
	 */
	static BsonDocument translateProjection(BsonDocument doc) {
		// Every key except _id passes through translatePathString; the value objects are put into
		// the new selector unchanged.
		BsonDocument selector = new BsonDocument();

		for (Map.Entry<String, BsonValue> entry : doc.entrySet()) {
			String path = entry.getKey();
			if (!path.equals("_id")) {
				path = MongoSodaFilter.translatePathString(path);
			}
			selector.put(path, entry.getValue());
		}
		return selector;
	}

	/**
	 * Always throws, so callers treat the call as the end of their current path.
	 */
	static void throwInvalidUpdate(String reason) throws MongoSodaException {
		MongoMessage msg = MongoMessage.RR_INVALID_UPDATE;
		throw MongoSodaException.buildException(msg, reason);
	}

	/**
	 * Maps each array filter to the identifier extractRefKey finds in it; for example
	 * {"e.grade":{$gte:85}} is stored under "e". A null array gives a null map, a later filter
	 * with the same identifier replaces an earlier one, and a non-document entry or one without an
	 * identifier fails.
	 */
	static HashMap<String, BsonDocument> getArrayFilters(BsonArray afilters) throws MongoSodaException {
		HashMap<String, BsonDocument> filters = null;

		if (afilters != null) {

			filters = new HashMap<String, BsonDocument>();

			for (BsonValue filterVal : afilters) {

				if (filterVal.isDocument()) {

					BsonDocument arrayFilter = (BsonDocument) filterVal;

					String key = extractRefKey(arrayFilter);

					if (key != null) {
						filters.put(key, arrayFilter);
					} else {
						/*
						 * Array filter != *[xxxx] and index key missing
						 */
						throw buildException(MongoMessage.RR_INVALID_ARGUMENT, "arrayFilter");
					}
				} else {
					/*
					 * Array filter != *[xxxx] and index key missing
					 */
					throw buildException(MongoMessage.RR_INVALID_ARGUMENT, "arrayFilter");
				}
			}
		}

		return filters;
	}

	/**
	 * Builds the base document for an upsert from equality conditions in the filter. Top-level
	 * $and clauses with exactly one key are merged in; other operators are ignored. A null filter
	 * gives an empty document.
	 */
	static BsonDocument filterToUpsertDoc(BsonDocument qDoc) throws MongoSodaException {

		BsonDocument insertDoc = new BsonDocument();
		if (qDoc == null) {
			return insertDoc;
		}

		Set<Map.Entry<String, BsonValue>> entries = qDoc.entrySet();
		for (Map.Entry<String, BsonValue> qvpair : entries) {
			String fields = qvpair.getKey();
			BsonValue value = qvpair.getValue();

			if (fields.startsWith("$")) {
				/*
				 * boolean operators, $and, $or, ...
				 */
				if (fields.equals("$and") && value.isArray()) {
					BsonArray clauses = value.asArray();
					int len = clauses.size();

					for (int i = 0; i < len; i++) {
						BsonValue term = clauses.get(i);

						// A non-document term inside $and fails the command instead of being
						// skipped; clauses with several keys are silently skipped.
						if (!term.isDocument()) {
							throwInvalidUpdate("invalid filter");
						} else {
							BsonDocument entry = (BsonDocument) term;

							if (entry.size() == 1) {

								String key = entry.getFirstKey();

								/*
								 * Ignore expr clause
								 */
								if (!key.startsWith("$")) {

									BsonValue val = entry.get(key);

									addEntry(insertDoc, key, val);
								}
							}
						}
					}
				}
			} else {
				addEntry(insertDoc, fields, value);
			}
		}

		return insertDoc;

	}

	/**
	 * A value of {$eq:v} is unwrapped to v, while any other operator document, or an $eq holding
	 * one, adds nothing; only the first key of the value document is examined. A dotted field
	 * builds nested documents, so "a.b.c" with 1 gives {a:{b:{c:1}}}.
	 */
	private static void addEntry(BsonDocument insertDoc, String fields, BsonValue value) {
		if (value.isDocument()) {
			String key = value.asDocument().getFirstKey();

			if (key != null && key.startsWith("$")) {
				if (key.equals("$eq")) {
					value = value.asDocument().get(key);

					/*
					 * compound clause in $eq { } not supported
					 */
					if (value.isDocument() && value.asDocument().getFirstKey().startsWith("$")) {
						return;
					}
				} else {
					/*
					 * All others operators not supported
					 */
					return;
				}
			}
		}
		/*
		 * Compile a.b.c Needs to be _id.name or name.a
		 */
		String key = null;
		BsonDocument doc = insertDoc;

		// Each token except the last opens or reuses a subdocument; a non-document value already
		// at that key is replaced by a new empty document.
		if (fields.contains(".")) {
			StringTokenizer paths = new StringTokenizer(fields, ".");
			String token = null;

			while (paths.hasMoreTokens()) {
				token = paths.nextToken();

				if (key != null) {
					BsonValue val = doc.get(key);
					BsonDocument newdoc;

					if (val != null && val.isDocument()) {
						newdoc = (BsonDocument) val;
					} else {
						newdoc = new BsonDocument();
						doc.put(key, newdoc);
					}
					doc = newdoc;
				}

				key = token;
			}

			/*
			 * Add value
			 */
			doc.put(key, value);
		} else {
			key = fields;
			doc.put(key, value);
		}
	}

	/**
	 * Returns the text before the first dot of the first key, so {"x.a":{$gt:1}} gives "x"; a
	 * first key starting with $ is followed into its value only when that value is a document, so
	 * an array value such as $and's yields null. An empty filter gives null.
	 */
	static String extractRefKey(BsonDocument filter) {

		if (filter.size() == 0) {
			return null;
		}

		String key = filter.getFirstKey();

		if (key.startsWith("$")) {
			BsonValue val = filter.get(key);

			if (val.isDocument()) {
				return extractRefKey((BsonDocument) val);
			} else {
				return null;
			}
		} else {
			if (key != null) {
				int idx = key.indexOf(".");

				if (idx >= 0) {
					return key.substring(0, idx);
				} else {
					return key;
				}
			}
		}

		return null;
	}

	/**
	 * Turns an update that uses only $set, $unset and $currentDate into a merge-patch document;
	 * for example {$set:{"a.b":1}, $unset:{c:""}} gives {a:{b:1}, c:null}. It returns null when
	 * any other known operator, a $ or numeric path token, or a $set to null appears, and throws
	 * on unknown operators, non-document or empty operator values, _id changes and repeated keys.
	 * An empty update is returned as is.
	 */
	static BsonDocument updateToMergePatch(MongoContext ctx, BsonDocument updateDoc) throws MongoSodaException {
		if (updateDoc.isEmpty()) {
			return updateDoc;
		}

		BsonDocument mergeDoc = new BsonDocument();

		Set<Map.Entry<String, BsonValue>> entries = updateDoc.entrySet();

		BsonDateTime date = null;
		BsonTimestamp timestamp = null;

		for (Map.Entry<String, BsonValue> nvpair : entries) {

			String op = nvpair.getKey();

			boolean unset = false;
			boolean setDate = false;

			switch (op) {
			case "$set":
				unset = false;
				break;
			case "$unset":
				unset = true;
				break;
			case "$currentDate":
				setDate = true;
				break;
			case "$inc":
			case "$min":
			case "$max":
			case "$mul":
			case "$rename":
			case "$setOnInsert":
			case "$addToSet":
			case "$pop":
			case "$pull":
			case "$push":
			case "$pullAll":
			case "$bit":
				// Not a mergePatch - reject
				return null;
			default:
				throwInvalidUpdate("unsupported modification " + op);
			}

			// Date and timestamp are built once per call from the execution start time; the
			// timestamp takes seconds as milliseconds/1000 and its increment from System.nanoTime
			// modulo one billion.
			if (setDate) {
				if (date == null) {
					date = new BsonDateTime(ctx.getExecStartTime());
				}
				if (timestamp == null) {
					/*
					 * time () in sec and nanosec
					 */
					timestamp = new BsonTimestamp((int) (ctx.getExecStartTime() / 1000),
							(int) (System.nanoTime() % 1000000000L));
				}
			}

			/*
			 * Rebuild paths
			 */
			BsonValue bval = nvpair.getValue();
			if (!(bval.isDocument())) {
				throwInvalidUpdate(op + " " + bval.getBsonType().toString());
			}

			BsonDocument opdoc = bval.asDocument();

			if (opdoc.size() == 0) {
				throwInvalidUpdate(op + " empty");
			}

			Set<Map.Entry<String, BsonValue>> oentries = opdoc.entrySet();
			for (Map.Entry<String, BsonValue> ovpair : oentries) {
				String fields = ovpair.getKey();

				String key = null;
				BsonDocument doc = mergeDoc;

				if (fields.equals("_id")) {
					throwInvalidUpdate("change of _id");
				}

				if (fields.contains(".")) {
					StringTokenizer paths = new StringTokenizer(fields, ".");
					String token = null;

					while (paths.hasMoreTokens()) {
						token = paths.nextToken();

						if (token.startsWith("$")) {
							// $ or positional - reject
							return null;
						}

						// A numeric token such as the 0 in "a.0" means an array element, which a
						// merge patch cannot address, so null is returned.
						try {
							Integer.parseInt(token);
							return null;
						} catch (NumberFormatException e) {
							/*
							 * expected
							 */
							;
						}

						if (key != null) {
							BsonValue val = doc.get(key);
							BsonDocument newdoc;

							if (val != null && val.isDocument()) {
								newdoc = (BsonDocument) val;
							} else {
								newdoc = new BsonDocument();
								doc.put(key, newdoc);
							}
							doc = newdoc;
						}

						key = token;

					}
				} else {
					key = fields;
				}

				BsonValue mval = ovpair.getValue();

				/*
				 * get the values of date replacement
				 */
				if (setDate) {
					if (mval.isBoolean()) {
						mval = date;
					} else if (mval.isDocument()) {
						BsonDocument mdoc = mval.asDocument();
						BsonValue dval = mdoc.get("$type");
						if (dval == null || !dval.isString()) {
							throwInvalidUpdate("Invalid type for $currentDate");
						}
						if (dval.asString().getValue().equals("date")) {
							mval = date;
						} else if (dval.asString().getValue().equals("timestamp")) {
							mval = timestamp;
						} else {
							throwInvalidUpdate("Invalid type for $currentDate");
						}
					} else {
						throwInvalidUpdate("Invalid type for $currentDate");
					}
				}

				// Two updates landing on the same key, such as $set a and $unset a, are rejected
				// rather than one overriding the other.
				if (doc.get(key) != null) {
					throwInvalidUpdate("Update conflict at '" + key + "'");
				}

				// $unset writes null, which marks the member for removal in a merge patch; for the
				// same reason a $set to null cannot be expressed and returns null below.
				if (unset) {
					doc.put(key, new BsonNull());
				} else {
					if (mval.isNull()) {
						/*
						 * nuke $ whatever this is
						 */
						return null;
					}
					doc.put(key, mval);
				}
			}
		}

		return mergeDoc;

	}

	/**
	 * Only top-level keys are checked; operators nested inside field values are not examined.
	 */
	static void checkReplaceUpdate(BsonDocument update) throws MongoSodaException {
		Set<String> keys = update.keySet();
		for (String key : keys) {
			if (key.startsWith("$"))
				throwInvalidUpdate("not a replace");
		}
	}

	/**
	 * Inclusion projections build a new document holding _id, unless it is excluded, plus each
	 * included key taken from ctx.decode(doc); if no key is included, the decoded document is
	 * returned with the excluded keys removed. For example {a:1,_id:0} on {_id:7,a:2,b:3} gives
	 * {a:2}, and {b:0} gives {_id:7,a:2}. Dotted keys are rejected.
	 */
	BsonDocument selectFields(BsonDocument selector, BsonDocument doc) throws MongoSodaException {
		BsonDocument document = null;
		BsonDocument oldDoc = ctx.decode(doc);

		boolean removeKey = false;
		boolean exclude = false; // not either removing _id/ -> inclusion

		BsonValue keyVal = doc.get("_id");
		BsonValue val = selector.get("_id");

		// A selector value of 0 or false for _id drops _id from inclusion projections; any other
		// non-numeric value throws.
		if (val != null && !isIncluded(val)) {
			removeKey = true;
		}

		Set<Map.Entry<String, BsonValue>> entries = selector.entrySet();

		for (Map.Entry<String, BsonValue> qvpair : entries) {
			String key = qvpair.getKey();

			if (key.indexOf('.') >= 0) {
				throwInvalidUpdate("selector not supported");
			}

			val = qvpair.getValue();

			if (isIncluded(val)) {
				if (document == null) {
					document = new BsonDocument();

					if (!removeKey) {
						document.put("_id", keyVal);
					}
				}

				document.put(key, oldDoc.get(key));
			} else {
				if (!key.equals("_id")) {
					exclude = true;
				}
				oldDoc.remove(key);
			}
		}

		if (document != null) {
			return document;
		} else {
			return oldDoc;
		}
	}

	/**
	 * Booleans count by their value and numbers by their int value, so 0.5 truncates to 0 and
	 * counts as excluded.
	 */
	private static boolean isIncluded(BsonValue val) {
		return val.isBoolean() ? val.asBoolean().getValue() : val.asNumber().intValue() != 0;
	}

	/**
	 * Applies update operators to a document in place. runUpdate sets the per-field state (op,
	 * fields, path, mval, addField, arrayOp) before each call to updateValue, which reads it, so
	 * updateValue is only meaningful when called through runUpdate and one instance serves one
	 * update at a time. The date and timestamp are computed once and reused for every $currentDate
	 * in the update.
	 */
	static class OperatorUpdate {
		BsonDocument updateDoc;
		BsonDocument targetDoc;
		Map<String, BsonDocument> arrayFilters;
		BsonDocument filter;

		boolean upsert;
		MongoContext context;

		boolean addField;
		boolean arrayOp;

		String op;
		String fields;
		String[] path = null;
		BsonValue mval;

		BsonTimestamp timestamp;
		BsonDateTime date;

		OperatorUpdate(BsonDocument updateDoc, Map<String, BsonDocument> arrayFilters, BsonDocument filter,
				boolean upsert, MongoContext ctx) {
			this.updateDoc = updateDoc;
			this.arrayFilters = arrayFilters;
			this.filter = filter;
			this.upsert = upsert;
			this.context = ctx;
		}

		/**
		 * Operators run in document order and each field is split on dots into path; the result is
		 * true if any field changed, and false for an empty update or a null target.
		 */
		boolean runUpdate(BsonDocument targetDoc, boolean isInsert) throws MongoSodaException {
			if (updateDoc.isEmpty() || targetDoc == null) {
				return false;
			}

			boolean updated = false;

			Set<Map.Entry<String, BsonValue>> entries = updateDoc.entrySet();
			for (Map.Entry<String, BsonValue> nvpair : entries) {
				op = nvpair.getKey();

				BsonValue bval = nvpair.getValue();
				/*
				 * Init add field validate if the field value can be added to the cloned
				 * documnt. (value == null)
				 */
				addField = false;

				/*
				 * From an update of a create a bew field with setOnInsert operation only if
				 * upsert is set to true (default = false);
				 */
				if (!this.upsert && op.equals("$setOnInsert")) {
					continue;
				}

				// These operators may create missing path segments; $setOnInsert counts only when
				// upsert is set.
				if (op.equals("$inc") || op.equals("$set") || op.equals("$currentDate") || op.equals("$push")
						|| op.equals("$addToSet") || (this.upsert && op.equals("$setOnInsert"))) {
					addField = true;
				}

				// Array operators require the final path segment to hold an array.
				arrayOp = op.equals("$pull") || op.equals("$push") || op.equals("$pullAll") || op.equals("$pop")
						|| op.equals("$addToSet");

				if (!(bval.isDocument())) {
					throwInvalidUpdate(op + " " + bval.getBsonType().toString());
				}

				BsonDocument opdoc = bval.asDocument();

				if (opdoc.size() == 0) {
					throwInvalidUpdate(op + " empty");
				}

				Set<Map.Entry<String, BsonValue>> oentries = opdoc.entrySet();
				for (Map.Entry<String, BsonValue> ovpair : oentries) {
					fields = ovpair.getKey();
					mval = ovpair.getValue();

					if (fields.equals("_id")) {
						throwInvalidUpdate("change of _id");
					}

					/*
					 * Rebuild paths or positional
					 */
					path = fields.split("\\.");

					// updateValue is called before the || so it runs for every field, even after
					// an earlier change.
					updated = updateValue(targetDoc, 0, null, -1, isInsert) || updated;

				}
			}
			return updated;
		}

		/**
		 * Walks path from step, starting at value; when the walk ends, doc and key or array and
		 * idx identify the slot to write. parrent and arrayIdx give that slot when the call starts
		 * at an array element with no steps left. Returns whether the operator changed anything.
		 */
		boolean updateValue(BsonValue value, int step, BsonArray parrent, int arrayIdx, boolean isInsert)
				throws MongoSodaException {
			BsonDocument doc = null;
			int idx = arrayIdx;
			BsonArray array = parrent;
			String key = null;
			boolean updated = false;
			boolean arrayOutOfRange = false;

			while (step < path.length) {
				doc = null;
				array = null;
				if (value.isDocument()) {
					doc = (BsonDocument) value;
				} else if (value.isArray()) {
					// can be document again for index
					array = value.asArray();
				} else {
					throwInvalidUpdate("invalid path");
				}

				key = path[step++];

				if (doc != null) {
					/*
					 * navigate
					 */
					value = doc.get(key);

					// A missing intermediate segment becomes an empty document and a missing final
					// segment of an array operator becomes an empty array; for example $set
					// "a.b.c" on {} first creates {a:{b:{}}} and then writes c.
					if (value == null && addField) {
						if (step < path.length) {
							value = new BsonDocument();
							doc.put(key, value);
						} else if (arrayOp) {
							value = new BsonArray();
							doc.put(key, value);
						}
						/*
						 * value = null can be treated within the upclate operation for new key value
						 *
						 * See have a slot $push etc
						 */
					}
				} else {
					if (array != null) {
						if (key.startsWith("$")) {
							/*
							 * Replace missing key with arrayFilter
							 */
							int idxc = key.indexOf("]");
							String ref = null;
							BsonValue pattern = null;
							boolean firstMatch = false;
							// For the positional "$", the filter key is the dotted path before this
							// step, so "a.$.b" looks up "a" and "x.y.$" looks up "x.y". The filter
							// must hold that exact key.
							if (key.equals("$")) {
								/*
								 * rebuild starting from 0 to step -1
								 */
								ref = "";
								firstMatch = true;
								for (int i = 0; i < step - 1; i++) {
									ref = ref + (i > 0 ? "." : "") + this.path[i];
								}

								pattern = filter.get(ref);

								if (pattern == null) {
									throwInvalidUpdate("Missing filter for " + ref);
								}

								ref = null;

							} else if (key.equals("$[]")) {
								// use all elements no need to evaluate eleemnts
							} else {
								// For "$[e]" the closing bracket sits at index 3, so ref is "e"
								// and its array filter must exist; "$[" followed directly by "]"
								// is handled above as $[], and any other short form fails with
								// "Missing filter".
								if (idxc > 2) {
									ref = key.substring(2, idxc);

									/*
									 * Check that arrayFilter exists
									 */
									if (this.arrayFilters != null && this.arrayFilters.containsKey(ref)) {
										pattern = this.arrayFilters.get(ref);
									} else {
										throwInvalidUpdate("Missing filter for " + ref);
									}
								} else {
									throwInvalidUpdate("Missing filter");
								}
							}

							// Each matching element is updated by recursing with step just past
							// the positional segment; with "$" only the first match is updated,
							// and either way this call returns here instead of continuing the
							// loop.
							for (int i = 0; i < array.size(); i++) {
								if (pattern == null || BsonJsonUtils.match(array.get(i), pattern, ref)) {
									value = array.get(i);

									/*
									 * continue updates with the rest of paths
									 */
									updated = updateValue(value, step, array, i, isInsert) || updated;

									/*
									 * if $ - No more calls updateValue are needed return
									 */
									if (firstMatch) {
										return updated;
									}

								}
							}
							return updated;
						} else {
							// A non-numeric key on an array ends the walk with no change and no
							// error.
							try {
								idx = Integer.parseInt(key);
							} catch (NumberFormatException e) {
								/*
								 * not an index
								 */
								return false;
							}

							// Negative indexes fail; an index at most 1500000 past the end is
							// allowed. For $set, $currentDate, $inc, $max, $min, $mul and $bit the
							// array is padded with nulls up to idx, so with size 2 and idx 4 it
							// becomes [x, y, null, null, null] before slot 4 is written.
							// arrayOutOfRange tells the operators that the slot had no previous
							// value.
							if (idx < 0 || idx >= array.size()) {
								if (idx < array.size()) {
									throwInvalidUpdate("Invalid field " + fields);
								} else {
									if (idx - array.size() > 1500000) {
										throwInvalidUpdate("is not possible to backfill more than 1500000 elements");
									}
									/*
									 * Can not set a value directly in the array has to be done in BsonValue
									 */
									arrayOutOfRange = true;
									// these operations fill the missing slots with null
									if (op.equals("$set") || op.equals("$currentDate") || op.equals("$inc")
											|| op.equals("$max") || op.equals("$min") || op.equals("$mul")
											|| op.equals("$bit")) {
										while (array.size() < (idx + 1)) {
											array.add(new BsonNull());
										}
									}
								}
							} else {
								/*
								 * idx is valid navigate to the path
								 */
								value = array.get(idx);
							}
						}
					} else {
						throwInvalidUpdate("Invalid field " + fields);
					}
				}
			}

			/*
			 * value == null OK for unset, addToSet
			 */
			if (mval == null || (value == null && !addField && !op.equals("$unset") && !op.equals("$addToSet"))) {
				// A missing leaf is allowed only for operators that create fields, $unset or
				// $addToSet; a null mval always fails.
				throwInvalidUpdate("Invalid field for " + op);
			}

			// A non-array leaf raises a plain RuntimeException here, not the invalid-update error.
			if (arrayOp) {
				/*
				 * array operations
				 */
				if (value.isArray()) {
					array = (BsonArray) value;
				} else {
					/*
					 * not am array
					 */
					throw new RuntimeException("Invalid field for " + op);
				}
			}
			/*
			 * doc == check if event some modification operations are executes If doc is not
			 * null then array != null
			 */

			/*
			 * Computes the value take the mval take the current value
			 */
			updated = true;
			// old keeps the value before the operator so no-op changes can report updated as
			// false.
			BsonValue old = value;

			switch (op) {

			case "$set":
				// An unchanged value is still written but does not count as an update.
				if (mval.equals(value)) {
					updated = false;
				}
				if (doc != null) {
					doc.put(key, mval);
				} else {
					array.set(idx, mval);
				}
				break;
			case "$unset":
				// In an array the element becomes null instead of being removed, so later indexes
				// keep their positions; unsetting a field that was absent counts as no change.
				if (doc != null) {
					doc.remove(key);
				} else {
					array.set(idx, new BsonNull());
				}
				/*
				 * In case an element of an array is set to BsonNULL
				 */
				if (value == null) {
					updated = false;
				}
				break;

			case "$currentDate":
				/*
				 * Is this a date or a timestamp
				 */
				if (date == null) {
					date = new BsonDateTime(context.getExecStartTime());
				}
				if (timestamp == null) {
					/*
					 * time () in sec and nanosec
					 */
					timestamp = new BsonTimestamp((int) (context.getExecStartTime() / 1000),
							(int) (System.nanoTime() % 1000000000L));
				}

				// true picks the date, {$type:"date"} the date and {$type:"timestamp"} the
				// timestamp; anything else fails.
				if (mval.isBoolean()) {
					mval = date;
				} else if (mval.isDocument()) {
					BsonDocument mdoc = mval.asDocument();
					BsonValue dval = mdoc.get("$type");
					if (dval == null || !dval.isString()) {
						throwInvalidUpdate("Invalid type for $currentDate");
					}
					if (dval.asString().getValue().equals("date")) {
						mval = date;
					} else if (dval.asString().getValue().equals("timestamp")) {
						mval = timestamp;
					} else {
						throwInvalidUpdate("Invalid type for $currentDate");
					}
				} else {
					throwInvalidUpdate("Invalid type for $currentDate");
				}

				if (doc != null) {
					doc.put(key, mval);
				} else {
					array.set(idx, mval);
				}

				break;

			case "$inc":
				// A present value is combined with mval by BsonJsonUtils.arith, and a null result
				// means the types cannot be combined; a missing or padded slot takes mval
				// directly, which must be numeric.
				if (value != null && !arrayOutOfRange) {
					value = BsonJsonUtils.arith(mval, value, false);
				} else {
					if (mval != null && mval.isNumber()) {
						value = mval;
					} else {
						throwInvalidUpdate("Invalid type for $inc");
					}
				}

				if (value == null) {
					throwInvalidUpdate("Invalid type for $inc");
				}

				if (old != null && old.equals(value)) {
					updated = false;
				}
				if (doc != null) {
					doc.put(key, value);
				} else {
					array.set(idx, value);
				}
				break;

			case "$max":
				// The field is written only when mval compares greater than the current value, or
				// when the slot was padded; $min below mirrors this with the opposite comparison.
				if (BsonJsonUtils.compareTo(value, mval) >= 0 && !arrayOutOfRange) {
					updated = false;
				} else {
					if (doc != null) {
						doc.put(key, mval);
					} else {
						array.set(idx, mval);
					}
				}
				break;

			case "$min":
				if (BsonJsonUtils.compareTo(value, mval) <= 0 && !arrayOutOfRange) {
					updated = false;
				} else {
					if (doc != null) {
						doc.put(key, mval);
					} else {
						array.set(idx, mval);
					}
				}
				break;

			case "$mul":
				// A padded slot becomes Int32 0; a missing field is written but does not count as
				// changed.
				value = BsonJsonUtils.arith(mval, value, true);
				if (arrayOutOfRange) {
					value = new BsonInt32(0);
				}
				if (value == null) {
					throwInvalidUpdate("Invalid type for $mul");
				} else if ((old == null) || old.equals(value)) {
					updated = false;
				}
				if (doc != null) {
					doc.put(key, value);
				} else {
					array.set(idx, value);
				}
				break;

			case "$rename":
				// Only document fields can be renamed; the value moves to the new key in the same
				// document, and the new name is not split on dots, so {$rename:{a:"b"}} turns
				// {a:1} into {b:1}.
				if (mval.isString() && doc != null) {
					/*
					 * remove the "value regardless of value
					 */
					doc.remove(key);
					String nkey = mval.asString().getValue();
					if (nkey.equals(key)) {
						throwInvalidUpdate("$rename must have different key");
					}
					doc.put(nkey, value);
				} else {
					throwInvalidUpdate("Invalid type for $rename");
				}
				break;

			case "$setOnInsert":
				// Writes only when the document is being inserted by an upsert; otherwise nothing
				// changes.
				if (this.upsert && isInsert) {
					if (doc != null) {
						doc.put(key, mval);
					} else {
						array.set(idx, mval);
					}
				} else {
					updated = false;
				}
				break;

			case "$pop":
				// A negative argument removes the first element and any other value removes the
				// last: on [1,2,3], -1 gives [2,3] and 1 gives [1,2]; an empty array is left
				// alone.
				idx = mval.asNumber().intValue();
				idx = (idx < 0) ? 0 : array.size() - 1;
				if (array.size() == 0) {
					updated = false;
				} else {
					array.remove(idx);
				}
				break;

			case "$pull":
				/*
				 * remove if equals mval
				 */
				Iterator<BsonValue> iter = array.iterator();
				int size = array.size();
				while (iter.hasNext()) {
					BsonValue val = iter.next();
					if (mval.isDocument()) {
						if (BsonJsonUtils.match(val, mval.asDocument(), null)) {
							iter.remove();
						}
					} else {
						if (BsonJsonUtils.compareTo(val, mval) == 0) {
							iter.remove();
						}
					}
				}

				if (size == array.size()) {
					updated = false;
				}
				break;

			case "$push":

				// With $each, $position picks the insertion point: a position at or past the size
				// appends, 0 to size-1 inserts there, a negative one counts from the end (size 5
				// with -2 inserts at 3), and one past the front inserts at 0. $sort and then
				// $slice run after the insertion. A document without $each is pushed as one
				// element.
				if (mval.isDocument()) {
					BsonDocument pDoc = mval.asDocument();
					if (pDoc.containsKey("$each")) {
						BsonArray each = pDoc.get("$each").asArray();

						size = array.size();

						if (!each.isEmpty()) {
							/*
							 * INT_MAX
							 */
							int pos = BsonJsonUtils.getNumAsInt32(pDoc, "$position", Integer.MAX_VALUE, false);
							if (pos >= size) {
								array.addAll(each);
							} else if (pos >= 0) {
								array.addAll(pos, each);
							} else if (-pos < size) {
								array.addAll(size + pos, each);
							} else {
								array.addAll(0, each);
							}
						}
						if (pDoc.containsKey("$sort")) {
							BsonValue sortSpec = pDoc.get("$sort");
							Comparator<BsonValue> comparator = BsonJsonUtils.getBsonComparator(sortSpec);
							if (comparator != null) {
								array.sort(comparator);
							} else {
								throwInvalidUpdate("Invalid sort spec");
							}
						}
						if (pDoc.containsKey("$slice")) {
							int slice = BsonJsonUtils.getNumAsInt32(pDoc, "$slice", Integer.MAX_VALUE, false);
							size = array.size();
							// $slice 0 empties the array.
							if (slice == 0) {
								array.clear();
							} else if (slice > 0) {
								// A positive $slice keeps the first n elements by trimming from
								// the tail; a negative one keeps the last |n| by trimming from
								// the head. For example -2 on [a,b,c,d] leaves [c,d].
								while (slice < size) {
									size--;
									array.remove(size);
								}
							} else {
								while (-slice < size) {
									size--;
									array.remove(0);
								}
							}
						}

					} else {
						array.add(mval);
					}
				} else {
					/*
					 * Just push the value
					 */
					array.add(mval);
				}
				break;

			case "$pullAll":
				size = array.size();

				// The argument must be an array; every element equal to one of its entries is
				// removed.
				if (!mval.isArray()) {
					throwInvalidUpdate("Invalid type for " + op);
				}

				array.removeAll(mval.asArray());
				if (array.size() == size) {
					updated = false;
				}
				break;

			case "$addToSet":
				// Each $each element is added only if not already present, including duplicates
				// within $each itself; updated stays true in this form even when nothing was
				// added, while the single-value form reports false for a value already present.
				if (mval.isDocument() && mval.asDocument().containsKey("$each")) {
					BsonDocument pDoc = mval.asDocument();
					BsonArray each = pDoc.get("$each").asArray();

					if (!each.isEmpty()) {
						for (BsonValue aval : each) {
							if (!array.contains(aval)) {
								array.add(aval);
							}
						}
					}
				} else {
					if (!array.contains(mval)) {
						array.add(mval);
					} else {
						updated = false;
					}
				}
				break;

			case "$bit":
				// The current value must be Int32 or Int64, or a padded slot that counts as 0, and
				// mval must be a non-empty document whose first key is and, or or xor with an
				// integer operand. For example 6 with {and:3} gives Int32 2, and results outside
				// the int range are stored as Int64.
				if ((value.isInt32() || value.isInt64() || arrayOutOfRange) && mval.isDocument()
						&& !mval.asDocument().isEmpty()) {
					BsonDocument bdoc = mval.asDocument();
					String bit = bdoc.getFirstKey();
					mval = bdoc.get(bit);
					if (mval.isInt32() || mval.isInt64()) {
						long l1 = arrayOutOfRange ? 0L : value.asNumber().longValue();
						long l2 = mval.asNumber().longValue();
						if (bit.equals("or")) {
							l1 = l1 | l2;
						} else if (bit.equals("and")) {
							l1 = l1 & l2;
						} else if (bit.equals("xor")) {
							l1 = l1 ^ l2;
						} else {
							throwInvalidUpdate("Invalid type for " + op);
						}
						if (l1 <= Integer.MAX_VALUE && l1 >= Integer.MIN_VALUE) {
							value = new BsonInt32((int) l1);
						} else {
							value = new BsonInt64(l1);
						}
						if (doc != null) {
							doc.put(key, value);
						} else {
							array.set(idx, value);
						}
					} else {
						throwInvalidUpdate("Invalid type for " + op);
					}
				} else {
					throwInvalidUpdate("Invalid type for " + op);
				}
				break;
			// Any operator not handled above fails.
			default:
				throwInvalidUpdate("Invalid opcode " + op);
			}

			return updated;
		}

	}
}
