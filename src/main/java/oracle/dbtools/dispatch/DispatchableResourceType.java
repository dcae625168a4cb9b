package oracle.dbtools.dispatch;

/** The kinds of resource a dispatch score claims a request for. */
public enum DispatchableResourceType {
    /**
     * Declaration order sets the rank: a constant declared later beats those before it.
     */
    BUILT_IN_RESOURCE
}
