package oracle.dbtools.xml.actions;

/**
 * An element of an actions XML file that carries a type and the global resource it was read with.
 */
public interface TypedElement {

    /**
     * Type string of this element as read from the actions file.
     */
    String getType();

    String getGlobalResource();
}
