// Stand-in for the database host's JDBC result set type (not the product): GetPage casts to it.
package oracle.jdbc.driver;

import java.sql.ResultSet;

public interface OracleResultSet extends ResultSet
{
}
