// Stand-in for the database host's JDBC result set metadata type (not the product): GetPage casts
// to it.
package oracle.jdbc.driver;

import java.sql.ResultSetMetaData;

public interface OracleResultSetMetaData extends ResultSetMetaData
{
}
