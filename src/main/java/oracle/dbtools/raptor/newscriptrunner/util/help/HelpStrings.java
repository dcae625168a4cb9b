package oracle.dbtools.raptor.newscriptrunner.util.help;

/**
 * Help texts by help id.
 */
public interface HelpStrings {
    /**
     * Returns the text for id.
     */
    public String get(String id);

    /**
     * Returns the text for id with the key suffix of extension.
     */
    public String get(HelpStringExtension extension, String id);
}
