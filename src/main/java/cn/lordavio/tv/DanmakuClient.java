package cn.lordavio.tv;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads an episode's comments from the public web origin. */
final class DanmakuClient {
    /**
     * Merged and sorted for DanmakuView.setItems. Runs on a worker; any failure, a cancel
     * included, gives an empty list, since comments are never worth an error.
     */
    List<DanmakuRules.Item> load(String seriesId, String videoId, int durationMs) {
        try {
            // GET <origin>/api/danmaku/list?series_id=<id>&video_id=<vid>&duration_ms=<n> answers
            // {"items":[{"id","text","offset_ms"},…]}, only offsets below duration_ms.
            HttpURLConnection http = PublicMediaSource.open("/api/danmaku/list?series_id="
                    + Api.q(seriesId) + "&video_id=" + Api.q(videoId)
                    + "&duration_ms=" + durationMs);
            JSONArray items;
            try {
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return Collections.emptyList();
                try (InputStream input = http.getInputStream()) {
                    items = new JSONObject(new String(PublicMediaSource.read(input, 1024 * 1024),
                            StandardCharsets.UTF_8)).getJSONArray("items");
                }
            } finally {
                http.disconnect();
            }
            List<DanmakuRules.Item> list = new ArrayList<>(items.length());
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) list.add(new DanmakuRules.Item(item.optString("id"),
                        item.optString("text"), item.optInt("offset_ms")));
            }
            return DanmakuRules.mergeAndSort(list, DanmakuRules.MAX_ITEMS);
        } catch (Exception failure) {
            return Collections.emptyList();
        }
    }
}
