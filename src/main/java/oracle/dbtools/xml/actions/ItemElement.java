/*
 * Turns one action item node of parsed XML into an immutable object. The package-private
 * constructor reads attributes with XMLHelper.getAttributeNode and child element text with
 * getChildNode and getTextContent. It builds a nested ConfirmationElement for the confirmation
 * child and one PromptElement per prompt child. Getters then return the stored values, and type
 * and global resource are also exposed through TypedElement.
 */
package oracle.dbtools.xml.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.raptor.utils.XMLHelper;
import oracle.xml.parser.v2.XMLNode;

public class ItemElement implements ActionsXmlElements, TypedElement {

    private final String className;
    
    private final ConfirmationElement confirmation;
    
    private final String help;
    
    private final String iconName;
        
    /**
     * This list is filled only in the constructor, in the order the prompt children are returned,
     * and it stays empty rather than null when there are none.
     */
    private final List<PromptElement> prompts = new ArrayList<>();
    
    private final String requiredFeature;
    
    private final Boolean reload;
    
    private final Boolean reloadParent;
    
    private final Boolean removeFromParent;
    
    private final String script;
    
    private final String sql;
    
    private final String title;
    
    private final String type;
    
    private final String globalResource;
    
    ItemElement(XMLNode node, String globalResource) {
        // prompt is a list
        XMLNode[] promptElements = XMLHelper.getChildNodes(node,"prompt" );
        // The null check lets an item with no prompt children keep an empty list instead of
        // failing in the loop.
        if (promptElements != null) {
            for (XMLNode promptElement : promptElements) {
                prompts.add(new PromptElement(promptElement));
            }
        }
        // The literal "reload" matches RELOAD_ATTRIBUTE.
        String reloadStr = XMLHelper.getAttributeNode(node, "reload");
        // Boolean.valueOf gives TRUE only for "true" in any case, so "True" gives TRUE while
        // "yes", "1" or a missing attribute give FALSE. The flag is never null, and the same holds
        // for the two flags below.
        this.reload = Boolean.valueOf(reloadStr);
        String reloadParentStr = XMLHelper.getAttributeNode(node, ActionsXmlElements.RELOADPARENT_ATTRIBUTE);
        this.reloadParent = Boolean.valueOf(reloadParentStr);
        String removeFromParentStr = XMLHelper.getAttributeNode(node, ActionsXmlElements.REMOVEFROMPARENT_ATTRIBUTE);
        this.removeFromParent = Boolean.valueOf(removeFromParentStr);
        this.requiredFeature = XMLHelper.getAttributeNode(node, ActionsXmlElements.REQUIREDFEATURES_ATTRIBUTE);
        this.className = XMLHelper.getAttributeNode(node, ActionsXmlElements.CLASSNAME_ATTRIBUTE);
        this.type = XMLHelper.getAttributeNode(node, ActionsXmlElements.TYPE_ATTRIBUTE);
        XMLNode sqlElement = XMLHelper.getChildNode(node, SQL_ELEMENT);
        // A missing sql child leaves sql null, so callers must check it; script, title, help and
        // iconName follow the same rule.
        this.sql = sqlElement != null ? sqlElement.getTextContent() : null;
        XMLNode scriptElement = XMLHelper.getChildNode(node, SCRIPT_ELEMENT);
        this.script = scriptElement != null ? scriptElement.getTextContent() : null;
        XMLNode titleElement = XMLHelper.getChildNode(node, TITLE_ELEMENT);
        this.title = titleElement != null ? titleElement.getTextContent() : null;
        XMLNode helpElement = XMLHelper.getChildNode(node, HELP_ELEMENT);
        this.help = helpElement != null ? helpElement.getTextContent() : null;
        XMLNode confirmationElement = XMLHelper.getChildNode(node, CONFIRMATION_ELEMENT);
        // The confirmation child is parsed into its own object here, and the field stays null when
        // the child is absent.
        this.confirmation = confirmationElement != null ? new ConfirmationElement(confirmationElement) : null;
        XMLNode iconElement = XMLHelper.getChildNode(node, ICONNAME_ELEMENT);
        this.iconName = iconElement != null ? iconElement.getTextContent() : null;
        // The caller's value is kept as given, with no parsing.
        this.globalResource = globalResource;
    }

    public String getClassName() {
        return this.className;
    }
    
    public ConfirmationElement getConfirmation() {
        return this.confirmation;
    }
    
    public String getHelp() {
        return this.help;
    }
    
    public String getIconName() {
        return this.iconName;
    }
 
    public List<PromptElement> getPrompts() {
        // This returns a read-only view: callers cannot add or remove prompts, but the
        // PromptElement objects in it are the ones held here.
        return Collections.unmodifiableList(this.prompts);
    }

    public String getRequiredFeature() {
        return this.requiredFeature;
    }
    
    public Boolean getReload() {
        return this.reload;
    }
    
    public Boolean getReloadParent() {
        return this.reloadParent;
    }
    
    public Boolean getRemoveFromParent() {
        return this.removeFromParent;
    }

    public String getSql() {
        return this.sql;
    }
    
    public String getScript() {
        return this.script;
    }
    
    public String getTitle() {
        return this.title;
    }
 
    @Override
    public String getType() {
        return this.type;
    }
 
    @Override
    public String getGlobalResource() {
        return this.globalResource;
   }
}
