/*
 * Runs a QR-code login against one fixed HTTPS origin. start() fetches a QR token, draws its index
 * URL as a bitmap, and sets an expiry and a poll schedule. poll() is then called repeatedly; it
 * limits its own rate and turns the server status into a PollSnapshot. On a confirmed scan it
 * follows the callback redirects by hand, collecting cookies and an x-tt-token header, then checks
 * the account with an identity request. Mutable state sits behind guard, while closed is volatile
 * so network paths can check it without the lock. Every terminal outcome and cancel() go through
 * closeInternal, after which start() throws and poll() reports cancelled.
 */
package cn.lordavio.tv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

final class AccountQrLogin {
    private static final String ORIGIN = "https://hongguoduanju.com";
    private static final String START_PATH = "/passport/web/get_qrcode/";
    private static final String POLL_PATH = "/passport/web/check_qrconnect/";
    private static final String IDENTITY_PATH = "/passport/account/info/v2/";
    private static final String BROWSER_UA =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/130.0.0.0 Safari/537.36";
    /**
     * Upper bound in bytes, 262144, passed to AccountDevice.readHttpBytes for every JSON response
     * body.
     */
    private static final int MAX_BODY = 256 * 1024;
    /**
     * Only cookies with these names are copied into jar, the map handed out in VerifiedAccount;
     * every other accepted Set-Cookie lands in sessionJar alone.
     */
    private static final Set<String> LOGIN_COOKIES = new HashSet<>(Arrays.asList(
        "sessionid", "sessionid_ss", "sid_tt", "sid_guard",
        "uid_tt", "uid_tt_ss", "passport_csrf_token", "passport_csrf_token_default"
    ));

    /**
     * Lock for every mutable field except closed. Java monitors are reentrant, so cancel() can
     * call closeInternal while already holding it.
     */
    private final Object guard = new Object();
    /**
     * Every accepted cookie from any response, up to 80 names; attachCookies sends this map
     * whenever it is non-empty.
     */
    private final LinkedHashMap<String, String> sessionJar = new LinkedHashMap<>();
    /**
     * Login-cookie subset that hasSessionCookie inspects and verifyIdentity copies into the
     * result.
     */
    private final LinkedHashMap<String, String> jar = new LinkedHashMap<>();
    private String qrToken = "";
    private long expiresAtMs;
    /**
     * Earliest wall-clock time poll() may hit the network again: 2 s after start or after each
     * poll, or 5 s times the failure count after an I/O error.
     */
    private long nextPollAtMs;
    /**
     * Network polls made so far; at 300 the session closes as expired even if expiresAtMs has not
     * passed.
     */
    private int polls;
    private int transientFailures;
    /**
     * State label reported in snapshots: idle, creating, waiting-for-scan,
     * waiting-for-confirmation, then the terminal value set by closeInternal.
     */
    private String phase = "idle";
    /**
     * Volatile so getJson, exchangeRedirects and poll can check it between network calls without
     * taking guard; nothing ever sets it back to false.
     */
    private volatile boolean closed;

    static final class StartResult {
        final String token;
        final String indexUrl;
        final Bitmap qrBitmap;
        final long expiresAtMs;

        StartResult(String token, String indexUrl, Bitmap qrBitmap, long expiresAtMs) {
            this.token = token;
            this.indexUrl = indexUrl;
            this.qrBitmap = qrBitmap;
            this.expiresAtMs = expiresAtMs;
        }
    }

    /**
     * Terminal snapshots carry zero seconds and zero delay, and account is non-null only in the
     * identity-verified snapshot.
     */
    static final class PollSnapshot {
        final String phase;
        final int expiresInSeconds;
        final int nextPollDelayMs;
        final String message;
        final VerifiedAccount account;

        PollSnapshot(String phase, int expiresInSeconds, int nextPollDelayMs, String message, VerifiedAccount account) {
            this.phase = phase;
            this.expiresInSeconds = expiresInSeconds;
            this.nextPollDelayMs = nextPollDelayMs;
            this.message = message;
            this.account = account;
        }
    }

    static final class VerifiedAccount {
        final String uid;
        final String displayName;
        final String token;
        final Map<String, String> cookies;

        VerifiedAccount(String uid, String displayName, String token, Map<String, String> cookies) {
            this.uid = uid;
            this.displayName = displayName;
            this.token = token;
            // The cookies are copied before being wrapped, so closeInternal clearing jar
            // afterwards leaves the returned account's map intact.
            this.cookies = Collections.unmodifiableMap(new LinkedHashMap<>(cookies));
        }
    }

    /**
     * The lock is released during the network request, so cancel() may run meanwhile; that is why
     * closed is checked again after the request and once more before storing state.
     */
    StartResult start() throws IOException {
        synchronized (guard) {
            if (closed) throw new IOException("二维码会话已取消");
            phase = "creating";
        }
        long timestamp = System.currentTimeMillis();
        // One-element array used as an out-parameter, so getJson can return the server's Date
        // header alongside the JSON.
        long[] serverDateMs = new long[1];
        JSONObject response = getJson(START_PATH, baseParams(timestamp), serverDateMs);
        if (closed) throw new IOException("二维码会话已取消");
        JSONObject data = response.optJSONObject("data");
        if (!"success".equals(response.optString("message"))
            || data == null
            || data.optInt("error_code", 0) != 0) {
            throw new IOException("服务暂未提供可用二维码，请稍后重试");
        }

        String token = data.optString("token", "");
        String indexUrl = data.optString("qrcode_index_url", "");
        // Tokens or index URLs longer than 8192 chars are refused before any parsing or QR
        // encoding.
        if (token.isEmpty() || token.length() > 8192 || indexUrl.isEmpty() || indexUrl.length() > 8192) {
            throw new IOException("二维码信息不完整，请稍后重试");
        }
        // URI.create throws IllegalArgumentException on malformed input; that is mapped to the
        // same IOException, and the explicit IOException is rethrown unchanged.
        try {
            URI indexUri = URI.create(indexUrl);
            if (!"https".equalsIgnoreCase(indexUri.getScheme())
                || indexUri.getHost() == null
                || indexUri.getUserInfo() != null) {
                throw new IOException("二维码地址不可用，请重新获取");
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("二维码地址不可用，请重新获取");
        }

        long receivedAt = System.currentTimeMillis();
        // The server Date is preferred so an absolute deadline is measured on the server clock;
        // values not above 10^12 ms count as missing.
        long serverNowMs = serverDateMs[0] > 1_000_000_000_000L ? serverDateMs[0] : receivedAt;
        // Example: server time 2,000,000,000,000 ms and expire_time 2,000,000,090 gives
        // 2,000,000,090 − 2,000,000,000 = 90 s remaining.
        long expireSeconds = data.optLong("expire_time", 60L);
        if (expireSeconds > 1_000_000_000L) {
            // Convert an absolute epoch deadline to the remaining TTL.
            expireSeconds -= serverNowMs / 1000L;
        }
        // Out-of-range results, including negative ones from a deadline already passed, become 60
        // s.
        if (expireSeconds < 15L || expireSeconds > 600L) expireSeconds = 60L;

        // The QR is drawn locally from indexUrl first; the server-supplied image is decoded only
        // if that throws or returns null.
        Bitmap bitmap = null;
        try {
            bitmap = QrCodeEncoder.toBitmap(indexUrl, 640, 4);
        } catch (Exception ignored) {}
        if (bitmap == null) {
            bitmap = decodeQrBitmap(data.optString("qrcode", ""));
        }
        if (bitmap == null) throw new IOException("二维码图像生成失败，请稍后重试");

        synchronized (guard) {
            if (closed) {
                // Recycled here because the caller will never receive this bitmap.
                bitmap.recycle();
                throw new IOException("二维码会话已取消");
            }
            qrToken = token;
            // Expiry is counted from the local receive time, so poll() can compare it against
            // System.currentTimeMillis().
            expiresAtMs = receivedAt + expireSeconds * 1000L;
            nextPollAtMs = receivedAt + 2000L;
            phase = "waiting-for-scan";
            return new StartResult(token, indexUrl, bitmap, expiresAtMs);
        }
    }

    /**
     * Can be called more often than needed: before nextPollAtMs it returns the current phase
     * without a request. The lock is held only to check state and reserve a poll slot; the request
     * itself runs unlocked.
     */
    PollSnapshot poll() {
        long now = System.currentTimeMillis();
        String token;
        synchronized (guard) {
            if (closed) return new PollSnapshot("cancelled", 0, 0, "已取消", null);
            if (qrToken.isEmpty()) {
                return new PollSnapshot("error", 0, 0, "请重新获取二维码", null);
            }
            if (now >= expiresAtMs) {
                closeInternal("expired");
                return new PollSnapshot("expired", 0, 0, "二维码已过期，请刷新重试", null);
            }
            // Whole seconds, rounded down: 59,999 ms left reports 59.
            int remaining = Math.max(0, (int) ((expiresAtMs - now) / 1000L));
            if (now < nextPollAtMs) {
                return new PollSnapshot(phase, remaining,
                    (int) Math.max(500L, nextPollAtMs - now), "", null);
            }
            if (polls >= 300) {
                closeInternal("expired");
                return new PollSnapshot("expired", 0, 0, "二维码已失效，请重新获取", null);
            }
            polls++;
            // The next slot is reserved before the request, so a concurrent poll() returns early
            // instead of sending a second request.
            nextPollAtMs = now + 2000L;
            token = qrToken;
        }

        try {
            Map<String, String> params = baseParams(now);
            params.put("token", token);
            JSONObject response = getJson(POLL_PATH, params, null);
            if (closed) return new PollSnapshot("cancelled", 0, 0, "已取消", null);
            JSONObject data = response.optJSONObject("data");
            if (!"success".equals(response.optString("message"))
                || data == null
                || data.optInt("error_code", 0) != 0) {
                closeInternal("error");
                return new PollSnapshot("error", 0, 0, "二维码状态查询失败，请刷新重试", null);
            }

            String status = data.optString("status", "");
            if ("new".equals(status)) {
                synchronized (guard) {
                    transientFailures = 0;
                    // A late "new" status does not move the phase back from
                    // waiting-for-confirmation.
                    if (!"waiting-for-confirmation".equals(phase)) {
                        phase = "waiting-for-scan";
                    }
                    int remaining = Math.max(0, (int) ((expiresAtMs - System.currentTimeMillis()) / 1000L));
                    return new PollSnapshot(phase, remaining, 2000, "请使用手机红果短剧 App 扫码", null);
                }
            }
            if ("scanned".equals(status)) {
                synchronized (guard) {
                    transientFailures = 0;
                    phase = "waiting-for-confirmation";
                    int remaining = Math.max(0, (int) ((expiresAtMs - System.currentTimeMillis()) / 1000L));
                    return new PollSnapshot(phase, remaining, 2000, "已扫码，请在手机上点击确认登录", null);
                }
            }
            if ("expired".equals(status)) {
                closeInternal("expired");
                return new PollSnapshot("expired", 0, 0, "二维码已过期，正在刷新…", null);
            }
            if ("refused".equals(status) || "canceled".equals(status) || "cancelled".equals(status)) {
                closeInternal("error");
                return new PollSnapshot("error", 0, 0, "手机端已取消登录，请点击刷新二维码", null);
            }
            if (!"confirmed".equals(status)) {
                closeInternal("error");
                return new PollSnapshot("error", 0, 0, "二维码状态暂不可用，请重新获取", null);
            }

            // The redirect URL is validated here and again at the top of exchangeRedirects before
            // any request.
            String redirectUrl = data.optString("redirect_url", "");
            String callbackUrl = validateCallbackAddress(redirectUrl);
            String ttToken = exchangeRedirects(callbackUrl);
            if (closed) return new PollSnapshot("cancelled", 0, 0, "已取消", null);
            VerifiedAccount account = verifyIdentity(ttToken);
            // VerifiedAccount already holds its own copy of jar, so clearing the jars here does
            // not affect the returned cookies.
            closeInternal("identity-verified");
            return new PollSnapshot("identity-verified", 0, 0, "扫码身份核验成功", account);
        } catch (IOException e) {
            synchronized (guard) {
                if (closed) return new PollSnapshot("cancelled", 0, 0, "已取消", null);
                // An I/O failure after the deadline reports expiry rather than a network error.
                if (System.currentTimeMillis() >= expiresAtMs) {
                    closeInternal("expired");
                    return new PollSnapshot("expired", 0, 0, "二维码已过期，请刷新重试", null);
                }
                transientFailures++;
                // A transient status-check failure keeps the visible, still-valid
                // QR session and retries with a growing delay; after three
                // consecutive failures the session is closed.
                if (transientFailures >= 3) {
                    closeInternal("error");
                    return new PollSnapshot("error", 0, 0,
                        e.getMessage() != null ? e.getMessage() : "扫码查询失败，请刷新二维码", null);
                }
                // Back-off example: the first failure waits 5000 ms, the second 10000 ms, and the
                // third closes the session above.
                int delay = transientFailures * 5000;
                nextPollAtMs = System.currentTimeMillis() + delay;
                int remaining = Math.max(0, (int) ((expiresAtMs - System.currentTimeMillis()) / 1000L));
                return new PollSnapshot(phase, remaining, delay,
                    "网络波动，正在保留当前二维码重试…", null);
            }
        }
    }

    void cancel() {
        synchronized (guard) {
            closeInternal("cancelled");
        }
    }

    /**
     * Takes guard itself, so it can be called from both locked and unlocked paths; the token and
     * both cookie jars are discarded along with the phase change.
     */
    private void closeInternal(String terminalPhase) {
        synchronized (guard) {
            closed = true;
            phase = terminalPhase;
            qrToken = "";
            sessionJar.clear();
            jar.clear();
        }
    }

    /**
     * Accepts raw base64 or a data: URL, dropping everything up to the first comma. Images under
     * 64 or over 1024 px on either side are recycled and rejected, and any decode error returns
     * null.
     */
    private static Bitmap decodeQrBitmap(String value) {
        if (value == null || value.isEmpty()) return null;
        int comma = value.indexOf(',');
        if (value.startsWith("data:") && comma >= 0) value = value.substring(comma + 1);
        try {
            byte[] bytes = AccountCrypto.b64Decode(value.trim());
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) return null;
            if (bitmap.getWidth() >= 64 && bitmap.getHeight() >= 64
                && bitmap.getWidth() <= 1024 && bitmap.getHeight() <= 1024) return bitmap;
            bitmap.recycle();
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The TreeMap keeps keys sorted for encodeSortedQuery. A fresh mutable map is returned each
     * time, so poll() can add the token. request_host carries the origin already passed through
     * urlEncodePythonPlus, while next carries it as is.
     */
    private static Map<String, String> baseParams(long timestamp) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("aid", "513755");
        params.put("language", "zh");
        params.put("account_sdk_source", "web");
        params.put("is_from_ttaccountsdk", "1");
        params.put("passport_jssdk_version", "2.4.13");
        params.put("passport_jssdk_type", "normal");
        params.put("p_js_v", "2.4.13");
        params.put("p_js_t", "pro");
        params.put("p_zt", "3.3.5");
        params.put("p_ver", "1.0.29");
        params.put("p_bd", "1.0.1.20");
        params.put("request_host", AccountCrypto.urlEncodePythonPlus(ORIGIN));
        params.put("next", ORIGIN);
        params.put("ts", Long.toString(timestamp));
        return params;
    }

    /**
     * Redirects are disabled, so any non-200 status, 3xx included, becomes an IOException. Cookies
     * are recorded before the body is read.
     */
    private JSONObject getJson(String path, Map<String, String> params,
                               long[] serverDateMs) throws IOException {
        if (closed) throw new IOException("二维码会话已取消");
        String url = ORIGIN + path + "?" + AccountCrypto.encodeSortedQuery(params);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        LegacyTls.configure(conn);
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(15_000);
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Accept-Encoding", "gzip");
        conn.setRequestProperty("Referer", "https://hongguoduanju.com/");
        conn.setRequestProperty("User-Agent", BROWSER_UA);
        attachCookies(conn);
        try {
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("扫码接口暂不可用（HTTP " + status + "）");
            }
            if (serverDateMs != null && serverDateMs.length > 0) {
                long dateMs = conn.getDate();
                // getDate() returns 0 when the header is absent; the threshold leaves the slot
                // untouched in that case.
                if (dateMs > 1_000_000_000_000L) serverDateMs[0] = dateMs;
            }
            collectCookies(conn);
            byte[] body = AccountDevice.readHttpBytes(conn, MAX_BODY);
            return new JSONObject(new String(body, "UTF-8"));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("二维码响应解析失败", e);
        } finally {
            conn.disconnect();
        }
    }

    private String exchangeRedirects(String url) throws IOException {
        // The scan response may contain a few same-origin redirects.  Follow them
        // manually so the cookies and the last x-tt-token header are recorded.
        String current = validateCallbackAddress(url);
        Set<String> visited = new HashSet<>();
        String ttToken = "";
        // At most four requests. Example: A redirects to B and B back to A, so the second visit to
        // A fails the visited check; four distinct redirects with no 200 or 204 end in the limit
        // error. An empty string is returned if no hop sent the header.
        for (int redirect = 0; redirect < 4; redirect++) {
            if (closed) throw new IOException("二维码会话已取消");
            if (!visited.add(current)) throw new IOException("手机确认续接循环异常");
            HttpURLConnection conn = (HttpURLConnection) new URL(current).openConnection();
            LegacyTls.configure(conn);
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(15_000);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Referer", "https://hongguoduanju.com/");
            conn.setRequestProperty("User-Agent", BROWSER_UA);
            attachCookies(conn);
            try {
                int status = conn.getResponseCode();
                // Cookies and the token are taken even from redirect responses, before the status
                // is examined; a later empty header does not erase an earlier token.
                collectCookies(conn);
                String headerToken = headerIgnoreCase(conn, "x-tt-token");
                if (headerToken != null && !headerToken.isEmpty()) ttToken = headerToken;

                if (status == 301 || status == 302 || status == 303
                    || status == 307 || status == 308) {
                    String location = headerIgnoreCase(conn, "Location");
                    if (location == null || location.isEmpty()) {
                        throw new IOException("手机确认续接跳转缺失");
                    }
                    current = URI.create(current).resolve(location).toString();
                    current = validateCallbackAddress(current);
                    continue;
                }
                if (status == 200 || status == 204) return ttToken;
                throw new IOException("手机确认续接未完成（HTTP " + status + "）");
            } finally {
                conn.disconnect();
            }
        }
        throw new IOException("手机确认续接次数超限");
    }

    /**
     * A sessionid, sessionid_ss or sid_tt cookie must already be present, and the identity request
     * carries the collected cookies through getJson. Errors are checked at both the top level and
     * in data, under both error_code and code.
     */
    private VerifiedAccount verifyIdentity(String ttToken) throws IOException {
        synchronized (guard) {
            if (closed) throw new IOException("二维码会话已取消");
            if (!hasSessionCookie()) throw new IOException("手机确认尚未返回完整会话");
        }
        JSONObject response = getJson(IDENTITY_PATH, baseParams(System.currentTimeMillis()), null);
        if (!"success".equals(response.optString("message"))) {
            throw new IOException("扫码账号身份尚未确认");
        }
        JSONObject data = response.optJSONObject("data");
        if (data == null
            || response.optInt("error_code", 0) != 0
            || data.optInt("error_code", 0) != 0
            || response.optInt("code", 0) != 0
            || data.optInt("code", 0) != 0) {
            throw new IOException("扫码账号资料验证失败");
        }
        String stableId = data.optString("user_id_str", "");
        // user_id may be a JSON number; String.valueOf turns it into text so it can be compared
        // with user_id_str, which wins when both are present and agree.
        String numericId = data.has("user_id") ? String.valueOf(data.opt("user_id")) : "";
        if (stableId.isEmpty()) stableId = numericId;
        if (!stableId.isEmpty() && !numericId.isEmpty() && !stableId.equals(numericId)) {
            throw new IOException("扫码账号身份不一致");
        }
        if (!AccountDevice.validId(stableId)) throw new IOException("扫码账号标识无效");
        String displayName = data.optString("screen_name", "");
        if (displayName.isEmpty()) displayName = data.optString("name", "");
        // A missing name, or one over 100 characters, falls back to a fixed label.
        if (displayName.isEmpty() || displayName.length() > 100) displayName = "红果账号";
        synchronized (guard) {
            // Checked again under the lock because cancel() may have closed the session and
            // cleared jar during the request.
            if (closed || !hasSessionCookie()) throw new IOException("扫码会话已关闭");
            return new VerifiedAccount(stableId, displayName, ttToken, jar);
        }
    }

    private static String validateCallbackAddress(String rawUrl) throws IOException {
        if (rawUrl == null || rawUrl.isEmpty() || rawUrl.length() > 8192) {
            throw new IOException("手机确认地址不可用");
        }
        // Any space or control character (code below 0x21) rejects the URL before URI parsing.
        for (int i = 0; i < rawUrl.length(); i++) {
            if (rawUrl.charAt(i) < 0x21) throw new IOException("手机确认地址不可用");
        }
        // Only the HTTPS callback on the expected Lordavio host/port is accepted;
        // user-info and fragments are rejected.
        try {
            URI uri = URI.create(rawUrl);
            int port = uri.getPort();
            boolean acceptable = "https".equalsIgnoreCase(uri.getScheme())
                && "hongguoduanju.com".equalsIgnoreCase(uri.getHost())
                && (port == -1 || port == 443)
                && uri.getUserInfo() == null
                && uri.getFragment() == null;
            if (!acceptable) throw new IOException("手机确认地址来源不匹配");
            // The input string is returned unchanged, not a normalised form of the URI.
            return rawUrl;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("手机确认地址格式错误");
        }
    }

    /**
     * sessionJar, holding every accepted cookie, is sent whenever it is non-empty; jar is used
     * only as a fallback, and no Cookie header is set when both are empty.
     */
    private void attachCookies(HttpURLConnection conn) {
        synchronized (guard) {
            Map<String, String> source = sessionJar.isEmpty() ? jar : sessionJar;
            if (source.isEmpty()) return;
            StringBuilder header = new StringBuilder();
            for (Map.Entry<String, String> e : source.entrySet()) {
                if (header.length() > 0) header.append("; ");
                header.append(e.getKey()).append('=').append(e.getValue());
            }
            conn.setRequestProperty("Cookie", header.toString());
        }
    }

    /**
     * Only the leading name=value of each Set-Cookie is stored. Apart from max-age=0, attributes
     * such as domain, path and expires are ignored.
     */
    private void collectCookies(HttpURLConnection conn) {
        Map<String, List<String>> headers = conn.getHeaderFields();
        if (headers == null) return;
        synchronized (guard) {
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                if (header.getKey() == null || !"set-cookie".equalsIgnoreCase(header.getKey())) {
                    continue;
                }
                List<String> values = header.getValue();
                if (values == null) continue;
                for (int i = 0; i < values.size(); i++) {
                    String value = values.get(i);
                    if (value == null || value.length() > 16 * 1024) continue;
                    int semicolon = value.indexOf(';');
                    String pair = semicolon >= 0 ? value.substring(0, semicolon) : value;
                    int equals = pair.indexOf('=');
                    if (equals <= 0) continue;
                    String name = pair.substring(0, equals).trim();
                    String cookieValue = pair.substring(equals + 1).trim();
                    if (name.isEmpty()) continue;
                    // Example: "sid_tt=abc; Path=/; Max-Age=0" yields name sid_tt and value abc,
                    // and attrs contains max-age=0, so sid_tt is removed from both jars.
                    String attrs = semicolon >= 0 ? value.substring(semicolon).toLowerCase(Locale.ROOT) : "";
                    boolean expired = cookieValue.isEmpty() || attrs.contains("max-age=0");
                    if (expired) {
                        sessionJar.remove(name);
                        jar.remove(name);
                    } else if (cookieValue.length() <= 8 * 1024) {
                        // Each jar is capped at 80 names, but a full jar still updates names it
                        // already holds.
                        if (sessionJar.size() < 80 || sessionJar.containsKey(name)) {
                            sessionJar.put(name, cookieValue);
                        }
                        if (LOGIN_COOKIES.contains(name)
                            && (jar.size() < 80 || jar.containsKey(name))) {
                            jar.put(name, cookieValue);
                        }
                    }
                }
            }
        }
    }

    /**
     * Both callers hold guard while calling this, since jar is shared with collectCookies.
     */
    private boolean hasSessionCookie() {
        return !nullToEmpty(jar.get("sessionid")).isEmpty()
            || !nullToEmpty(jar.get("sessionid_ss")).isEmpty()
            || !nullToEmpty(jar.get("sid_tt")).isEmpty();
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Header keys may differ in case, and the status line has a null key. Returns the first value
     * of the first matching key, or null.
     */
    private static String headerIgnoreCase(HttpURLConnection conn, String name) {
        Map<String, List<String>> headers = conn.getHeaderFields();
        if (headers == null) return null;
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() != null && name.equalsIgnoreCase(entry.getKey())
                && entry.getValue() != null && !entry.getValue().isEmpty()) {
                return entry.getValue().get(0);
            }
        }
        return null;
    }
}
