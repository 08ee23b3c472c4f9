/*
 * STAND-IN SERVER, not the real services. For runs and tests it stands in for every outside host
 * the app calls (PLAN.md, "Outside servers"): the public web origin (category, detail, search,
 * player pages, public and direct media, comments, QR sign-in, cloud library), the catalogue search
 * endpoint, the batch player host, the cover host, the release API with its download hosts, and the
 * companion service. It answers in the shapes the app's own code parses, from the made-up data in
 * stubs/data.json and the short H.264 clips in stubs/media/ (named <width>x<height>.mp4).
 *
 * Source folder stubs/java, a test source root of the Maven build (no test of its own).
 * Start: StandInServer.start() in the app's JVM (idempotent, also across class loaders), or
 *   java -cp <android-all jar>:<classes> cn.lordavio.tv.stubs.StandInServer   (from the repo root)
 * It listens on 127.0.0.1:443 for the https names (chosen by the Host header; port 443 needs root)
 * and on 127.0.0.1:18768 (plain http) for the companion service, pairing code 482913 (sent as
 * "Authorization: Bearer 482913"); typed on the app's companion page as http://127.0.0.1:18768.
 * The JVM that runs the app reaches it with:
 *   -Djdk.net.hosts.file=stubs/hosts
 *   -Djavax.net.ssl.trustStore=target/stand-in/trust.p12 -Djavax.net.ssl.trustStorePassword=stand-in
 *   -Djavax.net.ssl.trustStoreType=PKCS12
 * On first start keytool makes target/stand-in/server.p12 (key and certificate for HOSTS, password
 * "stand-in") and trust.p12 (that certificate alone); later starts reuse them.
 * Properties: standin.address (127.0.0.1, the https listener; another loopback address lets two
 * runs go side by side with a hosts file of their own), standin.dir (stubs), standin.target (target/stand-in), standin.companion.port
 * (18768; 0 picks a free one), standin.code (482913).
 */
package cn.lordavio.tv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer {
    static final String ORIGIN = "hongguoduanju.com";
    static final String SEARCH = "api5-sinfonlinea.novelfm.com";
    static final String PLAYER = "api5-normal-sinfonlineb.fqnovel.com";
    static final String COVERS = "img.byteimg.com";
    static final String GITHUB_API = "api.github.com", GITHUB = "github.com";
    static final String ASSETS = "release-assets.githubusercontent.com";
    static final String OBJECTS = "objects.githubusercontent.com";
    /** Every https name served; stubs/hosts maps the same names to 127.0.0.1. */
    static final String[] HOSTS = {ORIGIN, SEARCH, PLAYER, COVERS, GITHUB_API, GITHUB, ASSETS, OBJECTS};
    public static final String TRUST_STORE = "target/stand-in/trust.p12", PASSWORD = "stand-in";
    private static final String REPO = "/repos/example-user/lordavio-desktop-releases";
    private static final String DOWNLOADS = "/example-user/lordavio-desktop-releases/releases/download/";
    private static final String[][] ABIS = {{"arm64-v8a", "arm64"}, {"armeabi-v7a", "armv7"},
            {"x86_64", "x86_64"}, {"x86", "x86"}};
    private static final Pattern RANGE = Pattern.compile("bytes=([0-9]{0,15})-([0-9]{0,15})");
    private static final long QR_TTL_MS = 120_000;

    /** What start() hands back: where the companion service listens and its pairing code. */
    public static final class Started {
        public final String companionBase, pairingCode;
        Started(String companionBase, String pairingCode) {
            this.companionBase = companionBase;
            this.pairingCode = pairingCode;
        }
    }

    private static final class Series {
        final String id, title, group, mode, intro;
        final long online;
        final boolean finished;
        final List<String> tags = new ArrayList<>(), videos = new ArrayList<>();
        byte[] cover;

        Series(JSONObject item) throws Exception {
            id = item.getString("id");
            title = item.getString("title");
            group = item.optString("group");
            mode = item.getString("mode");
            intro = item.optString("intro");
            online = item.optLong("first_online_time");
            finished = item.optBoolean("finished");
            JSONArray list = item.getJSONArray("tags");
            for (int i = 0; i < list.length(); i++) tags.add(list.getString(i));
            list = item.getJSONArray("episodes");
            for (int i = 0; i < list.length(); i++) videos.add(list.getString(i));
        }

        String coverUrl() { return "https://" + COVERS + "/cover/" + id + ".png"; }

        String tagText() { return String.join(",", tags); }

        /** "" and "全部" match everything; otherwise title, intro or a tag must contain the query. */
        boolean matches(String query) {
            String q = query.trim().toLowerCase(Locale.ROOT);
            if (q.isEmpty() || q.equals("全部")) return true;
            if (title.toLowerCase(Locale.ROOT).contains(q) || intro.contains(q)) return true;
            for (String tag : tags) if (tag.contains(q)) return true;
            return false;
        }

        /** The entry shape of the category and detail pages. */
        JSONObject card() throws Exception {
            return new JSONObject().put("series_id", id).put("series_name", title)
                    .put("episode_cnt", videos.size()).put("series_intro", intro)
                    .put("tags", new JSONArray(tags)).put("first_online_time", online)
                    .put("series_cover", coverUrl());
        }

        /** The item shape of the companion's /catalog. */
        JSONObject item() throws Exception {
            return new JSONObject().put("id", id).put("title", title).put("count", videos.size())
                    .put("intro", intro).put("tags", tagText()).put("first_online_time", online)
                    .put("catalog_mode", mode);
        }
    }

    private static final class Video {
        final int width, height;
        final byte[] bytes;
        Video(int width, int height, byte[] bytes) {
            this.width = width;
            this.height = height;
            this.bytes = bytes;
        }
    }

    private final JSONObject data;
    private final String code;
    private final SecureRandom random = new SecureRandom();
    /** Newest first, by first_online_time. */
    private final List<Series> series = new ArrayList<>();
    private final Map<String, Series> byId = new HashMap<>(), byVideo = new HashMap<>();
    /** Smallest first; the first is the public 360x640 preview. */
    private final List<Video> videos = new ArrayList<>();
    private final JSONArray releases = new JSONArray();
    private final Map<String, byte[]> apks = new HashMap<>();
    // Sign-in state: QR token -> {issued at, polls}; confirm tickets; live session ids.
    private final Map<String, long[]> qrCodes = new HashMap<>();
    private final Set<String> tickets = new HashSet<>(), sessions = new HashSet<>();
    // The cloud library: series id -> entry, as pushed (or seeded from data.json's account).
    private final Map<String, JSONObject> favorites = new LinkedHashMap<>(), history = new LinkedHashMap<>();

    private StandInServer(Path dir, String code) throws Exception {
        this.code = code;
        data = new JSONObject(new String(Files.readAllBytes(dir.resolve("data.json")), StandardCharsets.UTF_8));
        JSONArray list = data.getJSONArray("series");
        for (int i = 0; i < list.length(); i++) series.add(new Series(list.getJSONObject(i)));
        series.sort((a, b) -> Long.compare(b.online, a.online));
        for (Series item : series) {
            byId.put(item.id, item);
            for (String video : item.videos) byVideo.put(video, item);
            item.cover = cover(item);
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir.resolve("media"), "*x*.mp4")) {
            for (Path file : files) {
                String[] size = file.getFileName().toString().replace(".mp4", "").split("x");
                videos.add(new Video(Integer.parseInt(size[0]), Integer.parseInt(size[1]), Files.readAllBytes(file)));
            }
        }
        videos.sort((a, b) -> Integer.compare(a.width * a.height, b.width * b.height));
        if (videos.isEmpty() || videos.get(0).width != 360) throw new IOException("stubs/media needs 360x640.mp4");
        long now = System.currentTimeMillis();
        JSONObject account = data.getJSONObject("account");
        JSONArray seeds = account.getJSONArray("favorites");
        for (int i = 0; i < seeds.length(); i++) favorite(byId.get(seeds.getString(i)), true, now - 2 * 86_400_000L);
        seeds = account.getJSONArray("history");
        for (int i = 0; i < seeds.length(); i++) {
            JSONObject seed = seeds.getJSONObject(i);
            Series item = byId.get(seed.getString("series_id"));
            int episode = seed.getInt("episode");
            progress(item, item.videos.get(episode - 1), episode, seed.getLong("position_ms"), now - 86_400_000L);
        }
        buildReleases();
    }

    public static Started start() throws Exception {
        // The system properties are shared by every class loader (Robolectric sandboxes included),
        // so a second start anywhere in this JVM finds the running server instead of binding again.
        synchronized (System.getProperties()) {
            String running = System.getProperty("standin.running");
            if (running == null) {
                StandInServer server = new StandInServer(Paths.get(System.getProperty("standin.dir", "stubs")),
                        System.getProperty("standin.code", "482913"));
                running = server.listen(Integer.getInteger("standin.companion.port", 18768));
                System.setProperty("standin.running", running);
            }
            String[] parts = running.split(" ");
            return new Started(parts[0], parts[1]);
        }
    }

    public static void main(String[] args) throws Exception {
        Started started = start();
        System.out.println("Stand-in server: https://127.0.0.1:443 for " + String.join(", ", HOSTS));
        System.out.println("Companion service: " + started.companionBase + "  pairing code: " + started.pairingCode);
        System.out.println("Trust store: " + System.getProperty("standin.target", "target/stand-in") + "/trust.p12 ("
                + PASSWORD + ")");
        Thread.currentThread().join();
    }

    private String listen(int companionPort) throws Exception {
        ExecutorService pool = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stand-in");
            thread.setDaemon(true);
            return thread;
        });
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1")), 443), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.createContext("/", exchange -> serve(exchange, false));
        https.setExecutor(pool);
        HttpServer companion = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), companionPort), 64);
        companion.createContext("/", exchange -> serve(exchange, true));
        companion.setExecutor(pool);
        // The servers' dispatcher threads take the daemon flag of the thread that starts them, so
        // they are started from a daemon thread and never keep a finished JVM alive.
        Thread starter = new Thread(() -> { https.start(); companion.start(); });
        starter.setDaemon(true);
        starter.start();
        starter.join();
        return "http://127.0.0.1:" + companion.getAddress().getPort() + " " + code;
    }

    /** The server's key and certificate for HOSTS, made once with keytool, and its trust store. */
    private static SSLContext tls() throws Exception {
        Path target = Paths.get(System.getProperty("standin.target", "target/stand-in"));
        Path server = target.resolve("server.p12"), trust = target.resolve("trust.p12");
        Path names = target.resolve("names.txt"), cert = target.resolve("server.pem");
        String san = "SAN=dns:" + String.join(",dns:", HOSTS);
        if (!Files.isRegularFile(server) || !Files.isRegularFile(trust) || !Files.isRegularFile(names)
                || !san.equals(new String(Files.readAllBytes(names), StandardCharsets.UTF_8))) {
            Files.createDirectories(target);
            Files.deleteIfExists(server);
            Files.deleteIfExists(trust);
            keytool("-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=stand-in", "-ext", san, "-keystore", server.toString(), "-storetype", "PKCS12",
                    "-storepass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "stand-in", "-keystore", server.toString(),
                    "-storepass", PASSWORD, "-file", cert.toString());
            keytool("-importcert", "-noprompt", "-alias", "stand-in", "-file", cert.toString(),
                    "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
            Files.write(names, san.getBytes(StandardCharsets.UTF_8));
        }
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream input = Files.newInputStream(server)) { keys.load(input, PASSWORD.toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        managers.init(keys, PASSWORD.toCharArray());
        // The first provider's TLS: under Robolectric that is Conscrypt, which it puts first and
        // beside which the JDK's own TLS no longer starts (its EC groups fail to initialise).
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        // One engine now, so the JDK's TLS is initialised before a test runner adds Conscrypt.
        context.createSSLEngine();
        return context;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
    }

    private void serve(HttpExchange x, boolean companion) {
        try {
            String path = x.getRequestURI().getPath();
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT)
                    .replaceFirst(":[0-9]+$", "");
            if (companion) companion(x, path, q);
            else if (host.equals(ORIGIN)) origin(x, path, q);
            else if (host.equals(SEARCH)) search(x, path);
            else if (host.equals(PLAYER)) player(x, path);
            else if (host.equals(COVERS) && path.matches("/cover/[0-9]+\\.png")) cover(x, path.substring(7, path.length() - 4));
            else if (host.equals(GITHUB_API) || host.equals(GITHUB) || host.equals(ASSETS) || host.equals(OBJECTS))
                release(x, host, path, q);
            else json(x, 404, new JSONObject().put("error", "not found"));
        } catch (Exception failure) {
            try { json(x, 500, new JSONObject().put("error", String.valueOf(failure))); } catch (Exception ignored) { }
        } finally {
            x.close();
        }
    }

    // ---- public web origin --------------------------------------------------------------------

    private void origin(HttpExchange x, String path, Map<String, String> q) throws Exception {
        Matcher player = Pattern.compile("/player/([0-9]+)/([0-9]+)").matcher(path);
        Matcher preview = Pattern.compile("/video/public/([0-9]+)/360p\\.mp4").matcher(path);
        Matcher direct = Pattern.compile("/video/direct/([0-9]+)/([0-9]+)p\\.mp4").matcher(path);
        if (path.startsWith("/category/")) category(x, path);
        else if (path.equals("/detail")) detail(x, q.getOrDefault("series_id", ""));
        else if (path.equals("/api/search/result")) searchResult(x, q);
        else if (player.matches()) playerPage(x, player.group(1), player.group(2));
        else if (preview.matches() && byVideo.containsKey(preview.group(1))) media(x, videos.get(0).bytes);
        else if (direct.matches() && byVideo.containsKey(direct.group(1)) && video(direct.group(2)) != null)
            media(x, video(direct.group(2)).bytes);
        else if (path.equals("/api/danmaku/list")) danmaku(x, q);
        else if (path.startsWith("/passport/")) passport(x, path, q);
        else if (path.startsWith("/api/account/")) account(x, path);
        else send(x, 404, "text/html; charset=utf-8", "<h1>404</h1>".getBytes(StandardCharsets.UTF_8));
    }

    /** A page carrying its data the way the site does: a _ROUTER_DATA script. */
    private static void page(HttpExchange x, String key, JSONObject value) throws Exception {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>stand-in</title></head><body>"
                + "<div id=\"root\"></div><script>_ROUTER_DATA = "
                + new JSONObject().put("loaderData", new JSONObject().put(key, value)) + "</script></body></html>";
        send(x, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** /category/{real-drama|comic-drama|ai-drama}[/{genre slug}]: that mode's series, newest first. */
    private void category(HttpExchange x, String path) throws Exception {
        String[] parts = path.split("/");
        String mode = parts.length < 3 ? "" : parts[2].equals("real-drama") ? "short"
                : parts[2].equals("comic-drama") ? "manju" : parts[2].equals("ai-drama") ? "ai" : "";
        String genre = mode.isEmpty() || parts.length > 4 ? null : parts.length < 4 ? ""
                : data.getJSONObject(mode.equals("short") ? "real_paths" : "ai_paths").optString(parts[3], null);
        if (genre == null) {
            send(x, 404, "text/html; charset=utf-8", "<h1>404</h1>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONArray list = new JSONArray();
        for (Series item : series)
            if (item.mode.equals(mode) && (genre.isEmpty() || item.tags.contains(genre))) list.put(item.card());
        page(x, "category_page", new JSONObject().put("isSuccess", true).put("seriesList", list));
    }

    private void detail(HttpExchange x, String id) throws Exception {
        Series item = byId.get(id);
        if (item == null) {
            send(x, 404, "text/html; charset=utf-8", "<h1>404</h1>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int count = item.videos.size();
        JSONObject detail = item.card()
                .put("season_info", new JSONObject().put("series_group_id", item.group))
                .put("vid_list", new JSONArray(item.videos))
                .put("series_episode_info", new JSONObject().put("episode_cnt", count)
                        .put("episode_total_cnt", count).put("series_status", item.finished ? 1 : 0));
        page(x, "detail_page", new JSONObject().put("isSuccess", true).put("seriesDetail", detail));
    }

    /** Pages of 10 series whose title, intro or tags hold the query. */
    private void searchResult(HttpExchange x, Map<String, String> q) throws Exception {
        int page = number(q.get("page"), 1);
        if (page < 1) {
            json(x, 400, new JSONObject().put("error", "bad page"));
            return;
        }
        List<Series> hits = new ArrayList<>();
        for (Series item : series) if (item.matches(q.getOrDefault("query", ""))) hits.add(item);
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * 10; i < Math.min(hits.size(), page * 10); i++) {
            Series item = hits.get(i);
            list.put(new JSONObject().put("doc_type", 23).put("video_data", new JSONObject()
                    .put("series_id", item.id).put("series_title", item.title)
                    .put("episode_cnt", item.videos.size()).put("series_cover", item.coverUrl())
                    .put("disable_play", false)));
        }
        json(x, 200, new JSONObject().put("pageNum", page).put("hasMore", hits.size() > page * 10)
                .put("searchList", list));
    }

    /** The episode page: a flat publicVideoSeo object describing the 360x640 preview. */
    private void playerPage(HttpExchange x, String seriesId, String videoId) throws Exception {
        Series item = byId.get(seriesId);
        if (item == null || !item.videos.contains(videoId)) {
            send(x, 404, "text/html; charset=utf-8", "<h1>404</h1>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Video preview = videos.get(0);
        page(x, "player_page", new JSONObject().put("publicVideoSeo", new JSONObject()
                .put("seriesId", seriesId).put("itemId", videoId).put("title", item.title)
                .put("episode", item.videos.indexOf(videoId) + 1).put("available", true)
                .put("width", preview.width).put("height", preview.height)));
    }

    /** Comments spread over the episode from data.json's list: every 1.3 s, below duration_ms. */
    private void danmaku(HttpExchange x, Map<String, String> q) throws Exception {
        Series item = byId.get(q.getOrDefault("series_id", ""));
        int episode = item == null ? -1 : item.videos.indexOf(q.getOrDefault("video_id", ""));
        if (episode < 0) {
            json(x, 404, new JSONObject().put("items", new JSONArray()));
            return;
        }
        long duration = number(q.get("duration_ms"), 0);
        JSONArray texts = data.getJSONArray("comments"), items = new JSONArray();
        for (int i = 0; i < 2000; i++) {
            long offset = 700 + i * 1300L + episode * 97L % 500;
            if (offset >= duration) break;
            items.put(new JSONObject().put("id", "c" + (episode + 1) + "-" + i)
                    .put("text", texts.getString((episode + i) % texts.length())).put("offset_ms", offset));
        }
        json(x, 200, new JSONObject().put("items", items));
    }

    // ---- sign-in (plays the phone too) and the cloud library -----------------------------------

    /** Synchronized, like account(): the only handlers that change state. */
    private synchronized void passport(HttpExchange x, String path, Map<String, String> q) throws Exception {
        long now = System.currentTimeMillis();
        JSONObject answer = new JSONObject().put("message", "success");
        switch (path) {
            case "/passport/web/get_qrcode/": {
                String token = secret();
                qrCodes.put(token, new long[]{now, 0});
                json(x, 200, answer.put("data", new JSONObject().put("token", token).put("error_code", 0)
                        .put("qrcode_index_url", "https://" + ORIGIN + "/passport/web/scan/?token=" + token)
                        .put("expire_time", QR_TTL_MS / 1000)));
                return;
            }
            case "/passport/web/check_qrconnect/": {
                // The phone's part: the first poll sees a new code, the second a scan, the third
                // the confirmation with its redirect.
                long[] state = qrCodes.get(q.getOrDefault("token", ""));
                JSONObject status = new JSONObject().put("error_code", 0);
                if (state == null || now - state[0] > QR_TTL_MS) status.put("status", "expired");
                else if (++state[1] < 3) status.put("status", state[1] == 1 ? "new" : "scanned");
                else {
                    String ticket = secret();
                    tickets.add(ticket);
                    qrCodes.remove(q.get("token"));
                    status.put("status", "confirmed")
                            .put("redirect_url", "https://" + ORIGIN + "/passport/sso/login/callback/?ticket=" + ticket);
                }
                json(x, 200, answer.put("data", status));
                return;
            }
            case "/passport/sso/login/callback/":
                if (!tickets.contains(q.getOrDefault("ticket", ""))) break;
                cookie(x, "passport_csrf_token", secret());
                x.getResponseHeaders().set("Location", "/passport/sso/finish/?ticket=" + q.get("ticket"));
                send(x, 302, null, new byte[0]);
                return;
            case "/passport/sso/finish/": {
                if (!tickets.remove(q.getOrDefault("ticket", ""))) break;
                String session = secret();
                sessions.add(session);
                for (String name : new String[]{"sessionid", "sessionid_ss", "sid_tt"}) cookie(x, name, session);
                cookie(x, "sid_guard", session + "%7C" + now / 1000 + "%7C2592000");
                cookie(x, "uid_tt", secret());
                x.getResponseHeaders().set("x-tt-token", "00" + session);
                send(x, 200, "text/html; charset=utf-8", "<p>signed in</p>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            case "/passport/account/info/v2/": {
                JSONObject account = data.getJSONObject("account");
                if (signedIn(x)) json(x, 200, answer.put("data", new JSONObject().put("error_code", 0)
                        .put("user_id", Long.parseLong(account.getString("user_id")))
                        .put("user_id_str", account.getString("user_id"))
                        .put("screen_name", account.getString("screen_name"))));
                else json(x, 200, new JSONObject().put("message", "error").put("data", new JSONObject()
                        .put("error_code", 4001).put("description", "session expired")));
                return;
            }
            default:
        }
        json(x, 403, new JSONObject().put("message", "error").put("data", new JSONObject().put("error_code", 403)));
    }

    private static void cookie(HttpExchange x, String name, String value) {
        x.getResponseHeaders().add("Set-Cookie", name + "=" + value
                + "; Path=/; Domain=." + ORIGIN + "; Max-Age=2592000; HttpOnly; Secure");
    }

    private boolean signedIn(HttpExchange x) {
        String header = x.getRequestHeaders().getFirst("Cookie");
        for (String pair : header == null ? new String[0] : header.split(";")) {
            String[] part = pair.trim().split("=", 2);
            if (part.length == 2 && (part[0].equals("sessionid") || part[0].equals("sessionid_ss")
                    || part[0].equals("sid_tt")) && sessions.contains(part[1])) return true;
        }
        return false;
    }

    /** The account's library and the pushes into it; only with a live session cookie. */
    private synchronized void account(HttpExchange x, String path) throws Exception {
        if (!signedIn(x)) {
            json(x, 401, new JSONObject().put("code", 401).put("message", "session expired"));
            return;
        }
        if (path.equals("/api/account/library")) {
            json(x, 200, new JSONObject().put("code", 0).put("favorites", newest(favorites))
                    .put("history", newest(history)));
            return;
        }
        JSONObject body = x.getRequestMethod().equals("POST")
                ? new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
        Series item = body == null ? null : byId.get(body.optString("series_id"));
        if (item != null && path.equals("/api/account/favorite")) {
            favorite(item, body.getBoolean("favorited"), System.currentTimeMillis());
            json(x, 200, new JSONObject().put("code", 0));
        } else if (item != null && path.equals("/api/account/progress")
                && body.optInt("episode") >= 1 && body.optInt("episode") <= item.videos.size()) {
            // The episode number decides; a companion run has no video id to send.
            int episode = body.getInt("episode");
            progress(item, item.videos.get(episode - 1), episode, body.getLong("position_ms"), body.getLong("at_ms"));
            json(x, 200, new JSONObject().put("code", 0));
        } else json(x, 400, new JSONObject().put("code", 400).put("message", "unknown series or episode"));
    }

    private void favorite(Series item, boolean favorited, long at) throws Exception {
        favorites.remove(item.id);
        if (favorited) favorites.put(item.id, new JSONObject().put("series_id", item.id).put("title", item.title)
                .put("tags", item.tagText()).put("intro", item.intro).put("mode", item.mode)
                .put("cover", item.coverUrl()).put("updated_at", at));
    }

    private void progress(Series item, String videoId, int episode, long positionMs, long at) throws Exception {
        history.put(item.id, new JSONObject().put("series_id", item.id).put("title", item.title)
                .put("tags", item.tagText()).put("intro", item.intro).put("mode", item.mode)
                .put("video_id", videoId).put("episode", episode).put("count", item.videos.size())
                .put("position_ms", positionMs).put("updated_at", at).put("cover", item.coverUrl()));
    }

    private static JSONArray newest(Map<String, JSONObject> entries) throws Exception {
        List<JSONObject> list = new ArrayList<>(entries.values());
        list.sort((a, b) -> Long.compare(b.optLong("updated_at"), a.optLong("updated_at")));
        return new JSONArray(list);
    }

    // ---- catalogue search endpoint, batch player host, covers ---------------------------------

    /** POST search: tab 13 searches the manju series, any other tab the short ones; offset/limit pages. */
    private void search(HttpExchange x, String path) throws Exception {
        if (!path.equals("/novelfm/bookmall/search/page/v1/") || !x.getRequestMethod().equals("POST")) {
            json(x, 404, new JSONObject().put("code", 404).put("message", "not found"));
            return;
        }
        JSONObject body = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String mode = body.optInt("tab_type") == 13 ? "manju" : "short";
        int offset = Math.max(0, body.optInt("offset")), limit = Math.max(1, Math.min(20, body.optInt("limit", 20)));
        List<Series> hits = new ArrayList<>();
        for (Series item : series) if (item.mode.equals(mode) && item.matches(body.optString("query"))) hits.add(item);
        JSONArray cells = new JSONArray();
        for (int i = offset; i < Math.min(hits.size(), offset + limit); i++) {
            Series item = hits.get(i);
            cells.put(new JSONObject().put("cell_type", 1).put("book_data", new JSONArray().put(new JSONObject()
                    .put("book_id", item.id).put("book_name", item.title).put("chapter_number", item.videos.size())
                    .put("serial_count", item.videos.size()).put("abstract", item.intro)
                    .put("thumb_url", item.coverUrl()).put("tags", item.tagText())
                    .put("first_online_time", item.online))));
        }
        json(x, 200, new JSONObject().put("code", 0).put("message", "success").put("data", new JSONObject()
                .put("has_more", hits.size() > offset + limit).put("next_offset", offset + cells.length())
                .put("search_data", cells)));
    }

    /** POST {"video_ids":[…]}: a video model with every stand-in file for each known id. */
    private void player(HttpExchange x, String path) throws Exception {
        if (!path.equals("/novel/player/multi_video_model/player/v1") || !x.getRequestMethod().equals("POST")) {
            json(x, 404, new JSONObject().put("code", 404).put("message", "not found"));
            return;
        }
        JSONArray ids = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .optJSONArray("video_ids");
        if (ids == null) {
            json(x, 200, new JSONObject().put("code", 10001).put("message", "video_ids missing"));
            return;
        }
        JSONObject models = new JSONObject();
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.optString(i);
            if (!byVideo.containsKey(id)) continue;
            JSONArray list = new JSONArray();
            for (Video video : videos)
                list.put(new JSONObject().put("codec_type", "h264").put("size", video.bytes.length)
                        .put("vwidth", video.width).put("vheight", video.height)
                        .put("main_url", "https://" + ORIGIN + "/video/direct/" + id + "/" + video.height + "p.mp4"));
            models.put(id, new JSONObject().put("video_list", list));
        }
        json(x, 200, new JSONObject().put("code", 0).put("message", "success").put("data", models));
    }

    private Video video(String height) {
        for (Video video : videos) if (String.valueOf(video.height).equals(height)) return video;
        return null;
    }

    private void cover(HttpExchange x, String id) throws Exception {
        Series item = byId.get(id);
        if (item == null) json(x, 404, new JSONObject().put("error", "unknown series"));
        else send(x, 200, "image/png", item.cover);
    }

    /** A 180x240 poster drawn from the series: a gradient in a hue of its id, one bar per episode. */
    private static byte[] cover(Series item) throws Exception {
        int width = 180, height = 240;
        int step = Math.max(3, 160 / item.videos.size());
        float hue = (item.id.hashCode() & 0xffff) / 65536f;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                boolean bar = y > 200 && y < 220 && x >= 10 && x < 170
                        && (x - 10) % step < step - 2 && (x - 10) / step < item.videos.size();
                int rgb = java.awt.Color.HSBtoRGB(hue, bar ? 0.2f : 0.6f, bar ? 0.95f : 0.9f - 0.6f * y / height);
                raw.write(rgb >> 16 & 255);
                raw.write(rgb >> 8 & 255);
                raw.write(rgb & 255);
            }
        }
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(packed)) { raw.writeTo(deflate); }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write(int32(width));
        header.write(int32(height));
        header.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit RGB
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", packed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] body) throws Exception {
        byte[] typed = (type + new String(body, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(typed);
        png.write(int32(body.length));
        png.write(typed);
        png.write(int32((int) crc.getValue()));
    }

    private static byte[] int32(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    // ---- release API and downloads ------------------------------------------------------------

    /**
     * The release list from data.json, newest first, in the API's shape. A tv-v release gets one
     * APK asset per listed ABI, named as the app looks for it; the APK is a zip built here (a note
     * and lib/<abi>/) that no origin check accepts.
     */
    private void buildReleases() throws Exception {
        JSONArray list = data.getJSONArray("releases");
        for (int i = 0; i < list.length(); i++) {
            JSONObject release = list.getJSONObject(i);
            String tag = release.getString("tag"), version = tag.replaceFirst("^(tv-)?v", "");
            JSONArray abis = release.getJSONArray("abis"), assets = new JSONArray();
            for (int a = 0; a < abis.length(); a++) {
                String abi = abis.getString(a), suffix = null;
                for (String[] known : ABIS) if (known[0].equals(abi)) suffix = known[1];
                String name = "LordavioTV-" + version + "-standalone-" + suffix + ".apk";
                byte[] apk = apk(tag, abi, release.getString("notes"));
                String id = String.valueOf(70_000 + i * 10 + a);
                apks.put(id, apk);
                StringBuilder digest = new StringBuilder("sha256:");
                for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) digest.append(String.format("%02x", b & 255));
                assets.put(new JSONObject().put("id", Long.parseLong(id)).put("name", name).put("size", apk.length)
                        .put("digest", digest).put("content_type", "application/vnd.android.package-archive")
                        .put("state", "uploaded").put("url", "https://" + GITHUB_API + REPO + "/releases/assets/" + id)
                        .put("browser_download_url", "https://" + GITHUB + DOWNLOADS + tag + "/" + name));
            }
            releases.put(new JSONObject().put("id", 600 + i).put("tag_name", tag).put("name", tag)
                    .put("draft", false).put("prerelease", false).put("body", release.getString("notes"))
                    .put("published_at", release.getString("published_at")).put("assets", assets)
                    .put("html_url", "https://" + GITHUB + "/example-user/lordavio-desktop-releases/releases/tag/" + tag));
        }
    }

    private static byte[] apk(String tag, String abi, String notes) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        String note = "Stand-in package made by StandInServer from stubs/data.json (" + tag + ", " + abi
                + "). Not an Android build: the update check refuses it.\n" + notes + "\n";
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : new String[]{"assets/stand-in.txt", "lib/" + abi + "/libstandin.so"}) {
                ZipEntry entry = new ZipEntry(name);
                entry.setTime(1_700_000_000_000L); // fixed, so size and digest stay the same across starts
                zip.putNextEntry(entry);
                zip.write(note.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private void release(HttpExchange x, String host, String path, Map<String, String> q) throws Exception {
        Matcher asset = Pattern.compile(REPO + "/releases/assets/([0-9]+)").matcher(path);
        Matcher stored = Pattern.compile("/assets/([0-9]+)").matcher(path);
        // Real GitHub rejects API requests that carry no User-Agent header and rate-limits
        // unauthenticated calls, reporting the limits in X-RateLimit headers. This stub reads no
        // request headers here and never limits.
        if (host.equals(GITHUB_API) && path.equals(REPO + "/releases")) {
            // The page sizes follow GitHub's defaults: 30 a page, clamped to at most 100. Unlike
            // GitHub, no Link header names the next page. A page past the end comes back as an
            // empty array, so a client must stop on a short or empty page.
            int perPage = Math.max(1, Math.min(100, number(q.get("per_page"), 30))), page = Math.max(1, number(q.get("page"), 1));
            JSONArray slice = new JSONArray();
            for (int i = (page - 1) * perPage; i < Math.min(releases.length(), page * perPage); i++) slice.put(releases.get(i));
            json(x, 200, slice);
        } else if (host.equals(GITHUB_API) && asset.matches() && apks.containsKey(asset.group(1))) {
            // GitHub answers this asset URL with the asset's JSON unless the request's Accept
            // header asks for application/octet-stream, and only then redirects. This stub
            // redirects whatever the Accept header says.
            redirect(x, asset.group(1));
        } else if (host.equals(GITHUB) && path.startsWith(DOWNLOADS)) {
            String wanted = "https://" + GITHUB + path;
            for (int i = 0; i < releases.length(); i++) {
                JSONArray assets = releases.getJSONObject(i).getJSONArray("assets");
                for (int a = 0; a < assets.length(); a++)
                    if (assets.getJSONObject(a).getString("browser_download_url").equals(wanted)) {
                        redirect(x, String.valueOf(assets.getJSONObject(a).getLong("id")));
                        return;
                    }
            }
            json(x, 404, new JSONObject().put("message", "Not Found"));
        } else if ((host.equals(ASSETS) || host.equals(OBJECTS)) && stored.matches() && apks.containsKey(stored.group(1))) {
            send(x, 200, "application/vnd.android.package-archive", apks.get(stored.group(1)));
        } else json(x, 404, new JSONObject().put("message", "Not Found"));
    }

    private static void redirect(HttpExchange x, String assetId) throws Exception {
        // GitHub's redirect target carries signed query parameters that expire after a short time.
        // This one is a bare path on the assets host that keeps working for as long as the server
        // runs.
        x.getResponseHeaders().set("Location", "https://" + ASSETS + "/assets/" + assetId);
        send(x, 302, null, new byte[0]);
    }

    // ---- companion service --------------------------------------------------------------------

    private void companion(HttpExchange x, String path, Map<String, String> q) throws Exception {
        if (path.equals("/health")) {
            json(x, 200, new JSONObject().put("service", "lordavio-tv-bridge"));
            return;
        }
        if (!("Bearer " + code).equals(x.getRequestHeaders().getFirst("Authorization"))) {
            json(x, 401, new JSONObject().put("error", "pairing code rejected"));
            return;
        }
        Series item = byId.get(q.getOrDefault("id", ""));
        String mode = q.getOrDefault("mode", "short");
        if (path.equals("/catalog") && (mode.equals("short") || mode.equals("manju") || mode.equals("ai"))) {
            JSONArray items = new JSONArray();
            for (Series each : series) if (each.mode.equals(mode) && each.matches(q.getOrDefault("q", ""))) items.put(each.item());
            json(x, 200, new JSONObject().put("items", items));
        } else if (path.equals("/catalog")) {
            json(x, 400, new JSONObject().put("error", "unknown mode"));
        } else if (item == null && (path.equals("/episodes") || path.equals("/media") || path.equals("/cover"))) {
            json(x, 404, new JSONObject().put("error", "unknown series"));
        } else if (path.equals("/episodes")) {
            JSONArray episodes = new JSONArray();
            for (int i = 0; i < item.videos.size(); i++)
                episodes.put(new JSONObject().put("number", i + 1).put("video_id", item.videos.get(i)));
            json(x, 200, new JSONObject().put("series", new JSONObject().put("id", item.id).put("title", item.title)
                    .put("intro", item.intro).put("count", item.videos.size()).put("tags", item.tagText()))
                    .put("episodes", episodes));
        } else if (path.equals("/media")) {
            int episode = number(q.get("episode"), 0), maxHeight = number(q.get("max_height"), Integer.MAX_VALUE);
            if (episode < 1 || episode > item.videos.size()) {
                json(x, 404, new JSONObject().put("error", "unknown episode"));
                return;
            }
            // The largest file whose shorter side fits max_height, else the smallest one.
            Video chosen = videos.get(0);
            for (Video video : videos) if (Math.min(video.width, video.height) <= maxHeight) chosen = video;
            media(x, chosen.bytes);
        } else if (path.equals("/cover")) {
            send(x, 200, "image/png", item.cover);
        } else json(x, 404, new JSONObject().put("error", "unknown path"));
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** MP4 bytes, honouring a single "bytes=a-b", "bytes=a-" or "bytes=-n" range. */
    private static void media(HttpExchange x, byte[] body) throws Exception {
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = x.getRequestHeaders().getFirst("Range");
        if (range == null) {
            send(x, 200, "video/mp4", body);
            return;
        }
        Matcher m = RANGE.matcher(range.trim());
        long length = body.length, start = -1, end = length - 1;
        if (m.matches() && !m.group(1).isEmpty()) {
            start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
        } else if (m.matches() && !m.group(2).isEmpty()) start = Math.max(0, length - Long.parseLong(m.group(2)));
        if (start < 0 || start > end) {
            x.getResponseHeaders().set("Content-Range", "bytes */" + length);
            send(x, 416, null, new byte[0]);
            return;
        }
        x.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        send(x, 206, "video/mp4", Arrays.copyOfRange(body, (int) start, (int) end + 1));
    }

    private static void json(HttpExchange x, int status, Object value) throws Exception {
        send(x, status, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws Exception {
        if (type != null) x.getResponseHeaders().set("Content-Type", type);
        boolean empty = body.length == 0 || x.getRequestMethod().equals("HEAD");
        x.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) x.getResponseBody().write(body);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] part = pair.split("=", 2);
            values.put(URLDecoder.decode(part[0], StandardCharsets.UTF_8),
                    part.length < 2 ? "" : URLDecoder.decode(part[1], StandardCharsets.UTF_8));
        }
        return Collections.unmodifiableMap(values);
    }

    /** A whole number, or the fallback when absent or unreadable. */
    private static int number(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException unreadable) {
            return fallback;
        }
    }

    private String secret() {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < 16; i++) value.append(String.format("%02x", random.nextInt(256)));
        return value.toString();
    }
}
