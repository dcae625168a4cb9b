package oracle.ml.oson;

import jakarta.json.JsonException;
import jakarta.json.JsonValue;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.BitSet;
import java.util.Set;

import oracle.jdbc.driver.json.binary.OsonParserImpl;
import oracle.json.common.DocumentCodec;
import oracle.json.common.DocumentCodecFactory;
import oracle.json.common.JsonFactoryProvider;
import oracle.json.common.Message;
import oracle.json.util.ByteArray;
import oracle.ml.MongoMessage;
import oracle.sql.json.OracleJsonBinary;
import oracle.sql.json.OracleJsonDecimal;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonParser;
import oracle.sql.json.OracleJsonValue;

import org.bson.BsonBinary;
import org.bson.BsonBinaryReader;
import org.bson.BsonBinarySubType;
import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.BsonDocumentReader;
import org.bson.BsonReader;
import org.bson.BsonType;
import org.bson.BsonValue;
import org.bson.BsonWriter;
import org.bson.RawBsonDocument;
import org.bson.io.BasicOutputBuffer;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

/**
 * Provides a DocumentCodec that converts between OSON and BSON representations.
 * Also supports many of the DocumentCodec APIs,
 * so it may be used in place of other codecs.
 */

@SuppressWarnings("rawtypes")
public class BsonOsonCodecFactory extends DocumentCodecFactory {
  @Override
  public DocumentCodec getCodec() {
    // The provider is created on first use and reused by later codecs.
    if (factoryProvider == null) {
      setFactoryProvider(new JsonFactoryProvider());
    }
    return new BsonOsonDocumentCodec(factoryProvider, osonFactory);
  }

  public
  class BsonOsonDocumentCodec extends DocumentCodec<BsonDocument> {
    private final OracleJsonFactory osonFactory;
    private BsonValue bsonKey;

    BsonOsonDocumentCodec (JsonFactoryProvider jprovider, OracleJsonFactory osonFactory) {
      super(jprovider);
      this.osonFactory = osonFactory;
      // The key path is fixed to '_id'. setKeyPath always throws.
      keySteps = new String[]{"_id"};
    }

    public void setBsonKey(BsonValue newkey) {
      bsonKey = newkey;
    }

    @Override
    public void loadImage(byte[] docImage) {
      reset();
      image = docImage;
    }

    /**
     * Restricted DocumentCodec API.
     *<p>
     * This method is restricted because all BSON documents have '_id' as the
     * key, and its key path cannot be changed. Always throws.
     * @param keySteps This parameter is ignored.
     */
    public void setKeyPath (String[] keySteps) {
      throw makeException(Message.EX_OPER_NOT_ALLOWED, "setKeyPath", "BSON");
    }

    /**
     * Gets a document from this codec.
     * If the image or document was already loaded into cache;
     * otherwise, converts a previously loaded image or json
     * into a document. If no input has been loaded
     * yet, then returns null. The cache is not reset.
     * @return the document
     */
    @Override
    public BsonDocument getDocument() {
      // A cached doc is reused unless a rekey is pending. In that case it is turned into an image
      // first, and the image is read back so the new key gets applied.
      if (doc != null) {
        if ( ! rekeyingCheck()) {
          return (BsonDocument) doc;
        }
        if (image == null) {
          image = getImage();
        }
        doc = null;
      }
      if (doc == null) {
        if (image != null) {
          doc = osonToBson(image);
        } else {
          doc = docFromJson();
          // Text-sourced documents are converted again when a rekey is pending. The recursive call
          // takes the doc-present branch above.
          if (rekeyingCheck()) {
            doc = getDocument();
          }
        }
      }
      return (BsonDocument) doc;
    }

    /**
     * Gets an image from this codec.
     * If the document or image was already loaded into cache;
     * otherwise, converts a previously loaded image or json
     * into an image. If no input has been loaded
     * yet, then returns null. The cache is not reset.
     * @return the Oson image
     */
    @Override
    public byte[] getImage () {
      // Mirrors getDocument. A pending rekey forces the image to be rebuilt from the document.
      if (image != null) {
        if ( ! rekeyingCheck()) {
          return image;
        }
        if (doc == null) {
          doc = getDocument();
        }
        image = null;
      }
      if (image == null) {
        if (doc == null) {
          doc = docFromJson();
        }
        if (doc != null) {
          image = bsonToOson((BsonDocument) doc);
        } else {
          rekeyingClear();
        }
      }
      return image;
    }

    @Override
    public String getString () {
      // If there is no cached text, the document is serialised to extended JSON. That way values
      // such as ObjectId and dates survive the round trip through the text form.
      if (jsonText == null && jsonUnicode == null) {
        if (doc == null) {
          doc = getDocument();
        }
        jsonText = docToJson();
      }
      return super.getString();
    }

    @Override
    public byte[] getUnicode () {
      if (jsonText == null && jsonUnicode == null) {
        if (doc == null) {
          doc = getDocument();
        }
        jsonText = docToJson();
      }
      return super.getUnicode();
    }

    /**
     * Returns a document of the supported type.
     * The Oracle extensions to Json are supported, but not Mongo extensions.
     * @param clazz The expected type of the returned document.
     * @return the document in the desired type.
     * @throws JsonException
     */
    @Override
    public Object getDocument (Class clazz) throws JsonException {
      if (BsonDocument.class.equals(clazz)) {
        return getDocument();
      }
      if (OracleJsonValue.class.equals(clazz)) {
          // The OSON image is built or reused and then wrapped without being copied again. With no
          // input, control falls through to the superclass.
          image = getImage();
          if (image != null) {
            return osonFactory.createJsonBinaryValue(ByteBuffer.wrap(image));
          }
      } else if (JsonValue.class.equals(clazz)) {
          image = getImage();
          if (image != null) {
            OracleJsonValue odoc = osonFactory.createJsonBinaryValue(ByteBuffer.wrap(image));
            return odoc.wrap(JsonValue.class);
          }
      }
      return super.getDocument(clazz);
    }

/**
 * Internal implementation - not part of the public API
 * Converts an OSON image into a BSON document.
 *
 * @param osonImage The serialized form of the document to read.
 * @return the document
 * @throws JsonException If any underlying problem occurs
 */
    BsonDocument osonToBson(byte[] osonImage) throws JsonException {
      // Every conversion replaces all other cached forms and clears the pending rekey, so exactly
      // one form stays current.
      doc = osonToBsonDocument(osonImage, newKey);
      jsonText = null;
      jsonUnicode = null;
      image = null;
      rekeyingClear();
      return (BsonDocument) doc;
    }

/**
 * Internal implementation - not part of the public API
 * Converts a BSON document into an OSON image.
 *
 * @param doc The document to convert.
 * @return the OSON image of the document.
 * @throws JsonException
 */
    byte[] bsonToOson(BsonDocument doc) throws JsonException {
      image = bsonToOson(newKey, doc, removeKey);
      jsonText = null;
      jsonUnicode = null;
      this.doc = null;
      rekeyingClear();
      // bsonKey applies to a single conversion only and is cleared after use.
      bsonKey = null;
      return image;
}

/**
 * Internal implementation - not part of the public API
 * Creates a JSON document object from the serialized JSON text.
 *
 * @return the document as a map
 */
    BsonDocument docFromJson () {
      jsonText = super.getString();
      if (jsonText == null) {
        return null;
      }
      return BsonDocument.parse(jsonText);
    }

/**
 * Internal implementation - not part of the public API
 * Converts BSON to JSON text.
 * Uses the extended JSON dialect, in which some items that are not compliant JSON are represented
 * so that they can be reversed.
 *
 * @return the serialized JSON text
 */
    String docToJson () {
      if (doc == null) {
        return null;
      }
      return ((BsonDocument) doc).toJson(JsonWriterSettings.builder().outputMode(JsonMode.EXTENDED).build());
    }

/**
 * Internal implementation - not part of the public API
 * Converts a serialized BSON document to an OSON image through transcoding.
 *
 * @return The image of the document.
 * @throws JsonException
 */
    private byte[] bsonToOson (ByteBuffer byteBuffer) throws JsonException {
      BsonBinaryReader bsonReader = new BsonBinaryReader(byteBuffer);
      byte[] osonImage = bsonToOson(null,bsonReader,false);
      bsonReader.close();
      return osonImage;
    }

/**
 * Internal implementation - not part of the public API
 * Converts a BSON document to OSON image through transcoding.
 * Optionally assigns a new '_id' key to the document.
 *
 * @return The image of the document.
 * @throws JsonException
 */
    public byte[] bsonToOson (String injectKey, BsonDocument doc, boolean removeKey) throws JsonException {
      BsonDocumentReader bsonReader = new BsonDocumentReader(doc);
      byte[] osonImage = bsonToOson(injectKey, bsonReader, removeKey);
      bsonReader.close();
      return osonImage;
    }

    /**
     * Writes a BSON value recursively, with an optional field name. A null key is used for the
     * value at the top. Unsupported types raise RR_INVALID_TYPE.
     */
    private void writeKey (OracleJsonGenerator generator, String injectKey, String key, BsonValue bVal) {
      if (key != null) {
        generator.writeKey(key);
      }
      BsonType btype = bVal.getBsonType();
      switch (btype) {
      case DOCUMENT:
        BsonDocument bKeyDoc = bVal.asDocument();
        Set<String> kSet = bKeyDoc.keySet();
        generator.writeStartObject();
        for (String myKey : kSet) {
         writeKey(generator, injectKey, myKey, bKeyDoc.get(myKey));
        }
        generator.writeEnd();
        return;
      case STRING:
        generator.write(bVal.asString().getValue());
        return;
      case INT32:
        generator.write(bVal.asInt32().getValue());
        return;
      // When valueToDecimal throws, the value is written as a double parsed from its string form.
      case DECIMAL128:
        try {
          BigDecimal decval = valueToDecimal(bVal.asDecimal128().getValue());
          generator.write(decval);
          return;
        } catch (java.lang.ArithmeticException e) {
          // not representable as a BigDecimal; written as a double
          generator.write(Double.parseDouble(bVal.asDecimal128().getValue().toString()));
          return;
        }
      case DOUBLE:
        generator.write(bVal.asDouble().getValue());
        return;
      case INT64:
        generator.write(bVal.asInt64().getValue());
        return;
      case OBJECT_ID:
        generator.writeId(bVal.asObjectId().getValue().toByteArray());
        return;
      case BINARY:
        generator.write(bVal.asBinary().getData());
        return;
      case DATE_TIME:
        writeDateTime(generator, bVal.asDateTime().getValue());
        return;
      case BOOLEAN:
        generator.write(bVal.asBoolean().getValue());
        return;
      default:
        throw makeException(MongoMessage.RR_INVALID_TYPE, key, btype.toString());
      }
    }

/**
 * Internal implementation - not part of the public API
 * Converts a BSON document to an OSON image through transcoding.
 * Optionally assigns a new '_id' key to the document.
 *
 * @param injectKey Specifies a string to be stored as the key, if there is no
 *                  key in the original document or it is removed.
 * @param bsonReader Provides access to the input BSON document
 * @param removeKey Specifies whether the initial key should be deleted.
 *
 * @return The serialized document with the new key
 * @throws JsonException
 */
    public byte[] bsonToOson (String injectKey, BsonReader bsonReader, boolean removeKey) throws JsonException {
      // Converts BSON to OSON by pulling one token at a time. depth counts open containers, and
      // the inArray bit at each depth records whether that container is an array. Array elements
      // have no names, so readName is only called for document fields.
      ByteArrayOutputStream out = getBAOS();
      out.reset();
      OracleJsonGenerator generator = osonFactory.createJsonBinaryGenerator(out);
      boolean atEndOfDocument = false;
      BitSet inArray = new BitSet();
      boolean foundKey = false;
      int depth = 0;

      // Read all the values from the BSON document into the OSON generator
      while (! atEndOfDocument) {
        BsonType type = bsonReader.readBsonType();
        if (depth > 0 && ! inArray.get(depth) && type != BsonType.END_OF_DOCUMENT) {
          String key = bsonReader.readName();
          // Only the top-level field named keySteps[0] counts as the key. When removeKey is set
          // its value is skipped and nothing is written for it.
          if (key.equals(keySteps[0]) && depth == 1) {
            foundKey = true;
            if (removeKey){ bsonReader.skipValue(); continue; }
          }
          generator.writeKey(key);
        }
        switch (type) {
        case DOCUMENT:
          bsonReader.readStartDocument();
          generator.writeStartObject();
          depth++;
          inArray.clear(depth);
          break;
        case STRING:
          String stringVal = bsonReader.readString();
          generator.write(stringVal);
          break;
        case INT32:
          int int32Val = bsonReader.readInt32();
          generator.write(int32Val);
          break;
        case DECIMAL128:
          Decimal128 decimal128Val = bsonReader.readDecimal128();
          try {
            BigDecimal decval = valueToDecimal(decimal128Val);
            generator.write(decval);
          } catch (java.lang.ArithmeticException e) {
            // An ArithmeticException here means NaN or infinity. These are parsed into a double
            // through the decimal's string form.
            generator.write(Double.parseDouble(decimal128Val.toString()));
          }
          break;
        case DOUBLE:
          double doubleVal = bsonReader.readDouble();
          generator.write(doubleVal);
          break;
        case INT64:
          long int64Val = bsonReader.readInt64();
          generator.write(int64Val);
          break;
        case OBJECT_ID:
          ObjectId objectIdVal = bsonReader.readObjectId();
          generator.writeId(objectIdVal.toByteArray());
          break;
        case BINARY:
          byte subtype = bsonReader.peekBinarySubType();
          // Only binary subtypes 0 (generic), 3 and 4 (UUID forms) are accepted. Subtype 0 becomes
          // plain binary, and the UUID subtypes become OSON IDs, which round-trips through
          // writeEvents.
          if (subtype != 0 && subtype != 4 && subtype != 3) {
            throw makeException(MongoMessage.RR_INVALID_SUBTYPE, Byte.toString(subtype));
          }
          BsonBinary binVal = bsonReader.readBinaryData();
          if (subtype == 0) {
            generator.write (binVal.getData());
          } else{
            generator.writeId(binVal.getData());
          }
          break;
        case DATE_TIME:
          writeDateTime(generator, bsonReader.readDateTime());
          break;
        case BOOLEAN:
          boolean boolVal = bsonReader.readBoolean();
          generator.write(boolVal);
          break;
        case ARRAY:
          bsonReader.readStartArray();
          generator.writeStartArray();
          depth++;
          inArray.set(depth);
          break;
        case END_OF_DOCUMENT:
          if (inArray.get(depth)) {
            bsonReader.readEndArray();
          } else {
            bsonReader.readEndDocument();
          }
          // Closing the outermost document ends the loop. Before the final writeEnd, the injected
          // key is appended if the document had none or it was removed. A bsonKey set through
          // setBsonKey takes priority over injectKey.
          if (--depth == 0) {
            atEndOfDocument = true;
            if ((! foundKey || removeKey) && (injectKey != null || bsonKey != null)) {
                generator.writeKey(keySteps[0]);
                if (bsonKey != null) {
                  switch (bsonKey.getBsonType()) {
                  case STRING:
                        generator.write(bsonKey.asString().getValue());
                        break;
                  case INT32:
                        generator.write(bsonKey.asInt32().getValue());
                        break;
                  // If the decimal cannot become a BigDecimal, it is written as a double parsed
                  // from its string form.
                  case DECIMAL128:
                        try {
                          BigDecimal decval = valueToDecimal(bsonKey.asDecimal128().getValue());
                          generator.write(decval);
                          break;
                        } catch (java.lang.ArithmeticException e) {
                          // not representable as a BigDecimal; written as a double
                          generator.write(Double.parseDouble(bsonKey.asDecimal128().getValue().toString()));
                          break;
                        }
                  case DOUBLE:
                        generator.write(bsonKey.asDouble().getValue());
                        break;
                  case INT64:
                        generator.write(bsonKey.asInt64().getValue());
                        break;
                  case OBJECT_ID:
                        generator.writeId(bsonKey.asObjectId().getValue().toByteArray());
                        break;
                  case BINARY:
                        generator.write(bsonKey.asBinary().getData());
                        break;
                  case DATE_TIME:
                        writeDateTime(generator, bsonKey.asDateTime().getValue());
                        break;
                  case BOOLEAN:
                        generator.write(bsonKey.asBoolean().getValue());
                        break;
                  case DOCUMENT:
                        writeKey(generator, injectKey, null, bsonKey);
                        break;
                  // For other key types injectKey is written instead, and a null injectKey here
                  // throws a NullPointerException.
                  default:
                        generator.write(injectKey.toString());
                        break;
                  }
                } else {
                  generator.write(injectKey);
                }
              }
          }
          generator.writeEnd();
          break;
        case NULL:
          bsonReader.readNull();
          generator.writeNull();
          break;
        default:
          throw makeException(Message.EX_UNSUPPORTED_DATA_TYPE, type.toString());
        }
      }
      generator.close();
      byte[] result = out.toByteArray();
      out.reset();
      return result;
    }

/**
 * BSON datetimes are epoch milliseconds and are written as UTC timestamps with offset.
 */
private void writeDateTime(OracleJsonGenerator generator, long dateTime){
  Instant instant = Instant.ofEpochMilli(dateTime);
  OffsetDateTime odt = OffsetDateTime.ofInstant(instant, ZoneOffset.UTC);
  generator.write(odt);
}

/**
 * Transcodes an OSON document into a BSON one.
 */
    private RawBsonDocument osonToBsonDocument (byte[] osonImage, String soid) throws JsonException {
        return new RawBsonDocument(osonToBson(osonImage,soid));
    }

/**
 * Compares a stored key with its string form. Binary values compare case-insensitively because
 * their hex may differ in case. Numbers go through checkNumericKey. Any other type, or null, never
 * matches.
 */
private boolean keyMatchesString (OracleJsonValue val, String skey) {
  if (val == null){
    return false;
  }
  String sval = null;
  switch (val.getOracleJsonType()) {
  case STRING:
    return skey.equals(val.asJsonString().getString());
  case BINARY:
    sval = val.asJsonBinary().getString();
    return skey.equalsIgnoreCase(sval);
  case FLOAT:
  case DOUBLE:
  case DECIMAL:
    return checkNumericKey(skey, val.asJsonNumber().bigDecimalValue());
  default:
    return false;
  }
}

/**
 * Transcodes a OSON document image into a BSON one.
 *
 * @param osonImage The image of the document to transcode.
 * @param soid A key to add to the document
 * @return The transcoded document
 * @throws JsonException If any underlying error occurs
 */
    private byte[] osonToBson (byte[] osonImage, String soid) throws JsonException {
        // Converts OSON to BSON, placing keySteps[0] first in the output. The existing key is kept
        // unless removeKey is set, and it is also kept when it already equals soid. Otherwise soid
        // is written as the key.
        ByteBuffer byteBuffer = ByteBuffer.wrap(osonImage);
        BasicOutputBuffer outBuffer = new BasicOutputBuffer();
        BsonBinaryWriter writer = new BsonBinaryWriter(outBuffer);
        boolean keepExistingKey = ! removeKey;

        // The image is parsed once to compare the stored key with soid. The buffer is then rewound
        // so the streaming parser starts from offset 0.
        if (soid != null && removeKey) {
          OracleJsonValue doc = osonFactory.createJsonBinaryValue(byteBuffer);
          if (keyMatchesString(doc.asJsonObject().get(keySteps[0]), soid)) {
            keepExistingKey = true;
          }
          byteBuffer.rewind();
        }

        OsonParserImpl binaryParser =
          (OsonParserImpl) osonFactory.createJsonBinaryParser(byteBuffer);
        if (binaryParser.next() != OracleJsonParser.Event.START_OBJECT) {
          writer.close();
          throw makeException(Message.EX_DOCUMENT_NOT_OBJECT);
        }
        writer.writeStartDocument();
        if (keepExistingKey) {
          // toEntry moves the parser onto the key's value. After that value is copied, reset and
          // next restart at the object start so writeEvents can copy the remaining fields in
          // order. Those fields skip the key, which was already written.
          keepExistingKey = binaryParser.toEntry(keySteps[0]);
          if (keepExistingKey) {
              writer.writeName(keySteps[0]);
              writeEvents(binaryParser, writer, 0, keySteps);
              binaryParser.reset();
              binaryParser.next();
              // The existing key was written, so soid must not be injected a second time.
              soid = null;
          }
        }
        if (soid != null && ! keepExistingKey) {
          writeKey(writer, soid);
        }
        writeEvents(binaryParser, writer, 1, keySteps);
        writer.close();
        return outBuffer.toByteArray();
    }

    /**
     * A key of 24 hex chars becomes an ObjectId, and one of 32 hex chars becomes a UUID binary,
     * but only when keyIsId is set. Every other key is stored as a BSON string.
     */
    private void writeKey(BsonWriter writer, String skey) throws JsonException {
        if (skey == null) {
            return;
        }
        int slen = skey.length();
        writer.writeName(keySteps[0]);
        if (keyIsId) {
          if (slen == 24 && ByteArray.isHex(skey)) {
            ObjectId okey = new ObjectId(skey);
            writer.writeObjectId(okey);
            return;
          } else if (slen == 32 && ByteArray.isHex(skey)) {
            BsonBinary ukey = new BsonBinary(BsonBinarySubType.UUID_STANDARD, ByteArray.hexToRaw(skey));
            writer.writeBinaryData(ukey);
            return;
          }
        }
        writer.writeString(skey);
        return;
    }

/**
 * Converts key value to a string
 *
 * @param kval the value to stringify
 * @return A string value of the key
 */
    private String printKey (BsonValue kval) {
        String sval;
        if (kval == null) {
          return "";
        }
        switch (kval.getBsonType()) {
        case STRING:
            return kval.asString().getValue();
        case INT32:
            return Integer.toString(kval.asNumber().intValue());
        case DECIMAL128:
            try {
                BigDecimal dval = valueToDecimal(kval.asDecimal128().getValue());
                return dval.toString();
            } catch (java.lang.ArithmeticException acause) {
                // not representable as a BigDecimal; printed as a double below
            }
        case DOUBLE:
            return Double.toString(kval.asNumber().doubleValue());
        case INT64:
            return Long.toString(kval.asNumber().longValue());
        case OBJECT_ID:
            return kval.asObjectId().getValue().toHexString();
        case BINARY:
            BsonBinary bval = kval.asBinary();
            // The lower-case hex for UUID_STANDARD matches the form that writeKey parses back.
            // Other binaries use rawToHex.
            if (bval.getType() == BsonBinarySubType.UUID_STANDARD.getValue()) {
                sval = ByteArray.rawToLowerHex(bval.getData());
            } else {
                sval = ByteArray.rawToHex(bval.getData());
            }
            return sval;
        case DATE_TIME:
            return Long.toString(kval.asDateTime().getValue());
        // With needViable set, unsupported key types throw. Otherwise null is returned.
        default:
            if (needViable) {
              throw makeException(Message.EX_KEY_MUST_BE_STRING);
            } else {
                return null;
            }
          }
      }

  }
  private static final int OID_BYTES = 12;
  private static final int UUID_BYTES = 16;

  private final OracleJsonFactory osonFactory;

  public BsonOsonCodecFactory() {
    this.osonFactory = new OracleJsonFactory();
  }

  public BsonOsonCodecFactory(JsonFactoryProvider factoryProvider) {
    super(factoryProvider);
    this.osonFactory = new OracleJsonFactory();
  }

/**
 * Both signed zeros of Decimal128 map to BigDecimal.ZERO, because bigDecimalValue throws on
 * negative zero.
 */
private BigDecimal valueToDecimal (Decimal128 decval) {
  if (decval.equals(Decimal128.POSITIVE_ZERO) || decval.equals(Decimal128.NEGATIVE_ZERO)) {
    return BigDecimal.ZERO;
  } else {
    return decval.bigDecimalValue();
  }
}


   /**
    * Streams parser events into the BSON writer until the nesting depth returns to 0. The caller
    * must pass the depth already entered: 0 when the parser sits just before a single value, 1
    * when START_OBJECT was already consumed. A top-level entry named keySteps[0] is dropped
    * together with its whole value, because isStringID makes the next value event, object or array
    * be skipped.
    */
   public static void writeEvents(OracleJsonParser parser, BsonBinaryWriter bsonWriter, int depth,
                            String[] keySteps)
   throws JsonException {
     boolean isStringID = false;
     String key = "";
     do {
       OracleJsonParser.Event event = parser.next();
       switch (event) {
       case START_OBJECT:
           if (isStringID) {
             isStringID = false;
             parser.skipObject();
             break;
           }
           depth++;
           bsonWriter.writeStartDocument();
           break;

         case START_ARRAY:
           if (isStringID) {
             isStringID = false;
             parser.skipArray();
             break;
           }
           depth++;
           bsonWriter.writeStartArray();
           break;

         case END_OBJECT:
           depth--;
           bsonWriter.writeEndDocument();
           break;

         case END_ARRAY:
           depth--;
           bsonWriter.writeEndArray();
           break;
         case KEY_NAME:
           key = parser.getString();
           if (keySteps != null && key.equals(keySteps[0]) && depth == 1) {
             isStringID = true;
             break;
           }
           bsonWriter.writeName(key);
           break;

         case VALUE_FALSE:
            if (isStringID) {
              isStringID = false;
              break;
            }
            bsonWriter.writeBoolean(false);
           break;

         case VALUE_TRUE:
           if (isStringID) {
             isStringID = false;
             break;
           }
           bsonWriter.writeBoolean(true);
           break;

         case VALUE_STRING:
           if (isStringID) {
             isStringID = false;
             break;
           }
           bsonWriter.writeString(parser.getString());
           break;

         case VALUE_DECIMAL:
           if (isStringID) {
             isStringID = false;
             break;
           }
           OracleJsonDecimal decimal = parser.getValue().asJsonDecimal();
           OracleJsonDecimal.TargetType targetType = decimal.getTargetType();
           // A decimal with no target type is written as a double, so digits beyond double
           // precision are lost.
           if (targetType == null) {
             bsonWriter.writeDouble(decimal.doubleValue());
             break;
           }
           switch (targetType) {
           case DECIMAL:
                BigDecimal decimal128Val = decimal.bigDecimalValue();
                bsonWriter.writeDecimal128(new Decimal128(decimal128Val));
                break;
           case LONG:
                long int64Val = decimal.longValue();
                bsonWriter.writeInt64(int64Val);
                break;
           case INT:
                int int32Val = decimal.intValue();
                bsonWriter.writeInt32(int32Val);
                break;
           default:
           }
           break;
         case VALUE_DOUBLE:
         case VALUE_FLOAT:
           if (isStringID) {
             isStringID = false;
             break;
           }
           bsonWriter.writeDouble(parser.getDouble());
           break;

         case VALUE_NULL:
           if (isStringID) {
             isStringID = false;
             break;
           }
           bsonWriter.writeNull();
           break;

         case VALUE_TIMESTAMP:
         case VALUE_DATE:
           if (isStringID) {
             isStringID = false;
             break;
           }
           LocalDateTime ldt = parser.getLocalDateTime();
           writeInstant(ldt.toInstant(ZoneOffset.UTC), bsonWriter);
           break;

         case VALUE_TIMESTAMPTZ:
           if (isStringID) {
             isStringID = false;
             break;
           }
           OffsetDateTime odt = parser.getOffsetDateTime();
           writeInstant(odt.toInstant(), bsonWriter);
           break;

         // Interval values are always written as strings, even when isStringID is set. A top-level
         // key entry holding an interval therefore writes a value without a name and leaves
         // isStringID set.
         case VALUE_INTERVALDS:
         case VALUE_INTERVALYM:
           bsonWriter.writeString(parser.getString());
           break;
           // Bytes/ID have more structure than can be inferred
         case VALUE_BINARY:
           if (isStringID) {
             isStringID = false;
             break;
           }
           OracleJsonBinary bin =
               parser.getValue().asJsonBinary();
           byte[] binVal = bin.getBytes();
           // ID-flagged binaries map back by length. 12 bytes become an ObjectId, 16 bytes become
           // a UUID_STANDARD binary, and any other length becomes a generic binary. Binaries that
           // are not IDs are always generic.
           if (bin.isId()) {
             if (binVal.length == OID_BYTES) {
               bsonWriter.writeObjectId(new ObjectId(binVal));
             } else if (binVal.length == UUID_BYTES) {
                    bsonWriter.writeBinaryData(new BsonBinary(BsonBinarySubType.UUID_STANDARD, binVal));
             } else {
                    bsonWriter.writeBinaryData(new BsonBinary(binVal));
             }
           } else {
             bsonWriter.writeBinaryData(new BsonBinary(binVal));
           }
           break;
         default:
           break;
       }
     } while (depth != 0);
   }

private static void writeInstant(Instant i, BsonBinaryWriter bsonWriter) {
  // Converts to epoch milliseconds and truncates sub-millisecond precision. For example, 1.5 s
  // plus 999999 ns gives 1000 + 0 = 1000 ms.
  long total = i.getEpochSecond() * 1000L + i.getNano() / 1000000;
  bsonWriter.writeDateTime(total);
}
}
