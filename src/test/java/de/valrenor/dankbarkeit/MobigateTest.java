/*
 * Tests the plug-in end to end: before any test, a separate JVM runs stubs/MobigateServer.java
 * with a fresh temp folder, and each test then goes through MobigateExample.exec to the plug-in
 * and that server. The static uploads and server fields are shared by all tests, and they hold the
 * folder the server writes into and the process to stop afterwards. Results are checked by status
 * and message, and uploads by the files they leave in the folder.
 */
package de.valrenor.dankbarkeit;

import static de.valrenor.dankbarkeit.MobigateExample.exec;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The plug-in's jobs, each called as the Cordova host calls it (see {@link MobigateExample}),
 * with the Mobigate stand-in from stubs/ running as a process of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class MobigateTest {

    private static Path uploads;
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        uploads = Files.createTempDirectory("mobigate");
        // The server's output goes to target/mobigate-server.log, so a failed start can be read
        // there.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/MobigateServer.java", uploads.toString())
                .redirectErrorStream(true)
                .redirectOutput(Path.of("target", "mobigate-server.log").toFile())
                .start();
        // The port is polled every 200 ms for up to 60 s, because the process takes time to start
        // listening.
        for (long end = System.currentTimeMillis() + 60_000; ; Thread.sleep(200)) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException e) {
                // This stops the wait early if the process has already exited, instead of waiting
                // out the full 60 s.
                if (!server.isAlive() || System.currentTimeMillis() > end)
                    throw new IllegalStateException("the Mobigate stand-in did not start", e);
            }
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    private static void assertResult(PluginResult.Status status, String message, PluginResult result) {
        // getStatus returns an int, so it is compared with the enum's ordinal.
        assertEquals(status.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    @Test
    public void uploadsArriveByteForByte() throws Exception {
        // Non-ASCII characters show whether the body is sent and stored as the same UTF-8 bytes.
        final String donation = "{\"spender\":\"Jürgen Größe\",\"betrag\":\"5 €\"}";
        final String receipt = "{\"quittung\":\"Ærø\"}";
        assertResult(PluginResult.Status.OK, "OK",
                exec("uploadData", new JSONArray().put(donation).put("donations").toString()));
        // With or without a leading slash, the path is expected to end up as a file directly in
        // the uploads folder.
        assertResult(PluginResult.Status.OK, "OK",
                exec("uploadData", new JSONArray().put(receipt).put("/receipts").toString()));
        assertArrayEquals(donation.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(uploads.resolve("donations")));
        assertArrayEquals(receipt.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(uploads.resolve("receipts")));
    }

    @Test
    public void serverRefusalGoesToErrorCallback() throws Exception {
        // An empty body makes the server answer 400, which has to reach the error callback.
        assertResult(PluginResult.Status.ERROR, "upload failed with error 400",
                exec("uploadData", "[\"\",\"donations\"]"));
    }

    @Test
    public void unknownActionGoesToErrorCallback() throws Exception {
        assertResult(PluginResult.Status.ERROR, "unsupported or unknown action <refund>",
                exec("refund", "[]"));
    }

    @Test
    public void missingArgumentGivesJsonError() throws Exception {
        assertResult(PluginResult.Status.ERROR, "Index 1 out of range [0..1)",
                exec("uploadData", "[\"{}\"]"));
    }

    @Test
    public void everyCallIsLoggedWithLongArgumentsCut() throws Exception {
        // The 81-character argument should be cut to 79 characters plus "...", while the
        // 80-character one and the 7 stay whole.
        exec("refund", new JSONArray().put("x".repeat(81)).put("y".repeat(80)).put(7).toString());
        final String expected = "PLUGIN CALLED: refund(" + "x".repeat(79) + "..., " + "y".repeat(80) + ", 7)";
        assertTrue(ShadowLog.getLogsForTag("Mobigate").stream().anyMatch(log -> log.msg.equals(expected)));
    }
}
