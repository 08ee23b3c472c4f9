package cn.lordavio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 13 (account) and 14 (settings), walked with the remote against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsJobsTest {
    /**
     * Opens the account page from the top row and waits while the stand-in plays the phone: the
     * code counts as scanned, then confirmed, a poll every 2 s of wall-clock time (~6 s).
     */
    private static void login(Tv tv) throws Exception {
        tv.choose("扫码登录");
        for (int i = 0; i < 60 && !tv.screen().contains("已登录红果账号"); i++) tv.live(250);
    }

    private static SharedPreferences account(Tv tv) {
        return tv.activity.getSharedPreferences("lordavio-account", 0);
    }

    // Job 13: QR login, summary and account taste, remembered login, quiet startup sync.
    @Test
    public void qrLoginSyncsTheLibraryAndIsRememberedAcrossStarts() throws Exception {
        Tv tv = Tv.start().press("ok");
        login(tv);
        String screen = tv.screen();
        assertTrue(screen, screen.contains("已登录红果账号：替身账号"));
        // No counts: other tests in this JVM push to the same stand-in account.
        assertTrue(screen, screen.contains(" · 云端收藏 ") && screen.contains("账号历史爱好："));
        assertTrue(screen, screen.contains("账号 · 替身账号"));
        assertTrue(tv.activity.prefs.getString("history", "").contains("7461000000000000105"));
        // Seven hours on: the next start signs in from the sealed session and syncs quietly.
        account(tv).edit().putLong("last_sync_at", System.currentTimeMillis() - 7 * 3_600_000L).commit();
        tv.press("restart", "ok");
        assertTrue(tv.screen(), tv.screen().contains("账号 · 替身账号"));
        tv.waitMs(3000);
        assertTrue(System.currentTimeMillis() - account(tv).getLong("last_sync_at", 0) < 60_000);
    }

    // Job 13: favourite push, sync now, cloud cover fallback after a remembered start.
    @Test
    public void favouritePushComesBackWithItsCloudCover() throws Exception {
        Tv tv = Tv.start().press("ok");
        login(tv);
        tv.choose("漫剧").choose("豪门契约");
        tv.waitMs(2000);
        tv.choose("收藏").press("back", "back");
        Thread.sleep(500); // the push runs on the account's own thread, which settle() does not watch
        tv.choose("账号 ·").choose("立即同步");
        String id = "7462000000000000202";
        assertTrue(tv.activity.accountManager.coverUrl(id).startsWith("https://"));
        tv.press("restart", "ok", "ok").choose("收藏"); // the origin notice, and the update the first start found
        assertTrue(tv.screen(), tv.screen().contains("豪门契约"));
        assertNotNull(tv.activity.covers.get(id));
    }

    // Job 13: progress goes to the account only while auto-push is on; logout keeps local records.
    @Test
    public void progressIsPushedOnlyWhileAutoPushIsOn() throws Exception {
        Tv tv = Tv.start().press("ok");
        login(tv);
        tv.choose("自动同步本机播放进度到手机").choose("首页").choose("晴天练习曲");
        tv.waitMs(2000);
        tv.press("back", "back").choose("账号 ·").choose("自动同步本机播放进度到手机");
        tv.choose("首页").choose("萌宝驾到");
        tv.waitMs(2000);
        tv.press("back", "back");
        Thread.sleep(500); // the push runs on the account's own thread, which settle() does not watch
        // Back from a deeper page leaves the account page working.
        tv.choose("账号 ·").choose("搜索短剧或演员").press("back").choose("立即同步");
        String cloud = account(tv).getString("cloud", ""), local = tv.activity.prefs.getString("history", "");
        assertTrue(cloud.contains("7461000000000000104") && local.contains("7461000000000000104"));
        assertTrue(!cloud.contains("7461000000000000106") && local.contains("7461000000000000106"));
        // A stray ok on the logout question lands on 取消; the second time the user confirms.
        tv.choose("退出官方账号").press("ok");
        assertTrue(tv.activity.accountManager.isLoggedIn());
        tv.choose("退出官方账号").press("right", "ok");
        assertTrue(tv.screen(), tv.screen().contains("手机红果 App 扫码登录"));
        assertFalse(account(tv).contains("session") || account(tv).contains("cloud"));
        assertEquals(local, tv.activity.prefs.getString("history", ""));
    }

    // Job 14: playback and general tabs: a playback row, theme, recommendation preferences, remote help.
    @Test
    public void settingsTabsChangeWhatTheyName() throws Exception {
        Tv tv = Tv.start().press("ok").choose("设置");
        tv.choose("快进退步长").choose("30 秒");
        assertEquals(30, tv.activity.prefs.getInt("seek_seconds", 0));
        tv.choose("通用设置").choose("外观主题").choose("浅色");
        assertFalse(tv.activity.prefs.getBoolean("dark_theme", true));
        tv.choose("推荐排序").choose("偏新剧").choose("喜欢的题材").choose("甜宠").choose("完成");
        String screen = tv.screen();
        assertTrue(screen, screen.contains("外观主题：浅色") && screen.contains("推荐排序：偏新剧") && screen.contains("喜欢的题材（已选 1 项）"));
        JSONObject saved = new JSONObject(tv.activity.prefs.getString("recommendations", "{}"));
        assertEquals(RecommendationRules.ORDER_NEW, saved.getString("order"));
        assertEquals("[\"甜宠\"]", saved.getJSONArray("liked_topics").toString());
        tv.choose("遥控器操作说明");
        assertTrue(tv.screen(), tv.screen().contains("---- dialog ----\n遥控器操作"));
        tv.press("ok").choose("关于与帮助");
        assertTrue(tv.screen(), tv.screen().contains("红果电视端 "));
    }

    // Job 14: storage tab: a stray ok keeps the history; confirmed clears, manage saved, clear cache.
    @Test
    public void storageTabClearsAndManagesWhatWasSaved() throws Exception {
        Tv tv = Tv.start().press("ok").choose("晴天练习曲");
        tv.waitMs(2000);
        tv.choose("收藏").press("back", "back").choose("设置").choose("存储与记录");
        tv.choose("清除观看历史").press("ok");
        assertTrue(tv.activity.prefs.getString("history", "").contains("7461000000000000106"));
        tv.choose("清除观看历史").press("right", "ok");
        assertEquals("{}", tv.activity.prefs.getString("history", ""));
        tv.choose("清理播放缓存").press("right", "ok");
        assertTrue(tv.screen(), tv.screen().contains("播放缓存已清理"));
        assertEquals(0, new java.io.File(tv.activity.getCacheDir(), "media").list().length);
        tv.choose("管理收藏").choose("晴天练习曲").press("right", "ok");
        assertTrue(tv.screen(), tv.screen().contains("暂无记录"));
        assertEquals("{}", tv.activity.prefs.getString("favorites", ""));
    }

    // Job 14: the in-player settings drawer opens on menu and its picture scale takes effect.
    @Test
    public void playerDrawerScaleStretchesThePicture() throws Exception {
        Tv tv = Tv.start().press("ok").choose("晴天练习曲");
        tv.waitMs(2000);
        tv.press("menu");
        assertTrue(tv.screen(), tv.screen().contains("播放设置 · 返回关闭"));
        tv.choose("画面比例").choose("拉伸铺满");
        tv.press("back");
        assertFalse(tv.screen(), tv.screen().contains("播放设置 · 返回关闭"));
        assertEquals(2, tv.activity.prefs.getInt("scale_mode", 0));
        assertEquals(tv.activity.playback.getWidth(), tv.activity.surface.getLayoutParams().width);
    }
}
