package oracle.dbtools.common.di;

/** Looks services up by type. */
public interface Services {

    /** The service of the given type, or null if there is none. */
    <T> T acquire(Class<T> type);
}
