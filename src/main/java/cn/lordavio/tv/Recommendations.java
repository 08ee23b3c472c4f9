/*
 * Holds one user's recommendation state as a single JSON object, parsed from a string of at most
 * 64 KB and written back through serialize(). Playback samples, skips, dismissals and feed watch
 * or dislike events adjust per-mode genre scores, per-format biases, topic and format like/hide
 * lists and recently seen lists, and each of these writes bumps an in-memory revision counter. The
 * ranking entry points read this state and combine it with the caller's candidate arrays, history
 * and favorites, handing most scoring to RecommendationRules. Every non-private instance method is
 * synchronized, so the JSON tree and the sampling fields change only under the instance lock.
 */
package cn.lordavio.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State layout: one group per mode key holding scores, titles and seen; top-level topic, format
 * and dismissed lists; the feed_seen and feed_formats maps; the order string and two feedback
 * counters.
 */
final class Recommendations {
    /**
     * Genre vocabulary for every mode except "ai", which uses AiCatalog.GENRES instead in query
     * and in both ranking paths.
     */
    static final String[] GENRES = RecommendationRules.REAL_GENRES;
    /**
     * Milliseconds per day, used as the divisor for every decay exponent and for the age buckets
     * in pick.
     */
    static final long DAY = 86_400_000L;
    /**
     * Liked and hidden topic lists hold at most 12 entries each, and the dismissed list keeps only
     * its newest 120 ids because putStrings trims from the front.
     */
    static final int MAX_TOPICS = 12, MAX_DISMISSED = 120;
    /**
     * Upper bound on feed_seen entries, counting the id being recorded.
     */
    static final int MAX_FEED_SEEN = 120;
    /**
     * Feed exposures older than three days are dropped on the next markFeedSeen and ignored by
     * recentFeedSeenIds.
     */
    static final long FEED_SEEN_TTL = 3 * DAY;
    /**
     * Shared source for the weighted draws in query and pick; neutral() hands the same instance to
     * its copy.
     */
    private final Random random;
    /**
     * version is never stored in the JSON, so it counts changes only for the lifetime of this
     * object and restarts at 1 after reload.
     */
    private JSONObject state; private int version = 1;
    Recommendations(String json) { this(json, new Random()); }
    Recommendations(String json, Random random) {
        // A null, oversized or unparsable input all fall back to an empty state, because the
        // length check runs inside the try and any exception is swallowed.
        this.random = random; JSONObject t; try { t = new JSONObject(json.length() <= 64*1024 ? json : "{}"); }
        catch (Exception ignored) { t = new JSONObject(); }
        state = t;
    }
    synchronized int revision() { return version; }

    /**
     * Passes the tags, title plus intro text and mode (default "short") to matchGenre; callers
     * treat an empty result as "no genre" and skip scoring.
     */
    static String genre(JSONObject v) { return RecommendationRules.matchGenre(v.optString("tags"), v.optString("title") + " " + v.optString("intro"), v.optString("catalog_mode", "short")); }
    /**
     * Copies only keys present on the source, so absent metadata leaves the target's existing
     * values untouched.
     */
    static void copyMetadata(JSONObject from, JSONObject to) throws JSONException { for (String k : new String[]{"tags", "first_online_time", "catalog_mode"}) if (from.has(k)) to.put(k, from.get(k)); }
    /**
     * Values below 1e11 are taken as seconds and scaled to milliseconds, e.g. 1700000000 becomes
     * 1700000000000; results before the fixed lower bound or after now return 0, which callers
     * treat as unknown age.
     */
    static long online(JSONObject v, long now) { long t = v.optLong("first_online_time"); if (t>0 && t<100000000000L) t*=1000L; return t>=1262304000000L && t<=now ? t : 0L; }

    /**
     * Lazily creates and stores the mode group, so even read paths that go through group() add
     * keys to state, without bumping version.
     */
    private JSONObject group(String mode) throws JSONException { JSONObject g = state.optJSONObject(mode); if (g == null) { g = new JSONObject().put("scores", new JSONObject()).put("titles", new JSONObject()).put("seen", new JSONArray()); state.put(mode, g);} return g; }
    private JSONObject titles(String mode) throws JSONException { return group(mode).getJSONObject("titles"); }
    /**
     * A missing key yields a detached empty array, so nothing written to it would persist.
     */
    private JSONArray arr(String key) { JSONArray a = state.optJSONArray(key); return a != null ? a : new JSONArray(); }
    /**
     * Normalizes a stored list: trims entries, drops blanks and later duplicates, and keeps
     * first-occurrence order.
     */
    private List<String> strings(String key) {
        JSONArray a = arr(key);
        ArrayList<String> out = new ArrayList<>(a.length());
        for (int i=0; i<a.length(); i++) { String t = a.optString(i).trim(); if (!t.isEmpty() && !out.contains(t)) out.add(t); }
        return out;
    }
    /**
     * Keeps only the last max values, e.g. 14 values with max 12 keep indices 2 to 13, then
     * replaces the stored array and bumps version.
     */
    private void putStrings(String key, List<String> values, int max) {
        JSONArray a = new JSONArray(); for (int i=Math.max(0,values.size()-max); i<values.size(); i++) a.put(values.get(i));
        try { state.put(key, a); version++; } catch (JSONException ignored) {}
    }

    /**
     * Unset order reads as "balanced" before normalization.
     */
    synchronized String order() { return RecommendationRules.normalizeOrder(state.optString("order", "balanced")); }
    synchronized void setOrder(String order) { try { state.put("order", RecommendationRules.normalizeOrder(order)); version++; } catch (JSONException ignored) {} }

    synchronized List<String> likedTopics() { return strings("liked_topics"); }
    synchronized List<String> hiddenTopics() { return strings("hidden_topics"); }

    /** FEED 媒介形式偏好列表。 */
    synchronized List<String> likedFormats() { return strings("liked_formats"); }
    synchronized List<String> hiddenFormats() { return strings("hidden_formats"); }

    /** 0=中立，1=想看这种形式，-1=不想看。 */
    synchronized int formatState(String fmt) {
        // Liked is checked first, so a format present in both lists reports 1.
        String n = RecommendationRules.normalizeFormat(fmt);
        if (likedFormats().contains(n)) return 1;
        if (hiddenFormats().contains(n)) return -1;
        return 0;
    }

    /** 在 中立 -> 想看 -> 不想看 -> 中立 间循环，返回新状态（1/-1/0）。 */
    synchronized int cycleFormatPreference(String fmt) {
        // Both format lists are capped at four entries through putStrings, which drops the oldest
        // when a fifth is added.
        String n = RecommendationRules.normalizeFormat(fmt);
        List<String> likes = strings("liked_formats");
        List<String> dislikes = strings("hidden_formats");
        // Liked moves to hidden, and both lists are rewritten.
        if (likes.contains(n)) {
            likes.remove(n);
            if (!dislikes.contains(n)) dislikes.add(n);
            putStrings("liked_formats", likes, 4);
            putStrings("hidden_formats", dislikes, 4);
            return -1;
        }
        // Hidden moves back to neutral by removal alone.
        if (dislikes.contains(n)) {
            dislikes.remove(n);
            putStrings("hidden_formats", dislikes, 4);
            return 0;
        }
        // Neutral becomes liked; the format cannot be in hidden here because that case returned
        // above.
        likes.add(n);
        putStrings("liked_formats", likes, 4);
        return 1;
    }

    /** 显式“不喜欢这种形式”：写入 hidden_formats 并从 liked 撤销。 */
    synchronized void hideFormat(String fmt) {
        // Only lists that actually change are rewritten, so repeating the call on an already
        // hidden format changes nothing and does not bump version.
        String n = RecommendationRules.normalizeFormat(fmt);
        List<String> likes = strings("liked_formats");
        List<String> dislikes = strings("hidden_formats");
        if (likes.remove(n)) putStrings("liked_formats", likes, 4);
        if (!dislikes.contains(n)) { dislikes.add(n); putStrings("hidden_formats", dislikes, 4); }
    }

    /**
     * Returns true only when the topic is newly added; removal, blank input or a broad tag all
     * return false, and broad tags are never stored.
     */
    synchronized boolean toggleLikedTopic(String topic) {
        topic = topic == null ? "" : topic.trim();
        if (topic.isEmpty() || RecommendationRules.isBroadTag(topic)) return false;
        List<String> likes = strings("liked_topics");
        boolean added;
        // At 12 entries the oldest like is dropped before appending, and a new like is also
        // removed from the hidden list so the two lists stay disjoint for topics set through these
        // toggles.
        if (likes.contains(topic)) { added = false; likes.remove(topic);} else { added = true; if (likes.size() >= MAX_TOPICS) likes.remove(0); likes.add(topic);
            List<String> dislikes = strings("hidden_topics"); if (dislikes.remove(topic)) putStrings("hidden_topics", dislikes, MAX_TOPICS);
        }
        // Written in both branches, so a removal also persists and bumps version.
        putStrings("liked_topics", likes, MAX_TOPICS);
        return added;
    }

    /**
     * Mirror of toggleLikedTopic: a new hidden topic evicts the oldest at 12 and is withdrawn from
     * the liked list.
     */
    synchronized boolean toggleHiddenTopic(String topic) {
        topic = topic == null ? "" : topic.trim();
        if (topic.isEmpty() || RecommendationRules.isBroadTag(topic)) return false;
        List<String> blocks = strings("hidden_topics");
        boolean added;
        if (blocks.contains(topic)) { added = false; blocks.remove(topic);} else { added = true; if (blocks.size() >= MAX_TOPICS) blocks.remove(0); blocks.add(topic);
            List<String> likes = strings("liked_topics"); if (likes.remove(topic)) putStrings("liked_topics", likes, MAX_TOPICS);
        }
        putStrings("hidden_topics", blocks, MAX_TOPICS);
        return added;
    }

    /**
     * Builds a fresh set from the stored list on every call, so isDismissed and the ranking paths
     * each re-read the list.
     */
    synchronized Set<String> dismissedIds() { return new HashSet<>(strings("dismissed")); }
    synchronized int dismissedCount() { return strings("dismissed").size(); }
    synchronized boolean isDismissed(String id) { return id != null && !id.isEmpty() && dismissedIds().contains(id); }

    /** 清空所有已否决的 id。 */
    synchronized void clearDismissed() {
        // Only the id list is removed; genre penalties applied when items were dismissed stay in
        // the scores.
        try { state.remove("dismissed"); version++; } catch (Exception ignored) {}
    }

    /** 记录 FEED 曝光时间，只保留最多 MAX_FEED_SEEN 条未过期记录。 */
    synchronized void markFeedSeen(String id, long now) {
        // Blank ids are ignored, which lets callers pass optString results directly.
        if (id == null || id.isEmpty()) return;
        try {
            JSONObject seen = state.optJSONObject("feed_seen");
            if (seen == null) seen = new JSONObject();
            // The map is rebuilt with the new id first; the loop then copies older unexpired
            // entries until 120 exist, so a re-seen id takes the new timestamp and expired entries
            // are pruned.
            JSONObject fresh = new JSONObject();
            fresh.put(id, now);
            Iterator<String> it = seen.keys();
            while (it.hasNext() && fresh.length() < MAX_FEED_SEEN) {
                String key = it.next();
                if (id.equals(key)) continue;
                long at = seen.optLong(key, 0L);
                // Entries with no positive timestamp, or at least three days old, are not copied;
                // two days old is kept, exactly three days is dropped.
                if (at > 0 && now - at < FEED_SEEN_TTL) fresh.put(key, at);
            }
            state.put("feed_seen", fresh);
            version++;
        } catch (Exception ignored) {}
    }

    /** 未过期的已曝光 id 集合。 */
    synchronized Set<String> recentFeedSeenIds(long now) {
        // Applies the same three-day test as markFeedSeen but does not prune storage.
        Set<String> out = new HashSet<>();
        JSONObject seen = state.optJSONObject("feed_seen");
        if (seen == null) return out;
        Iterator<String> it = seen.keys();
        while (it.hasNext()) {
            String key = it.next();
            long at = seen.optLong(key, 0L);
            if (at > 0 && now - at < FEED_SEEN_TTL) out.add(key);
        }
        return out;
    }

    // ── 刷剧首页个性化学习 ────────────────────────────────────
    // 偏差值形如 {id:{value,at}}，读取时按天以 0.92 衰减，存储只随新事件变化。
    private static final double FEED_FORMAT_CAP = 28.0;
    /**
     * Cap for genre scores written by recordFeedWatch, wider than the plus or minus 5 that
     * reward() enforces.
     */
    private static final double FEED_GENRE_CAP = 10.0;

    /**
     * Returns value times 0.92 to the power of days since "at", e.g. 10 stored three days ago
     * reads as about 7.79; a missing "at" means no decay, and a future "at" is clamped so the
     * value never grows.
     */
    private double decayedMapVal(JSONObject map, String id, long now) {
        if (map == null) return 0;
        JSONObject cell = map.optJSONObject(id);
        if (cell == null) return 0;
        double raw = cell.optDouble("value", 0);
        long at = cell.optLong("at", now);
        return raw * Math.pow(0.92, Math.max(0L, now - at) / (double) DAY);
    }

    /**
     * Blank ids and a zero delta do nothing and do not bump version.
     */
    private void adjustWeight(String mapKey, String id, double delta, double lo, double hi, long now) {
        if (id == null || id.isEmpty() || delta == 0) return;
        try {
            JSONObject map = state.optJSONObject(mapKey);
            if (map == null) { map = new JSONObject(); state.put(mapKey, map); }
            // The stored value is first decayed to now, then shifted and clamped, e.g. 10 stored
            // one day ago with delta -3 becomes 6.2; the new "at" restarts the decay clock.
            double cur = Math.max(lo, Math.min(hi, decayedMapVal(map, id, now) + delta));
            map.put(id, new JSONObject().put("value", cur).put("at", now));
            version++;
        } catch (Exception ignored) {}
    }

    /** 按观看进度记分：完看或 ≥55% 强正反馈，≥20% 弱正反馈，<5% 判划走。 */
    synchronized void recordFeedWatch(JSONObject item, int percent, boolean completed, long now) {
        // Items without an id are ignored entirely, including exposure tracking.
        if (item == null) return;
        String id = item.optString("id");
        if (id.isEmpty()) return;
        // Exposure is recorded before the band check, so even noise-band views are excluded from
        // the feed for three days.
        markFeedSeen(id, now);
        double weight;
        double formatDelta;
        // Bands: 30 percent gives weight 3.2 and format +2.6, 10 percent returns with no scoring,
        // and 3 percent counts as a swipe with weight -2.2 and format -1.4.
        if (completed || percent >= 55) { weight = 5.5; formatDelta = 4.5; }
        else if (percent >= 20) { weight = 3.2; formatDelta = 2.6; }
        else if (percent >= 5 || completed) return;   // 噪音带：不计
        else { weight = -2.2; formatDelta = -1.4; }

        // 同一部剧 60 秒内多次上报不重复加分。
        if (id.equals(lastWatchReportId) && now - lastWatchReportAt < 60_000L) return;
        // The dedup marker is set only for counted events, and it matches on id alone, so any
        // second counted report for the same id within 60 seconds is dropped whatever its band.
        lastWatchReportId = id;
        lastWatchReportAt = now;

        String mode = item.optString("catalog_mode", "short");
        // The format key comes from the mode and text fields, and the same key is read back
        // through FORMAT_KEYS in rankFeedPool.
        String format = RecommendationRules.inferFormat(mode, item.optString("tags"), item.optString("title"), item.optString("intro"));
        String genre = genre(item);
        // Adds 40 percent of the weight to the mode's decayed genre score and clamps to plus or
        // minus 10, e.g. stored 2 plus 5.5 times 0.4 gives 4.2; this write relies on the counter
        // update below to bump version.
        if (!genre.isEmpty()) try {
            double cur = score(mode, genre, now) + weight * 0.4;
            group(mode).getJSONObject("scores").put(genre, new JSONObject()
                    .put("value", Math.max(-FEED_GENRE_CAP, Math.min(FEED_GENRE_CAP, cur))).put("at", now));
        } catch (Exception ignored) {}
        // Format bias takes the separate formatDelta with 0.92 daily decay, while genre scores
        // decay at 0.97.
        adjustWeight("feed_formats", format, formatDelta, -24.0, FEED_FORMAT_CAP, now);
        try {
            // Negative weight occurs only in the swipe band, so each counted event adds exactly
            // one to one counter.
            String counter = weight > 0 ? "feedback_pos" : "feedback_neg";
            state.put(counter, state.optInt(counter, 0) + 1);
            version++;
        } catch (Exception ignored) {}
    }

    /**
     * Dedup state lives only in memory and is never serialized.
     */
    private String lastWatchReportId = "";
    private long lastWatchReportAt;

    /** 显式不想看反馈：reason=tag→压制该标签，reason=format→该形式重罚，其他→该形式轻罚。 */
    synchronized void recordFeedDislike(JSONObject item, String reason, String tag, String format, long now) {
        if (item == null) return;
        // Blank ids are ignored by markFeedSeen and dismiss, but the format and counter updates
        // below still run.
        markFeedSeen(item.optString("id"), now);
        // dismiss applies a -2 genre penalty only the first time this id is dismissed.
        dismiss(item, now);   // 加入已否决列表
        String mode = item.optString("catalog_mode", "short");
        // An explicit format is normalized; otherwise it is inferred the same way as in
        // recordFeedWatch.
        String fmt = (format == null || format.isEmpty())
                ? RecommendationRules.inferFormat(mode, item.optString("tags"), item.optString("title"), item.optString("intro"))
                : RecommendationRules.normalizeFormat(format);
        // The format reason hides the format in the list and subtracts 10 from its decayed bias.
        if ("format".equals(reason)) {
            // 写入 hidden_formats 并重罚该形式。
            hideFormat(fmt);
            adjustWeight("feed_formats", fmt, -10.0, -24.0, FEED_FORMAT_CAP, now);
        } else if ("tag".equals(reason) && tag != null && !RecommendationRules.isBroadTag(tag)) {
            // toggleHiddenTopic would un-hide a topic that is already present, so it is called
            // only when absent; it also drops the tag from liked topics.
            if (!hiddenTopics().contains(tag)) toggleHiddenTopic(tag);   // 加入 hidden_topics
            // The tag's score in this mode is overwritten with -10 regardless of its previous
            // value, outside the plus or minus 5 range that reward() keeps.
            try {
                score(mode, tag, now);
                group(mode).getJSONObject("scores").put(tag, new JSONObject()
                        .put("value", -10.0).put("at", now));
            } catch (Exception ignored) {}
        } else {
            // Any other reason, including a tag reason with a null or broad tag, gets only a light
            // -3 format penalty.
            adjustWeight("feed_formats", fmt, -3.0, -24.0, FEED_FORMAT_CAP, now);
        }
        try {
            // Each dislike adds one negative event whatever branch ran; dismiss itself touches no
            // counter.
            state.put("feedback_neg", state.optInt("feedback_neg", 0) + 1);
            version++;
        } catch (Exception ignored) {}
    }

    synchronized int feedbackPositiveCount() { return state.optInt("feedback_pos", 0); }
    synchronized int feedbackNegativeCount() { return state.optInt("feedback_neg", 0); }
    /**
     * Sum of both counters, each read with a default of 0.
     */
    synchronized int feedbackEventCount() { return feedbackPositiveCount() + feedbackNegativeCount(); }

    /**
     * Returns the no-feedback message when both counters are zero, otherwise the total with the
     * positive and negative split.
     */
    synchronized String feedbackSummary() {
        int pos = feedbackPositiveCount();
        int neg = feedbackNegativeCount();
        int total = pos + neg;
        if (total <= 0) return "尚未产生推荐流刷剧反馈";
        return "已学习 " + total + " 次刷剧反馈（喜欢/深看 " + pos + " 次 · 划走/不想看 " + neg + " 次）";
    }

    // ── 「不想看」：加入 dismissed 列表，首次否决时对该题材降分 ────────────────
    synchronized void dismiss(JSONObject video, long now) {
        // Items without an id are ignored.
        if (video == null) return;
        String id = video.optString("id"); if (id.isEmpty()) return;
        // The id is moved to the end so a re-dismissed item is the last to be trimmed by the 120
        // cap; once trimmed out, a later dismissal counts as first again and re-applies the
        // penalty.
        List<String> ids = strings("dismissed"); boolean first = !ids.contains(id);
        ids.remove(id); ids.add(id); putStrings("dismissed", ids, MAX_DISMISSED);
        if (first) try { reward(video, -2, now); } catch (Exception ignored) {}
    }

    /**
     * Hidden means the id is dismissed or any hidden topic matches its tags and text under its own
     * mode.
     */
    synchronized boolean isHidden(JSONObject video) {
        if (video == null) return false;
        if (isDismissed(video.optString("id"))) return true;
        List<String> blocks = hiddenTopics(); if (blocks.isEmpty()) return false;
        String tags = video.optString("tags"), text = video.optString("title") + " " + video.optString("intro"), mode = video.optString("catalog_mode", "short");
        for (int i=0; i<blocks.size(); i++) if (RecommendationRules.matchesTopic(tags, text, mode, blocks.get(i))) return true;
        return false;
    }
    /**
     * Fetches or creates the per-title record in the item's mode, refreshing its "at" and genre;
     * getString throws for an item without an id, and every caller catches that.
     */
    private JSONObject entry(JSONObject video, long now) throws JSONException {
        JSONObject titles = titles(video.optString("catalog_mode", "short"));
        String id = video.getString("id"); JSONObject rec = titles.optJSONObject(id);
        if (rec == null) { rec = new JSONObject().put("episodes", new JSONArray()).put("watched", 0); titles.put(id, rec); }
        rec.put("at", now); rec.put("genre", genre(video));
        // Evicts the record with the smallest "at" until at most 80 remain; records missing "at"
        // read as 0 and go first, and the record just touched carries now, so it survives.
        while (titles.length() > 80) { Iterator<String> it = titles.keys(); String oldest=null; long at=Long.MAX_VALUE; while (it.hasNext()) { String k=it.next(); long a=titles.getJSONObject(k).optLong("at"); if(a<at){at=a;oldest=k;} } if(oldest==null) break; titles.remove(oldest); }
        return rec;
    }
    /**
     * Returns value times 0.97 to the power of days since "at", e.g. 4 stored ten days ago gives
     * about 2.95; missing entries or any exception give 0.
     */
    synchronized double score(String mode, String genre, long now) { try { JSONObject item = group(mode).getJSONObject("scores").optJSONObject(genre); return item == null ? 0 : item.optDouble("value", 0.0) * Math.pow(0.97, Math.max(0, now-item.optLong("at", now))/(double) DAY); } catch (Exception ignored) { return 0; } }
    /**
     * Adds delta to the decayed score and clamps to plus or minus 5, so a score of 8 left by
     * recordFeedWatch plus 1 is stored as 5.
     */
    private void reward(JSONObject video, int delta, long now) throws JSONException {
        String genre = genre(video); if (genre.isEmpty()) return; String mode = video.optString("catalog_mode", "short");
        group(mode).getJSONObject("scores").put(genre, new JSONObject().put("value", Math.max(-5, Math.min(5, score(mode, genre, now)+delta))).put("at", now)); version++;
    }
    /**
     * Previous playback sample, used to measure continuous progress between calls.
     */
    private long sampleTime; private long samplePosition; private String sampleId = ""; private int sampleEpisode;
    /**
     * A zero sampleTime makes the next sample non-continuous, so no watch time is credited across
     * the reset.
     */
    synchronized void resetSample(){sampleId="";sampleTime=0;}
    synchronized void sample(JSONObject video, int episode, int total, long playerPosition, long duration, long realTime, boolean visible, float speed, long now) {
        String id=video.optString("id");
        // An invisible player or unknown duration breaks continuity instead of crediting time.
        if(!visible||duration<=0){resetSample();return;}
        long wall=realTime-sampleTime, media=playerPosition-samplePosition;
        // Continuous means same id and episode, a prior sample, 1 to 3000 ms of wall time, and
        // media progress above zero but at most wall times max(1, speed) plus 1500; with 2000 ms
        // at speed 1.5, up to 4500 ms is accepted, so seeks are not credited.
        boolean continuous=id.equals(sampleId)&&episode==sampleEpisode&&sampleTime>0&&wall>0&&wall<=3000&&media>0&&media<=wall*Math.max(1f,speed)+1500;
        if(continuous) try {
            JSONObject rec=entry(video,now); rec.put("max_ep",Math.max(episode,rec.optInt("max_ep")));
            // Credited time is the media delta but at most twice the wall time, and the total is
            // capped at one day of milliseconds.
            rec.put("watched",Math.min(DAY,rec.optLong("watched")+Math.min(media,wall*2)));
            // Switching episodes restarts the per-episode counter.
            if(rec.optInt("active_ep")!=episode){rec.put("active_ep",episode);rec.put("ep_ms",0);}
            // Per-episode time never exceeds the episode duration.
            long active=Math.min(duration,rec.optLong("ep_ms")+media); rec.put("ep_ms",active);
            // An episode counts as done at 80 percent of its duration, with at most 512 unique
            // entries; with 10 total episodes, 8 done sets liked and rewards +4 once, otherwise 3
            // done sets engaged and rewards +1 once, and only when not liked.
            if(active>=duration*.8){JSONArray done=rec.getJSONArray("episodes");boolean exists=false;for(int i=0;i<done.length();i++)if(done.optInt(i)==episode)exists=true;if(!exists&&done.length()<512)done.put(episode);if(total>0&&done.length()>=Math.ceil(total*.8)&&!rec.optBoolean("liked")){rec.put("liked",true);reward(video,4,now);}else if(done.length()>=3&&!rec.optBoolean("liked")&&!rec.optBoolean("engaged")){rec.put("engaged",true);reward(video,1,now);}}
        } catch(Exception ignored){}
        // Updated even when the sample was not continuous, so the next call measures from this
        // one.
        sampleId=id;sampleEpisode=episode;samplePosition=playerPosition;sampleTime=realTime;
    }
    /**
     * True when at least 3 seconds were watched without going past episode 1 and without a liked
     * or engaged flag.
     */
    synchronized boolean early(JSONObject video) { try { JSONObject rec=titles(video.optString("catalog_mode","short")).optJSONObject(video.optString("id")); return rec!=null&&rec.optInt("max_ep")<=1&&rec.optLong("watched")>=3000&&!rec.optBoolean("liked")&&!rec.optBoolean("engaged"); } catch(Exception ignored){return false;} }
    /**
     * The skipped flag limits the -2 penalty to once per title; a title with no record gets a
     * fresh one with zero watch time, so early() is false and nothing is penalized.
     */
    synchronized void skipped(JSONObject video,long now) { try { JSONObject rec=entry(video,now); if(early(video)&&!rec.optBoolean("skipped")){rec.put("skipped",true);reward(video,-2,now);} } catch(Exception ignored){} }
    /**
     * Moves the id to the front of the mode's seen list, capped at 60 entries; pick excludes
     * everything in this list.
     */
    synchronized void shown(JSONObject video) { try { String mode=video.optString("catalog_mode","short"), id=video.optString("id"); JSONArray old=group(mode).getJSONArray("seen"), fresh=new JSONArray(); fresh.put(id); for(int i=0;i<old.length()&&fresh.length()<60;i++) if(!id.equals(old.optString(i))) fresh.put(old.optString(i)); group(mode).put("seen",fresh); version++; } catch(Exception ignored){} }
    /**
     * The copy round-trips through serialize(), so an oversized state is also trimmed in this
     * instance; it clears scores for the three modes and liked topics but keeps hidden topics,
     * dismissed ids and feed data, and any failure yields an empty state with a new Random.
     */
    synchronized Recommendations neutral() { try { JSONObject n=new JSONObject(serialize()); for(String m:new String[]{"short","manju","ai"}){JSONObject g=n.optJSONObject(m); if(g!=null)g.put("scores",new JSONObject());} n.remove("liked_topics"); return new Recommendations(n.toString(),random);} catch(Exception ignored){return new Recommendations("{}");} }

    synchronized String query(String mode, String current, long now) {
        // Starting the best score at 2.99 means only a genre whose decayed score plus the liked
        // bonus of 3 exceeds that threshold can win the deterministic pass; hidden genres and the
        // current genre are skipped.
        List<String> blocks=hiddenTopics(), likes=likedTopics(); String[] genres=mode.equals("ai")?AiCatalog.GENRES:GENRES; String best=""; double score=2.99;
        for(String genre:genres) if(!genre.equals(current)&&!blocks.contains(genre)){double value=score(mode,genre,now)+(likes.contains(genre)?3:0); if(value>score){score=value;best=genre;}}
        // The best genre is returned 80 percent of the time; the random draw happens only when a
        // best exists.
        if(!best.isEmpty()&&random.nextDouble()<.8) return best;
        ArrayList<String> all=new ArrayList<>(); ArrayList<Double> weights=new ArrayList<>(); double total=0;
        // Weighted fallback: each genre has a 20 percent chance of flat weight 1, otherwise
        // exp(0.7 times value), so a value of 2 weighs about 4.06.
        for(String genre:genres) if(!genre.equals(current)&&!blocks.contains(genre)){double value=score(mode,genre,now)+(likes.contains(genre)?3:0),w=random.nextDouble()<.2?1:Math.exp(value*.7); all.add(genre); weights.add(w); total+=w;}
        // If hidden topics cover every genre, the hidden filter is dropped and all genres except
        // the current one get weight 1.
        if(all.isEmpty()) for(String genre:genres) if(!genre.equals(current)){all.add(genre);weights.add(1.0);total+=1;}
        if(all.isEmpty()) return genres[0];
        // Roulette selection subtracts weights until the pick is used up; the final return covers
        // rounding leftovers.
        double pick=random.nextDouble()*total; for(int i=0;i<all.size();i++){pick-=weights.get(i); if(pick<=0) return all.get(i);} return all.get(0);
    }

    synchronized JSONObject pick(JSONArray all, String mode, String exclude, String last, long now) {
        try {
            // Excluded ids are the excluded id, every dismissed id and the mode's recently shown
            // list.
            Set<String> blocked=new HashSet<>(); blocked.add(exclude); blocked.addAll(dismissedIds()); JSONArray seen=group(mode).getJSONArray("seen"); for(int i=0;i<seen.length();i++) blocked.add(seen.optString(i));
            // Titles already marked liked are also excluded, so finished shows are not offered
            // again.
            JSONObject titles=titles(mode); Iterator<String> it=titles.keys(); while(it.hasNext()){String id=it.next(); if(titles.getJSONObject(id).optBoolean("liked"))blocked.add(id);}
            List<String> blocks=hiddenTopics(); ArrayList<JSONObject> candidates=new ArrayList<>(); Set<String> keys=new HashSet<>(); int recent=0;
            // Duplicate ids are skipped through the keys set; when last is set, items without a
            // genre or with the same genre as last are skipped to force variety.
            for(int i=0;i<all.length();i++){JSONObject video=all.optJSONObject(i); if(video==null)continue; String id=video.optString("id"), genre=genre(video); if(blocked.contains(id)||!keys.add(id)||!last.isEmpty()&&(genre.isEmpty()||genre.equals(last))) continue; boolean hidden=false; for(int j=0;j<blocks.size();j++) if(RecommendationRules.matchesTopic(video.optString("tags"),video.optString("title")+" "+video.optString("intro"),mode,blocks.get(j))){hidden=true;break;}
                // recent counts surviving candidates first put online within the last 180 days.
                if(!hidden){candidates.add(video); long at=online(video,now); if(at>0&&now-at<=180*DAY)recent++;}}
            List<String> likes=likedTopics(); ArrayList<Double> weights=new ArrayList<>(); double total=0;
            // Weight is exp(0.5 times taste) times 6, 4, 2 or 1 for ages up to 30, 90, 180 days or
            // older, and unknown age counts as oldest; e.g. taste 2 at 45 days weighs about 10.87,
            // and once three recent candidates exist, older ones weigh 0.
            for(JSONObject video:candidates){long at=online(video,now); long age=at==0?Long.MAX_VALUE:(now-at)/DAY; String genre=genre(video); double taste=score(mode,genre,now)+(likes.contains(genre)?3:0); double newness=recent>=3&&age>180?0:Math.exp(taste*.5)*(age<=30?6:age<=90?4:age<=180?2:1); weights.add(newness); total+=newness;}
            // Returns a parsed copy of the chosen item, and null when no candidate has positive
            // weight.
            if(total<=0) return null; double pick=random.nextDouble()*total; for(int i=0;i<candidates.size();i++){pick-=weights.get(i); if(pick<=0) return new JSONObject(candidates.get(i).toString());}
        } catch(Exception ignored){}
        return null;
    }

    /**
     * Pairs a chosen item with its display reason, turning a null reason into an empty string.
     */
    static final class HomePick { final JSONObject item; final String reason; HomePick(JSONObject item,String reason){this.item=item;this.reason=reason==null?"":reason;} }

    /**
     * Same ranking with no account taste profile.
     */
    synchronized List<HomePick> rankHome(JSONArray all, String mode, JSONObject recent,
            JSONObject favorites, Set<String> excludeIds, boolean personalized, long now) {
        return rankHome(all, mode, recent, favorites, excludeIds, null, personalized, now);
    }

    synchronized List<HomePick> rankHome(JSONArray all, String mode, JSONObject recent,
            JSONObject favorites, Set<String> excludeIds, RecommendationRules.AccountTasteProfile tasteProfile,
            boolean personalized, long now) {
        if (all == null || all.length() == 0) return Collections.emptyList();
        String safeMode = mode == null ? "short" : mode;
        ArrayList<RecommendationRules.Candidate> candidates = new ArrayList<>();
        HashMap<String, JSONObject> byId = new HashMap<>();
        // Only the first 60 entries are considered; null items, blank ids and repeated ids are
        // skipped, and the candidate index records its position among accepted items.
        for (int i = 0; i < Math.min(all.length(), 60); i++) {
            JSONObject video = all.optJSONObject(i);
            if (video == null) continue;
            String id = video.optString("id");
            if (id.isEmpty() || byId.containsKey(id)) continue;
            byId.put(id, video);
            candidates.add(new RecommendationRules.Candidate(id, video.optString("title"),
                    video.optString("tags"), video.optString("intro"),
                    video.optString("catalog_mode", safeMode), online(video, now), candidates.size()));
        }
        HashMap<String, Double> affinities = new HashMap<>();
        // Affinities include only non-zero decayed genre scores for this mode.
        if (personalized) {
            String[] genres = safeMode.equals("ai") ? AiCatalog.GENRES : GENRES;
            for (int i = 0; i < genres.length; i++) {
                double score = score(safeMode, genres[i], now);
                if (score != 0) affinities.put(genres[i], score);
            }
        }
        ArrayList<RecommendationRules.HistorySignal> viewingHistory = new ArrayList<>();
        // Each value in the recent map becomes a history signal, with episode defaulting to 1 and
        // count to 0.
        if (personalized && recent != null) {
            Iterator<String> it = recent.keys();
            while (it.hasNext()) {
                JSONObject recentVideo = recent.optJSONObject(it.next());
                if (recentVideo == null) continue;
                viewingHistory.add(new RecommendationRules.HistorySignal(recentVideo.optString("id"),
                        recentVideo.optString("title"), recentVideo.optString("tags"),
                        recentVideo.optString("intro"), recentVideo.optString("catalog_mode", "short"),
                        recentVideo.optInt("episode", 1), recentVideo.optInt("count", 0),
                        recentVideo.optLong("updated", 0)));
            }
        }
        ArrayList<RecommendationRules.FavoriteSignal> collections = new ArrayList<>();
        if (personalized && favorites != null) {
            Iterator<String> it = favorites.keys();
            while (it.hasNext()) {
                JSONObject favorite = favorites.optJSONObject(it.next());
                if (favorite == null) continue;
                collections.add(new RecommendationRules.FavoriteSignal(favorite.optString("id"),
                        favorite.optString("title"), favorite.optString("tags"),
                        favorite.optString("intro"), favorite.optString("catalog_mode", "short")));
            }
        }
        // Liked topics and the taste profile apply only when personalized, but hidden topics and
        // dismissed ids always filter.
        List<String> likes = personalized ? likedTopics() : Collections.<String>emptyList();
        HashSet<String> hiddenTopicSet = new HashSet<>(hiddenTopics());
        List<RecommendationRules.RankedPick> ranked = RecommendationRules.rank(candidates,
                safeMode, order(), personalized, likes, hiddenTopicSet, dismissedIds(), excludeIds,
                affinities, viewingHistory, collections, personalized ? tasteProfile : null, now);
        ArrayList<HomePick> result = new ArrayList<>(ranked.size());
        for (int i = 0; i < ranked.size(); i++) {
            RecommendationRules.RankedPick pick = ranked.get(i);
            // Ranked picks map back to the caller's own JSON objects by id, not to copies.
            JSONObject video = byId.get(pick.candidate.id);
            if (video != null) result.add(new HomePick(video, pick.reason));
        }
        return result;
    }

    /** FEED 推荐流候选排序：汇总跨模式题材分与形式偏好，交给 RecommendationRules.rankFeedPool 打分。 */
    synchronized List<HomePick> rankFeedPool(JSONArray pool, JSONObject recent, JSONObject favorites,
                                             Set<String> excludeIds, Set<String> forcedIds,
                                             String avoidFirstId, boolean personalized, long now) {
        // Same feed ranking with no account taste profile.
        return rankFeedPool(pool, recent, favorites, excludeIds, forcedIds, null,
                avoidFirstId, personalized, now);
    }

    synchronized List<HomePick> rankFeedPool(JSONArray pool, JSONObject recent, JSONObject favorites,
                                             Set<String> excludeIds, Set<String> forcedIds,
                                             RecommendationRules.AccountTasteProfile tasteProfile,
                                             String avoidFirstId,
                                             boolean personalized, long now) {
        if (pool == null || pool.length() == 0) return Collections.emptyList();
        ArrayList<RecommendationRules.Candidate> candidates = new ArrayList<>();
        HashMap<String, JSONObject> byId = new HashMap<>();
        // Up to 120 pool entries are read, with the same skipping of null, blank and duplicate ids
        // as rankHome.
        for (int i = 0; i < Math.min(pool.length(), 120); i++) {
            JSONObject item = pool.optJSONObject(i);
            if (item == null) continue;
            String id = item.optString("id");
            if (id.isEmpty() || byId.containsKey(id)) continue;
            byId.put(id, item);
            candidates.add(new RecommendationRules.Candidate(id, item.optString("title"),
                    item.optString("tags"), item.optString("intro"),
                    item.optString("catalog_mode", "short"), online(item, now), candidates.size()));
        }
        HashMap<String, Double> affinities = new HashMap<>();
        HashMap<String, Double> formatAffinities = new HashMap<>();
        if (personalized) {
            // Genre scores are summed across the format keys, e.g. 2 under one key and 1.5 under
            // another give 3.5, and each key's decayed feed_formats bias is collected alongside.
            for (String mode : RecommendationRules.FORMAT_KEYS) {
                String[] genres = "ai".equals(mode) ? AiCatalog.GENRES : GENRES;
                for (int i = 0; i < genres.length; i++) {
                    double gain = score(mode, genres[i], now);
                    if (gain != 0) {   // 跨模式同标签累加
                        Double prior = affinities.get(genres[i]);
                        affinities.put(genres[i], (prior == null ? 0.0 : prior) + gain);
                    }
                }
                double formatBias = decayedMapVal(state.optJSONObject("feed_formats"), mode, now);
                if (formatBias != 0) formatAffinities.put(mode, formatBias);
            }
        }
        ArrayList<RecommendationRules.HistorySignal> viewingHistory = new ArrayList<>();
        if (personalized && recent != null) {
            Iterator<String> it = recent.keys();
            while (it.hasNext()) {
                JSONObject r = recent.optJSONObject(it.next());
                if (r == null) continue;
                viewingHistory.add(new RecommendationRules.HistorySignal(r.optString("id"),
                        r.optString("title"), r.optString("tags"), r.optString("intro"),
                        r.optString("catalog_mode", "short"), r.optInt("episode", 1),
                        r.optInt("count", 0), r.optLong("updated", 0)));
            }
        }
        ArrayList<RecommendationRules.FavoriteSignal> collections = new ArrayList<>();
        if (personalized && favorites != null) {
            Iterator<String> it = favorites.keys();
            while (it.hasNext()) {
                JSONObject f = favorites.optJSONObject(it.next());
                if (f == null) continue;
                collections.add(new RecommendationRules.FavoriteSignal(f.optString("id"),
                        f.optString("title"), f.optString("tags"), f.optString("intro"),
                        f.optString("catalog_mode", "short")));
            }
        }
        List<String> likes = personalized ? likedTopics() : Collections.<String>emptyList();
        HashSet<String> hiddenTopicSet = new HashSet<>(hiddenTopics());
        // Liked formats apply only when personalized; hidden formats always filter.
        List<String> likeFormats = personalized ? likedFormats() : Collections.<String>emptyList();
        HashSet<String> hiddenFormatSet = new HashSet<>(hiddenFormats());
        // Besides the home-ranking inputs, the feed ranking also receives forced ids, the
        // three-day seen set and the id to avoid placing first.
        List<RecommendationRules.RankedPick> ranked = RecommendationRules.rankFeedPool(
                candidates, order(), personalized, likes, hiddenTopicSet, likeFormats, hiddenFormatSet,
                dismissedIds(), excludeIds, forcedIds, recentFeedSeenIds(now),
                affinities, formatAffinities, viewingHistory, collections,
                personalized ? tasteProfile : null, avoidFirstId, now);
        ArrayList<HomePick> result = new ArrayList<>(ranked.size());
        for (int i = 0; i < ranked.size(); i++) {
            RecommendationRules.RankedPick pick = ranked.get(i);
            JSONObject video = byId.get(pick.candidate.id);
            if (video != null) result.add(new HomePick(video, pick.reason));
        }
        return result;
    }

    /** 查询种子：先取喜欢的题材，再取账号画像常看题材，跳过已隐藏的。 */
    synchronized List<String> preferredQueries(RecommendationRules.AccountTasteProfile profile,
                                               String mode, int limit) {
        // A limit of zero or less returns an empty list at once.
        ArrayList<String> out = new ArrayList<>();
        if (limit <= 0) return out;
        List<String> hidden = hiddenTopics();
        List<String> likes = likedTopics();
        // Liked topics come first in stored order, then the profile's top topics; hidden topics
        // and repeats are skipped until the limit is reached.
        for (int i = 0; i < likes.size() && out.size() < limit; i++) {
            String topic = likes.get(i);
            if (!hidden.contains(topic) && !out.contains(topic)) out.add(topic);
        }
        if (profile != null) for (int i = 0; i < profile.topTopics.size() && out.size() < limit; i++) {
            String topic = profile.topTopics.get(i);
            if (!hidden.contains(topic) && !out.contains(topic)) out.add(topic);
        }
        return out;
    }

    synchronized String homeSummary(String mode, JSONObject recent, boolean personalized) {
        // Same summary with no account taste profile.
        return homeSummary(mode, recent, null, personalized);
    }

    synchronized String homeSummary(String mode, JSONObject recent,
                                    RecommendationRules.AccountTasteProfile tasteProfile,
                                    boolean personalized) {
        // Scans the recent map only until one entry matches the requested mode, defaulting a null
        // mode to "short".
        boolean hasModeHistory = false;
        if (recent != null) {
            String m = mode == null ? "short" : mode;
            Iterator<String> it = recent.keys();
            while (it.hasNext()) {
                JSONObject item = recent.optJSONObject(it.next());
                if (item != null && m.equals(item.optString("catalog_mode", "short"))) {
                    hasModeHistory = true;
                    break;
                }
            }
        }
        // An account profile counts only when personalized and it has top topics or a positive
        // source count.
        boolean hasAccountProfile = personalized && tasteProfile != null && (!tasteProfile.topTopics.isEmpty()
                || tasteProfile.sourceCount > 0);
        // Three labels: general when not personalized, "guess you like" with mode history or a
        // profile, and "for you" otherwise.
        String scope = !personalized ? "通用推荐"
                : (hasModeHistory || hasAccountProfile ? "猜你喜欢" : "为你推荐");
        StringBuilder sb = new StringBuilder(scope);
        if (hasAccountProfile && !tasteProfile.topTopics.isEmpty()) {
            sb.append(" · 结合账号常看（").append(tasteProfile.summaryTopics(2)).append("）");
        }
        // Every summary ends with the order label and, when any exist, the number of hidden
        // topics.
        sb.append(" · ").append(RecommendationRules.orderLabel(order()));
        int blocked = hiddenTopics().size();
        if (blocked > 0) sb.append(" · 已隐藏 ").append(blocked).append(" 类");
        return sb.toString();
    }

    /**
     * Serializing may mutate state and does not bump version: over 64 KB, the titles of all three
     * modes are cleared, with group() creating any missing group, and if the state is still too
     * large, feed_seen is dropped.
     */
    synchronized String serialize() {
        String json = state.toString();
        if (json.length() > 64 * 1024) {
            try {
                for (String m : new String[]{"short", "manju", "ai"}) group(m).put("titles", new JSONObject());
            } catch (Exception ignored) {}
            json = state.toString();
            if (json.length() > 64 * 1024) {
                // titles 清空后仍超限时丢弃 feed_seen。
                state.remove("feed_seen");
                json = state.toString();
            }
        }
        return json;
    }
}
