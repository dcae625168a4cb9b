/*
 * Static helpers that convert between BSON values and the plain Java and string forms used
 * elsewhere, and that evaluate a small set of query operators on BSON values in memory. Keys live
 * in the _id field: insertKey stores 24-hex strings as object ids, 32-hex strings as standard UUID
 * binaries and anything else as strings, and getKeyAsString maps such values back to text.
 * Ordering rests on one shared rank table, cmpOrder, indexed by BSON type value. compareTo, match
 * and BsonComparator all compare ranks first and compare contents only when the ranks agree.
 * Numeric helpers work in BigDecimal when a Decimal128 is involved and fall back to doubles when
 * that conversion throws ArithmeticException.
 */
package oracle.ml;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import oracle.json.util.ByteArray;

import org.bson.BsonArray;
import org.bson.BsonBinary;
import org.bson.BsonBinarySubType;
import org.bson.BsonBoolean;
import org.bson.BsonDateTime;
import org.bson.BsonDecimal128;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonNull;
import org.bson.BsonNumber;
import org.bson.BsonObjectId;
import org.bson.BsonString;
import org.bson.BsonType;
import org.bson.BsonValue;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

public final class BsonJsonUtils {
  public static final String MONGO_ID_FIELD  = "_id";
  public static final int MONGO_ID_LENGTH   = 12;
  /**
   * Raw byte length of a UUID and its hyphenated text length (32 hex digits plus four hyphens),
   * checked by uuidToString and uuidFromString.
   */
  public static final int BINARY_UUID_SIZE  = 16;
  public static final int STRING_UUID_SIZE   = 36;
   
  private BsonJsonUtils() {}
  
  /**
   * Converts a numeric BSON value to BigDecimal. A double goes through BigDecimal.valueOf, so 0.1
   * becomes 0.1 rather than its binary expansion. Other non-Decimal128 numbers are widened to
   * double and parsed from that double's string. A value that is not numeric fails in asNumber.
   */
  public static BigDecimal valueToDecimal(BsonValue bval) {
    if(bval.isDouble()) 
      return BigDecimal.valueOf(bval.asDouble().doubleValue());
    
    if(!bval.isDecimal128())
      return new BigDecimal(String.valueOf(bval.asNumber().doubleValue()));

    // Both zero forms map to BigDecimal.ZERO before bigDecimalValue, which throws
    // ArithmeticException for negative zero, NaN and infinities. Callers catch that exception for
    // the NaN and infinity cases that still reach it.
    Decimal128 decval = bval.asDecimal128().getValue();
    if(decval.equals(Decimal128.POSITIVE_ZERO) || 
       decval.equals(Decimal128.NEGATIVE_ZERO)) {
      return BigDecimal.ZERO;
    }
    
    return decval.bigDecimalValue();
  }
  
  /**
   * Stores the key string in _id, replacing any existing value, and picks the BSON type from the
   * string's shape. Returns false only when the document or the string is null; every other input
   * is stored.
   */
  public static boolean insertKey(BsonDocument doc, String soid) {
    if(soid == null || doc == null) return false;
    
    int slen = soid.length();
    
    // 24 hex digits are the text form of a 12-byte ObjectId.
    if(slen == 24 && ByteArray.isHex(soid)) {
      ObjectId okey = new ObjectId(soid);
      doc.put(MONGO_ID_FIELD, new BsonObjectId(okey));
      return true;
    }
    
    // 32 hex digits become a 16-byte subtype-4 binary, which getKeyAsString turns back into hex
    // through rawToLowerHex.
    if(slen == 32 && ByteArray.isHex(soid)) {
      BsonBinary ukey = makeUUID(ByteArray.hexToRaw(soid));
      doc.put(MONGO_ID_FIELD, ukey);
      return true;
    }
    
    // Any other string, including hex of another length, is stored as a BSON string.
    doc.put(MONGO_ID_FIELD, new BsonString(soid));
    return true;
  }
  
  /**
   * Renders a key value in the string form insertKey accepts, or returns null when there is none.
   * Only object ids, strings, 32- and 64-bit integers, integral doubles and Decimal128s, and
   * subtype-4 binaries produce a string; every other type drops out of the switch to null.
   */
  static String getKeyAsString(BsonValue bkey) {
    BsonType vtype = bkey.getBsonType();
    switch(vtype) {
    case OBJECT_ID:
      return bkey.asObjectId().getValue().toHexString();
    case STRING:
      return bkey.asString().getValue();
    case INT32:
      return Integer.toString(bkey.asInt32().getValue());
    case INT64:
      return Long.toString(bkey.asInt64().getValue());
    case DOUBLE:
      {
        double d = bkey.asDouble().doubleValue();
        // Infinite and NaN doubles have no BigDecimal form, so they are rejected before valueOf,
        // which would throw NumberFormatException.
        if( Double.isInfinite(d) || Double.isNaN(d) ) break;
        
        // Only whole numbers qualify: 42.0 strips to 42 with scale 0 and returns "42", and 1.0E20
        // strips to scale -20 and prints as 100000000000000000000. 42.5 keeps scale 1 and falls
        // through to null.
        BigDecimal bd = BigDecimal.valueOf(d).stripTrailingZeros();
        if( bd.scale() <= 0 ) return bd.toPlainString();
      }
      
      break;
    case DECIMAL128:
      // A NaN or infinite Decimal128 makes valueToDecimal throw ArithmeticException, which is
      // swallowed so the result is null; the integral test is the same as for doubles.
      try {
        BigDecimal dec128 = valueToDecimal(bkey).stripTrailingZeros();
        if( dec128.scale() <= 0 ) return dec128.toPlainString();
      }
      catch(ArithmeticException e) {}
      
      break;
    case BINARY:
      BsonBinary bval = bkey.asBinary();
      // Subtype 4 is the one makeUUID writes, so only those binaries round-trip; other subtypes
      // give null.
      if(bval.getType() == (byte)4) {
        return ByteArray.rawToLowerHex(bval.getData());
      }	
      
      break;
    }
    
    return null;
  }
  
  /**
   * Reads the key from _id, either as a plain value or as a one-entry operator document such as
   * {$eq: value}. A document with more entries, or whose single entry is not $eq, yields null, as
   * does any value getKeyAsString cannot render.
   */
  public static String extractKey(BsonDocument doc) {
    if(doc == null || !doc.containsKey(MONGO_ID_FIELD)) return null;
    
    BsonValue bkey = doc.get(MONGO_ID_FIELD);

    if(bkey != null && bkey.isDocument()) {
      BsonDocument keyexpr = bkey.asDocument();
      if(keyexpr.size() != 1) return null;
      bkey = keyexpr.get("$eq");
    }
    
    if(bkey != null) return getKeyAsString(bkey);
    
    return null;
  }

  /**
   * Returns the value unchanged when it is an accepted key type and null otherwise, so callers
   * only test for null. Numbers, Decimal128s, strings, date-times, booleans and object ids are
   * always accepted. Binaries need subtype 3 or 4, unless dualityView is set, in which case any
   * binary or document passes.
   */
  public static BsonValue validKeyValue(BsonValue key, boolean dualityView)  {
    if(key == null) return key;
    
    if(dualityView && (key.isDocument() || key.isBinary())) return key;
    
    if(key.isDecimal128() || key.isNumber() || key.isString() ||
       key.isDateTime() || key.isBoolean()  || key.isObjectId()) {
      return key;
    }
    
    if (key.isBinary()) {
      byte sub = key.asBinary().getType();
      if(sub == (byte)3 || sub == (byte)4) return key;
    }
    
    return null;
  }
  
  /**
   * A null document or a missing _id gives null, because validKeyValue passes null straight
   * through.
   */
  public static BsonValue getKeyValue(BsonDocument doc, boolean dualityView) {
    BsonValue key = null;
    if (doc != null) key = doc.get(MONGO_ID_FIELD);
    
    return validKeyValue(key, dualityView);
    
  }
  
  /**
   * Pulls an equality key on _id out of a filter and removes it in place, so the caller gets the
   * key and the remaining conditions separately. An array, a multi-entry or non-$eq operator
   * document, or an unaccepted type returns null and leaves the filter unchanged.
   */
  static BsonValue getKeyFromFilter(BsonDocument doc) {
    if(doc == null || doc.isEmpty()) return null;
    
    BsonValue key = doc.get(MONGO_ID_FIELD);
    if(key != null) {
      if(key.isArray()) return null;
      
      if(key.isDocument()) {
        BsonDocument keyexpr = key.asDocument();
        if(keyexpr.size() != 1) return null;
        key = keyexpr.get("$eq");
      }
      
      if(key != null) {
        key = validKeyValue(key, false);
        if(key != null) doc.remove(MONGO_ID_FIELD);
      }
      
      return key;
    }
    
    // Without a top-level _id, the search goes on only when the first field is $and. Its branches
    // are searched in order, and the first one that yields a key wins.
    if(doc.getFirstKey().equals("$and")) {
      BsonValue val = doc.getArray("$and");
      if(!val.isArray()) return null;
      BsonArray array = val.asArray();
      
      for(int i = 0; i < array.size(); i++) {
        val = array.get(i);
        if(val.isDocument()) {
          BsonDocument subDoc = val.asDocument();
          key = getKeyFromFilter(subDoc);
          if(key != null) {
            // The branch that supplied the key is dropped once it is empty. For {$and: [{_id: 5},
            // {a: 1}]} the key is 5, the first branch empties and is removed, and the lone {a: 1}
            // is merged up, so the filter becomes {a: 1}.
            if( subDoc.isEmpty() ) array.remove(i);

            // Maybe the filter only has one filter expression.
            if(array.size() == 1) {
              val = array.get(0);
              if(val.isDocument()) {
                doc.remove("$and");
                doc.putAll(val.asDocument());
              }
            }

            return key;
          }	
        }
      }
    }
    return null;
  }
  
  /**
   * Reads a numeric command option as an int, returning default_val when the field is absent; that
   * default skips the sign check. Each accepted type must hold an exact integer within int range,
   * or an invalid-value exception names the field. Non-numeric types raise invalid-type. With
   * positive set, negative results are rejected, while zero passes.
   */
  public static int getNumAsInt32(BsonDocument cmd, String key,
    int default_val, boolean positive) throws MongoSodaException {

    if (!cmd.containsKey(key)) return default_val;

    int iresult;
    
    BsonValue val = cmd.get(key);
    switch (val.getBsonType()) {
    case INT32:
      iresult = val.asInt32().getValue();
      break;

    case INT64:
      long lval = val.asInt64().getValue();
      if ((lval > Integer.MAX_VALUE) || (lval < Integer.MIN_VALUE))
        throw MongoSodaException.buildException(
	  MongoMessage.RR_INVALID_VALUE, Long.toString(lval), 
	  key);

      iresult = (int)lval;
      break;

    case DOUBLE:
      // A fractional double such as 2.5 fails the rint test; 3.0 passes and becomes 3.
      double dval = val.asDouble().getValue();
      if (Math.rint(dval) != dval)
        throw MongoSodaException.buildException(
          MongoMessage.RR_INVALID_VALUE, Double.toString(dval),
          key);

      // Math.round saturates at the long limits, so a huge double such as 1e300 becomes
      // Long.MAX_VALUE and is still caught by the range test below.
      lval = Math.round(dval);

      if ((lval > Integer.MAX_VALUE) || (lval < Integer.MIN_VALUE))
        throw MongoSodaException.buildException(
          MongoMessage.RR_INVALID_VALUE, Double.toString(dval),
          key);

      iresult = (int)lval;
      break;

    case DECIMAL128:
      BigDecimal bdval;
      // intValueExact throws ArithmeticException for fractions and for values outside int range,
      // and valueToDecimal throws it for NaN or infinity. All three become the same invalid-value
      // error.
      try {
        bdval = valueToDecimal(val);
        iresult = bdval.intValueExact();
      }
      catch(ArithmeticException e) {
        throw MongoSodaException.buildException(
          MongoMessage.RR_INVALID_VALUE, val.toString(),
          key);
      }

      break;

    default:
        throw MongoSodaException.buildException(
          MongoMessage.RR_INVALID_TYPE, key, 
          val.getBsonType().toString());
    }

    if (positive && (iresult < 0))
      throw MongoSodaException.buildException(
        MongoMessage.RR_INVALID_VALUE, Integer.toString(iresult),
        key);

    return iresult;
  }

  /**
   * Shorthand with isProject false, under which a string counts as true and null as the default.
   */
  public static boolean getAsBoolean(BsonDocument cmd, String key,
                                     boolean default_val) throws MongoSodaException {
    return getAsBoolean(cmd, key, default_val, false);
  }

  /**
   * Reads a command field as a flag: booleans as themselves, and 32-bit, 64-bit and double numbers
   * as true when nonzero. With isProject set, strings and nulls end in the invalid-type exception,
   * as does any other type, Decimal128 included.
   */
  public static boolean getAsBoolean(BsonDocument cmd, String key,
    boolean default_val, boolean isProject) throws MongoSodaException {

    if (!cmd.containsKey(key)) {
      return default_val;
    }

    BsonValue val = cmd.get(key);
    switch (val.getBsonType()) {
    case STRING:
      // With isProject set, the string case falls through into the null case, which breaks to the
      // exception below.
      if (!isProject) return true;

    case NULL:
      if (!isProject) return default_val;
      break;

    case INT32:
      int ix = val.asNumber().intValue();
      return (ix != 0);

    case INT64:
      long lx = val.asNumber().longValue();
      return (lx != 0);

    case DOUBLE:
      double dx = val.asNumber().doubleValue();
      return (dx != 0.0);

    case BOOLEAN:
      return val.asBoolean().getValue();

    default:
      break;
    }

    throw MongoSodaException.buildException(MongoMessage.RR_INVALID_TYPE, key,
      val.getBsonType().toString());
  }

  /**
   * Converts int32, int64 and double to BigDecimal and returns null for anything else. isNumber is
   * false for Decimal128, so those values also give null here.
   */
  public static BigDecimal getAsBigDecimal(BsonValue bval)
      throws MongoSodaException {

    if (bval == null) return null;
    if (!bval.isNumber()) return null;

    BsonNumber bnum = bval.asNumber();

    if (bnum.isInt32()) {
      return new BigDecimal(bnum.intValue());
    }
    else if (bnum.isInt64()) {
      return new BigDecimal(bnum.longValue());
    }
    else {
      return BigDecimal.valueOf(bnum.doubleValue());
    }
  }

  /**
   * Produces the text a $regex pattern in match is tested against: strings as they are, numbers
   * through getAsBigDecimal, date-times as UTC instants, booleans as true or false. Other types,
   * Decimal128 among them, give null, which match treats as no match.
   */
  public static String getAsString(BsonValue bval) throws MongoSodaException {

    if (bval == null) return null;

    if (bval.isString()) {
      return bval.asString().getValue();
    }

    if (bval.isNumber()) {
      // A double prints in BigDecimal notation, so 1e10 becomes 1.0E+10 and 2.5 stays 2.5; a
      // 32-bit 7 prints as 7.
      return getAsBigDecimal(bval).toString();
    }

    if( bval.isDateTime()) {
      long tickcount = bval.asDateTime().getValue();
      Instant ival = Instant.ofEpochMilli(tickcount);
      // Instant.toString omits a zero fraction, so a whole-second time ends at the seconds and any
      // other millisecond time carries three fraction digits.
      String tstamp = ival.toString();

      // strip the ending Z so that YYYY-MM-DDTHH:MM:SS.SSS
      // is left.
      if (tstamp.endsWith("Z"))
        tstamp = tstamp.substring(0, tstamp.length() - 1);
          return tstamp;
    }

    if (bval.isBoolean()) {
      return bval.asBoolean().getValue() ? "true" : "false";
    }
      
    return null;
  }

  /**
   * Wraps a Java value in the matching BSON type. Java null becomes BSON null, but an unlisted
   * type such as Float or Short gives a Java null, so unsupported input can be told apart. Date
   * and Instant both become millisecond BsonDateTime values, so any sub-millisecond part of an
   * Instant is dropped.
   */
  public static BsonValue getBsonValue(Object aval) {
    BsonValue bval = null;
    
    if( aval == null )
      bval = BsonNull.VALUE;
    else if (aval instanceof String)
      bval = new BsonString((String) aval);
    else if( aval instanceof Boolean ) {
      if((Boolean)aval) bval = BsonBoolean.TRUE;
      else bval = BsonBoolean.FALSE;
    } else if (aval instanceof Integer) {
      bval = new BsonInt32(((Integer)aval).intValue());
    } else if (aval instanceof Long) {
      bval = new BsonInt64(((Long)aval).longValue());
    } else if (aval instanceof Double) {
      bval = new BsonDouble(((Double)aval).doubleValue());
    } else if (aval instanceof java.util.Date) {
      bval = new BsonDateTime(((java.util.Date)aval).getTime());
    } else if (aval instanceof java.time.Instant) {
      bval = new BsonDateTime(((Instant)aval).toEpochMilli());
    } else if (aval instanceof BigDecimal) {
      bval = new BsonDecimal128(new Decimal128((BigDecimal)aval));
    }

    return bval;
  }

  /**
   * Wraps the bytes as binary subtype 4, the subtype getKeyAsString and validKeyValue recognise;
   * the length is not checked here.
   */
  public static BsonBinary makeUUID(byte[] uuid) {
    return new BsonBinary( BsonBinarySubType.UUID_STANDARD, uuid );
  }

  /**
   * Formats 16 raw bytes as 8-4-4-4-12 lowercase hyphenated UUID text and returns null for any
   * other length. The 32 hex digits are copied in five runs, with a hyphen written after each of
   * the first four, filling exactly 36 characters.
   */
  public static String uuidToString(byte[] bdata) {
    if(bdata.length != BINARY_UUID_SIZE) return null;

    char[] rawChars  = ByteArray.rawToHex(bdata).toLowerCase().toCharArray();
    char[] uuidChars = new char[STRING_UUID_SIZE];
    
    int ipos = 0;
    int opos = 0;

    int len = 8;
    System.arraycopy(rawChars, ipos, uuidChars, opos, len);
    ipos += len; opos += len;
    uuidChars[opos++] = '-';
    
    len = 4;
    System.arraycopy(rawChars, ipos, uuidChars, opos, len);
    ipos += len; opos += len;
    uuidChars[opos++] = '-';
    
    len = 4;
    System.arraycopy(rawChars, ipos, uuidChars, opos, len);
    ipos += len; opos += len;
    uuidChars[opos++] = '-';
    
    len = 4;
    System.arraycopy(rawChars, ipos, uuidChars, opos, len);
    ipos += len; opos += len;
    uuidChars[opos++] = '-';
        
    len = 12;
    System.arraycopy(rawChars, ipos, uuidChars, opos, len);
    
    return new String(uuidChars);
  }

  /**
   * Parses hyphenated UUID text back to 16 bytes, the inverse of uuidToString. Any uppercase
   * letter, wrong length, misplaced hyphen or non-hex digit gives null; a null argument fails on
   * the first call.
   */
  public static byte[] uuidFromString(String sval) {
    if(!sval.equals(sval.toLowerCase())) return null;

    char[] uuidChars = sval.toCharArray();
    if(uuidChars.length != STRING_UUID_SIZE ) return null;

    // The hyphens must sit at indexes 8, 13, 18 and 23, where uuidToString writes them.
    if( uuidChars[8] != '-' ) return null;
    if( uuidChars[13] != '-' ) return null;
    if( uuidChars[18] != '-' ) return null;
    if( uuidChars[23] != '-' ) return null;

    char[] rawChars = new char[32];
    int ipos = 0;
    int opos = 0;

    int len = 8;
    System.arraycopy(uuidChars, ipos, rawChars, opos, len);
    // The extra ipos++ after each run skips the input hyphen, while opos advances only by the
    // copied digits, packing 32 hex characters.
    ipos += len; opos += len; ipos++;

    len = 4;
    System.arraycopy(uuidChars, ipos, rawChars, opos, len);
    ipos += len; opos += len; ipos++;

    len = 4;
    System.arraycopy(uuidChars, ipos, rawChars, opos, len);
    ipos += len; opos += len; ipos++;

    len = 4;
    System.arraycopy(uuidChars, ipos, rawChars, opos, len);
    ipos += len; opos += len; ipos++;

    len = 12;
    System.arraycopy(uuidChars, ipos, rawChars, opos, len);

    String hexString = new String(rawChars);
    // Every non-hyphen position is checked here, so a letter past f or a space anywhere outside
    // the hyphens gives null.
    if(!ByteArray.isHex(hexString)) return null;

    return ByteArray.hexToRaw(hexString);
  }

  /**
   * Parses ISO-8601 text to epoch milliseconds. Text without a trailing Z is first tried as a
   * local date-time and read as UTC. If that fails, as it does when an offset such as +02:00 is
   * present, or when the text ends in Z, the text is parsed with its offset. Text neither parser
   * accepts propagates DateTimeParseException.
   */
  public static long dateStringToMillis(String sdate)
      throws DateTimeParseException {
    // see if there's an optional timezone specified.
    if(!sdate.endsWith("Z")) {
      try {
        LocalDateTime dval = LocalDateTime.parse(sdate);
        return dval.toInstant(ZoneOffset.UTC).toEpochMilli();
      } catch (DateTimeParseException e) {/*try Offset parsing*/}
    }
    OffsetDateTime xval = OffsetDateTime.parse(sdate);
    return xval.toInstant().toEpochMilli();
  }

  /**
   * Adds two numeric BSON values, or multiplies them when multi is set, and returns null if either
   * is not a number. When either side is Decimal128 the work is exact in BigDecimal. A NaN or
   * infinite Decimal128 throws ArithmeticException there and drops to the double path.
   */
  public static BsonValue arith(BsonValue v1, BsonValue v2, boolean multi) {
    
    if( !(v1 instanceof BsonNumber) ||
        !(v2 instanceof BsonNumber)) return null;
    
    if (v1.isDecimal128() || v2.isDecimal128()) {
      try {
        BigDecimal bd1 = valueToDecimal(v1);
        BigDecimal bd2 = valueToDecimal(v2);

        BigDecimal bd;

        if (multi)
          bd = bd1.multiply(bd2);
        else
          bd = bd1.add(bd2);

        return new BsonDecimal128(new Decimal128(bd));
      }
      catch(ArithmeticException e) {/*try double*/}
    }
    
    double d1 = v1.asNumber().doubleValue();
    double d2 = v2.asNumber().doubleValue();
    double d;
    
    if(multi) d = d1 * d2;
    else d = d1 + d2;
    
    // A double result is narrowed to an integer type only when it is finite, whole and within long
    // range and neither operand was a double. For example, int32 3 times double 2.0 gives double
    // 6.0.
    if(!Double.isNaN(d) && !Double.isInfinite(d) && (d % 1.0 == 0.0) &&
       (d <= Long.MAX_VALUE) &&
       (d >= Long.MIN_VALUE) &&
       !v1.isDouble() && !v2.isDouble()) {
      
      // The result stays int32 only when neither operand is int64 and the value fits: int32
      // 2147483647 plus int32 1 gives 2147483648, which exceeds int range and comes back as int64.
      if (!v1.isInt64() && !v2.isInt64() &&
          (d <= Integer.MAX_VALUE) &&
          (d >= Integer.MIN_VALUE)) {
	
        return new BsonInt32((int)d);	
      }
      
      return new BsonInt64((long)d);
    }
    
    return new BsonDouble(d);
  }

  /**
   * Orders two values by cmpOrder rank first, returning 2 or -2 when the ranks differ, and
   * otherwise by content, returning -1, 0 or 1 except where an array passes an element's ±2
   * through. Ranks rise from null through numbers, strings, documents, arrays, binaries, object
   * ids and booleans to date-times. Ranks with no case below, such as two nulls, compare as 0.
   */
  public static int compareTo(BsonValue v1, BsonValue v2) {
    int t1, t2;
    int comp = 0;

    t1 = v1.getBsonType().getValue();
    t2 = v2.getBsonType().getValue();
    t1 = cmpOrder[t1];
    t2 = cmpOrder[t2];
    
    if (t1 != t2) return (t1 > t2) ? 2 : -2;
    
    // t1 is a rank from cmpOrder, not a BSON type value.
    switch (t1) {
    case 5:
      Set<Map.Entry<String, BsonValue>> set1 =
        v1.asDocument().entrySet();
      Set<Map.Entry<String, BsonValue>> set2 =
        v2.asDocument().entrySet();
      Iterator<Map.Entry<String, BsonValue>> itr1 = set1.iterator();
      Iterator<Map.Entry<String, BsonValue>> itr2 = set2.iterator();
      comp = 0;
      
      // Entries are paired in iteration order. A rank mismatch between paired values decides at
      // once and ends as ±1 after the final step. Otherwise field names decide, and values decide
      // only when names are equal. So {a: 1} is less than {b: 0}, while {a: 1} against {a: "x"}
      // follows the number-before-string rank.
      while (comp == 0 && itr1.hasNext()) {
        Map.Entry<String, BsonValue> en1 = itr1.next();
        
        // When one document is a strict prefix of the other, the shorter one sorts first.
        if (!itr2.hasNext()) return 1;

        Map.Entry<String, BsonValue> en2 = itr2.next();
        
        comp = compareTo(en1.getValue(), en2.getValue());

        if (comp < -1 || comp > 1) break;

        comp = en1.getKey().compareTo(en2.getKey());

        if (comp == 0) comp = compareTo(en1.getValue(), en2.getValue());
      }

      if (comp == 0 && itr2.hasNext()) return -1;
      
      break;
      
    case 6:
      BsonArray a1 = v1.asArray();
      BsonArray a2 = v2.asArray();
      int l1 = a1.size();
      int l2 = a2.size();
      
      for (int i = 0; i < l1 && i < l2; i++) {	
        comp = compareTo(a1.get(i), a2.get(i));
        if (comp != 0) return comp;
      }
      
      // After equal leading elements, the shorter array sorts first; the length difference is
      // reduced to ±1 below.
      comp = l1 - l2;
      
      break;
      
    case 3:
      // A Decimal128 on either side compares exactly through BigDecimal; NaN or infinity throws
      // there and falls back to comparing doubles.
      if( v1.isDecimal128() || v2.isDecimal128() ) {
        try {
          BigDecimal bd1 = valueToDecimal(v1);
          BigDecimal bd2 = valueToDecimal(v2);
          return bd1.compareTo(bd2);
        } catch (ArithmeticException e) { /* try double */ }
      }
      
      // The sign of the difference decides. If either double is NaN the difference is NaN, which
      // is not greater than zero, so -1 is returned.
      double d = v1.asNumber().doubleValue() -
                 v2.asNumber().doubleValue();
      if (d != 0.0)
        return (d > 0.0) ? 1 : -1;
      else
        return 0;
        
    case 4:
      comp = v1.asString().compareTo(v2.asString());
      break;
      
    case 8:
      comp = v1.asObjectId().compareTo(v2.asObjectId());
      break;
      
    case 9:
      // Returns directly without the final step, with false sorting before true.
      return v1.asBoolean().compareTo(v2.asBoolean());
      
    case 10:
      comp = v1.asDateTime().compareTo(v2.asDateTime());
      break;
    }
    
    if (comp == 0) return 0;

    return (comp > 0) ? 1 : -1;
  }

  /**
   * Tests a value against a query pattern, returning a boolean, and throws MongoSodaException for
   * malformed patterns. A non-document pattern means equality. Otherwise only the pattern's first
   * entry is used, naming an operator or a field path. A non-null key is an array-filter
   * identifier that the path must start with; once matched it is cleared to null, while operator
   * branches pass it on unchanged.
   */
  public static boolean match(BsonValue val, BsonValue pattern, String key)
      throws MongoSodaException {

    if(!pattern.isDocument()) return compareTo(val, pattern) == 0;
    
    // Document pattern	
    BsonDocument doc = pattern.asDocument();
    
    // Empty pattern OK.
    if(doc.isEmpty()) {
      if(key == null) return true;
      throw new MongoSodaException("ArrayFilter " + key + " not found");
    }
    
    String op = doc.getFirstKey();
    BsonValue value = doc.get(op);
    BsonArray array = null;
    
    if(!op.startsWith("$")) {
      // Direct value match or value from array element 
      if(op.contains(".")) {
        // Each segment after the identifier goes down one level: a document by field name, an
        // array by zero-based index. With key "e" and path "e.qty", e is consumed and qty is
        // looked up in val. A missing field, an out-of-range index or a non-numeric index gives
        // false.
        StringTokenizer paths = new StringTokenizer(op, ".");
        
        String token = null;
        while(paths.hasMoreTokens()) {
          token = paths.nextToken();
          if(key != null) {
            if(key.equals(token)) {
              key = null;
              continue;
            }
            throw new MongoSodaException("Invalid filter");
          }
          
          if(val.isDocument()) {
            val = val.asDocument().get(token);
            if(val == null) return false;
            continue;
          }
          
          if(!val.isArray()) return false;
          
          int idx = 0;
          
          try {
            idx = Integer.parseInt(token);
            
            if (idx < 0 || idx >= val.asArray().size()) return false;
            
            val = val.asArray().get(idx);
          } catch (Exception e) { return false; }
        }
        
        // An operator document target such as {$gt: 3} is evaluated against the value reached; any
        // other target, a plain document included, must be equal to it.
        if(value.isDocument()) {
          BsonDocument vdoc = value.asDocument();
          if(vdoc.size() > 0 && vdoc.getFirstKey().startsWith("$"))
            return match(val, value, null);
        }
        
        return compareTo(val, value) == 0;
      }
      
      // No paths
      if(key == null) {
	if(!val.isDocument()) return false;
	val = val.asDocument().get(op);
        if(val == null) return false;
	
	if(value.isDocument()) {
          BsonDocument vdoc = value.asDocument();
          if(vdoc.size() > 0 && vdoc.getFirstKey().startsWith("$"))
            return match(val, value, null);
        }
	
        return compareTo(val, value) == 0;
      }
      
      // With an identifier the entry must name it, and the target applies to val itself.
      if(key.equals(op)) {
        if(value.isDocument()) {
          BsonDocument vdoc = value.asDocument();
          if(vdoc.size() > 0 && vdoc.getFirstKey().startsWith("$"))
            return match(val, value, null);
        }
        
	return compareTo(val, value) == 0;
      }
      
      throw new MongoSodaException("Invalid filter");
    }
    
    int comp = 0;
    switch (op) {
    case "$eq":
      return compareTo(val, value) == 0;
    case "$gt":
      // Only exactly 1 counts, so a value of another rank (compareTo returns 2) never satisfies
      // $gt; the same holds for $gte, $lt and $lte, while $ne holds.
      return compareTo(val, value) == 1;
    case "$gte":
      comp = compareTo(val, value);
      return (comp == 0 || comp == 1);
    case "$in":
      if(!value.isArray()) 
        throw new MongoSodaException("Invalid value for " + op);

      array = value.asArray();

      for (BsonValue aval : array) {
	if (compareTo(val, aval) == 0) return true;
      }
      
      return false;
    case "$lt":
      return compareTo(val, value) == -1;
    case "$lte":
      comp = compareTo(val, value);
      return (comp == 0 || comp == -1);
    case "$ne":
      return compareTo(val, value) != 0;
    case "$nin":
      if(!value.isArray()) 
        throw new MongoSodaException("Invalid value for " + op);
      
      array = value.asArray();

      for (BsonValue aval : array) {
	if (compareTo(val, aval) == 0) return false;
      }
      
      return true;
    case "$and":
      if(!value.isArray()) 
        throw new MongoSodaException("Invalid value for " + op);
      
      array = value.asArray();

      // Logical operators recurse with the same key, so every branch matches under the same
      // identifier. $and stops at the first false branch, $nor at the first true one and $or at
      // the first true one.
      for (BsonValue aval : array) {
        if(!match(val, aval, key)) return false;
      }
     
      return true;
    case "$not":
      // $not negates a nested operator document; with a plain value it acts as $ne.
      if(value.isDocument()) {
        BsonDocument vdoc = value.asDocument();
        if(vdoc.size() > 0 && vdoc.getFirstKey().startsWith("$"))
          return !match(val, value, key);
      }
      
      return compareTo(val, value) != 0;
    case "$nor":
      if(!value.isArray()) 
        throw new MongoSodaException("Invalid value for " + op);

      array = value.asArray();

      for (BsonValue aval : array) {
        if(match(val, aval, key)) return false;
      }
      
      return true;
    case "$or":
      if(!value.isArray()) 
        throw new MongoSodaException("Invalid value for " + op);
      
      array = value.asArray();
      
      for (BsonValue aval : array) {
        if(match(val, aval, key)) return true;
      }
     
      return false;
    case "$regex":
      if(!value.isRegularExpression()) 
        throw new MongoSodaException("Invalid value for " + op);
      
      String regex = value.asRegularExpression().getPattern();
      String option = value.asRegularExpression().getOptions();
      // Options are prepended as Java inline flags, so pattern ab with option i becomes (?i)ab.
      // String.matches then requires the whole text to match, not just part of it.
      if(option != null && !option.equals("")) 
        regex = "(?" + option + ")" + regex;
      
      // The value is tested in its getAsString form, so the number 42 is matched as the text 42,
      // and a document never matches.
      String valStr = getAsString(val);
      return valStr != null && valStr.matches(regex);    
            
    case "$exist":
    case "$type":
      // $exist shares this test with $type. A numeric operand is compared with the BSON type
      // value, so 2 selects strings. A string operand is compared with getTypeName, under which
      // int32, int64 and Decimal128 are "number" but a double is "double".
      BsonType type = val.getBsonType();
      int t = type.getValue();

      if(value.isNumber()) {
        return value.asNumber().intValue() == t;
      } else if(value.isString()) {
        String typeName = getTypeName(type).getValue();
        return value.asString().getValue().equals(typeName);
      }

      break;
    }
    
    // An operand that is neither a number nor a string, or any unlisted operator, ends here.
    throw new MongoSodaException("Invalid query opcode");	
  }
  
  /**
   * Builds a comparator from a sort spec. A null spec sorts values ascending, a number sorts them
   * by its sign, and a document sorts documents field by field. Any other spec gives null instead
   * of a comparator.
   */
  public static Comparator<BsonValue> getBsonComparator(BsonValue sortSpec) {
    if(sortSpec != null  && !sortSpec.isDocument() && !sortSpec.isNumber())
      return null;
    
    return new BsonComparator<BsonValue>(sortSpec);
  }  

  /**
   * The type parameter named BsonValue hides org.bson.BsonValue inside this class, so every member
   * spells out org.bson.BsonValue; the parameter itself is not used.
   */
  public static class BsonComparator<BsonValue> 
	           implements Comparator<org.bson.BsonValue> {
    
    /**
     * Set only for a document spec, and then compare treats both arguments as documents.
     */
    Set<Map.Entry<String, org.bson.BsonValue>> sortEntries = null;
    /**
     * For a document spec it starts false and is reassigned from each sort entry during compare,
     * so it holds the last direction used.
     */
    boolean ascending;
    
    /**
     * A numeric spec of 0 or below gives descending order.
     */
    public BsonComparator(org.bson.BsonValue sort) {
      if(sort == null)
        ascending = true;
      else if(sort.isDocument())
        sortEntries = sort.asDocument().entrySet();
      else if(sort.isNumber())
        ascending = (sort.asNumber().intValue() > 0);
    }
    
    public int compare(org.bson.BsonValue val0, org.bson.BsonValue val1) {
      
      int comp = 0;
      
      if (sortEntries != null) {
	BsonDocument docA = val0.asDocument();
        BsonDocument docB = val1.asDocument();
	
        for (Map.Entry<String, org.bson.BsonValue> entry : sortEntries) {
          String key = entry.getKey();
	  // A positive number means ascending and anything else descending: {a: 1, b: -1} sorts by a
	  // upward and breaks ties by b downward. A non-numeric spec value fails in asNumber.
	  ascending = (entry.getValue().asNumber().intValue() > 0);

          // A missing field comes back as null, which compareValue ranks with BSON null.
          org.bson.BsonValue v1 = docA.get(key);
          org.bson.BsonValue v2 = docB.get(key);
          
          comp = compareValue(v1, v2, ascending);

          if (comp == 0) continue;
          
          return comp;
	}
      }	
      else
        comp = compareValue(val0, val1, ascending);
      
      return comp;
    }
    
    /**
     * Compares by rank first, treating a Java null as rank 2 like BSON null, so a missing field
     * sorts with nulls and, when ascending, before numbers. Equal ranks then compare numbers,
     * strings, object ids and date-times by content, and other ranks tie at 0. Nonzero results are
     * negated for descending order.
     */
    private final int compareValue(org.bson.BsonValue v1,
                                   org.bson.BsonValue v2, boolean ascending) {
        
      int comp = 0;
      
      int t1 = (v1 == null) ? 
        2 : cmpOrder[v1.getBsonType().getValue()];
      int t2 = (v2 == null) ?
        2 : cmpOrder[v2.getBsonType().getValue()];

      comp = t1 - t2;
      if (comp != 0) return ascending ? comp : -comp;
      
      // t1 is a rank from cmpOrder, not a BSON type value.
      switch (t1) {
      case 3:
        double d1;
        // isNumber is false for Decimal128, so that type is read through asDecimal128; both sides
        // are then compared as doubles by the sign of their difference.
        if(v1.isNumber())
          d1 = v1.asNumber().doubleValue();
        else
          d1 = v1.asDecimal128().doubleValue();

        double d2;
        if(v2.isNumber())
          d2 = v2.asNumber().doubleValue();
        else
          d2 = v2.asDecimal128().doubleValue();        
          
        double d = d1 - d2;
        
        if (d > 0)
          comp = 1;
        else if (d < 0)
          comp = -1;
        else
          comp = 0;

        break;
      case 4:
        String s1 = v1.asString().getValue();
        String s2 = v2.asString().getValue();
        comp = s1.compareTo(s2);
	break;
      case 8:
        ObjectId o1 = v1.asObjectId().getValue();
        ObjectId o2 = v2.asObjectId().getValue();
        comp = o1.compareTo(o2);
        break;
      case 10:
        comp = v1.asDateTime().compareTo(v2.asDateTime());
        break;
        
      }
      
      if (comp != 0) return ascending ? comp : -comp; 
        
      return comp;
    }
  }
    
  /**
   * Classifies the operand of an equality or range condition by value type and returns a marker
   * string, or null when no single marker applies. Scalars map by BSON type. A document is
   * followed only through a leading $eq, $gt, $lt, $gte, $lte or $in. Array elements must agree,
   * so {$in: [1, 2.5]} gives $numberOnly and {$in: [1, "a"]} gives null.
   */
  public static String getTrailingFunction(BsonValue val) {
    
    int type;
    
    BsonValue value = val;
    type = value.getBsonType().getValue();
    
    // The body runs once: every scalar or document returns inside it, and an array leaves because
    // the loop condition is false for arrays.
    do {
      if (type != BSON_OBJECT && type != BSON_ARRAY) {
        switch(type) {
        case BSON_INT:
        case BSON_DOUBLE:
        case BSON_LONG:
        case BSON_DECIMAL:
          // NaN of either numeric family, checked with equals against the NaN constants, yields no
          // marker.
          if(value.equals(DOUBLE_NaN) || value.equals(DECIMAL_NaN)) return null;
          
          return "$numberOnly";
        case BSON_OID:
          return "$idOnly";
        case BSON_STRING:
          return "$stringOnly";
        case BSON_BOOL:
          return "$booleanOnly";
        case BSON_DATE:
          return "$dateTimeOnly";
        case BSON_BINARY:
          // Binary subtypes 3 and 4 count as ids like object ids, and subtype 0 as generic binary.
          // Any other subtype falls through to the default and returns null.
          byte sub = val.asBinary().getType();
          if (sub == (byte)3 || sub == (byte)4)
            return "$idOnly";
          
          if (sub == (byte)0)
            return "$binaryOnly";
          
        default:
          return null;
        }
      }
      
      if(type == BSON_OBJECT) {
        BsonDocument doc = value.asDocument();
        if(doc.isEmpty()) return null;
        
        String key = doc.getFirstKey();
        
        switch(key) {
        case "$eq":
        case "$gt":
        case "$lt":
        case "$gte":
        case "$lte":
        case "$in":
          return getTrailingFunction(doc.get(key));
        }
        
        return null;
      }
      
    } while(type != BSON_ARRAY);
    
    BsonArray array = value.asArray();
    if(array.size() == 0) return null;
    
    String function = null;
    for(BsonValue v : array) {
      String func = getTrailingFunction(v);
      if(function != null && !function.equals(func)) return null;
      function = func;
    }	  
    
    // An array made only of ids gives null, so $idOnly comes back only for a single id value.
    if(function != null && function.equals("$idOnly"))
      return null;
    
    return function;
  }
    
  public static final BsonDouble DOUBLE_NaN = new BsonDouble(Double.NaN);
  public static final BsonDecimal128 DECIMAL_NaN = new BsonDecimal128(Decimal128.NaN);
  
  /**
   * These equal the BSON type values from BsonType.getValue and are switched on in
   * getTrailingFunction. Several also fill cmpOrder, where they serve as rank numbers rather than
   * types.
   */
  public static final int BSON_DOUBLE = 1;
  public static final int BSON_STRING = 2;
  public static final int BSON_OBJECT = 3;
  public static final int BSON_ARRAY = 4;
  public static final int BSON_BINARY = 5;
  public static final int BSON_OID = 7;
  public static final int BSON_BOOL = 8;
  public static final int BSON_DATE = 9;
  public static final int BSON_NULL = 10;
  public static final int BSON_REGEX = 11;
  public static final int BSON_INT = 16;
  public static final int BSON_LONG = 18;
  public static final int BSON_DECIMAL = 19;
  
  // Sort rank, indexed by BSON type value.
  public static final int cmpOrder[] = {
        BSON_DOUBLE,  // 0
        BSON_OBJECT,  // 1 = double
        BSON_ARRAY,   // 2 = string
        BSON_BINARY,  // 3 = document
        6,            // 4 = array
        BSON_OID,     // 5 = binary
        0,            // 6 = undefined
        BSON_BOOL,    // 7 = object id
        BSON_DATE,    // 8 = boolean
        BSON_NULL,    // 9 = date
        BSON_STRING,  // 10 = null
        12,           // 11 = regular expression
        0,            // 12 = db pointer
        0,            // 13 = javascript
        4,            // 14 = symbol
        0,            // 15 = javascript with scope
        BSON_OBJECT,  // 16 = int32
        11,           // 17 = timestamp
        BSON_OBJECT,  // 18 = int64
        BSON_OBJECT,  // 19 = decimal128
        13            // 20
  };
  
  
  /**
   * Shared name strings returned by getTypeName, so one instance serves every call.
   */
  private static final BsonString BS_DOUBLE= new BsonString("double");
  private static final BsonString BS_STRING= new BsonString("string");
  private static final BsonString BS_OBJECT = new BsonString("object");
  private static final BsonString BS_ARRAY = new BsonString("array");
  private static final BsonString BS_BOOLEAN = new BsonString("boolean");
  private static final BsonString BS_BINARY = new BsonString("binary");
  private static final BsonString BS_NUMBER = new BsonString("number");
  private static final BsonString BS_NULL = new BsonString("null");
  private static final BsonString BS_TIMEZONE = new BsonString("timestamp with time zone");

  /**
   * Maps a BSON type to the name match compares for a string $type operand. Int32, int64 and
   * Decimal128 share "number", a double is "double", an object id reports "binary" and a date-time
   * "timestamp with time zone". Regular expressions and unlisted types give null.
   */
  public static BsonString getTypeName(BsonType type) {
    if(type == null) return null;
    
    switch(type)
    {
      case DOUBLE:
        return BS_DOUBLE;

      case STRING:
        return BS_STRING;

      case DOCUMENT:
        return BS_OBJECT;
      
      case ARRAY:
        return BS_ARRAY;

      case BINARY:
        return BS_BINARY;

      case OBJECT_ID:
        return BS_BINARY;

      case BOOLEAN:
        return BS_BOOLEAN;

      case DATE_TIME:
        return BS_TIMEZONE;

      case NULL:
        return BS_NULL;

      case REGULAR_EXPRESSION:
        return null;

      case INT32:
      case INT64:
      case DECIMAL128:      
        return BS_NUMBER;
    }
    
    return null;
  }
  
  // The Mongo / SODA driver needs a way to
  // construct a BsonType from an integer.
  private static final Map<Integer, BsonType> TYPE_VALUE_LOOKUP = new HashMap<>();

  static {
    // Built once at class initialization from every BsonType constant, keyed by its getValue code.
    for (BsonType type: BsonType.values()) {
      TYPE_VALUE_LOOKUP.put(type.getValue(), type);
    }
  }

  /**
   * Returns the BsonType for a numeric code, or null when no constant has that value.
   */
  public static BsonType lookupType(int value) {
    return TYPE_VALUE_LOOKUP.get(value);
  }
}
