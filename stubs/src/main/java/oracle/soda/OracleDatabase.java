/* Stands in for the document-store client's OracleDatabase: the store as seen through one
   connection (implemented by OracleDatabaseImpl). */
package oracle.soda;

public interface OracleDatabase {
}
