package oracle.dbtools.common.resources;

import java.io.IOException;
import java.io.InputStream;

/** A set of named resources. */
public interface Resources {

    /** Opens the named resource, or returns null if there is none. */
    InputStream open(String name) throws IOException;
}
