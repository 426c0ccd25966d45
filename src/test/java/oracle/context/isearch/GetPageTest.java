/*
 * Tests GetPage.read and GetPage.readFileURL. read looks up a cache-table row and writes it into a
 * CLOB or BLOB. readFileURL copies a file or HTTP resource into a BLOB and reports its MIME type.
 * createCacheTable builds WK_TEST.wk$tds7 once for the class, with a plain-text, an HTML and a
 * binary row told apart by FORMAT 0, 1 and 2. It also registers TITLE as the attribute shown as
 * Title. The read helper passes the key as T plus the K1 value, and N0 for each of the seven
 * numeric columns, which all hold 0.
 */
package oracle.context.isearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import com.sun.net.httpserver.HttpServer;

import oracle.jdbc.driver.OracleDriver;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GetPageTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final CLOB clob = new CLOB();
    private final BLOB blob = new BLOB();

    @BeforeClass
    public static void createCacheTable() throws Exception
    {
        Connection conn = new OracleDriver().defaultConnection();
        // CREATE OR REPLACE lets the class run again against a table left from an earlier run.
        conn.createStatement().execute("CREATE OR REPLACE TABLE WK_TEST.wk$tds7 (K1 VARCHAR2(100),"
            + " K2 NUMBER, K3 NUMBER, K4 NUMBER, K5 NUMBER, K6 NUMBER, K7 NUMBER, K8 NUMBER,"
            + " LANGUAGE VARCHAR2(10), FORMAT NUMBER, TITLE VARCHAR2(100), TEXT BLOB)");
        PreparedStatement row = conn.prepareStatement(
            "INSERT INTO WK_TEST.wk$tds7 VALUES (?, 0, 0, 0, 0, 0, 0, 0, 'en', ?, ?, ?)");
        // The plain text holds characters that need escaping, a newline, two spaces and a tab.
        // ISO-8859-1 gives exactly one byte per character.
        Object[][] rows = {
            {"plain", 0, "A <b>", "a < b & \"c\"\n  x\ty".getBytes(StandardCharsets.ISO_8859_1)},
            {"html", 1, "Page", "<p>Hi &amp; bye</p>".getBytes(StandardCharsets.ISO_8859_1)},
            {"binary", 2, "Bin", new byte[] {0, (byte) 0xff, 10, 13, 60}}};
        for (Object[] r : rows) {
            for (int i = 0; i < r.length; i++) {
                row.setObject(i + 1, r[i]);
            }
            row.executeUpdate();
        }
        // Deleting first keeps exactly one TITLE row, however often the class runs.
        conn.createStatement().execute("DELETE FROM wk$attribute WHERE att_section = 'TITLE'");
        conn.createStatement().execute("INSERT INTO wk$attribute VALUES ('Title', 'TITLE')");
    }

    private String read(String key, Boolean binary)
    {
        CLOB[] c = {clob};
        BLOB[] b = {blob};
        // A null flag selects the overload without the Boolean. As the tests show, that overload
        // returns HTML unwrapped, while false wraps it in a page with the attribute table.
        return binary == null
            ? GetPage.read(c, b, "WK_TEST", 7, "T" + key, "N0", "N0", "N0", "N0", "N0", "N0", "N0")
            : GetPage.read(c, b, "WK_TEST", 7, "T" + key, "N0", "N0", "N0", "N0", "N0", "N0", "N0", binary);
    }

    @Test
    public void readRendersPlainTextAfterTheAttributeTable()
    {
        String status = read("plain", false);
        String page = clob.toString();
        // Success is reported as 200 followed by the length of the text written into the CLOB.
        assertEquals("200 length = " + page.length(), status);
        assertTrue(page, page.contains(
            "<TR><TD ALIGN=\"RIGHT\"><B>Title</B></TD><TD>A &lt;b&gt;</TR>\n</TABLE>"));
        // The <, & and " characters are escaped and the newline becomes <br>. Of the two spaces,
        // the first becomes &nbsp;, and the tab starts with &nbsp; as well.
        assertTrue(page, page.contains("<TT>\na &lt; b &amp; &quot;c&quot;<br>\n&nbsp; x&nbsp;"));
        // The attribute table must come before the document text.
        assertTrue(page.indexOf("</TABLE>") < page.indexOf("<TT>"));
    }

    @Test
    public void readKeepsHtmlWithAndWithoutTheAttributeTable()
    {
        read("html", false);
        // HTML content is not escaped again, so &amp; stays as written, after the table.
        assertTrue(clob.toString(), clob.toString().matches("(?s)<HTML>.*Page.*</TABLE>.*<p>Hi &amp; bye</p>"));
        // Without the flag, only the 19 characters of the stored HTML are written.
        assertEquals("200 length = 19", read("html", null));
        assertEquals("<p>Hi &amp; bye</p>", clob.toString());
    }

    @Test
    public void readCopiesABinaryRowIntoTheBlob()
    {
        // A binary row returns a bare OK and fills the BLOB instead of the CLOB.
        assertEquals("OK", read("binary", null));
        assertArrayEquals(new byte[] {0, (byte) 0xff, 10, 13, 60}, blob.getBytes());
        // Fails when asked for its output stream, to check that the failure is reported in the
        // status.
        BLOB readOnly = new BLOB() {
            public OutputStream getBinaryOutputStream() throws SQLException {
                throw new SQLException("read only");
            }
        };
        String status = GetPage.read(new CLOB[] {clob}, new BLOB[] {readOnly}, "WK_TEST", 7,
                                     "Tbinary", "N0", "N0", "N0", "N0", "N0", "N0", "N0");
        // The write failure becomes a 500 status that carries the method name and the SQLException
        // text.
        assertEquals("500 error=Internal error: processBinary getBinaryOutputStream "
                     + "java.sql.SQLException: read only null null", status);
    }

    @Test
    public void readReportsMissingRowsAndBadSchemaNames()
    {
        String internal = LaunchProcess.getMessage(50000, "GetPage", "read()", "default case", null, null);
        // An unknown key yields 404 with the text of message 50000, filled as shown.
        assertEquals("404 error=" + internal, read("nosuch", false));
        // A schema name carrying SQL text is rejected with status 500, and nothing is written to
        // the CLOB.
        String status = GetPage.read(new CLOB[] {clob}, new BLOB[] {blob}, "WK_TEST.x where 1=1 --", 7,
                                     "Tplain", "N0", "N0", "N0", "N0", "N0", "N0", "N0");
        assertTrue(status, status.startsWith("500 error=java.sql.SQLException: invalid schema name"));
        assertEquals("", clob.toString());
    }

    @Test
    public void readFileUrlCopiesAFileWithItsMimeType() throws Exception
    {
        File f = tmp.newFile("notes.txt");
        Files.write(f.toPath(), "some notes\n".getBytes());
        // A .txt file is reported as text/plain, and its bytes are copied unchanged.
        assertEquals("OK text/plain", GetPage.readFileURL(f.toURI().toString(), new BLOB[] {blob}));
        assertEquals("some notes\n", new String(blob.getBytes()));
    }

    @Test
    public void readFileUrlGuessesUnknownFileTypes() throws Exception
    {
        File ora = tmp.newFile("init.ORA");
        Files.write(ora.toPath(), "db_name=x".getBytes());
        // The upper-case .ORA extension is still reported as text/plain.
        assertEquals("OK text/plain", GetPage.readFileURL(ora.toURI().toString(), new BLOB[] {blob}));
        File listing = tmp.newFile("listing.unknown");
        Files.write(listing.toPath(), "<title>Directory Listing</title>".getBytes());
        // An unknown extension whose content begins with the directory-listing title is reported
        // as text/html.
        assertEquals("OK text/html", GetPage.readFileURL(listing.toURI().toString(), new BLOB[] {blob}));
        assertEquals("<title>Directory Listing</title>", new String(blob.getBytes()));
        File other = tmp.newFile("other.unknown");
        Files.write(other.toPath(), "<title>Directory Lis".getBytes());
        // A shorter prefix of that title is not recognized, so the fallback type is
        // application/octet-stream.
        assertEquals("OK application/octet-stream",
                     GetPage.readFileURL(other.toURI().toString(), new BLOB[] {blob}));
    }

    @Test
    public void readFileUrlFetchesHttp() throws Exception
    {
        // Port 0 makes the system pick a free port on the loopback address, which is read back
        // below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/doc", exchange -> {
            byte[] body = "%PDF-1.4".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/pdf");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/doc";
            // For HTTP, the type comes from the response's Content-Type header.
            assertEquals("OK application/pdf", GetPage.readFileURL(url, new BLOB[] {blob}));
            assertEquals("%PDF-1.4", new String(blob.getBytes()));
        } finally {
            // The server is stopped in finally so that a failed assertion does not leave it
            // running.
            server.stop(0);
        }
    }

    @Test
    public void readFileUrlWritesTheStackTraceOfABadUrl()
    {
        // An unknown protocol makes the URL constructor throw, which yields an ERRORHTML status.
        String status = GetPage.readFileURL("nosuch://x", new BLOB[] {blob});
        assertEquals("ERRORHTML get file exception: java.net.MalformedURLException: unknown protocol: nosuch",
                     status);
        String trace = new String(blob.getBytes());
        // The BLOB receives the full stack trace, frames included.
        assertTrue(trace, trace.startsWith("java.net.MalformedURLException") && trace.contains("\tat "));
    }
}
