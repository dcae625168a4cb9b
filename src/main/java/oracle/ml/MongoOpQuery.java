package oracle.ml;

import org.bson.BsonDocument;
import org.bson.io.ByteBufferBsonInput;

/**
 * Represents a QUERY operation.
 */
public class MongoOpQuery extends MongoOpCollection
{
  /**
   * Holds the number of documents to skip.
   */
  private int numberToSkip;

  /**
   * Holds the number to return / limit.
   */
  private int numberToReturn;

  /**
   * Holds the query document.
   */
  private BsonDocument query;

  /**
   * Holds the return field selector. When specified, it limits the size of the
   * returned documents to the included fields.
   */
  private BsonDocument returnFieldsSelector;

  public MongoOpQuery() {
    this.numberToSkip = 0;
    this.numberToReturn = 0;
    this.query = null;
    this.returnFieldsSelector = null;
  }

  @Override
  public OpType getType() {
    return OpType.QUERY;
  }

  public int getNumberToSkip() {
    return numberToSkip;
  }

  public int getNumberToReturn() {
    return numberToReturn;
  }

  public BsonDocument getQuery() {
    return query;
  }

  public BsonDocument getReturnFieldsSelector() {
    return returnFieldsSelector;
  }

  /**
   * Field order follows the OP_QUERY layout: flags, collection name, skip, return count, query,
   * then the optional selector.
   */
  @Override 
  void read(ByteBufferBsonInput in) {
    // bit vector
    setFlags(in.readInt32());
    
    // fullCollectionName: "dbname.collectionname"
    setFullCollectionName(in.readCString());

    // Skip and limit
    this.numberToSkip = in.readInt32();
    // Read as signed int32 without range checks, so zero or negative values pass through as given.
    this.numberToReturn = in.readInt32();

    // query: document that contains the query
    this.query = readDocument(in);

    // returnFieldSelector: An optional document that limits the fields
    // in the returned documents.
    if (in.hasRemaining()) {
      this.returnFieldsSelector = readDocument(in);
    }
  }

  @Override
  public void reset()
  {
    // Runs the parent reset first, which clears the flags and collection names, before the query
    // fields are cleared.
    super.reset();
    
    this.numberToSkip = 0;
    this.numberToReturn = 0;
    this.query = null;
    this.returnFieldsSelector = null;
  }

  @Override
  public void toString(StringBuilder sb)
  {
    sb.append("QUERY\n");
    super.toString(sb);
    
    // Skip and limit
    sb.append("  skip = " + Integer.toString(numberToSkip) + "\n");
    sb.append("  limit = " + Integer.toString(numberToReturn) + "\n");

    // query: document that contains the query
    if (this.query != null) {
      sb.append("  filter = ");
      sb.append(this.query.toString());
      sb.append("\n");
    }

    // Display returnFieldsSelector
    if (this.returnFieldsSelector != null) {
      sb.append("  select = ");
      sb.append(this.returnFieldsSelector.toString());
      sb.append("\n");
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(100);
    toString(sb);
    return sb.toString();
  }

} // MongoOpQuery
