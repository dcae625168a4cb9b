package oracle.dbtools.raptor.utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import oracle.xml.parser.v2.XMLNode;

/**
 * Reads children and attributes of a DOM element by name.
 */
public class XMLHelper {

    /**
     * The direct child elements named name, in document order; empty when there are none.
     */
    public static XMLNode[] getChildNodes(XMLNode node, String name) {
        List<XMLNode> children = new ArrayList<>();
        // Only direct children are walked, and only elements count: text, comments and deeper
        // descendants are skipped.
        for (Node child = node.getNode().getFirstChild(); child != null; child = child.getNextSibling()) {
            // Names are matched exactly against the node name, so a prefixed name must include its
            // prefix.
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name)) {
                children.add(new XMLNode(child));
            }
        }
        return children.toArray(new XMLNode[0]);
    }

    /**
     * The first direct child element named name, or null.
     */
    public static XMLNode getChildNode(XMLNode node, String name) {
        XMLNode[] children = getChildNodes(node, name);
        return children.length > 0 ? children[0] : null;
    }

    /**
     * The value of the attribute name, or null when the node has no such attribute.
     */
    public static String getAttributeNode(XMLNode node, String name) {
        Node element = node.getNode();
        // DOM getAttribute gives an empty string for an absent attribute, so hasAttribute is what
        // tells absent apart from empty.
        if (element instanceof Element && ((Element) element).hasAttribute(name)) {
            return ((Element) element).getAttribute(name);
        }
        return null;
    }

    /**
     * The text of the first direct child element named childName, or null when there is none.
     */
    public static String getNodeValue(XMLNode node, String childName) {
        XMLNode child = getChildNode(node, childName);
        return child != null ? child.getTextContent() : null;
    }
}
