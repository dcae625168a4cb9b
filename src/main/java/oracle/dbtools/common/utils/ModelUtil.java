/*
 * Gives a null-safe test for a string that has at least one character.
 */
package oracle.dbtools.common.utils;

/**
 * String helpers.
 */
public final class ModelUtil {
    private ModelUtil() {
    }

    public static boolean hasLength(String text) {
        return text != null && !text.isEmpty();
    }
}
