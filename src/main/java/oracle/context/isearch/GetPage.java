package oracle.context.isearch;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.driver.OracleDriver;
import oracle.jdbc.driver.OracleResultSet;
import oracle.jdbc.driver.OracleResultSetMetaData;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

public class GetPage
{
    private static String state = null;

    private static final int PLAINTEXT = 0;                 //represents the three types of formats
    private static final int HTML = 1;
    private static final int BINARY = 2;

    private static OracleDriver oraDriver = null;           // oracle driver

    private static String audsid = null;                    // user session id
    private static String exe = null;
    private static String dir = null;
    private static String charSet = "8859_1";		        // character set
    private static int statusCode=0;   

    /* writes a single character into an HTML page */
    private static void appendHtml(StringBuffer sb, char c) {
        if (c == '<') {
            sb.append("&lt;");
        } else if (c == '>') {
            sb.append("&gt;");
        } else if (c == '"') {
            sb.append("&quot;");
        } else if (c == '&') {
            sb.append("&amp;");
        } else {
            sb.append(c);
        }
    }

    /* writes every character from a Reader into and HTML page */
    private static void appendHtml(StringBuffer sb, Reader in) throws IOException {
        int c = in.read();
        int pos = 0;
        char old = (char) 0;
        while (c >= 0) {
            switch ((char) c) {
                case '\n':
                    if (old != '\r') {
                        sb.append("<br>\n");
                        pos = 0;
                    }
                    break;
                case '\r':
                    sb.append("<br>\n");
                    pos = 0;
                    break;
                case ' ':
                    if (old == ' ') {
                        sb.append("&nbsp;");
                        pos++;
                    }
                    break;
                case '\t':
                    if (old == ' ') {
                        sb.append("&nbsp;");
                        pos++;
                    }
                    int nSpaces = 7 - (pos % 8);
                    for (int i = 0; i < nSpaces; i++) {
                        sb.append("&nbsp;");
                        pos++;
                    }
                    c = ' ';
                    break;
                default:
                    if (old == ' ') {
                        sb.append(' ');
                        pos++;
                    }
                    appendHtml(sb, (char) c);
                    pos++;
                    break;
            }
            old = (char) c;
            c = in.read();
        }
    }

    /* writes the characters of a String into an HTML page */
    private static void appendHtml(StringBuffer sb, String str) {
        int pos = 0;
        char old = '\n';
        int len = str.length();
        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);
            switch (c) {
                case '\n':
                    if (old != '\r') {
                        sb.append("<br>\n");
                        pos = 0;
                    }
                    break;
                case '\r':
                    sb.append("<br>\n");
                    pos = 0;
                    break;
                case ' ':
                    if (old == ' ') {
                        sb.append("&nbsp;");
                        pos++;
                    } else if (old == '\n' || old == '\r') {
                        // a space at the start of a line is kept as &nbsp;
                        sb.append("&nbsp;");
                        pos++;
                        c = 0;
                    }
                    break;
                case '\t':
                    if (old == ' ') {
                        sb.append("&nbsp;");
                        pos++;
                    }
                    int nSpaces = 7 - (pos % 8);
                    for (int j = 0; j < nSpaces; j++) {
                        sb.append("&nbsp;");
                        pos++;
                    }
                    c = ' ';
                    break;
                default:
                    if (old == ' ') {
                        sb.append(' ');
                        pos++;
                    }
                    appendHtml(sb, c);
                    pos++;
                    break;
            }
            old = c;
        }
    }

    /* writes every character from a Reader into an HTML document's attributes */
    private static void appendHtmlAttr(StringBuffer sb, Reader in) throws IOException {
        int c = in.read();
        while (c >= 0) {
            switch ((char) c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                default:
                    sb.append((char) c);
                    break;
            }
            c = in.read();
        }
    }

    /* writes each character of a String into an HTML document's attributes */
    private static void appendHtmlAttr(StringBuffer sb, String str) {
        int len = str.length();
        for (int i = 0; i < len; i++) {
                    appendHtml(sb, str.charAt(i));
        }
    }

    /* checks that a schema name is a plain or quoted Oracle identifier */
    private static String schemaName(String name) throws SQLException {
        int len = (name == null) ? 0 : name.length();
        boolean ok = len > 0;
        if (ok && name.charAt(0) == '"') {
            ok = len > 2 && name.indexOf('"', 1) == len - 1
                 && name.indexOf('\u0000') < 0;
        } else if (ok) {
            ok = Character.isLetter(name.charAt(0));
            for (int i = 1; ok && i < len; i++) {
                char c = name.charAt(i);
                ok = Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
            }
        }
        if (!ok) {
            throw new SQLException("invalid schema name: " + name);
        }
        return name;
    }

    private static Connection connect() throws IsearchException,SQLException {

        if (oraDriver == null) {
            try {
                oraDriver = new OracleDriver();
            } catch (Exception e) {
                statusCode = 500;
                throw new IsearchException("GetPage","new OracleDriver()",e.toString());
            }
        }

        Connection conn;
        try {
            conn = oraDriver.defaultConnection();
        } catch (SQLException sqle) {
            statusCode = 500;
            throw new IsearchException("GetPage","Connection",sqle.toString());
        }
        if (audsid == null) {
            String get_audsid = "{? = call userenv('sessionid')}";
            CallableStatement cs_audsid = conn.prepareCall(get_audsid);
            try {
                cs_audsid.registerOutParameter(1,java.sql.Types.VARCHAR);
                cs_audsid.executeUpdate();
                audsid = cs_audsid.getString(1);
            } finally {
                cs_audsid.close();
            }
        }
        return conn;
    }

    /* call the copy function in the cartridge */
    private static void copyLobToLocal(Connection conn, String cart, String type,
                                       String key)
                                       throws SQLException
    {
        PreparedStatement pstmt = null;
        PreparedStatement pstmt2 = null;
        ResultSet rs = null;
        String auth_type = null;

        String get_auth_type_insert = "select decode(bitand(sys.procedure$.options, 16),16,'I',0,'D') from sys.procedure$,all_objects where sys.procedure$.obj# = all_objects.object_id " +
                                      "  and owner = ? " +
                                      "  and object_name = ? " +
                                      "  and object_type = 'PROCEDURE' " +
                                      "  and status = 'VALID'";

        state = "check auth type of insert proc";
        pstmt = conn.prepareStatement(get_auth_type_insert);
        pstmt.setString(1,cart);
        pstmt.setString(2,"WK$TDS" + type + "CPY");
        rs = pstmt.executeQuery();
        if (rs.next()) {
          auth_type = rs.getString(1);
        }
        rs.close();
        pstmt.close();

        if ((auth_type != null) && (auth_type.compareTo("D") == 0)) {
            pstmt2 = conn.prepareStatement("begin " +
                                           schemaName(cart) + ".WK$TDS" + type +
                                           "CPY(?); END;");
            pstmt2.setString(1,key);
            pstmt2.executeUpdate();
            pstmt2.close();
        }
    }

    /* delete the lob from a local table */
    private static void deleteLocalLob(Connection conn,String cart,String type)
                                       throws SQLException
    {
        PreparedStatement pstmt = null;

        String deletestring = "delete from " + schemaName(cart) + ".wk$tds" + type + "tmp";
        state = "delete from temp table: " + deletestring;
        pstmt = conn.prepareStatement(deletestring);
        pstmt.executeUpdate();
        pstmt.close();
    }

    /* Determine the appropriate TDS decoder based on the first character
       of the TDS identifier. */
    private static String getTDSDecoder(String key)
    {
        String decoder = null;
        char type = key.charAt(0);
        if (type == 'T') {
            decoder = "wk_util.tds_decode_t";
        } else if (type == 'D') {
            decoder = "wk_util.tds_decode_d";
        } else {
            decoder = "wk_util.tds_decode_n";
        }
        return decoder;
    }

    /* Guess the mime type of a file */	
    private static String guessMimeType(String fname) {
        String mimetype = null;
        if ((fname.endsWith(".htm")) || (fname.endsWith(".html"))) {
            mimetype = "text/html";
        } else if ((fname.endsWith(".txt")) || (fname.endsWith(".log")) ||
            (fname.endsWith(".sql")) || (fname.endsWith(".lst")) ||
            (fname.endsWith(".ora"))) {
            mimetype = "text/plain";
        } else if (fname.endsWith(".pdf")) {
            mimetype = "application/pdf";
        } else if (fname.endsWith(".doc")) {
            mimetype = "application/msword";
        } else if ((fname.endsWith(".ppt")) || (fname.endsWith(".pot"))) {
            mimetype = "application/vnd.ms-powerpoint";
        } else if ((fname.endsWith(".xls")) || (fname.endsWith(".xlc"))) {
            mimetype = "application/vnd.ms-excel";
        } else if ((fname.endsWith(".123")) || (fname.endsWith("wks")) ||
            (fname.endsWith(".wk1")) || (fname.endsWith(".wk3")) ||
            (fname.endsWith(".wk4")) || (fname.endsWith(".wg2")) ||
            (fname.endsWith(".wt4")) || (fname.endsWith(".lwks"))) {
            mimetype = "application/x-lotus123";
        } else if ((fname.endsWith(".wpd")) || (fname.endsWith(".wp6"))) {
            mimetype = "application/wordperfect5.1";
        } else if (fname.endsWith(".rtf")) {
            mimetype = "application/rtf";
        } else if (fname.endsWith(".dx")) {
            mimetype = "application/dec-dx";
        } else if ((fname.endsWith(".rft")) || (fname.endsWith(".fft"))) {
            mimetype = "application/dca-rft";
        } else if (fname.endsWith(".mdb")) {
            mimetype = "application/x-msaccess";
        } else if (fname.endsWith(".sam")) {
            mimetype = "application/x-ami";
        } else if (fname.endsWith(".obd")) {
            mimetype = "application/x-msbinder";
        } else if (fname.endsWith(".dbf")) {
            mimetype = "application/x-dbase";
        } else if (fname.endsWith(".wpf")) {
            mimetype = "application/x-enable-wp";
        } else if (fname.endsWith(".ssf")) {
            mimetype = "application/x-enable-spreadsheet";
        } else if ((fname.endsWith(".pre")) || (fname.endsWith(".prz"))) {
            mimetype = "application/vnd.lotus-freelance";
        } else if (fname.endsWith(".fw3")) {
            mimetype = "application/x-framework";
        } else if (fname.endsWith(".mod")) {
            mimetype = "application/x-multiplan";
        } else if (fname.endsWith(".wri")) {
            mimetype = "application/x-mswrite";
        } else if (fname.endsWith(".db")) {
            mimetype = "application/x-paradox";
        } else if ((fname.endsWith(".wb1")) || (fname.endsWith(".wb2")) ||
                    (fname.endsWith(".wb3"))) {
            mimetype = "application/x-quattro-win";
        } else if ((fname.endsWith(".wq1")) || (fname.endsWith(".wq2"))) {
            mimetype = "application/x-quattro-dos";
        } else if (fname.endsWith(".cal")) {
            mimetype = "application/x-supercalc5";
        } else if (fname.endsWith(".wdb")) {
            mimetype = "application/x-msworks-db";
        } else if (fname.endsWith(".wps")) {
            mimetype = "application/x-msworks-wp";
        } else {
            mimetype = "application/octet-stream";
        }
        return mimetype;
    }

    /* Returns an exception to signal an internal error. */
    private static Exception internalError(String iperr, String name, String aux1, String aux2)
    {
        String errmsg = LaunchProcess.getMessage(IsearchException.INTERNAL_ERR, "GetPage", iperr, name,
                                                 aux1, aux2);
        return new Exception(errmsg);
    }


    /* Helper function for read() writes an attribute given a key */
    private static void processAttribute(StringBuffer sb, String key, String value)
    {
      if (value != null) {
        sb.append("<TR><TD ALIGN=\"RIGHT\"><B>");
        appendHtmlAttr(sb, key);
        sb.append("</B></TD><TD>");
        appendHtmlAttr(sb, value);
        sb.append("</TR>\n");
      }
    }

    /* helper function for read(). writes a binary stream */
    private static void processBinary(BLOB b, InputStream in)
            throws IsearchException{
        statusCode = -1;
        try {
            byte[] buffer = new byte[b.getBufferSize()];
            OutputStream out = b.getBinaryOutputStream();
            int len = in.read(buffer);
            while (len != -1) {
                out.write(buffer, 0, len);
                len = in.read(buffer);
            }
            in.close();
            out.close();
            return;
        } catch (SQLException e) {
            statusCode = 500;
            throw new IsearchException("processBinary","getBinaryOutputStream",e.toString());
        } catch (IOException e2) {
            statusCode = 500;
            throw new IsearchException("processBinary","copying data to blob",e2.toString());
        }
    }

    /* helper function for read(). writes html from stream */
    private static void processHtml(StringBuffer sb, Reader in)
            throws IOException {
        int c = -1;
        while ((c = in.read()) != -1) {
            sb.append((char) c);
        }
    }

    /* helper function for read(). writes HTML from a String */
    private static void processHtml(StringBuffer sb, String str) {
        sb.append(str);
    }

    /* helper function for read(). writes text from stream */
    private static void processText(StringBuffer sb, Reader in)
            throws IOException {
        sb.append("<HTML>\n<BODY bgcolor=\"#FFFFFF\">\n<TT>\n");
        appendHtml(sb, in);
        sb.append("\n</TT>\n</BODY>\n</HTML>\n");
    }

    /* helper function for read(). writes text from string */
    private static void processText(StringBuffer sb, String str) {
        sb.append("<HTML>\n<BODY bgcolor=\"#FFFFFF\">\n<TT>\n");
        appendHtml(sb, str);
        sb.append("\n</TT>\n</BODY>\n</HTML>\n");
    }

    /*
     * Reads a document with given attributes from a ISearch Index.
     * @param htmlref reference towards the document
     * @param binaryref reference towards the binary.
     * @param prefix oracle schema where the tds resides
     * @param indexID id of the Index where the document resideds
     * @param  k1,k2,k3,k4,k5,k6,k7,k8 - the TDS key values of the document
     */
    public static String read(CLOB[] htmlref, BLOB[] binaryref, String prefix, int indexID,
                              String k1, String k2, String k3, String k4, String k5,
                              String k6, String k7, String k8)
    {
        return read(htmlref, binaryref, prefix, indexID, k1, k2, k3, k4, k5, k6, k7, k8, true);
    }

         /*
          * Reads a document with given attributes from a ISearch Index.
          * @param htmlref reference towards the document
          * @param binaryref reference towards the binary.
          * @param prefix oracle schema where the tds resides
          * @param indexID id of the Index where the document resideds
          * @param  k1,k2,k3,k4,k5,k6,k7,k8 - the TDS key values of the document
          * @param binary true to leave out the HTML table of attributes
          */
    public static String read(CLOB[] htmlref, BLOB[] binaryref, String prefix, int indexID,
                              String k1, String k2, String k3, String k4, String k5,
                              String k6, String k7, String k8, boolean binary)
    {
        CLOB html = htmlref[0];
        BLOB binary_ = binaryref[0];
        StringBuffer sb = new StringBuffer();
        OracleResultSet rs = null;
        ResultSet attr_rs = null;
        OracleResultSetMetaData rsmd = null;
        Connection conn = null;
        PreparedStatement pstmt = null;
        PreparedStatement pstmt2 = null;
        int format = PLAINTEXT;
        int textColumn = 0;
        InputStream binstream = null;
        Reader charstream = null;
        String errorString = "";
        String rowid = null;
        statusCode = 200;

        try {
            conn = connect(); // connect to database
            synchronized (conn) {
                    String query = "select * from " + schemaName(prefix) + ".wk$tds" +
                                   indexID + " where k1=" + getTDSDecoder(k1) +
                                   "(?) and " + "k2=" + getTDSDecoder(k2) +
                                   "(?) and " + "k3=" + getTDSDecoder(k3) +
                                   "(?) and " + "k4=" + getTDSDecoder(k4) +
                                   "(?) and " + "k5=" + getTDSDecoder(k5) +
                                   "(?) and " + "k6=" + getTDSDecoder(k6) +
                                   "(?) and " + "k7=" + getTDSDecoder(k7) +
                                   "(?) and " + "k8=" + getTDSDecoder(k8) +
                                   "(?)";
                    pstmt = conn.prepareStatement(query);
                    pstmt2 =
                            conn.prepareStatement("select att_name from wk$attribute where att_section=?");
                    try {
                        pstmt.setString(1,k1);
                        pstmt.setString(2,k2);
                        pstmt.setString(3,k3);
                        pstmt.setString(4,k4);
                        pstmt.setString(5,k5);
                        pstmt.setString(6,k6);
                        pstmt.setString(7,k7);
                        pstmt.setString(8,k8);
                        rs = (OracleResultSet) pstmt.executeQuery();
                        rsmd = (OracleResultSetMetaData) rs.getMetaData();
                        try {
                          int numberOfColumns = rsmd.getColumnCount();
                          boolean copy_made = false;
                          if (rs.next()) {
                            if (!binary) {
                              sb.append("<HTML>\n");
                              sb.append("<BODY bgcolor=\"#FFFFFF\">\n");
                              sb.append("<TABLE>\n");
                            }
                            for (int i = 1; i <= numberOfColumns; i++) {
                              String colName = rsmd.getColumnName(i);
                              if ((colName.equals("LANGUAGE")) ||
                                  ((colName.startsWith("K")) &&
                                  ((colName.equals("K1")) ||
                                  (colName.equals("K2")) ||
                                  (colName.equals("K3")) ||
                                  (colName.equals("K4")) ||
                                  (colName.equals("K5")) ||
                                  (colName.equals("K6")) ||
                                  (colName.equals("K7")) ||
                                  (colName.equals("K8"))))) {
                                continue;
                              }
                              if (colName.equals("FORMAT")) {
                                format = rs.getInt(i);
                              }
                              if (colName.equals("TEXT")) {
                                textColumn = i;
                                continue;
                              }
                              if (colName.equals("WK$ROWID")) {
                                rowid = rs.getString(i);
                              }
                              if (!binary) {
                                pstmt2.setString(1,colName);
                                attr_rs = pstmt2.executeQuery();
                                if (attr_rs.next()) {
                                  String value = rs.getString(i);
                                  String attrName = attr_rs.getString(1);
                                  attr_rs.close();
                                  if ((value == null) ||
                                      (attrName == null)) {
                                    continue;
                                  }
                                  processAttribute(sb, attrName, value);
                                }
                              }
                            }
                            if (!binary) {
                              sb.append("</TABLE><BR><HR><BR>\n</BODY>\n</HTML>\n");
                            }
                            if (textColumn == 0) {
                              rs.close();
                              pstmt.close();
                              state = "begin copyLob";
                              copyLobToLocal(conn,prefix,Integer.toString(indexID),
                                             rowid);
                              state = "end copyLob";
                              copy_made = true;
                              state = "begin select from temp";
                              pstmt =
                                  conn.prepareStatement("select * from " +
                                                                    schemaName(prefix) +
                                                                    ".wk$tds" +
                                                                    indexID +
                                                                    "tmp");
                              rs = (OracleResultSet) pstmt.executeQuery();
                              rsmd = (OracleResultSetMetaData) rs.getMetaData();
                              state = "end select from temp";
                              if (rs.next()) {
                                textColumn = 1;
                              } else {
                                statusCode = 500;
                                throw new IsearchException("GetPage",
                                                  "read()",
                                                  "no data in temp table");
                              }
                            }
                            switch (rsmd.getColumnType(textColumn)) {
                              case -13: // OracleTypes.BFILE
                              case java.sql.Types.LONGVARBINARY:
                              case java.sql.Types.BLOB: {
                                binstream = rs.getBinaryStream(textColumn);
                                switch (format) {
                                  case PLAINTEXT:
                                    charstream = new InputStreamReader(binstream,charSet);
                                    processText(sb, charstream);
                                    break;
                                  case HTML:
                                    charstream = new InputStreamReader(binstream,charSet);
                                    processHtml(sb, charstream);
                                    break;
                                  case BINARY:
                                    processBinary(binary_, binstream);
                                    break;
                                  default:
                                    statusCode = 501;
                                    throw new IsearchException("GetPage",
                                                      "read()",
                                                      "OracleTypes.BFILE");
                                }
                                break;
                              }	
                              case java.sql.Types.LONGVARCHAR:
                              case java.sql.Types.CLOB:
                                switch (format) {
                                  case PLAINTEXT:
                                    processText(sb, rs.getCharacterStream(textColumn));
                                    break;
                                  case HTML:
                                    processHtml(sb, rs.getCharacterStream(textColumn));
                                    break;
                                  case BINARY:
                                    processBinary(binary_, rs.getBinaryStream(textColumn));
                                    break;
                                  default:
                                    statusCode = 501;
                                    throw new IsearchException("GetPage",
                                                      "read()",
                                                      "OracleTypes.CLOB");
                                }
                                break;
                              case java.sql.Types.VARBINARY:
                              case java.sql.Types.BINARY:
                                binstream =  new ByteArrayInputStream(rs.getBytes(textColumn));
                                switch (format) {
                                  case PLAINTEXT:
                                    charstream = new InputStreamReader(binstream,charSet);
                                    processText(sb, charstream);
                                    break;
                                  case HTML:
                                    charstream = new InputStreamReader(binstream,charSet);
                                    processHtml(sb, charstream);
                                    break;
                                  case BINARY:
                                    processBinary(binary_, binstream);
                                    break;
                                  default:
                                    statusCode = 501;
                                    throw new IsearchException("GetPage",
                                                      "read()",
                                                      "OracleTypes.VARBINARY");
                                }
                                break;
                              case java.sql.Types.CHAR:
                              case java.sql.Types.VARCHAR:
                                switch (format) {
                                  case PLAINTEXT:
                                    processText(sb, rs.getString(textColumn));
                                    break;
                                  case HTML:
                                    processHtml(sb, rs.getString(textColumn));
                                    break;
                                  case BINARY:
                                    processBinary(binary_, rs.getBinaryStream(textColumn));
                                    break;
                                  default:
                                    statusCode = 501;
                                    throw new IsearchException("GetPage",
                                                               "read()",
                                                               "OracleTypes.VARCHAR");
                                  }
                                break;
                              default:
                                statusCode = 501;
                                throw new IsearchException("GetPage", "read()",
                                                  "default case");
                            }
                            if (copy_made) {
                              state = "begin deleteLocalLob";
                              deleteLocalLob(conn, prefix, Integer.toString(indexID));
                              state = "end deleteLocalLob";
                            }
                          } else {
                            statusCode = 404;
                            throw new IsearchException("GetPage", "read()",
                                              "default case");
                          }
                        } catch (SQLException sqle) {
                          statusCode = 500;
                          throw new IsearchException("GetPage","read()",sqle.toString(),"@",state)	;						
                        } finally {
                          if (charstream != null) {
                            charstream.close();
                            charstream = null;							
                          }	
                          if (binstream != null) {
                            binstream.close();
                            binstream = null;
                          }
                          rs.close(); // close resultset							
						}
					} finally {
						pstmt.close(); // close prepared statement		
						pstmt2.close();
					}
			}
		} catch (SQLException sqle) {
			errorString = sqle.toString();
			statusCode = 500;
		} catch (IOException ioe) {
			errorString = ioe.toString();
			statusCode = 500;
		} catch (IsearchException ise) {
			errorString = ise.toString();
		} catch (Exception e) {
			errorString = e.toString() + " : error in generic exception";
			errorString = errorString + "@" + state;
			statusCode = 500;
		}

		if (statusCode == 200) {
			String s;
			try {
				Writer out = html.getCharacterOutputStream();
				out.write(sb.toString());
				out.close();
				s = "length = " + Integer.toString(sb.length());
			} catch (SQLException sqle) {
				s = sqle.toString() + " : error in writing to CLOB";
				statusCode = 500;
			} catch (Exception e) {
				s = e.toString() + " : error in writing to CLOB";
				statusCode = 500;
			}
			s = Integer.toString(statusCode) + " " + s;
			return s;
                } else if (statusCode == -1) {
			return "OK";
		} else {
			return Integer.toString(statusCode) + " error=" + errorString;
		}
	}

	/* Retrieve file from a given URL. */
	public static String readFileURL(String fileurl, BLOB[] binaryref)
	{
		URL url;
		URLConnection con;
		InputStream in;
		String mimetype;
		BLOB binary_ = binaryref[0];
		try {
			url = new URL(fileurl);
		} catch (MalformedURLException e) {
			try {
				StringBuffer sb = new StringBuffer();
				writeStackTrace(sb,e);
               	OutputStream out = binary_.getBinaryOutputStream();
    			out.write((sb.toString()).getBytes());
    			out.close();
				return "ERRORHTML get file exception: " + e.toString();            			
            } catch (Exception e2) {
				return "ERROR get file exception: " + e2.toString();            
			}

		}
		try {
			con = url.openConnection();
			con.connect();
			in = con.getInputStream();
		} catch (IOException ioe) {
			try {
				StringBuffer sb = new StringBuffer();
				writeStackTrace(sb,ioe);
				OutputStream out = binary_.getBinaryOutputStream();
				out.write((sb.toString()).getBytes());
				out.close();
				return "ERRORHTML get file exception: " + ioe.toString();
			} catch (Exception e4) {
				return "ERROR get file exception: " + e4.toString();
			}

		}
		mimetype = con.getContentType();
		if (mimetype == null || mimetype.equals("content/unknown")) {
			mimetype = guessMimeType(fileurl.toLowerCase());
		}
		// a directory listing page sent as application/octet-stream is treated as text/html
		try {
			if (mimetype.compareTo("application/octet-stream") == 0) {
			  int checklen = 26;                                                                                                      
			  int[] check = new int[checklen];                                                                                              
			  // check if this is an html file                                                                                        
			  in.mark(checklen);                                                                                                      
			  for (int ll = 0; ll < checklen; ll++)                                                                                   
				check[ll] = in.read();                                                                                                
			  in.reset();                                                                                                             
			  if ((check[0] == '<') && (check[1] == 't') && (check[2] == 'i') && 
				  (check[3] == 't') && (check[4] == 'l') && (check[5] == 'e') && 
				  (check[6] == '>') && (check[7] == 'D') && (check[8] == 'i') && 
				  (check[9] == 'r') && (check[10] == 'e') && (check[11] == 'c') && 
				  (check[12] == 't') && (check[13] == 'o') && (check[14] == 'r') &&
			  (check[15] == 'y') && (check[16] == ' ') && (check[17] == 'L') && 
			  (check[18] == 'i') && (check[19] == 's') && (check[20] == 't') && 
			  (check[21] == 'i') && (check[22] == 'n') && (check[23] == 'g') && 
			  (check[24] == '<') && (check[25] == '/')) {                                                        
				mimetype = "text/html";                                                                                               
			  }                                                                                                                       
			} 
			int len;
			int max = binary_.getBufferSize();
			byte[] buf = new byte[max];
			OutputStream out = binary_.getBinaryOutputStream();
			len = in.read(buf);
			while (len != -1) {
				out.write(buf, 0, len);
				len = in.read(buf);
			}
			in.close();
			out.close();
			return "OK " + mimetype;
		} catch (Exception e3) {
			try {
				StringBuffer sb = new StringBuffer();
				writeStackTrace(sb,e3);
				OutputStream out = binary_.getBinaryOutputStream();
				out.write((sb.toString()).getBytes());
				out.close();
				return "ERRORHTML get file exception: " + e3.toString();

			} catch (Exception e5) {
				return "ERROR get file exception: " + e5.toString();
			}       
		}
	}

	/* appends the stack trace of an exception to a StringBuffer. */
	private static void writeStackTrace(StringBuffer sb, Exception e)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.flush();
		sb.append(sw.toString());
	}
}
