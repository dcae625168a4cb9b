/* Stands in for the document-store client's OracleCollectionAdmin: name, metadata, indexes and
   drop of a collection of the in-memory store. */
package oracle.soda;

public interface OracleCollectionAdmin {

    String getName();

    String getDBObjectName();

    boolean isReadOnly();

    void drop() throws OracleException;

    void dropIndex(String indexName) throws OracleException;

    void createIndex(OracleDocument indexSpec) throws OracleException;

    OracleDocument getMetadata() throws OracleException;
}
