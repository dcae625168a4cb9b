package oracle.sql.json;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import oracle.json.util.ByteArray;

/**
 * Part of the stand-in for the vendor binary-JSON API (oracle.sql.json): the classes behind the
 * OracleJson... interfaces, and the conversions to and from jakarta.json values. Scalars are equal
 * when they have the same type and value; numbers of any type are equal when their values are.
 */
abstract class OsonValue implements OracleJsonValue {

    final OracleJsonType type;

    OsonValue(OracleJsonType type) {
        this.type = type;
    }

    public OracleJsonType getOracleJsonType() {
        return type;
    }

    abstract Object value();

    @Override
    public boolean equals(Object o) {
        if (this instanceof Num && o instanceof Num) {
            double a = ((Num) this).doubleValue();
            double b = ((Num) o).doubleValue();
            if (Double.isFinite(a) && Double.isFinite(b)) {
                return ((Num) this).bigDecimalValue().compareTo(((Num) o).bigDecimalValue()) == 0;
            }
            return Double.compare(a, b) == 0;
        }
        return o instanceof OsonValue && type == ((OsonValue) o).type
            && Objects.deepEquals(value(), ((OsonValue) o).value());
    }

    @Override
    public int hashCode() {
        return this instanceof Num ? Double.hashCode(((Num) this).doubleValue())
            : Arrays.deepHashCode(new Object[] { type, value() });
    }

    @Override
    public String toString() {
        return toJakarta(this).toString();
    }

    static final OsonValue NULL = new Literal(OracleJsonType.NULL);
    static final OsonValue TRUE = new Literal(OracleJsonType.TRUE);
    static final OsonValue FALSE = new Literal(OracleJsonType.FALSE);

    static final class Literal extends OsonValue {
        Literal(OracleJsonType type) {
            super(type);
        }

        Object value() {
            return null;
        }
    }

    static final class Str extends OsonValue implements OracleJsonString {
        private final String s;

        Str(String s) {
            super(OracleJsonType.STRING);
            this.s = s;
        }

        public String getString() {
            return s;
        }

        Object value() {
            return s;
        }
    }

    /** A binary floating number (DOUBLE). */
    static class Num extends OsonValue implements OracleJsonNumber {
        private final double d;

        Num(double d) {
            super(OracleJsonType.DOUBLE);
            this.d = d;
        }

        Num(OracleJsonType type) {
            super(type);
            this.d = 0;
        }

        public int intValue() {
            return (int) d;
        }

        public long longValue() {
            return (long) d;
        }

        public double doubleValue() {
            return d;
        }

        public BigDecimal bigDecimalValue() {
            return BigDecimal.valueOf(d);
        }

        Object value() {
            return d;
        }
    }

    static final class Dec extends Num implements OracleJsonDecimal {
        private final BigDecimal bd;
        private final TargetType target;

        Dec(BigDecimal bd, TargetType target) {
            super(OracleJsonType.DECIMAL);
            this.bd = bd;
            this.target = target;
        }

        /**
         * A number read from JSON text: INT or LONG when it is a whole number in their range.
         */
        Dec(BigDecimal bd) {
            this(bd, bd.scale() > 0 ? TargetType.DECIMAL
                 : bd.compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) >= 0
                   && bd.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0 ? TargetType.INT
                 : bd.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) >= 0
                   && bd.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0 ? TargetType.LONG
                 : TargetType.DECIMAL);
        }

        public TargetType getTargetType() {
            return target;
        }

        public int intValue() {
            return bd.intValue();
        }

        public long longValue() {
            return bd.longValue();
        }

        public double doubleValue() {
            return bd.doubleValue();
        }

        public BigDecimal bigDecimalValue() {
            return bd;
        }

        Object value() {
            return bd;
        }
    }

    static final class Bin extends OsonValue implements OracleJsonBinary {
        private final byte[] bytes;
        private final boolean id;

        Bin(byte[] bytes, boolean id) {
            super(OracleJsonType.BINARY);
            this.bytes = bytes;
            this.id = id;
        }

        public byte[] getBytes() {
            return bytes;
        }

        public boolean isId() {
            return id;
        }

        public String getString() {
            return ByteArray.rawToHex(bytes);
        }

        Object value() {
            return bytes;
        }
    }

    static final class TsTz extends OsonValue implements OracleJsonTimestampTZ {
        private final OffsetDateTime t;

        TsTz(OffsetDateTime t) {
            super(OracleJsonType.TIMESTAMPTZ);
            this.t = t;
        }

        public OffsetDateTime getOffsetDateTime() {
            return t;
        }

        Object value() {
            return t;
        }
    }

    static final class Obj extends LinkedHashMap<String, OracleJsonValue> implements OracleJsonObject {
        public OracleJsonType getOracleJsonType() {
            return OracleJsonType.OBJECT;
        }

        public OracleJsonValue put(String key, String value) {
            return put(key, new Str(value));
        }

        public String getString(String key) {
            return get(key).asJsonString().getString();
        }

        @Override
        public String toString() {
            return toJakarta(this).toString();
        }
    }

    static final class Arr extends ArrayList<OracleJsonValue> implements OracleJsonArray {
        public OracleJsonType getOracleJsonType() {
            return OracleJsonType.ARRAY;
        }

        @Override
        public String toString() {
            return toJakarta(this).toString();
        }
    }

    static JsonValue toJakarta(OracleJsonValue v) {
        switch (v.getOracleJsonType()) {
        case OBJECT:
            JsonObjectBuilder ob = Json.createObjectBuilder();
            for (Map.Entry<String, OracleJsonValue> e : v.asJsonObject().entrySet()) {
                ob.add(e.getKey(), toJakarta(e.getValue()));
            }
            return ob.build();
        case ARRAY:
            JsonArrayBuilder ab = Json.createArrayBuilder();
            for (OracleJsonValue e : v.asJsonArray()) {
                ab.add(toJakarta(e));
            }
            return ab.build();
        case STRING:
            return Json.createValue(v.asJsonString().getString());
        case DECIMAL:
            return Json.createValue(v.asJsonNumber().bigDecimalValue());
        case DOUBLE:
        case FLOAT:
            double d = v.asJsonNumber().doubleValue();
            return Double.isFinite(d) ? Json.createValue(d) : Json.createValue(Double.toString(d));
        case BINARY:
            return Json.createValue(v.asJsonBinary().getString());
        case TIMESTAMPTZ:
            return Json.createValue(
                DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(v.asJsonTimestampTZ().getOffsetDateTime()));
        case TRUE:
            return JsonValue.TRUE;
        case FALSE:
            return JsonValue.FALSE;
        // TIMESTAMP, DATE and the interval types also land here and come out as JSON null, where
        // the real API gives them as text.
        default:
            return JsonValue.NULL;
        }
    }

    static OracleJsonValue fromJakarta(JsonValue v) {
        switch (v.getValueType()) {
        case OBJECT:
            Obj o = new Obj();
            for (Map.Entry<String, JsonValue> e : v.asJsonObject().entrySet()) {
                o.put(e.getKey(), fromJakarta(e.getValue()));
            }
            return o;
        case ARRAY:
            Arr a = new Arr();
            for (JsonValue e : v.asJsonArray()) {
                a.add(fromJakarta(e));
            }
            return a;
        case STRING:
            return new Str(((JsonString) v).getString());
        case NUMBER:
            return new Dec(((JsonNumber) v).bigDecimalValue());
        case TRUE:
            return TRUE;
        case FALSE:
            return FALSE;
        default:
            return NULL;
        }
    }
}
