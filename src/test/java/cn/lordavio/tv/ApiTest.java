/*
 * Tests the Api client in two parts. The media fallback uses a subclass whose primary read always
 * throws and whose preview writes a temporary file. This shows which failures switch to the
 * preview, how that result is cached until mediaFresh, and which failures are rethrown. Pairing
 * with the companion service is tested against a local HTTP server that checks the Authorization
 * header, so each refusal can be matched to its readable message.
 */
package cn.lordavio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** A standalone Api whose primary read fails with the given error and whose preview is a file. */
    private static final class Standalone extends Api {
        /**
         * The temporary folder passed to the Api constructor, reused so preview files are created
         * beside Api's own data.
         */
        final File dir;
        /**
         * Each primary call throws this, which lets one subclass test both the errors that fall
         * back and the errors that are refused.
         */
        final IOException primaryFailure;
        /**
         * Counts preview downloads, so the test can tell a cached result from a new fetch.
         */
        int previewCalls;

        Standalone(File dir, IOException primaryFailure) throws IOException {
            super(new PlayerRequestProfile(RuntimeEnvironment.getApplication()), dir);
            this.dir = dir;
            this.primaryFailure = primaryFailure;
        }

        /**
         * Appending the episode to the 18-digit prefix gives a 19-digit id, so episode 3 yields
         * 7000000000000000003, which primaryVideoId is checked against.
         */
        @Override String videoId(String seriesId, int episode) { return "700000000000000000" + episode; }
        @Override File primary(String videoId, int maxHeight) throws Exception {
            throw primaryFailure;
        }
        @Override File preview(String seriesId, String videoId) throws Exception {
            previewCalls++;
            return File.createTempFile("preview", ".mp4", dir);
        }
    }

    @Test
    public void qEncodesOneQueryValue() {
        // The space becomes +, and &, = and / are percent-escaped, so the text can sit safely as a
        // single query value.
        assertEquals("%E7%94%9C%E5%AE%A0+a%26b%3Dc%2F", Api.q("甜宠 a&b=c/"));
    }

    @Test
    public void budgetOrNetworkFailureFallsBackToThePreviewAndIsKeptUntilFresh() throws Exception {
        File dir = folder.getRoot();
        Standalone api = new Standalone(dir, new IOException("No supported media track within budget"));
        Api.Source source = api.media("1234567890", 3, 720);
        assertTrue(source.local);
        assertEquals("7000000000000000003", source.primaryVideoId);
        assertEquals(Api.PREVIEW_NOTE, source.qualityNote);
        // The second media call for the same series, episode and height returns the same file, and
        // previewCalls stays at 1.
        assertEquals(source.location, api.media("1234567890", 3, 720).location);
        assertEquals(1, api.previewCalls);
        // mediaFresh skips the kept result and downloads the preview again, so the count rises to
        // 2.
        api.mediaFresh("1234567890", 3, 720);
        assertEquals(2, api.previewCalls);

        // A socket timeout counts as a network failure and also falls back to the preview.
        assertEquals(Api.PREVIEW_NOTE, new Standalone(dir, new java.net.SocketTimeoutException())
                .media("1234567890", 1, 720).qualityNote);
        // Any other primary error, such as this one, is rethrown unchanged and never reaches
        // preview.
        Standalone refused = new Standalone(dir, new IOException("Player model missing"));
        try {
            refused.media("1234567890", 1, 720);
            fail();
        } catch (IOException expected) {
            assertEquals("Player model missing", expected.getMessage());
        }
        assertEquals(0, refused.previewCalls);
    }

    @Test
    public void companionRefusalsAreReadable() throws Exception {
        try {
            // Only an http base is accepted, so an ftp address fails in the constructor before any
            // request is sent.
            new Api("ftp://192.168.1.5", "1234");
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("地址"));
        }
        // Pairing code 1234 answers with a page that is not the bridge; any other code is refused.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 above lets the system choose a free port. This handler answers 200 with an HTML
        // page only for the exact header Bearer 1234, and returns 401 for anything else.
        server.createContext("/", exchange -> {
            boolean paired = "Bearer 1234".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = (paired ? "<html></html>" : "{\"error\":\"pairing code rejected\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(paired ? 200 : 401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The trailing slash is dropped from base, and the padded code is trimmed so that it
            // sends Bearer 1234.
            Api paired = new Api(base + "/", " 1234 ");
            assertEquals(base, paired.base);
            try {
                // The server accepts the code but returns HTML, so json refuses the answer with a
                // message about the companion service.
                paired.json("/health");
                fail();
            } catch (IOException expected) {
                assertTrue(expected.getMessage().contains("伴随服务"));
            }
            try {
                // A wrong code gets 401, which json reports with a message about the pairing code.
                new Api(base, "9999").json("/health");
                fail();
            } catch (IOException expected) {
                assertTrue(expected.getMessage().contains("配对码"));
            }
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
