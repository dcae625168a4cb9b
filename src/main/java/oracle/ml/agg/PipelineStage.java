package oracle.ml.agg;

import java.math.BigDecimal;
import java.util.Map;

import oracle.ml.MongoContext;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExprContext;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonString;
import org.bson.BsonType;
import org.bson.BsonValue;
import org.bson.RawBsonDocument;

/**
 * Abstract class for mongo Aggregation Pipeline stages.
 * Each sub class represents one stage type. The common interface provided by this
 * class allows the query execution engine to process query without knowing the types of the stage.
 *
 */

public abstract class PipelineStage {

  /**
   * Enum for supported pipeline stage types.
   *  
   */
  public enum StageType {
 
    /**
     * createStage matches its own string literals, not these names. Adding a constant here does
     * not make a stage creatable. The aliases "$set" and "$replaceWith" have no constant of their
     * own.
     */
    DOCUMENTS("$documents"),
    GROUP("$group"),
    COUNT("$count"),
    DB("DB"),
    SQL("$sql"),
    INDEX_STATS("$indexStats"),
    MATCH("$match"),
    LIMIT("$limit"),
    UNSET("$unset"),
    REPLACE_ROOT("$replaceRoot"),
    SORT("$sort"), 
    UNWIND("$unwind"), 
    SKIP("$skip"), 
    PROJECT("$project"), 
    ADD_FIELDS("$addFields"), 
    LOOKUP("$lookup"),
    OUT("$out");

    /**
     * Name of the stage type
     */
    String name;

    /**
     * Constructor.
     *
     * @param name of the stage type.
     */
    StageType(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }
  }

  /**
   * Name of the key field after top level grouping.
   * (Learn from examples : ("$count": "cnt") will have cnt as key name .)
   *  
   */
  BsonString countName;

  /**
   * Previous stage.
   *  
   */
  PipelineStage preceding;

  /**
   * Hint value
   *  
   */
  protected BsonValue hint;

  /**
   * Each stage instance gets its own expression context, so stages in one pipeline do not share
   * it.
   */
  protected MongoExprContext context = new MongoExprContext();


  /**
   * Abstract function to be implemented by each subclass type to initialize the stage type.
   *
   * @param stageVal Stage param
   * @throws oracle.ml.MongoSodaException if stage specification is invalid.
   *  
   */
  abstract void init(BsonValue stageVal) throws MongoSodaException;

  /**
   * Function to initialize pipeline stage with hint value 
   *
   * @param stageVal Stage param
   * @param hintVal  Hint value 
   *
   * @throws oracle.ml.MongoSodaException if stage specification is invalid.
   */
  void init(BsonValue stageVal, BsonValue hintVal) throws MongoSodaException {
    // The hint is stored before the subclass init runs, so init(stageVal) can already read it.
    this.hint = hintVal;
    init(stageVal);
  }

  /**
   * Returns true if output of this stage has more elements to be fetched else false for subclasses
   * that implement streaming operation on the document.
   *
   * @return true if output of this stage has more elements else false .
   */
  public boolean hasNext() throws MongoSodaException {
    // By default a stage does not stream. Only subclasses that override both hasNext and next can
    // be iterated.
    throw new UnsupportedOperationException();
  }

  /**
   * Implement streaming operation on the document for subclasses (if supported)
   *
   * @return Output document of this stage.
   * @throws oracle.ml.MongoSodaException
   *  
   */
  public BsonDocument next() throws MongoSodaException {
    throw new UnsupportedOperationException();
  }

  /**
   * Get the stage type of current stage
   *
   * @return stage type
   */
  public abstract StageType getStageType();

  /**
   * Set previous stage to current stage.
   *
   * @param last previous stage
   */
  public void setPreceding(PipelineStage last) {
    this.preceding = last;
  }

  /**
   * Get previous stage for current stage.
   *
   * @return previous stage
   */
  public PipelineStage getPreceding() {
    return this.preceding;
  }

  /**
   * Some stages could use variables defined via $let,
   * this method is to evaluate the expression based on the $let variable.
   *
   * @param context as <code>MongoContext</code>
   * @throws MongoSodaException
   *  
   */
  void evaluate(MongoContext context) throws MongoSodaException {
  }

  /**
   * Terminate the operation on this stage.
   * 
   * @throws MongoSodaException
   *  
   */
  public void close() throws MongoSodaException {
    // Closing cascades backwards through the chain. Closing the last stage therefore closes every
    // earlier stage, and each stage is closed once per call.
    if (preceding != null) {
      preceding.close();
    }
  }

  /**
   * Set the prefetch for the stage. 
   * Prefetch is honored by stages that support it and silently ignored by others.
   * 
   * @param prefetch
   */
  public void setPrefetch(int prefetch) {
    // no-op
  }

  /**
   * Create a pipeline stage and build the relationship with the last stage (preceding stage).
   *
   * @param name      Stage name
   * @param stageVal  Stage parameter
   * @param laststage Last stage
   * @param hint      value
   * @return MongoPipelineStage object for the given stage name
   * @throws oracle.ml.MongoSodaException
   *  
   */
  public static PipelineStage createStage(String name, BsonValue stageVal, PipelineStage laststage,
                                          BsonValue hint) throws MongoSodaException {
    PipelineStage newstage = null;
    // Unknown names fall to default, leave newstage null and are rejected below. "$set" and
    // "$replaceWith" are accepted as aliases.
    switch (name) {
      case "$documents":
        newstage = new MongoStageDocuments();
        break;
      case "$sql":
        newstage = new MongoStageSQL();
        break;
      case "$set":
      case "$addFields": //fall through
        newstage = new MongoStageAddFields();
        break;
      case "$count":
        newstage = new MongoStageCount();
        break;
      case "$group":
        newstage = new MongoStageGroup();
        break;
      case "$indexStats":
        newstage = new MongoStageIndexStats();
        break;
      case "$limit":
        newstage = new MongoStageLimit();
        break;
      case "$match":
        newstage = new MongoStageMatch();
        break;
      case "$project":
        newstage = new MongoStageProject();
        break;
      case "$unset":
        newstage = new MongoStageUnset();
        break;
      case "$replaceRoot":
      case "$replaceWith":
        newstage = new MongoStageReplaceRoot();
        break;
      case "$skip":
        newstage = new MongoStageSkip();
        break;
      case "$sort":
        newstage = new MongoStageSort();
        break;
      case "$unwind":
        newstage = new MongoStageUnwind();
        break;
      case "$lookup":
        newstage = new MongoStageLookup();
        break;
      case "$out":
        newstage = new MongoStageOut();
        break;
      default:
        break;
    }
    if (newstage != null) {
      // init runs before setPreceding, so preceding is still null while a stage initialises. A
      // failing init throws before the stage is linked to laststage.
      newstage.init(stageVal, hint);
      newstage.setPreceding(laststage);
      return newstage;
    } else {
      throw new MongoSodaException("Aggregate stage " + name + " not supported");
    }
  }

  /**
   * Decodes raw bson.
   *
   * @param rawdoc : Raw bson document
   * @return decoded document
   */
  protected BsonDocument decode(BsonDocument rawdoc) throws MongoSodaException{
    if (rawdoc == null) {
      return  rawdoc;
    }

    // A non-raw document is returned as the same instance, not a copy.
    if (!(rawdoc instanceof RawBsonDocument)) {
      return rawdoc;
    }

    // Iterating a RawBsonDocument decodes its bytes. Malformed content shows up here as
    // BsonInvalidOperationException and is rethrown as MongoSodaException.
    try {
      BsonDocument doc = new BsonDocument();
      for (Map.Entry<String, BsonValue> e: rawdoc.entrySet()) {
        doc.append(e.getKey(), e.getValue());
      }
      return doc;
    }
    catch (BsonInvalidOperationException e) {
      throw new MongoSodaException(e);
    }
  }

  /**
   * Return string value from the key within the given document or fail.
   *
   * @param doc : BSON document
   * @param key : key
   * @return string value from the given key within doc
   * @throws oracle.ml.MongoSodaException
   */
  protected String getString(BsonDocument doc, String key) throws MongoSodaException{
    // A missing key and a non-string value produce the same error.
    BsonValue v = doc.get(key);
    if (v == null || !v.isString())
      throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE1, getStageType().getName(), BsonType.STRING, key);

    return v.asString().getValue();
  }

  /**
   * Get value of the given key from doc as BSON document or fail.
   *
   * @param doc : BSON document
   * @param key : key
   * @return BsonDocument associated with key
   * @throws MongoSodaException
   */
  protected BsonDocument getDocumentIfExists(BsonDocument doc, String key)
      throws MongoSodaException {
    // An absent key returns null, so callers can treat the field as optional. A present key of the
    // wrong type is an error.
    BsonValue v = doc.get(key);
    if (v == null)
      return null;

    if (!v.isDocument())
      throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE1, getStageType().getName(), BsonType.DOCUMENT, key);

    return v.asDocument();
  }

  /**
   * Get value of the given key from doc as BSON array or fail
   *
   * @param doc : BSON document
   * @param key : key
   * @return BsonArray associated with key
   */
  protected BsonArray getArrayIfExists(BsonDocument doc, String key) throws MongoSodaException{
    BsonValue v = doc.get(key);
    if (v == null)
      return null;

    if (!v.isArray())
      throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE1, getStageType().getName(), BsonType.ARRAY, key);

    return v.asArray();
  }

  /**
   * Return the long integer corresponding to the BSON value or fail
   *
   * @param v : BSON Value
   * @return long integer corresponding to BSON value
   */
  protected long assertLong(BsonValue v) throws MongoSodaException
  {
    if (v == null)
      throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE2,
          getStageType().getName(), BsonType.INT64);

    // INT32 and INT64 are returned as long. Decimal128 and all other types fall to default and
    // fail.
    switch (v.getBsonType())
    {
      case INT32:
      // break missing intentionally
      case INT64:
        return v.asNumber().longValue();
      case DOUBLE:
        Double dv = v.asDouble().doubleValue();
        // NaN and infinities are rejected first because BigDecimal.valueOf cannot represent them.
        if (Double.isInfinite(dv) || Double.isNaN(dv)) {
          throw MongoSodaException
              .buildException(MongoMessage.RR_BAD_TYPE2,
              getStageType().getName());
          }
        BigDecimal decimal = BigDecimal.valueOf(dv);
        try
        {
          // Only integral doubles within long range pass. For example 5.0 gives 5, while 5.5 or
          // 1e19 makes longValueExact throw.
          return decimal.longValueExact();
        }
        catch(ArithmeticException e)
        {
          throw MongoSodaException
              .buildException(MongoMessage.RR_BAD_TYPE2,
              getStageType().getName());
        }
      default:
        throw MongoSodaException
            .buildException(MongoMessage.RR_BAD_TYPE2,
                getStageType().getName());
    }
  }

  /**
   * Asserts that BSON value is document type. If yes, returns the BSON
   * Document from the given value else fail.
   * @param v
   * @return BSON Document.
   * @throws MongoSodaException
   */
  protected BsonDocument assertDocument(BsonValue v) throws MongoSodaException
  {
    if ((v == null) || !v.isDocument())
      throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE4, getStageType().getName());

    return v.asDocument();
  }

  /**
   * For an stage in aggregation pipeline operation array,
   * return BSON document for the stage or fail, if invalid stage specification.
   *
   * @param arr : Array of pipeline stage json object
   * @param i   : index of stage
   * @return BSON document for aggregation pipeline stage
   * @throws oracle.ml.MongoSodaException
   */
  public static BsonDocument getStage(BsonArray arr, int i) throws MongoSodaException{
    // stage has to be a document {}
    BsonValue value = arr.get(i);
    // A non-document or an empty {} stage is rejected before the key count below.
    if (!value.isDocument() || value.asDocument().size() == 0) {
      throw MongoSodaException.buildException(MongoMessage.RR_STAGE_NOT_OBJECT);
    }

    BsonDocument doc = value.asDocument();
    int size = doc.size();
    // A "hint" key does not count as the stage operator. {"$match": {...}, "hint": h} has size 2
    // and counts as 1, so it passes. {"hint": h} alone counts as 0 and fails.
    if (doc.containsKey("hint")) {
      size--;
    }

    // The operator name itself is not checked here. createStage rejects unknown names.
    if (size != 1) {
      throw MongoSodaException.buildException(MongoMessage.RR_INVALID_STAGE);
    }

    return value.asDocument();
  }

  /**
   * Get hint value for current stage
   *
   * @return hint value
   */
  public BsonValue getHint() {
    return hint;
  }
}
