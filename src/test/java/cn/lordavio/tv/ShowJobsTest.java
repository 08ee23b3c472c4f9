package cn.lordavio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search, details, the episode list and seasons, walked with the remote against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShowJobsTest {
    private static final String SEASON_1 = "7461000000000000101";

    /** Starts, dismisses the origin notice and opens the search page. */
    private static Tv searchPage() throws Exception {
        return Tv.start().press("ok").choose("搜索短剧或演员");
    }

    /** Searches 逆光 and opens season 1's details from the online results. */
    private static Tv seasonOneDetails() throws Exception {
        return searchPage().press("type 逆光", "right", "ok").choose("逆光而行第1季，");
    }

    private static String pref(Tv tv, String key) {
        return tv.activity.getSharedPreferences("lordavio-tv", 0).getString(key, "");
    }

    // Job 5: suggestions, online then local results, resume from the results page, edit search.
    @Test public void searchSuggestsFindsAndResumes() throws Exception {
        Tv tv = searchPage();
        assertTrue(tv.screen(), tv.screen().contains("常用题材\n重生"));
        tv.press("type 逆光", "right", "ok");
        assertTrue(tv.screen(), tv.screen().contains("搜索 · 逆光\n本机片单 · 0\n在线结果"));
        assertEquals("[\"逆光\"]", pref(tv, "search_history"));
        tv.choose("逆光而行第2季，").choose("播放第 1 集").press("back", "back", "back");
        tv.choose("本机片单 · 1");
        assertTrue(tv.screen(), tv.screen().contains("续看第 1 集"));
        tv.choose("续看第 1 集");
        assertTrue(tv.screen(), tv.screen().contains("逆光而行第2季 · 第 1 集"));
        tv.press("back", "back").choose("修改搜索词");
        assertTrue(tv.screen(), tv.screen().contains("> 逆光\n搜索\n清除\n搜索联想\n逆光而行第2季\n逆光"));
    }

    // Job 5: a reload still searching when a card is opened searches again on coming back.
    @Test public void reloadLeftForADetailsPageSearchesAgainOnReturn() throws Exception {
        Tv tv = searchPage().press("type 逆光", "right", "ok");
        tv.find("重新加载").performClick();
        tv.find("逆光而行第1季，").performClick();
        assertTrue(tv.press("back").screen(), tv.activity.screen.name.equals("搜索结果"));
        assertFalse(tv.screen(), tv.screen().contains("正在搜索…"));
        assertTrue(tv.screen(), tv.screen().contains("逆光而行第1季"));
    }

    // Job 6: details with play, favourite, resume label, reload and another show.
    @Test public void detailsPlaysFavouritesReloadsAndMovesOn() throws Exception {
        Tv tv = seasonOneDetails();
        assertTrue(tv.screen(), tv.screen().contains("全 24 集"));
        tv.choose("收藏逆光而行第1季");
        assertTrue(tv.screen(), tv.screen().contains("取消收藏"));
        assertTrue(pref(tv, "favorites"), new JSONObject(pref(tv, "favorites")).has(SEASON_1));
        tv.choose("播放第 1 集").waitMs(1000);
        assertTrue(tv.screen(), tv.screen().contains("逆光而行第1季 · 第 1 集"));
        tv.press("back", "back");
        assertTrue(tv.screen(), tv.screen().contains("> 续看第 1 集 · 00:01"));
        tv.choose("重新读取");
        assertTrue(tv.screen(), tv.screen().contains("续看第 1 集") && tv.screen().contains("取消收藏"));
        tv.choose("换一部");
        assertTrue(tv.screen(), tv.screen().contains(" · 第 1 集") && !tv.screen().contains("逆光而行第1季 · 第"));
    }

    // Job 7: groups of 20, jumping to an episode (an out-of-range number refused), filters.
    @Test public void episodeListPagesJumpsAndFilters() throws Exception {
        Tv tv = seasonOneDetails().choose("选集");
        assertTrue(tv.screen(), tv.screen().contains("1—20 / 24\n下一组\n> 1 ▸\n2\n"));
        assertTrue(tv.screen(), tv.screen().contains("\n20\n全部"));
        tv.choose("下一组");
        assertTrue(tv.screen(), tv.screen().contains("21—24 / 24\n下一组\n> 21\n22\n23\n24\n全部"));
        tv.choose("上一组").choose("定位集数");
        // The pad's title and message follow the app's (dark) theme, as its dialog does.
        ViewGroup pad = (ViewGroup) tv.find("确定").getParent().getParent();
        assertEquals(tv.activity.ink(), ((TextView) pad.getChildAt(0)).getCurrentTextColor());
        assertEquals(tv.activity.muted(), ((TextView) pad.getChildAt(2)).getCurrentTextColor());
        tv.choose("3").choose("0").choose("确定");
        assertTrue(tv.screen(), tv.screen().contains("没有第 30 集，共 24 集"));
        tv.choose("删除").choose("删除").choose("2").choose("2").choose("确定");
        assertTrue(tv.screen(), tv.screen().contains("21—24 / 24\n下一组\n21\n> 22\n"));
        tv.press("down", "right", "right", "ok");
        assertTrue(tv.screen(), tv.screen().contains("暂无已看完的剧集\n全部\n未看完\n> 已看完"));
        tv.press("left", "ok", "up", "right", "ok");
        assertTrue(tv.screen(), tv.screen().contains("逆光而行第1季 · 第 22 集"));
    }

    // Job 10: other seasons from details, the 5 s advance after season 1's last episode, and the
    // player's season picker.
    @Test public void seasonsPickAndAdvance() throws Exception {
        Tv tv = seasonOneDetails().choose("其他季");
        assertTrue(tv.screen(), tv.screen().contains("共 2 季\n第 1 季 · 逆光而行第1季 · 24 集 · 当前\n> 第 2 季"));
        tv.press("ok");
        assertTrue(tv.screen(), tv.screen().contains("逆光而行第2季\n全 12 集"));
        tv.press("back", "back").choose("选集").choose("定位集数").choose("2").choose("4").choose("确定").press("ok");
        assertTrue(tv.screen(), tv.screen().contains("逆光而行第1季 · 第 24 集"));
        tv.waitMs(4500);
        assertTrue(tv.screen(), tv.screen().contains("5 秒后播放第 2 季") && tv.screen().contains("取消连播"));
        tv.waitMs(5000);
        assertTrue(tv.screen(), tv.screen().contains("逆光而行第2季 · 第 1 集"));
        assertTrue(EpisodeWatch.lastEpisodeFinished(new JSONObject(pref(tv, "history")).getJSONObject(SEASON_1), 24));
        tv.choose("选集").choose("其他季").press("ok");
        assertTrue(tv.screen(), tv.screen().contains("逆光而行第1季 · 第 1 集"));
        assertFalse(tv.screen(), tv.screen().contains("选集 · 第"));
        tv.press("back", "back", "back");
        assertTrue(tv.screen(), tv.screen().contains("已看完 · 从头再看"));
    }

    // Harmless mistake: a blank search (the keyboard's search key on spaces) stays put and stores
    // nothing; Right passes over the disabled 搜索.
    @Test public void blankSearchIsIgnored() throws Exception {
        Tv tv = searchPage().press("type    ");
        ((EditText) tv.focused()).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        tv.press("right");
        assertTrue(tv.screen(), tv.screen().contains("搜索短剧或演员\n   \n搜索\n> 清除"));
        assertEquals("", pref(tv, "search_history"));
    }
}
