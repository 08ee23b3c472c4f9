package cn.lordavio.tv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

/** Picks one stream of a video model and downloads it into the media cache. */
final class DirectMediaSource {
    /** Largest file taken: a few minutes of 1080p, kept on the cache partition. */
    static final long MAX_BYTES = 128L << 20;

    static final class Prepared {
        final File file;

        Prepared(File file) {
            this.file = file;
        }
    }

    static Prepared prepare(JSONObject model, File cacheDir, int maxHeight) throws Exception {
        JSONObject stream = choose(model.optJSONArray("video_list"), maxHeight, new DeviceDecoders());
        String url = stream.getString("main_url");
        // PublicMediaSource marks its model so that only its own origin is fetched.
        if (model.optBoolean("public_origin_only") && !url.startsWith(PublicMediaSource.ORIGIN + "/"))
            throw new IOException("Public media origin mismatch");
        long size = stream.getLong("size");
        // Named after the address, so a prefetched file is found again by the same stream.
        File file = new File(cacheDir, name(url) + ".mp4");
        if (file.isFile() && file.length() == size) return new Prepared(file);
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) throw new IOException("Media cache unavailable");
        // Written under a temporary name and renamed when complete, so a file under the final name
        // is always whole.
        File part = File.createTempFile("media", ".part", cacheDir);
        HttpURLConnection http = Catalog.connection(url);
        try {
            http.setRequestProperty("Accept-Encoding", "identity");
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Media unavailable");
            long written = 0;
            try (InputStream input = http.getInputStream();
                 OutputStream output = new FileOutputStream(part)) {
                byte[] chunk = new byte[65536];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    // More bytes than the model announced is a different file.
                    if (written + read > size) throw new IOException("Media larger than announced");
                    output.write(chunk, 0, read);
                    written += read;
                }
            }
            if (written != size) throw new IOException("Media download incomplete");
            if (!part.renameTo(file)) throw new IOException("Media cache write failed");
            return new Prepared(file);
        } finally {
            http.disconnect();
            part.delete();
        }
    }

    /**
     * The largest h264 stream whose shorter side is within maxHeight (portrait 540x960 counts as
     * 540), whose size is within MAX_BYTES and which the device decodes; on equal pictures the
     * smaller file.
     */
    static JSONObject choose(JSONArray list, int maxHeight, MediaTrackPolicy.Support support)
            throws IOException {
        JSONObject best = null;
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null || !"h264".equalsIgnoreCase(item.optString("codec_type"))
                    || item.optString("main_url").isEmpty()) continue;
            int width = item.optInt("vwidth"), height = item.optInt("vheight");
            long size = item.optLong("size");
            if (width <= 0 || height <= 0 || Math.min(width, height) > maxHeight
                    || size <= 0 || size > MAX_BYTES
                    || !support.supports("video/avc", width, height, 0.0)) continue;
            if (best == null || better(item, best)) best = item;
        }
        // MediaFallback falls back to the public preview on exactly this message.
        if (best == null) throw new IOException("No supported media track within budget");
        return best;
    }

    private static boolean better(JSONObject item, JSONObject best) {
        long pixels = (long) item.optInt("vwidth") * item.optInt("vheight");
        long bestPixels = (long) best.optInt("vwidth") * best.optInt("vheight");
        return pixels != bestPixels ? pixels > bestPixels : item.optLong("size") < best.optLong("size");
    }

    private static String name(String url) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8")))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
