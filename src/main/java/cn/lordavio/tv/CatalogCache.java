package cn.lordavio.tv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Catalogue pages by key, kept in memory and in one JSON file so that a failed request can still
 * show the last page, even one from an earlier process. File form:
 * {"<key>": {"saved_at": <ms>, "items": [...]}, ...}
 */
final class CatalogCache {
    /** Oldest-used entries fall off beyond this, which bounds the file. */
    private static final int MAX_ENTRIES = 48;

    private final File file;
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<String, Entry>(16, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    CatalogCache(File file) {
        this.file = file;
        if (file == null || !file.isFile()) return;
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int count = in.read(data, read, data.length - read);
                if (count < 0) break;
                read += count;
            }
            JSONObject stored = new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8));
            for (Iterator<String> keys = stored.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject value = stored.getJSONObject(key);
                entries.put(key, new Entry(value.getJSONArray("items"), value.getLong("saved_at"), true));
            }
        } catch (Exception unreadable) {
            // A damaged file only costs the offline fallback.
            entries.clear();
        }
    }

    static String key(String query, String mode) { return query + "\n" + mode; }

    /**
     * Returns the entry whatever its age: the caller decides what is fresh, and after a network
     * failure it takes older entries too. nowMs plays no part here.
     */
    Entry get(String key, long nowMs) { return entries.get(key); }

    void put(String key, JSONArray items, long nowMs) {
        entries.put(key, new Entry(items, nowMs, false));
        if (file == null) return;
        try {
            JSONObject stored = new JSONObject();
            for (Map.Entry<String, Entry> entry : entries.entrySet())
                stored.put(entry.getKey(), new JSONObject()
                        .put("saved_at", entry.getValue().savedAt).put("items", entry.getValue().items));
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(stored.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
            // The memory copy still serves this process.
        }
    }

    static final class Entry {
        private final JSONArray items;
        final long savedAt;
        /** Read from the file, so saved by an earlier process and never served as fresh. */
        final boolean restored;

        Entry(JSONArray items, long savedAt, boolean restored) {
            this.items = items;
            this.savedAt = savedAt;
            this.restored = restored;
        }

        JSONArray items() throws JSONException { return new JSONArray(items.toString()); }
    }
}
