package oracle.ml;

import java.util.ArrayList;
import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt64;
import org.bson.BsonString;
import org.bson.RawBsonDocument;

public class MongoResponse {

  private final ArrayList<BsonDocument>docs = new ArrayList<BsonDocument>();
  private BsonDocument body = null;

  private String namespace = null;
  private long cursorNum = 0L;
  private long firstRowNum = 0L;
  private boolean msgReply = false;

  final MongoOpReply opReply = new MongoOpReply();

  final MongoOpMsg opMsg = new MongoOpMsg();

  // Reset the object to initial state
  void reset() { 
    body = null;
    docs.clear();
    cursorNum = 0L;
    firstRowNum = 0L;
    namespace = null;
    msgReply = false;
  }

  void setMsgReply() {
    msgReply = true;
  }

  void setCursorInfo(long cursorNum, long firstRowNum) {
    this.cursorNum = cursorNum;
    this.firstRowNum = firstRowNum;
  }

  BsonDocument initBody() {
    body = new BsonDocument();
    return body;
  }

  // Return a direct reference to array list
  List<BsonDocument> getDocs() {
    return docs;
  }

  void setBody(BsonDocument body) {
    this.body = body;
  }

  BsonDocument getBody() {
    return body;
  }

  long getCursorNumber() {
    return cursorNum;
  }

  long getFirstRowNumber() {
    return firstRowNum;
  }

  void setNamespace(String namespace) {
    this.namespace = namespace;
  }

  String getNamespace() {
    return namespace;
  }

  boolean isMsgReply() {
    return msgReply;
  }
  
  boolean isOPReply() {
    return !msgReply;
  }

  void addDocument(BsonDocument doc) {
    docs.add(doc);
  }

  // a zero batchSize adds no documents and returns false
  // returns true if all documents are in the result
  boolean fillFromCursor(MongoCursor cursor, int batchSize, MongoContext ctx)
    throws MongoSodaException
  {
    long cursorNum = cursor.getNumber();
    long firstRowNum = cursor.getNextRowNumber();
    setCursorInfo(cursorNum, firstRowNum);

    // size counters and the message limit for the response

    int size = 0;
    int count = 0;
    int total = 0;
    int limit = ctx.getMessageLimit();
    if (batchSize == 0)
       return false;
    // One extra row is asked for so hasNext can tell whether more remain after a full batch.
    cursor.setBatchSize(batchSize+1);
    while (cursor.hasNext()) {
      // Encoding happens before the limit check, so the document that crosses the limit is still
      // kept.
      RawBsonDocument doc = ctx.encode(cursor.next());
      size = doc.getByteBuffer().limit();

      total += size;

      docs.add(doc);
      count++;

      // all documents read
      if (cursor.hasNext() == false) {
        return true;
      }
      // more to go: stop at the batch size or once the message limit
      // is exceeded, leaving the cursor open
      if ((count == batchSize) || (total > limit)) {
        return false;
      }
    }
    return true;
  } 

  void makeCursorBody(boolean withBatch, boolean isFirstBatch) {
    // A body set earlier keeps its fields; only a new one gets ok set to 1.
    if (body == null) {
      body = new BsonDocument();
      body.put("ok", MongoContext.BSON_DOUBLE_ONE);
    }
    BsonDocument curid = new BsonDocument();
    curid.append("id", new BsonInt64(this.cursorNum));
    if (namespace != null) {
      curid.append("ns", new BsonString(namespace));
    }
    if (withBatch) {
      // Sending the batch empties docs, so the same documents are not sent twice.
      BsonArray arr = new BsonArray(docs);
      String arrname = (isFirstBatch ? "firstBatch" : "nextBatch");
      curid.append(arrname, arr);
      docs.clear();
    }

    // Cursor values are cleared once written, so a later body without setCursorInfo reports cursor
    // id 0.
    firstRowNum = 0L;
    // attach the cursor id to the response object
    body.append("cursor", curid);
    cursorNum = 0L;
  }

}
