package cn.lordavio.tv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    MediaPlayer player;
    final Handler ui = new Handler(Looper.getMainLooper());
    int mediaGeneration = 0;
    SurfaceView surface;
    FrameLayout playback;
    LinearLayout chrome;
    TextView status, clock;
    SeekBar seek;
    Button pauseButton, rateButton, timeJumpButton, playerSupportButton;
    EpisodeGrid playerEpisodeGrid;
    SeasonPickerPage playerSeasonPicker;
    NumericLocator timeLocator;
    Api api;
    JSONArray episodes;
    JSONObject current;
    SharedPreferences prefs;
    QualityChange qualityChange;
    /**
     * A seekPreview of -1 means no seek preview is in progress; values of 0 or more are a pending
     * preview position in milliseconds.
     */
    int videoWidth, videoHeight, seekPreview = -1;
    private Toast cleanHint;
    boolean prepared = false, ended = false, controlsVisible = true, quietTransition, resuming = false, buffering = false, activityVisible = false;
    boolean renderedCurrent, temporarySpeed, cleanViewing;
    long transitionStartedAt, lastTransitionMs, lastSeekAt;
    boolean wantPlaying = false;
    final SeasonAdvance seasonAdvance = new SeasonAdvance(this);
    final PlaybackRecovery recovery = new PlaybackRecovery();
    String qualityMessage = "", primaryVideoId = "";
    int episode = 1;
    float speed = 1f;
    long pendingSeek = 0;
    String failure = "";
    /**
     * The conditions are checked again when this runs, because playback, overlays or a seek
     * preview may have changed during the delay.
     */
    final Runnable hideChrome = () -> {
        if (!confirmEligible && player != null && prepared && player.isPlaying() && hasWindowFocus()
                && failure.isEmpty() && !buffering && !recovery.active() && qualityChange == null
                && !episodeSelectionVisible() && playerOverlay() == null && seekPreview < 0) hideControls();
    };
    final Runnable stallTimeout = this::playbackTimedOut;
    String qualityNote = "";

    private static final class QualityChange {
        boolean restoring;
        final int selection;
        final int position;
        final int duration;
        final String videoId;
        final boolean canRestore;

        QualityChange(int selection, int position, int duration, String videoId, boolean canRestore) {
            this.selection = selection;
            this.position = position;
            this.duration = duration;
            this.videoId = videoId;
            this.canRestore = canRestore;
        }
    }

    private void playerPrepared(MediaPlayer media) {
        // Callbacks from a player that has since been replaced, or that arrive after a failure,
        // are ignored.
        if (media != player || !failure.isEmpty()) return;
        ui.removeCallbacks(stallTimeout);
        int duration = media.getDuration();
        // A quality switch fails if the new stream has no known duration or is too short to reach
        // the saved position.
        if (qualityChange != null && (duration <= 0 || qualityChange.position >= duration)) {
            failPlayback("新画质无法接续原进度", true); return;
        }
        // Recovery is abandoned when the position to restore is within 1.5 s of the end. For
        // example, with a 60000 ms stream, a position of 58600 ms fails.
        if (recovery.active() && duration - recovery.position <= 1500L) {
            failPlayback("当前片源无法恢复原进度", true); return;
        }
        prepared = true;
        if (qualityChange == null) pendingSeek = FocusGraph.resume(pendingSeek, duration);
        // The clock shows 0 for a fresh start. Only recovery and quality switches show the
        // restored position straight away.
        updatePlaybackClock(!recovery.active() && qualityChange == null ? 0 : (int) pendingSeek, duration);
        if (pendingSeek > 0) {
            resuming = true;
            // The 25 s stall timer is armed only while the activity is visible and playback is
            // wanted or a quality switch is pending.
            if ((wantPlaying || qualityChange != null) && activityVisible) ui.postDelayed(stallTimeout, 25000);
            // This listener is one-shot and removes itself. It does nothing for a stale or
            // unprepared player.
            media.setOnSeekCompleteListener(seekedPlayer -> {
                if (seekedPlayer != player || !prepared) return;
                ui.removeCallbacks(stallTimeout); resuming = false; seekedPlayer.setOnSeekCompleteListener(null);
                if (qualityChange != null && activityVisible) ui.postDelayed(stallTimeout, 25000);
                if (activityVisible && wantPlaying) {
                    seekedPlayer.start(); applySpeed();
                    if (recovery.active()) ui.postDelayed(stallTimeout, 25000);
                    scheduleHide();
                } else pauseButton.setText("播放");
                finishQualityChange(seekedPlayer);
                refreshTimeJump();
            });
            seekToPosition(pendingSeek);
        } else if (activityVisible && wantPlaying) { media.start(); applySpeed(); }
        else pauseButton.setText("播放");
        // The stall timer is armed before finishQualityChange, which cancels it only once the
        // switch completes. If the first frame has not rendered yet, the timer still covers the
        // wait.
        if (!resuming && qualityChange != null) { ui.postDelayed(stallTimeout, 25000); finishQualityChange(media); }
        status.setText(playbackTitle());
        fitVideo(media.getVideoWidth(), media.getVideoHeight());
        refreshTimeJump(); scheduleHide(); loadDanmakuIfNeeded(); syncDanmakuClock();
    }

    private void finishQualityChange(MediaPlayer media) {
        QualityChange change = qualityChange;
        // A quality switch only counts once the new stream shows a frame (or playback is paused).
        if (change == null || !prepared || resuming || !failure.isEmpty() || (wantPlaying && !renderedCurrent)) return;
        int width = media.getVideoWidth(), height = media.getVideoHeight();
        // A stream that reports no size keeps the switch pending.
        if (width <= 0 || height <= 0) return;
        // This is cleared before refreshTimeJump so that canJumpTime sees the switch as finished.
        qualityChange = null;
        refreshTimeJump();
        ui.removeCallbacks(stallTimeout);
        // Restoring the old quality does not overwrite the saved preference.
        if (!change.restoring) prefs.edit().putInt("quality", change.selection).apply();
        qualityMessage = (change.restoring ? "已恢复原画质" : "画质偏好已应用") + " · " + width + "×" + height;
        status.setText(playbackTitle()); saveProgress(); scheduleHide(); syncDanmakuClock();
    }

    private boolean playerInfo(MediaPlayer media, int what, int extra) {
        if (media != player || !failure.isEmpty()) return false;
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            // finishQualityChange needs this flag while playback is wanted, so it must be set
            // before that call.
            renderedCurrent = true;
            lastTransitionMs = SystemClock.elapsedRealtime() - transitionStartedAt;
            quietTransition = false;
            finishQualityChange(media);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            cancelConfirmHold();
            buffering = true;
            ui.removeCallbacks(stallTimeout);
            if ((wantPlaying || qualityChange != null) && activityVisible) ui.postDelayed(stallTimeout, 25000);
            status.setText(playbackTitle() + (wantPlaying ? " · 正在缓冲…" : " · 已暂停"));
            syncDanmakuClock();
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            buffering = false;
            ui.removeCallbacks(stallTimeout);
            // After buffering, the timer is armed again only while a quality switch, a recovery or
            // a resume seek is still unresolved.
            if ((qualityChange != null || (recovery.active() || resuming) && wantPlaying) && activityVisible)
                ui.postDelayed(stallTimeout, 25000);
            status.setText(playbackTitle());
            scheduleHide();
            syncDanmakuClock();
        }
        // The info event is never consumed.
        return false;
    }

    void completeEpisode(MediaPlayer completed) {
        if (completed != player || !prepared) return;
        closeTimeLocator();
        if (qualityChange != null) {
            finishQualityChange(completed);
            // The switch could not finish even at completion, so the episode is treated as failed
            // instead of ended.
            if (qualityChange != null) { failPlayback("新画质未能接续播放", true); return; }
        }
        if (recovery.active()) {
            observePlayback(completed.getCurrentPosition(), completed.getDuration());
            if (recovery.active()) { failPlayback("当前片源未恢复播放", true); return; }
        }
        // An end counts as certain only if the position check passes, there is no quality note,
        // and an independent API has a primary video id.
        boolean certain = verifiedVideoEnd(completed) && qualityNote.isEmpty()
                && (!api.independent() || !primaryVideoId.isEmpty());
        cancelConfirmHold();
        ended = true;
        wantPlaying = false;
        syncDanmakuClock();
        refreshTimeJump();
        saveProgress(true, certain);
        // A due sleep timer takes priority over repeat and autoplay.
        if (stopIfTimerDue()) return;
        if (sleepAfterCurrentEpisode()) {
            if (certain) finishSleep("本集已播完，播放已结束");
            else { dismissEpisodeSelection(); showControls(); status.setText("未确认播完 · 定时仍开启"); pauseButton.setText("重播"); }
            return;
        }
        if (certain && playerEpisodeGrid != null) playerEpisodeGrid.refresh(getCurrentFocus());
        if (episodeSelectionVisible()) { pauseButton.setText("重播"); status.setText(playbackTitle()); return; }
        // Episodes are numbered from 1. With 12 episodes, finishing episode 12 gives next = 13,
        // which counts as finished.
        int next = episode + 1; boolean finished = next > episodes.length();
        boolean seasonSwitching = playerSeasonPicker != null && playerSeasonPicker.switching();
        // Repeat-one wins over autoplay. Both are skipped while hidden or while a season switch is
        // in progress.
        if (activityVisible && !seasonSwitching && prefs.getBoolean("repeat_one", false))
            playEpisode(episode, 0, true);
        else if (activityVisible && !seasonSwitching && prefs.getBoolean("autoplay", true) && !finished)
            selectEpisode(next, true, false);
        else if (finished) { showSeasonEnd(); seasonAdvance.complete(completed); }
        else { showControls(); status.setText("本集播放结束"); pauseButton.setText("重播"); }
    }

    boolean verifiedVideoEnd(MediaPlayer candidate) {
        if (candidate != player || !prepared || !renderedCurrent || !failure.isEmpty() || buffering || resuming
                || SystemClock.elapsedRealtime() - lastSeekAt < 2000) return false;
        try {
            int duration = candidate.getDuration(), position = candidate.getCurrentPosition();
            // The tolerance is min(1000, duration / 10). For 60000 ms the end is accepted from
            // 59000 ms; for 5000 ms, from 4500 ms.
            return duration > 0 && position >= duration - Math.min(1000, duration / 10);
        } catch (IllegalStateException e) { return false; }
    }

    void showSeasonEnd() {
        showControls(); status.setText("本剧播放结束"); pauseButton.setText("重播");
        updateEpisodeAction();
    }

    boolean cancelSeasonAdvance() {
        if (!seasonAdvance.pending()) return false;
        seasonAdvance.clear();
        if (ended) showSeasonEnd();
        return true;
    }

    void fitVideo(int width, int height) {
        if (width <= 0 || height <= 0) return;
        videoWidth = width; videoHeight = height;
        if (playback == null) return;
        // Sizing is posted so the frame has been laid out. A frame with zero size is skipped.
        playback.post(() -> {
            if (surface == null || playback == null) return;
            int frameWidth = playback.getWidth(), frameHeight = playback.getHeight();
            if (frameWidth <= 0 || frameHeight <= 0) return;
            // Scale mode 1 crops to fill, 2 stretches, anything else fits inside the frame.
            int mode = scaleMode();
            // Example: fitting 1440×1080 into a 1920×1080 frame gives scale 1 and a size of
            // 1440×1080. Cropping gives scale 1.333 and a size of 1920×1440.
            float scale = mode == 1
                    ? Math.max((float) frameWidth / videoWidth, (float) frameHeight / videoHeight)
                    : Math.min((float) frameWidth / videoWidth, (float) frameHeight / videoHeight);
            surface.setLayoutParams(new FrameLayout.LayoutParams(
                    mode != 2 ? Math.round(videoWidth * scale) : frameWidth,
                    mode != 2 ? Math.round(videoHeight * scale) : frameHeight, Gravity.CENTER));
        });
    }

    void applySpeed() {
        // Below API 23 the speed is left unchanged.
        if (Build.VERSION.SDK_INT < 23 || player == null || !prepared) return;
        try {
            boolean playing = player.isPlaying();
            // The temporary boost always plays at 2x, whatever the chosen speed.
            Modern23.speed(player, temporarySpeed ? 2 : speed);
            // The speed call may start playback, so a paused player is paused again.
            if (!playing) player.pause();
            syncDanmakuClock();
        } catch (Exception e) {
            // If the speed is rejected, the player's current speed is kept, or 1 if that cannot be
            // read. The result is saved as the preference.
            try { speed = Modern23.currentSpeed(player); } catch (Exception ignored) { speed = 1; }
            prefs.edit().putFloat("speed", speed).apply();
            if (rateButton != null) rateButton.setText(speed + " 倍");
            status.setText("该设备暂不支持此倍速，已保留可用速度");
            syncDanmakuClock();
        }
    }

    void seekBy(int delta) {
        if (player == null || !prepared || recovery.active() || qualityChange != null) return;
        int next = player.getCurrentPosition() + delta;
        // The target is clamped to 0 through duration - 500. For example, with a 60000 ms stream
        // the maximum is 59500 ms.
        seekToPosition(Math.max(0, Math.min(player.getDuration() - 500, next)));
        showControls();
        scheduleHide();
    }

    void togglePause() {
        cancelConfirmHold();
        if (stopPlaybackRecovery()) return;
        if (qualityChange != null) {
            // During a quality switch only the intent flips. The player is touched only once it is
            // prepared and not seeking.
            wantPlaying = !wantPlaying;
            pauseButton.setText(wantPlaying ? "暂停" : "播放");
            if (prepared && !resuming) {
                if (wantPlaying) player.start(); else player.pause();
                finishQualityChange(player);
            }
            syncDanmakuClock();
            return;
        }
        // After a failure, this button retries from the last pending position.
        if (!failure.isEmpty()) { playEpisode(episode, pendingSeek, false, true); return; }
        if (!prepared) {
            wantPlaying = !wantPlaying;
            pauseButton.setText(wantPlaying ? "暂停" : "播放");
            ui.removeCallbacks(stallTimeout);
            // An unprepared player gets a longer 60 s allowance.
            if (wantPlaying && activityVisible) ui.postDelayed(stallTimeout, 60000);
        } else if (ended) playEpisode(episode, 0);
        else {
            recovery.resetClock();
            if (wantPlaying) {
                wantPlaying = false;
                cancelPrefetch();
                player.pause(); syncDanmakuClock();
                ui.removeCallbacks(stallTimeout);
                pauseButton.setText("播放");
                status.setText(playbackTitle() + " · 已暂停");
                ui.removeCallbacks(hideChrome);
                if (!cleanViewing) showControls();
                saveProgress();
            } else {
                wantPlaying = true;
                resumePausedPlayer();
            }
        }
    }

    void resumePausedPlayer() {
        if (player == null || !prepared) return;
        pauseButton.setText("暂停");
        ui.removeCallbacks(stallTimeout);
        if (activityVisible && wantPlaying) ui.postDelayed(stallTimeout, 25000);
        if (resuming) return;
        // From API 26 the player seeks to its own position first and starts in the seek callback.
        // Below that it starts directly.
        if (Build.VERSION.SDK_INT < 26) {
            player.start(); syncDanmakuClock();
            // The timer just armed is dropped unless the player is buffering.
            if (!buffering) ui.removeCallbacks(stallTimeout);
            scheduleHide(); return;
        }
        final MediaPlayer media = player;
        pendingSeek = media.getCurrentPosition(); resuming = true; refreshTimeJump();
        status.setText(current.optString("title") + " · 第 " + episode + " 集 · 正在恢复…");
        media.setOnSeekCompleteListener(seekedPlayer -> {
            if (seekedPlayer != player || !prepared) return;
            ui.removeCallbacks(stallTimeout); resuming = false; seekedPlayer.setOnSeekCompleteListener(null); refreshTimeJump();
            status.setText(playbackTitle() + (activityVisible && wantPlaying ? "" : " · 已暂停"));
            if (activityVisible && wantPlaying) { seekedPlayer.start(); scheduleHide(); }
            else pauseButton.setText("播放");
            syncDanmakuClock();
        });
        seekToPosition(pendingSeek);
    }

    View playerOverlay() {
        if (playback == null) return null;
        // Overlay priority is seasons, then settings, then episodes.
        View seasons = playback.findViewWithTag("season-overlay");
        if (seasons != null) return seasons;
        View settings = playback.findViewWithTag("settings-overlay");
        return settings != null ? settings : playback.findViewWithTag("episode-overlay");
    }

    /**
     * The view itself counts as inside its ancestor.
     */
    boolean inside(View view, View ancestor) {
        while (view != null) {
            if (view == ancestor) return true;
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    private void hideControls() {
        chrome.setVisibility(View.GONE);
        if (playerSupportButton != null) playerSupportButton.setVisibility(View.GONE);
        controlsVisible = false;
        // Focus moves to the surface so it does not stay on a hidden control.
        surface.requestFocusFromTouch();
    }

    void enterCleanViewing() {
        if (player == null || !prepared || !renderedCurrent || ended || resuming || buffering
                || !failure.isEmpty() || recovery.active() || qualityChange != null || episodeSelectionVisible()) {
            Toast.makeText(this, "画面就绪后可清屏", Toast.LENGTH_SHORT).show(); return;
        }
        closeSettingsOverlay(); cancelConfirmHold(); ui.removeCallbacks(hideChrome);
        cleanViewing = true; surface.setContentDescription("清屏观看，确认键或返回键恢复播放控制");
        hideControls();
        (cleanHint = Toast.makeText(this, "按确认或返回恢复播放控制", Toast.LENGTH_SHORT)).show();
    }

    private void clearCleanViewing() {
        if (!cleanViewing) return;
        cleanViewing = false; surface.setContentDescription("播放画面，确认显示播放控制");
        // cleanHint is always set when cleanViewing is true, because enterCleanViewing sets both
        // together.
        cleanHint.cancel(); cleanHint = null;
    }

    void showControls() {
        quietTransition = false;
        // While an overlay is open, the controls stay hidden, but quietTransition is still reset.
        if (chrome == null || playerOverlay() != null) return;
        clearCleanViewing();
        refreshTimeJump();
        chrome.setVisibility(View.VISIBLE);
        if (playerSupportButton != null) playerSupportButton.setVisibility(View.VISIBLE);
        controlsVisible = true;
        // Focus moves to the pause button only if it is not already inside the controls or on the
        // support button.
        if (hasWindowFocus() && !inside(getCurrentFocus(), chrome)
                && getCurrentFocus() != playerSupportButton) pauseButton.requestFocusFromTouch();
    }

    private boolean canJumpTime() {
        return player != null && prepared && !resuming && !ended && failure.isEmpty()
                && !recovery.active() && qualityChange == null;
    }

    private void refreshTimeJump() {
        if (timeJumpButton == null) return;
        boolean available = canJumpTime();
        timeJumpButton.setEnabled(available); timeJumpButton.setAlpha(available ? 1f : .45f);
    }

    private void openTimeLocator() {
        if (!canJumpTime() || timeLocator != null || playerOverlay() != null) return;
        // The player and generation are captured so that a jump chosen after a player change is
        // ignored.
        MediaPlayer locator = player; int generation = mediaGeneration, duration = locator.getDuration();
        if (duration <= 0) return;
        cancelConfirmHold(); seekPreview = -1; ui.removeCallbacks(hideChrome);
        updatePlaybackClock(locator.getCurrentPosition(), duration);
        timeLocator = NumericLocator.playbackTime(this, duration, timeJumpButton, position -> {
            if (locator == player && generation == mediaGeneration && canJumpTime()) {
                seekToPosition(position); updatePlaybackClock(position, duration);
                seek.requestFocusFromTouch();
            }
        }, () -> { timeLocator = null; scheduleHide(); });
        timeLocator.show();
    }

    private void closeTimeLocator() { if (timeLocator != null) timeLocator.dismiss(); }

    void previewSeek(int delta) {
        if (!prepared || player == null || resuming || recovery.active() || qualityChange != null) return;
        if (seekPreview < 0) seekPreview = player.getCurrentPosition();
        // The inner max(0, …) keeps the upper bound at 0 for streams shorter than 500 ms.
        seekPreview = Math.max(0, Math.min(Math.max(0, player.getDuration() - 500), seekPreview + delta));
        showControls(); seek.requestFocusFromTouch(); seek.setProgress(seekPreview);
        clock.setText(time(seekPreview) + " / " + time(player.getDuration()) + " · 松开定位");
        ui.removeCallbacks(hideChrome);
    }

    void commitSeekPreview() {
        if (seekPreview < 0) return;
        // The preview is cleared before scheduleHide, which refuses to schedule while a preview is
        // pending.
        int target = seekPreview; seekPreview = -1;
        if (player != null && prepared) { seekToPosition(target); clock.setText(time(target) + " / " + time(player.getDuration())); }
        scheduleHide();
    }

    void openPlayerControls() {
        showControls(); if (prepared) seek.requestFocusFromTouch(); scheduleHide();
    }

    void scheduleHide() {
        ui.removeCallbacks(hideChrome);
        // With the default of 5 seconds, the controls hide after 5000 ms.
        if (!cleanViewing && player != null && prepared && player.isPlaying() && !buffering
                && playerOverlay() == null && seekPreview < 0) ui.postDelayed(hideChrome, prefs.getInt("controls_seconds", 5) * 1000L);
    }

    int episodeDrawerWidth() {
        // The width is capped at dp(600f) and at 66% of the screen. On a 1920 px screen the second
        // cap is 1267 px.
        return Math.min(dp(600f), Math.round(getResources().getDisplayMetrics().widthPixels * .66f));
    }

    void openPlayerSeasons() {
        if (player == null || current == null || playerSeasonPicker != null || playback.findViewWithTag("settings-overlay") != null) return;
        dismissEpisodeSelection(); cancelConfirmHold(); ui.removeCallbacks(hideChrome);
        (playerSeasonPicker = new SeasonPickerPage(this, current, true)).show();
    }
}
