/*
 * Fetches short-drama catalog listings from remote services, caches them, and remembers cover
 * image addresses so posters can be downloaded later. browsePage and searchPage first check the
 * persistent CatalogCache and return an entry under ten minutes old. Otherwise they call
 * fetchBrowse, fetchAi, or fetch followed by parse, then store the result. On any failure other
 * than cancellation they fall back to whatever entry is stored. Every fetch waits until at least
 * 1.2 seconds have passed since the previous request, using the shared lastRequest timestamp.
 * Parsed items fill coverAddresses, which cover() reads by item id, while seasons keeps its own
 * small in-memory cache.
 */
package cn.lordavio.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class Catalog {
    /**
     * POST target for fetch; its query parameters are fixed and only the JSON body varies per
     * search.
     */
    private static final String ENDPOINT = "https://api5-sinfonlinea.novelfm.com/novelfm/bookmall/search/page/v1/?device_platform=android&aid=APP_ID&manifest_version_code=628&update_version_code=62832";
    /**
     * Monotonic time of the last outbound catalog request, read and updated by fetchBrowse,
     * fetchAi and fetch for pacing; starting at zero, the first request waits only if the device
     * booted less than 1.2 seconds ago.
     */
    private long lastRequest;
    /**
     * Item id to cover URL, filled by every parser path and read by cover(); each access
     * synchronizes on the map itself because seasons and cover are not synchronized methods.
     */
    private final Map<String, String> coverAddresses = new HashMap<>();
    private final PublicSeasons publicSeasons = new PublicSeasons();
    /**
     * Default LruCache sizing counts each entry as one, so at most eight books' season results are
     * kept.
     */
    private final LruCache<String, SeasonCache> seasonCache = new LruCache<>(8);
    private final CatalogCache cache;
    Catalog(File directory) { cache = new CatalogCache(directory); }
    Catalog() { this(null); }
    /**
     * Loads the subclass by name through reflection; if the class is absent a plain Catalog is
     * used, while any other failure (missing constructor, constructor throwing) is wrapped in
     * IllegalStateException.
     */
    static Catalog local(Context context, File directory) {
        try {
            return (Catalog) Class.forName("cn.lordavio.tv.AppSearchCatalog")
                    .getConstructor(Context.class, File.class).newInstance(context, directory);
        } catch (ClassNotFoundException ignored) {
            return new Catalog(directory);
        } catch (Exception error) {
            throw new IllegalStateException("Search initialization failed", error);
        }
    }
    /**
     * The base catalog needs no setup; these two are hooks a subclass can override.
     */
    boolean requiresSearchSetup() { return false; }
    void activateSearch() throws Exception {}

    /**
     * A non-refresh call within 120 seconds of caching returns the cached result, e.g. cached at
     * 10_000 ms and asked at 100_000 ms gives 90 s, so no lookup happens.
     */
    PublicSeasons.Result seasons(String bookId, boolean refresh, PublicSeasons.Active active) throws Exception {
        SeasonCache cached = seasonCache.get(bookId);
        if (!refresh && cached != null && SystemClock.elapsedRealtime() - cached.at < 120_000) return cached.result;
        PublicSeasons.Result result = publicSeasons.find(bookId, active);
        // When the lookup is no longer active its result is still returned but neither it nor its
        // covers are cached.
        if (active.get()) {
            seasonCache.put(bookId, new SeasonCache(result));
            synchronized (coverAddresses) {
                // Clearing the whole map bounds its size; afterwards only covers from later
                // responses can be resolved.
                if (coverAddresses.size() > 600) coverAddresses.clear();
                for (PublicSeasons.Season item : result.others)
                    if (!item.cover.isEmpty()) coverAddresses.put(item.id, item.cover);
            }
        }
        return result;
    }

    /**
     * Wall-clock time used for disk cache timestamps, kept separate from the monotonic clock used
     * for pacing.
     */
    long now() { return System.currentTimeMillis(); }

    /**
     * Synchronized on this, so browsing and searching never run concurrently on one instance.
     */
    synchronized Result browsePage(String genre, String query, boolean refresh) throws Exception {
        String path = PublicCategories.path(genre, query);
        // A null path means the genre and query have no known public page.
        if (path == null) throw new IllegalArgumentException("Unknown public genre");
        String key = CatalogCache.key("browse:" + genre, query);
        long current = now();
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Catalog cancelled");
        CatalogCache.Entry cached = cache.get(key, current);
        // A fresh hit requires no refresh request, an entry not marked restored, and an age under
        // 600_000 ms, e.g. saved 300_000 ms ago is served; restored entries are used only as the
        // failure fallback below.
        if (!refresh && cached != null && !cached.restored && current - cached.savedAt < 600_000L)
            return new Result(cached.items(), false, true);
        try {
            JSONArray items = fetchBrowse(path, query);
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Catalog cancelled");
            cache.put(key, items, now());
            // The string round trip hands the caller a new array, so edits to it cannot reach the
            // array just passed to the cache.
            return new Result(new JSONArray(items.toString()), false, false);
        } catch (Exception error) {
            // Interruption is rethrown, but SocketTimeoutException, itself an
            // InterruptedIOException, is treated as a network failure so it can fall back.
            if (error instanceof InterruptedException || (error instanceof InterruptedIOException && !(error instanceof SocketTimeoutException))
                    || Thread.currentThread().isInterrupted()) throw error;
            // Fall back to the last stored result when the network fails.
            cached = cache.get(key, now());
            if (cached == null) throw error;
            return new Result(cached.items(), true, true);
        }
    }

    JSONArray fetchBrowse(String path, String query) throws Exception {
        // Keep at least 1.2 seconds between requests.
        long wait = Math.max(0, 1_200 - (SystemClock.elapsedRealtime() - lastRequest));
        if (wait > 0) Thread.sleep(wait);
        // Recorded before connecting, so failed attempts also count toward the spacing.
        lastRequest = SystemClock.elapsedRealtime();
        HttpURLConnection http = connection("https://hongguoduanju.com" + path);
        try {
            http.setRequestProperty("User-Agent", "LordavioTV/0.5.5");
            // Redirects are disabled on the connection, so a 3xx response also fails here.
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("Public catalog unavailable");
            Map<String, String> covers = new HashMap<>();
            // The body is capped at 2_097_152 bytes and decoded as UTF-8; the parser fills covers,
            // which is merged into the shared map afterwards.
            JSONArray items = AiCatalog.parse(new String(read(http, 2_097_152),
                    StandardCharsets.UTF_8), covers, query);
            synchronized (coverAddresses) {
                if (coverAddresses.size() > 600) coverAddresses.clear();
                coverAddresses.putAll(covers);
            }
            return items;
        } finally {
            http.disconnect();
        }
    }

    synchronized JSONArray search(String query, String mode) throws Exception {
        return searchPage(query, mode, false).items;
    }

    synchronized Result searchPage(String query, String mode, boolean refresh) throws Exception {
        String key = CatalogCache.key(query, mode);
        // The cache key uses the query as given while the network request uses the trimmed text.
        String visibleQuery = query.trim();
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Catalog cancelled");
        long current = now();
        CatalogCache.Entry cached = cache.get(key, current);
        if (!refresh && cached != null && !cached.restored && current - cached.savedAt < 600_000L)
            return new Result(cached.items(), false, true);
        try {
            // Mode "ai" reads a category page; every other mode posts a JSON search and validates
            // the reply with parse.
            JSONArray parsed = mode.equals("ai")
                    ? fetchAi(visibleQuery) : parse(fetch(visibleQuery, mode));
            // Each item is tagged with its mode before caching, so cached and fresh results carry
            // the same field.
            for (int index = 0; index < parsed.length(); index++)
                parsed.getJSONObject(index).put("catalog_mode", mode);
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Catalog cancelled");
            cache.put(key, parsed, now());
            return new Result(new JSONArray(parsed.toString()), false, false);
        } catch (Exception error) {
            if (error instanceof InterruptedException || (error instanceof InterruptedIOException && !(error instanceof SocketTimeoutException))
                    || Thread.currentThread().isInterrupted()) throw error;
            // Fall back to the last stored result when the network fails.
            cached = cache.get(key, now());
            if (cached == null) throw error;
            return new Result(cached.items(), true, true);
        }
    }

    JSONArray fetchAi(String query) throws Exception {
        long wait = Math.max(0, 1_200 - (SystemClock.elapsedRealtime() - lastRequest));
        if (wait > 0) Thread.sleep(wait);
        lastRequest = SystemClock.elapsedRealtime();
        // An empty path means the query has no dedicated page, so the whole listing is fetched and
        // filtered below.
        String path = AiCatalog.path(query);
        HttpURLConnection http = connection("https://hongguoduanju.com/category/ai-drama" + path);
        try {
            http.setRequestProperty("User-Agent", "LordavioTV/0.5.1");
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("AI catalog unavailable");
            Map<String, String> covers = new HashMap<>();
            JSONArray items = AiCatalog.parse(new String(read(http, 2_097_152),
                    StandardCharsets.UTF_8), covers);
            synchronized (coverAddresses) {
                if (coverAddresses.size() > 600) coverAddresses.clear();
                coverAddresses.putAll(covers);
            }
            // Queries without a dedicated category page are filtered locally.
            if (path.isEmpty() && !query.equals("全部")) {
                JSONArray matched = new JSONArray();
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.getJSONObject(index);
                    // Title and tags are joined without a separator before the substring test, so
                    // a query can match across the join, e.g. title ending "A" with tags starting
                    // "B" matches "AB".
                    String text = item.optString("title") + item.optString("tags");
                    if (text.contains(query)) matched.put(item);
                }
                return matched;
            }
            return items;
        } finally {
            http.disconnect();
        }
    }

    JSONObject fetch(String query, String mode) throws Exception {
        long wait = Math.max(0, 1_200 - (SystemClock.elapsedRealtime() - lastRequest));
        if (wait > 0) Thread.sleep(wait);
        lastRequest = SystemClock.elapsedRealtime();
        // "manju" selects tab 13 and every other mode tab 10; the value goes both into the nested
        // entry and into the request.
        int tab = mode.equals("manju") ? 13 : 10;
        JSONObject entry = new JSONObject()
                .put("type", 1).put("tab_type", 39).put("default_tab_type", 10)
                .put("bottom_type", 1).put("search_tab_id", tab);
        // Requests only the first 20 results at offset 0; the entry object is embedded as a JSON
        // string, not as a nested object.
        JSONObject request = new JSONObject()
                .put("limit", 20).put("offset", 0).put("query", query).put("search_ctx_info", "")
                .put("search_entrance", entry.toString()).put("search_id", "").put("sub_tab_type", 31)
                .put("tab_type", tab);
        HttpURLConnection http = connection(ENDPOINT);
        try {
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            http.setRequestProperty("Accept", "application/json");
            http.setRequestProperty("User-Agent", "LordavioTV-MetadataValidation/0.1");
            byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming sends the exact body size instead of chunked encoding.
            http.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = http.getOutputStream()) { out.write(body); }
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("目录服务暂不可用，请稍后重试");
            return new JSONObject(new String(read(http, 2_097_152), StandardCharsets.UTF_8));
        } finally {
            http.disconnect();
        }
    }

    /**
     * Accepts a reply only when code is a number equal to zero, data.search_data is an array, and
     * has_more is a Boolean or the integer 0 or 1.
     */
    JSONArray parse(JSONObject root) throws Exception {
        if (!(root.opt("code") instanceof Number)
                || ((Number) root.opt("code")).doubleValue() != 0)
            throw new Exception("目录服务暂未返回结果，请稍后重试");
        JSONObject data = root.optJSONObject("data");
        if (data == null || data.optJSONArray("search_data") == null) throw new Exception("目录数据不完整");
        Object hasMore = data.opt("has_more");
        if (!(hasMore instanceof Boolean)
                && !(hasMore instanceof Integer && (((Integer) hasMore) == 0 || ((Integer) hasMore) == 1)))
            throw new Exception("目录分页信息不完整");
        JSONArray items = new JSONArray();
        // A fresh identity set per reply means duplicates are removed within one response only.
        collect(data.getJSONArray("search_data"), 0, items, new HashSet<>());
        // More than the 20 requested items, or zero items while has_more is true or 1, rejects the
        // whole reply.
        if (items.length() > 20
                || (items.length() == 0 && (Boolean.TRUE.equals(hasMore) || Integer.valueOf(1).equals(hasMore))))
            throw new Exception("目录数据不完整");
        return items;
    }

    /**
     * Walks arbitrary nesting up to depth 16, counting array and object levels alike; objects with
     * both book_id and book_name become items, and any other object has its nested arrays and
     * objects searched.
     */
    private void collect(Object value, int depth, JSONArray destination, Set<String> identities)
            throws Exception {
        if (depth > 16) throw new Exception("目录格式暂不支持");
        if (value instanceof JSONArray) {
            JSONArray children = (JSONArray) value;
            for (int index = 0; index < children.length(); index++)
                collect(children.get(index), depth + 1, destination, identities);
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (object.has("book_id") && object.has("book_name")) {
                String id = object.getString("book_id");
                Object titleValue = object.get("book_name");
                // The id must be 8 to 24 ASCII digits and the title a real string; one bad item
                // fails the whole parse.
                if (!id.matches("[0-9]{8,24}") || !(titleValue instanceof String))
                    throw new Exception("短剧资料有误");
                String title = ((String) titleValue).trim();
                if (title.isEmpty() || title.length() > 200) throw new Exception("短剧资料有误");
                // A repeated id is dropped after validation, so the first occurrence wins.
                if (!identities.add(id)) return;
                // chapter_number is used unless missing, null, empty or "0", then serial_count;
                // e.g. chapter_number 0 with serial_count "80" gives 80.
                Object countValue = object.opt("chapter_number");
                if (countValue == null || countValue == JSONObject.NULL
                        || countValue.toString().isEmpty() || countValue.toString().equals("0"))
                    countValue = object.opt("serial_count");
                String countText = countValue == null || countValue == JSONObject.NULL
                        ? "0" : countValue.toString();
                // At most five digits passes the pattern, so "12000" reaches the range check and
                // is rejected there as above 10_000.
                if (!countText.matches("[0-9]{1,5}")) throw new Exception("剧集数量无效");
                int count = Integer.parseInt(countText);
                if (count < 0 || count > 10_000) throw new Exception("剧集数量无效");
                String intro = object.optString("abstract", "");
                if (intro.length() > 2_000) intro = intro.substring(0, 2_000);
                // thumb_url is preferred over thumb_pic; a rejected address becomes empty and is
                // not stored.
                String cover = allowedCover(object.optString("thumb_url", object.optString("thumb_pic", "")));
                synchronized (coverAddresses) {
                    if (coverAddresses.size() > 600) coverAddresses.clear();
                    if (!cover.isEmpty()) coverAddresses.put(id, cover);
                }
                String tags = object.optString("tags", "");
                if (tags.length() > 300) tags = tags.substring(0, 300);
                // A missing first_online_time becomes 0.
                long created = object.optLong("first_online_time", 0);
                destination.put(new JSONObject().put("id", id).put("title", title)
                        .put("count", count).put("intro", intro).put("tags", tags)
                        .put("first_online_time", created));
            } else {
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    Object next = object.get(keys.next());
                    if (next instanceof JSONArray || next instanceof JSONObject)
                        collect(next, depth + 1, destination, identities);
                }
            }
        }
    }

    /**
     * Accepts only http or https URLs of at most 8_192 characters with a host, no user info and no
     * explicit port, on one of three domains or their subdomains; http is rewritten to https and
     * any fragment removed, and anything else, including unparseable input, yields an empty
     * string.
     */
    static String allowedCover(String value) {
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            if (host == null || uri.getUserInfo() != null || uri.getPort() != -1 || value.length() > 8_192) return "";
            if (!"https".equals(uri.getScheme()) && !"http".equals(uri.getScheme())) return "";
            for (String allowed : new String[]{"byteimg.com", "fqnovelpic.com", "novelfmpic.com"})
                if (host.equals(allowed) || host.endsWith("." + allowed)) {
                    value = value.replaceFirst("^http:", "https:");
                    int fragment = value.indexOf('#');
                    return fragment >= 0 ? value.substring(0, fragment) : value;
                }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Returns null when no address is known for the id or the reply is not 200; decoding is left
     * to PosterImages with the given profile.
     */
    Bitmap cover(String id, MemoryProfile profile) throws Exception {
        String address;
        synchronized (coverAddresses) { address = coverAddresses.get(id); }
        if (address == null) return null;
        HttpURLConnection http = connection(address);
        try {
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = http.getInputStream()) { return PosterImages.read(in, profile); }
        } finally { http.disconnect(); }
    }

    /**
     * Every catalog and cover connection gets 10 s connect and 20 s read timeouts, LegacyTls
     * setup, and no automatic redirects.
     */
    static HttpURLConnection connection(String address) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(address).openConnection();
        LegacyTls.configure(http);
        http.setConnectTimeout(10_000);
        http.setReadTimeout(20_000);
        http.setInstanceFollowRedirects(false);
        return http;
    }

    /**
     * Checks for interruption after each chunk and fails once the total would exceed maximum, e.g.
     * 2_090_000 bytes buffered plus 8_192 more exceeds 2_097_152.
     */
    private static byte[] read(HttpURLConnection http, int maximum) throws Exception {
        try (InputStream input = http.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Catalog cancelled");
                if (output.size() + count > maximum) throw new Exception("返回内容过大");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * stale marks a fallback served after a failed fetch; fromCache is true for both fresh cache
     * hits and fallbacks.
     */
    static final class Result {
        final JSONArray items;
        final boolean stale;
        final boolean fromCache;
        Result(JSONArray items, boolean stale, boolean fromCache) {
            this.items = items; this.stale = stale; this.fromCache = fromCache;
        }
        /**
         * The stale notice takes priority over the empty-result notice; a fresh, non-empty result
         * yields an empty string.
         */
        String note(String query) {
            if (stale) return "目录暂不可用，显示上次结果";
            if (items.length() == 0) return "暂无结果，请换个词搜索";
            return "";
        }
    }
    private static final class SeasonCache {
        /**
         * The timestamp is taken from the monotonic clock when the entry is built and compared
         * against the 120-second limit in seasons.
         */
        final long at = SystemClock.elapsedRealtime(); final PublicSeasons.Result result;
        SeasonCache(PublicSeasons.Result result) { this.result = result; }
    }
}
