/*
 * Holds one JDBC connection for a database user and offers static helpers for mail page links,
 * recursive file deletion and exception text. connect takes the driver and URL from the "database"
 * bundle and the password from a bundle named after the user, opens the connection and selects
 * that user's instance. close, also called from finalize, closes each connection once.
 */
package oracle.context.isearch;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.ResourceBundle;

public class MailTool 
{

	private Connection m_jdbc = null;

	/**
	 * Set by close and reset by connect, so each connection is closed at most once.
	 */
	private boolean    m_isClosed = false;

	public static void assert_(boolean bCondition, String errorMsg)
		throws Exception
	{
		if ( !bCondition )
		{
			throw new Exception(errorMsg);
		}
	}
	/**
	 * Closes each connection at most once; calling close before connect does nothing.
	 */
	public void close()
    throws SQLException
	{
		if(!m_isClosed && m_jdbc != null)
		{
			m_jdbc.close();
			m_isClosed = true;
		}
	}

	public void connect(String ctxUser)
		throws SQLException, ClassNotFoundException, IllegalAccessException, InstantiationException
	{   
		ResourceBundle rnames = ResourceBundle.getBundle("database");
		String driver = rnames.getString("connection.driver");
		String url = rnames.getString("connection.url");

		rnames = ResourceBundle.getBundle(ctxUser);
		String passwd = rnames.getString("connection.password");
    
		// register the driver only if it is not loaded yet
		boolean isFound = false;
		// Matches registered drivers by class name so that repeated connect calls do not register
		// the same driver class again.
		Enumeration e = DriverManager.getDrivers();
		for(;;)
		{
			if(e.hasMoreElements() == false)
			{
				break;
			}
			else
			{
				Driver d = (Driver)e.nextElement();
				String className = d.getClass().getName();
				if(className.equals(driver) == true)
				{
					isFound = true;
					break;
				}
			}
		}
		if(isFound == false)
		{
			DriverManager.registerDriver((Driver)Class.forName(driver).newInstance());
		}
		// Closes any earlier connection first, so connect can be called again on the same object.
		close();
		m_jdbc = DriverManager.getConnection(url, ctxUser, passwd);
		m_isClosed = false;
		// The PL/SQL block finds the instance whose schema is the session user and passes it to
		// WK_ADM.USE_INSTANCE; any error, including no matching row, goes to WK_ERR.RAISE.
		String cmd = "DECLARE "+
									   "inst VARCHAR2(1000); "+ 
									   "BEGIN " +
									   "  SELECT INST_NAME INTO inst "+  
									   "  FROM   WK$INST_LIST "+ 
									   "  WHERE  INST_SCHEMA = SYS_CONTEXT('USERENV','SESSION_USER'); "+ 
									   "  WK_ADM.USE_INSTANCE(inst); "+
									   "EXCEPTION WHEN OTHERS THEN "+
									   "WK_ERR.RAISE; "+
									   "END;";
		Statement s = m_jdbc.createStatement();
		try {
			s.executeQuery(cmd);	
		} finally {
			s.close();
		}
	}
	
  public static String createLink(String ctxUser, int mlid, int msgid)
  {
	  return "mail.jsp?user="+ctxUser+"&mlid="+mlid+"&msgid="+msgid;
  }

  public static String createLink(String ctxUser, int mlid, int msgid, int attid)
  {
	  return "mailattach.jsp?user="+ctxUser+"&mlid="+mlid+"&msgid="+msgid+"&attach="+ attid;
  }
  /**
   * Deletes a file, or a directory after its entries, and returns "SUCCESS", "FILE_NOT_FOUND" when
   * the final delete fails, or an exception's message. Results of the nested calls are ignored.
   */
  public static String deleteFilesCascade(String path) 
  {
	  File f = new File(path);
	  String filesList[] = {""};
	  String retStr = "SUCCESS";
	  boolean isSuccess = false;
	  try {
		  if(f.isFile()) {
			  isSuccess = f.delete();
		  }
		  else {
			  // A missing path is not a file and lists null, so it ends as "FILE_NOT_FOUND".
			  filesList = f.list();
			  if(filesList != null) {
				  for(int file_index = 0; file_index < filesList.length; file_index++) {
					  String parentPath = f.getPath();
					  // For "/tmp/a" with entry "b" the nested call gets "/tmp/a/b"; paths
					  // starting with a backslash are joined with a backslash instead.
					  if(parentPath.startsWith("\\"))
						  deleteFilesCascade(parentPath + "\\" + filesList[file_index]);
					  else
						  deleteFilesCascade(parentPath + "/" + filesList[file_index]);
				  }
			  }
			  isSuccess = f.delete();
		  }
		  if(!isSuccess)
			  retStr = "FILE_NOT_FOUND";
	  }
	  catch(Exception e) {
		  retStr = e.getMessage();
	  }
	  return retStr;
  } 
	
	protected void finalize() 
	{
		try 
		{
			close();
		}
		catch(SQLException e)
		{}
	}
	/**
	 * If the exception text contains "<pre>", returns what follows it (pos + 5 skips the five tag
	 * characters); otherwise returns the full stack trace.
	 */
	public static String formatException( Exception e ) 
	{
		if(e == null) return "null";
		String ret = e.toString();
		int pos = ret.indexOf( "<pre>" );
		return (pos == -1) ? getStackTrace(e) : ret.substring( pos + 5 );
	}
	public Connection getConnection()
	{
		return m_jdbc;
	}
  
  public static String getStackTrace(Exception e)
  {
    if(e == null) return "null";
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    e.printStackTrace(pw);
    pw.flush();
    return sw.toString();
  }
	
}
