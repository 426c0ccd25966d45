// Stand-in for the database host's server-side JDBC driver (not the product). It serves the URLs
// that start with jdbc:default:connection, and defaultConnection(), with one shared session: the
// stand-in database (stubs/start-db) as the sample instance user WK_TEST, reached through the
// settings of the bundle "database" and the password of the bundle "WK_TEST". The session's
// statements hand out OracleResultSet and OracleResultSetMetaData, as the host's do.
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Logger;

public class OracleDriver implements Driver
{
    private static final String SESSION_USER = "WK_TEST";

    private static Connection session = null;

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /* Returns the shared session, opening it when there is none yet or it was closed. */
    public synchronized Connection defaultConnection() throws SQLException
    {
        if (session == null || session.isClosed()) {
            ResourceBundle database = ResourceBundle.getBundle("database");
            String password = ResourceBundle.getBundle(SESSION_USER).getString("connection.password");
            Connection real = DriverManager.getConnection(database.getString("connection.url"),
                                                          SESSION_USER, password);
            session = (Connection) wrap(real, Connection.class);
        }
        return session;
    }

    /* Wraps JDBC objects so that result sets and their metadata come out as the host's types. */
    private static Object wrap(Object real, Class<?> type)
    {
        if (real == null || !(Statement.class.isAssignableFrom(type) || type == Connection.class
                              || type == ResultSet.class || type == ResultSetMetaData.class)) {
            return real;
        }
        Class<?> face = type == ResultSet.class ? OracleResultSet.class
                      : type == ResultSetMetaData.class ? OracleResultSetMetaData.class : type;
        InvocationHandler handler = (proxy, method, args) -> {
            try {
                return wrap(method.invoke(real, args), method.getReturnType());
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        };
        return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] {face},
                                      handler);
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
        return acceptsURL(url) ? defaultConnection() : null;
    }

    public boolean acceptsURL(String url)
    {
        return url != null && url.startsWith("jdbc:default:connection");
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
