package cn.lordavio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11 (recommended feed) and 12 (favourites and history), walked with the remote. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {
    private static final String SUNNY = "7461000000000000106";

    /** Focuses the Home card titled title, holds ok and picks 详情 from its menu. */
    private static void details(Tv tv, String title) {
        tv.find(title + "，").requestFocus();
        tv.press("hold ok").choose("详情");
    }

    private static String playing(Tv tv) {
        assertTrue(tv.screen(), tv.activity.prepared);
        return tv.activity.current.optString("id");
    }

    // Job 11: rail 推荐 plays the top pick; its queue goes to the next and previous pick, and
    // "not interested" hides the topic and moves on.
    @Test
    public void recommendedFeedWalksItsQueue() throws Exception {
        Tv tv = Tv.start().press("ok").choose("✦ 推荐");
        String first = playing(tv);
        tv.choose("推荐连看");
        assertTrue(tv.screen(), tv.screen().contains("推荐连看 · 1 / "));
        tv.choose("下一部推荐");
        String second = playing(tv);
        assertNotEquals(first, second);
        tv.choose("推荐连看").choose("上一部推荐");
        assertEquals(first, playing(tv));
        String topic = Recommendations.genre(tv.activity.current);
        tv.choose("推荐连看").choose("不想看 · ").choose("减少「" + topic);
        assertEquals("已减少「" + topic + "」题材推荐", ShadowToast.getTextOfLatestToast());
        assertNotEquals(first, playing(tv));
        assertTrue(tv.activity.recommendations.hiddenTopics().contains(topic));
        assertTrue(tv.activity.prefs.getString("recommendations", "").contains("hidden_topics"));
        tv.choose("推荐连看").choose("退出推荐连看");
        assertTrue(tv.screen(), tv.lines().contains("> 换一部"));
    }

    // Job 11: "another show" on a details page plays a different series, and Back skips the old
    // details page.
    @Test
    public void anotherShowReplacesTheDetailsPage() throws Exception {
        Tv tv = Tv.start().press("ok");
        details(tv, "晴天练习曲");
        tv.choose("换一部");
        assertEquals("正在找下一部…", ShadowToast.getTextOfLatestToast());
        assertNotEquals(SUNNY, playing(tv));
        tv.press("back", "back");
        assertEquals("首页", tv.activity.screen.name);
    }

    // Job 12: a show favourited on its details page and played briefly is listed in 收藏 and 历史,
    // where the local search and the watch filters narrow the list.
    @Test
    public void favouriteAndHistoryShowInTheLibrary() throws Exception {
        Tv tv = Tv.start().press("ok");
        details(tv, "晴天练习曲");
        tv.press("right", "right", "ok");
        assertTrue(tv.screen(), tv.lines().contains("> 取消收藏"));
        tv.press("left", "left", "ok").waitMs(1500);
        tv.press("back", "back", "back");
        tv.choose("收藏");
        assertTrue(tv.screen(), tv.lines().contains("已收藏"));
        assertTrue(tv.activity.prefs.getString("favorites", "").contains(SUNNY));
        tv.choose("历史");
        assertTrue(tv.screen(), tv.screen().contains("看到第 1 集"));
        tv.press("up", "type 晴天", "right", "ok");
        assertTrue(tv.screen(), tv.lines().contains("找到 1 部"));
        // A harmless mistake: a query nothing matches.
        tv.press("up", "type x", "right", "ok");
        assertTrue(tv.screen(), tv.lines().contains("没有匹配的历史"));
        tv.choose("清除").choose("已看完");
        assertTrue(tv.screen(), tv.lines().contains("没有匹配的已看完剧集"));
        tv.choose("未看完");
        assertTrue(tv.screen(), tv.lines().contains("找到 1 部"));
    }

    // Job 12: 25 favourites page by 20 cards; 多选整理 opens on the page shown, selects all of
    // them and removes them.
    @Test
    public void favouritesPageAndAreTidiedTogether() throws Exception {
        Tv tv = Tv.start().press("ok");
        JSONObject saved = new JSONObject();
        for (int i = 1; i <= 25; i++)
            saved.put("s" + i, new JSONObject().put("id", "s" + i).put("title", "收藏剧" + i).put("updated", i));
        tv.activity.prefs.edit().putString("favorites", saved.toString()).commit();
        tv.choose("收藏");
        assertTrue(tv.screen(), tv.lines().contains("收藏剧6") && !tv.lines().contains("收藏剧5"));
        tv.choose("下一页");
        assertTrue(tv.screen(), tv.lines().contains("收藏剧5") && !tv.lines().contains("收藏剧6"));
        tv.choose("多选整理");
        assertTrue(tv.screen(), tv.lines().contains("21—25 / 25"));
        tv.choose("全选当前结果");
        assertTrue(tv.screen(), tv.lines().contains("已选 25 部 · 当前结果 25 部"));
        tv.choose("取消所选收藏").choose("确认取消收藏");
        assertTrue(tv.screen(), tv.lines().contains("暂无收藏"));
        assertEquals("{}", tv.activity.prefs.getString("favorites", ""));
    }

    // Job 12: signed out, the sync button opens the QR login; signed in, it pulls the phone's
    // favourites into the list.
    @Test
    public void syncButtonSignsInThenPullsThePhoneLibrary() throws Exception {
        Tv tv = Tv.start().press("ok").choose("收藏").choose("扫码同步账号");
        assertTrue(tv.screen(), tv.screen().contains("手机红果 App 扫码登录"));
        // The stand-in confirms on its third poll, 2 s of wall-clock time apart.
        for (long last = System.currentTimeMillis(), end = last + 15000; !tv.activity.accountManager.isLoggedIn() && last < end; ) {
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            tv.waitMs(now - last);
            last = now;
        }
        tv.press("back").choose("同步");
        assertTrue(tv.screen(), tv.lines().contains("已同步手机端收藏与历史"));
        assertTrue(tv.screen(), tv.lines().contains("宫墙月") && tv.lines().contains("> 同步手机记录"));
        assertFalse(tv.activity.prefs.getString("favorites", "{}").equals("{}"));
        // A sync still running when another page opens leaves the button ready on coming back.
        tv.find("同步手机记录").performClick();
        while (!tv.activity.io.getQueue().isEmpty()) Thread.sleep(5);
        tv.choose("搜索短剧或演员").press("back");
        assertTrue(tv.screen(), tv.lines().contains("同步手机记录"));
    }
}
