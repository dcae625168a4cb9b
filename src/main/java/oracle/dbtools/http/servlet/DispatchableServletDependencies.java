package oracle.dbtools.http.servlet;

/** What the dispatcher hands to every {@link DispatchableServletBase}; nothing is needed yet. */
public class DispatchableServletDependencies {
}
