/*
 * Turns one prompt node into an immutable object, and ItemElement builds one for each prompt
 * child. Attributes are read with XMLHelper.getAttributeNode. The label, value and default child
 * elements are read by name with XMLHelper.getNodeValue.
 */
package oracle.dbtools.xml.actions;

import oracle.dbtools.raptor.utils.XMLHelper;
import oracle.xml.parser.v2.XMLNode;

public class PromptElement implements ActionsXmlElements {
    
    private final Boolean required;
    private final String label;
    private final String datatype;
    private final String type;
    private final String validator;
    private final String value;
    private final String defaultValue;
    
    PromptElement(XMLNode node) {
        this.label = XMLHelper.getNodeValue(node, LABEL_ELEMENT);
        this.datatype = XMLHelper.getAttributeNode(node, DATA_TYPE_ATTRIBUTE);
        this.type = XMLHelper.getAttributeNode(node, TYPE_ATTRIBUTE);
        this.validator = XMLHelper.getAttributeNode(node, VALIDATOR_ATTRIBUTE);
        // A missing attribute, or any text other than "true" in some case, yields FALSE, so a
        // prompt is not required unless the XML says so.
        this.required = Boolean.valueOf(XMLHelper.getAttributeNode(node, REQUIRED_ATTRIBUTE));
        this.value = XMLHelper.getNodeValue(node, VALUE_ELEMENT);
        // The field is named defaultValue because default is a Java keyword.
        this.defaultValue = XMLHelper.getNodeValue(node, DEFAULT_ELEMENT);
    }
    
    public String getLabel() {
        return this.label;
    }
    
    public String getType() {
        return this.type;
    }
    
    public String getDatatype() {
        return this.datatype;
    }

    public String getValue() {
        return this.value;
    }

    public String getDefaultValue() {
        return this.defaultValue;
    }

    public Boolean getRequired() {
        return this.required;
    }

    public String getValidator() {
        return this.validator;
    }
}
