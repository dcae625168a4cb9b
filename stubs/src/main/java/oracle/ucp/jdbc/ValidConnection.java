// Stands in for the vendor connection pool's ValidConnection interface: lets a caller mark a
// pooled connection as no longer usable.
package oracle.ucp.jdbc;

import java.sql.SQLException;

/**
 * Unlike the pool's interface, this stub has no isValid().
 */
public interface ValidConnection {

  void setInvalid() throws SQLException;
}
