/*
 * Maps the AI genre names to category page paths and reads the series list out of such a page.
 * path finds a genre's index in GENRES and returns the slug at that index in PATHS. parse finds
 * the _ROUTER_DATA script, reads the JSON value that follows it and builds one item per usable
 * entry. It also writes each allowed cover into the caller's map.
 */
package cn.lordavio.tv;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Genres of the manju and AI catalogues, and the public category pages that list them. */
final class AiCatalog {
    private AiCatalog() {}

    /**
     * PATHS must follow this shared array index by index, since path uses the genre's index to
     * pick the slug.
     */
    static final String[] GENRES = RecommendationRules.AI_GENRES;
    /** URL slugs, index-aligned with GENRES. */
    static final String[] PATHS = {
            "brain-hole", "fantasy", "drama", "apocalypse",
            "wealthy-family", "wonder", "sci-fi", "adventure"};

    /**
     * matches() needs the whole id to fit, so an id like "12345678x" is refused.
     */
    private static final Pattern ID = Pattern.compile("[0-9]{8,24}");
    /**
     * An opening script tag in any case and with any attributes, then "_ROUTER_DATA =" with
     * optional spaces; the match ends where the JSON value begins.
     */
    private static final Pattern ROUTER = Pattern.compile("(?i)<script\\b[^>]*>\\s*_ROUTER_DATA\\s*=\\s*");

    /** "/<slug>" for a known genre, "" for anything else (the caller then filters locally). */
    static String path(String query) {
        // Exact, case-sensitive match: the genre at index 1 gives "/fantasy".
        for (int i = 0; i < GENRES.length; i++)
            if (GENRES[i].equals(query)) return "/" + PATHS[i];
        return "";
    }

    static JSONArray parse(String html, Map<String, String> covers) throws IOException, JSONException {
        return parse(html, covers, null);
    }

    /**
     * The page carries its list the way the detail page does:
     * <script>_ROUTER_DATA = {"loaderData":{"category_page":{"isSuccess":true,"seriesList":[
     * {"series_id","series_name","episode_cnt","series_intro","tags":[...],"first_online_time",
     * "series_cover"}, ...]}}}</script>
     * Entries without a valid id or title are skipped; a repeated id keeps its first entry.
     */
    static JSONArray parse(String html, Map<String, String> covers, String mode)
            throws IOException, JSONException {
        Matcher marker = ROUTER.matcher(html);
        if (!marker.find()) throw new IOException("Category data missing");
        int end = html.indexOf("</script>", marker.end());
        if (end < 0) throw new IOException("Category data missing");
        // nextValue reads only the first JSON value, so any text after it up to </script>, such as
        // a semicolon, is ignored.
        Object parsed = new JSONTokener(html.substring(marker.end(), end)).nextValue();
        JSONObject page = parsed instanceof JSONObject ? ((JSONObject) parsed)
                .getJSONObject("loaderData").getJSONObject("category_page") : null;
        // isSuccess must be the boolean true; the string "true" fails.
        if (page == null || !Boolean.TRUE.equals(page.opt("isSuccess")))
            throw new IOException("Invalid category data");
        JSONArray list = page.getJSONArray("seriesList");
        JSONArray items = new JSONArray();
        HashSet<String> seen = new HashSet<>();
        for (int index = 0; index < list.length(); index++) {
            JSONObject entry = list.optJSONObject(index);
            if (entry == null) continue;
            String id = entry.optString("series_id");
            Object name = entry.opt("series_name");
            String title = name instanceof String ? ((String) name).trim() : "";
            // seen.add runs last, so an entry refused for its id or title does not block a later
            // valid entry with the same id.
            if (!ID.matcher(id).matches() || title.isEmpty() || !seen.add(id)) continue;
            JSONArray tagList = entry.optJSONArray("tags");
            StringBuilder tags = new StringBuilder();
            for (int tag = 0; tagList != null && tag < tagList.length(); tag++) {
                if (tags.length() > 0) tags.append(',');
                tags.append(tagList.optString(tag));
            }
            JSONObject item = new JSONObject().put("id", id).put("title", title)
                    .put("count", entry.optInt("episode_cnt")).put("intro", entry.optString("series_intro"))
                    .put("tags", tags.toString())
                    .put("first_online_time", entry.optLong("first_online_time"));
            // Only the three-argument call sets catalog_mode; the two-argument form passes null
            // and leaves it out.
            if (mode != null) item.put("catalog_mode", mode);
            items.put(item);
            // The map is written only when Catalog.allowedCover returns a non-empty address.
            String cover = Catalog.allowedCover(entry.optString("series_cover"));
            if (!cover.isEmpty()) covers.put(id, cover);
        }
        return items;
    }
}
