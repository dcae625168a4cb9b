/* Stands in for the document-store client's OracleCollection: the writes and the find() entry
   point of one collection of the in-memory store. */
package oracle.soda;

import java.util.Iterator;

public interface OracleCollection {

    OracleCollectionAdmin admin();

    OracleOperationBuilder find() throws OracleException;

    void insert(OracleDocument doc) throws OracleException;

    void insert(Iterator<OracleDocument> docs) throws OracleException;

    OracleDocument insertAndGet(OracleDocument doc) throws OracleException;

    OracleDocument saveAndGet(OracleDocument doc) throws OracleException;
}
