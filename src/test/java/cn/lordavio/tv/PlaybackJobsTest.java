package cn.lordavio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.View;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playback and danmaku, reached from Home with the remote (the stand-in's episodes last 4 s). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    private static final String SERIES = "7461000000000000106";

    private static Tv play() throws Exception {
        Tv tv = Tv.start();
        tv.press("ok").choose("晴天练习曲");
        return tv;
    }

    private static JSONObject history(Tv tv) throws Exception {
        return new JSONObject(tv.activity.prefs.getString("history", "{}")).getJSONObject(SERIES);
    }

    // Job 8: play, pause, seek preview and commit, next episode, progress saved to history.
    @Test public void playback() throws Exception {
        Tv tv = play();
        tv.waitMs(1000);
        MediaPlayer player = tv.activity.player;
        assertTrue(player.isPlaying());
        assertTrue(tv.lines().contains("晴天练习曲 · 第 1 集"));
        tv.press("ok");
        int paused = player.getCurrentPosition();
        tv.waitMs(1000);
        assertEquals(paused, player.getCurrentPosition());
        assertTrue(tv.lines().contains("> 播放"));
        // Right on the bar previews 10 s on and commits on release, stopping 500 ms before the end.
        tv.press("up", "right");
        assertEquals(3500, player.getCurrentPosition());
        assertTrue(tv.lines().contains("00:03 / 00:04"));
        tv.press("down", "right", "ok");
        assertTrue(tv.screen(), tv.lines().contains("晴天练习曲 · 第 2 集"));
        tv.waitMs(1500);
        assertTrue(player.isPlaying());
        // Paused with the player's 打赏作者 focused, Back stops playback and returns home.
        tv.choose("暂停").press("up", "up", "up");
        assertTrue(tv.screen(), tv.lines().contains("> 打赏作者"));
        tv.press("back", "back");
        assertTrue(tv.screen(), tv.lines().contains("换一批"));
        JSONObject saved = history(tv);
        assertEquals(2, saved.getInt("episode"));
        assertTrue(saved.getInt("position") >= 1000);
        assertEquals(saved.getInt("position"), saved.getJSONObject("episode_positions").getInt("2"));
    }

    // Job 8: the episode drawer, autoplay into the next episode, the finished ones marked, replay at the end.
    @Test public void episodeEnds() throws Exception {
        Tv tv = play();
        tv.press("down").choose("5");
        tv.waitMs(4500);
        assertEquals(6, tv.activity.episode);
        tv.waitMs(4000);
        assertTrue(tv.lines().contains("本剧播放结束"));
        assertTrue(tv.lines().contains("> 重播"));
        assertEquals(EpisodeWatch.mark(EpisodeWatch.mark("", 5), 6), history(tv).getString("finished_episodes"));
        tv.press("ok").waitMs(500);
        assertTrue(tv.activity.player.isPlaying());
        assertEquals(6, tv.activity.episode);
    }

    // Job 8: the menu key's drawer sets the quality ceiling (a new source at once) and the speed;
    // holding OK plays at 2x only while held.
    @Test public void playerSettings() throws Exception {
        Tv tv = play();
        tv.waitMs(300);
        tv.press("menu").choose("清晰度").choose("360p");
        assertTrue(tv.screen(), tv.lines().contains("画质偏好已应用 · 360×640 · 第 1 集"));
        assertEquals(5, tv.activity.prefs.getInt("quality", 0));
        tv.choose("1.0 倍").choose("1.5 倍");
        assertTrue(tv.lines().contains("> 1.5 倍"));
        assertEquals(1.5f, tv.activity.player.getPlaybackParams().getSpeed(), 0.001f);
        assertEquals(1.5f, tv.activity.prefs.getFloat("speed", 1), 0.001f);
        tv.press("up", "hold ok");
        assertEquals("2.0 倍速 · 松开恢复", tv.activity.holdHint.getText().toString());
        assertEquals(1.5f, tv.activity.player.getPlaybackParams().getSpeed(), 0.001f);
        assertTrue(tv.activity.player.isPlaying());
    }

    // Job 9: the episode's comments are loaded and drawn; size, density and off are kept.
    @Test public void danmaku() throws Exception {
        Tv tv = play();
        tv.choose("弹幕：关");
        assertTrue(tv.lines().contains("> 弹幕：开"));
        tv.waitMs(1000);
        DanmakuView view = tv.activity.danmakuView;
        assertEquals(3, view.itemCount());
        tv.snapshot(new File("target/screens/danmaku.png"));
        assertEquals(1, view.lastDrawnCount());
        tv.press("menu").choose("弹幕字号").choose("大");
        tv.choose("弹幕密度").choose("精简");
        assertEquals(24, tv.activity.prefs.getInt("danmaku_size", 0));
        assertEquals(3, tv.activity.prefs.getInt("danmaku_lines", 0));
        tv.choose("弹幕显示：开");
        assertFalse(tv.activity.prefs.getBoolean("danmaku_enabled", true));
        assertEquals(View.GONE, view.getVisibility());
    }
}
