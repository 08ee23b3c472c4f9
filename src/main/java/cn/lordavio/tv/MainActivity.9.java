package cn.lordavio.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    final Handler ui = new Handler(Looper.getMainLooper());
    ThreadPoolExecutor io;
    ThreadPoolExecutor coverIo;
    /**
     * A single thread, so media tasks run one at a time in submission order.
     */
    ThreadPoolExecutor mediaIo = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    AlertDialog playerChoice;
    AlertDialog feedLoadingDialog;
    Future<?> feedLoadingJob;
    EpisodeGrid playerEpisodeGrid;
    SeasonPickerPage playerSeasonPicker;
    final SeasonAdvance seasonAdvance = new SeasonAdvance(this);
    final DiscoveryQueue discoveryQueue = new DiscoveryQueue(this);
    final PlaybackRecovery recovery = new PlaybackRecovery();
    QualityChange qualityChange;
    String qualityMessage = "";
    Api api;
    AccountManager accountManager;
    TvUpdater updates;
    Recommendations recommendations;
    SharedPreferences prefs;
    LruCache<String, Bitmap> covers;
    LinearLayout chrome;
    Button rewindButton, forwardButton;
    Button previousButton, nextButton, rateButton, recommendationButton, timeJumpButton, playerFavorite;
    Button playerDanmakuButton;
    Button playerDislikeButton;
    Button playerSupportButton;
    View playerSupportReturnFocus;
    View overlayReturnFocus;
    int heldConfirmKey;
    TextView holdHint;
    FrameLayout playback;
    Button pauseButton;
    String primaryVideoId = "";
    JSONObject current;
    JSONArray episodes;
    /**
     * seekPreview is -1 when no scrub preview is pending.
     */
    int episode = 1, videoWidth, videoHeight, seekPreview = -1;
    float speed = 1f;
    long pendingSeek = 0, prefetchDisabledUntil;
    long lastProgressWrite = 0;
    boolean cleanViewing;
    String failure = "", qualityNote = "";
    boolean prepared = false, ended = false, controlsVisible = true, released = false;
    boolean resuming = false;
    boolean activityVisible = false, wantPlaying = false, renderedCurrent;
    DanmakuView danmakuView;
    SeekBar seek;
    TextView status;
    MediaPlayer player;
    final Runnable hideChrome = () -> {
        // Controls auto-hide only during clean, focused playback, with no failure, buffering,
        // recovery, quality switch, overlay or pending seek preview.
        if (!confirmEligible && player != null && prepared && player.isPlaying() && hasWindowFocus()
                && failure.isEmpty() && !buffering && !recovery.active() && qualityChange == null
                && !episodeSelectionVisible() && playerOverlay() == null && seekPreview < 0) hideControls();
    };
    final Runnable stallTimeout = this::playbackTimedOut;
    final Runnable recoveryTimeout = () -> {
        if (recovery.active()) failPlayback("恢复超时", true);
    };
    SurfaceView surface;

    static class Screen { View view; String name; Runnable onRestore; SearchInputPage searchForm; View focus;
        Screen(View view, String name) { this.view = view; this.name = name; } }
    final ArrayDeque<Screen> back = new ArrayDeque<>();

    static class PageUi {
        Button search, account, support;
        View top, content, activeRail;
        TextView heading;
        LinearLayout body, rail;
        String section;
        int cardOffset;
    }

    void playerEpisodes() {
        cancelSeasonAdvance();
        cancelConfirmHold();
        // Returns early rather than stacking a second overlay.
        if (playerOverlay() != null) return;
        // The pending seek and progress are settled before the overlay takes over the screen.
        commitSeekPreview();
        saveProgress();
        overlayReturnFocus = getCurrentFocus();
        // Auto-hide is stopped while the drawer is open. Closing it restarts the timer.
        ui.removeCallbacks(hideChrome);
        LinearLayout panel = column();
        panel.setTag("episode-overlay");
        panel.setPadding(dp(18), dp(20), dp(18), dp(20));
        panel.setBackgroundColor(0xf218191c);
        LinearLayout header = row();
        header.addView(text("选集 · 第 " + episode + " 集", 20, 0xffffffff),
                new LinearLayout.LayoutParams(0, -2, 1));
        Button seasons = null;
        // The other-seasons button appears only for titles PublicSeasons can parse.
        if (PublicSeasons.Title.parse(current.optString("title")) != null) {
            seasons = button("其他季", this::openPlayerSeasons, true);
            seasons.setTextSize(14);
            addButton(header, seasons);
        }
        panel.addView(header);
        playerEpisodeGrid = new EpisodeGrid(this, current, episodes, episode, true, seasons);
        panel.addView(playerEpisodeGrid.view, new LinearLayout.LayoutParams(-1, 0, 1));
        playback.addView(panel, new FrameLayout.LayoutParams(episodeDrawerWidth(), -1,
                Gravity.RIGHT));
        chrome.setVisibility(View.GONE);
        if (playerSupportButton != null) playerSupportButton.setVisibility(View.GONE);
        // Keeps hideChrome from acting and lets D-pad keys reach the overlay path in
        // dispatchKeyEvent.
        controlsVisible = false;
        playerEpisodeGrid.show();
    }

    void closeEpisodeOverlay() {
        playerEpisodeGrid = null;
        View overlay = playback.findViewWithTag("episode-overlay");
        if (overlay != null) playback.removeView(overlay);
        showControls();
        // Focus returns to the earlier view only if it is still attached and is not the video
        // surface.
        if (overlayReturnFocus != null && overlayReturnFocus != surface
                && overlayReturnFocus.isAttachedToWindow()) overlayReturnFocus.requestFocusFromTouch();
        overlayReturnFocus = null;
        scheduleHide();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode(), action = event.getAction();
        boolean down = action == KeyEvent.ACTION_DOWN;
        // In clean viewing, confirm and D-pad keys are swallowed. Only an uncancelled release
        // reopens the controls, so the press never reaches focused views.
        if (cleanViewing && (isConfirmKey(key) || key >= KeyEvent.KEYCODE_DPAD_UP && key <= KeyEvent.KEYCODE_DPAD_RIGHT)) {
            if (action == KeyEvent.ACTION_UP && !event.isCanceled()) openPlayerControls();
            return true;
        }
        if (confirmGesture(event)) return true;
        // Any other key pressed during a confirm hold ends the hold.
        if (down && heldConfirmKey != 0 && key != heldConfirmKey) cancelConfirmHold();
        // Auto-repeat is ignored for these keys, so holding one acts only once.
        if (down && event.getRepeatCount() > 0 && (key == KeyEvent.KEYCODE_DPAD_CENTER
                || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || key == KeyEvent.KEYCODE_MEDIA_NEXT || key == KeyEvent.KEYCODE_MENU)) return true;
        if (player != null) {
            View panel = playerOverlay();
            // Keep D-pad focus trapped inside an open player overlay.
            if (panel != null && down && key >= KeyEvent.KEYCODE_DPAD_UP && key <= KeyEvent.KEYCODE_DPAD_RIGHT) {
                View focus = getCurrentFocus();
                int direction = key == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                        : key == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                        : key == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : View.FOCUS_RIGHT;
                // Focus outside the panel is pulled to the panel's first focusable. If it has
                // none, the key is still consumed.
                if (!inside(focus, panel)) {
                    ArrayList<View> targets = new ArrayList<>();
                    panel.addFocusables(targets, View.FOCUS_FORWARD);
                    if (!targets.isEmpty()) targets.get(0).requestFocusFromTouch();
                    return true;
                }
                // The focused view handles the key first, as a grid does with its own navigation.
                // Only then does the search run, and a target outside the panel leaves focus where
                // it is.
                if (focus.dispatchKeyEvent(event)) return true;
                View next = focus.focusSearch(direction);
                if (next != null && inside(next, panel)) next.requestFocusFromTouch();
                return true;
            }
            if (panel != null) return super.dispatchKeyEvent(event);
            // Left/right scrub when the controls are hidden, the seek bar has focus, or a preview
            // is open. Each down step adds seekSeconds() to the preview, and the release commits
            // it.
            if ((key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT)
                    && (!controlsVisible || getCurrentFocus() == seek || seekPreview >= 0)) {
                if (down) previewSeek((key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1) * seekSeconds() * 1000);
                else if (action == KeyEvent.ACTION_UP) commitSeekPreview();
                return true;
            }
            if (down) {
                if (key == KeyEvent.KEYCODE_MEDIA_NEXT || key == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                    if (discoveryQueue.active()) discoveryQueue.navigate(1);
                    else recommendNext(current);
                    return true;
                }
                if ((key == KeyEvent.KEYCODE_MEDIA_PREVIOUS || key == KeyEvent.KEYCODE_CHANNEL_UP)
                        && discoveryQueue.active()) { discoveryQueue.navigate(-1); return true; }
                if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { togglePause(); return true; }
                if (key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) { seekBy(seekSeconds() * 1000); return true; }
                if (key == KeyEvent.KEYCODE_MEDIA_REWIND) { seekBy(-seekSeconds() * 1000); return true; }
                if (key == KeyEvent.KEYCODE_MENU) { playerSettings(); return true; }
                if (!controlsVisible && (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
                        || key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER)) {
                    openPlayerControls();
                    return true;
                }
                // Any other key press while the player exists restarts the auto-hide timer.
                scheduleHide();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    void saveProgress() {
        saveProgress(true);
    }

    void saveProgress(boolean sync) {
        saveProgress(sync, false);
    }

    void saveProgress(boolean sync, boolean finish) {
        // Progress is never written while resuming, recovering or switching quality, nor before
        // the player is prepared.
        if (!prefs.getBoolean("record_history", true) || current == null || !prepared || player == null
                || resuming || recovery.active() || qualityChange != null) return;
        long now = android.os.SystemClock.elapsedRealtime();
        // Throttled writes run at most once per 5 s of elapsedRealtime. Sync writes always go
        // through and reset the window.
        if (!sync && now - lastProgressWrite < 5000) return;
        try {
            JSONObject history = bucket("history");
            // Works on a copy parsed from text so that edits to the entry never alter current.
            JSONObject entry = new JSONObject(current.toString());
            String key = entry.getString("id");
            JSONObject previous = history.optJSONObject(key);
            JSONObject memory = EpisodeProgress.read(previous);
            String finished = EpisodeWatch.stored(previous);
            boolean pushProgress = !api.independent() || !primaryVideoId.isEmpty() && qualityNote.isEmpty();
            // An ended episode records position 0.
            int savedEpisode = episode, progress = ended ? 0 : player.getCurrentPosition();
            if (finish) {
                finished = EpisodeWatch.mark(finished, episode);
                EpisodeProgress.save(memory, episode, 0);
            } else if (!ended && pushProgress && renderedCurrent
                    && progress < player.getDuration() - 1500)
                EpisodeProgress.save(memory, episode, progress);
            // A finished episode resumes from the next one unless playback stops or repeats here.
            if (ended && (!sleepAfterCurrentEpisode() || finish)
                    && !prefs.getBoolean("repeat_one", false)
                    && episode < episodes.length()) savedEpisode++;
            entry.put("episode", savedEpisode).put("position",
                    EpisodeProgress.position(memory, savedEpisode))
                    .put("updated", System.currentTimeMillis());
            entry.put("count", episodes.length());
            entry.put("episode_positions", memory);
            if (!finished.isEmpty()) entry.put("finished_episodes", finished);
            else entry.remove("finished_episodes");
            history.put(key, entry);
            SharedPreferences.Editor edit = prefs.edit().putString("history", history.toString());
            if (sync) edit.commit(); else edit.apply();
            lastProgressWrite = now;
            // Progress goes to the account only on sync writes at 1 s or later, so frequent
            // throttled saves stay local.
            if (sync && pushProgress && !primaryVideoId.isEmpty() && progress >= 1000
                    && accountManager != null)
                accountManager.pushProgressAsync(key, primaryVideoId, episode, progress,
                        System.currentTimeMillis());
        } catch (Exception ignored) {}
    }

    void stopPlayer() {
        closeSupportDialog();
        cancelDanmakuLoad();
        if (danmakuView != null) {
            danmakuView.clear();
            danmakuView = null;
        }
        discoveryQueue.clear();
        recommendationButton = null;
        playerDanmakuButton = null;
        playerDislikeButton = null;
        playerSupportButton = null;
        playerSupportReturnFocus = null;
        clearCleanViewing();
        if (playerChoice != null) { playerChoice.dismiss(); playerChoice = null; }
        closeTimeLocator();
        playerEpisodeGrid = null;
        seasonAdvance.clear();
        if (playerSeasonPicker != null) playerSeasonPicker.dismiss(false, false);
        cancelConfirmHold(); heldConfirmKey = 0;
        holdHint = null;
        seekPreview = -1; previousButton = null; nextButton = null; rateButton = null;
        timeJumpButton = null;
        playerFavorite = null;
        recommendations.resetSample(); persistRecommendations();
        cancelMedia();
        // This must run before the player is released and prepared is cleared, because
        // saveProgress returns early without a prepared player.
        saveProgress();
        setSleepMinutes(0);
        qualityChange = null; qualityMessage = "";
        recovery.newSeries();
        ui.removeCallbacks(hideChrome);
        ui.removeCallbacks(stallTimeout);
        ui.removeCallbacks(recoveryTimeout);
        if (player != null) {
            // Released only after every callback that reads player has been removed above.
            player.release();
            player = null;
        }
        prepared = false;
        wantPlaying = false;
        current = null;
        surface = null;
        chrome = null;
        playback = null;
        overlayReturnFocus = null;
        rewindButton = forwardButton = null;
        videoWidth = videoHeight = 0;
    }

    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (!focus) cancelConfirmHold();
        else if (updates != null) updates.maybeRemind();
    }

    @Override protected void onResume() {
        super.onResume(); activityVisible = true;
        if (!stopIfTimerDue() && updates != null) updates.resume();
    }

    @Override protected void onPause() {
        closeTimeLocator();
        if (updates != null) updates.pause();
        cancelConfirmHold();
        recommendations.resetSample(); persistRecommendations();
        activityVisible = false;
        discoveryQueue.cancel(false);
        cancelSeasonAdvance();
        seasonAdvance.clear();
        if (playerSeasonPicker != null) playerSeasonPicker.dismiss(true, false);
        dismissEpisodeSelection();
        stopPlaybackRecovery();
        if (qualityChange != null) {
            // Keeps the position the switch was made at, so a retry of this episode can resume
            // from it.
            pendingSeek = qualityChange.position;
            qualityChange = null;
            showPlaybackFailure("画质切换已停止，请重试本集", true);
        }
        wantPlaying = false;
        recovery.resetClock();
        cancelPrefetch(); seekPreview = -1;
        ui.removeCallbacks(stallTimeout);
        super.onPause();
        // Written with commit so the history is on disk before the activity leaves the foreground.
        saveProgress();
        // A source still loading when the activity pauses is cancelled and reported as a failure,
        // so it does not finish in the background.
        if (player != null && !prepared && failure.isEmpty()) {
            cancelMedia();
            sourceFailure(player);
        }
        if (player != null && prepared) {
            try {
                player.pause(); syncDanmakuClock(); pauseButton.setText(ended ? "重播" : "播放");
                status.setText(current.optString("title") + " · 第 " + episode + " 集 · 已暂停");
                ui.removeCallbacks(hideChrome); showControls();
            } catch (Exception ignored) {}
        }
    }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Running-low and critical fall below the background threshold, so they are listed on
        // their own. Moderate pressure changes nothing.
        if (level >= TRIM_MEMORY_BACKGROUND ||
                level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL) {
            cancelPrefetch();
            // Prefetch stays off for 60 s after memory pressure. The deadline is on the
            // elapsedRealtime clock.
            prefetchDisabledUntil = android.os.SystemClock.elapsedRealtime() + 60000;
            if (api != null) api.trimMemory();
        }
        if (covers != null && (level >= TRIM_MEMORY_BACKGROUND ||
                level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL))
            covers.evictAll();
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
        cancelPrefetch();
        prefetchDisabledUntil = android.os.SystemClock.elapsedRealtime() + 60000;
        if (api != null) api.trimMemory();
        if (covers != null) covers.evictAll();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (updates != null) updates.activityResult(request, result);
    }

    @Override
    protected void onDestroy() {
        // Set first so work that finishes during teardown can see the activity is going away.
        released = true;
        closeSupportDialog();
        if (feedLoadingJob != null) { feedLoadingJob.cancel(true); feedLoadingJob = null; }
        if (feedLoadingDialog != null) { feedLoadingDialog.dismiss(); feedLoadingDialog = null; }
        if (updates != null) updates.destroy();
        // Runs before the executors are shut down and pending UI messages are cleared.
        stopPlayer();
        ui.removeCallbacksAndMessages(null);
        io.shutdownNow();
        coverIo.shutdownNow();
        mediaIo.shutdownNow();
        covers.evictAll();
        back.clear();
        super.onDestroy();
    }

    interface Done { void run(JSONObject value) throws Exception; }
    interface CardActions { void focused(JSONObject item); boolean longPressed(JSONObject item); }

    static final class Modern21 {
        static void buttonStyle(View view) {
            view.setStateListAnimator(null);
            view.setElevation(0);
        }

        static void elevation(View view, float value) {
            view.setElevation(value);
        }

        static void tint(SeekBar seek, int color) {
            seek.setProgressTintList(ColorStateList.valueOf(color));
        }

        static void audio(MediaPlayer player) {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
        }
    }

    static final class Modern23 {
        static float currentSpeed(MediaPlayer player) {
            return player.getPlaybackParams().getSpeed();
        }

        // Applies the new speed while paused, restoring the previous params if the player rejects it.
        static void speed(MediaPlayer player, float value) {
            PlaybackParams current = player.getPlaybackParams().allowDefaults();
            // Speeds within 0.001 of the current one are treated as unchanged.
            if (Math.abs(current.getSpeed() - value) < 0.001f) return;
            boolean wasPlaying = player.isPlaying();
            try {
                if (wasPlaying) player.pause();
                player.setPlaybackParams(new PlaybackParams().allowDefaults().setPitch(1)
                        .setAudioFallbackMode(PlaybackParams.AUDIO_FALLBACK_MODE_FAIL).setSpeed(value));
                // Read back, because a player can accept the call yet keep another speed.
                if (Math.abs(player.getPlaybackParams().getSpeed() - value) > 0.01f)
                    throw new IllegalArgumentException("Playback speed rejected");
            } catch (RuntimeException error) {
                // Restores the old params, then rethrows so the caller sees the rejection.
                try { player.setPlaybackParams(current); } catch (RuntimeException ignored) {}
                throw error;
            } finally {
                // setPlaybackParams can start a paused player, so a player that was paused is
                // paused again.
                if (wasPlaying) player.start();
                else if (player.isPlaying()) player.pause();
            }
        }
    }

    private static final class QualityChange {
        final int selection, position, duration;
        final String videoId;
        final boolean canRestore;
        boolean restoring;

        QualityChange(int selection, int position, int duration, String videoId,
                      boolean canRestore) {
            this.selection = selection;
            this.position = position;
            this.duration = duration;
            this.videoId = videoId;
            this.canRestore = canRestore;
        }
    }

    static final class Modern26 {
        static void seek(MediaPlayer player, long ms) {
            // SEEK_CLOSEST lands on the exact requested time rather than the nearest sync frame,
            // at the cost of a slower seek. This needs API level 26.
            player.seekTo(ms, MediaPlayer.SEEK_CLOSEST);
        }
    }
}
