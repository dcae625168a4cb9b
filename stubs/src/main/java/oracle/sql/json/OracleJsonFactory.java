package oracle.sql.json;

import jakarta.json.Json;
import jakarta.json.JsonReader;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.OffsetDateTime;

import oracle.jdbc.driver.json.binary.OsonParserImpl;

/**
 * Stands in for the vendor binary-JSON API's OracleJsonFactory: reads JSON text (through
 * jakarta.json / parsson) and binary JSON into mutable OracleJsonValue trees, writes and parses
 * binary JSON, and creates values. Binary JSON here is the stand-in's own format, described in
 * OsonParserImpl (it starts with the bytes FF 4A 5A).
 */
public class OracleJsonFactory {

    public OracleJsonValue createJsonTextValue(InputStream in) {
        try (JsonReader r = Json.createReader(in)) {
            return OsonValue.fromJakarta(r.readValue());
        }
    }

    public OracleJsonValue createJsonTextValue(Reader in) {
        try (JsonReader r = Json.createReader(in)) {
            return OsonValue.fromJakarta(r.readValue());
        }
    }

    /**
     * Reads a binary JSON image from the buffer's position.
     */
    public OracleJsonValue createJsonBinaryValue(ByteBuffer buf) {
        OracleJsonParser p = createJsonBinaryParser(buf);
        p.next();
        return p.getValue();
    }

    public OracleJsonParser createJsonBinaryParser(ByteBuffer buf) {
        return new OsonParserImpl(buf);
    }

    public OracleJsonGenerator createJsonBinaryGenerator(OutputStream out) {
        return new OsonGenerator(out);
    }

    public OracleJsonObject createObject() {
        return new OsonValue.Obj();
    }

    public OracleJsonArray createArray() {
        return new OsonValue.Arr();
    }

    public OracleJsonValue createString(String s) {
        return new OsonValue.Str(s);
    }

    public OracleJsonValue createDecimal(BigDecimal d) {
        return new OsonValue.Dec(d, OracleJsonDecimal.TargetType.DECIMAL);
    }

    public OracleJsonValue createDecimal(int i) {
        return new OsonValue.Dec(BigDecimal.valueOf(i), OracleJsonDecimal.TargetType.INT);
    }

    public OracleJsonValue createDecimal(long l) {
        return new OsonValue.Dec(BigDecimal.valueOf(l), OracleJsonDecimal.TargetType.LONG);
    }

    public OracleJsonValue createDouble(double d) {
        return new OsonValue.Num(d);
    }

    public OracleJsonValue createBinary(byte[] b) {
        return new OsonValue.Bin(b, false);
    }

    public OracleJsonValue createId(byte[] b) {
        return new OsonValue.Bin(b, true);
    }

    public OracleJsonValue createBoolean(boolean b) {
        return b ? OsonValue.TRUE : OsonValue.FALSE;
    }

    public OracleJsonValue createNull() {
        return OsonValue.NULL;
    }

    public OracleJsonValue createTimestampTZ(OffsetDateTime t) {
        return new OsonValue.TsTz(t);
    }
}
