package oracle.jdbc.driver.json.binary;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.BitSet;

import oracle.json.util.ByteArray;
import oracle.sql.json.OracleJsonArray;
import oracle.sql.json.OracleJsonException;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonParser;
import oracle.sql.json.OracleJsonValue;

/**
 * Stands in for the vendor JDBC driver's binary-JSON parser (OsonParserImpl). It reads the
 * stand-in's own binary JSON format, which OracleJsonFactory's generator writes:
 * <pre>
 * image   := FF 4A 5A 01 value
 * value   := 0C (KEY value)* 0E      object
 *          | 0D value* 0E            array
 *          | 0F len utf8             (KEY, only in objects)
 *          | 00 | 01 | 02            null, true, false
 *          | 03 len utf8             string
 *          | 04 int32 | 05 int64     decimal from an int / a long
 *          | 06 len utf8             decimal from a BigDecimal (its toString)
 *          | 08 float64              double
 *          | 09 len bytes            binary
 *          | 0A len bytes            binary flagged as an id
 *          | 0B int64 int32 int32    timestamp with offset: epoch second, nano, offset seconds
 * </pre>
 * Numbers and lengths are big-endian; len is an int32.
 */
public class OsonParserImpl implements OracleJsonParser {

    public static final byte[] HEADER = { (byte) 0xFF, 'J', 'Z', 1 };
    public static final int T_NULL = 0, T_TRUE = 1, T_FALSE = 2, T_STRING = 3, T_INT = 4,
        T_LONG = 5, T_DECIMAL = 6, T_DOUBLE = 8, T_BINARY = 9, T_ID = 10, T_TIMESTAMPTZ = 11,
        T_OBJECT = 12, T_ARRAY = 13, T_END = 14, T_KEY = 15;

    private static final OracleJsonFactory FACTORY = new OracleJsonFactory();

    private final ByteBuffer buf;
    private final int start;

    /** Open containers; bit set for an array. */
    private int depth;
    private final BitSet inArray = new BitSet();

    private int tag;
    private Event event;
    private String string;
    private BigDecimal decimal;
    private double dbl;
    private byte[] bytes;
    private OffsetDateTime time;

    public OsonParserImpl(ByteBuffer buf) {
        for (byte h : HEADER) {
            if (buf.remaining() == 0 || buf.get() != h) {
                throw new OracleJsonException("not a binary JSON image");
            }
        }
        this.buf = buf;
        this.start = buf.position();
    }

    public Event next() {
        if (depth == 0 && buf.position() > start) {
            // After the root value ends this returns null, where the public parser throws
            // NoSuchElementException.
            return null;
        }
        tag = buf.get();
        switch (tag) {
        case T_OBJECT:
            inArray.clear(++depth);
            return event = Event.START_OBJECT;
        case T_ARRAY:
            inArray.set(++depth);
            return event = Event.START_ARRAY;
        case T_END:
            return event = inArray.get(depth--) ? Event.END_ARRAY : Event.END_OBJECT;
        case T_KEY:
            string = new String(readBytes(), StandardCharsets.UTF_8);
            return event = Event.KEY_NAME;
        case T_NULL:
            return event = Event.VALUE_NULL;
        case T_TRUE:
            return event = Event.VALUE_TRUE;
        case T_FALSE:
            return event = Event.VALUE_FALSE;
        case T_STRING:
            string = new String(readBytes(), StandardCharsets.UTF_8);
            return event = Event.VALUE_STRING;
        case T_INT:
            decimal = BigDecimal.valueOf(buf.getInt());
            return event = Event.VALUE_DECIMAL;
        case T_LONG:
            decimal = BigDecimal.valueOf(buf.getLong());
            return event = Event.VALUE_DECIMAL;
        case T_DECIMAL:
            decimal = new BigDecimal(new String(readBytes(), StandardCharsets.UTF_8));
            return event = Event.VALUE_DECIMAL;
        case T_DOUBLE:
            dbl = buf.getDouble();
            return event = Event.VALUE_DOUBLE;
        case T_BINARY:
        case T_ID:
            bytes = readBytes();
            return event = Event.VALUE_BINARY;
        case T_TIMESTAMPTZ:
            long sec = buf.getLong();
            int nano = buf.getInt();
            time = OffsetDateTime.ofInstant(Instant.ofEpochSecond(sec, nano),
                                            ZoneOffset.ofTotalSeconds(buf.getInt()));
            return event = Event.VALUE_TIMESTAMPTZ;
        default:
            throw new OracleJsonException("bad binary JSON tag " + tag);
        }
    }

    private byte[] readBytes() {
        byte[] b = new byte[buf.getInt()];
        buf.get(b);
        return b;
    }

    public String getString() {
        switch (event) {
        case VALUE_DECIMAL:
            return decimal.toString();
        case VALUE_DOUBLE:
            return Double.toString(dbl);
        case VALUE_BINARY:
            return ByteArray.rawToHex(bytes);
        case VALUE_TIMESTAMPTZ:
            return time.toString();
        default:
            // Other events give the last string read, which may be stale or null, where the public
            // parser throws IllegalStateException.
            return string;
        }
    }

    public double getDouble() {
        // After an event that is no number this returns the last double read instead of throwing
        // IllegalStateException.
        return event == Event.VALUE_DECIMAL ? decimal.doubleValue() : dbl;
    }

    public LocalDateTime getLocalDateTime() {
        return time.toLocalDateTime();
    }

    public OffsetDateTime getOffsetDateTime() {
        return time;
    }

    /**
     * The value of the last event; after a start event, the whole object or array, read through
     * its end.
     */
    public OracleJsonValue getValue() {
        switch (event) {
        case START_OBJECT:
            OracleJsonObject obj = FACTORY.createObject();
            while (next() == Event.KEY_NAME) {
                String key = string;
                next();
                obj.put(key, getValue());
            }
            return obj;
        case START_ARRAY:
            OracleJsonArray arr = FACTORY.createArray();
            while (next() != Event.END_ARRAY) {
                arr.add(getValue());
            }
            return arr;
        case VALUE_STRING:
            return FACTORY.createString(string);
        case VALUE_DECIMAL:
            return tag == T_INT ? FACTORY.createDecimal(decimal.intValueExact())
                : tag == T_LONG ? FACTORY.createDecimal(decimal.longValueExact())
                : FACTORY.createDecimal(decimal);
        case VALUE_DOUBLE:
            return FACTORY.createDouble(dbl);
        case VALUE_BINARY:
            return tag == T_ID ? FACTORY.createId(bytes) : FACTORY.createBinary(bytes);
        case VALUE_TIMESTAMPTZ:
            return FACTORY.createTimestampTZ(time);
        case VALUE_TRUE:
            return FACTORY.createBoolean(true);
        case VALUE_FALSE:
            return FACTORY.createBoolean(false);
        case VALUE_NULL:
            return FACTORY.createNull();
        default:
            throw new OracleJsonException("no value at " + event);
        }
    }

    public void skipObject() {
        skip();
    }

    public void skipArray() {
        skip();
    }

    private void skip() {
        int target = depth - 1;
        while (depth > target) {
            next();
        }
    }

    /**
     * Called right after START_OBJECT: moves to the value of the field of that name, so that
     * next() returns it, and returns true; or, when the object has no such field, returns false
     * and stays where it was.
     */
    public boolean toEntry(String key) {
        int pos = buf.position();
        int d = depth;
        while (next() == Event.KEY_NAME) {
            if (string.equals(key)) {
                return true;
            }
            Event e = next();
            if (e == Event.START_OBJECT || e == Event.START_ARRAY) {
                skip();
            }
        }
        buf.position(pos);
        depth = d;
        event = Event.START_OBJECT;
        return false;
    }

    /**
     * Rewinds to before the root value.
     */
    public void reset() {
        buf.position(start);
        depth = 0;
        event = null;
    }
}
