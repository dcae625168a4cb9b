package oracle.ml;

import jakarta.json.stream.JsonGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonNumber;
import org.bson.BsonString;
import org.bson.BsonType;
import org.bson.BsonUndefined;
import org.bson.BsonValue;

/**
 * This class takes care of getting the values of bson documents into Java values for
 * processing mongo commands.  It also provides some convenience routines for constructing
 * the reponse document.  It allows command classes to retrieve the current MongoContext
 * to gain access to connection information.
 * <p>
 * It does not understand supported mongo commands; that is left up to the MongoCmd
 * subclasses.
 */
public abstract class MongoCmd implements Comparable<MongoCmd> {
    static final String DB_FIELD_NAME = "$db";
    static final String LSID_FIELD_NAME = "lsid";

    protected static final Logger log = 
        Logger.getLogger(MongoCmd.class.getName());

    protected final MongoContext         ctx;
    protected final MongoResponse        response;
    protected MongoSodaManager           mgr = null;
    // NOTE: if needed for current command
    protected MongoSodaHandler           sodaHandler = null;
    protected final int                  subType;
    protected final String               commandName;
    protected boolean                    explain = false;

    // returns class name.  subclasses can use other naming schemes.
    protected String getCommandName(int subType) {
        // With the default naming, subType 2 of a class named Find yields "Find_2"; called from
        // the constructor, so an override must not rely on subclass fields.
        return this.getClass().getSimpleName() + "_" + Integer.toString(subType);
    }

    public String getCommandName() {
        return this.commandName;
    }

    protected void setExplain(boolean exp) {
        this.explain = exp;
    }

    protected String getPlanText() {
        return null;
    }

    protected BsonDocument getFilter() {
        return null;
    }

    public void getCommandInfo(MongoContext.HelpBuilder bldr) {
        bldr.addText(MongoMessage.HLP_NO_DOCUMENTATION.get(getCommandName()));
    }

    protected MongoCmd(MongoContext ctx, int subType) {
        this.ctx = ctx;
        this.subType = subType;
        // A context-less instance has no response, so it can serve only as a prototype for copy().
        this.response = (ctx == null) ? null : ctx.getResponse();
        this.commandName = getCommandName(subType);
    }
    
    public MongoCmd(int subType) {
        this(null, subType);
    }

    public MongoCmd(MongoContext ctx) {
        this(ctx, 0);
    }

    public MongoCmd() {
        this(null);
    }

    protected boolean isLogged() {
        return true;
    }

    /**
     * Indicates whether the command supports running in a transaction.
     */
    protected boolean supportTxn() {
        return true;
    }

    /**
     * Must run before each execution; clears per-command state and needs a non-null ctx, so it
     * fails on a context-less prototype.
     */
    void reset() {
        this.sodaHandler = null;
        this.mgr = ctx.getSodaManager();
        this.explain = false;
    }

    /**
     * Returns null when "$db" is absent; a non-string "$db" becomes a MongoSodaException instead
     * of a BSON error.
     */
    String dbNameFromMsg(BsonDocument msg) throws MongoSodaException {
        try {
            if (!msg.containsKey(DB_FIELD_NAME)) {
                return null;
            }

            return msg.getString(DB_FIELD_NAME).getValue();
        } catch (BsonInvalidOperationException e) {
            throw new MongoSodaException(e);
        }
    }

    /**
     * Binds the session only when "lsid" is present; its "id" must be binary, otherwise the BSON
     * error is rethrown as MongoSodaException.
     */
    protected void setSessionFromMsg(String dbname, BsonDocument msg) 
        throws MongoSodaException {
        try {
            if (msg.containsKey(LSID_FIELD_NAME)) {
                BsonDocument lsid = msg.getDocument(LSID_FIELD_NAME);
                this.ctx.setSession((lsid.getBinary("id").getData()), dbname);
            }
        } catch (BsonInvalidOperationException e) {
            throw new MongoSodaException(e);
        }
    }

    public abstract void executeCmd(String dbname, 
                                    BsonDocument cmd, 
                                    List<BsonDocument> seq) 
        throws MongoSodaException;

    public void writeLog(JsonGenerator gen) {
    }

    public abstract MongoCmd copy(MongoContext ctx);
    
    public MongoResponse getResponse() {
        return this.response;
    }

    public static MongoSodaException buildException(MongoMessage msg, Object ... params) {
        if (msg == MongoMessage.RR_COLL_NOT_EXIST) {
            // reuse the prebuilt exception for a missing collection
            return MongoSodaException.MONGO_ERROR_NSNOTFOUND;
        } else {
            return new MongoSodaException(msg.get(params), msg.getKey());
        }
    }

    /**
     * Extracts a sequence of documents from a main BSON document.  It returns
     * null if there is no such element found.  If anything other than a
     * document is found, an exception is thrown.
     */
    List<BsonDocument> getDocuments(BsonDocument cmd, String key, boolean skipNulls)
            throws MongoSodaException, BsonInvalidOperationException {

        ArrayList<BsonDocument> documents = null;
        int sz;
        BsonValue aval = cmd.get(key);
        
        if (aval == null) {
            return documents;
        } else if (aval.isNull()) {
            return documents;
        } else if (!aval.isArray()) {
            // Never returns normally; the code after it is not reached for a non-array value.
            throwInvalidType(aval, key);
        }

        BsonArray docArray = aval.asArray();
        sz = docArray.size();
        if (sz == 0) {
            return Collections.emptyList();
        }

        documents = new ArrayList<>(sz);

        for (BsonValue bval: docArray) {
            if (bval.isNull() && skipNulls) {
                continue;
            }

            if (!bval.isDocument()) {
                throwInvalidType(bval, key);
            }
                    
            documents.add(bval.asDocument());
        }         

        return documents;
    }

    /**
     * Extracts a sequence of documents from a main BSON document.  It returns
     * null if there is no such element found.  If anything other than a
     * document is found, an exception is thrown.
     */
    List<BsonDocument> getDocuments(BsonDocument cmd, String key)
        throws MongoSodaException, BsonInvalidOperationException {
        return getDocuments(cmd, key, false);
    }

    /**
     * Appends an entry to body's "writeErrors" array, creating the array the first time; pos is
     * the failing element's index within the batch.
     */
    protected void addError(BsonDocument body, int pos, MongoSodaException ex) {
        BsonArray errors;

        try {
            if (body.containsKey("writeErrors")) {
                errors = body.getArray("writeErrors");
            } else {
                // allocate the array
                errors = new BsonArray();
                body.put("writeErrors", errors);
            }
        } catch (BsonInvalidOperationException e) {
            // there are "Can't happen" cases here.  if they occur, bail but
            // try to make it known in the log
            MongoCmd.log.severe(e.getMessage());
            return;
        }

        BsonDocument err = new BsonDocument();
        
        err.put("index", new BsonInt32(pos));
        MongoContext.formatError(err, ex);
        errors.add(err);
    }

    /**
     * first try the exact key, then try the fully lower case key.
     * will return null if this lookup fails.
     */
    protected BsonValue getIgnoreCase(BsonDocument cmd, String key) 
        throws BsonInvalidOperationException {
        if (cmd.containsKey(key)) {
            return cmd.get(key);
        } else {
            // Only the exact key and the all-lowercase form are tried, so "Foo" matches "foo" but
            // never "FOO".
            key = key.toLowerCase();
            
            if (cmd.containsKey(key)) {
                return cmd.get(key);
            }
        }

        return null;
    }

    // NOTE: throws an exception, so there may be a "return" after a call to
    // this routine even though control flow will never reach it.
    static void throwInvalidType(BsonValue fldval, String fldname)
        throws MongoSodaException {
        throw buildException(MongoMessage.RR_INVALID_TYPE, 
                             fldname, 
                             fldval.getBsonType().toString());
    }
    
    /**
     * first try the exact key, then try the fully lower case key.
     * will return null if this lookup fails.
     */
    protected String getStringIgnoreCase(BsonDocument cmd, String fldname) 
        throws MongoSodaException, BsonInvalidOperationException {
        BsonValue fldval = getIgnoreCase(cmd, fldname);
        if (fldval == null) {
            return null;
        }

        if (! fldval.isString()) {
            throwInvalidType(fldval, fldname);
        }

        return fldval.asString().getValue();
    }
        
    protected String getStringValue(BsonDocument doc, String fldname, boolean required)
        throws MongoSodaException, BsonInvalidOperationException {

        BsonValue fldval = doc.get(fldname);

        // An undefined value is treated as missing, so a required field holding undefined reports
        // a missing argument.
        if ((fldval != null) && (fldval instanceof BsonUndefined)) {
            fldval = null;
        }

        if (fldval == null) {
            if (required) {
                throw buildException(MongoMessage.RR_MISSING_ARGUMENT, 
                                     fldname, 
                                     commandName);
            }
            return null;
        }
        
        if (! fldval.isString()) { // throws exception
            throwInvalidType(fldval, fldname);
        }

        return fldval.asString().getValue();
    }
        
    protected Boolean getBooleanValue(BsonDocument doc, String fldname, boolean required)
        throws MongoSodaException, BsonInvalidOperationException {

        BsonValue fldval = doc.get(fldname);

        if ((fldval != null) && (fldval instanceof BsonUndefined)) {
            fldval = null;
        }

        if (fldval == null) {
            if (required) {
                throw buildException(MongoMessage.RR_MISSING_ARGUMENT, 
                                     fldname, 
                                     commandName);
            }
            return null;
        }
        
        if (! fldval.isBoolean()) { // throws exception
            throwInvalidType(fldval, fldname);
        }

        return fldval.asBoolean().getValue();
    }
        
    /**
     * This helper extracts an integer field from a bson document.
     * NOTE: the integer value is viewed as a Java int.
     */
    protected Integer getIntValue(BsonDocument doc, String fldname, boolean required)
        throws MongoSodaException, BsonInvalidOperationException {

        BsonValue fldval = doc.get(fldname);

        if (fldval == null) {
            if (required) {
                throw buildException(MongoMessage.RR_MISSING_ARGUMENT, 
                                   fldname, 
                                   commandName);
            }
            return null;
        }

        if (! fldval.isNumber()) { // throws exception
            throwInvalidType(fldval, fldname);
        }

        BsonNumber bnum = fldval.asNumber();

        // Any numeric type is accepted and narrowed to int, so a large long or a fractional double
        // loses range or precision.
        return bnum.intValue();
    }
        
    /**
     * This helper extracts a long field from a bson document.  It handles
     * both long and integer values
     */
    protected Long getLongValue(BsonDocument doc, String fldname, boolean required)
        throws MongoSodaException, BsonInvalidOperationException {

        BsonValue fldval = doc.get(fldname);

        if ((fldval != null) && (fldval instanceof BsonUndefined)) {
            fldval = null;
        }

        if (fldval == null) {
            if (required) {
                throw buildException(MongoMessage.RR_MISSING_ARGUMENT, 
                                   fldname, 
                                   commandName);
            }
            return null;
        }

        if (! fldval.isNumber()) { // throws exception
            throwInvalidType(fldval, fldname);
        }

        BsonNumber bnum = fldval.asNumber();

        return bnum.longValue();
    }

    protected Double getDoubleValue(BsonDocument doc, String fldname, boolean required)
        throws MongoSodaException, BsonInvalidOperationException {

        BsonValue fldval = doc.get(fldname);

        if ((fldval != null) && (fldval instanceof BsonUndefined)) {
            fldval = null;
        }

        if (fldval == null) {
            if (required) {
                throw buildException(MongoMessage.RR_MISSING_ARGUMENT, 
                                     fldname, 
                                     commandName);
            }
            return null;
        }

        if (! fldval.isNumber()) {// throws exception
            throwInvalidType(fldval, fldname);
        }

        BsonNumber bnum = fldval.asNumber();

        return bnum.doubleValue();
    }

    protected byte[] getBinaryValue(BsonDocument doc, String fldname, boolean required)
        throws MongoSodaException, BsonInvalidOperationException {

        BsonValue fldval = doc.get(fldname);

        if ((fldval != null) && (fldval instanceof BsonUndefined)) {
            fldval = null;
        }

        if (fldval == null) {
            if (required) {
                throw buildException(MongoMessage.RR_MISSING_ARGUMENT, 
                                   fldname, 
                                   commandName);
            }
            return null;
        }
        
        if (! fldval.isBinary()) {
            throwInvalidType(fldval, fldname);
        }

        return fldval.asBinary().getData();
    }

    protected BsonDocument getDocumentField(BsonDocument  doc, 
                                                    String fldname, 
                                                    boolean required, 
                                                    boolean allowNull) 
        throws MongoSodaException, BsonInvalidOperationException {
        return getDocumentField(doc, fldname, required, allowNull, commandName);
    }

    static BsonDocument getDocumentField(BsonDocument  doc, 
                                         String fldname, 
                                         boolean required, 
                                         boolean allowNull, 
                                         String cmdName) 
        throws MongoSodaException, BsonInvalidOperationException {
        
        BsonValue fldval = doc.get(fldname);

        if (fldval == null) {
            if (required) {
                throw buildException(MongoMessage.RR_MISSING_ARGUMENT, 
                                     fldname, 
                                     cmdName);
            }
            return null;
        }

        // With allowNull, null and undefined both give a fresh empty document, which is not
        // attached to doc.
        if (allowNull && (fldval.isNull() || 
                          (fldval.getBsonType() == BsonType.UNDEFINED))) {
            return new BsonDocument();
        }

        if (! fldval.isDocument()) {
            throwInvalidType(fldval, fldname);
        }
        
        return fldval.asDocument();
    }
        
    protected BsonDocument getDocumentField(BsonDocument doc, String fldname, 
                                            boolean required) 
        throws MongoSodaException, BsonInvalidOperationException {
        return getDocumentField(doc, fldname, required, false);
    }
        
    protected BsonArray getArrayField(BsonDocument doc, String fldname, 
                                      boolean required, 
                                      boolean allowNull) 
        throws MongoSodaException, BsonInvalidOperationException {
        return getArrayField(doc, fldname, required, allowNull, commandName);
    }
        
    public static BsonArray getArrayField(BsonDocument doc, String fldname, 
                                          boolean required, boolean allowNull,
                                          String cmdName) 
        throws MongoSodaException, BsonInvalidOperationException {
        BsonValue fldval = doc.get(fldname);
        
        if (fldval == null) {
            if (required) {
                throw buildException(MongoMessage.RR_MISSING_ARGUMENT, 
                                     fldname, cmdName);
            }
            return null;
        }
        // With allowNull, only null gives an empty array; undefined still gets a type error.
        if (allowNull && (fldval.isNull())) {
            return new BsonArray();
        }
        if (! fldval.isArray()) {
            throwInvalidType(fldval, fldname);
        }
        
        return fldval.asArray();
    }
        
    protected BsonArray getArrayField(BsonDocument doc, String fldname, 
                                      boolean required) 
        throws MongoSodaException, BsonInvalidOperationException {
        return getArrayField(doc, fldname, required, false);
    }
        
    protected boolean getBooleanDefaulted(BsonDocument doc, String fldname,
                                          boolean defaultVal) 
        throws MongoSodaException, BsonInvalidOperationException {
        BsonValue fldval = doc.get(fldname);
        
        // Undefined is not treated as missing here, so it gets a type error rather than the
        // default.
        if (fldval == null) {
            return defaultVal;
        }
        if (! fldval.isBoolean()) {
            throwInvalidType(fldval, fldname);
        }
        
        return fldval.asBoolean().getValue();
    }

    /**
     * A null array passes; only non-document elements fail, with nulls tolerated when allowNull is
     * set.
     */
    protected void checkDocArray(String fldname, BsonArray arr, boolean allowNull)
        throws MongoSodaException, BsonInvalidOperationException {
        
        if (arr == null) {
            return;
        }

        for (BsonValue bval: arr) {
            if (allowNull && bval.isNull()) {
                continue;
            }
                    
            if (! bval.isDocument()) {
                throwInvalidType(bval, fldname);
            }
        }
    }

    /**
     * Return whether the collation can be mapped to one over binary values.
     */
    protected boolean checkCollation(BsonDocument collation)
        throws MongoSodaException { 
        String argval;

        argval = getStringValue(collation, "caseFirst", false);
        if (argval != null) {
            return false;     // the collation is not simple (= sorting over bytes)
        }
        
        Boolean norder;
        
        norder = getBooleanValue(collation, "numericOrdering", false);
        if ((norder != null) && (norder == true)) {
            return false;       // need numeric ordering over values
        }

        // locale is required, so a collation without it raises a missing-argument error instead of
        // returning false.
        if (getStringValue(collation, "locale", true).equals("simple")) {
            return true;
        }

        Integer level;

        level = getIntValue(collation, "strength", false);
        // Apart from locale "simple", only strength 5 counts as byte-comparable.
        if ((level != null) && (level == 5)) {
            return true;
        }               

        return false;
    }

    /**
     * if out of range of a signed integer value, use a double otherwise use a
     * signed int.
     */
    protected BsonValue makeFlexibleNumber(long num) {
        // For example, 3000000000 exceeds Integer.MAX_VALUE and becomes a double, while -5 stays
        // an int32.
        if ((num > Integer.MAX_VALUE) || (num < Integer.MIN_VALUE)) {
            return new BsonDouble(num);
        }
        
        return new BsonInt32((int) num);
    }

    /**
     * Generalized routine for checking the type of a BsonValue.  avoids
     * code duplication
     */
    protected void checkType(BsonValue fldval, String fldname, int btype)
        throws MongoSodaException, BsonInvalidOperationException {

        switch (btype) {
        case BSON_DOCUMENT_FIELD:
            if (fldval.isDocument()) {
                return;
            }
            break;
        case BSON_ARRAY_FIELD:
            if (fldval.isArray()) {
                return;
            }
            break;
        case BSON_STRING_FIELD:
            if (fldval.isString()) {
                return;
            }
            break;
        // NUMBER accepts int32, int64, double and decimal; LONG, INT and DOUBLE each accept only
        // one exact type.
        case BSON_NUMBER_FIELD:
            if (fldval.isNumber()) {
                return;
            }
            break;
        case BSON_LONG_FIELD:
            if (fldval.isInt64()) {
                return;
            }
            break;
        case BSON_INT_FIELD:
            if (fldval.isInt32()) {
                return;
            }
            break;
        case BSON_DOUBLE_FIELD:
            if (fldval.isDouble()) {
                return;
            }
            break;
        case BSON_BOOLEAN_FIELD:
            if (fldval.isBoolean()) {
                return;
            }
            break;
        default:
            return;
        }

        throwInvalidType(fldval, fldname);
    }

    /**
     * verifies that an optional field has a value consistent with its type.
     */
    protected void checkKeyAndType(BsonDocument doc, String fldname, 
                                   boolean required, int btype)
        throws MongoSodaException, BsonInvalidOperationException {
        BsonValue fldval = doc.get(fldname);

        if (fldval == null) {
            if (required) {
                throw buildException(MongoMessage.RR_MISSING_ARGUMENT, 
                                     fldname, commandName);
            }
            return;
        }
        checkType(fldval, fldname, btype);
    }

    /**
     * Checks a specific permission for the given owner and, if requested,
     * raises an error when it is not found.  A null collection means a
     * permission for any collection will suffice.
     */
    protected boolean checkPermission(String owner, String col, 
                                      long action, boolean throwException) 
        throws MongoSodaException {
        // This is a reference comparison, so only the ANY_SCHEMA constant itself, not an equal
        // string, picks the any-schema branch.
        if (owner != MongoPrivilege.ANY_SCHEMA) {
            // explicit owner, look for permission on target schema
            // or a default entry. any match is sufficient
            if (ctx.findPermission(owner, col, action)) {
                return true;
            }
            
            // The entry with an empty owner is the default and matches any explicit owner.
            if (ctx.findPermission("", col, action)) {
                return true;
            }
        } else {
            // means any schema, so we just need a single generic entry.
            if (ctx.findPermission(MongoPrivilege.ANY_SCHEMA, col, action)) {
                return true;
            }
        }

        if (throwException) {
            String oper = MongoPrivilege.getAction(action);

            // if the target schema is null, we use "*" for the error message
            if (owner == null) {
                owner = "*";
            }

            throw buildException(MongoMessage.RR_NOT_AUTHORIZED, oper, owner);
        }

        return false;
    }

    protected void checkPermission(String owner, String col, long action) 
        throws MongoSodaException {
        checkPermission(owner, col, action, true);
    }

    protected void checkPermission(String col, long action) 
        throws MongoSodaException {
        // no check is made when there is no handler for the current command
        if (sodaHandler == null) {
            return;
        }

        checkPermission(sodaHandler.getSchemaName(), col, action);
    }

    protected void checkPermission(long action) 
        throws MongoSodaException {
        // handles the case when the collection is null.  the commands will
        // be at the top level and thus the permission doesn't need to have
        // a collection to apply the check to.
        checkPermission(null, action);
    }

    /**
     * Creates the schema for the given database through the database admin
     * login.  If we don't have a login name then we can't do this run time
     * operation.
     */
    protected boolean createDatabase(String dbName)
        throws MongoSodaException {
        MongoLogin login = ctx.getDBALogin();
        String     dbaName = (login == null) ? null : login.dbname;

        if (dbaName == null) {
            return false;
        }

        // The caller needs this privilege on the admin schema before anything is created; without
        // it the call throws.
        checkPermission(MongoServer.schemaFromDb(dbaName), null, MongoPrivilege.CREATEDATABASE, true);

        MongoSodaHandler tempHandler = mgr.getHandler(dbaName);
        
        // false also covers the case where no admin login is configured.
        if (tempHandler == null) {
            return false;   // unknown database
        }

        return tempHandler.createSchema(MongoServer.schemaFromDb(dbName));
    }

    protected void returnCount(BsonDocument body, int n) {
        if (body != null) {
            // Counts of zero or less are all reported as the shared zero value.
            BsonInt32 cnt = MongoContext.BSON_ZERO;
                
            if (n > 0) {
                cnt = new BsonInt32(n);
            }

            body.put("n", cnt);
            body.put("ok", MongoContext.BSON_ONE);

            ctx.logAttr("n", n);
        }
    }

    protected void addHelp(BsonDocument help, String info, boolean adminOnly) {
        help.put("help", new BsonString(info));
        help.put("adminOnly", 
                 adminOnly ? BsonBoolean.TRUE : BsonBoolean.FALSE);
    }

    protected void addHelp(BsonDocument help, String info) {
        addHelp(help, info, false);
    }

    /**
     * start a description of a command.
     */
    protected StringBuilder beginBuildHelp(String message) {
        // The buffer starts at the message length and grows when examples are appended.
        StringBuilder hlp = new StringBuilder(message.length());

        hlp.append(message);

        return hlp;
    }

    /**
     * begin the example we intend to provide.
     */
    protected void startExample(StringBuilder hlp) {
        hlp.append("\n{\n");
    }

    /**
     * add an argument field to the long form help example.
     */
    protected void addArgument(StringBuilder hlp, String argname, String descr,
                                       boolean optional) {
        hlp.append("  \"");
        hlp.append(argname);
        hlp.append("\" : ");
        hlp.append(descr);
        if (optional) {
            hlp.append("  [optional]");
        }
        hlp.append("\n");
    }

    /**
     * terminate the example
     */
    protected void endExample(StringBuilder hlp) {
        hlp.append("}");
    }

    /**
     * convert the request into the long form version of a description
     * for a given command.
     */
    protected String endBuildHelp(StringBuilder hlp) {
        String result = hlp.toString();

        return result;
    }

    public int compareTo(MongoCmd o) {
        // A null argument sorts after this command; otherwise commands are ordered by name.
        return (o == null) ? -1 : getCommandName().compareTo(o.getCommandName());
    }

    public MongoContext getMongoContext() {
        return this.ctx;
    }

    public int getSubType() {
        return this.subType;
    }

    protected void logCol(JsonGenerator gen, String db, String col) {
        gen.writeKey("db");
        gen.write(db);
        gen.writeKey("col");
        gen.write(col);
    }
    
    protected static final int BSON_ANY_TYPE_FIELD   = 0;
    protected static final int BSON_DOCUMENT_FIELD   = 1;
    protected static final int BSON_ARRAY_FIELD      = 2;
    protected static final int BSON_STRING_FIELD     = 3;
    protected static final int BSON_NUMBER_FIELD     = 4;
    protected static final int BSON_LONG_FIELD       = 5;
    protected static final int BSON_INT_FIELD        = 6;
    protected static final int BSON_DOUBLE_FIELD     = 7;
    protected static final int BSON_BOOLEAN_FIELD    = 8;
}
