/* Stands in for the document-store client's OracleDocument: a key and a JSON content, as text or
   as a binary-JSON image. */
package oracle.soda;

public interface OracleDocument {

    String getKey();

    String getContentAsString() throws OracleException;

    <T> T getContentAs(Class<T> type) throws OracleException;
}
