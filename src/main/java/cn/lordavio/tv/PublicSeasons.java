/*
 * Looks up the other seasons of a series. It reads the current series' detail page, splits its
 * title into a base name and a season number, and searches by that base name over at most two
 * result pages. For each search hit whose title key matches, it fetches the detail page and keeps
 * the hit if it is in the same season group. Every request goes through a Transport and shares one
 * 22-second elapsed-realtime deadline and an Active flag, which are checked before each request.
 * The Result holds the current Season, the matches ordered by season number and then id, and flags
 * for an incomplete or retryable lookup.
 */
package cn.lordavio.tv;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class PublicSeasons {
    /**
     * Polled before each request and after each failure; when it returns false, the lookup stops
     * with an InterruptedIOException or the failure is rethrown.
     */
    interface Active {
        boolean get();
    }

    /**
     * Fetches a site path and returns the body as text, limited to max bytes and to the
     * elapsed-realtime deadline; the default constructor uses the static read below.
     */
    interface Transport {
        String read(String path, int max, long deadline) throws Exception;
    }

    /**
     * Caps the number of candidate detail fetches; reaching the cap marks the result partial but
     * not retryable.
     */
    private static final int MAX_CANDIDATES = 12;
    private static final int MAX_PAGES = 2;
    private static final String NUMERALS = "零一二三四五六七八九";
    private static final String HOST = "https://hongguoduanju.com";
    /**
     * Series ids, group ids and final video ids must all be 8 to 24 ASCII digits.
     */
    private static final Pattern ID = Pattern.compile("[0-9]{8,24}");
    /**
     * Matches the opening script tag whose body assigns _ROUTER_DATA; the JSON starts right after
     * the equals sign.
     */
    private static final Pattern ROUTER = Pattern.compile("(?i)<script\\b[^>]*>\\s*_ROUTER_DATA\\s*=\\s*");
    private static final Pattern EXPLICIT =
            Pattern.compile("^(.+?)第\\s*([一二两三四五六七八九十0-9]{1,3})\\s*季[!。\\s]*$");
    /**
     * Matches a title that ends in one or two digits after a non-digit, so "Foo 2" splits into
     * "Foo " and "2", while "Foo 100" does not match and keeps season 0.
     */
    private static final Pattern BARE = Pattern.compile("^(.*?[^0-9])([0-9]{1,2})$");
    private static final Pattern PUNCTUATION = Pattern.compile("[\\p{P}\\p{Z}\\s]+");
    /**
     * A base that still contains one of these terms makes Title.parse return null.
     */
    private static final Pattern NON_SEASON = Pattern.compile("第.+季|合集|完整版|完结篇|[上下]部$");

    private final Transport transport;

    PublicSeasons() {
        this(PublicSeasons::read);
    }

    PublicSeasons(Transport transport) {
        this.transport = transport;
    }

    /**
     * Throws if the current series cannot be read or the first search page fails. Failures on
     * later pages or on candidates only set partial and retryable, unless the lookup was stopped
     * or the thread interrupted, in which case they are rethrown. A series with no group, or with
     * an unparsable title, is returned with no others and no flags.
     */
    Result find(String id, Active active) throws Exception {
        if (!ID.matcher(id).matches()) throw new IOException("Invalid series identity");
        // One deadline covers every request of this lookup; it uses the elapsed-realtime clock, so
        // changes to the wall clock do not shift it.
        long done = SystemClock.elapsedRealtime() + 22000L;
        Season current = detail(id, true, done, active);
        List<Season> list = new ArrayList<>();
        Title title = Title.parse(current.title);
        if (current.group.isEmpty() || title == null) return new Result(current, list, false, false);
        // Seeded with the current id, so neither the series itself nor a repeated hit is fetched;
        // seen.add returns false for repeats.
        HashSet<String> seen = new HashSet<>();
        seen.add(id);
        int checked = 0;
        boolean partial = false;
        boolean retry = false;
        for (int page = 1; page <= MAX_PAGES && checked < MAX_CANDIDATES; page++) {
            JSONObject result;
            try {
                String path = "/api/search/result?query=" + Api.q(title.base) + "&page=" + page;
                checkActive(active, done);
                result = new JSONObject(transport.read(path, 512 * 1024, done));
                // Rejects a page whose pageNum differs from the requested page or whose hasMore is
                // not a boolean.
                if (!Integer.valueOf(page).equals(result.opt("pageNum"))
                        || !(result.opt("hasMore") instanceof Boolean)) {
                    throw new IOException("Invalid search page");
                }
                if (result.getJSONArray("searchList").length() > 10) {
                    throw new IOException("Too many search results");
                }
            } catch (Exception failure) {
                // A failure on page one, or any failure after cancellation or interruption,
                // propagates; a failure on page two keeps the seasons already found and marks the
                // result retryable.
                if (!active.get() || Thread.currentThread().isInterrupted() || page == 1) throw failure;
                partial = true;
                retry = true;
                break;
            }
            JSONArray search = result.getJSONArray("searchList");
            // More results exist beyond the last page allowed, and they will not be read.
            partial |= page == MAX_PAGES && result.getBoolean("hasMore");
            for (int index = 0; index < search.length(); index++) {
                JSONObject item = search.optJSONObject(index);
                if (item == null || !Integer.valueOf(23).equals(item.opt("doc_type"))) continue;
                JSONObject video = item.optJSONObject("video_data");
                if (video == null || !(video.opt("series_id") instanceof String)) continue;
                String candidateId = video.getString("series_id");
                Title candidateTitle = Title.parse(video.optString("series_title"));
                // The key must match the current title's key: for example, "Foo 2" and "Foo: 3"
                // both have key "foo". The id must also be valid and not yet seen.
                if (candidateTitle == null || !candidateTitle.key.equals(title.key)
                        || !ID.matcher(candidateId).matches() || !seen.add(candidateId)) continue;
                // Cap and deadline are tested only once a real candidate is found, so partial
                // means a candidate was skipped; a timeout is retryable, the cap is not.
                if (checked == MAX_CANDIDATES || SystemClock.elapsedRealtime() >= done) {
                    partial = true;
                    retry |= checked < MAX_CANDIDATES;
                    break;
                }
                checked++;
                try {
                    // A hit whose search entry has disable_play set to true is fetched as
                    // unplayable, so its Season.available is false.
                    Season candidate = detail(
                            candidateId,
                            !Boolean.TRUE.equals(video.opt("disable_play")),
                            done,
                            active);
                    Title candidateName = Title.parse(candidate.title);
                    // The fetched detail must confirm the search entry: it needs the same group
                    // id, the same key, and the same season number as the search title, or it is
                    // dropped.
                    if (current.group.equals(candidate.group)
                            && candidateName != null
                            && candidateName.key.equals(title.key)
                            && candidateName.season == candidateTitle.season) {
                        list.add(candidate);
                    }
                } catch (Exception failure) {
                    if (!active.get() || Thread.currentThread().isInterrupted()) throw failure;
                    partial = true;
                    retry = true;
                }
            }
            if (!result.getBoolean("hasMore")) break;
            // When more pages exist, stopping here at the page limit, the candidate cap or the
            // deadline leaves the result partial.
            if (page == MAX_PAGES || checked == MAX_CANDIDATES || SystemClock.elapsedRealtime() >= done) {
                partial = true;
                break;
            }
        }
        // Seasons without a number sort first as 0; equal numbers are ordered by id string, which
        // makes the order deterministic.
        list.sort((left, right) -> {
            int compare = Integer.compare(left.number, right.number);
            return compare == 0 ? left.id.compareTo(right.id) : compare;
        });
        return new Result(current, list, partial, retry);
    }

    /**
     * playable reflects the search entry, and the page's own disable_play can still turn
     * availability off.
     */
    private Season detail(String id, boolean playable, long done, Active active) throws Exception {
        checkActive(active, done);
        JSONObject item = seriesDetail(transport.read("/detail?series_id=" + id, 2 * 1024 * 1024, done), id);
        String title = item.getString("series_name").trim();
        int count = item.getInt("episode_cnt");
        JSONObject season = item.optJSONObject("season_info");
        Object raw = season == null ? null : season.opt("series_group_id");
        // A null, empty or "0" group id counts as no group and becomes the empty string; any other
        // value must be a digit-id string, or the page is rejected.
        Object rawGroup = raw == JSONObject.NULL || "".equals(raw) || "0".equals(raw) ? null : raw;
        if (rawGroup != null && (!(rawGroup instanceof String) || !ID.matcher((String) rawGroup).matches())) {
            throw new IOException("Invalid series group");
        }
        Title parsedTitle = Title.parse(title);
        return new Season(
                id,
                title,
                rawGroup == null ? "" : (String) rawGroup,
                Catalog.allowedCover(item.optString("series_cover")),
                parsedTitle == null ? 0 : parsedTitle.season,
                count,
                playable && count > 0 && !Boolean.TRUE.equals(item.opt("disable_play")),
                finalVideoId(item, count));
    }

    /**
     * The seriesDetail object of a detail page, checked to describe exactly the series id. Api
     * reads the standalone episode list through it too.
     */
    static JSONObject seriesDetail(String html, String id) throws Exception {
        // Only the first _ROUTER_DATA script is used; its JSON runs to the next closing script tag
        // and may be at most 512K characters long.
        Matcher marker = ROUTER.matcher(html);
        if (!marker.find()) throw new IOException("Series data missing");
        int end = html.indexOf("</script>", marker.end());
        if (end < 0 || end - marker.end() > 512 * 1024) throw new IOException("Invalid series data size");
        Object parsed = new JSONTokener(html.substring(marker.end(), end)).nextValue();
        if (!(parsed instanceof JSONObject)) throw new IOException("Invalid series data");
        JSONObject page = ((JSONObject) parsed)
                .getJSONObject("loaderData")
                .getJSONObject("detail_page");
        JSONObject item = page.getJSONObject("seriesDetail");
        // isSuccess must be exactly true and series_id must equal the requested id as a string, so
        // a page for another series is refused.
        if (!Boolean.TRUE.equals(page.opt("isSuccess"))
                || !id.equals(item.opt("series_id"))
                || !(item.opt("series_name") instanceof String)
                || !(item.opt("episode_cnt") instanceof Integer)) {
            throw new IOException("Series identity mismatch");
        }
        String title = item.getString("series_name").trim();
        int count = item.getInt("episode_cnt");
        // Accepts episode counts from 0 to 100000 and trimmed names of 1 to 300 characters.
        if (count < 0 || count > 100000 || title.isEmpty() || title.length() > 300) {
            throw new IOException("Invalid series detail");
        }
        return item;
    }

    private static String finalVideoId(JSONObject item, int count) {
        JSONObject info = item.optJSONObject("series_episode_info");
        JSONArray ids = item.optJSONArray("vid_list");
        // All counts must agree: with count 40, vid_list needs 40 entries, episode_cnt and
        // episode_total_cnt must both be 40, and series_status must be 1; then entry 39 is
        // returned if it is a valid id, and otherwise the empty string is returned.
        if (count <= 0 || info == null || ids == null || ids.length() != count
                || !Integer.valueOf(count).equals(info.opt("episode_cnt"))
                || !Integer.valueOf(count).equals(info.opt("episode_total_cnt"))
                || !Integer.valueOf(1).equals(info.opt("series_status"))) return "";
        Object result = ids.opt(count - 1);
        return result instanceof String && ID.matcher((String) result).matches() ? (String) result : "";
    }

    /**
     * Cancellation surfaces as an InterruptedIOException, which is an IOException subtype.
     */
    private static void checkActive(Active active, long done) throws InterruptedIOException {
        if (!active.get() || Thread.currentThread().isInterrupted()
                || SystemClock.elapsedRealtime() >= done) {
            throw new InterruptedIOException("Season lookup stopped");
        }
    }

    static String read(String path, int max, long done) throws Exception {
        HttpURLConnection conn = Catalog.connection(HOST + path);
        long left = done - SystemClock.elapsedRealtime();
        // Each timeout is the time left, capped at 5 seconds and at least 1 ms: with 12 seconds
        // left it is 5000, with 300 ms left it is 300, and past the deadline it is 1.
        int timeout = (int) Math.max(1L, Math.min(5000L, left));
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setRequestProperty("User-Agent", "Mozilla/5.0");
        conn.setRequestProperty("Referer", HOST + "/");
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Season metadata unavailable");
            try (InputStream in = conn.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The Active flag is not passed here, so only interruption and the deadline
                    // can end a download between chunks.
                    checkActive(() -> true, done);
                    // The size is checked before each write, so the buffer never grows past max
                    // bytes.
                    if (out.size() + count > max) throw new IOException("Season metadata too large");
                    out.write(buffer, 0, count);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // The connection is released in every case, including a non-200 status or an oversized
            // body.
            conn.disconnect();
        }
    }

    /**
     * One series. group is empty when the series has none, and finalVideoId is empty unless the
     * episode data was consistent.
     */
    static final class Season {
        final String id, title, group, cover, finalVideoId;
        final int number, count;
        final boolean available;

        Season(
                String id,
                String title,
                String group,
                String cover,
                int number,
                int count,
                boolean available) {
            this(id, title, group, cover, number, count, available, "");
        }

        Season(
                String id,
                String title,
                String group,
                String cover,
                int number,
                int count,
                boolean available,
                String finalVideoId) {
            this.id = id;
            this.title = title;
            this.group = group;
            this.cover = cover;
            this.number = number;
            this.count = count;
            this.available = available;
            this.finalVideoId = finalVideoId;
        }

        /**
         * Writes id, title, count, group and the given catalog mode; a JSONException is rethrown
         * unchecked.
         */
        JSONObject item(String catalogMode) {
            JSONObject result = new JSONObject();
            try {
                result.put("id", id)
                        .put("title", title)
                        .put("count", count)
                        .put("catalog_mode", catalogMode)
                        .put("season_group", group);
                return result;
            } catch (JSONException failure) {
                throw new IllegalStateException(failure);
            }
        }
    }

    /**
     * partial means seasons may be missing; retryable means a later attempt could find more, as
     * after a timeout or a failed request.
     */
    static final class Result {
        final Season current;
        final List<Season> others;
        final boolean partial;
        final boolean retryable;

        Result(Season current, List<Season> others, boolean partial, boolean retryable) {
            this.current = current;
            this.others = Collections.unmodifiableList(others);
            this.partial = partial;
            this.retryable = retryable;
        }
    }

    /**
     * A title split into a base name, a lowercase key without punctuation or whitespace, and a
     * season from 0 to 98, where 0 means no suffix was found.
     */
    static final class Title {
        final String base, key;
        final int season;

        private Title(String base, int season) {
            this.base = base;
            this.season = season;
            key = PUNCTUATION.matcher(base).replaceAll("").toLowerCase(Locale.ROOT);
        }

        /**
         * Returns null when the base is empty, longer than 80 characters, or contains a NON_SEASON
         * term, when the number is unreadable or out of range, or when the key is empty.
         */
        static Title parse(String value) {
            // NFKC folds full-width digits and spaces to ASCII first, so a full-width digit suffix
            // parses like an ASCII one.
            String base = Normalizer.normalize(value, Normalizer.Form.NFKC).trim();
            Matcher explicit = EXPLICIT.matcher(base);
            Matcher bare = BARE.matcher(base);
            int number = 0;
            // The explicit season form is tried before the trailing-digit form.
            if (explicit.matches()) {
                base = explicit.group(1).trim();
                number = number(explicit.group(2));
            } else if (bare.matches()) {
                base = bare.group(1).trim();
                number = Integer.parseInt(bare.group(2));
            }
            if (base.isEmpty() || base.length() > 80 || NON_SEASON.matcher(base).find()
                    || number < 0 || number > 98) return null;
            Title result = new Title(base, number);
            return result.key.isEmpty() ? null : result;
        }

        // Digits or Chinese numerals below one hundred; -1 when unreadable.
        private static int number(String value) {
            // A leading digit means decimal; mixed forms, such as a digit followed by a numeral,
            // fail the parse and return -1.
            if (value.charAt(0) >= '0' && value.charAt(0) <= '9') {
                try {
                    return Integer.parseInt(value);
                } catch (NumberFormatException invalid) {
                    return -1;
                }
            }
            if (value.equals("两")) return 2;
            if (value.length() == 1) {
                return value.equals("十") ? 10 : NUMERALS.indexOf(value);
            }
            int marker = value.indexOf('十');
            // "十二" gives tens 1 and units 2, so 12; "二十" gives 20 and "二十三" gives 23; "十十" and
            // "一二三" give -1.
            int tens = marker == 0 ? 1 : marker == 1 ? NUMERALS.indexOf(value.charAt(0)) : -1;
            int units = marker == value.length() - 1 ? 0
                    : marker == value.length() - 2 ? NUMERALS.indexOf(value.charAt(marker + 1)) : -1;
            return tens > 0 && units >= 0 ? tens * 10 + units : -1;
        }
    }
}
