package oracle.ml;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.json.common.Configuration;

import org.bson.BsonDocument;
import org.bson.RawBsonDocument;
import org.bson.io.BsonInputMark;
import org.bson.io.ByteBufferBsonInput;

/*
 * Represents the MSG mechanism of the MongoDB wire protocol.
 */
public class MongoOpMsg extends MongoOp 
{
  public static class MongoMsgSection 
  {
    // 0 = body (a single BSON Object), 1 = document sequence
    final String name;     // kind=1 sections only
    final int kind;

    private final ArrayList<BsonDocument> documents;

    private MongoMsgSection(String name, int kind) {
      int num = (kind == 0) ? 1 : 10;
      this.kind = kind;
      this.name = name;
      this.documents = new ArrayList<BsonDocument>(num);
    }

    private MongoMsgSection(String name) {
      int num = 10;
      this.kind = 1;
      this.name = name;
      this.documents = new ArrayList<BsonDocument>(num);
    }

    private MongoMsgSection() {
      int num = 1;
      this.kind = 0;
      this.name = null;
      this.documents = new ArrayList<BsonDocument>(num);
    }

    // 0 = body (a single BSON Object), 1 = document sequence
    public int getKind() {
      return kind;
    }
    
    /**
     * Returns the encoding of the document sequence identifier extracted from
     * the message stream. This is the identifier of operation specific significance.
     */
    public byte[] getNameBytes() {
      return this.name.getBytes(Configuration.DEFAULT_CHARSET);
    }
    
    /**
     * Returns the document sequence identifier as a Java string. This is the
     * identifier of operation specific significance. It is available for kind=1
     * sections.
     */
    String getName() {
      return name;
    }

    void addDocument(BsonDocument doc) {
      documents.add(doc);
    }

    public List<BsonDocument> getDocuments() {
      return documents;
    }
  }

  public MongoOpMsg() {
    this.flags = 0;
    this.sections = new ArrayList<MongoMsgSection>();
  }

  @Override
  public OpType getType()
  {
    return OpType.MSG;
  }

  /**
   * The flag bits of the message.
   */
  private int flags;

  /**
   * A list of sequences that each represent either the body of the operation if
   * kind=0 ("Message Body Section") or a sequence of BSON Objects if kind=1
   * ("Message Document Section")
   */
  private ArrayList<MongoMsgSection> sections;

  // --------------------------------------------------------------------------
  /**
   * Tests the "more to come" bit of the flags.
   * 
   * hasMoreToCome() is true if the end of this response isn't the end of the
   * command's response.
   */
  public boolean hasMoreToCome() {
    return (this.flags & 2) != 0;
  }
  
  public int getFlags() {
    return flags;
  }
  
  public void setFlags(int flags) {
    this.flags = flags;
  }
  
  /**
   * @return an unmodifiable view of all sections, including the body section.
   */
  public List<MongoMsgSection> getSections() {
    return Collections.unmodifiableList(sections);
  }

  /**
   * Creates and inserts a "Message Body" to the end of the list.
   * 
   * <pre>
   * struct Section {
   *   int8           kind;
   *   BSONObj        body;
   * }
   * </pre>
   */
  public MongoMsgSection createSection() {
    // Adding a section changes the serialized length, so the cached size is invalidated.
    this.size = -1;
    MongoMsgSection sect = new MongoMsgSection();
    this.sections.add(sect);
    return sect;
  }

  /**
   * Creates and inserts a "Message Document Sequence" to the end of the list.
   * 
   * <pre>
   * struct Section {
   *   int8           kind;
   *   int32          size;
   *   cstring        identifier;
   *   BSONObj        objects[*];
   * }
   * </pre>
   */
  public MongoMsgSection createSection(String name) {
    // Invalidates the cached size for the same reason as the body form.
    this.size = -1;
    MongoMsgSection sect = new MongoMsgSection(name);
    this.sections.add(sect);
    return sect;
  }

  @Override 
  void read(ByteBufferBsonInput in) {
    // flags
    int flags = in.readInt32();
    // Bit 0 is the checksumPresent flag: the last 4 bytes of the message then hold a checksum and
    // not a section.
    boolean hasChecksum = (flags & 1) != 0;
    setFlags(flags);

    // Read documents and document sequences till there are no more left
    while (in.hasRemaining()) {
      // Checksum, if present
      if (hasChecksum) {
        // Peeks 4 bytes: if they end the input they are the trailing checksum and reading stops,
        // otherwise the position is restored and they are parsed as a section.
        BsonInputMark mark = in.getMark(4);
        in.skip(4); // 32-bit checksum
        if (!in.hasRemaining()) {
          return;
        }
        mark.reset(); // Not at the end, so these bytes belong to a section
      }

      // Section header
      int kind = in.readByte() & 0xFF;

      // Documents (would only ever be one of them for body)
      if (kind == 0) {
        MongoMsgSection section = createSection();
        section.addDocument(readDocument(in));
      } 
      // Document sequence
      else if (kind == 1) {
        // Size
        int numBytes = in.readInt32();

        // Identifier
        int startPos = in.getPosition();
        String name = in.readCString();
        MongoMsgSection section = createSection(name);

        // Subtract off what we have read so far
        numBytes -= 4;
        // numBytes counts its own 4-byte size field and the identifier with its terminating null.
        // For example, a size of 50 with identifier "documents" (10 bytes with the null) leaves 36
        // bytes of documents.
        numBytes -= in.getPosition() - startPos;

        // Each document is consumed whole, so a size that does not end on a document boundary
        // drives numBytes below zero and ends the loop.
        while (numBytes > 0) {
          byte[] bytes = readDocumentBytes(in);
          section.addDocument(new RawBsonDocument(bytes));
          numBytes -= bytes.length;
        }
      } else {
        // Only section kinds 0 and 1 are accepted; any other kind aborts the read.
        throw new UnsupportedOperationException();
      }
    }
  }

  /**
   * Appends fromMsg's documents to the kind-1 section with the same identifier, creating one when
   * absent. Returns false when both messages have a body section, since only one body is allowed;
   * sections may already have been merged by then.
   */
  public boolean merge(MongoOpMsg fromMsg) {
    for (MongoMsgSection newsect : fromMsg.getSections()) {

      // Look for a section we can put the doc into
      MongoMsgSection section = null;
      for (int i = 0; i < this.sections.size(); i++) {
        section = this.sections.get(i);
        if (section.kind != newsect.kind) 
          section = null;
        else {
          if (section.kind == 0) 
            return false;
          // Identity check first so that two null names match without calling equals on null.
          if (section.name == newsect.name)
            break;
          if (!section.name.equals(newsect.name))
            section = null;
          else 
            break;
        }
      }
    
      // If no existing section, create a new one
      if (section == null) {
        if (newsect.kind == 0)
          section = this.createSection();
        else
          section = this.createSection(newsect.name);
      }
      
      // Merge documents
      for (BsonDocument doc : newsect.getDocuments()) {
        section.addDocument(doc);
      }
    }
    return true;
  }
  
  @Override
  public void reset() 
  {
    super.reset();
    
    this.flags = 0;
    this.sections.clear();
  }
  
  @Override
  public int size() {
    if (this.size == -1) {
      // HEADER_SIZE plus 4 bytes for the flag bits. Each kind-1 section adds 1 kind byte, 4 size
      // bytes and the name bytes plus a null; for example "documents" with one 20-byte document
      // gives 1+4+10+20 = 35.
      this.size = HEADER_SIZE + 4;
      for (MongoMsgSection section : this.sections) {
        int kind = section.getKind();
        int sectsize = 1; // kind

        // For kind=1 include name and the size.
        if (kind == 1) {
          sectsize += 4; // size
          sectsize += section.getNameBytes().length + 1;
        }

        // For kind=0 section, merge the docs, even if there are more than 1
        for (BsonDocument doc : section.getDocuments()) {
          // Every document must be a RawBsonDocument, or the cast fails.
          sectsize += ((RawBsonDocument) doc).getByteBuffer().limit();
        }
        size += sectsize;
      }
    }
    return this.size;
  }
  
  /**
   * For OP_MSG replies, returns the documents that contain the reply, i.e., those
   * documents that are in the first section. If there are no sections, it
   * returns null.
   */
  public List<BsonDocument> getReplyDocuments() {
    // Section 0 is taken as the reply, so callers rely on the body being the first section read.
    if (this.sections.isEmpty()) {
      return null;
    } else {
      return this.sections.get(0).getDocuments();
    }
  }

  @Override
  public void toString(StringBuilder sb)
  {
    sb.append("MSG\n");
    super.toString(sb);

    // Flags
    sb.append("  flags = " + Integer.toString(flags) + "\n");

    for (MongoMsgSection sect : this.sections) {
      if (sect.name != null) {
        sb.append("  section(" + sect.name + ")\n");
      } else {
        sb.append("  section()\n");
      }
      
      if (sect.documents.size() > 0) {
        sb.append("[\n");
        for (BsonDocument doc : sect.documents) {
          sb.append(doc.toString());
          sb.append("\n");
        }
        sb.append("]\n");
      }
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(100);
    toString(sb);
    return sb.toString();
  }

  @Override
  public void serialize(ByteBuffer output)  {
    writeHeader(output);

    // flagBits is not reflective of the current state of the operation
    output.putInt(0); 

    // For each section (Message Body or Document Sequence), write it out
    for (MongoMsgSection section : this.getSections()) {

      // Write out kind of section
      int kind = section.getKind();
      output.put((byte) kind);

      // For a document sequence, write out the size and the identifier 
      // For the body section no size is written out
      if (kind == 1) {

        // Encoded identifier
        byte[] name = section.getNameBytes();
        // Recomputed here independently of size(); the two must agree or the header length will
        // not match the bytes written.
        int sectsize = 4 + name.length + 1; // The size field itself, plus an
                                            // extra byte to hold null to
                                            // terminate string

        // Get the size of the documents that make up this section
        for (BsonDocument doc: section.getDocuments()) {
          sectsize += ((RawBsonDocument)doc).getByteBuffer().limit();
        }        
        
        // Write size and name of Document Sequence
        output.putInt(sectsize);
        output.put(name);
        output.put((byte) 0);
      }

      // Write all the documents that are in this section
      for (BsonDocument doc : section.getDocuments()) {
        // Writes each document's raw bytes as they are, so every document must be a
        // RawBsonDocument.
        output.put(((RawBsonDocument)doc).getByteBuffer().asNIO());
      }
    }
  }
} // MongoOpMsg
