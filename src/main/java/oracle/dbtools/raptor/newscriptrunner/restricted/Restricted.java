package oracle.dbtools.raptor.newscriptrunner.restricted;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The restriction level at which a command is no longer allowed.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Restricted {
    enum Level {
        R1, R2, R3, R4
    }

    /**
     * Retained at runtime and allowed only on types, so the level is read from the command class.
     */
    Level level();
}
