package oracle.sql.json;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;

import oracle.jdbc.driver.json.binary.OsonParserImpl;
import oracle.sql.json.OracleJsonParser.Event;

class OsonRoundTripTest {

    @Test
    void binaryImageKeepsEveryType() {
        OracleJsonFactory f = new OracleJsonFactory();
        OffsetDateTime t = OffsetDateTime.of(2024, 5, 6, 7, 8, 9, 123000000, ZoneOffset.UTC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OracleJsonGenerator g = f.createJsonBinaryGenerator(out);
        g.writeStartObject().writeKey("s").write("x").writeKey("i").write(7).writeKey("l").write(8L)
            .writeKey("d").write(1.5).writeKey("m").write(new BigDecimal("2.50")).writeKey("t").write(true)
            .writeKey("n").writeNull().writeKey("b").write(new byte[] { 1 }).writeKey("_id")
            .writeId(new byte[12]).writeKey("ts").write(t).writeKey("a").writeStartArray().write(false)
            .writeStartObject().writeEnd().writeEnd().writeEnd();
        g.close();
        byte[] image = out.toByteArray();
        assertArrayEquals(new byte[] { (byte) 0xFF, 'J', 'Z' }, java.util.Arrays.copyOf(image, 3));

        OracleJsonObject o = f.createJsonBinaryValue(ByteBuffer.wrap(image)).asJsonObject();
        assertEquals(OracleJsonDecimal.TargetType.INT, o.get("i").asJsonDecimal().getTargetType());
        assertEquals(OracleJsonDecimal.TargetType.LONG, o.get("l").asJsonDecimal().getTargetType());
        assertEquals(OracleJsonDecimal.TargetType.DECIMAL, o.get("m").asJsonDecimal().getTargetType());
        assertEquals(OracleJsonValue.OracleJsonType.DOUBLE, o.get("d").getOracleJsonType());
        assertTrue(o.get("_id").asJsonBinary().isId());
        assertFalse(o.get("b").asJsonBinary().isId());
        assertEquals(t, o.get("ts").asJsonTimestampTZ().getOffsetDateTime());
        assertEquals("{\"s\":\"x\",\"i\":7,\"l\":8,\"d\":1.5,\"m\":2.50,\"t\":true,\"n\":null,\"b\":\"01\","
                     + "\"_id\":\"000000000000000000000000\",\"ts\":\"2024-05-06T07:08:09.123Z\",\"a\":[false,{}]}",
                     o.toString());

        // the tree writes back to the same image, and text reads back to an equal tree
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        f.createJsonBinaryGenerator(again).write(o).close();
        assertArrayEquals(image, again.toByteArray());
        assertEquals(f.createJsonTextValue(new StringReader("{\"x\":[1,\"a\"]}")),
                     f.createJsonBinaryValue(ByteBuffer.wrap(textToImage(f, "{\"x\":[1,\"a\"]}"))));

        // the streaming parser: toEntry to a field, reset, skip
        OsonParserImpl p = (OsonParserImpl) f.createJsonBinaryParser(ByteBuffer.wrap(image));
        assertEquals(Event.START_OBJECT, p.next());
        assertFalse(p.toEntry("zz"));
        assertTrue(p.toEntry("ts"));
        assertEquals(Event.VALUE_TIMESTAMPTZ, p.next());
        p.reset();
        assertEquals(Event.START_OBJECT, p.next());
        assertTrue(p.toEntry("a"));
        assertEquals(Event.START_ARRAY, p.next());
        p.skipArray();
        assertEquals(Event.END_OBJECT, p.next());
        assertNull(p.next());
    }

    private static byte[] textToImage(OracleJsonFactory f, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        f.createJsonBinaryGenerator(out).write(f.createJsonTextValue(new StringReader(text))).close();
        return out.toByteArray();
    }
}
