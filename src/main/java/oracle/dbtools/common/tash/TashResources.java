/*
 * Reads a named template from a Resources set and wraps its whole text, decoded as UTF-8, in a
 * TashTemplate. A missing resource is reported as FileNotFoundException carrying the name instead
 * of being returned as null.
 */
package oracle.dbtools.common.tash;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.plugin.api.logging.Log;

/** Loads page templates (UTF-8 text) from a set of resources. */
public class TashResources {

    private final Resources resources;

    public TashResources(Log log, Resources resources) {
        this.resources = resources;
    }

    public TashTemplate template(String name) throws IOException {
        InputStream in = resources.open(name);
        if (in == null) {
            throw new FileNotFoundException(name);
        }
        // try-with-resources on the existing variable closes the stream after reading, also when
        // reading throws.
        try (in) {
            return new TashTemplate(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
