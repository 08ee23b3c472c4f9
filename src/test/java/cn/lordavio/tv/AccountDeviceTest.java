/*
 * Tests the size limit of AccountDevice.readHttpBytes on plain and gzip bodies, using an in-memory
 * HttpURLConnection that never opens a socket.
 */
package cn.lordavio.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class AccountDeviceTest {
    /**
     * Only the body stream and Content-Encoding matter; the URL just satisfies the constructor,
     * and connect and disconnect do nothing.
     */
    private static HttpURLConnection answer(byte[] body, String encoding) throws Exception {
        return new HttpURLConnection(new URL("https://example.invalid/")) {
            @Override public InputStream getInputStream() { return new ByteArrayInputStream(body); }
            @Override public String getContentEncoding() { return encoding; }
            @Override public void disconnect() {}
            @Override public boolean usingProxy() { return false; }
            @Override public void connect() {}
        };
    }

    private static byte[] gzip(byte[] plain) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so the bytes are complete before
        // toByteArray.
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) { zip.write(plain); }
        return out.toByteArray();
    }

    @Test
    public void limitPassesExactSizeAndThrowsOneBytePast() throws Exception {
        byte[] body = new byte[20_000];
        // A limit equal to the body length passes, and one byte less must throw IOException.
        assertEquals(20_000, AccountDevice.readHttpBytes(answer(body, null), 20_000).length);
        try {
            AccountDevice.readHttpBytes(answer(body, null), 19_999);
            throw new AssertionError("body past the limit accepted");
        } catch (IOException expected) {
        }
    }

    @Test
    public void gzipBodyIsDecodedAndLimitCountsDecodedBytes() throws Exception {
        byte[] plain = new byte[50_000];
        byte[] packed = gzip(plain);
        assertArrayEquals(plain, AccountDevice.readHttpBytes(answer(packed, "gzip"), 50_000));
        try {
            // 50,000 zero bytes compress to far fewer bytes, so this limit is above the compressed
            // size yet below the decoded size; a throw proves decoded bytes are counted.
            AccountDevice.readHttpBytes(answer(packed, "gzip"), packed.length + 1000);
            throw new AssertionError("decoded body past the limit accepted");
        } catch (IOException expected) {
        }
    }
}
