/* Part of the document-store stand-in (no library class of its own): turns a document's JSON
   text or binary-JSON image into a plain Java tree (LinkedHashMap, ArrayList, String, Integer,
   Long, BigDecimal, Double, Boolean, null, Bin, OffsetDateTime) and back, and orders values. */
package oracle.soda.rdbms.impl;

import jakarta.json.Json;
import jakarta.json.JsonNumber;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.sql.json.OracleJsonBinary;
import oracle.sql.json.OracleJsonDecimal;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonParser;

final class JsonTree {

    /** A binary value; id marks an identifier (ObjectId, UUID). */
    static final class Bin {
        final byte[] bytes;
        final boolean id;

        Bin(byte[] bytes, boolean id) {
            this.bytes = bytes;
            this.id = id;
        }

        String hex() {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        }
    }

    private JsonTree() {
    }

    static Object parseText(String text) {
        try (JsonReader r = Json.createReader(new StringReader(text))) {
            return fromJsonValue(r.readValue());
        }
    }

    private static Object fromJsonValue(JsonValue v) {
        switch (v.getValueType()) {
        case OBJECT:
            Map<String, Object> m = new LinkedHashMap<>();
            v.asJsonObject().forEach((k, x) -> m.put(k, fromJsonValue(x)));
            return m;
        case ARRAY:
            List<Object> l = new ArrayList<>();
            v.asJsonArray().forEach(x -> l.add(fromJsonValue(x)));
            return l;
        case STRING:
            return ((JsonString) v).getString();
        case NUMBER:
            return ((JsonNumber) v).bigDecimalValue();
        case TRUE:
            return Boolean.TRUE;
        case FALSE:
            return Boolean.FALSE;
        default:
            return null;
        }
    }

    static Object parseImage(byte[] image, OracleJsonFactory f) {
        OracleJsonParser p = f.createJsonBinaryParser(ByteBuffer.wrap(image));
        return read(p, p.next());
    }

    private static Object read(OracleJsonParser p, OracleJsonParser.Event e) {
        switch (e) {
        case START_OBJECT:
            Map<String, Object> m = new LinkedHashMap<>();
            for (e = p.next(); e != OracleJsonParser.Event.END_OBJECT; e = p.next()) {
                String k = p.getString();
                m.put(k, read(p, p.next()));
            }
            return m;
        case START_ARRAY:
            List<Object> l = new ArrayList<>();
            for (e = p.next(); e != OracleJsonParser.Event.END_ARRAY; e = p.next()) {
                l.add(read(p, e));
            }
            return l;
        case VALUE_DECIMAL:
            OracleJsonDecimal d = p.getValue().asJsonDecimal();
            OracleJsonDecimal.TargetType t = d.getTargetType();
            if (t == null) {
                return d.doubleValue();
            }
            switch (t) {
            case INT:
                return d.intValue();
            case LONG:
                return d.longValue();
            default:
                return d.bigDecimalValue();
            }
        case VALUE_DOUBLE:
        case VALUE_FLOAT:
            return p.getDouble();
        case VALUE_TRUE:
            return Boolean.TRUE;
        case VALUE_FALSE:
            return Boolean.FALSE;
        case VALUE_NULL:
            return null;
        case VALUE_TIMESTAMP:
        case VALUE_DATE:
            return p.getLocalDateTime().atOffset(ZoneOffset.UTC);
        case VALUE_TIMESTAMPTZ:
            return p.getOffsetDateTime();
        case VALUE_BINARY:
            OracleJsonBinary b = p.getValue().asJsonBinary();
            return new Bin(b.getBytes(), b.isId());
        default:
            return p.getString();
        }
    }

    static byte[] toImage(Object v, OracleJsonFactory f) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OracleJsonGenerator g = f.createJsonBinaryGenerator(out);
        write(g, v);
        g.close();
        return out.toByteArray();
    }

    private static void write(OracleJsonGenerator g, Object v) {
        if (v instanceof Map) {
            g.writeStartObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                g.writeKey((String) e.getKey());
                write(g, e.getValue());
            }
            g.writeEnd();
        } else if (v instanceof List) {
            g.writeStartArray();
            for (Object x : (List<?>) v) {
                write(g, x);
            }
            g.writeEnd();
        } else if (v == null) {
            g.writeNull();
        } else if (v instanceof String) {
            g.write((String) v);
        } else if (v instanceof Integer) {
            g.write((int) (Integer) v);
        } else if (v instanceof Long) {
            g.write((long) (Long) v);
        } else if (v instanceof BigDecimal) {
            g.write((BigDecimal) v);
        } else if (v instanceof Number) {
            g.write(((Number) v).doubleValue());
        } else if (v instanceof Boolean) {
            g.write((boolean) (Boolean) v);
        } else if (v instanceof Bin) {
            if (((Bin) v).id) {
                g.writeId(((Bin) v).bytes);
            } else {
                g.write(((Bin) v).bytes);
            }
        } else {
            g.write((OffsetDateTime) v);
        }
    }

    static String toText(Object v) {
        StringBuilder sb = new StringBuilder();
        text(sb, v);
        return sb.toString();
    }

    private static void text(StringBuilder sb, Object v) {
        if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                quote(sb, (String) e.getKey());
                sb.append(':');
                text(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object x : (List<?>) v) {
                sb.append(sep);
                text(sb, x);
                sep = ",";
            }
            sb.append(']');
        } else if (v == null || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : v.toString());
        } else if (v instanceof Bin) {
            quote(sb, ((Bin) v).hex());
        } else {
            quote(sb, v.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }

    /** Rank of a value's type in the order of values: null, numbers, strings, objects, arrays,
        binaries, booleans, dates. */
    static int rank(Object v) {
        return v == null ? 0 : v instanceof Number ? 1 : v instanceof String ? 2 : v instanceof Map ? 3
                : v instanceof List ? 4 : v instanceof Bin ? 5 : v instanceof Boolean ? 6 : 7;
    }

    /** Total order of values: by type rank, then by value. A binary compares with a string by
        its lower-case hex text (keys are the hex text of identifiers). */
    static int compare(Object a, Object b) {
        if (a instanceof Bin && b instanceof String) {
            return ((Bin) a).hex().compareToIgnoreCase((String) b);
        }
        if (a instanceof String && b instanceof Bin) {
            return -compare(b, a);
        }
        int r = Integer.compare(rank(a), rank(b));
        if (r != 0 || a == null) {
            return r;
        }
        if (a instanceof Number) {
            return compareNumbers((Number) a, (Number) b);
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        if (a instanceof Map) {
            Iterator<? extends Map.Entry<?, ?>> i = ((Map<?, ?>) a).entrySet().iterator();
            Iterator<? extends Map.Entry<?, ?>> j = ((Map<?, ?>) b).entrySet().iterator();
            while (i.hasNext() && j.hasNext()) {
                Map.Entry<?, ?> x = i.next();
                Map.Entry<?, ?> y = j.next();
                r = ((String) x.getKey()).compareTo((String) y.getKey());
                if (r == 0) {
                    r = compare(x.getValue(), y.getValue());
                }
                if (r != 0) {
                    return r;
                }
            }
            return Boolean.compare(i.hasNext(), j.hasNext());
        }
        if (a instanceof List) {
            List<?> x = (List<?>) a;
            List<?> y = (List<?>) b;
            for (int k = 0; k < x.size() && k < y.size(); k++) {
                r = compare(x.get(k), y.get(k));
                if (r != 0) {
                    return r;
                }
            }
            return Integer.compare(x.size(), y.size());
        }
        if (a instanceof Bin) {
            return Arrays.compareUnsigned(((Bin) a).bytes, ((Bin) b).bytes);
        }
        if (a instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return ((OffsetDateTime) a).toInstant().compareTo(((OffsetDateTime) b).toInstant());
    }

    private static int compareNumbers(Number a, Number b) {
        double x = a.doubleValue();
        double y = b.doubleValue();
        if (Double.isNaN(x) || Double.isInfinite(x) || Double.isNaN(y) || Double.isInfinite(y)) {
            return Double.compare(x, y);
        }
        return decimal(a).compareTo(decimal(b));
    }

    private static BigDecimal decimal(Number n) {
        if (n instanceof BigDecimal) {
            return (BigDecimal) n;
        }
        if (n instanceof Double || n instanceof Float) {
            return BigDecimal.valueOf(n.doubleValue());
        }
        return BigDecimal.valueOf(n.longValue());
    }
}
