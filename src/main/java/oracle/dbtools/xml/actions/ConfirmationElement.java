package oracle.dbtools.xml.actions;

import oracle.xml.parser.v2.XMLNode;

/**
 * The confirmation an item asks for before it runs, read from a confirmation element.
 */
public class ConfirmationElement {

    /**
     * Package-private: only classes of this package can build one from a node.
     */
    ConfirmationElement(XMLNode node) {
    }
}
