package oracle.dbtools.dispatch;

/**
 * How strongly a handler claims a request: the higher resource type wins, then the higher priority;
 * {@link #CANNOT_DISPATCH} never wins.
 */
public class DispatchScore {

    public static final DispatchScore CANNOT_DISPATCH = new DispatchScore(null, Integer.MIN_VALUE);

    private final DispatchableResourceType type;
    private final int priority;

    protected DispatchScore(DispatchableResourceType type, int priority) {
        this.type = type;
        this.priority = priority;
    }

    public boolean beats(DispatchScore other) {
        // CANNOT_DISPATCH loses to every other score, whatever that score's priority.
        if (this == CANNOT_DISPATCH || other == CANNOT_DISPATCH) {
            return this != CANNOT_DISPATCH;
        }
        int byType = type.compareTo(other.type);
        // Equal scores don't beat each other, so the earlier of two equal claims stays chosen.
        return byType > 0 || (byType == 0 && priority > other.priority);
    }
}
