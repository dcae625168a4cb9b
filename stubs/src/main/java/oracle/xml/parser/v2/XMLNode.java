package oracle.xml.parser.v2;

import org.w3c.dom.Node;

/**
 * Stands in for the vendor XML parser's XMLNode (a node of that parser's DOM). Here it wraps a node
 * of the JDK's DOM (org.w3c.dom), so that a document parsed by the JDK's DocumentBuilder can be
 * handed to code written against the vendor's node class.
 */
public class XMLNode {

    private final Node node;

    public XMLNode(Node node) {
        this.node = node;
    }

    /**
     * The wrapped JDK DOM node.
     */
    public Node getNode() {
        return this.node;
    }

    public String getTextContent() {
        return this.node.getTextContent();
    }
}
