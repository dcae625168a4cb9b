/* Stands in for the document-store client's OracleOperationBuilder: selects documents of a
   collection (key, keys, start key, filter, skip, limit, order) and reads, counts, replaces,
   patches or removes them. The builder is changed in place and returns itself. */
package oracle.soda;

import java.util.Set;

public interface OracleOperationBuilder {

    OracleOperationBuilder key(String key) throws OracleException;

    OracleOperationBuilder keys(Set<String> keys) throws OracleException;

    OracleOperationBuilder filter(OracleDocument filter) throws OracleException;

    OracleOperationBuilder hint(String hint) throws OracleException;

    OracleOperationBuilder skip(long skip) throws OracleException;

    OracleOperationBuilder limit(int limit) throws OracleException;

    OracleOperationBuilder orderByKey(boolean byKey) throws OracleException;

    OracleOperationBuilder startKey(String key, Boolean ascending, Boolean inclusive)
            throws OracleException;

    OracleOperationBuilder headerOnly() throws OracleException;

    OracleOperationBuilder lock() throws OracleException;

    int remove() throws OracleException;

    long count() throws OracleException;

    OracleDocument getOne() throws OracleException;

    OracleCursor getCursor() throws OracleException;

    OracleDocument replaceOneAndGet(OracleDocument doc) throws OracleException;

    boolean mergeOne(OracleDocument patch) throws OracleException;
}
