package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A named path template: literal segments, ":name" for one segment, ":name*" for the rest of the path.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface PathTemplate {
    // The servlet's switch compares against this name, so renaming a template breaks the dispatch.
    String name();

    String value();
}
