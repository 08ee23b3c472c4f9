package cn.lordavio.tv;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class PublicMediaSource {
    static final String ORIGIN = "https://hongguoduanju.com";

    static JSONObject metadata(String page, String series,
                               String episode) throws Exception {
        // The object must be flat, with no nested braces, and at most 4096 characters, so the
        // match cannot run past its end.
        Matcher match = Pattern.compile(
                "\"publicVideoSeo\"\\s*:\\s*(\\{[^{}]{1,4096}\\})").matcher(page);
        if (!match.find())
            throw new IOException("Public episode metadata unavailable");
        JSONObject value = new JSONObject(match.group(1));
        // The page must describe exactly the requested series and episode.
        if (!series.equals(value.optString("seriesId")) ||
                !episode.equals(value.optString("itemId")))
            throw new IOException("Public episode identity unavailable");
        if (!value.optBoolean("available")) throw new PlaybackUnavailable();
        int width = value.optInt("width"), height = value.optInt("height");
        // Accepts at most 360x640 in either orientation, matching the 360p file fetched below.
        if (width < 1 || height < 1 || Math.min(width, height) > 360 ||
                Math.max(width, height) > 640)
            throw new IOException("Public episode dimensions unsupported");
        return value;
    }

    static HttpsURLConnection open(String path) throws Exception {
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
        LegacyTls.configure(connection);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        // Redirects are not followed, so every request stays on ORIGIN.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "LordavioTV/0.5.7");
        // Identity encoding keeps byte counts and ranges equal to the raw file.
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    static byte[] read(InputStream input, int limit) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = input.read(chunk)) != -1) {
            // Checked between chunks so a cancelled task stops during a long read.
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedIOException();
            // Going over the limit throws instead of returning a truncated body.
            if (output.size() + read > limit)
                throw new IOException("Public metadata budget exceeded");
            output.write(chunk, 0, read);
        }
        return output.toByteArray();
    }

    static DirectMediaSource.Prepared prepare(String series, String episode,
                                              File cacheDir)
            throws Exception {
        // Digits only, so the ids can go into URL paths without escaping.
        if (!series.matches("[0-9]{8,19}") || !episode.matches("[0-9]{8,19}"))
            throw new IOException("Invalid episode identity");
        JSONObject metadata;
        HttpsURLConnection page = open("/player/" + series + "/" + episode);
        try {
            int code = page.getResponseCode();
            // 404 and 410 count as an unpublished episode, not as a general failure.
            if (code == 404 || code == 410) throw new PlaybackUnavailable();
            if (code != 200) throw new IOException("Public page unavailable");
            try (InputStream input = page.getInputStream()) {
                metadata = metadata(new String(
                        read(input, 1024 * 1024), "UTF-8"), series, episode);
            }
        } finally {
            page.disconnect();
        }

        String path = "/video/public/" + episode + "/360p.mp4";
        HttpsURLConnection media = open(path);
        // A 32-byte probe yields the total size from Content-Range and the file header without
        // downloading the video.
        media.setRequestProperty("Range", "bytes=0-31");
        long bytes;
        try {
            if (media.getResponseCode() != 206)
                throw new IOException("Public media unavailable");
            Matcher range = Pattern.compile("bytes 0-31/([0-9]+)")
                    .matcher(String.valueOf(
                            media.getHeaderField("Content-Range")));
            if (!range.matches())
                throw new IOException("Public media range unavailable");
            bytes = Long.parseLong(range.group(1));
            // Total size must be between 32 bytes and 32 MiB (32L << 20 = 33554432).
            if (bytes < 32 || bytes > 32L << 20)
                throw new IOException("Public media exceeds budget");
            byte[] magic;
            try (InputStream input = media.getInputStream()) {
                // A server sending more than the 32 requested bytes makes read() throw; fewer
                // fails the length check.
                magic = read(input, 32);
            }
            // An MP4 file carries the "ftyp" box type at bytes 4..7
            if (magic.length != 32 || magic[4] != 'f' || magic[5] != 't' ||
                    magic[6] != 'y' || magic[7] != 'p')
                throw new IOException("Public media is not MP4");
        } finally {
            media.disconnect();
        }

        // A single-entry list in the shape DirectMediaSource.prepare reads, pointing at the public
        // file.
        JSONObject stream = new JSONObject()
                .put("codec_type", "h264")
                .put("size", bytes)
                .put("vwidth", metadata.getInt("width"))
                .put("vheight", metadata.getInt("height"))
                .put("main_url", ORIGIN + path);
        DirectMediaSource.Prepared prepared = DirectMediaSource.prepare(
                new JSONObject().put("public_origin_only", true)
                        .put("video_list", new JSONArray().put(stream)),
                cacheDir, 480);
        MediaExtractor extractor = new MediaExtractor();
        boolean accepted = false;
        try {
            extractor.setDataSource(prepared.file.getAbsolutePath());
            // Only the first video track decides: it must be AVC at the metadata's exact size and
            // decodable on this device.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null || !mime.startsWith("video/")) continue;
                int width = format.getInteger(MediaFormat.KEY_WIDTH);
                int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                accepted = "video/avc".equals(mime) &&
                        width == metadata.getInt("width") &&
                        height == metadata.getInt("height") &&
                        new DeviceDecoders().supports(mime, width, height, 0.0);
                break;
            }
            if (!accepted) throw new IOException("Public video format unsupported");
            return prepared;
        } finally {
            extractor.release();
            // A rejected or failed file is deleted so the cache never keeps an unusable download.
            if (!accepted) prepared.file.delete();
        }
    }
}
