package oracle.dbtools.raptor.newscriptrunner;

/**
 * The command history, which may be suspended.
 */
public interface ICommandHistory {
    boolean isDisabled();

    void setDisabled(boolean disabled);
}
