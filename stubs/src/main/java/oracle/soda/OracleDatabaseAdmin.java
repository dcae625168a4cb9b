/* Stands in for the document-store client's OracleDatabaseAdmin: lists the collection names of
   the connection's schema, in name order. */
package oracle.soda;

import java.util.List;

public interface OracleDatabaseAdmin {

    List<String> getCollectionNames() throws OracleException;

    List<String> getCollectionNames(int limit) throws OracleException;

    List<String> getCollectionNames(int limit, int skip) throws OracleException;
}
