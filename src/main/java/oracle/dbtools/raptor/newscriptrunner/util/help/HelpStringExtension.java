package oracle.dbtools.raptor.newscriptrunner.util.help;

/**
 * A kind of help text stored under the help id plus a key suffix.
 */
public interface HelpStringExtension {
    /**
     * The key suffix used when none is configured.
     */
    public String getDefault();
}
