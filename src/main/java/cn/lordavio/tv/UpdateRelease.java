package cn.lordavio.tv;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One TV release for one ABI, read from the release list that UpdateClient.latest fetches
 * (GET https://api.github.com/repos/example-user/lordavio-desktop-releases/releases?per_page=100&page=N,
 * a JSON array, newest first). The fields read, per release:
 * <pre>
 * [{"tag_name": "tv-v1.2.3",             -> version "1.2.3" (dotted digits after "tv-v")
 *   "draft": false, "prerelease": false,  -> either true: the release is skipped (absent = false)
 *   "body": "release notes",              -> notes (absent or null = "")
 *   "assets": [{
 *     "name": "LordavioTV-1.2.3-standalone-arm64.apk",  -> the APK for one ABI:
 *              "LordavioTV-" + version + "-standalone-" + NativeAbi.suffix(abi) + ".apk"
 *     "size": 12345678,                   -> bytes (1 .. 33,554,432, UpdateClient's download cap)
 *     "digest": "sha256:<64 hex>",        -> sha256 (lowercased)
 *     "browser_download_url": "https://github.com/example-user/lordavio-desktop-releases/releases/download/tv-v1.2.3/LordavioTV-1.2.3-standalone-arm64.apk"
 *   }, ...]}, ...]
 * </pre>
 * browser_download_url is not read: downloadUrl() builds that same address from the tag and the
 * asset name, so it always passes UpdateClient.allowed(…, false). The host may redirect it to
 * release-assets.githubusercontent.com or objects.githubusercontent.com. Other fields are ignored.
 */
final class UpdateRelease {
    private static final String DOWNLOADS =
            "https://github.com/example-user/lordavio-desktop-releases/releases/download/tv-v";
    private static final String VERSION = "[0-9]+(\\.[0-9]+)*";

    final String version;
    final String abi;
    final long bytes;
    final String sha256;
    final String notes;

    private UpdateRelease(String version, String abi, long bytes, String sha256, String notes) {
        this.version = version;
        this.abi = abi;
        this.bytes = bytes;
        this.sha256 = sha256;
        this.notes = notes;
    }

    private static String asset(String version, String abi) throws IOException {
        return "LordavioTV-" + version + "-standalone-" + NativeAbi.suffix(abi) + ".apk";
    }

    String downloadUrl() throws IOException {
        return DOWNLOADS + version + "/" + asset(version, abi);
    }

    /** The form kept in the update_release preference; restore reads it back. */
    String saved() throws Exception {
        return new JSONObject().put("version", version).put("abi", abi).put("bytes", bytes)
                .put("sha256", sha256).put("notes", notes).toString();
    }

    /** Throws for "" and for any value that lacks a field, so no stale release is used. */
    static UpdateRelease restore(String value) throws Exception {
        JSONObject saved = new JSONObject(value);
        return new UpdateRelease(saved.getString("version"), saved.getString("abi"),
                saved.getLong("bytes"), saved.getString("sha256"), saved.getString("notes"));
    }

    /**
     * Compares dotted versions part by part as numbers; missing parts count as 0, so "1.2" equals
     * "1.2.0" and "1.10" is above "1.9". Anything but dotted digits throws.
     */
    static int compare(String left, String right) {
        if (!left.matches(VERSION) || !right.matches(VERSION))
            throw new IllegalArgumentException("版本号格式无效");
        String[] a = left.split("\\."), b = right.split("\\.");
        for (int index = 0; index < Math.max(a.length, b.length); index++) {
            long x = index < a.length ? Long.parseLong(a[index]) : 0;
            long y = index < b.length ? Long.parseLong(b[index]) : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    /**
     * The highest-versioned usable release for abi among page and bestSoFar; the earlier one wins
     * a tie. A release that parse refuses (other tag, no APK for this ABI, bad size or digest) is
     * skipped.
     */
    static JSONObject newest(JSONArray page, JSONObject bestSoFar, String abi) {
        JSONObject best = bestSoFar;
        String bestVersion = null;
        try { if (best != null) bestVersion = parse(best, abi).version; }
        catch (Exception e) { best = null; }
        for (int index = 0; index < page.length(); index++) {
            JSONObject release = page.optJSONObject(index);
            UpdateRelease candidate;
            try { candidate = parse(release, abi); } catch (Exception skip) { continue; }
            if (best == null || compare(candidate.version, bestVersion) > 0) {
                best = release;
                bestVersion = candidate.version;
            }
        }
        return best;
    }

    static UpdateRelease parse(JSONObject release, String abi) throws Exception {
        if (release == null) throw new IOException("暂无适用于本设备的版本");
        if (release.optBoolean("draft") || release.optBoolean("prerelease"))
            throw new IOException("发行记录无效");
        String tag = release.getString("tag_name");
        if (!tag.startsWith("tv-v")) throw new IOException("发行记录无效");
        String version = tag.substring(4);
        if (!version.matches(VERSION)) throw new IOException("发行记录无效");
        String name = asset(version, abi);
        JSONArray assets = release.getJSONArray("assets");
        for (int index = 0; index < assets.length(); index++) {
            JSONObject file = assets.getJSONObject(index);
            if (!name.equals(file.optString("name"))) continue;
            long bytes = file.getLong("size");
            String digest = file.getString("digest").toLowerCase(Locale.ROOT);
            if (bytes <= 0 || bytes > 33_554_432 || !digest.matches("sha256:[0-9a-f]{64}"))
                throw new IOException("发行记录无效");
            String notes = release.isNull("body") ? "" : release.getString("body");
            return new UpdateRelease(version, abi, bytes, digest.substring(7), notes);
        }
        throw new IOException("暂无适用于本设备的版本");
    }
}
