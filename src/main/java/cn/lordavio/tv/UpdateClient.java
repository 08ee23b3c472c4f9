/*
 * Fetches the GitHub release list, picks the newest release for this instance's ABI, downloads its
 * APK into the app cache, and accepts it only after size, SHA-256, signature, package, version,
 * SDK and native-library checks. Every network request goes through open, which records the
 * connection in active so that cancel, called from another thread, can disconnect it. alive turns
 * the cancelled flag or a thread interrupt into an InterruptedIOException between reads. Callers
 * first call latest and pass its UpdateRelease to download; both run close in a finally block
 * after their requests.
 */
package cn.lordavio.tv;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/** Downloads the release APK built for this install's ABI and verifies it before use. */
class UpdateClient {
    interface Progress { void changed(int percent); }

    /**
     * Connection of the request in progress, volatile so cancel on another thread sees it; close
     * clears it.
     */
    volatile HttpURLConnection active;
    /**
     * Set by cancel and never reset, so a cancelled instance refuses every later request.
     */
    volatile boolean cancelled;
    final String abi;

    UpdateClient() {
        abi = "arm64-v8a";
    }

    /**
     * If NativeAbi.suffix throws for the given ABI, construction fails, so the field only holds
     * ABIs that suffix accepts.
     */
    UpdateClient(String installedAbi) throws IOException {
        NativeAbi.suffix(installedAbi);
        abi = installedAbi;
    }

    static String architecture(Context context) throws Exception {
        PackageInfo pkg = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
        // Build.SUPPORTED_ABIS exists from API 21; below it there is no ABI, and so no update.
        return NativeAbi.installed(pkg.versionName,
                Build.VERSION.SDK_INT >= 21 ? Build.SUPPORTED_ABIS : null);
    }

    /**
     * Sets the flag first, then disconnects the current connection so a blocked read fails
     * promptly instead of waiting out the read timeout.
     */
    void cancel() {
        cancelled = true;
        HttpURLConnection connection = active;
        if (connection != null) connection.disconnect();
    }

    void alive() throws IOException {
        if (cancelled || Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("已取消下载");
    }

    /**
     * Every hop must use HTTPS, with no user info and no explicit port. With api set, only the
     * exact releases listing path on api.github.com passes; otherwise an API asset path ending in
     * digits passes, as does a github.com download path under a tv-v tag or either asset host with
     * any path.
     */
    static boolean allowed(URL url, boolean api) {
        if (!url.getProtocol().equals("https") || url.getUserInfo() != null
                || url.getPort() != -1) return false;
        if (api) return url.getHost().equals("api.github.com")
                && url.getPath().equals(
                "/repos/example-user/lordavio-desktop-releases/releases");
        if (url.getHost().equals("api.github.com")) return url.getPath().matches(
                "/repos/example-user/lordavio-desktop-releases/releases/assets/[0-9]+");
        return (url.getHost().equals("github.com") && url.getPath().startsWith(
                "/example-user/lordavio-desktop-releases/releases/download/tv-v"))
                || url.getHost().equals("release-assets.githubusercontent.com")
                || url.getHost().equals("objects.githubusercontent.com");
    }

    /**
     * Follows at most six hops by hand, with automatic redirects off, so allowed checks each
     * Location before it is requested. Only downloads follow redirects; a 3xx answer to an API
     * request falls into the non-200 branch and fails. On success the caller owns the stream and
     * must call close.
     */
    InputStream open(String raw, boolean api) throws Exception {
        URL url = new URL(raw);
        for (int redirect = 0; redirect < 6; redirect++) {
            alive();
            if (!allowed(url, api)) throw new IOException("更新来源不匹配");
            HttpURLConnection connection = (HttpURLConnection)
                    url.openConnection();
            active = connection;
            LegacyTls.configure(connection);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "LordavioTV-Updater");
            connection.setRequestProperty("X-GitHub-Api-Version", "2022-11-28");
            connection.setRequestProperty("Accept", api
                    ? "application/vnd.github+json"
                    : "application/octet-stream");
            int status = connection.getResponseCode();
            if (!api && (status == 301 || status == 302 || status == 303
                    || status == 307 || status == 308)) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null) throw new IOException("下载地址暂不可用");
                // Resolves relative Location values against the current URL, so a path-only
                // location keeps the current host.
                url = new URL(url, location);
                continue;
            }
            if (status != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                // 403 and 429 are reported as a temporary busy state; every other non-200 status
                // gets the network message.
                throw new IOException(status == 403 || status == 429
                        ? "更新服务暂时繁忙，请稍后重试"
                        : "无法连接更新服务，请检查网络后重试");
            }
            return connection.getInputStream();
        }
        throw new IOException("下载跳转次数过多");
    }

    void close() {
        HttpURLConnection connection = active;
        active = null;
        if (connection != null) connection.disconnect();
    }

    /**
     * Reads up to three pages of 100 releases and folds each page into the best candidate so far
     * with UpdateRelease.newest. Each body is capped at 2 MiB before JSON parsing.
     */
    UpdateRelease latest() throws Exception {
        JSONObject best = null;
        for (int page = 1; page <= 3; page++) {
            try (InputStream stream = open(
                    "https://api.github.com/repos/example-user/lordavio-desktop-releases/releases?per_page=100&page="
                    + page, true);
                 ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = stream.read(buffer)) != -1;) {
                    alive();
                    if (body.size() + read > 2_097_152)
                        throw new IOException("更新资料过大");
                    body.write(buffer, 0, read);
                }
                JSONArray releases = new JSONArray(body.toString("UTF-8"));
                best = UpdateRelease.newest(releases, best, abi);
                // A page with fewer than 100 entries is the last one, e.g. 230 releases give pages
                // of 100, 100 and 30, and the third page returns here.
                if (releases.length() < 100) return UpdateRelease.parse(best, abi);
            } finally { close(); }
        }
        // Reached only when all three pages were full, so the best of 300 releases is used.
        if (best == null) throw new IOException("发行记录暂不完整，请稍后重试");
        return UpdateRelease.parse(best, abi);
    }

    static File directory(Context context) {
        return new File(context.getCacheDir(), "app-update");
    }

    static File apk(Context context) {
        return new File(directory(context), "update.apk");
    }

    /**
     * Streams the file through SHA-256 in 16 KiB blocks and returns 64 lowercase hex characters;
     * masking with 255 stops negative bytes from sign-extending.
     */
    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[16384];
            for (int read; (read = input.read(buffer)) != -1;)
                digest.update(buffer, 0, read);
        }
        StringBuilder value = new StringBuilder();
        for (byte part : digest.digest())
            value.append(String.format(Locale.ROOT, "%02x", part & 255));
        return value.toString();
    }

    static String version(Context context) throws Exception {
        PackageInfo pkg = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
        // Keeps the part before the first hyphen, e.g. "2.1-standalone-x" gives "2.1".
        return pkg.versionName.split("-", 2)[0];
    }

    /**
     * Runs the checks in order: ABI, then length and hash against the release data, then package
     * name and signing certificates (both the candidate's and the installed app's must pass
     * AppOrigin.matches), then version, then minimum SDK, and last the native libraries inside the
     * zip. Any mismatch throws IOException, which download relies on to reject the file.
     */
    void verify(Context context, File file, UpdateRelease release) throws Exception {
        if (!abi.equals(release.abi) || !abi.equals(architecture(context)))
            throw new IOException("更新安装包架构不匹配");
        if (file.length() != release.bytes || !hash(file).equals(release.sha256))
            throw new IOException("安装包校验失败，请重新下载");
        PackageManager manager = context.getPackageManager();
        PackageInfo candidate = manager.getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNATURES);
        if (candidate == null || !context.getPackageName().equals(candidate.packageName)
                || !AppOrigin.matches(candidate.signatures)
                || !AppOrigin.matches(installed.signatures)) {
            throw new IOException("安装包签名或应用身份不匹配");
        }
        // The candidate needs a higher versionCode than the installed app, a versionName of the
        // release version plus "-standalone-" and the ABI suffix, and a release version that
        // compares newer than the installed name's prefix.
        if (candidate.versionCode <= installed.versionCode
                || !candidate.versionName.equals(
                        release.version + "-standalone-" + NativeAbi.suffix(abi))
                || UpdateRelease.compare(release.version, version(context)) <= 0) {
            throw new IOException("安装包版本不匹配或无需更新");
        }
        // ApplicationInfo.minSdkVersion exists only from API 24, so older devices skip this check.
        if (Build.VERSION.SDK_INT >= 24
                && Modern24.minimum(candidate) > Build.VERSION.SDK_INT) {
            throw new IOException("此版本需要更高版本的 Android 系统");
        }
        try (ZipFile archive = new ZipFile(file)) {
            NativeAbi.verifyLibraries(archive, abi);
        }
    }

    /**
     * Reads the archive's minSdkVersion, and is called only behind an API 24 check.
     */
    @TargetApi(24) static class Modern24 {
        static int minimum(PackageInfo info) {
            return info.applicationInfo.minSdkVersion;
        }
    }

    /** Reports whether the device lists arm64-v8a among its supported ABIs. */
    @TargetApi(21) static class Modern21 {
        static boolean arm64() {
            for (String supported : Build.SUPPORTED_ABIS)
                if (supported.equals("arm64-v8a")) return true;
            return false;
        }
    }

    /**
     * Reuses an existing update.apk if it still verifies against this release; otherwise deletes
     * it. A new download is written to update.part and renamed only after verify passes, so this
     * method only places a verified file at update.apk, and the finally block deletes the partial
     * file on any failure.
     */
    File download(Context context, UpdateRelease release, Progress progress)
            throws Exception {
        if (!abi.equals(release.abi) || !abi.equals(architecture(context)))
            throw new IOException("更新安装包架构不匹配");
        File directory = directory(context);
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("无法创建更新缓存");
        File temporary = new File(directory, "update.part");
        File ready = apk(context);
        if (ready.isFile()) {
            try {
                verify(context, ready, release);
                progress.changed(100);
                return ready;
            } catch (Exception stale) {
                if (!ready.delete()) throw new IOException("无法清理旧更新包");
            }
        }
        // Needs twice the APK size plus 16 MiB free, e.g. a 20 MiB APK needs 56 MiB.
        if (directory.getUsableSpace() < release.bytes * 2L + 16 * 1024 * 1024)
            throw new IOException("存储空间不足，请先清理缓存");
        boolean complete = false;
        try {
            long start = SystemClock.elapsedRealtime();
            try (InputStream input = open(release.downloadUrl(), false);
                 FileOutputStream output = new FileOutputStream(temporary)) {
                long total = 0, lastProgress = 0;
                byte[] buffer = new byte[16384];
                for (int read; (read = input.read(buffer)) != -1;) {
                    alive();
                    // Ten-minute cap on the whole transfer, timed from before the connection
                    // opened.
                    if (SystemClock.elapsedRealtime() - start > 600_000)
                        throw new IOException("下载耗时过长，请检查网络后重试");
                    total += read;
                    // Stops as soon as the stream passes the declared size or 32 MiB, so an
                    // oversized body never fills the disk.
                    if (total > release.bytes || total > 33_554_432)
                        throw new IOException("安装包大小不匹配");
                    output.write(buffer, 0, read);
                    long now = SystemClock.elapsedRealtime();
                    // Reports at most every 250 ms; e.g. 5 MiB of a 20 MiB file gives 25.
                    if (now - lastProgress >= 250) {
                        progress.changed((int) (total * 100 / release.bytes));
                        lastProgress = now;
                    }
                }
                // Forces the written bytes to storage before hashing and renaming.
                output.getFD().sync();
            }
            // Catches a cancel during the last read before the slower verification starts.
            alive();
            verify(context, temporary, release);
            alive();
            if (!temporary.renameTo(ready)) throw new IOException("无法保存更新包");
            complete = true;
            progress.changed(100);
        } finally {
            close();
            if (!complete) //noinspection ResultOfMethodCallIgnored
                temporary.delete();
        }
        return ready;
    }
}
