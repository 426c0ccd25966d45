/*
 * Tests LaunchProcess: starting the crawler program at stubs/crawler and handing it its
 * configuration, starting it through the activation client on the remote path, scanning crawler
 * output for a 100-byte token, and looking up messages. A successful launch returns null. A failed
 * one returns either the crawler's error output or the message and stack trace.
 */
package oracle.context.isearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LaunchProcessTest
{
    private static final String CRAWLER = new File("stubs/crawler").getAbsolutePath();
    /**
     * The command prefix that launchRemoteCrawler uses to start a JVM over the compiled classes.
     */
    private static final String JAVA = System.getProperty("java.home") + "/bin/java -cp target/classes";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String remote(String cfg, int synchronous)
    {
        return LaunchProcess.launchRemoteCrawler("crawlhost", JAVA, "1", cfg, "none.policy", 50000,
                                                 "64m", "256m", "lib/crawler.jar", CRAWLER, synchronous);
    }

    @Test
    public void launchSucceedsAndHandsOnTheConfiguration() throws Exception
    {
        File recorder = tmp.newFile("recorder");
        File seen = new File(tmp.getRoot(), "seen");
        // The script reads one configuration line, saves a copy to seen, then pipes that line to
        // the real crawler with the same arguments.
        Files.write(recorder.toPath(), ("#!/bin/sh\nIFS= read -r line\nprintf '%s\\n' \"$line\" > " + seen
            + "\nprintf '%s\\n' \"$line\" | " + CRAWLER + " \"$@\"\n").getBytes());
        recorder.setExecutable(true);
        assertNull(LaunchProcess.launch(recorder.getPath(), "1", "-seed http://example.org", 50000));
        // The configuration reaches the program as a single line, with " -@END" appended.
        assertEquals("-seed http://example.org -@END\n", new String(Files.readAllBytes(seen.toPath())));
    }

    @Test
    public void syncLaunchWaitsForTheCrawlerAfterALaunch()
    {
        assertNull(LaunchProcess.launch(CRAWLER, "1", "cfg", 50000));
        assertNull(LaunchProcess.syncLaunch(CRAWLER, "", "cfg", 50000));
        // With an empty configuration the crawler fails, and its error output becomes the result.
        assertEquals("crawler failed: empty configuration\n", LaunchProcess.syncLaunch(CRAWLER, "", "", 50000));
    }

    @Test
    public void launchRemoteCrawlerStartsTheCrawlerThroughTheActivationClient()
    {
        assertNull(remote("cfg -@END", 1));
        assertNull(remote("cfg -@END", 0));
        // With a synchronous launch, the crawler's failure text comes back through the activation
        // client.
        assertEquals("crawler failed: empty configuration\n", remote("", 1));
    }

    @Test
    public void aCrawlerThatCannotStartGivesTheMessageAndTheStackTrace()
    {
        // A program that cannot be started gives message 50000 with its placeholders unfilled, a
        // CRLF, and then the IOException's stack trace.
        String result = LaunchProcess.launch(tmp.getRoot() + "/missing", "", "cfg", 50000);
        assertTrue(result, result.startsWith("Internal error: {0} {1} {2} {3} {4}\r\njava.io.IOException: "
                                             + "Cannot run program"));
        assertTrue(result.contains("\tat oracle.context.isearch.LaunchProcess.launch("));
    }

    /**
     * Builds the token: the bytes 0 through 99, in order.
     */
    private static byte[] token()
    {
        ByteArrayOutputStream token = new ByteArrayOutputStream();
        for (int b = 0; b < 100; b++) {
            token.write(b);
        }
        return token.toByteArray();
    }

    @Test
    public void aLaunchThatEndsLeavesTheReaderOfAnotherLaunchRunning() throws Exception
    {
        // A second reader runs on a pipe in another thread and is still waiting when the first
        // reader finishes.
        PipedOutputStream laterOut = new PipedOutputStream();
        PipedInputStream later = new PipedInputStream(laterOut);
        FutureTask<Boolean> other = new FutureTask<>(
            () -> LaunchProcess.getStreamContentsTimeSensitive(5, later, new StringBuffer()));
        new Thread(other).start();
        // After the token this stream is slow to answer, so its reader stops well after the token
        // is found.
        InputStream slow = new ByteArrayInputStream(token()) {
            // Sleeps two seconds once every byte has been read, so the first reader's return comes
            // well after the token.
            public synchronized int available() {
                if (pos == count) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }
                }
                return super.available();
            }
        };
        assertTrue(LaunchProcess.getStreamContentsTimeSensitive(5, slow, new StringBuffer()));
        // The token is written only after the first reader has returned, so other.get() is true
        // only if that reader kept running.
        laterOut.write(token());
        assertTrue(other.get());
    }

    @Test
    public void theTokenCountsOnlyWhenWhole()
    {
        byte[] whole = token();
        // A partial token: "ab", the first ten token bytes, then "x". It must be kept as ordinary
        // text.
        String broken = "ab" + new String(whole, 0, 10, StandardCharsets.ISO_8859_1) + "x";

        StringBuffer buf = new StringBuffer();
        ByteArrayInputStream in = stream("before", whole, "after");
        // The bytes before the token go into the buffer, and reading stops right after the token,
        // so "after" is still unread.
        assertTrue(LaunchProcess.examineByteArrayInputStream(in, buf));
        assertEquals("before", buf.toString());
        assertEquals("after".length(), in.available());

        buf.setLength(0);
        // The partial token stays in the buffer, and the whole token that follows is still found.
        assertTrue(LaunchProcess.examineByteArrayInputStream(stream(broken, whole, ""), buf));
        assertEquals(broken, buf.toString());

        buf.setLength(0);
        byte[] cut = Arrays.copyOf(whole, 99);
        // With only 99 of the 100 bytes there is no token, so the result is false, and the cut
        // token's bytes are not added to the buffer.
        assertFalse(LaunchProcess.examineByteArrayInputStream(stream(broken, cut, ""), buf));
        assertEquals(broken, buf.toString());
    }

    private static ByteArrayInputStream stream(String before, byte[] token, String after)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ISO-8859-1 turns each character back into one byte, so the partial token's bytes are
        // exactly 0 through 9.
        out.writeBytes(before.getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(token);
        out.writeBytes(after.getBytes());
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Test
    public void messagesAreLookedUpAndFilled()
    {
        // The five arguments fill placeholders {0} through {4}, and fr-FR gives the same text
        // here.
        assertEquals("Internal error: a b c d e", LaunchProcess.getMessage(50000, "a", "b", "c", "d", "e"));
        assertEquals("Internal error: a b c d e", LaunchProcess.getMessage(50000, "a", "b", "c", "d", "e", "fr-FR"));
        // toString gives message 50000 with the unset arguments as null, while getMessage returns
        // only the first argument.
        IsearchException coded = new IsearchException("GetPage", "read()");
        assertEquals("Internal error: GetPage read() null null null", coded.toString());
        assertEquals("GetPage", coded.getMessage());
        assertEquals("Error: 404", new IsearchException(404).toString());
    }
}
