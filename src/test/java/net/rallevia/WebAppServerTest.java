package net.rallevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class WebAppServerTest {
    /**
     * The address and port the server listens on.
     */
    private static final String SERVER = "http://127.0.0.1:32088";

    private final Host host = new Host();

    @After
    public void close() throws Exception {
        host.close();
    }

    /** The status of a request sent as it is written, which HttpURLConnection wouldn't do for "..". */
    private static int status(String method, String path) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 32088)) {
            // A blank line after the request line ends an HTTP/1.0 request with no headers.
            socket.getOutputStream().write((method + " " + path + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            String statusLine = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
            // The second space-separated field of the status line is the code, so a line like
            // "HTTP/1.0 404 Not Found" gives 404.
            return Integer.parseInt(statusLine.split(" ")[1]);
        }
    }

    @Test
    public void getServesTheWebAppWithItsMimeType() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + "/headup.html").openConnection();
        assertEquals(200, connection.getResponseCode());
        // The MIME type comes from the file's extension.
        assertEquals("text/html", connection.getContentType());
        try (InputStream body = connection.getInputStream()) {
            assertArrayEquals(StorageService.loadResource("WebApp/headup.html"), body.readAllBytes());
        }
    }

    @Test
    public void otherMethodsAreForbiddenAndMissingOrClimbingPathsNotFound() throws Exception {
        // Methods other than GET are refused with 403.
        assertEquals(403, status("POST", "/headup.html"));
        assertEquals(404, status("GET", "/missing.html"));
        // A ".." that climbs above the web-app root gives 404.
        assertEquals(404, status("GET", "/../headup.html"));
        // This asset exists one level above WebApp/.
        assertEquals(404, status("GET", "/../Sounds/click.wav"));
        // A ".." that stays inside the root resolves, so /Sounds/../headup.html serves
        // headup.html.
        assertEquals(200, status("GET", "/Sounds/../headup.html"));
    }

    private String awaitDownload(long cookie) throws Exception {
        // The cookie and the ", " after it keep cookie 7 from matching a call for cookie 70.
        String prefix = "finishDownload(" + cookie + ", ";
        host.await(() -> !Host.engineCalls(prefix).isEmpty());
        return Host.engineCalls(prefix).get(0);
    }

    @Test
    public void downloadHandsTheBytesOrNullToTheEngine() throws Exception {
        HttpService.requestDownload(7, SERVER + "/headup.html");
        String page = new String(StorageService.loadResource("WebApp/headup.html"), StandardCharsets.UTF_8);
        assertEquals("finishDownload(7, " + page + ")", awaitDownload(7));

        // A failed connection gives null in place of bytes.
        HttpService.requestDownload(8, "http://127.0.0.1:9/unreachable");
        assertEquals("finishDownload(8, null)", awaitDownload(8));

        // The download's stream is closed by the time the engine has the bytes.
        Path file = Files.writeString(Files.createTempFile("download", ".txt"), "bytes");
        // A file URL is downloaded through the same path as HTTP.
        HttpService.requestDownload(9, file.toUri().toString());
        assertEquals("finishDownload(9, bytes)", awaitDownload(9));
        String path = file.toRealPath().toString();
        // Each entry in /proc/self/fd is an open descriptor of this process; none may still point
        // at the downloaded file.
        for (File descriptor : new File("/proc/self/fd").listFiles())
            assertNotEquals(path, descriptor.getCanonicalPath());
    }
}
