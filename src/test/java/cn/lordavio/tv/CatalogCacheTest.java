/*
 * Tests CatalogCache, which stores category pages under keys built from a genre and a catalogue
 * mode, with an optional backing file. Entries read back from the file by a new instance are
 * flagged restored and keep their original save time. get returns an entry however old it is, and
 * the items it hands out are a copy.
 */
package cn.lordavio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CatalogCacheTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static JSONArray page(String id) throws Exception {
        return new JSONArray().put(new JSONObject().put("id", id).put("title", "剧" + id));
    }

    @Test
    public void fileRoundTripRestoresEntriesMarkedRestored() throws Exception {
        File file = new File(folder.getRoot(), "catalog-v2.json");
        CatalogCache first = new CatalogCache(file);
        // The key includes the mode, so the same genre under manju is a different entry and reads
        // as null below.
        first.put(CatalogCache.key("甜宠", "short"), page("12345678"), 1_000L);
        // An entry read from the instance that stored it is not marked restored.
        assertFalse(first.get(CatalogCache.key("甜宠", "short"), 1_000L).restored);

        CatalogCache.Entry restored = new CatalogCache(file).get(CatalogCache.key("甜宠", "short"), 2_000L);
        assertTrue(restored.restored);
        assertEquals(1_000L, restored.savedAt);
        assertEquals(page("12345678").toString(), restored.items().toString());
        assertNull(new CatalogCache(file).get(CatalogCache.key("甜宠", "manju"), 2_000L));
    }

    @Test
    public void staleEntryIsStillReturnedAsACopy() throws Exception {
        // A null file keeps the cache in memory only.
        CatalogCache cache = new CatalogCache(null);
        cache.put("k", page("12345678"), 0L);
        // A day later the entry is far past any freshness window, but the fallback still needs it.
        CatalogCache.Entry entry = cache.get("k", 86_400_000L);
        assertEquals(0L, entry.savedAt);
        // Changing the returned array leaves the stored page at one item, which shows items()
        // returns a copy.
        entry.items().put("changed");
        assertEquals(1, cache.get("k", 86_400_000L).items().length());
    }
}
