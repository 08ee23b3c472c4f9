/*
 * Tests that AiCatalog.parse pulls the series list out of the _ROUTER_DATA script of a category
 * page into JSON items and fills a caller-supplied map with cover URLs keyed by series id. One
 * test parses a mixed list with and without a catalogue mode. The other checks that pages without
 * usable data are refused with an IOException.
 */
package cn.lordavio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AiCatalogTest {
    /**
     * The page lists five series: one complete entry with a padded name, one with the short id
     * 123, one with an empty name, one whose cover sits on another host, and a repeat of the first
     * id.
     */
    private static final String PAGE = "<html><head><script>window.x=1</script>"
            + "<script>_ROUTER_DATA = {\"loaderData\":{\"category_page\":{\"isSuccess\":true,\"seriesList\":["
            + "{\"series_id\":\"7000000000000000001\",\"series_name\":\" 末世求生 \",\"episode_cnt\":40,"
            + "\"series_intro\":\"简介\",\"tags\":[\"末世\",\"逆袭\"],\"first_online_time\":1700000000,"
            + "\"series_cover\":\"https://p3.byteimg.com/a.jpg#x\"},"
            + "{\"series_id\":\"123\",\"series_name\":\"短号\"},"
            + "{\"series_id\":\"7000000000000000002\",\"series_name\":\"\"},"
            + "{\"series_id\":\"7000000000000000003\",\"series_name\":\"豪门\",\"episode_cnt\":12,"
            + "\"series_cover\":\"https://evil.example/a.jpg\"},"
            + "{\"series_id\":\"7000000000000000001\",\"series_name\":\"重复\"}"
            + "]}}};</script></head></html>";

    @Test
    public void parsesListSkipsInvalidAndRecordsAllowedCovers() throws Exception {
        Map<String, String> covers = new HashMap<>();
        // The test expects two items, the first and fourth entries, because the short id, the
        // empty name and the repeated id are all left out.
        JSONArray items = AiCatalog.parse(PAGE, covers, "manju");
        assertEquals(2, items.length());
        JSONObject first = items.getJSONObject(0);
        assertEquals("7000000000000000001", first.getString("id"));
        assertEquals("末世求生", first.getString("title"));
        assertEquals(40, first.getInt("count"));
        assertEquals("简介", first.getString("intro"));
        assertEquals("末世,逆袭", first.getString("tags"));
        assertEquals(1700000000L, first.getLong("first_online_time"));
        assertEquals("manju", first.getString("catalog_mode"));
        assertEquals("7000000000000000003", items.getJSONObject(1).getString("id"));
        // Only the first cover is recorded, with its #x fragment removed; the fourth series is
        // listed but its cover is not kept.
        assertEquals(1, covers.size());
        assertEquals("https://p3.byteimg.com/a.jpg", covers.get("7000000000000000001"));

        // Called without a mode argument, parse adds no catalog_mode field to the items.
        assertFalse(AiCatalog.parse(PAGE, new HashMap<>()).getJSONObject(0).has("catalog_mode"));
    }

    @Test
    public void pageWithoutDataOrSuccessIsRefused() throws Exception {
        // One page has no _ROUTER_DATA at all, and the other has isSuccess false; each must throw
        // IOException rather than return an empty list.
        for (String page : new String[]{"<html>维护中</html>",
                "<script>_ROUTER_DATA = {\"loaderData\":{\"category_page\":{\"isSuccess\":false,\"seriesList\":[]}}}</script>"}) {
            try {
                AiCatalog.parse(page, new HashMap<>());
                fail(page);
            } catch (IOException expected) {
            }
        }
    }
}
