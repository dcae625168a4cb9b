/* Stands in for the document-store client's OracleCursor: the documents of one read; next()
   returns null once they are used up. */
package oracle.soda;

import java.io.Closeable;
import java.io.IOException;

public interface OracleCursor extends Closeable {

    boolean hasNext() throws OracleException;

    OracleDocument next() throws OracleException;

    @Override
    void close() throws IOException;
}
