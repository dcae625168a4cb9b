/*
 * Base for wire-protocol operations: holds the header's message length, request ID and reply-to
 * ID, and maps opcode numbers to OpType. Subclasses parse their body in read(b); read(b, size)
 * calls it and then records the size. readDocumentBytes cuts one length-prefixed BSON document
 * from the input. writeHeader emits the header for subclasses that override serialize, which
 * otherwise throws.
 */
package oracle.ml;

import java.nio.ByteBuffer;

import org.bson.BsonSerializationException;
import org.bson.RawBsonDocument;
import org.bson.io.BsonInputMark;
import org.bson.io.ByteBufferBsonInput;

public abstract class MongoOp {
  protected static int HEADER_SIZE = 16;

  public enum OpType {
    REPLY(1),
    OLD_MSG(1000),
    UPDATE(2001),
    INSERT(2002),
    GET_BY_OID(2003),
    QUERY(2004),
    GET_MORE(2005),
    DELETE(2006),
    KILL_CURSORS(2007),
    COMMAND(2010),
    COMMANDREPLY(2011),
    COMPRESSED(2012),
    MSG(2013);
  
    private int code;
  
    OpType(int code) {
      this.code = code;
    }
  
    public int getCode() {
      return code;
    }
  
    /**
     * Linear scan over the constants; an unknown code throws IllegalArgumentException whose
     * message is the code.
     */
    public static OpType of(int code) {
      for (OpType t : values()) {
        if (t.getCode() == code) {
          return t;
        }
      }
      throw new IllegalArgumentException(String.valueOf(code));
    }
  }

  /**
   * -1 until read(b, size) sets it; reset restores -1 and zero IDs but leaves was_compressed set.
   */
  protected int size = -1;
  protected int requestID = 0;
  protected int responseTo = 0;

  protected boolean was_compressed = false;

  public abstract OpType getType();

  public boolean wasCompressed() {
    return was_compressed;
  }

  public void setCompressed() {
    was_compressed = true;
  }

  public int getRequestID() {
    return requestID;
  }

  public void setRequestID(int requestID) {
    this.requestID = requestID;
  }

  public int getResponseTo() {
    return responseTo;
  }

  public void setResponseTo(int responseTo) {
    this.responseTo = responseTo;
  }

  public void reset() {
    requestID = 0;
    responseTo = 0;
    size = -1;
  }

  protected void read(ByteBufferBsonInput b, int size) {
    read(b);
    this.size = size;
  }

  abstract void read(ByteBufferBsonInput b);

  protected RawBsonDocument readDocument(ByteBufferBsonInput b) {
    return new RawBsonDocument(readDocumentBytes(b));
  }

  /**
   * The int32 prefix counts itself, so 5 is the smallest document: four length bytes plus the
   * terminator. The first reset puts the position back on the prefix. skip(l) moves over the whole
   * document so a short input fails before any copy, and its IllegalArgumentException is reported
   * as BsonSerializationException. The second reset rewinds so the copied bytes include the
   * prefix.
   */
  protected byte[] readDocumentBytes(ByteBufferBsonInput b) {
    BsonInputMark mark = b.getMark(4);
    int l = b.readInt32();
    mark.reset();
    if (l < 5) {
      throw new BsonSerializationException("Invalid document size: " + l);
    }
    try {
      b.skip(l);
    } catch (IllegalArgumentException e) {
      throw new BsonSerializationException("Invalid document size: " + l);
    }
    mark.reset();
    byte[] doc = new byte[l];
    b.readBytes(doc, 0, l);
    return doc;
  }

  public void toString(StringBuilder sb) {
    sb.append("  request ID = " + Integer.toString(requestID) + "\n");
    sb.append("  response to = " + Integer.toString(responseTo) + "\n");
    sb.append("  size = " + Integer.toString(size) + "\n");
  }


  /**
   * Four int32 fields in the buffer's byte order, 16 bytes in all, matching HEADER_SIZE.
   */
  protected void writeHeader(ByteBuffer output) {
    output.putInt(size());
    output.putInt(getRequestID());
    output.putInt(getResponseTo());
    output.putInt(getType().getCode());
  }

  public void serialize(ByteBuffer output) {
	  throw new UnsupportedOperationException();
  }

  public int size() {
    return size;
  }
}
