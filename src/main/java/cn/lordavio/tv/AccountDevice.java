package cn.lordavio.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

// Response reading and id checks shared by the account requests.
final class AccountDevice {
    private AccountDevice() {}

    /**
     * Reads the body, gunzipping it when the server sent gzip: the account requests ask for gzip
     * by hand, and HttpURLConnection then leaves the body compressed. The limit counts decoded
     * bytes: a body of max bytes passes, one more byte throws.
     */
    static byte[] readHttpBytes(HttpURLConnection conn, int max) throws IOException {
        InputStream raw = conn.getInputStream();
        try {
            InputStream input = "gzip".equalsIgnoreCase(conn.getContentEncoding())
                ? new GZIPInputStream(raw) : raw;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Throws instead of returning a truncated body, which would parse as broken JSON.
                if (out.size() + count > max) throw new IOException("响应内容过大");
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            raw.close();
        }
    }

    /**
     * A numeric user id of at most 20 digits; "" and signs are refused.
     */
    static boolean validId(String id) {
        return id != null && id.matches("[0-9]{1,20}");
    }
}
