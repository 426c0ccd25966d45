/*
 * Tests the mail pages of GetMailPage against a temporary folder and the WK$MAILLIST table. Each
 * message is stored as <folder>/<list id>/<message number>.html. The @Before method writes two
 * messages under list 9001 and inserts lists 9001 and 9002; the @After method deletes those rows
 * again. Each test calls formatMail, readAttach or readMail with the folder path and one of the
 * LOB fields, then checks the returned status text and what was written into the LOB.
 */
package oracle.context.isearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;

import oracle.jdbc.driver.OracleDriver;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GetMailPageTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit creates a new instance for each test method, so every test starts with empty LOBs.
     */
    private final CLOB clob = new CLOB();
    private final BLOB blob = new BLOB();
    private String dir;
    private String message;

    @Before
    public void makeListsAndMessages() throws Exception
    {
        dir = tmp.getRoot().getPath();
        File attachment = tmp.newFile("stored.bin");
        // Includes a zero byte and 200 cast to a negative byte, so readAttach must copy raw bytes
        // rather than text.
        Files.write(attachment.toPath(), new byte[] {1, 2, 0, (byte) 200});
        // Header lines come first, then a blank line and the body, then one link line between the
        // Begin and End markers. That link line gives the stored path, the display name and the
        // original name, separated by spaces.
        message = "<html>\n<body>\nFrom: Ann <ann@example.org>\nSubject: Fish & chips\n"
            + "Date: Mon, 1 Jan 2024\nTo: dev@example.org\n\nSee <this>.\n### Begin Links ###\n"
            + attachment.getPath() + " notes%20one original.bin\n### End Links ###\n</body>\n</html>\n";
        new File(dir, "9001").mkdir();
        Files.write(new File(dir, "9001/15.html").toPath(), message.getBytes());
        // Message 16 has no link block, so readAttach reports that it has no attachments.
        Files.write(new File(dir, "9001/16.html").toPath(), "<body>\nFrom: Bob\n\nNo links\n".getBytes());
        // Clears rows left by an earlier run before inserting the two lists.
        deleteLists();
        PreparedStatement list = new OracleDriver().defaultConnection().prepareStatement(
            "INSERT INTO WK$MAILLIST (LID, LNAME, LDESC, LSEQ) VALUES (?, ?, ?, ?)");
        // With 31 in the last column, the page reports 30 messages and links the list to message
        // 30. List 9002, with 1, shows 0 messages and gets no link.
        Object[][] rows = {{9001, "Dev <list>", "Developers", 31}, {9002, "Empty", "Nothing yet", 1}};
        for (Object[] r : rows) {
            for (int i = 0; i < r.length; i++) {
                // JDBC parameter indexes start at 1, so column i takes parameter i + 1.
                list.setObject(i + 1, r[i]);
            }
            list.executeUpdate();
        }
    }

    @After
    public void deleteLists() throws Exception
    {
        Connection conn = new OracleDriver().defaultConnection();
        conn.createStatement().execute("DELETE FROM WK$MAILLIST WHERE LID IN (9001, 9002)");
    }

    @Test
    public void formatMailWritesTheMessagePage()
    {
        assertEquals("OK", GetMailPage.formatMail(dir, 9001, 15, clob));
        String page = clob.toString();
        // Header values come out HTML-escaped, and the message number sits beside the From line.
        assertTrue(page, page.contains("<b>From:</b></font></td><td><font class=header>Ann &lt;ann@example.org&gt;"
            + "</font></td><td align=right>\n<font class=header>Message #15</font>"));
        assertTrue(page.contains("<b>Subject:</b></font></td><td><font class=header>Fish &amp; chips<"));
        assertTrue(page.contains("<b>Date:</b>") && page.contains("<b>To:</b>"));
        // Attachments are numbered from 1, and the display name is shown as stored, with %20 left
        // undecoded.
        assertTrue(page.contains("<li> <a href='wk_qutil.display_attach?mlid=9001&msgid=15&attach=1'>notes%20one</a>"));
        assertTrue(page.contains("See &lt;this&gt;."));
        assertTrue(page.contains("msgid=14'>Previous Message</a> | ") && page.contains("msgid=16'>Next Message</a> | "));
        assertTrue(page.contains("<b>30</b> messages"));
        // the axis around message 15 of 30: ..., 6 to 25, ...
        assertTrue(page.contains("<font class='normal'><b>&gt;15&lt;</b></font>"));
        // For message 15 of 30, the page links 6 through 25: nine numbers before the current one
        // and ten after it.
        assertTrue(page.contains("mlid=9001&msgid=6'>") && page.contains("mlid=9001&msgid=25'>"));
        assertFalse(page.contains("msgid=5'>") || page.contains("msgid=26'>"));
        // Three pieces mean exactly two ellipsis markers: one before 6 and one after 25.
        assertEquals(3, page.split("<font class='normal'>\\.\\.\\.</font>").length);
    }

    @Test
    public void formatMailListsAllMailingLists()
    {
        // A list id of -1 asks for the table of all mailing lists instead of one message.
        assertEquals("OK", GetMailPage.formatMail(dir, -1, 0, clob));
        String page = clob.toString();
        assertTrue(page, page.contains("<a href='wk_qutil.display_email_url?mlid=9001&msgid=30'>Dev &lt;list&gt;</a>"));
        assertTrue(page.contains("<font class=normal>Empty</font></td><td bgcolor=#f0f0e0><font class=normal>"
            + "Nothing yet</font></td><td bgcolor=#f0f0e0><font class=normal>0</font>"));
        // A list with 0 messages gets no link, so mlid=9002 must not appear anywhere.
        assertFalse(page.contains("mlid=9002"));
    }

    @Test
    public void formatMailWritesAnErrorPageForAMissingMessage()
    {
        // Message 99 has no file, so the status starts with ERRORHTML and the error page goes into
        // the CLOB.
        String status = GetMailPage.formatMail(dir, 9001, 99, clob);
        assertTrue(status, status.startsWith("ERRORHTML readMail exception: java.io.IOException: file "));
        assertTrue(clob.toString().contains("<pre>java.io.IOException: file ") && clob.toString().contains("99.html does not exist"));
    }

    @Test
    public void readAttachCopiesTheAttachment()
    {
        // On success, the status carries the original file name from the link line.
        assertEquals("OK original.bin", GetMailPage.readAttach(dir, 9001, 15, 1, blob));
        assertArrayEquals(new byte[] {1, 2, 0, (byte) 200}, blob.getBytes());
    }

    @Test
    public void readAttachRejectsMissingAttachments()
    {
        // For message 15, which has one link, index 0 and index 2 are both out of range; message
        // 16 has no link block at all.
        String[][] cases = {{"15", "0", "This attachment was not found"}, {"15", "2", "This attachment was not found"},
                            {"16", "1", "This message has no attachments"}};
        for (String[] c : cases) {
            String status = GetMailPage.readAttach(dir, 9001, Integer.parseInt(c[0]), Integer.parseInt(c[1]), blob);
            assertEquals("ERRORHTML attachment exception: java.lang.Exception: " + c[2], status);
            // The error page is also written into the BLOB, so the caller has something to show.
            assertTrue(new String(blob.getBytes()).contains("<pre>java.lang.Exception: " + c[2]));
        }
    }

    @Test
    public void readMailCopiesTheFileUnchanged()
    {
        assertEquals("OK", GetMailPage.readMail(clob, dir, 9001, 15));
        // readMail copies the file byte for byte, with no formatting.
        assertEquals(message, clob.toString());
        CLOB other = new CLOB();
        // A folder path ending in a separator reaches the same file.
        assertEquals("OK", GetMailPage.readMail(other, dir + File.separator, 9001, 15));
        assertEquals(message, other.toString());
    }
}
