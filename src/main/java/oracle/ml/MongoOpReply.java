package oracle.ml;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bson.RawBsonDocument;
import org.bson.io.ByteBufferBsonInput;

/**
 * Represents the response from a MongoDB server back to the application.
 */
public class MongoOpReply extends MongoOp {
  /**
   * holds the flags.
   */
  private int responseFlags;
  /**
   * The cursor ID if the client needs to perform further get_more requests.
   */
  private long cursorId;
  /**
   * The starting position for this reply in relation to all MongoDB Reply
   * messages.
   */
  private int startingFrom;
  /**
   * Holds the number of documents returned.
   */
  private int numberReturned;

  /**
   * Holds the documents containing the query results.
   */
  private ArrayList<RawBsonDocument> documents;

  /**
   * Holds the total size if this message. It is cached to avoid re-computation.
   * This size is the complete size including the header.
   */
  private int cachedSize;

  public MongoOpReply() {
    super();
    this.responseFlags = 0;
    this.cursorId = 0;
    this.startingFrom = 0;
    this.numberReturned = 0;
    this.documents = new ArrayList<RawBsonDocument>();
    this.cachedSize = -1;
  }

  @Override
  public OpType getType() {
    return OpType.REPLY;
  }

  public int getResponseFlags() {
    return responseFlags;
  }

  public long getCursorId() {
    return cursorId;
  }

  public int getStartingFrom() {
    return startingFrom;
  }

  public int getNumberReturned() {
    return numberReturned;
  }

  public void setResponseFlags(int responseFlags) {
    this.responseFlags = responseFlags;
  }

  public void setCursorId(long cursorId) {
    this.cursorId = cursorId;
  }

  public void setStartingFrom(int startingFrom) {
    this.startingFrom = startingFrom;
  }

  public void setNumberReturned(int numberReturned) {
    this.numberReturned = numberReturned;
  }

  public List<RawBsonDocument> getDocuments() {
    return Collections.unmodifiableList(documents);
  }

  public void addDocument(RawBsonDocument doc) {
    // addDocument is the only path that adds documents, which keeps the cached size valid.
    this.cachedSize = -1; // invalidate cached size, force recomputation
    this.documents.add(doc);
  }

  @Override
  public int size() {
    if (this.cachedSize == -1) {
      // The 20 bytes after the header are responseFlags (4), cursorId (8), startingFrom (4) and
      // numberReturned (4); for example two 100-byte documents give HEADER_SIZE + 220.
      this.cachedSize = HEADER_SIZE + 20;
      for (RawBsonDocument doc : this.documents) {
        this.cachedSize += doc.getByteBuffer().limit();
      }
    }
    return this.cachedSize;
  }

  @Override
  void read(ByteBufferBsonInput in)
  {
    // responseFlags: bits
    setResponseFlags(in.readInt32());
    
    // cursorID
    setCursorId(in.readInt64());
    
    // startingFrom: location within the reply stream
    setStartingFrom(in.readInt32());
    
    // numberReturned: number of documents returned
    setNumberReturned(in.readInt32());
    
    // documents: series of documents that contain the reply
    while (in.hasRemaining()) {
      // Extract the document, add it to the list
      RawBsonDocument doc = readDocument(in);
      // numberReturned is stored as read and is not checked against the number of documents
      // parsed.
      addDocument(doc);
    }
  }

  @Override
  public void reset() {
    super.reset();

    // -1 marks the size as not yet computed, and a reset reply must be recomputed.
    this.cachedSize = -1;
    this.responseFlags = 0;
    this.cursorId = 0;
    this.startingFrom = 0;
    this.numberReturned = 0;
    this.documents.clear();
  }

  @Override
  public void toString(StringBuilder sb) {
    sb.append("REPLY\n");
    super.toString(sb);
    
    // Reply stuff
    sb.append("  response flags = " + Integer.toString(responseFlags) + "\n");
    sb.append("  cursor number = " + Long.toString(cursorId) + "\n");
    sb.append("  start from = " + Integer.toString(startingFrom) + "\n");
    sb.append("  number returned = " + Integer.toString(numberReturned) + "\n");
    
    // Documents
    if (this.documents.size() > 0) {
      sb.append("[\n");
      for (RawBsonDocument doc : this.documents) {
        sb.append(doc.toString());
        sb.append("\n");
      }
      sb.append("]");
    }
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder(100);
    toString(sb);
    return sb.toString();
  }

  @Override
  public void serialize(ByteBuffer output) {
    // The header is written from size(), and the fields below must match the 20 bytes that size()
    // counts.
    writeHeader(output);

    // Reply specific stuff
    output.putInt(getResponseFlags());
    output.putLong(getCursorId());
    output.putInt(getStartingFrom());
    output.putInt(getNumberReturned());

    // Write all the documents that are in this reply
    for (RawBsonDocument doc : getDocuments()) {
      // Writes each document's raw bytes in the order they were added.
      ByteBuffer docbuf = doc.getByteBuffer().asNIO();
      output.put(docbuf);
    }
  }

} // MongoOpReply
