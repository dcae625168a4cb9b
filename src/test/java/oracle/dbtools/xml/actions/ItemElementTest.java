/*
 * Builds ItemElement from XML read with the JDK DOM parser and wrapped in an XMLNode, then checks
 * what its getters return. One test covers a full item with attributes, SQL, two prompts and a
 * confirmation; the other shows that absent optional children read as null and absent prompts as
 * an empty list.
 */
package oracle.dbtools.xml.actions;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

import oracle.xml.parser.v2.XMLNode;

class ItemElementTest {

    private static ItemElement read(String xml) throws Exception {
        // Every item read here gets "res" as its global resource, which getGlobalResource must
        // hand back.
        return new ItemElement(new XMLNode(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement()), "res");
    }

    @Test
    void readsItemWithPromptsAndConfirmation() throws Exception {
        ItemElement item = read("<item type=\"TABLE\" reload=\"TRUE\" className=\"a.B\">"
                + "<title>Drop</title><sql>DROP TABLE #OBJECT_NAME#</sql>"
                + "<prompt type=\"check\" required=\"true\"><label>Purge</label><value>PURGE</value></prompt>"
                + "<prompt datatype=\"NUMBER\"><label>Count</label><default>1</default></prompt>"
                + "<confirmation><title>Sure?</title></confirmation></item>");
        assertEquals("TABLE", item.getType());
        assertEquals("res", item.getGlobalResource());
        assertEquals("a.B", item.getClassName());
        assertTrue(item.getReload());
        // No reloadParent attribute is given, so false is the default.
        assertFalse(item.getReloadParent());
        assertEquals("Drop", item.getTitle());
        assertEquals("DROP TABLE #OBJECT_NAME#", item.getSql());
        assertNotNull(item.getConfirmation());
        assertEquals(2, item.getPrompts().size());
        // Prompts keep document order: index 0 is the check prompt, index 1 the numeric one.
        PromptElement purge = item.getPrompts().get(0);
        assertEquals("Purge", purge.getLabel());
        assertEquals("check", purge.getType());
        assertEquals("PURGE", purge.getValue());
        assertTrue(purge.getRequired());
        // This prompt has no default child, so its default value is null.
        assertNull(purge.getDefaultValue());
        PromptElement count = item.getPrompts().get(1);
        assertEquals("NUMBER", count.getDatatype());
        assertEquals("1", count.getDefaultValue());
        // With no required attribute, required reads as false.
        assertFalse(count.getRequired());
    }

    @Test
    void missingOptionalChildrenReadAsAbsent() throws Exception {
        ItemElement item = read("<item><script>x</script></item>");
        assertEquals("x", item.getScript());
        assertNull(item.getSql());
        assertNull(item.getConfirmation());
        assertNull(item.getRequiredFeature());
        assertTrue(item.getPrompts().isEmpty());
    }
}
