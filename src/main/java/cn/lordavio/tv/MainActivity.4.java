package cn.lordavio.tv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    static final int PINK = Color.rgb(251, 114, 153);
    SharedPreferences prefs;
    final Handler ui = new Handler(Looper.getMainLooper());
    ThreadPoolExecutor io;
    // Stale asynchronous results compare against this generation before touching the player UI.
    int mediaGeneration = 0;

    Api api;
    boolean cleanViewing;
    JSONObject current;
    long lastSeekAt;
    MemoryProfile memory;
    View overlayReturnFocus;
    FrameLayout playback;
    MediaPlayer player;
    QualityChange qualityChange;
    Recommendations recommendations;
    Screen screen;
    boolean temporarySpeed;
    boolean prepared = false;
    boolean ended = false;
    boolean released = false;
    boolean resuming = false;
    boolean buffering = false;
    boolean activityVisible = false;
    boolean wantPlaying = false;
    final PlaybackRecovery recovery = new PlaybackRecovery();
    String primaryVideoId = "";
    int episode = 1;
    float speed = 1.0F;
    long pendingSeek = 0L;

    private final LruCache<String, Integer> seenEpisodeTotals =
            new LruCache<>(128);
    int episodeTotalsRevision;

    DanmakuView danmakuView;
    DanmakuClient danmakuClient;
    Button playerDanmakuButton;
    Future<?> danmakuJob;
    String danmakuVideoId = "";

    static final class Modern26 {
        static void seek(MediaPlayer player, long position) {
            player.seekTo(position, MediaPlayer.SEEK_CLOSEST);
        }
    }

    void detail(JSONObject series) {
        LinearLayout page = shell(series.optString("title"));
        LinearLayout header = row();
        header.setGravity(Gravity.TOP);
        header.setPadding(dp(8f), dp(16f), dp(8f), dp(18f));
        ImageView cover = new ImageView(this);
        cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
        header.addView(cover, new LinearLayout.LayoutParams(dp(172f), dp(242f)));
        LinearLayout info = column();
        info.setPadding(dp(24f), 0, 0, 0);
        TextView summary = text("正在读取剧集…", 17, muted());
        summary.setMaxLines(5);
        summary.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(summary, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout actions = row();
        info.addView(actions);
        header.addView(info, new LinearLayout.LayoutParams(0, dp(242f), 1f));
        body(page).addView(header);
        Button retry = button("重新读取", () -> {
            restore();
            detail(series);
        }, false);
        LinearLayout more = row();
        addButton(more, button("换一部", () -> recommendNext(series), false));
        addButton(more, retry);
        body(page).addView(more);
        pageUi(page).content = retry;
        show(page, "详情", retry, true);
        loadCover(series.optString("id"), cover);
        try {
            request("/episodes?id=" + Api.q(series.getString("id")), summary, result -> {
                JSONObject loaded = result.getJSONObject("series");
                // A season picked from a group must come back as that exact season.
                if (series.has("season_group") && !series.getString("id").equals(loaded.optString("id"))) {
                    throw new JSONException("Season identity mismatch");
                }
                Recommendations.copyMetadata(series, loaded);
                if (!loaded.has("alternate_title") && series.has("alternate_title")) {
                    loaded.put("alternate_title", series.get("alternate_title"));
                }
                JSONArray episodes = result.getJSONArray("episodes");
                // The total is cached and written into count only when the server returned the
                // exact series requested and at least one episode. An empty list never lowers the
                // known total.
                if (series.optString("id").equals(loaded.optString("id")) && episodes.length() > 0) {
                    rememberEpisodeTotal(loaded.optString("id"), episodes.length());
                    loaded.put("count", episodes.length());
                }
                summary.setText("全 " + episodes.length() + " 集\n" + loaded.optString("intro"));
                actions.removeAllViews();
                Button play = button("播放第 1 集", () -> {
                    // A finished series restarts at episode 1 from 0 ms. Otherwise playback
                    // resumes at the stored episode and position.
                    if (seriesFinished(bucketRead("history").optJSONObject(loaded.optString("id")), loaded)) {
                        startPlayer(loaded, episodes, 1, 0L);
                    } else {
                        resumeSeries(loaded, episodes);
                    }
                }, false);
                Button favorite = button("收藏", () -> {}, false);
                favorite.setOnClickListener(v -> toggleFavorite(favorite, loaded, false));
                // This hook rebuilds the play label and favorite state from history whenever the
                // page is restored, and it runs once right away. The label then reflects progress
                // made in the player.
                screen.onRestore = () -> {
                    JSONObject state = bucketRead("history").optJSONObject(loaded.optString("id"));
                    // The stored episode is clamped to the loaded list. History at episode 12 with
                    // 10 episodes gives 10, and an empty list gives 1.
                    int resumeEpisode = Math.max(1,
                            Math.min(episodes.length(), state == null ? 1 : state.optInt("episode", 1)));
                    play.setText(seriesFinished(state, loaded)
                            ? "已看完 · 从头再看"
                            : state == null ? "播放第 1 集"
                            : "续看第 " + resumeEpisode + " 集 · " + time(state.optLong("position")));
                    refreshFavorite(favorite, loaded, false);
                };
                screen.onRestore.run();
                pageUi(page).content = play;
                addButton(actions, play);
                addButton(actions,
                        button("选集",
                        () -> episodePage(loaded, episodes, latestEpisode(loaded, episodes)), false));
                addButton(actions, favorite);
                if (PublicSeasons.Title.parse(loaded.optString("title")) != null) {
                    Button seasons = button("其他季", () -> new SeasonPickerPage(this, loaded).show(),
                            false);
                    addButton(more, seasons);
                    // Explicit focus links let DPAD down from play reach the seasons button in the
                    // lower row, and up return to play.
                    play.setId(View.generateViewId());
                    seasons.setId(View.generateViewId());
                    play.setNextFocusDownId(seasons.getId());
                    seasons.setNextFocusUpId(play.getId());
                }
                play.requestFocusFromTouch();
            });
        } catch (Exception e) {
            summary.setText("短剧资料有误");
        }
    }

    // Keeps the largest episode count seen per series id.
    void rememberEpisodeTotal(String id, int total) {
        if (id.isEmpty() || total <= 0) return;
        Integer known = seenEpisodeTotals.get(id);
        // The total only grows. The revision changes only on a real increase, and the cache keeps
        // at most 128 ids, dropping the least recently used.
        if (known != null && known >= total) return;
        seenEpisodeTotals.put(id, total);
        episodeTotalsRevision++;
    }

    /**
     * A series is not finished if no episode watch is stored. The total checked is the largest of
     * the history count, the series count and the cached total. For example, 20, 24 and 30 give
     * 30.
     */
    boolean seriesFinished(JSONObject state, JSONObject series) {
        if (state == null || EpisodeWatch.stored(state).isEmpty()) return false;
        int total = state.optInt("count");
        if (series != null) {
            total = Math.max(total, series.optInt("count"));
        }
        Integer known = seenEpisodeTotals.get(state.optString("id"));
        return EpisodeWatch.lastEpisodeFinished(state, known != null ? Math.max(total, known) : total);
    }

    void seekToPosition(long position) {
        // Seek time is recorded, and recovery and recommendation sampling are reset, before the
        // seek is issued.
        lastSeekAt = SystemClock.elapsedRealtime();
        recovery.resetClock();
        recommendations.resetSample();
        // The long seekTo with a mode exists from API 26. Older devices take the int overload, so
        // the position is narrowed to int.
        if (Build.VERSION.SDK_INT >= 26) {
            Modern26.seek(player, position);
        } else {
            player.seekTo((int) position);
        }
        syncDanmakuClock();
    }

    boolean danmakuEnabled() {
        // Danmaku is off by default and whenever preferences are not yet loaded.
        return prefs != null && prefs.getBoolean("danmaku_enabled", false);
    }

    int danmakuSizeSp() {
        return DanmakuRules.normalizeSizeSp(prefs != null ? prefs.getInt("danmaku_size", 20) : 20);
    }

    int danmakuMaxLines() {
        // Low-RAM devices default to 3 danmaku lines instead of 5.
        int fallback = memory != null && memory.lowRam ? 3 : 5;
        return DanmakuRules.normalizeMaxLines(
                prefs == null ? fallback : prefs.getInt("danmaku_lines", fallback), fallback);
    }

    void refreshDanmakuButton() {
        if (playerDanmakuButton == null) return;
        boolean enabled = danmakuEnabled();
        playerDanmakuButton.setText(enabled ? "弹幕：开" : "弹幕：关");
        playerDanmakuButton.setTextColor(enabled ? PINK : Color.WHITE);
        playerDanmakuButton.setContentDescription(enabled ? "关闭弹幕" : "开启弹幕");
    }

    void applyDanmakuPreferences() {
        if (danmakuView != null) {
            danmakuView.configure(danmakuSizeSp(), danmakuMaxLines());
            danmakuView.setEnabledVisible(danmakuEnabled());
        }
        refreshDanmakuButton();
    }

    void toggleDanmaku() {
        if (prefs != null) {
            prefs.edit().putBoolean("danmaku_enabled", !danmakuEnabled()).apply();
        }
        applyDanmakuPreferences();
        syncDanmakuClock();
        if (danmakuEnabled()) {
            loadDanmakuIfNeeded();
        }
    }

    void syncDanmakuClock() {
        if (danmakuView == null) return;
        // Before the player is prepared, the clock shows the pending seek target. A player-state
        // exception keeps that fallback and leaves the clock stopped.
        int position = (int) pendingSeek;
        boolean running = false;
        if (player != null && prepared) {
            try {
                position = ended ? player.getDuration() : player.getCurrentPosition();
                // The overlay clock runs only while every pause source is clear, so comments never
                // move during buffering, resume, recovery or a quality switch.
                if (activityVisible && wantPlaying && !ended && !resuming && !buffering && !recovery.active()
                        && qualityChange == null && player.isPlaying()) {
                    running = true;
                }
            } catch (Exception ignored) {}
        }
        // A temporary speed-up always drives the overlay at 2x, whatever the chosen speed.
        danmakuView.syncClock(position, running, temporarySpeed ? 2.0F : speed);
    }

    void cancelDanmakuLoad() {
        if (danmakuJob != null) {
            danmakuJob.cancel(true);
            danmakuJob = null;
        }
        // Clearing the id lets a later loadDanmakuIfNeeded fetch the same video again after a
        // cancel.
        danmakuVideoId = "";
    }

    void loadDanmakuIfNeeded() {
        if (danmakuView == null || danmakuClient == null || !danmakuEnabled() || current == null
                || primaryVideoId.isEmpty()) return;
        String seriesId = current.optString("id");
        String videoId = primaryVideoId;
        if (seriesId.isEmpty() || videoId.equals(danmakuVideoId)) return;
        if (danmakuJob != null) {
            danmakuJob.cancel(true);
        }
        // The id is recorded before the job runs, so repeated calls for the same video while it
        // loads return early at the check above.
        danmakuVideoId = videoId;
        // Three minutes until the real duration is known.
        int duration = 180000;
        if (player != null && prepared) {
            try {
                int known = player.getDuration();
                if (known > 0) duration = known;
            } catch (Exception ignored) {}
        }
        // The generation and video id are captured at submit time, and the posted result is
        // applied only if the activity is not released, no new media has started and this video is
        // still the danmaku target. Otherwise a slow load for an earlier episode is discarded.
        int generation = mediaGeneration;
        int durationMs = duration;
        danmakuJob = io.submit(() -> {
            List items = danmakuClient.load(seriesId, videoId, durationMs);
            ui.post(() -> {
                if (!released && generation == mediaGeneration && danmakuView != null
                        && videoId.equals(danmakuVideoId)) {
                    danmakuView.setItems(items);
                    syncDanmakuClock();
                }
            });
        });
    }

    int latestEpisode(JSONObject series, JSONArray episodes) {
        JSONObject state = bucketRead("history").optJSONObject(series.optString("id"));
        int last = state == null ? 1 : state.optInt("episode", 1);
        return Math.max(1, Math.min(episodes.length(), last));
    }

    int episodeResume(JSONObject series, int episode) {
        JSONObject state = bucketRead("history").optJSONObject(series.optString("id"));
        return EpisodeProgress.position(EpisodeProgress.read(state), episode);
    }

    void resumeSeries(JSONObject series, JSONArray episodes) {
        startSelectedEpisode(series, episodes, latestEpisode(series, episodes));
    }

    void startSelectedEpisode(JSONObject series, JSONArray episodes, int episode) {
        startPlayer(series, episodes, episode, episodeResume(series, episode));
    }

    void episodePage(JSONObject series, JSONArray episodes, int selected) {
        LinearLayout page = shell(series.optString("title") + " · 选集");
        EpisodeGrid grid = new EpisodeGrid(this, series, episodes, selected, false, null);
        body(page).addView(grid.view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        show(page, "选集", null, true);
        screen.onRestore = () -> grid.refresh(screen.focus);
        grid.show();
    }

    void settings() {
        if (api != null && api.independent()) {
            standaloneSettings();
            return;
        }
        LinearLayout page = shell("播放服务");
        body(page).addView(text("目录可直接浏览；播放仍需电脑伴随服务。USB 测试可使用 ADB 端口转发。",
                18, muted()));
        EditText base = new EditText(this);
        base.setTextColor(ink());
        base.setHintTextColor(muted());
        base.setSingleLine();
        base.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        base.setText(prefs.getString("base", "http://127.0.0.1:8768"));
        body(page).addView(base);
        EditText token = new EditText(this);
        token.setTextColor(ink());
        token.setHintTextColor(muted());
        token.setSingleLine();
        token.setHint("输入伴随服务显示的配对码");
        token.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        token.setText(prefs.getString("token", ""));
        body(page).addView(token);
        TextView status = text("", 17, muted());
        body(page).addView(status);
        Button save = button("保存并检查连接", () -> {
            try {
                Api checked = this.api = new Api(base.getText().toString(), token.getText().toString());
                request("/health", status, result -> {
                    // Base and token are saved only after the health reply names the bridge
                    // service. Any other reply throws and leaves the stored values unchanged.
                    if (!result.optString("service").equals("lordavio-tv-bridge")) {
                        throw new Exception();
                    }
                    prefs.edit().putString("base", checked.base).putString("token", checked.token).commit();
                    status.setText("已连接 · 电脑伴随服务");
                });
            } catch (Exception e) {
                status.setText(e.getMessage());
            }
        }, false);
        body(page).addView(save);
        Button autoplay = button("自动连播：" + (prefs.getBoolean("autoplay", true) ? "开" : "关"),
                () -> {}, false);
        autoplay.setOnClickListener(v -> {
            boolean enabled = !prefs.getBoolean("autoplay", true);
            prefs.edit().putBoolean("autoplay", enabled).commit();
            autoplay.setText("自动连播：" + (enabled ? "开" : "关"));
        });
        body(page).addView(autoplay);
        body(page).addView(text("版本 0.1.0 · 非官方个人测试版本", 15, muted()));
        show(page, "设置", save, true);
    }

    void standaloneSettings() {
        new TvSettings(this, false).page();
    }

    private boolean sleepAfterCurrentEpisode() {
        // The stop applies only when both the episode number and the series id match. The same
        // episode number in another series does not stop.
        return sleepEpisode == episode && current != null &&
        sleepSeriesId.equals(current.optString("id"));
    }

    int scaleMode() {
        // The stored scale mode is clamped to 0..2.
        return Math.max(0, Math.min(2, prefs.getInt("scale_mode", 0)));
    }

    int seekSeconds() {
        int s = prefs.getInt("seek_seconds", 10);
        // Only 5, 10 or 30 seconds are allowed. Any other stored value becomes 10.
        return (s == 5 || s == 30) ? s : 10;
    }

    Button rewindButton;
    Button forwardButton;
    SeasonPickerPage playerSeasonPicker;

    void refreshSeekLabels() {
        if (rewindButton != null) rewindButton.setText("−" + seekSeconds() + " 秒");
        if (forwardButton != null) forwardButton.setText("+" + seekSeconds() + " 秒");
    }

    final Runnable sleepStop = this::stopIfTimerDue;
    /**
     * The deadline is checked again when the callback fires. A timer that was reset or cleared in
     * the meantime does nothing.
     */
    private boolean stopIfTimerDue() {
        if (sleepDeadline != 0 && sleepDeadline <= SystemClock.elapsedRealtime() &&
                player != null) {
            finishSleep("定时已到，播放已结束");
            return true;
        }
        return false;
    }
    int sleepMinutes;
    int sleepEpisode;
    long sleepDeadline;
    private String sleepSeriesId = "";

    /**
     * Any pending timer is removed first so only one can fire. Any play-to-end-of-episode mode is
     * cleared. Without a player, or for minutes of zero or less, the timer stays off with a
     * deadline of 0.
     */
    void setSleepMinutes(int minutes) {
        ui.removeCallbacks(sleepStop);
        sleepEpisode = 0; sleepSeriesId = "";
        sleepMinutes = player == null ? 0 : Math.max(0, minutes);
        // The deadline uses elapsedRealtime, so changing the wall clock does not move it.
        sleepDeadline = sleepMinutes == 0 ? 0 :
                SystemClock.elapsedRealtime() + sleepMinutes * 60_000L;
        if (sleepMinutes > 0)
            ui.postDelayed(sleepStop, sleepMinutes * 60_000L);
    }

    void setSleepAfterEpisode() {
        if (current == null || ended) {
            Toast.makeText(this, "开始播放后可设置播完本集", Toast.LENGTH_SHORT).show();
            return;
        }
        // Timed stop and stop-after-episode are exclusive. Setting this one clears the minute
        // timer.
        setSleepMinutes(0);
        sleepEpisode = episode;
        sleepSeriesId = current.optString("id");
        cancelPrefetch();
    }

    String sleepLabel() {
        if (sleepAfterCurrentEpisode()) return "定时停止：播完本集";
        // Remaining minutes, rounded up.
        return "定时停止：" + (sleepDeadline == 0 ? "关闭" :
                Math.max(1, (sleepDeadline - SystemClock.elapsedRealtime() + 59_999) / 60_000) +
                        " 分钟后");
    }
    private void finishSleep(String message) {
        stopPlayer();
        restore();
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    void playerSettings() {
        cancelSeasonAdvance();
        cancelConfirmHold();
        // Only one settings drawer can exist, and none opens while the season picker is up. An
        // open episode overlay is closed first.
        if (playback == null || playerSeasonPicker != null ||
                playback.findViewWithTag("settings-overlay") != null) return;
        if (playback.findViewWithTag("episode-overlay") != null) {
            closeEpisodeOverlay();
        }
        if (cleanViewing) {
            showControls();
        }
        new TvSettings(this, true).drawer();
    }

    void closeSettingsOverlay() {
        if (playback == null) return;
        View overlay = playback.findViewWithTag("settings-overlay");
        if (overlay != null) playback.removeView(overlay);
        showControls();
        // Focus returns only to a view that is still attached. The reference is then dropped
        // either way.
        if (overlayReturnFocus != null &&
                overlayReturnFocus.isAttachedToWindow()) {
            overlayReturnFocus.requestFocusFromTouch();
        }
        overlayReturnFocus = null;
        scheduleHide();
    }

    JSONArray searchHistory() {
        // Unreadable stored history falls back to an empty list.
        try { return new JSONArray(prefs.getString("search_history", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    void rememberSearch(String raw) {
        String query = raw.trim();
        if (query.isEmpty()) return;
        // The query is truncated to 80 code points rather than chars, so a surrogate pair is never
        // split.
        int end = query.offsetByCodePoints(0,
                Math.min(80, query.codePointCount(0, query.length())));
        query = query.substring(0, end);
        JSONArray old = searchHistory();
        JSONArray next = new JSONArray();
        next.put(query);
        HashSet<String> seen = new HashSet<>();
        // Seeding the empty string drops blank old entries. The new query goes first, and older
        // entries whose normalized form is already present are skipped, for at most 6 items.
        seen.add("");
        seen.add(SavedLibraryPage.normalize(query));
        for (int i = 0; i < old.length() && next.length() < 6; i++) {
            String value = old.optString(i);
            if (seen.add(SavedLibraryPage.normalize(value))) next.put(value);
        }
        prefs.edit().putString("search_history", next.toString()).apply();
    }

    void searchFor(String raw) {
        String query = raw.trim();
        // Queries that normalize to nothing are neither stored nor searched.
        if (SavedLibraryPage.normalize(query).isEmpty()) return;
        rememberSearch(query);
        home("搜索结果", query);
    }


    void manageSaved(String bucket) {
        manageSaved(bucket, 0);
    }
}
