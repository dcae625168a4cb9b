package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The path templates whose requests a servlet answers. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Dispatches {
    /**
     * The name of each template here is what PathTemplateMatch.name() reports for a matched
     * request.
     */
    PathTemplate[] value();
}
