package cn.lordavio.tv;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Encodings the QR login requests use: base64 images and the query strings of the passport web
 * calls, which are built the way Python's quote_plus/urlencode build them.
 */
final class AccountCrypto {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private AccountCrypto() {}

    /**
     * Plain base64 or a data: URL. Throws IllegalArgumentException on characters outside the
     * alphabet.
     */
    static byte[] b64Decode(String value) {
        int comma = value.indexOf(',');
        if (value.startsWith("data:") && comma >= 0) value = value.substring(comma + 1);
        // android.util.Base64 because java.util.Base64 needs API 26.
        return Base64.decode(value, Base64.DEFAULT);
    }

    /**
     * UTF-8 percent-encoding with upper-case hex; a space becomes "+" and only A-Z a-z 0-9 _ . ~ -
     * stay as they are. For example "a b/é" gives "a+b%2F%C3%A9".
     */
    static String urlEncodePythonPlus(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            int c = b & 0xFF;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                || c == '_' || c == '.' || c == '~' || c == '-') {
                out.append((char) c);
            } else if (c == ' ') {
                out.append('+');
            } else {
                out.append('%').append(HEX[c >> 4]).append(HEX[c & 0xF]);
            }
        }
        return out.toString();
    }

    /**
     * k=v pairs joined by "&" in sorted key order, keys and values encoded by
     * urlEncodePythonPlus.
     */
    static String encodeSortedQuery(Map<String, String> params) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (out.length() > 0) out.append('&');
            out.append(urlEncodePythonPlus(e.getKey())).append('=')
                .append(urlEncodePythonPlus(e.getValue()));
        }
        return out.toString();
    }
}
