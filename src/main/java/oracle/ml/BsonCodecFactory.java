/*
 * Converts a document between a BSON byte image, a BsonDocument object and JSON text, either as a
 * String or as bytes, producing each form on demand from whichever one the codec already holds and
 * caching the result. The factory hands out a new BsonDocumentCodec on each getCodec call,
 * installing a default JsonFactoryProvider first if none was configured. The codec's four forms
 * (doc, image, jsonText, jsonUnicode) and its re-keying state (newKey, removeKey, newKeyValue) are
 * fields shared by all its methods. A pending re-key is applied by the conversion that writes a
 * new form and then cleared. JSON becomes BSON by streaming parser events into a BsonBinaryWriter
 * with type inference for strings and numbers, BSON becomes JSON by walking a BsonReader into a
 * JsonGenerator, and a top-level "_id" that is not first is moved to the front when JSON is
 * converted.
 */
package oracle.ml;

import jakarta.json.JsonException;
import jakarta.json.stream.JsonGenerationException;
import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonGeneratorFactory;
import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParsingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Map;

import oracle.json.common.DocumentCodec;
import oracle.json.common.DocumentCodecFactory;
import oracle.json.common.JsonFactoryProvider;
import oracle.json.common.Message;
import oracle.json.util.ByteArray;

import org.bson.BsonArray;
import org.bson.BsonBinary;
import org.bson.BsonBinaryReader;
import org.bson.BsonBinarySubType;
import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.BsonDocumentReader;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonJavaScriptWithScope;
import org.bson.BsonObjectId;
import org.bson.BsonReader;
import org.bson.BsonRegularExpression;
import org.bson.BsonString;
import org.bson.BsonTimestamp;
import org.bson.BsonType;
import org.bson.BsonValue;
import org.bson.BsonWriter;
import org.bson.ByteBuf;
import org.bson.RawBsonDocument;
import org.bson.io.BasicOutputBuffer;
import org.bson.io.ByteBufferBsonInput;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

/**
 * Factory class for creating a BSON document codec.
 * 
 */

public class BsonCodecFactory extends DocumentCodecFactory
{
    /**
     * Upper bound for the int32 branch of writeKey(BsonWriter, BigDecimal): non-negative keys up
     * to 2147483647 are written as int32.
     */
    private final static BigDecimal MAX_INT32 = BigDecimal.valueOf(Integer.MAX_VALUE);
    /**
     * Upper bound for the int64 branch of writeKey(BsonWriter, BigDecimal); larger keys fall
     * through to Decimal128.
     */
    private final static BigDecimal MAX_INT64 = BigDecimal.valueOf(Long.MAX_VALUE);
    /**
     * 2^53 − 1 (9007199254740991), the largest magnitude up to which every integer has an exact
     * double; encodeItemAsBson and writeKey use it to decide when an integer may be written as a
     * double. For example 9007199254740993 lies above it, so it is not stored as a double.
     */
    private final static BigDecimal MAX_LONG_DOUBLE = new BigDecimal(0x1FFFFFFFFFFFFFL);
    
    /**
     * Length threshold in bytes used in both directions: generic (subtype 0) binary of at least 32
     * bytes is rendered to JSON as a bare hex string, and a JSON string of at least 64 hex
     * characters with even length is encoded as binary, so the two rules mirror each other.
     */
    private final static int BINARY_MIN_SIZE = 32;
    
    /**
     * Empty BSON document built once in the static initializer; getDocument and getImage start
     * from it when a re-key is pending but the codec holds no document, image or JSON. Stays null
     * if building it failed.
     */
    public final static RawBsonDocument EMPTY_RAW;
    
    private final static boolean PRESERVE_NUMERIC_KEYS = false;
    
    /**
     * Leaves the provider unset; getCodec supplies a default JsonFactoryProvider when none is set.
     */
    public BsonCodecFactory() { }
    
    public BsonCodecFactory(JsonFactoryProvider fprovider)
    {
        super(fprovider);
    }

    @Override
    public DocumentCodec getCodec() 
    { 
        // Each call builds a new codec, so codecs share the factory's provider but no document
        // state.
        if (factoryProvider == null)
        {
            // add default provider if not configured
            setFactoryProvider(new JsonFactoryProvider());
        }
        
        return new BsonDocumentCodec(factoryProvider);
    }
    
	/**
	 * The one key path step: codecs here address only the top-level "_id" field.
	 */
	static final private String[] BSON_ID = { "_id" }; 
    
    /**
     * Holds one document at a time in up to four forms: doc (a BsonDocument), image (BSON bytes),
     * jsonText and jsonUnicode. Getters fill a missing form from an existing one and keep it, and
     * re-keying state set through the superclass is applied during those conversions. Being an
     * inner class, it reads the factory's static limits and EMPTY_RAW directly.
     */
    public class BsonDocumentCodec extends DocumentCodec<BsonDocument>
    {
       	/**
    	 * Creates a codec with a <code>JsonFactoryProvider</code> instance.
    	 * 
    	 * @param jprovider Configured (Java POJO) JsonFactoryProvider.
    	 * 
    	 */
        BsonDocumentCodec(JsonFactoryProvider jprovider)
        {
            super(jprovider);
            
            // Fixes the key to "_id"; since setKeyPath refuses changes, the methods below read
            // keySteps[0] as the key field name.
            super.keySteps = BSON_ID;
        }
        
    	/**
    	 * Initializes the codec with binary image of a document in
    	 * BSON format.  It does not parse the document.
    	 * 
    	 * @param docImage BSON document image.
    	 * 
    	 */
		@Override
	    public void loadImage(byte[] docImage)
	    {
	        // The array is kept by reference and not parsed here; getDocument wraps it in a
	        // RawBsonDocument only when a document is first asked for.
	        reset();
	        image = docImage;
	    }
        
		/**
		 * Document property path specification is not supported in
		 * BSON codecs.
		 */
        public void setKeyPath(String[] keySteps)
            throws JsonException 
        { 
            // Throws on every call, so the key path stays "_id".
            throw makeException(Message.EX_OPER_NOT_ALLOWED, new Object[] { "setKeyPath", "BSON" });
        }
        
        /**
    	 * Extracts key field value from the document in the codec.
    	 * 
    	 * @param needViable If <code>true</code>, the key value must be
    	 * a viable type. Otherwise, <code>null</code> is returned.
    	 * 
         * @return Key field value. 
    	 * 
         */
	    public String getKey(boolean needViable)
	        throws JsonException
	    {
	        // Saved for printKey, which throws for a non-viable key type when this is true and
	        // returns null otherwise.
	        this.needViable = needViable;
	        
	        // ensure doc is available
	        if (doc == null)
	        {
	            // getDocument builds the document from the image or the JSON forms, and returns
	            // null if the codec holds none of them.
	            doc = getDocument();
	        }
	
	        if (doc == null)
	            return null;
	
	        try
	        {
	        	// A missing "_id" gives null, which printKey passes back as a null key. Field
	        	// reads on a RawBsonDocument decode the stored bytes, so malformed BSON shows up
	        	// here as BsonInvalidOperationException and is rewrapped as a JsonException.
	        	BsonValue kval = ((BsonDocument)doc).get(keySteps[0]);
	
	            String key = printKey(kval);
	            return key;
	        }
	        catch (BsonInvalidOperationException e)
	        {
	            throw makeException(Message.EX_JSON_OPERATION_FAILED, new Object[] { e.getMessage() });
	        }
	    }
	    
		/**
		 * Creates a <code>RawBsonDocument</code> object from BSON 
		 * document image if the source is a byte array. If either
		 * source is a string-type document or re-keying is pending,
		 * the string is parsed and converted to BSON.
		 * Subsequent calls to <code>getDocument</code> return the same object.
		 * 
		 * @return Instance of <code>BsonDocument</code>.
		 * 
		 */
		@Override
	    public BsonDocument getDocument() 
	        throws JsonException
	    {
	        // Read once up front, because encodeDocToBson(true) calls rekeyingClear and the later
	        // steps must still act on the value seen at entry.
	        boolean doRekeying = rekeyingCheck();
	        
	        if (doc == null && image != null)
	        {
	            // Wrapping the image is cheap; the bytes are decoded only as fields are read.
	            doc = new RawBsonDocument(image);
	        }

            // With a re-key pending, the document is re-encoded into a new image. If the key
            // changed, encodeDocToBson calls invalidate, which sets doc to null, so the block
            // below wraps the fresh image instead of returning the old document.
            if (doc != null && doRekeying)
            {
                // doc has changed
                image = encodeDocToBson(doRekeying);
            }
	
	        // lazily convert from string to doc if doc is not avail
	        if (doc == null)
	        {
	            // Sources are tried in order: image, then jsonText, then jsonUnicode. With none of
	            // them but a re-key pending, EMPTY_RAW is re-encoded so a document can be produced
	            // from the new key alone.
	            if (image == null)
	            {
	                if (jsonText != null)
	                    image = convertJsonToBson(jsonText);
	                else if (jsonUnicode != null)
	                    image = convertJsonToBson(jsonUnicode);
	                else if (doRekeying)
	                {
	                    doc = EMPTY_RAW;
	                    // doc has changed
	                    image = encodeDocToBson(doRekeying);
	                }
	            }
	
	            // Wraps whatever image the steps above produced; with no source at all the method
	            // returns null.
	            doc = (image != null) ? new RawBsonDocument(image) : null;
	        }
	
	        return (BsonDocument)doc;
	    }
	    
		/**
		 * Returns the binary image of the BSON document.
		 * If the source is a string, the document is parsed before the 
		 * image is returned. Subsequent calls return the same object.
		 * 
		 * @return Binary image of a BSON document.
		 * 
		 */
		@Override
	    public byte[] getImage() 
            throws JsonException
        {
	        // A pending re-key on an existing image is handled by dropping doc and calling
	        // getDocument, which performs the re-encode from the cached image; doRekeying is then
	        // cleared so the steps below do not encode a second time.
	        boolean doRekeying = rekeyingCheck();
	        
	        if (image != null && doRekeying)
	        {
	            // invalidate cached image
	            doc = null;
	            doc = getDocument();
	            doRekeying = false;
	        }
	        
	        // Only when no image exists: encode the held document, otherwise parse jsonText or
	        // jsonUnicode, otherwise build from EMPTY_RAW for a pending re-key.
	        // encodeDocToBson(false) on a RawBsonDocument just copies its bytes.
	        if (image == null)
	        {
                // doc exists
	            if (doc != null)
	            {
	                // doc has changed
	                image = encodeDocToBson(doRekeying);
	            }
                else
                {
                    if (jsonText != null)
                        image = convertJsonToBson(jsonText);
                    else if (jsonUnicode != null)
                        image = convertJsonToBson(jsonUnicode);
                    else if (doRekeying)
                    {
                        doc = EMPTY_RAW;
                        // doc has changed
                        image = encodeDocToBson(doRekeying);
                    }
                }
	        }
	        
	        // Null when the codec holds no form of a document and no re-key is pending.
	        return image;
	    }
	    
        /**
         * Returns the <code>String</code> instance that represents the JSON text 
         * corresponding to the underlying BSON document. 
         * If the source is a BSON image, it is converted to JSON. Subsequent 
         * calls return the same object.
         * 
         * @return JSON text corresponding to a BSON document.
         * 
         */
		@Override
		public String getString()
		    throws JsonException
		{
		    // Renders only when neither JSON form is cached: the document is built if needed, then
		    // printed with any pending re-key applied, and the result is returned through the
		    // superclass getter.
		    if (jsonText == null && jsonUnicode == null)
		    {
    	        if (doc == null)
    	            doc = getDocument();
    	        
    	        if (doc != null)
    	        {
    	            jsonText = printBsonToString(); 
    	        }
    	        
    	        // Runs even when there was no document, so a pending re-key does not carry over
    	        // into a later conversion.
    	        rekeyingClear();
		    }
		    
		    return super.getString();
		}

        /**
         * Returns the UTF-8 encoded byte array that represents the JSON text
         * corresponding to the underlying BSON document.
         * If the source is a BSON image, it is converted to JSON. Subsequent 
         * calls return the same object.
         * 
         * @return UTF-8 encoded JSON text of a BSON document.
         * 
         */
		@Override
        public byte[] getUnicode() 
            throws JsonException
        {
            // Same flow as getString, but the rendering goes to bytes in jsonUnicode.
            if (jsonText == null && jsonUnicode == null)
            {
                if (doc == null)
                    doc = getDocument();
                
                if (doc != null)
                {
                    jsonUnicode = printBsonToUnicode(); 
                }
                
                rekeyingClear();
            }
            
            return super.getUnicode();
        }
        
        /**
         * Returns the <code>BsonDocument</code> that represents
         * the BSON document in this codec. 
         * If the source is a JSON text, it will be converted to BSON. 
         * 
         * @param clazz Implementation of the document class. Must be 
         * <code>BsonDocument.class</code>.
         * 
         * @return <code>BsonDocument</code> instance that represents 
         * the BSON document. 
         * 
         */
        @Override
        public Object getDocument(Class clazz) 
            throws JsonException
        {
            // Exact class match only; a request for any other class, including a subclass such as
            // RawBsonDocument.class, goes to the superclass.
            if (BsonDocument.class.equals(clazz))
            {
                return getDocument();
            }
            else
            {
                return super.getDocument(clazz);
            }
        }

        // <Internal Implementation> =====================================

        @Override
        protected void rekeyingClear()
        {
            super.rekeyingClear();
            // Also drops the computed BSON key value so a later encode or render does not write an
            // outdated "_id".
            newKeyValue = null;
        }
        
        /**
         * Clears the derived forms but not image, so after an encode that changed "_id" the next
         * getter rebuilds them from the new image.
         */
        private void invalidate()
        {
            doc = null;
            jsonText = null;
            jsonUnicode = null;
        }
        
        /**
         * BSON value to write as "_id" at the front of the next encoded or rendered top-level
         * document. checkExistingKey sets it; encodeRootAsBson and printBsonToJson write it and
         * reset it to null.
         */
        private BsonValue newKeyValue = null;
        
        /**
         * Prepares newKeyValue and removeKey from doc before an encode or render. If doc has no
         * "_id", nothing needs removing and a supplied newKey is converted below. If doc has "_id"
         * and removeKey is false, an "_id" that is not first has its value captured to be moved to
         * the front with the original skipped, while an "_id" already first leaves the document as
         * is and discards newKey. If removeKey is already true, newKey is converted below.
         */
        private void checkExistingKey() { 
            if (!((BsonDocument)doc).containsKey(keySteps[0])) {
                removeKey = false;
            }
            else if (!removeKey) {
                String firstKey = ((BsonDocument)doc).getFirstKey();

                if (!firstKey.equals(keySteps[0])) {
                    newKeyValue = ((BsonDocument)doc).get(keySteps[0]);
                    removeKey = true;
                }
                else  {
                    newKeyValue = null;
                    newKey = null;
                }
                
                return;
            }
            
            if (newKey != null) {
                // check if new key is suitable for ObjectId
                newKeyValue = null;
                
                // A newKey of 24 characters that passes ByteArray.isHex becomes an ObjectId, e.g.
                // "0123456789abcdef01234567"; any other text, such as "order-17", becomes a
                // BsonString.
                if (newKey.length() == 24 && ByteArray.isHex(newKey))
                    newKeyValue = new BsonObjectId(new ObjectId(newKey));
    
                if (newKeyValue == null)
                    newKeyValue = new BsonString(newKey);
            }
        }
        
        /**
         * Copies an already parsed value into the writer by BSON type, recursing through arrays
         * and documents; any type not listed raises EX_UNSUPPORTED_DATA_TYPE.
         */
        private void encodeItemAsBson(BsonValue val, BsonWriter writer)
        {
            BsonType vtype = val.getBsonType();
            
            switch (vtype)
            {
                case ARRAY:
                    encodeArrayAsBson(val.asArray(), writer);
                    break;
                case DOCUMENT:
                    encodeDocAsBson(val.asDocument(), writer);
                    break;
                case STRING:
                    writer.writeString(val.asString().getValue());
                    break;
                case INT32:
                    writer.writeInt32(val.asInt32().getValue());
                    break;
                case INT64:
                    writer.writeInt64(val.asInt64().getValue());
                    break;
                case BOOLEAN:
                    writer.writeBoolean(val.asBoolean().getValue());
                    break;
                case DOUBLE:
                    writer.writeDouble(val.asDouble().getValue());
                    break;
                case DECIMAL128:
                    writer.writeDecimal128(val.asDecimal128().getValue());
                    break;
                case DATE_TIME:
                    writer.writeDateTime(val.asDateTime().getValue());
                    break;
                case TIMESTAMP:
                    writer.writeTimestamp(val.asTimestamp());
                    break;
                case NULL:
                    writer.writeNull();
                    break;
                case BINARY:
                    writer.writeBinaryData(val.asBinary());
                    break;
                case OBJECT_ID:
                    writer.writeObjectId(val.asObjectId().getValue());
                    break;
                case DB_POINTER:
                    writer.writeDBPointer(val.asDBPointer());
                    break;
                case SYMBOL:
                    writer.writeSymbol(val.asSymbol().getSymbol());
                    break;
                case MIN_KEY:
                    writer.writeMinKey();
                    break;
                case MAX_KEY:
                    writer.writeMaxKey();
                    break;
                case UNDEFINED:
                    writer.writeUndefined();
                    break;
                case JAVASCRIPT:
                    writer.writeJavaScript(val.asJavaScript().getCode());
                    break;
                case REGULAR_EXPRESSION:
                	writer.writeRegularExpression(val.asRegularExpression());
                    break;
                case JAVASCRIPT_WITH_SCOPE:
                {
                    // writeJavaScriptWithScope writes only the code; the writer then expects the
                    // scope document as the next value, which encodeDocAsBson writes.
                    BsonJavaScriptWithScope jsScope = val.asJavaScriptWithScope();
                    
                    writer.writeJavaScriptWithScope(jsScope.getCode());
                    encodeDocAsBson(jsScope.getScope(), writer);
                }
                    break;
                default:
                    throw makeException(Message.EX_UNSUPPORTED_DATA_TYPE, new Object[] { vtype.toString() });
            }            
        }
        
        /**
         * Elements are written without names; BsonBinaryWriter supplies the array indexes itself.
         */
        private void encodeArrayAsBson(BsonArray arr, BsonWriter writer)
        {
            writer.writeStartArray();
            
            for (BsonValue val : arr)
            {
                encodeItemAsBson(val, writer);
            }
            
            writer.writeEndArray();
        }

        private void encodeDocAsBson(BsonDocument doc, BsonWriter writer)
        {
            // A raw sub-document is piped from its own bytes through a BsonBinaryReader rather
            // than walked entry by entry.
            if (doc instanceof RawBsonDocument)
            {
                RawBsonDocument rdoc = (RawBsonDocument)doc;
                
                writer.pipe(new BsonBinaryReader(new ByteBufferBsonInput(rdoc.getByteBuffer())));
            }
            else
            {
                writer.writeStartDocument();
                
                for (Map.Entry<String, BsonValue> nvpair : doc.entrySet())
                {
                    String key = nvpair.getKey();
                    BsonValue val = nvpair.getValue();
                    
                    writer.writeName(key);
                    
                    encodeItemAsBson(val, writer);
                }
                
                writer.writeEndDocument();
            }
        }
        
        /**
         * Writes the top-level document, putting a pending newKeyValue first under "_id" and then
         * copying the fields, with the first original "_id" dropped when removeKey is set. Returns
         * true when a key was written or dropped so encodeDocToBson can invalidate cached forms.
         * Example: {a:1, _id:7} after checkExistingKey has newKeyValue 7 and removeKey true, so it
         * writes {_id:7, a:1} and returns true.
         */
        private boolean encodeRootAsBson(BsonDocument doc, BsonWriter writer)
        {
            boolean changed = false;
            
            writer.writeStartDocument();
            if (newKeyValue != null)
            {
                writer.writeName(keySteps[0]);
                encodeItemAsBson(newKeyValue, writer);

                // set new key name for other functions
                newKeyValue = null;
                newKey = null;
                changed = true;
                // Makes the loop below skip the document's own "_id", if present, so the key
                // appears only once.
                removeKey = true;
            }
            
            for (Map.Entry<String, BsonValue> nvpair : doc.entrySet())
            {
                String key = nvpair.getKey();
                BsonValue val = nvpair.getValue();

                // removeKey is reset at the first match, so only one "_id" entry is dropped.
                if (removeKey && key.equals(keySteps[0]))
                {
                    // suppress objectId field
                    removeKey = false;
                    changed = true;
                    continue; 
                }
                
                writer.writeName(key);
                
                encodeItemAsBson(val, writer);
            }
            
            writer.writeEndDocument();
            
            return changed;
        }
        
        /**
         * Produces the BSON image of doc and stores it in image. Without re-keying, a
         * RawBsonDocument's bytes are copied out; otherwise the document is re-encoded field by
         * field, applying the key decisions of checkExistingKey, and the re-keying state is
         * cleared afterwards.
         */
        byte[] encodeDocToBson(boolean rekey)
            throws JsonException
        {
            ByteBuf bbuf;
            
            if (!rekey && doc instanceof RawBsonDocument)
            {
                RawBsonDocument rdoc = (RawBsonDocument)doc;
                bbuf = rdoc.getByteBuffer();
                // The array size comes from the buffer's limit, covering the whole document.
                image = new byte[bbuf.limit()];
                bbuf.get(image);
            }
            else
            {
                // Must run before encodeRootAsBson, which consumes the newKeyValue and removeKey
                // set here.
                checkExistingKey();

                BasicOutputBuffer out = new BasicOutputBuffer();

                BsonBinaryWriter writer = new BsonBinaryWriter(out);
                
                // always re-encode docs in writeable form
                if (encodeRootAsBson((BsonDocument)doc, writer)) {
                    // When "_id" was moved, replaced or removed, doc and the JSON forms no longer
                    // match the new bytes; image itself is assigned just below, after the clear.
                    invalidate();
                }
                
                writer.flush();
                
                image = out.toByteArray();
                
                if (rekey)
                    rekeyingClear();
            }
            
            return image;
        }
        
        /**
         * Formats epoch milliseconds as ISO-8601 UTC text ending in Z, as Instant.toString
         * produces.
         */
        private String millisToString(long milli)
        {
            Instant ts = Instant.ofEpochMilli(milli);
            
            return ts.toString();
        }

        /**
         * Renders JSON text from an already parsed primitive BSON value. 
         * This specialized method is used by printBsonToJson
         * to render a new key value.
         * 
         * @param generator JSON structural writer
         * @param val Already parsed BSON value
         * @param key Document field name string if val is a document item; 
         *            <code>null</code> otherwise
         * 
         */
        private void renderScalarAsJson(JsonGenerator generator, 
                BsonValue val, String key)
                throws JsonException
        {
            // Renders a value already held as a BsonValue, used by printBsonToJson for
            // newKeyValue. That value is an ObjectId or string built from newKey, or the
            // document's existing "_id" value, so it may be of any type; types outside the handled
            // cases raise EX_UNSUPPORTED_DATA_TYPE. The key argument chooses between a named field
            // and a bare value.
            BsonType vtype = val.getBsonType();
    
            switch (vtype) {
            case STRING: {
                String sval = val.asString().getValue();
                if (key == null)
                    generator.write(sval);
                else
                    generator.write(key, sval);
                break;
            }
            case INT32: {
                int ival = val.asInt32().intValue();
                if (key == null)
                    generator.write(ival);
                else
                    generator.write(key, ival);
                break;
            }
            case INT64: {
                long lval = val.asInt64().longValue();
                if (key == null)
                    generator.write(lval);
                else
                    generator.write(key, lval);
                break;
            }
            case BOOLEAN: {
                boolean bval = val.asBoolean().getValue();
                if (key == null)
                    generator.write(bval);
                else
                    generator.write(key, bval);
                break;
            }
            case DECIMAL128: {
                try {
                    // If BsonJsonUtils.valueToDecimal throws ArithmeticException, the break is
                    // skipped and control continues into the DOUBLE case.
                    BigDecimal dec128 = BsonJsonUtils.valueToDecimal(val);
                    if (key == null)
                        generator.write(dec128);
                    else
                        generator.write(key, dec128);
                    break;
                }
                catch (ArithmeticException e) {
                    // fall through to the double rendering
                }
            }
            case DOUBLE: {
                double dbl = val.asDouble().doubleValue();
               
                String dbl_special = null;
                
                // NaN and the infinities have no JSON number form, so they are written as the
                // strings "Nan", "Inf" and "-Inf".
                if (Double.isNaN(dbl)) {
                    dbl_special = "Nan";
                }
                else if (dbl == Double.POSITIVE_INFINITY) {
                    dbl_special = "Inf";
                }
                else if (dbl == Double.NEGATIVE_INFINITY) {
                    dbl_special = "-Inf";
                }
                
                if (dbl_special != null) {
                    if (key == null)
                        generator.write(dbl_special);
                    else
                        generator.write(key, dbl_special);
                }
                else {
                    // Integral doubles are written as integers: 3.0 strips to 3 with scale 0 and
                    // is written as 3, 1.0E20 strips to scale -20 and is written as
                    // 100000000000000000000, while 2.5 keeps scale 1 and is written as a double.
                    BigDecimal decval = BigDecimal.valueOf(dbl).stripTrailingZeros();
                    
                    if (decval.scale() <= 0) {
                        if (key == null)
                            generator.write(decval.toBigInteger());
                        else
                            generator.write(key, decval.toBigInteger());
                    }
                    else {
                        if (key == null)
                            generator.write(dbl);
                        else
                            generator.write(key, dbl);
                    }
                }
                break;
            }
            case DATE_TIME: {
                String tstamp = millisToString(val.asDateTime().getValue());
                if (key == null)
                    generator.write(tstamp);
                else
                    generator.write(key, tstamp);
                break;
            }
            case BINARY: {
                BsonBinary bb = val.asBinary();
                byte[] bdata = bb.getData();
                byte btype = bb.getType();
                // Only a standard-subtype UUID of BsonJsonUtils.BINARY_UUID_SIZE bytes is
                // rendered, as UUID text; any other binary reaches the default below and throws.
                if (btype == BsonBinarySubType.UUID_STANDARD.getValue() &&
                    bdata.length == BsonJsonUtils.BINARY_UUID_SIZE) {
                    String uuidStr = BsonJsonUtils.uuidToString(bdata);
                    if (key == null)
                        generator.write(uuidStr);
                    else
                        generator.write(key, uuidStr);
                    break;
                }
            }
            // repeat default for remaining binary data
            default:
                // Placing default before NULL and OBJECT_ID matters only for the fall-through from
                // BINARY; case matching is unaffected.
                throw makeException(Message.EX_UNSUPPORTED_DATA_TYPE, new Object[] { vtype.toString() });
            case NULL: {
                if (key == null)
                    generator.writeNull();
                else
                    generator.writeNull(key);
                break;
            }
            case OBJECT_ID: {
                String soid = val.asObjectId().getValue().toHexString();
                if (key == null)
                    generator.write(soid);
                else
                    generator.write(key, soid);
                break;
            }
            } // end of main switch
        }

        /**
         * Reads exactly one value of type vtype from breader and writes it to generator; the
         * caller has already read the type, and the field name when inside a document. A null key
         * writes a bare value, as inside arrays. BSON types without a JSON form are mapped to
         * strings, arrays or small objects.
         */
        private void renderItemAsJson(BsonReader breader, JsonGenerator generator,
                                      BsonType vtype,     String key)
            throws JsonException
        {    
            switch (vtype)
            {
                case ARRAY:
                    renderArrayAsJson(breader, generator, key);
                    break;
                case DOCUMENT:
                    renderDocAsJson(breader, generator, key);
                    break;
                case STRING:
                {
                    String sval = breader.readString();
                    if (key == null)
                        generator.write(sval);     
                    else
                        generator.write(key, sval);  
                    break;
                }
                case INT32:
                {
                    int ival = breader.readInt32();
                    if (key == null)
                        generator.write(ival);       
                    else
                        generator.write(key, ival);   
                    break;
                    
                }
                case INT64:
                {
                    long lval = breader.readInt64();
                    if (key == null)
                        generator.write(lval);     
                    else
                        generator.write(key, lval);   
                    break;
                }
                case BOOLEAN:
                {
                    boolean bval = breader.readBoolean();
                    if (key == null)
                        generator.write(bval);     
                    else
                        generator.write(key, bval);   
                    break;
                }
                case DOUBLE:
                {
                    // Unlike renderScalarAsJson, finite doubles go to the generator as doubles,
                    // with no conversion of integral values to integers.
                    double dbl = breader.readDouble();
                    
                    String dbl_special = null;
                    
                    if (Double.isNaN(dbl)) {
                        dbl_special = "Nan";
                    }
                    else if (dbl == Double.POSITIVE_INFINITY) {
                        dbl_special = "Inf";
                    }
                    else if (dbl == Double.NEGATIVE_INFINITY) {
                        dbl_special = "-Inf";
                    }
                    
                    if (dbl_special != null) {
                        if (key == null)
                            generator.write(dbl_special);
                        else
                            generator.write(key, dbl_special);
                    }
                    else {
                        if (key == null)
                            generator.write(dbl);     
                        else
                            generator.write(key, dbl);   
                    }
                    break;
                }
                case DECIMAL128:
                {
                	Decimal128 native128 = breader.readDecimal128();
                	BigDecimal dec128 = null;
                	String dec_special = null;
                	
                	// NaN and infinities become "Nan", "Inf" or "-Inf" strings. Both zeros,
                	// including negative zero which Decimal128.bigDecimalValue refuses to convert,
                	// are written as BigDecimal.ZERO; any other ArithmeticException falls back to
                	// the Decimal128's own string form.
                	if (native128.isNaN()) {
                	    dec_special = "Nan";
                	}
                	else if (native128.isInfinite()) {
                        dec_special = native128.isNegative() ? "-Inf" : "Inf";
                	}
                	else if (! native128.equals(Decimal128.POSITIVE_ZERO) &&
                	         ! native128.equals(Decimal128.NEGATIVE_ZERO)) {
                        // fast path for common case
                        try {
                            dec128 = native128.bigDecimalValue();
                        }
                        catch (ArithmeticException e) {
                            // overflow
                            dec_special = native128.toString();
                        }
                	}
                	else {
                        dec128 = BigDecimal.ZERO;
                	}
                	
                    if (key == null)
                    {
                        if (dec_special != null)
                            generator.write(dec_special);     
                        else
                            generator.write(dec128);
                    }
                    else
                    {
                        if (dec_special != null)
                            generator.write(key, dec_special);     
                        else
                            generator.write(key, dec128);   
                    }
                    break;
                }
                case DATE_TIME:
                {
                    // Dates are written as ISO-8601 text, which encodeItemAsBson tries to parse
                    // back as a date when JSON is converted.
                    String tstamp = millisToString(breader.readDateTime());
                    if (key == null)
                        generator.write(tstamp);     
                    else
                        generator.write(key, tstamp);   
                    break;
                }
                case TIMESTAMP:
                {
                    // A timestamp becomes an object whose "$timestamp" member holds seconds as "t"
                    // and increment as "i"; with key "ts", seconds 5 and increment 1 this yields
                    // "ts":{"$timestamp":{"t":5,"i":1}}.
                    BsonTimestamp bt = breader.readTimestamp();
                    int secs = bt.getTime();
                    int seqn = bt.getInc();
                    
                    if (key == null)
                        generator.writeStartObject();
                    else
                        generator.writeStartObject(key);
                        
                    generator.writeStartObject("$timestamp");
                    generator.write("t", secs);
                    generator.write("i", seqn);
                    generator.writeEnd(); // inner timestamp obj
                    generator.writeEnd(); // outer phony obj
                    
                    break;
                }
                case NULL:
                {
                    breader.readNull();
                    if (key == null)
                            generator.writeNull();
                    else
                        generator.writeNull(key);
                    break;
                }
                case BINARY:
                {
                    // Generic subtype 0 data of at least BINARY_MIN_SIZE (32) bytes becomes a bare
                    // hex string, a standard UUID of the expected size becomes UUID text, and
                    // anything else becomes an object with "$type" and "$binary" hex strings; e.g.
                    // 4 bytes of subtype 0 take the object form.
                    BsonBinary bb = breader.readBinaryData();
                    byte[] bdata = bb.getData();
                    // The subtype is put in a one-byte array so ByteArray.rawToHex can format it
                    // like the data.
                    byte[] btype = new byte[1];
                    btype[0] = bb.getType();
                    
                    // convert to hex for long binary data
                    if (btype[0] == 0 && bdata.length >= BINARY_MIN_SIZE)
                    {
                        if (key == null)
                            generator.write(ByteArray.rawToHex(bdata));
                        else
                            generator.write(key, ByteArray.rawToHex(bdata));
                    }
                    else if (btype[0] == BsonBinarySubType.UUID_STANDARD.getValue() && bdata.length == BsonJsonUtils.BINARY_UUID_SIZE)
                    {
                        String uuidStr = BsonJsonUtils.uuidToString(bdata);
                        if (key == null)
                            generator.write(uuidStr);
                        else
                            generator.write(key, uuidStr);
                    }
                    else
                    {
                        if (key == null)
                            generator.writeStartObject();
                        else
                            generator.writeStartObject(key);
                        
                        generator.write("$type", ByteArray.rawToHex(btype));
                        generator.write("$binary", ByteArray.rawToHex(bdata));
                        
                        generator.writeEnd();
                    }
                    break;
                }
                case OBJECT_ID:
                {
                    String soid = breader.readObjectId().toHexString();
                    if (key == null)
                        generator.write(soid);
                    else
                        generator.write(key, soid);
                    break;
                }
                case DB_POINTER:
                {
                    // Only the ObjectId part of a DB pointer is rendered; its namespace is not
                    // written.
                    String poid = breader.readDBPointer().getId().toHexString();
                    if (key == null)
                        generator.write(poid);
                    else
                        generator.write(key, poid);
                    break;
                }
                case SYMBOL:
                {
                    String sym = breader.readSymbol();
                    if (key == null)
                        generator.write(sym);
                    else
                        generator.write(key, sym);
                    break;
                }
                case UNDEFINED:
                {
                    // Undefined has no JSON form and is written as an empty string.
                    breader.readUndefined();
                    if (key == null)
                        generator.write("");
                    else
                        generator.write(key, "");
                    break;
                }
                case JAVASCRIPT:
                {
                    String jsCode = breader.readJavaScript();
                    if (key == null)
                        generator.write(jsCode);
                    else
                        generator.write(key, jsCode);
                    break;
                }
                // Generate array, consistent with query parsers
                case REGULAR_EXPRESSION:
                {
                    // A regular expression becomes a two-element array of pattern then options,
                    // e.g. ["^a.*", "i"].
                    BsonRegularExpression jregex = breader.readRegularExpression();
                    String regexPattern = jregex.getPattern();
                    String regexOptions = jregex.getOptions();
                    
                    if (key != null)
                        generator.writeKey(key);
                    
                    generator.writeStartArray();
    
                    generator.write(regexPattern);
                    generator.write(regexOptions);
                    
                    generator.writeEnd();
                    break;
                }
                case JAVASCRIPT_WITH_SCOPE:
                {
                    // JavaScript with scope becomes a two-element array: the code, then the scope
                    // document. readJavaScriptWithScope returns the code and leaves the reader at
                    // the scope, which renderDocAsJson then reads.
                    if (key != null)
                        generator.writeKey(key);
                    
                    generator.writeStartArray();
                    
                    generator.write(breader.readJavaScriptWithScope());
                    
                    renderDocAsJson(breader, generator, null);
    
                    generator.writeEnd();
                    break;
                }
                default:
                    throw makeException(Message.EX_UNSUPPORTED_DATA_TYPE, new Object[] { vtype.toString() });
            }
        }
        
        /**
         * Writes a JSON array from the BSON array the reader is positioned at, with unnamed
         * elements; readBsonType also reports END_OF_DOCUMENT at the end of an array, and the
         * readEndArray and writeEnd pair closes both sides in step.
         */
        private void renderArrayAsJson(BsonReader breader, JsonGenerator generator,
                               String key)
            throws JsonException
        {
            if (key == null)
                generator.writeStartArray();
            else
                generator.writeStartArray(key);
            breader.readStartArray();
            
            BsonType vtype;
            
            while (true)
            {
                vtype = breader.readBsonType();
                
                if (vtype == BsonType.END_OF_DOCUMENT)
                    break;
                
                renderItemAsJson(breader, generator, vtype, null);
            }
            
            breader.readEndArray();
            generator.writeEnd();
        }
        
        /**
         * Writes a JSON object from the BSON document at the reader, reading each field's type,
         * then its name, then its value, in the order BsonReader requires.
         */
        private void renderDocAsJson(BsonReader breader, JsonGenerator generator,
                                     String key)
            throws JsonException
        {
            if (key == null)
                generator.writeStartObject();
            else
                generator.writeStartObject(key);
            breader.readStartDocument();
            
            BsonType vtype;
            
            while (true)
            {
               vtype = breader.readBsonType();
               if (vtype == BsonType.END_OF_DOCUMENT)
                   break;
               
               String fld = breader.readName();
               renderItemAsJson(breader, generator, vtype, fld);
            }
            
            breader.readEndDocument();
            generator.writeEnd();
        }
        
        /**
         * Renders JSON text from a BSON document.
         * 
         * @param breader BSON structural iterator over the document
         * @param generator JSON structural writer
         * 
         */
        private void printBsonToJson(BsonDocumentReader breader,
                                     JsonGenerator      generator)
                throws JsonException
        {
            // Without a new key or a pending removal the document is rendered unchanged through
            // renderDocAsJson. Otherwise the top level is walked here: newKeyValue, or newKey as
            // text, is written first, the document's own "_id" is skipped when removeKey is set,
            // and a newKey not yet written is appended before the closing brace. checkExistingKey
            // must have run first.
            boolean useFastPath = (newKey == null && ! removeKey);
            // Tracks whether "_id" has been emitted so the fallbacks below do not add newKey
            // again.
            boolean keyWritten = false;
            
            try
            {
                if (! useFastPath)
                {
                    breader.readStartDocument();
                    generator.writeStartObject();
                    
                    // Setting removeKey after writing the value makes the loop skip the document's
                    // own "_id"; newKey is cleared so the end-of-document fallback does not write
                    // it again.
                    if (newKeyValue != null)
                    {
                        // renders new key only if it's BSON type
                        renderScalarAsJson(generator, newKeyValue, keySteps[0]);

                        // set new key name for other functions
                        newKeyValue = null;
                        newKey = null;

                        removeKey = true;
                        keyWritten = true;
                    }
                    else if (newKey != null && removeKey)
                    {
                        // renders new key as a string as a backup for non-BSON type 
                        generator.write(keySteps[0], newKey);
                        keyWritten = true;
                    }
                    
                    while (true)
                    {
                        // Each top-level field is read as type, then name, then value, as in
                        // renderDocAsJson.
                        BsonType vtype = breader.readBsonType();
                        if (vtype == BsonType.END_OF_DOCUMENT)
                        {
                            breader.readEndDocument();
                           
                            // A newKey still set here is appended as the last field when no "_id"
                            // was written during the walk.
                            if (!keyWritten && newKey != null)
                                generator.write(keySteps[0], newKey);
                            
                            generator.writeEnd();
        
                            break;
                        }
                        
                        String fld = breader.readName();
                        
                        // new object id supplied
                        if (fld.equals(keySteps[0]))
                        {
                            if (mustMatch)
                            {
                             // TODO - unsupported
                            }
                            
                            // With removeKey the original value is skipped unread and newKey, if
                            // set and not yet written, takes its place; without it the existing
                            // "_id" is rendered and counts as the written key.
                            if (removeKey)
                            {
                                breader.skipValue();
                                
                                if (!keyWritten && newKey != null)
                                {
                                    generator.write(keySteps[0], newKey);
        
                                    keyWritten = true;
                                }
                                
                                continue;
                            }
                            else
                            {
                                keyWritten = true;
                            }
                        }
                        
                        renderItemAsJson(breader, generator, vtype, fld);
                    }
                }
                else
                {
                    // fast path without re-keying
                    renderDocAsJson(breader, generator, null);
                }
                
                // Closing the generator completes the output; generation errors and BSON read
                // errors are both rewrapped as EX_JSON_OPERATION_FAILED.
                generator.flush();
                generator.close();
            }
            catch (JsonGenerationException e)
            {
                throw makeException(Message.EX_JSON_OPERATION_FAILED, new Object[] { e.getMessage() });
            }
            catch (BsonInvalidOperationException e)
            {
                throw makeException(Message.EX_JSON_OPERATION_FAILED, new Object[] { e.getMessage() });
            }
        }
        
        /**
         * Directly converts documents in BsonDocument form to JSON without BSON parsing but
         * optionally re-keying it. This avoids double conversion between JsonValue and BsonValue.
         * 
         */
        private String printBsonToString() 
            throws JsonException
        {
            // Renders doc to a String through a BsonDocumentReader and a generator from the
            // provider's generator factory.
            BsonDocumentReader breader = new BsonDocumentReader((BsonDocument)doc);
            
            StringWriter strWriter = new StringWriter();
            
            JsonGeneratorFactory gfactory = factoryProvider.getGeneratorFactory();
            JsonGenerator generator = gfactory.createGenerator(strWriter);
            
            // checkExistingKey must run before printBsonToJson, which reads the newKeyValue and
            // removeKey prepared here.
            checkExistingKey();

            printBsonToJson(breader, generator);

            return strWriter.toString();
        }
        
        /**
         * Directly converts documents in BsonDocument form to UTF-8 JSON without BSON parsing but
         * optionally re-keying it. This avoids double conversion between JsonValue and BsonValue.
         * 
         */
        private byte[] printBsonToUnicode() 
            throws JsonException
        {
            // Same as printBsonToString but writes into the stream from getBAOS; the bytes are
            // copied out and the stream is reset before returning.
            ByteArrayOutputStream unicodeOut = getBAOS();
            
            BsonDocumentReader breader = new BsonDocumentReader((BsonDocument)doc);
            
            JsonGeneratorFactory gfactory = factoryProvider.getGeneratorFactory();
            JsonGenerator generator = gfactory.createGenerator(unicodeOut);
            
            checkExistingKey();

            printBsonToJson(breader, generator);

            byte[] result = unicodeOut.toByteArray();
            unicodeOut.reset();
            
            return result;
        }

        /**
         * Encodes one JSON scalar, inferring a BSON type. A null writer means the value belongs to
         * a skipped subtree and is dropped. Strings are tried in order as ObjectId, long hex
         * binary, UUID, date and finally plain string; numbers go to the first fitting choice of
         * int32, double, int64 and Decimal128, with a string as last resort.
         */
        private void encodeItemAsBson(JsonParser parser, BsonWriter writer,
                                      JsonParser.Event ev,   boolean isObjectId)
            throws JsonException
        {
            if (writer == null)
                return;
    
            switch (ev) {
            case VALUE_STRING: {
                String sval = parser.getString();
                int slen = sval.length();
                // isHex is computed once and serves both the ObjectId and the binary test.
                boolean isHex = ByteArray.isHex(sval);
                
                // Only the key field, at 24 lower-case hex characters, is converted to an ObjectId;
                // any other 24-character string is handled as an ordinary string.
                if (isObjectId && slen == 24 && isHex && sval.equals(sval.toLowerCase()))
                {
                    // auto-convert to ObjectID
                    writer.writeObjectId(new ObjectId(sval));
                }
                else if (slen >= (BINARY_MIN_SIZE*2) && 
                        (slen & 0x01) == 0 && isHex)
                {
                    // hex number of sufficient length for binary
                    // no compression
                    BsonBinary bin = new BsonBinary(ByteArray.hexToRaw(sval));
                    
                    // A string of at least 64 hex characters with even length becomes subtype 0
                    // binary of half as many bytes, e.g. 64 characters give 32 bytes, the size
                    // renderItemAsJson prints back as a bare hex string.
                    writer.writeBinaryData(bin);
                }
                else
                {
                    // BsonJsonUtils.uuidFromString returns null for text it does not take as a
                    // UUID, which moves on to the date test.
                    byte[] uuid = BsonJsonUtils.uuidFromString(sval);
                    if (uuid != null)
                    {
                        // convert to JSON-typed UUID
                        BsonBinary bin = BsonJsonUtils.makeUUID(uuid);
                        
                        writer.writeBinaryData(bin);
                    }
                    else
                    {
                        try
                        {
                            // Text that dateStringToMillis cannot parse throws
                            // DateTimeParseException and is kept as a plain string.
                            long millis = BsonJsonUtils.dateStringToMillis(sval);
                            writer.writeDateTime(millis);
                        }
                        catch (DateTimeParseException e)
                        {
                            writer.writeString(sval);
                        }
                    }
                }
                break;
            }
            case VALUE_NUMBER: {
                BigDecimal decval = parser.getBigDecimal();

                // stripTrailingZeros gives the canonical precision and scale used to classify the
                // number, while the conversions below use the original decval; e.g. 2.0 becomes 2
                // with scale 0 and counts as integral.
                BigDecimal canonval = decval.stripTrailingZeros();

                int precision = canonval.precision();
                int scale = canonval.scale();
                
                // apply integral rules
                if (scale <= 0 && precision <= 34) {
                    // Integral values of up to 34 digits: idigits = precision − scale counts the
                    // digits left of the point, e.g. 42 gives 2 and 3E+9 (precision 1, scale −9)
                    // gives 10. Up to 10 digits int32 is tried first; 42 fits, while 3000000000
                    // exceeds Integer.MAX_VALUE, makes intValueExact throw and moves on.
                    int idigits = precision - scale;
                    
                    // do not convert to int32 for values like 1e72
                    if (idigits <= 10) {
                        try {
                            int ival = decval.intValueExact();
                            writer.writeInt32(ival);
                            break;
                        }
                        catch (ArithmeticException e) {
                            // fall through to convert to double
                        }
                    }
                    
                    //  do not preserve precision for arbitrary doubles: 
                    //  e.g. 0.1234578901234512 does not round trip
                    if (precision <= 15 || decval.abs().compareTo(MAX_LONG_DOUBLE) <= 0) {
                        // Double is used when precision is at most 15 or the magnitude is within
                        // 2^53 − 1; 3000000000 and 1E+72 end here. 9007199254740993 has precision
                        // 16 and exceeds the bound, so it moves on.
                        try {
                            double dbl = decval.doubleValue();
                            writer.writeDouble(dbl);
                            break;
                        }
                        catch (ArithmeticException e) {
                            // fall through to convert to other types
                        }
                    }
                    
                    // Integers of up to 19 digits that reach this point are tried as int64, e.g.
                    // 9007199254740993; longValueExact throws above Long.MAX_VALUE, which leads to
                    // Decimal128.
                    if (idigits <= 19) {
                        try {
                            long lval = decval.longValueExact();
                            writer.writeInt64(lval);
                            break;
                        }
                        catch (ArithmeticException e) {
                            // fall through to convert to Decimal128
                        }
                    }
                }
                else if (precision <= 15 || precision > 34) {
                    // by default, all non-integers with precision <= 15 will be double
                    double dbl = decval.doubleValue();
                    // This branch takes non-integral values and integral ones with more than 34
                    // digits, when precision is at most 15 or above 34: 1.5 becomes a double, as
                    // does a 40-digit value that Decimal128 could not hold. Non-integral values of
                    // 16 to 34 digits, such as 0.1234578901234512, skip the branch and become
                    // Decimal128. An infinite result means the exponent overflowed double, and
                    // control goes on to Decimal128.
                    if (dbl != Double.NEGATIVE_INFINITY &&
                            dbl != Double.POSITIVE_INFINITY) {
                        writer.writeDouble(dbl);
                        break;
                    }
                    
                    // fall through for overflow
                }
                // Remaining values become Decimal128; when its constructor rejects the value with
                // NumberFormatException, the number is stored as its decimal string.
                try {
                    Decimal128 bcdval = new Decimal128(decval);
                    writer.writeDecimal128(bcdval);
                    break;
                }
                catch (NumberFormatException e) {
                    // probably +/- infinity
                    writer.writeString(decval.toString());
                }
                break;
            }
            case VALUE_NULL:
                writer.writeNull();
                break;
            case VALUE_TRUE:
                writer.writeBoolean(true);
                break;
            case VALUE_FALSE:
                writer.writeBoolean(false);
                break;
            default:
                // Events other than scalars raise EX_UNSUPPORTED_DATA_TYPE.
                throw makeException(Message.EX_UNSUPPORTED_DATA_TYPE, new Object[] { ev.toString() });
            }
        }

        /**
         * Encodes the members of an object whose START_OBJECT was already consumed, returning
         * after its END_OBJECT. A null writer still consumes every event, which is how a skipped
         * "_id" object value is discarded. Nested values are passed false for the key flag, so the
         * ObjectId rule does not apply inside.
         */
        private void encodeObjAsBson(JsonParser parser, BsonWriter writer)
            throws JsonParsingException
        {
            if (writer != null)
                writer.writeStartDocument();        
    
            while (parser.hasNext()) {
                JsonParser.Event ev = parser.next();
                switch (ev) {
                case START_OBJECT:
                    encodeObjAsBson(parser, writer);
                    break;
                case START_ARRAY:
                    encodeArrAsBson(parser, writer);
                    break;
                case KEY_NAME:
                    if (writer != null)
                        writer.writeName(parser.getString());
                    break;
                case END_OBJECT:
                    if (writer != null)
                        writer.writeEndDocument();
                    return;
                default:
                    encodeItemAsBson(parser, writer, ev, false);
                }
            }
        }

        /**
         * Array counterpart of encodeObjAsBson: consumes events up to the matching END_ARRAY, with
         * the same null-writer skipping; no KEY_NAME case is needed inside an array.
         */
        private void encodeArrAsBson(JsonParser parser, BsonWriter writer)
            throws JsonParsingException
        {
            if (writer != null)
                writer.writeStartArray();
            
            while (parser.hasNext()) {
                JsonParser.Event ev = parser.next();
                switch (ev) {
                case START_OBJECT:
                    encodeObjAsBson(parser, writer);
                    break;
                case START_ARRAY:
                    encodeArrAsBson(parser, writer);
                    break;
                case END_ARRAY :
                    if (writer != null)
                        writer.writeEndArray();
                    return;
                default:
                    encodeItemAsBson(parser, writer, ev, false);
                }
            }

        }

        /**
         * Writes "_id" with a string key. When keyIsId is set, 24 hex characters become an
         * ObjectId and 32 hex characters become a UUID binary through BsonJsonUtils.makeUUID, e.g.
         * "00112233445566778899aabbccddeeff"; any other text is written as a string. A null key
         * writes nothing, not even the name.
         */
        private void writeKey(BsonWriter writer, String skey)
            throws JsonException
        {
            if (skey == null)
                return;
            
            int slen = skey.length();
            
            writer.writeName(keySteps[0]);

            if (keyIsId)
            {
                if (slen == 24 && ByteArray.isHex(skey)) {
                    ObjectId okey = new ObjectId(skey);
                    writer.writeObjectId(okey);
                    return;
                }
                
                if (slen == 32 && ByteArray.isHex(skey)) {
                    BsonBinary ukey = BsonJsonUtils.makeUUID(ByteArray.hexToRaw(skey));
                    writer.writeBinaryData(ukey);
                    return;
                }
            }
            
            writer.writeString(skey);
        }

        /**
         * Writes a numeric key value by range, without a field name: negatives write nothing and
         * return false; up to 2147483647 int32, up to 2^53 − 1 double, up to Long.MAX_VALUE int64,
         * and beyond that Decimal128, so 3000000000 is written as a double. A
         * NumberFormatException from Decimal128, for an exponent out of its range, returns false.
         */
        private boolean writeKey(BsonWriter writer, BigDecimal dkey)
                throws JsonException
        {
            try {
                // for future usage
                if (dkey.compareTo(BigDecimal.ZERO) < 0) {
                    return false;
                }
                
                if (dkey.compareTo(MAX_INT32) <= 0) {
                    int ival = dkey.intValue();
                    writer.writeInt32(ival);
                }
                else if (dkey.compareTo(MAX_LONG_DOUBLE) <= 0) {
                    double dval = dkey.doubleValue();
                    writer.writeDouble(dval);
                }
                else if (dkey.compareTo(MAX_INT64) <= 0) {
                    long lval = dkey.longValue();
                    writer.writeInt64(lval);
                }
                else {
                    Decimal128 dec128 = new Decimal128(dkey);
                    writer.writeDecimal128(dec128);
                }
                
                return true;
            }
            catch (NumberFormatException e) {
                // e.g. 5.0e7000500400304
                return false;
            }
        }

        /**
         * Encodes JSON in parser into BSON in writer.  The method adds the 
         * "_id" field inside the document depending on newKey and removeKey settings.  
         * 
         * @param parser JSON parser
         * @param writer BSON writer
         * 
         * @return Returns <code>true</code> if unchanged or "_id" is first; <code>false</code> otherwise.
         */
        private boolean encodeRootAsBson(JsonParser parser, BsonWriter writer)
            throws JsonParsingException
        {
            // Encodes the top-level object after its START_OBJECT, handling "_id": with removeKey
            // set the document's own "_id" name and value are dropped, and a pending newKey is
            // written either where a dropped scalar was or before the closing brace. Returns true
            // when "_id" ended up first or is absent, false when it was written after other
            // fields, which tells convertJsonToBson to reorder. Example: {"a":1,"_id":"x"} with no
            // re-keying returns false.
            boolean keyWritten = false;
            boolean isObjectId = false;
            boolean firstField = true;
            boolean skipItem = false;
            boolean idFieldFirst = false;
            
            writer.writeStartDocument();        
    
            while (parser.hasNext()) {
                JsonParser.Event ev = parser.next();
                
                switch (ev) {
                case START_OBJECT:
                    // A skipped "_id" with an object or array value is parsed through with a null
                    // writer so nothing is written for it.
                    encodeObjAsBson(parser, skipItem ? null : writer);
                    // only skip top-level non-scalar field
                    skipItem = false;
                    break;
                case START_ARRAY:
                    encodeArrAsBson(parser, skipItem ? null : writer);
                    // only skip top-level non-scalar field
                    skipItem = false;
                    break;
                case KEY_NAME:
                    String key = parser.getString();
                    isObjectId = key.equals(keySteps[0]);
                    // skipItem drops this field when it is the key field and removeKey is set; its
                    // name is then not written, and its value is handled by the branches below.
                    skipItem = (isObjectId && removeKey);  
                    
                    if (!skipItem)
                    {
                        if (isObjectId)
                        {
                            keyWritten = true;
                            
                            // idFieldFirst is set only when "_id" is the first field written;
                            // dropped fields do not clear firstField.
                            if (firstField)
                            {
                                idFieldFirst = true;
                            }
                        }
                        firstField = false;
                        
                        writer.writeName(key);
                    }
                    // else will skip writing value
                    
                    break;
                case END_OBJECT:
                    // new key is specified (not auto-generated)
                    if (!keyWritten && newKey != null)
                    {
                        writeKey(writer, newKey);
                        
                        keyWritten = true;
                        // An "_id" appended at the end counts as first only if no other field was
                        // written, e.g. {} with newKey "k" yields {"_id":"k"}.
                        idFieldFirst = firstField;
                    }
                   
                    writer.writeEndDocument();
                    
                    // A document without "_id" reports true so no reordering is attempted.
                    if (!keyWritten)
                        idFieldFirst = true;

                    return idFieldFirst;
                default:
                    // With mustMatch, the document's own key value is compared with newKey: a
                    // string must equal it, a number must pass checkNumericKey, and any other type
                    // raises EX_KEY_MUST_BE_STRING.
                    if (mustMatch && isObjectId && newKey != null)
                    {
                        // checks original JSON key - new key already computed
                        switch (ev)
                        { 
                        case VALUE_STRING:
                            if (!newKey.equals(parser.getString()))
                                throw makeException(Message.EX_KEY_MISMATCH);
                            break;
                        case VALUE_NUMBER:
                            if (!checkNumericKey(newKey, parser.getBigDecimal()))
                                throw makeException(Message.EX_KEY_MISMATCH);
                            break;
                        default:
                            throw makeException(Message.EX_KEY_MUST_BE_STRING);
                        }
                    }
                    
                    // Written values carry isObjectId so only the key field can become an
                    // ObjectId; a dropped scalar "_id" is replaced in place by newKey, keeping the
                    // key at its original position.
                    if (!skipItem)
                        encodeItemAsBson(parser, writer, ev, isObjectId);
                    else if (!keyWritten && newKey != null)
                    {
                        writeKey(writer, newKey);

                        keyWritten = true;
                        idFieldFirst = firstField;
                    }
                    
                    // skipItem covers only the one value after the key name.
                    skipItem = false;
                }
            }
            
            if (!keyWritten)
                idFieldFirst = true;
            
            return idFieldFirst;
        }
        
        /**
         * Parses JSON into a BSON image: only a top-level object or array is accepted, other
         * top-level values raise EX_DOCUMENT_NOT_OBJECT, and parse or BSON errors are rewrapped as
         * EX_JSON_OPERATION_FAILED. The result is stored in image as well as returned.
         */
        private byte[] convertJsonToBson(JsonParser parser)
                throws JsonException
        {
            BasicOutputBuffer out = new BasicOutputBuffer();
            BsonBinaryWriter  writer = new BsonBinaryWriter(out);

            boolean idFieldFirst = true;
            
            try {
                while (parser.hasNext()) {
                    JsonParser.Event ev = parser.next();
                    switch (ev) {
                    case START_OBJECT:
                        idFieldFirst = encodeRootAsBson(parser, writer);
                        break;
                    case START_ARRAY:
                        encodeArrAsBson(parser, writer);
                        break;
                    default:
                        // only objects and arrays accepted
                        throw makeException(Message.EX_DOCUMENT_NOT_OBJECT);
                    }
                }

                parser.close();
                
                writer.flush();
            }
            catch (JsonParsingException e)
            {
                throw makeException(Message.EX_JSON_OPERATION_FAILED, new Object[] { e.getMessage() });
            }
            catch (BsonInvalidOperationException e)
            {
                throw makeException(Message.EX_JSON_OPERATION_FAILED, new Object[] { e.getMessage() });
            }
            
            // If re-keying was pending, encodeRootAsBson has already applied it, so the state is
            // cleared and doc and the JSON forms are dropped as they no longer match the new
            // bytes.
            if (rekeyingCheck())
            {
                rekeyingClear();
                invalidate();
            }
            
            image = out.toByteArray();

            // When "_id" landed after other fields, the image is wrapped and re-encoded with
            // re-keying so "_id" moves to the front. removeKey false steers checkExistingKey into
            // the branch that captures the existing value, and encodeRootAsBson then writes it
            // first, drops the original and resets newKey to null. E.g. {"a":1,"_id":"x"} becomes
            // {"_id":"x","a":1}.
            if (!idFieldFirst)
            {
                // enforce RawBsonDocument for correct processing of _id field for re-keying
                newKey = "";
                removeKey = false;
                doc = new RawBsonDocument(image);
                image = encodeDocToBson(true);
            }
            
            return image;
        }
        
        /**
         * A null string returns null without touching codec state; otherwise a parser from the
         * provider's parser factory reads it.
         */
        byte[] convertJsonToBson(String str)
            throws JsonException
        {
            if (str == null)
                return null;
            
            StringReader sreader = new StringReader(str);
            
            JsonParser parser = factoryProvider.getParserFactory().createParser(sreader);
                
            return convertJsonToBson(parser);
        }

        /**
         * Same as the String form, for JSON bytes read through a ByteArrayInputStream.
         */
        byte[] convertJsonToBson(byte[] unicodeBuf)
            throws JsonException
        {
            if (unicodeBuf == null)
                return null;
            
            ByteArrayInputStream binp = new ByteArrayInputStream(unicodeBuf);
            
            JsonParser parser = factoryProvider.getParserFactory().createParser(binp);
            
            return convertJsonToBson(parser);
        }
        
        /**
         * Turns the "_id" value into key text by type: strings as is, int32 and int64 in decimal,
         * Decimal128 through valueToDecimal with the double form as fallback when that throws,
         * doubles through Double.toString so 2.0 gives "2.0", dates as epoch milliseconds, binary
         * as hex with standard UUIDs in lower case, and ObjectIds as 24 hex characters. Other
         * types throw EX_KEY_MUST_BE_STRING when needViable is set and give null otherwise.
         */
        private String printKey(BsonValue kval)
            throws JsonException
        {
            if (kval == null)
                return null;
            
            switch (kval.getBsonType())
            {
                case STRING:
                    return kval.asString().getValue();
                case INT32:
                    return Integer.toString(kval.asNumber().intValue());
                case INT64:
                    return Long.toString(kval.asNumber().longValue());
                case DECIMAL128:
                    try
                    {
                        return BsonJsonUtils.valueToDecimal(kval).toString();
                    }
                    catch (ArithmeticException e)
                    {
                        // fall through for NaN or Infinity              
                    }
                case DOUBLE:
                    return Double.toString(kval.asNumber().doubleValue());
                case DATE_TIME:
                    return Long.toString(kval.asDateTime().getValue());
                case BINARY:
                {
                    BsonBinary bval = kval.asBinary();
                    String sval;
                    
                    if (bval.getType() == BsonBinarySubType.UUID_STANDARD.getValue())
                    {
                        // convert to lower case
                        sval = ByteArray.rawToLowerHex(bval.getData());
                    }
                    else
                    {
                        sval = ByteArray.rawToHex(bval.getData());
                    }
                    
                    return sval;
                }
                case OBJECT_ID:
                   return kval.asObjectId().getValue().toHexString();
                default:
                    if (needViable)
                        throw makeException(Message.EX_KEY_MUST_BE_STRING);
                    else
                        return null;
            }
        }

        // </Internal Implementation> =====================================
        
    } // <end of BsonDocumentCodec class> ================================
    
    static {
        // Builds the minimal empty document, the 5-byte form holding only its length and
        // terminator, once; if the writer throws, the message is printed and EMPTY_RAW stays null.
        RawBsonDocument rawEmptyDoc = null;

        try {
            BasicOutputBuffer out = new BasicOutputBuffer();
            
            BsonBinaryWriter  writer = new BsonBinaryWriter(out);

            writer.writeStartDocument();
            writer.writeEndDocument();
            writer.flush();
            rawEmptyDoc = new RawBsonDocument(out.toByteArray());
        }
        catch (BsonInvalidOperationException e) {
            System.out.println(e.getMessage());
        }

        EMPTY_RAW = rawEmptyDoc;
    }
}
