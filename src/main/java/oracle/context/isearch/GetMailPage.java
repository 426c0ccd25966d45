package oracle.context.isearch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * Helper functions called by the iSearch PL/SQL mail list browser to
 * generate mail list browser pages.
 */
public class GetMailPage
{
   /**
    * Writes an html-safe piece of text into the string buffer.  This is
    * necessary on body text, etc., where arbitrary entries might include
    * html code that we don't want interpreted.
    */
   private static void appendHtml(StringBuffer sb, String text)
   {
      char c;
      for (int i=0; i<text.length(); i++) {
         c = text.charAt(i);
         if (c == '<')
            sb.append("&lt;");
         else if (c == '>')
            sb.append("&gt;");
         else if (c == '&')
            sb.append("&amp;");
         else if (c == '"')
            sb.append("&quot;");
         else if (c == '\'')
            sb.append("&#39;");
         else sb.append(c);
      }
   }

   private static void assertDirectory(File dir) throws IOException { assertFile(dir, true); }
   private static void assertFile     (File f  ) throws IOException { assertFile(f  , false); }

   /**
    * Checks run in a fixed order (exists, right kind, readable), so the message names the first
    * check that fails. In the second test && binds tighter than ||, so each kind is checked only
    * in its own mode.
    */
   private static void assertFile(File f, boolean checkDirectory) throws IOException
   {
      String label = checkDirectory ? "directory " + f : "file " + f;
      if (!f.exists())
         throw new IOException(label + " does not exist");
      if (checkDirectory && !f.isDirectory() || !checkDirectory && !f.isFile())
         throw new IOException(label + " is not a " + (checkDirectory ? "directory" : "file"));
      if (!f.canRead())
         throw new IOException(label + " is not readable");
   }

   /**
    * Creates a filename of the form
    *    <directory>/<mailListId>/<messageId>.html
    * whether or not <directory> has a trailing separator.
    */
   private static String createFilename(String directory, int mailListId, int messageId)
   {
      // Either form gives the same path. For example, "/docs" or "/docs/" with list 3 and message
      // 7 both give "/docs/3/7.html".
      if (directory.endsWith(File.separator))
         return directory + mailListId + File.separator + messageId + ".html";
      return directory + File.separator + mailListId + File.separator + messageId + ".html";
   }

   /**
    * Creates a list of message numbers for this index axis.
    */
   private static Vector createIndex(int messageId, int mailCount)
   {
      // Returns message numbers from 1 to mailCount, with 0 marking a gap that the page shows as
      // "...". Up to 20 messages are all listed.
      int min = 1;
      int max = Math.min(20, mailCount);

      // If there are too many messages, roll this message
      // into the middle of the axis.  Otherwise, show
      // the whole list.
      //
      if (mailCount > 20) {
         // Above 20 messages the window starts 9 before the current message. For example,
         // mailCount 50 and messageId 30 give min 21 and max 40, so the result is 0, 21..40, 0.
         // messageId 5 gives 1..20 followed by 0.
         min = messageId < 10 ? 1 : messageId - 9;
         // A window that starts at 1 keeps the full 20 entries. Near the end it is cut at
         // mailCount: messageId 48 of 50 gives 0, 39..50, with no trailing gap.
         max = min == 1 ? Math.min(20, mailCount) : Math.min(messageId + 10, mailCount);
      }

      Vector v = new Vector();
      // 0 never collides with a real message, because numbering starts at 1.
      if (min != 1) v.addElement(new Integer(0));

      for (int i=min; i<=max; i++) {
         v.addElement(new Integer(i));
      }
      // With mailCount 0 the loop adds nothing and max equals mailCount, so the result is empty.
      if (max != mailCount) v.addElement(new Integer(0));
      return v;
   }

   /**
    * Creates an internal link to another mail message.
    */
   private static String createLink(int mailListId, int messageId)
   {
      // Relative URL to the PL/SQL display procedure. Both ids are ints, so the query string needs
      // no encoding.
      return "wk_qutil.display_email_url?mlid=" + mailListId + "&msgid=" + messageId;
   }

   /**
    * Invoked as an external routine from SQL PL/SQL.
    *
    * @param directory The document root directory where mailing list
    * files are stored.
    *
    * @param mailListId The mailing list whose message we are to display.
    * Mailing lists are assumed to be in a directory labelled
    * <directory>/<mailListId>/, though a negative id is reserved to generate
    * a list of mailing lists.
    *
    * @param messageId The index of the message within the given mailing list.
    * Message files are assumed to be in the directory
    * <directory>/<mailListId>/<messageId>.html
    */
   public static String formatMail(
      String directory, int mailListId, int messageId, CLOB clob)
   {
      try {
         // The whole page is built in memory before the CLOB is opened. A failure while building
         // therefore leaves the CLOB unwritten, and the error page can take its place.
         StringBuffer sb = new StringBuffer();
         // A negative list id asks for the index of all lists; messageId is then ignored.
         if (mailListId < 0)
            writeIndex(sb, directory, mailListId, messageId);
         else
            writeMail(sb, directory, mailListId, messageId);

         Writer out = clob.getCharacterOutputStream();
         out.write(sb.toString());
         out.close();
      } catch (Exception e) {
         try {
            StringBuffer sb = new StringBuffer();
            writeError(sb, directory, mailListId, messageId, e);

            Writer out = clob.getCharacterOutputStream();
            out.write(sb.toString());
            out.close();

            // "ERRORHTML" means the CLOB holds an error page. "ERROR" below means even that could
            // not be written. "OK" means the requested page was written.
            return "ERRORHTML readMail exception: " + e.toString();
         } catch (Exception ee) {
            return "ERROR readMail exception: " + ee.toString();
         }
      }

      return "OK";
   }

   private static int getMailCount(int mailListId) throws SQLException
   {
      // The default connection is the session the calling PL/SQL runs in. It is not closed here.
      Connection conn = DriverManager.getConnection("jdbc:default:connection:");
      Statement stmt = conn.createStatement();
      ResultSet rslt = stmt.executeQuery(""
         + "SELECT LSEQ "
         + "  FROM WK$MAILLIST "
         + " WHERE LID = " + mailListId);
      int mailCount = 0;
      if (rslt.next())
         mailCount = rslt.getInt(1) - 1;
      rslt.close();
      stmt.close();
      return mailCount;
   }

   /**
    * Copies the requested attachment into the given BLOB.
    */
   public static String readAttach(
      String rootdir, int mailListId, int messageId, int attachment, BLOB blob)
   {
      try {
         File f = new File(createFilename(rootdir, mailListId, messageId));
         assertFile(f);
         // The page text collected in the buffer is not used here; only the parsed attachment list
         // is needed.
         Hashtable h = readFile(f, new StringBuffer());
         if (h.get("### attachments ###") == null)
            throw new Exception("This message has no attachments");

         // Callers number attachments from 1, matching the links writeMail emits as i+1. 0 and
         // negative values are rejected below.
         attachment--;      // Convert from "n" attachment to 0-based index.
         Vector attachments = (Vector) h.get("### attachments ###");
         if (attachment < 0 || attachment >= attachments.size())
            throw new Exception("This attachment was not found");
         String[] linkInfo = (String[]) attachments.elementAt(attachment);

         // Column 1 of the link line holds the full path of the stored file; column 3 holds the
         // name returned to the caller.
         File actual = new File(linkInfo[0]);
         assertFile(actual);
         FileInputStream in = new FileInputStream(actual);
         OutputStream out = blob.getBinaryOutputStream();
         // Copies one byte at a time until end of file.
         int b = in.read();
         while (b != -1) {
            out.write(b);
            b = in.read();
         }
         in.close();
         out.close();

         // Return the original filename along with the status.
         return "OK " + linkInfo[2];

      } catch (Exception e) {
         try {
            StringBuffer sb = new StringBuffer();
            writeError(sb, rootdir, mailListId, messageId, e);
            OutputStream out = blob.getBinaryOutputStream();
            // The error page is converted to bytes with the platform default charset.
            out.write(sb.toString().getBytes());
            out.close();
            return "ERRORHTML attachment exception: " + e.toString();
         } catch (Exception ee) {
            return "ERROR attachment exception: " + ee.toString();
         }
      }
   }

   /**
    * Reads the content of the specified mail message.  This method returns
    * a map of all of the headers found.  Headers are a simple map, using
    * the lower-case of the header category to look up the header value
    * (which appears after the ":" in the file).  For instance, "from:"
    * would be "from" in the map, and a map.get("from") would return the
    * value after the ":", trimmed.
    * Result is appended to the given string buffer.
    */
   private static Hashtable readFile(File f, StringBuffer sb) throws IOException
   {
      int i;
      Hashtable hdrs = new Hashtable();
      boolean inHeader = false; boolean outHeader = false;
      String line, trimmed;
      BufferedReader in = new BufferedReader(new FileReader(f));

      // First read up to <body>
      line = in.readLine();
      // Everything up to and including the <body> line is discarded. A file without <body> reaches
      // end of input here and yields an empty map and no text.
      while (line != null) {
         trimmed = line.trim();
         if (trimmed.equalsIgnoreCase("<body>"))
            break;
         line = in.readLine();
      }

      line = in.readLine();
      while (line != null) {
         // Leading blank lines are skipped. The first non-blank line opens the header block and
         // the next blank line closes it for good. Only lines inside that block are parsed as
         // "name: value".
         if (inHeader && line.trim().length() == 0)
            outHeader = true;
         else if (!inHeader && line.trim().length() > 0)
            inHeader = true;

         if (!outHeader) {
            i = line.indexOf(':');
            if (i != -1) {
               // Names are lower-cased, and a later header with the same name replaces an earlier
               // one. The value runs from the first ':' onward, so colons inside it survive.
               hdrs.put(
                  line.substring(0, i).trim().toLowerCase(),
                  line.substring(i+1).trim());
            }
         }
         trimmed = line.trim();
         // Skip the closing tags.
         if (trimmed.equalsIgnoreCase("</body>") || trimmed.equalsIgnoreCase("</html>")) {
            line = in.readLine(); continue;
         }

         // Read in the attachment links
         String s;
         // The begin marker is matched after trimming. The end marker must match the whole
         // untrimmed line, ignoring case. Without an end marker, the rest of the file is read as
         // link lines.
         if (trimmed.equalsIgnoreCase("### Begin Links ###")) {
            Vector attachments = new Vector();
            s = in.readLine();
            while (  (s != null)
                  && !s.equalsIgnoreCase("### End Links ###")) {

               // Parse the three columns (separated by space):
               //  1. full filename
               //  2. display name, url encoded
               //  3. real name original filename
               String[] linkInfo = new String[3];
               // Each link line needs at least three whitespace-separated tokens; fewer make
               // nextToken throw. Extra tokens are ignored.
               StringTokenizer st = new StringTokenizer(s);
               linkInfo[0] = st.nextToken();
               linkInfo[1] = st.nextToken();
               linkInfo[2] = st.nextToken();

               attachments.addElement(linkInfo);
               s = in.readLine();
            }
            // Link lines are not copied into the page text.
            hdrs.put("### attachments ###", attachments);

         // Simply append the line to the output.
         } else {
            // Header lines are copied too, so they also appear in the body text. The text is
            // escaped here, so callers may insert it without further escaping.
            appendHtml(sb, trimEnd(line));
            sb.append('\n');
         }
         line = in.readLine();
      }
      in.close();

      return hdrs;
   }

   /**
    * Invoked as an external routine from SQL PL/SQL.
    *
    * Copies the requested mail message into the given CLOB.
    */
   public static String readMail(
      CLOB clob, String directory, int mailListId, int messageId)
   {
      try {
         File f = new File(createFilename(directory, mailListId, messageId));
         assertFile(f);
         // Copies the file unchanged in 1024-char chunks, decoding it with the default charset; no
         // HTML is added.
         InputStreamReader in = new FileReader(f);
         Writer out = clob.getCharacterOutputStream();
         char[] buf = new char[1024];
         int chars =  in.read(buf, 0, 1024);
         while (chars != -1) {
            out.write(buf, 0, chars);
            chars = in.read(buf, 0, 1024);
         }
         in.close();
         out.close();
      } catch (Exception e) {

         try {
            StringBuffer sb = new StringBuffer();
            // On failure the CLOB gets a plain-text stack trace, not an HTML page.
            writeStackTrace(sb, e);
            Writer out = clob.getCharacterOutputStream();
            out.write(sb.toString());
            out.close();
            return "ERRORHTML readMail exception: " + e.toString();
         } catch (Exception ee) {
            return "ERROR readMail exception: " + ee.toString() + (clob == null);
         }
      }
      return "OK";
   }

   /**
    * Removes any trailing whitespace from a given line of text.
    */
   private static String trimEnd(String s)
   {
      // A line that is all whitespace becomes "". A line with no trailing whitespace is returned
      // as the same instance.
      if (s.length() <= 0) return s;
      int i = s.length()-1;
      while (i >= 0 && Character.isWhitespace(s.charAt(i)))
         i--;             
      if (i == (s.length()-1)) return s;
      return i >= 0 ? s.substring(0, i+1) : "";
   }

   /*@ Writing iSearch Mailing List Code @*/

   /**
    * Writes the text necessary to open the "big black banner"
    * that appears on almost every single page.  Includes
    * a centered header delineating the page title.  On the
    * mail browser page, this also includes a little area for
    * navigating through a long list of mail messages.
    */
   private static void writeBannerBegin(StringBuffer buffer, String title)
   {
      // Opens two nested tables and a center element; writeBannerEnd must follow to close all
      // three.
      buffer.append(
         "<table width='100%' border=0 cellspacing=0 cellpadding=2 bgcolor='black'><tr><td>\n");
      buffer.append(
         "<table width='100%' border=0 cellspacing=1 cellpadding=9 bgcolor='white'><tr><td>\n");
      buffer.append("<center>\n");
      buffer.append("  <h1 class='header'>");
      // The title is inserted as markup, not escaped; the callers here pass fixed text.
      buffer.append(title);
      buffer.append("</h1>\n");
   }

   private static void writeBannerEnd(StringBuffer buffer)
   {
      buffer.append("<p></center>\n");
      buffer.append("</td></tr></table>\n");
      buffer.append("</td></tr></table>\n");
   }

   /**
    * Writes a very bad error page, with something vaguely like a stacktrace.
    */
   private static void writeError(
      StringBuffer buffer, String directory, int mailListId, int messageId, Exception e)
   {
      writeHeader(buffer, "iSearch Mailing List Browser [error]");
      writeBannerBegin(buffer, "iSearch Mailing List Browser: Error");
      writeBannerEnd(buffer);

      // Small blue box...
      buffer.append("<p><center>\n");
      writeTableBegin(buffer, "80%");
         writeTableRowBegin(buffer, "#eeeeee");
            buffer.append("<font class=header><b>Error</b></font>");
         writeTableRowEnd(buffer);
         writeTableRowBegin(buffer, "white");
            buffer.append("<font class=normal>");
            buffer.append("The following error was encountered while trying to ");
            buffer.append("generate your requested page.  We are sorry for any ");
            buffer.append("inconvenience.");
            buffer.append("</font>");
         writeTableRowEnd(buffer);
         writeTableRowBegin(buffer, "#f0f0e0");
           // 9 is the length of "RAWERROR ". The text after it is shown instead of a stack trace.
           if (e.toString().startsWith("RAWERROR ")) {
              buffer.append("<font class=normal>");
              buffer.append(e.toString().substring(9));
              buffer.append("</font>");
           } else {
              StringWriter sw = new StringWriter();
              PrintWriter pw = new PrintWriter(sw);
              e.printStackTrace(pw);
              pw.flush();
              buffer.append("<pre>");
              buffer.append(sw.toString());
              buffer.append("</pre>");
           }
         writeTableRowEnd(buffer);
      writeTableEnd(buffer);

      buffer.append("</center></body></html>\n");
   }

   /** Writes the standard header used for our pages.  This includes
    * the style sheet.  Use of body is left to the caller
    * to help separate content from headers. */
   private static void writeHeader(StringBuffer buffer, String title)
   {
      // Leaves <body> open; the caller must write the closing body and html tags.
      buffer.append("<html>\n");
      buffer.append("<head>\n");
      buffer.append("  <title>");
      buffer.append(title);
      buffer.append("</title>\n");
      buffer.append("  <style type='text/css'>\n");
      buffer.append("    A { font-family: helvetica, arial; }\n");
      buffer.append("    H1.header {\n");
      buffer.append(  "      font-family: helvetica, arial; font-size: 18pt;\n");
      buffer.append(  "      line-height: 18pt;\n");
      buffer.append(  "    }\n");
      buffer.append("    FONT.header {\n");
      buffer.append(  "      font-family: helvetica, arial; font-size: 11pt;\n");
      buffer.append(  "    }\n");
      buffer.append("    FONT.normal {\n");
      buffer.append(  "      font-family: helvetica, arial; font-size: 10pt;\n");
      buffer.append(  "    }\n");
      buffer.append("    FONT.small {\n");
      buffer.append(  "      font-family: helvetica, arial; font-size: 8pt;\n");
      buffer.append(  "    }\n");
      buffer.append("  </style>\n");
      buffer.append("</head>\n");
      buffer.append("<body bgcolor=#bbddff marginwidth=0 marginheight=0 ");
      buffer.append("leftmargin=0 rightmargin=0 topmargin=0>\n");
   }

   /**
    * Lists every mailing list ordered by id.
    */
   private static void writeIndex(
      StringBuffer buffer, String directory, int mailListId, int messageId)
      throws SQLException
   {
      writeHeader(buffer, "iSearch Mailing List Browser [index]");
      writeBannerBegin(buffer, "iSearch Mailing List Browser");
      writeBannerEnd(buffer);

      // Small blue box...
      buffer.append("<p>\n");
      buffer.append("<center>\n");

      writeTableBegin(buffer, "80%");
         writeTableRowBegin(buffer, "#eeeeee");
            buffer.append("<font class='header'><b>");
            buffer.append("Mailing List Index");
            buffer.append("</b></font>");
         writeTableRowEnd(buffer);
         writeTableRowBegin(buffer, "white");
            buffer.append("<center><table width=95% cellpadding=3>");
            Connection conn = DriverManager.getConnection("jdbc:default:connection:");
            Statement stmt = conn.createStatement();
            ResultSet rslt = stmt.executeQuery(""
               + "SELECT LNAME, LDESC, LSEQ, LID "
               + "FROM WK$MAILLIST ORDER BY LID ASC");
            buffer.append("<tr>");
               buffer.append("<td bgcolor=#f0f0e0><font class=normal><b>");
               buffer.append("Name");
               buffer.append("</b></font></td>");
               buffer.append("<td bgcolor=#f0f0e0><font class=normal><b>");
               buffer.append("Description");
               buffer.append("</b></font></td>");
               buffer.append("<td bgcolor=#f0f0e0><font class=normal><b>");
               buffer.append("Messages");
               buffer.append("</b></font></td>");
            buffer.append("</tr>");
            int messages;
            while (rslt.next()) {

               // Can't do the messed up 1-based indexes for the end, since
               // lseq is always 1 off.
               messages = rslt.getInt(3)-1;

               buffer.append("<tr>");
                  buffer.append("<td bgcolor=#f0f0e0><font class=normal>");
                     // Only lists that have messages get a link, and the link opens the newest
                     // message.
                     if (messages > 0) {
                        buffer.append("<a href='");
                        buffer.append(createLink(rslt.getInt(4), rslt.getInt(3)-1));
                        buffer.append("'>");
                     }
                     // valueOf turns a null column into the text "null" rather than failing.
                     appendHtml(buffer, String.valueOf(rslt.getString(1)));
                     if (messages > 0) buffer.append("</a>");
                  buffer.append("</font></td>");
                  buffer.append("<td bgcolor=#f0f0e0><font class=normal>");
                     appendHtml(buffer, String.valueOf(rslt.getString(2)));
                  buffer.append("</font></td>");
                  buffer.append("<td bgcolor=#f0f0e0><font class=normal>");
                     buffer.append(messages);
                  buffer.append("</font></td>");
               buffer.append("</tr>");
            }
            rslt.close();
            stmt.close();
            buffer.append("</table></center>");
         writeTableRowEnd(buffer);
      writeTableEnd(buffer);
      buffer.append("</center>\n");
      buffer.append("</body></html>\n");
   }

   /**
    * Writes the text necessary to display a message contained
    * in a mailing list.  This non-trivial due to formatting
    * issues associated and headers and so-on.
    */
   private static void writeMail(
      StringBuffer buffer, String directory, int mailListId, int messageId)
      throws IOException, SQLException
   {
      File f = new File(createFilename(directory, mailListId, messageId));
      // Checking the file before any output means a missing message throws, and formatMail writes
      // the error page instead.
      assertFile(f);
      int mailCount = getMailCount(mailListId);

      writeHeader(buffer, "iSearch Mailing List Browser");
      writeBannerBegin(buffer, "iSearch Mailing List Browser");
      writeToolbar(buffer, mailListId, messageId, mailCount);
      writeBannerEnd(buffer);

      // Index table at the left...
      //
      buffer.append("<p>\n");
      buffer.append("<center>\n");
      buffer.append("<table width='100%' border=0 cellspacing=5 cellpadding=5>\n");
      buffer.append("<tr><td valign=top align=middle>\n");
         buffer.append("<table width='100%' border=0 cellspacing=0 cellpadding=2 bgcolor='black'><tr><td>\n");
         buffer.append("<table width='100%' border=0 cellspacing=2 cellpadding=5>\n");
         buffer.append("<tr><td bgcolor=#eeeeee align=middle>\n");
            buffer.append("<font class='normal'><b>Message<br>Index</b></font>\n");
         buffer.append("</td></tr><tr><td bgcolor='white'>\n");

         // Message number indices go here.  We show all of any messages
         // less than 20, otherwise show just a reasonable number of them.

         buffer.append("<table width='100%' border=0 cellspacing=0 cellpadding=0>\n");
         buffer.append("<tr><td align=middle><font class='small'>\n");
         buffer.append("<b>" + mailCount + "</b> messages\n");
         buffer.append("</font></td></tr>\n");
         buffer.append("<tr><td align=middle>\n");
         buffer.append("<form action='wk_qutil.display_email_url' method=get>\n");
         buffer.append("<font class='small'>goto message<br></font>\n");
         buffer.append("<input name=mlid  type=hidden value=" + mailListId + ">\n");
         buffer.append("<input name=msgid type=text size=5 maxlength=10>\n");
         buffer.append("</form>\n");
         buffer.append("</td></tr>\n");
         // The current message is shown bold as >n< without a link; 0 entries show as "..."
         // without a link.
         Vector v = createIndex(messageId, mailCount);
         int cur, i;
         String msgNum;
         for (i=0; i<v.size(); i++) {
            cur = ((Integer) v.elementAt(i)).intValue();
            if (cur == messageId) {
               msgNum = "<b>&gt;" + cur + "&lt;</b>";
            } else if (cur == 0) {
               msgNum = "...";
            } else {
               msgNum = String.valueOf(cur);
            }
            buffer.append("<tr><td align=middle>");
               if (cur != 0 && cur != messageId)
                  buffer.append("<a href='" + createLink(mailListId, cur) + "'>");
                  buffer.append("<font class='normal'>" + msgNum + "</font>"); 
               if (cur != 0 && cur != messageId)
                  buffer.append("</a>");
            buffer.append("</td></tr>\n");
         }
         buffer.append("</table>\n");
         buffer.append("</td></tr></table>\n");
         buffer.append("</td></tr></table>\n");
      buffer.append("</td>\n");

      // Message contents at the right...
      //
      buffer.append("<td valign=top align=middle>\n");
         buffer.append("<table width='100%' border=0 cellspacing=0 cellpadding=2 bgcolor='black'><tr><td>\n");
         buffer.append("<table width='100%' border=0 cellspacing=2 cellpadding=9><tr><td bgcolor=#eeeeee>\n");
         buffer.append("<table width='100%' cellpadding=1>\n");

         StringBuffer mailContent = new StringBuffer();
         // Parsing happens after the index column is built. An error here still discards the whole
         // buffer, because formatMail writes the error page instead.
         Hashtable h = readFile(f, mailContent);

         // Write out all valid headers
         String[] hdrs = new String[]{"from", "subject", "date", "to"};
         String val;
         for (i=0; i<hdrs.length; i++) {
            val = (String) h.get(hdrs[i]);
            if (val != null) {
               buffer.append("<tr><td><font class=header><b>");
                  buffer.append(Character.toUpperCase(hdrs[i].charAt(0)));
                  buffer.append(hdrs[i].substring(1));
                  buffer.append(":</b></font>");
               buffer.append("</td><td><font class=header>");
                  appendHtml(buffer, val);
               buffer.append("</font></td><td align=right>\n");
               // Only the "from" row carries the message number, so a message without a From
               // header shows no number.
               if (i != 0)
                  buffer.append("&nbsp;");
               else {
                  buffer.append("<font class=header>");
                  buffer.append("Message #" + messageId);
                  buffer.append("</font>");
               }
               buffer.append("</td></tr>\n");
            }
         }

         // Write out attachment line, if any...
         if (h.get("### attachments ###") != null) {
            String[] linkInfo;
            Vector attachments = (Vector) h.get("### attachments ###");
            buffer.append("<tr>");
              buffer.append("<td>");
                 buffer.append("<font class=header><b>Attachments:</b></font>");
              buffer.append("</td>");
              buffer.append("<td>");
                 buffer.append("<font class=header>");
                 buffer.append("<ul>");
                 for (i=0; i<attachments.size(); i++) {
                    // Assume invalid links are not in this list.
                    buffer.append("<li> <a href='wk_qutil.display_attach?");
                       buffer.append("mlid=" + mailListId + "&msgid=" + messageId);
                       buffer.append("&attach=" + (i+1) + "'>");
                       linkInfo = (String[]) attachments.elementAt(i);
                       appendHtml(buffer, linkInfo[1]);
                    buffer.append("</a>");
                 }
                 buffer.append("</ul>");
                 buffer.append("</font>");
              buffer.append("</td>");
            buffer.append("</tr>");
         }

         //  End the header block, begin the body
         buffer.append("</table></td></tr>\n");

         // Write out the body, using a white background...
         buffer.append("<tr><td bgcolor='white'><pre>\n");
         // readFile has already escaped this text, so it is appended as-is.
         buffer.append(mailContent.toString());
         buffer.append("</pre></td></tr></table>\n");
         buffer.append("</td></tr></table>\n");
      buffer.append("</td></tr></table>\n");

      // End the content box
      buffer.append("</center><p>\n");
      buffer.append("</body>\n");
      buffer.append("</html>\n");
   }


   /**
    * Writes an ugly formatting stack error.
    */
   private static void writeStackTrace(StringBuffer buffer, Exception e)
   {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      pw.flush();
      buffer.append(sw.toString());
   }

   /**
    * Writes a lose table-spec.  Typically this is followed by
    * several writes to <code>writeTableRowBegin</code>, etc.
    */
   private static void writeTableBegin(StringBuffer buffer, String width)
   {
      buffer.append("<table width='" + width + "' border=0 bgcolor=black ");
      buffer.append("cellspacing=0 cellpadding=2><tr><td>");
      buffer.append("<table width='100%' border=0 ");
      buffer.append("cellspacing=2 cellpadding=5>\n");
   }

   private static void writeTableEnd(StringBuffer buffer)
   {
      buffer.append("</table></td></tr></table>\n");
   }

   private static void writeTableRowBegin(StringBuffer buffer, String bgcolor)
   {
      buffer.append("<tr><td bgcolor='" + bgcolor + "'>");
   }

   private static void writeTableRowEnd(StringBuffer buffer)
   {
      buffer.append("</td></tr>");
   }

   /** Writes the toolbar for navigating long lists of mail messages. */
   private static void writeToolbar(
      StringBuffer buffer, int mailListId, int messageId, int mailCount)
   {
      buffer.append("<font class=normal><b>[ ");
      // Previous is offered only above message 1, and Next only while a higher message exists.
      if (messageId > 1) {
         buffer.append("<a href='");
         buffer.append(createLink(mailListId, messageId-1));
         buffer.append("'>Previous Message</a> | ");
      }
      if ((messageId+1) <= mailCount) {
         buffer.append("<a href='");
         buffer.append(createLink(mailListId, messageId+1));
         buffer.append("'>Next Message</a> | ");
      }
      // A negative list id makes formatMail render the list index.
      buffer.append("<a href='wk_qutil.display_email_url?mlid=-1'>");
      buffer.append("List All Mailing Lists</a>");
      buffer.append(" ]</b></font>\n");
   }
}
