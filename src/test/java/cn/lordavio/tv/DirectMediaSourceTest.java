/*
 * Tests DirectMediaSource.choose, which picks one stream from a JSON list. The pick must be H.264,
 * have a short side within the height ceiling, be accepted by a device capability check and have a
 * positive size within MAX_BYTES. If no stream qualifies, it throws the message Api treats as a
 * cue to use the preview.
 */
package cn.lordavio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DirectMediaSourceTest {
    private static JSONObject stream(String codec, int width, int height, long size) throws Exception {
        return new JSONObject().put("codec_type", codec).put("vwidth", width).put("vheight", height)
                .put("size", size).put("main_url", "https://example.test/" + height + ".mp4");
    }

    @Test
    public void takesTheLargestDecodableH264WithinCeilingAndBudget() throws Exception {
        JSONArray list = new JSONArray()
                .put(stream("h264", 360, 640, 1000))
                .put(stream("h264", 540, 960, 3000))
                .put(stream("h264", 540, 960, 2000))
                .put(stream("h265", 720, 1280, 1000))
                .put(stream("h264", 720, 1280, 4000))
                .put(stream("h264", 1080, 1920, DirectMediaSource.MAX_BYTES + 1));
        // The shorter side meets the ceiling: 720 is allowed for 720, but the device refuses it.
        JSONObject chosen = DirectMediaSource.choose(list, 720,
                (mime, width, height, fps) -> "video/avc".equals(mime) && width < 720);
        assertEquals(540, chosen.getInt("vwidth"));
        assertEquals(2000, chosen.getLong("size"));
        // Lowering the ceiling to 480 leaves only the 360 stream, even though every stream is
        // decodable.
        assertEquals(360, DirectMediaSource.choose(list, 480, (m, w, h, f) -> true).getInt("vwidth"));
    }

    @Test
    public void nothingWithinBudgetGivesTheFallbackMessage() throws Exception {
        JSONArray list = new JSONArray().put(stream("h264", 1080, 1920, DirectMediaSource.MAX_BYTES + 1))
                .put(stream("h265", 360, 640, 1000)).put(stream("h264", 540, 960, 0));
        try {
            // Even with every codec accepted, the h265 stream is refused. The size-0 stream and
            // the oversized stream fail the budget, so choose throws.
            DirectMediaSource.choose(list, 1080, (m, w, h, f) -> true);
            fail();
        } catch (IOException expected) {
            assertEquals("No supported media track within budget", expected.getMessage());
        }
    }
}
