/*
 * Holds the element and attribute names used to read action XML as string constants. Implementing
 * classes use them unqualified: ItemElement and PromptElement pass them to XMLHelper lookups, so
 * the spelling here must match the XML exactly.
 */
package oracle.dbtools.xml.actions;

public interface ActionsXmlElements {
    // context menu elements
    public static final String CLASSNAME_ATTRIBUTE = "className";

    public static final String CONFIRMATION_ELEMENT = "confirmation";

    public static final String FOLDER_ELEMENT = "folder";

    public static final String HELP_ELEMENT = "help";

    public static final String ICONNAME_ELEMENT = "iconName";

    public static final String ITEM_ELEMENT = "item";

    public static final String ITEMS_ELEMENT = "items";

    public static final String LABEL_ELEMENT = "label";

    public static final String NAME_ELEMENT = "name";

    public static final String PROMPT_ELEMENT = "prompt";

    /**
     * ItemElement looks this attribute up with the literal "reload", not this constant, so
     * renaming the constant alone does not change that lookup.
     */
    public static final String RELOAD_ATTRIBUTE = "reload";

    public static final String RELOADPARENT_ATTRIBUTE = "reloadParent";

    public static final String REMOVEFROMPARENT_ATTRIBUTE = "removeFromParent";

    /**
     * The name is plural, but ItemElement keeps the whole attribute value as one unsplit string.
     */
    public static final String REQUIREDFEATURES_ATTRIBUTE = "requiredFeatures";

    public static final String SCRIPT_ELEMENT = "script";

    public static final String SQL_ELEMENT = "sql";

    public static final String TITLE_ELEMENT = "title";

    /**
     * This is read both on item nodes and on prompt nodes.
     */
    public static final String TYPE_ATTRIBUTE = "type";

    public static final String VALIDATOR_ATTRIBUTE = "validator";

    // prompt elements
    public static final String REQUIRED_ATTRIBUTE = "required";

    /**
     * This is all lower case, unlike the camel-case names above, so the XML must spell it
     * "datatype".
     */
    public static final String DATA_TYPE_ATTRIBUTE = "datatype";

    public static final String VALUE_ELEMENT = "value";

    public static final String DEFAULT_ELEMENT = "default";

    public static final String WEIGHT_ATTRIBUTE = "weight";
}
