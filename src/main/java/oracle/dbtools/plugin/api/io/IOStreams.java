package oracle.dbtools.plugin.api.io;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/** Stream copying. */
public interface IOStreams {

    /** Copies all of in to out; returns the number of chars copied. */
    long copy(Reader in, Writer out) throws IOException;
}
