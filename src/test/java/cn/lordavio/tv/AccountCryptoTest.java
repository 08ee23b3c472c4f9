/*
 * Checks three AccountCrypto helpers: plus-style URL encoding, sorted query strings, and base64
 * decoding that tolerates a data URL prefix.
 */
package cn.lordavio.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class AccountCryptoTest {
    @Test
    public void plusEncodingKeepsOnlyUnreservedCharacters() {
        // Space becomes "+", é becomes its two UTF-8 bytes %C3%A9, and ~ _ . - letters and digits
        // pass through unescaped.
        assertEquals("a+b%2F%3D%26%3F%C3%A9~_.-Z9",
            AccountCrypto.urlEncodePythonPlus("a b/=&?é~_.-Z9"));
    }

    @Test
    public void queryIsSortedByKeyAndEncoded() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("ts", "1");
        params.put("next", "https://x.y/");
        params.put("aid", "a b");
        // Inserted as ts, next, aid but emitted as aid, next, ts, with each value plus-encoded.
        assertEquals("aid=a+b&next=https%3A%2F%2Fx.y%2F&ts=1", AccountCrypto.encodeSortedQuery(params));
    }

    @Test
    public void base64AcceptsDataUrlAndRejectsGarbage() {
        byte[] hello = "hello".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(hello, AccountCrypto.b64Decode("aGVsbG8="));
        assertArrayEquals(hello, AccountCrypto.b64Decode("data:image/png;base64,aGVsbG8="));
        // AssertionError is not caught below, so the test fails unless decoding throws
        // IllegalArgumentException.
        try {
            AccountCrypto.b64Decode("not*base64!");
            throw new AssertionError("bad base64 accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
