/*
 * Checks UpdateRelease against release JSON built by hand in this class. The tests cover numeric
 * version comparison, picking the newest usable release one page at a time, and the saved() to
 * restore() round trip.
 */
package cn.lordavio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class UpdateReleaseTest {
    private static final String HASH =
            "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    /**
     * The version is the text after the tag's last 'v', so "tv-v1.10.0" with suffix "arm64" gives
     * one asset named LordavioTV-1.10.0-standalone-arm64.apk, 1000 bytes, with digest "sha256:"
     * plus HASH.
     */
    private static JSONObject release(String tag, String suffix) throws Exception {
        String version = tag.substring(tag.lastIndexOf('v') + 1);
        return new JSONObject().put("tag_name", tag).put("body", "notes " + tag)
                .put("assets", new JSONArray().put(new JSONObject()
                        .put("name", "LordavioTV-" + version + "-standalone-" + suffix + ".apk")
                        .put("size", 1000).put("digest", "sha256:" + HASH)));
    }

    @Test public void compareIsNumericPerPart() {
        // Parts compare as numbers, so 10 beats 9 even though "1.10" sorts below "1.9" as text.
        assertTrue(UpdateRelease.compare("1.10", "1.9") > 0);
        assertEquals(0, UpdateRelease.compare("1.2", "1.2.0"));
        assertTrue(UpdateRelease.compare("0.9.9", "1.0") < 0);
        try {
            UpdateRelease.compare("1.2-beta", "1.0");
            fail();
        } catch (IllegalArgumentException expected) { }
    }

    @Test public void newestKeepsBestAcrossPagesForThisAbi() throws Exception {
        JSONArray first = new JSONArray()
                .put(release("tv-v2.0.0", "x86"))          // another ABI only
                .put(release("desktop-v5.0.0", "arm64"))   // not a TV tag
                .put(release("tv-v1.10.0", "arm64"));
        // Of the first page, only tv-v1.10.0 qualifies: 2.0.0 has only an x86 asset, and 5.0.0
        // lacks the tv- prefix.
        JSONObject best = UpdateRelease.newest(first, null, "arm64-v8a");
        // A later page keeps the earlier best unless it holds a higher usable release.
        JSONArray second = new JSONArray()
                .put(release("tv-v3.0.0", "arm64").put("prerelease", true))
                .put(release("tv-v1.9.0", "arm64"));
        // On the second page, 3.0.0 is marked prerelease and 1.9.0 is below 1.10.0, so the best
        // from the first page survives.
        best = UpdateRelease.newest(second, best, "arm64-v8a");
        UpdateRelease chosen = UpdateRelease.parse(best, "arm64-v8a");
        assertEquals("1.10.0", chosen.version);
        assertEquals(HASH, chosen.sha256);
        assertEquals(1000, chosen.bytes);
        assertEquals("https://github.com/example-user/lordavio-desktop-releases/releases/download/"
                + "tv-v1.10.0/LordavioTV-1.10.0-standalone-arm64.apk", chosen.downloadUrl());
        try {
            // No release on the first page has an armv7 asset, so picking for armeabi-v7a and
            // parsing the result must throw.
            UpdateRelease.parse(UpdateRelease.newest(first, null, "armeabi-v7a"), "armeabi-v7a");
            fail();
        } catch (Exception expected) { }
    }

    @Test public void restoreReadsWhatSavedWrote() throws Exception {
        UpdateRelease saved = UpdateRelease.parse(
                release("tv-v2.0.1", "armv7").put("body", JSONObject.NULL), "armeabi-v7a");
        UpdateRelease back = UpdateRelease.restore(saved.saved());
        assertEquals("2.0.1", back.version);
        assertEquals("armeabi-v7a", back.abi);
        assertEquals(1000, back.bytes);
        assertEquals(HASH, back.sha256);
        assertEquals("", back.notes);
        try {
            UpdateRelease.restore("");
            fail();
        } catch (Exception expected) { }
    }
}
