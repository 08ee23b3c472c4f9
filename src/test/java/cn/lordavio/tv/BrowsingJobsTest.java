package cn.lordavio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The browsing jobs walked with the remote against the stand-in: start, home feed, modes, categories. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingJobsTest {
    private static void has(String screen, String... parts) {
        for (String part : parts) assertTrue(screen, screen.contains(part));
    }

    private static void lacks(String screen, String... parts) {
        for (String part : parts) assertFalse(screen, screen.contains(part));
    }

    /** The recommendation state as saved, read back the way the next start reads it. */
    private static Recommendations saved(Tv tv) {
        return new Recommendations(tv.activity.prefs.getString("recommendations", "{}"));
    }

    // Job 1: the origin notice shows over Home, which has the left rail and the top row.
    @Test public void startShowsTheOriginNoticeOverHomeWithRailAndTopRow() throws Exception {
        Tv tv = Tv.start();
        has(tv.screen(), "---- dialog ----\n请核对安装来源\n");
        String home = tv.press("ok").screen();
        lacks(home, "---- dialog ----");
        assertTrue(home, home.startsWith("▶\n打赏作者\n✦ 推荐\n首页\n分类\n收藏\n历史\n设置\n"));
        has(home, "真人剧\n漫剧\nAI剧\n搜索短剧或演员\n扫码登录\n", "晴天练习曲");
        assertEquals("首页", tv.activity.screen.name);
    }

    // Job 2: the home feed pages by six, its card menu hides a genre and drops a series, its tabs switch.
    @Test public void homeFeedPagesCardMenuAndTabs() throws Exception {
        Tv tv = Tv.start().press("ok");
        has(tv.choose("下一页").screen(), "> 老街面馆，");
        tv.choose("上一页").press("hold ok").choose("不想看「甜宠」题材");
        lacks(tv.screen(), "晴天练习曲", "宫墙月");
        tv.press("hold ok").choose("不想看这部");
        lacks(tv.screen(), "逆光而行第2季");
        assertEquals("[甜宠]", saved(tv).hiddenTopics().toString());
        assertEquals("[7461000000000000102]", saved(tv).dismissedIds().toString());
        has(tv.press("up", "right").screen(), "> 继续看\n", "继续观看\n暂无未看完的剧\n");
        tv.press("right").waitMs(300);
        has(tv.screen(), "> 全部\n", "雾城谜案", "萌宝驾到");
        tv.press("right").waitMs(300);
        has(tv.screen(), "> 爱情\n", "逆光而行第1季");
        lacks(tv.screen(), "雾城谜案");
    }

    // Job 2: 连续看推荐 plays the first pick with the queue running; back home it waits under 继续看.
    @Test public void continuousPlayStartsTheQueueAndTheSeriesComesBackToContinue() throws Exception {
        Tv tv = Tv.start().press("ok");
        tv.choose("连续看推荐");
        assertTrue(tv.screen(), tv.screen().startsWith("晴天练习曲 · 第 1 集\n"));
        assertTrue(tv.activity.discoveryQueue.active());
        tv.waitMs(1000);
        has(tv.press("back", "back").screen(), "继续观看\n晴天练习曲\n第 1 集", "> 连续看推荐\n");
        has(tv.choose("继续看").screen(), "> 继续看\n", "继续观看\n晴天练习曲\n第 1 集");
        assertTrue(tv.activity.bucketRead("history").has("7461000000000000106"));
    }

    // Job 2: 推荐偏好 → 推荐排序 saves the order and the feed names it.
    @Test public void recommendationOrderIsSavedAndShown() throws Exception {
        Tv tv = Tv.start().press("ok");
        tv.choose("推荐偏好").choose("推荐排序").choose("偏新剧");
        has(tv.screen(), "为你推荐 · 偏新剧");
        assertEquals("new", saved(tv).order());
    }

    // Job 3: 漫剧 and AI剧 switch the home feed, the genre grid, its results and 随便看看 to their catalogue.
    @Test public void catalogueModesSwitchEveryList() throws Exception {
        Tv tv = Tv.start().press("ok");
        String manju = tv.choose("漫剧").screen();
        has(manju, "全部\n脑洞\n玄幻\n", "豪门契约", "灵界少年");
        lacks(manju, "晴天练习曲");
        has(tv.choose("分类").choose("玄幻").screen(), "分类 · 玄幻", "> 灵界少年，");
        String ai = tv.choose("AI剧").screen();
        has(ai, "搜索AI剧", "奇幻星球", "末世方舟");
        lacks(ai, "豪门契约", "晴天练习曲");
        has(tv.choose("分类").screen(), "按题材找剧\n> 脑洞\n玄幻\n");
        has(tv.choose("末世").screen(), "> 末世方舟，");
        lacks(tv.screen(), "奇幻星球");
        tv.choose("AI剧").choose("随便看看");
        assertEquals("ai", tv.activity.current.optString("catalog_mode"));
        assertEquals("ai", tv.activity.catalogMode);
    }

    // Job 4: 分类 → genre grid → results; a genre chip opens another, 重新加载 rebuilds it in place.
    @Test public void categoriesGridResultsChipsAndReload() throws Exception {
        Tv tv = Tv.start().press("ok");
        has(tv.choose("分类").screen(), "按题材找剧\n> 仙侠\n甜宠\n");
        String sweet = tv.choose("甜宠").screen();
        has(sweet, "分类 · 甜宠", "> 晴天练习曲，确认查看详情", "宫墙月");
        lacks(sweet, "雾城谜案");
        has(tv.choose("悬疑").screen(), "分类 · 悬疑", "> 雾城谜案，确认查看详情");
        View before = tv.activity.screen.view;
        has(tv.choose("重新加载").screen(), "分类 · 悬疑", "> 雾城谜案，");
        assertNotSame(before, tv.activity.screen.view);
        has(tv.press("back").screen(), "分类 · 甜宠");
        has(tv.press("back").screen(), "按题材找剧\n仙侠\n> 甜宠\n");
    }
}
