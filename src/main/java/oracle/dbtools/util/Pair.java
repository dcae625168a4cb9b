/*
 * Holds two values whose references are fixed by the constructor and never reassigned.
 */
package oracle.dbtools.util;

/**
 * Two values.
 */
public final class Pair<A, B> {
    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A first() {
        return first;
    }
}
