package cn.lordavio.tv;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's link to its content and media: standalone on the public sources, or a companion
 * service on the user's computer.
 */
class Api {
    static final String PREVIEW_NOTE = "备用预览源 360p";
    private static final String EPISODES = "/episodes?id=";
    /** Sources are kept for 30 minutes; their files stay in the media cache until cleared. */
    private static final long SOURCE_TTL_MS = 30 * 60 * 1000L;

    /** Companion address and pairing code; empty when standalone. */
    final String base, token;
    private final PlayerRequestProfile profile;
    private final File cacheDir;
    // Parallel slots of kept sources, the shape MediaCachePolicy.invalidate clears. A key is
    // "series:episode:maxHeight", a value the Source as JSON.
    private final String[] keys = new String[8], values = new String[8];
    private final long[] expiresAt = new long[8];
    private final Map<String, JSONArray> videoIds = new HashMap<>();
    private final Map<String, String> covers = new HashMap<>();

    /** The companion service at a user-given address; the message of a bad address is shown. */
    Api(String base, String token) throws Exception {
        String address = base.trim();
        while (address.endsWith("/")) address = address.substring(0, address.length() - 1);
        URI uri;
        try {
            uri = new URI(address);
        } catch (Exception invalid) {
            uri = null;
        }
        if (uri == null || uri.getHost() == null
                || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())))
            throw new IOException("服务地址无效，请输入如 http://192.168.1.5:8768 的地址");
        this.base = address;
        this.token = token.trim();
        this.profile = null;
        this.cacheDir = null;
        clearSlots();
    }

    Api(PlayerRequestProfile profile, File cacheDir) {
        this.base = "";
        this.token = "";
        this.profile = profile;
        this.cacheDir = cacheDir;
        clearSlots();
    }

    /**
     * The standalone Api, or null when this device can't use the public sources. Two things
     * decide: the batch player host needs the player identity that PlayerRequestProfile persists
     * (it throws when it can't store or read one), and every public stream is H.264, so
     * DeviceDecoders must list an H.264 decoder for at least the 360x640 preview. Without either,
     * onCreate builds the companion Api.
     */
    static Api local(MainActivity activity) {
        try {
            PlayerRequestProfile profile = new PlayerRequestProfile(activity);
            if (!new DeviceDecoders().supports("video/avc", 360, 640, 0.0)) return null;
            return new Api(profile, new File(activity.getCacheDir(), "media"));
        } catch (Exception unusable) {
            return null;
        }
    }

    static String q(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    boolean independent() {
        return profile != null;
    }

    /** Standalone is always ready; the companion needs its pairing code first. */
    boolean ready() {
        return independent() || !token.isEmpty();
    }

    JSONObject json(String pathAndQuery) throws Exception {
        if (!independent()) {
            HttpURLConnection http = companion(pathAndQuery);
            try {
                return new JSONObject(new String(body(http), StandardCharsets.UTF_8));
            } catch (JSONException notJson) {
                throw new IOException("播放服务的回复无法识别，请确认地址是电脑伴随服务");
            } finally {
                http.disconnect();
            }
        }
        if (!pathAndQuery.startsWith(EPISODES)) throw new IOException("独立模式不提供此内容");
        return episodes(URLDecoder.decode(pathAndQuery.substring(EPISODES.length()), "UTF-8"));
    }

    /**
     * {"series":{id,title,intro,count},"episodes":[{number,video_id},…]} from the public detail
     * page: one episode per vid_list entry, numbered from 1.
     */
    private JSONObject episodes(String id) throws Exception {
        JSONObject item;
        try {
            item = PublicSeasons.seriesDetail(PublicSeasons.read("/detail?series_id=" + q(id),
                    2 * 1024 * 1024, SystemClock.elapsedRealtime() + 22000L), id);
        } catch (InterruptedIOException stopped) {
            throw stopped;
        } catch (Exception failure) {
            throw new IOException("剧集信息暂不可用，请稍后重试", failure);
        }
        JSONArray ids = item.optJSONArray("vid_list");
        JSONArray episodes = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++)
            episodes.put(new JSONObject().put("number", i + 1).put("video_id", ids.getString(i)));
        synchronized (this) {
            if (videoIds.size() > 64) videoIds.clear();
            videoIds.put(id, ids == null ? new JSONArray() : ids);
            String cover = Catalog.allowedCover(item.optString("series_cover"));
            if (!cover.isEmpty()) covers.put(id, cover);
        }
        JSONObject series = new JSONObject()
                .put("id", id)
                .put("title", item.getString("series_name").trim())
                .put("intro", item.optString("series_intro"))
                .put("count", episodes.length());
        return new JSONObject().put("series", series).put("episodes", episodes);
    }

    Source media(String seriesId, int episode, int maxHeight) throws Exception {
        return media(seriesId, episode, maxHeight, false);
    }

    /** Same as media, but never answers from a kept source. */
    Source mediaFresh(String seriesId, int episode, int maxHeight) throws Exception {
        return media(seriesId, episode, maxHeight, true);
    }

    void prefetch(String seriesId, int episode, int maxHeight) throws Exception {
        // Standalone only: the download lands in the media cache and the source is kept.
        if (independent()) media(seriesId, episode, maxHeight, false);
    }

    private Source media(String seriesId, int episode, int maxHeight, boolean fresh)
            throws Exception {
        if (!independent()) {
            // GET <base>/media?id=<series>&episode=<n>&max_height=<h> answers the episode's MP4;
            // the pairing code travels as "Authorization: Bearer <code>", as on every request.
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + token);
            return new Source("", "", false, base + "/media?id=" + q(seriesId) + "&episode="
                    + episode + "&max_height=" + maxHeight, headers);
        }
        String key = seriesId + ":" + episode + ":" + maxHeight;
        synchronized (this) {
            if (fresh) MediaCachePolicy.invalidate(seriesId + ":" + episode, keys, values, expiresAt);
            else {
                Source kept = kept(key);
                if (kept != null) return kept;
            }
        }
        final String videoId = videoId(seriesId, episode);
        Source source = MediaFallback.load(
                () -> source(videoId, "", primary(videoId, maxHeight)),
                () -> source(videoId, PREVIEW_NOTE, preview(seriesId, videoId)),
                failure -> Log.w("LordavioTV", "primary_media_failure:"
                        + failure.getClass().getSimpleName()));
        synchronized (this) {
            keep(key, source);
        }
        return source;
    }

    private static Source source(String videoId, String note, File file) {
        return new Source(videoId, note, true, file.getAbsolutePath(),
                Collections.<String, String>emptyMap());
    }

    /** The episode's video id from the series' vid_list, read again when not yet known. */
    String videoId(String seriesId, int episode) throws Exception {
        JSONArray ids;
        synchronized (this) {
            ids = videoIds.get(seriesId);
        }
        if (ids == null) {
            episodes(seriesId);
            synchronized (this) {
                ids = videoIds.get(seriesId);
            }
        }
        String id = ids == null ? "" : ids.optString(episode - 1);
        if (!id.matches("[0-9]{8,19}")) throw new PlaybackUnavailable();
        return id;
    }

    /**
     * The batch player request: POST PlayerRequestProfile.url() with its headers() and
     * content-type application/json, body {"video_ids":["<video id>"]}; the answer is
     * {"code":0,"data":{"<video id>":{"video_list":[…]}}}. HTTP 429 or 503 is throttling
     * (ReadRetry.TemporaryResponse); code != 0 or no model for the id is an IOException.
     */
    File primary(String videoId, int maxHeight) throws Exception {
        HttpURLConnection http = Catalog.connection(profile.url());
        try {
            Map<String, String> headers = new HashMap<>();
            PlayerRequestProfile.headers(headers);
            for (Map.Entry<String, String> header : headers.entrySet())
                http.setRequestProperty(header.getKey(), header.getValue());
            http.setRequestProperty("content-type", "application/json");
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            byte[] request = new JSONObject().put("video_ids", new JSONArray().put(videoId))
                    .toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream output = http.getOutputStream()) {
                output.write(request);
            }
            int code = http.getResponseCode();
            if (code == 429 || code == 503)
                throw new ReadRetry.TemporaryResponse("Player service busy (" + code + ")");
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("Player service error " + code);
            JSONObject answer;
            try (InputStream input = http.getInputStream()) {
                answer = new JSONObject(new String(PublicMediaSource.read(input, 1024 * 1024),
                        StandardCharsets.UTF_8));
            }
            JSONObject data = answer.optJSONObject("data");
            JSONObject model = data == null ? null : data.optJSONObject(videoId);
            if (answer.optInt("code", -1) != 0 || model == null)
                throw new IOException("Player model missing");
            return DirectMediaSource.prepare(model, cacheDir, maxHeight).file;
        } finally {
            http.disconnect();
        }
    }

    /** The public 360p preview of the episode. */
    File preview(String seriesId, String videoId) throws Exception {
        return PublicMediaSource.prepare(seriesId, videoId, cacheDir).file;
    }

    private Source kept(String key) throws JSONException {
        for (int i = 0; i < keys.length; i++) {
            if (!keys[i].equals(key) || expiresAt[i] <= SystemClock.elapsedRealtime()) continue;
            JSONObject value = new JSONObject(values[i]);
            File file = new File(value.getString("file"));
            if (file.isFile()) return source(value.getString("video"), value.getString("note"), file);
        }
        return null;
    }

    private void keep(String key, Source source) throws JSONException {
        // The same key, else the slot that expires first (cleared slots expire at 0).
        int slot = 0;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(key)) {
                slot = i;
                break;
            }
            if (expiresAt[i] < expiresAt[slot]) slot = i;
        }
        keys[slot] = key;
        values[slot] = new JSONObject().put("video", source.primaryVideoId)
                .put("note", source.qualityNote).put("file", source.location).toString();
        expiresAt[slot] = SystemClock.elapsedRealtime() + SOURCE_TTL_MS;
    }

    private void clearSlots() {
        for (int i = 0; i < keys.length; i++) {
            keys[i] = "";
            values[i] = "";
            expiresAt[i] = 0;
        }
    }

    void clearMediaCache() throws Exception {
        if (!independent()) return;
        synchronized (this) {
            clearSlots();
        }
        File[] files = cacheDir.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            if (!files[i].delete() && files[i].exists())
                throw new IOException("Media cache not cleared");
    }

    /** Drops what is held in memory only; downloaded files stay for reuse. */
    synchronized void trimMemory() {
        videoIds.clear();
        covers.clear();
    }

    /**
     * Standalone: the series cover address its detail page gave. Companion: GET
     * <base>/cover?id=<series>, 404 when unknown. Null when there is none.
     */
    Bitmap cover(String id, MemoryProfile profile) throws Exception {
        HttpURLConnection http;
        if (independent()) {
            String address;
            synchronized (this) {
                address = covers.get(id);
            }
            if (address == null) return null;
            http = Catalog.connection(address);
        } else {
            http = open("/cover?id=" + q(id));
        }
        try {
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream input = http.getInputStream()) {
                return PosterImages.read(input, profile);
            }
        } finally {
            http.disconnect();
        }
    }

    /** A companion GET carrying the pairing code as "Authorization: Bearer <code>". */
    private HttpURLConnection open(String pathAndQuery) throws Exception {
        HttpURLConnection http = Catalog.connection(base + pathAndQuery);
        http.setRequestProperty("Authorization", "Bearer " + token);
        return http;
    }

    private HttpURLConnection companion(String pathAndQuery) throws Exception {
        HttpURLConnection http = open(pathAndQuery);
        int code;
        try {
            code = http.getResponseCode();
        } catch (ConnectException | UnknownHostException unreachable) {
            http.disconnect();
            throw new IOException("无法连接播放服务，请检查地址和电脑端伴随服务");
        }
        if (code == HttpURLConnection.HTTP_OK) return http;
        http.disconnect();
        // The service answers 401 {"error":"pairing code rejected"} to a wrong code.
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED)
            throw new IOException("配对码不正确，请输入伴随服务显示的配对码");
        throw new IOException("播放服务暂不可用（" + code + "）");
    }

    private static byte[] body(HttpURLConnection http) throws Exception {
        try (InputStream input = http.getInputStream()) {
            return PublicMediaSource.read(input, 2 * 1024 * 1024);
        }
    }

    static final class Source {
        final String primaryVideoId, qualityNote;
        final boolean local;
        /** A file path when local, else a URL. */
        final String location;
        final Map<String, String> headers;

        Source(String primaryVideoId, String qualityNote, boolean local, String location,
               Map<String, String> headers) {
            this.primaryVideoId = primaryVideoId;
            this.qualityNote = qualityNote;
            this.local = local;
            this.location = location;
            this.headers = headers;
        }
    }
}
