package oracle.dbtools.http.dispatch;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.DispatchableResourceType;

/** A claim on a request by a resource type at a priority. */
public class PriorityDispatchScore extends DispatchScore {

    /**
     * Public so that handlers outside the dispatch package can build scores.
     */
    public PriorityDispatchScore(DispatchableResourceType type, int priority) {
        super(type, priority);
    }
}
