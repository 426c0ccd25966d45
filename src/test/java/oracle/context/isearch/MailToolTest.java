/*
 * Tests MailTool against the database reached through OracleDriver, and its static helpers.
 * connect opens a connection as the given user and leaves @WK_INSTANCE holding that user's
 * instance from WK$INST_LIST. It raises an SQLException when the user has none. The other tests
 * cover link building, recursive deletion and exception formatting.
 */
package oracle.context.isearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.driver.OracleDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MailToolTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void connectSelectsTheUsersInstance() throws Exception
    {
        MailTool tool = new MailTool();
        tool.connect("WK_TEST");
        Connection conn = tool.getConnection();
        // SUBSTRING_INDEX drops the host part that USER() appends after @.
        ResultSet rs = conn.createStatement().executeQuery("SELECT SUBSTRING_INDEX(USER(), '@', 1), @WK_INSTANCE");
        assertTrue(rs.next());
        assertEquals("WK_TEST", rs.getString(1));
        assertEquals("WK_TEST_INSTANCE", rs.getString(2));
        tool.close();
        assertTrue(conn.isClosed());
        // A second close on a closed tool must not throw.
        tool.close();
    }

    @Test
    public void connectRaisesWhenTheUserHasNoInstance() throws Exception
    {
        Connection admin = new OracleDriver().defaultConnection();
        // Removing the instance row makes connect's lookup find nothing. The finally block puts
        // the row back for the other tests.
        admin.createStatement().execute("DELETE FROM WK$INST_LIST WHERE INST_NAME = 'WK_TEST_INSTANCE'");
        try {
            new MailTool().connect("WK_TEST");
            fail("connected without an instance");
        } catch (SQLException e) {
            // The missing instance surfaces as error code 20000 with a no-data message.
            assertEquals(20000, e.getErrorCode());
            assertTrue(e.getMessage(), e.getMessage().contains("No data - zero rows fetched"));
        } finally {
            admin.createStatement().execute(
                "INSERT INTO WK$INST_LIST (INST_NAME, INST_SCHEMA) VALUES ('WK_TEST_INSTANCE', 'WK_TEST')");
        }
    }

    @Test
    public void createLinkPointsAtTheMailPages()
    {
        assertEquals("mail.jsp?user=WK_TEST&mlid=3&msgid=7", MailTool.createLink("WK_TEST", 3, 7));
        // The attachment link adds the attach index to the same user, list and message parameters.
        assertEquals("mailattach.jsp?user=WK_TEST&mlid=3&msgid=7&attach=2", MailTool.createLink("WK_TEST", 3, 7, 2));
    }

    @Test
    public void deleteFilesCascadeRemovesATree() throws Exception
    {
        // Builds top/inner/deepest with a file in each of the two lowest folders, so deletion must
        // empty folders before removing them.
        File top = tmp.newFolder("top", "inner", "deepest");
        new File(top, "a.html").createNewFile();
        new File(top.getParentFile(), "b.html").createNewFile();
        File root = new File(tmp.getRoot(), "top");
        assertEquals("SUCCESS", MailTool.deleteFilesCascade(root.getPath()));
        assertFalse(root.exists());
        // A second call on the removed path reports FILE_NOT_FOUND instead of throwing.
        assertEquals("FILE_NOT_FOUND", MailTool.deleteFilesCascade(root.getPath()));
    }

    @Test
    public void formatExceptionShowsTheTextAfterPreOrTheStackTrace()
    {
        // When the message holds <pre>, only the text after it is returned, closing tag included.
        // Otherwise the result is the full stack trace, and null gives the text null.
        assertEquals("detail</pre>", MailTool.formatException(new Exception("page <pre>detail</pre>")));
        Exception plain = new Exception("plain");
        String trace = MailTool.formatException(plain);
        assertEquals(MailTool.getStackTrace(plain), trace);
        assertTrue(trace, trace.startsWith("java.lang.Exception: plain") && trace.contains("\tat oracle.context"));
        assertEquals("null", MailTool.formatException(null));
    }
}
