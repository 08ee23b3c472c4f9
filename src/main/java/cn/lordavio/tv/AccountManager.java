package cn.lordavio.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The official account after a QR login: its session, the cloud library fetched with it, the
 * account taste built from that library, and the favourite and progress pushes. The UI thread
 * reads state and toggles settings; syncLibrary and adoptAccount run on io; pushes run on a
 * single thread of their own, so toggles reach the service in the order they were made.
 */
final class AccountManager {
    private static final String ORIGIN = "https://hongguoduanju.com";
    private static final String LIBRARY_PATH = "/api/account/library";
    private static final String FAVORITE_PATH = "/api/account/favorite";
    private static final String PROGRESS_PATH = "/api/account/progress";
    private static final String EXPIRED = "红果账号登录已失效，请重新扫码登录";
    private static final long REMEMBER_MS = 30L * 24 * 60 * 60 * 1000;
    private static final long SYNC_INTERVAL_MS = 6L * 60 * 60 * 1000;
    private static final int MAX_LIBRARY = 4 * 1024 * 1024;

    /**
     * The cloud library as last synced. The lists feed buildAccountTaste; covers maps a series
     * id to its cloud cover address.
     */
    static final class CloudLibrary {
        final List<RecommendationRules.FavoriteSignal> favorites;
        final List<RecommendationRules.HistorySignal> history;
        final Map<String, String> covers;

        CloudLibrary(List<RecommendationRules.FavoriteSignal> favorites,
                     List<RecommendationRules.HistorySignal> history, Map<String, String> covers) {
            this.favorites = Collections.unmodifiableList(favorites);
            this.history = Collections.unmodifiableList(history);
            this.covers = Collections.unmodifiableMap(covers);
        }
    }

    private static final class Session {
        final String uid;
        final String name;
        final String token;
        final Map<String, String> cookies;
        /**
         * The 30 days of a remembered login count from here.
         */
        final long adoptedAtMs;

        Session(String uid, String name, String token, Map<String, String> cookies, long adoptedAtMs) {
            this.uid = uid;
            this.name = name;
            this.token = token;
            this.cookies = Collections.unmodifiableMap(new LinkedHashMap<>(cookies));
            this.adoptedAtMs = adoptedAtMs;
        }
    }

    private final Context context;
    /**
     * The account's own private prefs: settings, the sealed session and the cloud cache. The
     * user's favorites and history stay in the activity's prefs.
     */
    private final SharedPreferences store;
    private final ExecutorService pushes = Executors.newSingleThreadExecutor();
    /**
     * Orders the state changes of sync, adopt and logout with the store writes that follow
     * them. Readers use the volatile fields without it.
     */
    private final Object guard = new Object();
    private volatile Session session;
    private volatile CloudLibrary library;
    private volatile RecommendationRules.AccountTasteProfile taste;
    private volatile long lastSyncAtMs;
    private volatile int cacheRevision;

    AccountManager(Context context) {
        this.context = context;
        store = context.getSharedPreferences("lordavio-account", Context.MODE_PRIVATE);
        Session saved = null;
        try {
            String sealed = store.getString("session", "");
            if (!sealed.isEmpty()) saved = parseSession(new JSONObject(open(sealed)));
        } catch (Exception ignored) {
            // A session that no longer opens (lost key, damaged value) is a logged-out start.
        }
        if (saved != null && rememberLogin()
            && System.currentTimeMillis() - saved.adoptedAtMs < REMEMBER_MS) {
            session = saved;
            try {
                library = parseLibrary(new JSONObject(store.getString("cloud", "{}")));
                taste = RecommendationRules.buildAccountTaste(library.favorites, library.history);
            } catch (Exception ignored) {}
            lastSyncAtMs = store.getLong("last_sync_at", 0);
        } else {
            // Not remembered or past 30 days: the login and its cloud cache end here.
            store.edit().remove("session").remove("cloud").remove("last_sync_at").apply();
        }
    }

    boolean isLoggedIn() {
        return session != null;
    }

    String displayName() {
        Session current = session;
        return current == null ? "" : current.name;
    }

    boolean rememberLogin() {
        return store.getBoolean("remember_login", true);
    }

    /**
     * Kept while logged out too. Turning it off while logged in removes the sealed session, so
     * the login lasts until the app closes; turning it on seals the current one.
     */
    void setRememberLogin(boolean remember) {
        store.edit().putBoolean("remember_login", remember).apply();
        synchronized (guard) {
            Session current = session;
            if (current == null) return;
            if (!remember) {
                store.edit().remove("session").apply();
                return;
            }
            try {
                store.edit().putString("session", seal(sessionJson(current).toString())).apply();
            } catch (Exception ignored) {}
        }
    }

    boolean autoSyncProgress() {
        return store.getBoolean("auto_sync_progress", true);
    }

    void setAutoSyncProgress(boolean enabled) {
        store.edit().putBoolean("auto_sync_progress", enabled).apply();
    }

    /**
     * Runs on io. The session is sealed before it takes effect, so a sealing failure leaves the
     * app logged out. A new login starts with an empty cloud cache; the sync that follows fills
     * it.
     */
    void adoptAccount(AccountQrLogin.VerifiedAccount account) throws Exception {
        Session next = new Session(account.uid, account.displayName, account.token,
            account.cookies, System.currentTimeMillis());
        String sealed = rememberLogin() ? seal(sessionJson(next).toString()) : null;
        synchronized (guard) {
            SharedPreferences.Editor edit = store.edit()
                .remove("cloud").remove("last_sync_at");
            if (sealed != null) edit.putString("session", sealed); else edit.remove("session");
            if (!edit.commit()) throw new IOException("账号信息保存失败，请重试");
            session = next;
            library = null;
            taste = null;
            lastSyncAtMs = 0;
            cacheRevision++;
        }
    }

    /**
     * Runs on io. Fetches the cloud library, merges it into the local favorites and history
     * without replacing entries already there, and caches it for library() and tasteProfile().
     * A session the service refuses ends the login.
     */
    void syncLibrary(SharedPreferences prefs) throws Exception {
        Session current = session;
        if (current == null) throw new IOException("请先扫码登录红果账号");
        // GET https://hongguoduanju.com/api/account/library with the session cookies ->
        // {"code":0,"favorites":[{"series_id","title","tags","intro","mode","cover","updated_at"}],
        //  "history":[{"series_id","title","tags","intro","mode","video_id","episode","count",
        //  "position_ms","updated_at","cover"}]}, updated_at in ms. HTTP 401 or {"code":401}: the
        // session is no longer accepted.
        HttpURLConnection conn = connect(current, LIBRARY_PATH, "GET");
        JSONObject answer;
        try {
            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                expire(current);
                throw new IOException(EXPIRED);
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("云端同步暂不可用（HTTP " + status + "）");
            }
            answer = new JSONObject(new String(AccountDevice.readHttpBytes(conn, MAX_LIBRARY),
                StandardCharsets.UTF_8));
        } finally {
            conn.disconnect();
        }
        int code = answer.optInt("code", 0);
        if (code == 401) {
            expire(current);
            throw new IOException(EXPIRED);
        }
        if (code != 0) throw new IOException("云端同步失败，请稍后重试");
        CloudLibrary cloud = parseLibrary(answer);
        // A logout during the request drops the result.
        if (session != current) return;
        mergeLibrary(prefs, answer);
        RecommendationRules.AccountTasteProfile profile =
            RecommendationRules.buildAccountTaste(cloud.favorites, cloud.history);
        long now = System.currentTimeMillis();
        synchronized (guard) {
            if (session != current) return;
            library = cloud;
            taste = profile;
            lastSyncAtMs = now;
            cacheRevision++;
            store.edit().putString("cloud", answer.toString()).putLong("last_sync_at", now).apply();
        }
    }

    CloudLibrary library() {
        return library;
    }

    /**
     * Cached at sync, since the UI thread reads it while building home and the feed.
     */
    RecommendationRules.AccountTasteProfile tasteProfile() {
        return taste;
    }

    long lastSyncAtMs() {
        return lastSyncAtMs;
    }

    /**
     * Changes whenever library() or tasteProfile() may have changed, so rankings cached on it are
     * rebuilt.
     */
    int cacheRevision() {
        return cacheRevision;
    }

    boolean needsQuietStartupSync() {
        return session != null && System.currentTimeMillis() - lastSyncAtMs >= SYNC_INTERVAL_MS;
    }

    /**
     * UI thread, no network: clears the credentials and the cloud cache. The settings and the
     * user's favorites and history are left alone.
     */
    void logout() {
        synchronized (guard) {
            clearAccount();
        }
    }

    /**
     * "" when the cloud library has no cover for the id.
     */
    String coverUrl(String id) {
        CloudLibrary cloud = library;
        String url = cloud == null ? null : cloud.covers.get(id);
        return url == null ? "" : url;
    }

    void pushFavoriteAsync(String id, boolean favorited) {
        Session current = session;
        if (current == null) return;
        try {
            // POST https://hongguoduanju.com/api/account/favorite with the session cookies,
            // body {"series_id":"…","favorited":true} -> {"code":0}
            post(current, FAVORITE_PATH, new JSONObject()
                .put("series_id", id).put("favorited", favorited));
        } catch (Exception ignored) {}
    }

    void pushProgressAsync(String seriesId, String videoId, int episode, int positionMs, long atMs) {
        Session current = session;
        if (current == null || !autoSyncProgress()) return;
        try {
            // POST https://hongguoduanju.com/api/account/progress with the session cookies,
            // body {"series_id","video_id","episode","position_ms","at_ms"} -> {"code":0}
            post(current, PROGRESS_PATH, new JSONObject()
                .put("series_id", seriesId).put("video_id", videoId).put("episode", episode)
                .put("position_ms", positionMs).put("at_ms", atMs));
        } catch (Exception ignored) {}
    }

    /**
     * Adds the cloud favourites and history to the local buckets in the local entry shapes; an
     * id the bucket already has keeps its local entry.
     */
    static void mergeLibrary(SharedPreferences prefs, JSONObject answer) throws Exception {
        JSONObject favorites = bucket(prefs, "favorites");
        JSONObject history = bucket(prefs, "history");
        JSONArray cloudFavorites = answer.optJSONArray("favorites");
        for (int i = 0; cloudFavorites != null && i < cloudFavorites.length(); i++) {
            JSONObject item = cloudFavorites.optJSONObject(i);
            String id = item == null ? "" : item.optString("series_id");
            if (id.isEmpty() || favorites.has(id)) continue;
            favorites.put(id, localEntry(item).put("updated", item.optLong("updated_at")));
        }
        JSONArray cloudHistory = answer.optJSONArray("history");
        for (int i = 0; cloudHistory != null && i < cloudHistory.length(); i++) {
            JSONObject item = cloudHistory.optJSONObject(i);
            String id = item == null ? "" : item.optString("series_id");
            if (id.isEmpty() || history.has(id)) continue;
            history.put(id, localEntry(item)
                .put("count", item.optInt("count"))
                .put("episode", item.optInt("episode", 1))
                .put("position", item.optInt("position_ms"))
                .put("updated", item.optLong("updated_at")));
        }
        prefs.edit().putString("favorites", favorites.toString())
            .putString("history", history.toString()).commit();
    }

    private static JSONObject localEntry(JSONObject item) throws Exception {
        return new JSONObject()
            .put("id", item.optString("series_id"))
            .put("title", item.optString("title"))
            .put("tags", tags(item))
            .put("intro", item.optString("intro"))
            .put("catalog_mode", mode(item));
    }

    private static JSONObject bucket(SharedPreferences prefs, String name) {
        try {
            return new JSONObject(prefs.getString(name, "{}"));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private static CloudLibrary parseLibrary(JSONObject answer) {
        List<RecommendationRules.FavoriteSignal> favorites = new ArrayList<>();
        List<RecommendationRules.HistorySignal> history = new ArrayList<>();
        Map<String, String> covers = new HashMap<>();
        JSONArray cloudFavorites = answer.optJSONArray("favorites");
        for (int i = 0; cloudFavorites != null && i < cloudFavorites.length(); i++) {
            JSONObject item = cloudFavorites.optJSONObject(i);
            if (item == null || item.optString("series_id").isEmpty()) continue;
            favorites.add(new RecommendationRules.FavoriteSignal(item.optString("series_id"),
                item.optString("title"), tags(item), item.optString("intro"), mode(item)));
            addCover(covers, item);
        }
        JSONArray cloudHistory = answer.optJSONArray("history");
        for (int i = 0; cloudHistory != null && i < cloudHistory.length(); i++) {
            JSONObject item = cloudHistory.optJSONObject(i);
            if (item == null || item.optString("series_id").isEmpty()) continue;
            history.add(new RecommendationRules.HistorySignal(item.optString("series_id"),
                item.optString("title"), tags(item), item.optString("intro"), mode(item),
                item.optInt("episode", 1), item.optInt("count"), item.optLong("updated_at")));
            addCover(covers, item);
        }
        return new CloudLibrary(favorites, history, covers);
    }

    private static void addCover(Map<String, String> covers, JSONObject item) {
        String cover = item.optString("cover");
        if (!cover.isEmpty() && !covers.containsKey(item.optString("series_id"))) {
            covers.put(item.optString("series_id"), cover);
        }
    }

    /**
     * Local entries keep tags as one comma-joined string; the cloud may send a list.
     */
    private static String tags(JSONObject item) {
        JSONArray list = item.optJSONArray("tags");
        if (list == null) return item.optString("tags");
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            if (joined.length() > 0) joined.append(',');
            joined.append(list.optString(i));
        }
        return joined.toString();
    }

    private static String mode(JSONObject item) {
        String mode = item.optString("mode");
        return mode.isEmpty() ? "short" : mode;
    }

    private void expire(Session current) {
        synchronized (guard) {
            if (session == current) clearAccount();
        }
    }

    // Callers hold guard.
    private void clearAccount() {
        session = null;
        library = null;
        taste = null;
        lastSyncAtMs = 0;
        cacheRevision++;
        store.edit().remove("session").remove("cloud").remove("last_sync_at").apply();
    }

    private HttpURLConnection connect(Session current, String path, String method) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
        LegacyTls.configure(conn);
        conn.setRequestMethod(method);
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(15_000);
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Accept-Encoding", "gzip");
        conn.setRequestProperty("Referer", ORIGIN + "/");
        StringBuilder cookie = new StringBuilder();
        for (Map.Entry<String, String> e : current.cookies.entrySet()) {
            if (cookie.length() > 0) cookie.append("; ");
            cookie.append(e.getKey()).append('=').append(e.getValue());
        }
        if (cookie.length() > 0) conn.setRequestProperty("Cookie", cookie.toString());
        return conn;
    }

    /**
     * Fire and forget: failures are dropped, and a push queued before a logout or a new login is
     * not sent.
     */
    private void post(Session current, String path, JSONObject body) {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        pushes.execute(() -> {
            if (session != current) return;
            HttpURLConnection conn = null;
            try {
                conn = connect(current, path, "POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }
                conn.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    private static JSONObject sessionJson(Session s) throws Exception {
        return new JSONObject().put("uid", s.uid).put("name", s.name).put("token", s.token)
            .put("cookies", new JSONObject(s.cookies)).put("adopted_at", s.adoptedAtMs);
    }

    private static Session parseSession(JSONObject json) {
        Map<String, String> cookies = new LinkedHashMap<>();
        JSONObject stored = json.optJSONObject("cookies");
        if (stored != null) {
            for (Iterator<String> names = stored.keys(); names.hasNext(); ) {
                String name = names.next();
                cookies.put(name, stored.optString(name));
            }
        }
        return new Session(json.optString("uid"), json.optString("name"), json.optString("token"),
            cookies, json.optLong("adopted_at"));
    }

    // ===== Encryption at rest: AES-256-GCM, key in a file of the app's private storage =====

    private SecretKeySpec key() throws Exception {
        File file = new File(context.getFilesDir(), "account.key");
        byte[] raw = new byte[32];
        if (file.length() == raw.length) {
            try (FileInputStream in = new FileInputStream(file)) {
                int read = 0;
                while (read < raw.length) {
                    int n = in.read(raw, read, raw.length - read);
                    if (n < 0) throw new IOException("account key truncated");
                    read += n;
                }
            }
        } else {
            new SecureRandom().nextBytes(raw);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(raw);
            }
        }
        return new SecretKeySpec(raw, "AES");
    }

    /**
     * base64 of a random 12-byte IV followed by the ciphertext and its tag.
     */
    private String seal(String plain) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    private String open(String sealed) throws Exception {
        byte[] in = Base64.decode(sealed, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, in, 0, 12));
        return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
    }
}
