/*
 * Wraps a HelpContainer so that two references are equal exactly when they hold the very same
 * container object, using identity rather than the container's own equals.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import oracle.dbtools.raptor.newscriptrunner.util.help.HelpContainer;

/**
 * A reference to a help container, equal to another reference to the same container.
 */
public final class HelpContainerRef {
    private final HelpContainer container;

    private HelpContainerRef(HelpContainer container) {
        this.container = container;
    }

    public static HelpContainerRef create(HelpContainer container) {
        return new HelpContainerRef(container);
    }

    public HelpContainer get() {
        return container;
    }

    @Override
    public boolean equals(Object other) {
        // Two refs holding a null container are also equal to each other.
        return other instanceof HelpContainerRef && ((HelpContainerRef) other).container == container;
    }

    @Override
    public int hashCode() {
        // The identity hash agrees with the identity test in equals; a null container hashes to 0.
        return System.identityHashCode(container);
    }
}
