/*
 * Robolectric tests of AccountManager against real SharedPreferences: merging a cloud library into
 * local favorites and history, then keeping, restoring and logging out an account. localPrefs
 * seeds the "lordavio-tv" store with one favorite and one history entry, which each test expects
 * to come through unchanged.
 */
package cn.lordavio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {
    /**
     * Kept as exact strings because the logout test compares them character for character.
     */
    private static final String FAVORITES = "{\"1001\":{\"id\":\"1001\",\"title\":\"本机收藏\",\"updated\":5}}";
    private static final String HISTORY =
        "{\"2001\":{\"id\":\"2001\",\"title\":\"本机历史\",\"episode\":7,\"position\":9000,\"updated\":5}}";

    private static SharedPreferences localPrefs() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("lordavio-tv", 0);
        // commit() writes synchronously, so the entries exist before AccountManager reads them.
        prefs.edit().putString("favorites", FAVORITES).putString("history", HISTORY).commit();
        return prefs;
    }

    @Test
    public void mergeAddsCloudEntriesWithoutReplacingLocalOnes() throws Exception {
        SharedPreferences prefs = localPrefs();
        // Each list has one id that collides with a local one (1001, 2001) and one new id (1002,
        // 2002).
        AccountManager.mergeLibrary(prefs, new JSONObject("{\"code\":0,"
            + "\"favorites\":[{\"series_id\":\"1001\",\"title\":\"云端\",\"updated_at\":9},"
            + "{\"series_id\":\"1002\",\"title\":\"新收藏\",\"tags\":[\"甜宠\",\"逆袭\"],\"mode\":\"manju\",\"updated_at\":9}],"
            + "\"history\":[{\"series_id\":\"2001\",\"title\":\"云端\",\"episode\":1,\"updated_at\":9},"
            + "{\"series_id\":\"2002\",\"title\":\"新历史\",\"mode\":\"ai\",\"video_id\":\"v1\",\"episode\":3,"
            + "\"count\":40,\"position_ms\":12000,\"updated_at\":8}]}"));
        JSONObject favorites = new JSONObject(prefs.getString("favorites", "{}"));
        JSONObject history = new JSONObject(prefs.getString("history", "{}"));
        // The local title survives even though the cloud entry's updated_at of 9 is newer than the
        // local updated of 5.
        assertEquals("本机收藏", favorites.getJSONObject("1001").getString("title"));
        JSONObject added = favorites.getJSONObject("1002");
        // Cloud fields are renamed: the tags array joined with commas, mode as catalog_mode and
        // updated_at as updated.
        assertEquals("甜宠,逆袭", added.getString("tags"));
        assertEquals("manju", added.getString("catalog_mode"));
        assertEquals(9, added.getLong("updated"));
        assertEquals(7, history.getJSONObject("2001").getInt("episode"));
        JSONObject watched = history.getJSONObject("2002");
        assertEquals(3, watched.getInt("episode"));
        // position_ms arrives as position; episode and count keep their names.
        assertEquals(12000, watched.getInt("position"));
        assertEquals(40, watched.getInt("count"));
        assertEquals("ai", watched.getString("catalog_mode"));
    }

    @Test
    public void logoutClearsSealedSessionAndCloudCacheButKeepsLocalRecords() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = localPrefs();
        new AccountManager(app).adoptAccount(new AccountQrLogin.VerifiedAccount("123456", "小明", "tt",
            Collections.singletonMap("sessionid", "secret-cookie-value")));
        SharedPreferences store = app.getSharedPreferences("lordavio-account", 0);
        // The cookie value must not appear as plain text anywhere in the account store.
        assertFalse(store.getAll().toString().contains("secret-cookie-value"));
        // Seeds a cached cloud library directly, so coverUrl can be checked without a network
        // sync.
        store.edit().putString("cloud", "{\"favorites\":[{\"series_id\":\"3001\",\"title\":\"云\","
            + "\"cover\":\"https://c.example/3001.jpg\"}],\"history\":[]}").commit();

        // A fresh instance reads everything back from preferences, showing the login was stored.
        AccountManager restarted = new AccountManager(app);
        assertEquals("小明", restarted.displayName());
        assertNotNull(restarted.library());
        assertEquals("https://c.example/3001.jpg", restarted.coverUrl("3001"));

        // Logout must drop the session and the cloud cache while the local favorites and history
        // strings stay identical.
        restarted.logout();
        assertFalse(restarted.isLoggedIn());
        assertNull(restarted.library());
        assertEquals("", restarted.coverUrl("3001"));
        assertEquals(FAVORITES, prefs.getString("favorites", ""));
        assertEquals(HISTORY, prefs.getString("history", ""));
        // A new instance confirms the logout was stored; rememberLogin is still true afterwards.
        AccountManager again = new AccountManager(app);
        assertFalse(again.isLoggedIn());
        assertTrue(again.rememberLogin());
    }
}
