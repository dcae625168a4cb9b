package oracle.sql.json;

import static oracle.jdbc.driver.json.binary.OsonParserImpl.*;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Map;

/**
 * Part of the stand-in for the vendor binary-JSON API (oracle.sql.json): the OracleJsonGenerator
 * that writes the stand-in's binary JSON format (see OsonParserImpl) to a stream.
 */
class OsonGenerator implements OracleJsonGenerator {

    private final DataOutputStream out;

    OsonGenerator(OutputStream out) {
        this.out = new DataOutputStream(out);
        io(() -> this.out.write(HEADER));
    }

    private interface Output {
        void write() throws IOException;
    }

    private OracleJsonGenerator io(Output o) {
        try {
            o.write();
        } catch (IOException e) {
            throw new OracleJsonException(e.getMessage(), e);
        }
        return this;
    }

    private OracleJsonGenerator tag(int tag) {
        return io(() -> out.writeByte(tag));
    }

    private OracleJsonGenerator bytes(int tag, byte[] b) {
        return io(() -> {
            out.writeByte(tag);
            out.writeInt(b.length);
            out.write(b);
        });
    }

    /**
     * No nesting state is kept, so tags go out in whatever order they are called, whereas the real
     * generator throws when a key is written outside an object, a value inside an object has no
     * key, or there are more ends than starts.
     */
    public OracleJsonGenerator writeStartObject() {
        return tag(T_OBJECT);
    }

    public OracleJsonGenerator writeStartArray() {
        return tag(T_ARRAY);
    }

    public OracleJsonGenerator writeEnd() {
        return tag(T_END);
    }

    public OracleJsonGenerator writeKey(String key) {
        return bytes(T_KEY, key.getBytes(StandardCharsets.UTF_8));
    }

    public OracleJsonGenerator write(String value) {
        return bytes(T_STRING, value.getBytes(StandardCharsets.UTF_8));
    }

    public OracleJsonGenerator write(int value) {
        return io(() -> {
            out.writeByte(T_INT);
            out.writeInt(value);
        });
    }

    public OracleJsonGenerator write(long value) {
        return io(() -> {
            out.writeByte(T_LONG);
            out.writeLong(value);
        });
    }

    public OracleJsonGenerator write(double value) {
        return io(() -> {
            out.writeByte(T_DOUBLE);
            out.writeDouble(value);
        });
    }

    public OracleJsonGenerator write(BigDecimal value) {
        return bytes(T_DECIMAL, value.toString().getBytes(StandardCharsets.UTF_8));
    }

    public OracleJsonGenerator write(boolean value) {
        return tag(value ? T_TRUE : T_FALSE);
    }

    public OracleJsonGenerator write(byte[] value) {
        return bytes(T_BINARY, value);
    }

    public OracleJsonGenerator writeId(byte[] value) {
        return bytes(T_ID, value);
    }

    public OracleJsonGenerator write(OffsetDateTime value) {
        return io(() -> {
            out.writeByte(T_TIMESTAMPTZ);
            out.writeLong(value.toEpochSecond());
            out.writeInt(value.getNano());
            out.writeInt(value.getOffset().getTotalSeconds());
        });
    }

    public OracleJsonGenerator writeNull() {
        return tag(T_NULL);
    }

    public OracleJsonGenerator write(OracleJsonValue value) {
        switch (value.getOracleJsonType()) {
        case OBJECT:
            writeStartObject();
            for (Map.Entry<String, OracleJsonValue> e : value.asJsonObject().entrySet()) {
                writeKey(e.getKey());
                write(e.getValue());
            }
            return writeEnd();
        case ARRAY:
            writeStartArray();
            for (OracleJsonValue e : value.asJsonArray()) {
                write(e);
            }
            return writeEnd();
        case STRING:
            return write(value.asJsonString().getString());
        case DECIMAL:
            OracleJsonDecimal d = value.asJsonDecimal();
            switch (d.getTargetType()) {
            case INT:
                return write(d.intValue());
            case LONG:
                return write(d.longValue());
            default:
                return write(d.bigDecimalValue());
            }
        case DOUBLE:
        case FLOAT:
            return write(value.asJsonNumber().doubleValue());
        case BINARY:
            OracleJsonBinary b = value.asJsonBinary();
            return b.isId() ? writeId(b.getBytes()) : write(b.getBytes());
        case TIMESTAMPTZ:
            return write(value.asJsonTimestampTZ().getOffsetDateTime());
        case TRUE:
            return write(true);
        case FALSE:
            return write(false);
        // TIMESTAMP, DATE and the interval types fall through to here and are written as JSON
        // null, where the real generator keeps their values.
        default:
            return writeNull();
        }
    }

    /**
     * Only flushes: the stream stays open and an unfinished value passes, unlike the real close,
     * which closes the output and fails on an incomplete value.
     */
    public void close() {
        io(out::flush);
    }
}
