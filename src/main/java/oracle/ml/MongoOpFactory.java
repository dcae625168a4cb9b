package oracle.ml;

import java.nio.ByteBuffer;

import org.bson.ByteBufNIO;
import org.bson.io.ByteBufferBsonInput;

/**
 * Given an input stream containing a binary MongoDB operation, create the
 * corresponding MongoOp object.
 */
public final class MongoOpFactory
{
  /**
   * Pre-allocated ops that get re-used.
   */
  private MongoOpQuery qry;
  private MongoOpMsg   msg;

  /**
   * Class Constructor
   */
  public MongoOpFactory() {
    qry = new MongoOpQuery();
    msg = new MongoOpMsg();
  }

  /**
   * Parse the next operation from the input stream.
   * 
   * @param inbuf The input stream.
   * @return The MongoOp. Unsupported operation types throw
   *         UnsupportedOperationException.
   */
  public MongoOp readOperation(ByteBuffer inbuf)
  {
    // Three int32 header fields are read here, so inbuf must already be positioned past any
    // leading message length field.
    ByteBufferBsonInput in = new ByteBufferBsonInput(new ByteBufNIO(inbuf));
    
    int requestId = in.readInt32();  
    int responseTo = in.readInt32();  
    int opCode = in.readInt32();  
    
    MongoOp op = null;
    // A QUERY or MSG op reuses the same instance on every call, so the returned op is overwritten
    // by the next readOperation and must not be held across calls.
    MongoOp.OpType type = MongoOp.OpType.of(opCode);
    switch (type) {
      case QUERY:
        op = qry;
        break;
        
      case MSG:
        op = msg;
        break;
        
      case INSERT:
      case UPDATE:
      case DELETE:
      case GET_MORE:
      case KILL_CURSORS:
      case REPLY:
      case COMMAND:
      case COMMANDREPLY:
      case COMPRESSED:
      case OLD_MSG:
      case GET_BY_OID:
        // Closes the input before throwing, since op stays null and no read happens.
        in.close();
        throw new UnsupportedOperationException(type.toString());
    }
    
    // Reset before read so nothing from the previous message survives in the reused op.
    op.reset();
    op.read(in, inbuf.limit()); 
    in.close();

    // Set after read so that reset and read cannot clear the ids.
    op.setRequestID(requestId);
    op.setResponseTo(responseTo);
    
    return op;
  }
} // MongoOpFactory
