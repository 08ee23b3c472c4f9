package cn.lordavio.tv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    SurfaceView surface; Api api; TextView clock; Button pauseButton, nextButton, previousButton; SeekBar seek; TextView status;
    SharedPreferences prefs;
    MediaPlayer player;
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs every source fetch and prefetch in submission order, so a prefetch
     * for the next episode and a fetch for the current one never run at once. cancelMedia()
     * empties its queue.
     */
    ThreadPoolExecutor mediaIo = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    MemoryProfile memory;
    Future<?> mediaJob;
    /**
     * Raised by every cancel. Fetch results posted back to the UI thread check it and are dropped
     * if it moved, so a late answer cannot attach to a newer request.
     */
    int mediaGeneration = 0;
    String prefetchKey = "";
    Future<?> prefetchJob;
    boolean prepared = false, ended = false, released = false, resuming = false, buffering = false;
    boolean activityVisible = false, wantPlaying = false;
    long prefetchDisabledUntil;
    final SeasonAdvance seasonAdvance = new SeasonAdvance(this);
    final DiscoveryQueue discoveryQueue = new DiscoveryQueue(this);
    SeasonPickerPage playerSeasonPicker;
    QualityChange qualityChange;
    final PlaybackRecovery recovery = new PlaybackRecovery();
    int requestedEpisode, failedEpisodeSelection;
    /**
     * Reads requestedEpisode when it fires, not when it is posted. If the selection was already
     * cleared to 0, episodeSourceFailed ignores it.
     */
    final Runnable episodeRequestTimeout = () -> episodeSourceFailed(requestedEpisode);
    boolean automaticEpisodeRequest;
    String qualityMessage = "", primaryVideoId = "";
    int episode = 1; long pendingSeek = 0;
    JSONArray episodes; JSONObject current; boolean renderedCurrent, cleanViewing; String failure = "";
    /**
     * Hides the controls only while playback runs smoothly with no failure, recovery, quality
     * change, episode selection, overlay or seek preview on screen. Otherwise the controls stay
     * visible.
     */
    final Runnable hideChrome = () -> { if (!confirmEligible && player != null && prepared && player.isPlaying() && hasWindowFocus() && failure.isEmpty() && !buffering && !recovery.active() && qualityChange == null && !episodeSelectionVisible() && playerOverlay() == null && seekPreview < 0) hideControls(); };
    final Runnable stallTimeout = this::playbackTimedOut;
    final Runnable recoveryTimeout = () -> { if (recovery.active()) failPlayback("恢复超时", true); };
    String qualityNote = "";

    void observePlayback(int currentPosition, int duration) {
        // The stall clock only runs while playback is expected to advance. In every other state it
        // restarts, so paused or switching time is never counted as a stall.
        if (!activityVisible || !wantPlaying || ended || resuming || !renderedCurrent || !failure.isEmpty() || (playerSeasonPicker != null && playerSeasonPicker.switching())) {
            recovery.resetClock();
            return;
        }
        // A recovery counts as done once playback has moved at least 250 ms past the restored
        // position. For example, restored at 120000 it clears at 120250.
        if (recovery.active() && !buffering && currentPosition >= recovery.position + 250) {
            recovery.clearAttempt();
            refreshTimeJump();
            ui.removeCallbacks(stallTimeout);
            ui.removeCallbacks(recoveryTimeout);
            pendingSeek = currentPosition;
            updatePlaybackClock(currentPosition, duration);
            status.setText(playbackTitle());
            pauseButton.setText("暂停");
            scheduleHide();
        }
        // In the last 1.5 s the position can stop at a natural end, so stall detection is skipped
        // there.
        if (duration - currentPosition <= 1500) {
            recovery.resetClock();
            return;
        }
        if (recovery.stalled(SystemClock.elapsedRealtime(), currentPosition)) {
            playbackTimedOut();
        }
    }
    void playbackTimedOut() {
        if (player == null || !activityVisible || ended) return;
        // A pending quality change times out even when the user has paused, so it is checked
        // before wantPlaying.
        if (qualityChange != null) {
            failPlayback("换档超时", true);
            return;
        }
        if (!wantPlaying) return;
        if (!prepared || resuming || recovery.active()) {
            failPlayback("连接或缓冲超时，请重试本集", true);
            return;
        }
        // The position is saved before any bail-out, so a failure still lets the user retry from
        // where playback stopped.
        pendingSeek = player.getCurrentPosition();
        saveProgress();
        int duration = player.getDuration();
        // takeAttempt() comes last so an attempt is used up only when every other condition allows
        // an automatic reload.
        if (!renderedCurrent || pendingSeek <= 0 || duration - pendingSeek <= 1500
                || (playerSeasonPicker != null && playerSeasonPicker.switching())
                || (api.independent() && primaryVideoId.isEmpty())
                || !autoRecoverPlayback() || !recovery.takeAttempt()) {
            failPlayback("连接或缓冲超时，请重试本集", true);
            return;
        }
        // Both values are read before playEpisode runs, so the recovery target is the position and
        // video that stalled.
        int savedPosition = (int) pendingSeek;
        String videoId = primaryVideoId;
        if (cleanViewing) showControls();
        playEpisode(episode, savedPosition, false, true);
        // An empty failure means playEpisode did not fail synchronously. Only then is the recovery
        // armed, with a 60 s limit.
        if (failure.isEmpty()) {
            recovery.position = savedPosition;
            recovery.videoId = videoId;
            refreshTimeJump();
            ui.postDelayed(recoveryTimeout, 60_000);
            status.setText(playbackTitle());
            updatePlaybackClock(savedPosition, duration);
            pauseButton.setText("停止恢复");
            if (playerOverlay() == null && hasWindowFocus()) pauseButton.requestFocusFromTouch();
        }
    }
    boolean stopPlaybackRecovery() {
        if (!recovery.active()) return false;
        showPlaybackFailure("已停止恢复，请重试本集", true);
        return true;
    }
    void failPlayback(String message, boolean releaseDecoder) {
        if (qualityChange != null) {
            QualityChange change = qualityChange;
            // The first failure during a quality change reloads the previous quality at the saved
            // position. The restoring flag limits this to one try, so a second failure gives up.
            if (change.canRestore && !change.restoring && activityVisible) {
                change.restoring = true;
                playEpisode(episode, change.position, false, false, null, change, wantPlaying);
                return;
            }
            qualityChange = null;
            pendingSeek = change.position;
            showPlaybackFailure(change.restoring ? "原画质暂时无法恢复，请重试本集"
                    : "所选画质暂不可用，请重试本集", true);
            return;
        }
        showPlaybackFailure(recovery.active() ? "自动恢复失败，请重试本集" : message, releaseDecoder);
    }
    private void showPlaybackFailure(String message, boolean releaseDecoder) {
        closeTimeLocator();
        cancelConfirmHold();
        ui.removeCallbacks(stallTimeout);
        ui.removeCallbacks(recoveryTimeout);
        ui.removeCallbacks(hideChrome);
        // During a recovery the retry should resume at the recovery position, not wherever the
        // player stopped.
        if (recovery.active()) pendingSeek = recovery.position;
        recovery.clearAttempt();
        // Captured before cancelMedia(), which clears the selection.
        boolean selectionVisible = episodeSelectionVisible();
        if (releaseDecoder || selectionVisible) cancelMedia();
        if (selectionVisible) updateEpisodeAction();
        // Source failures pass false and keep the decoder. Timeouts pass true and reset it.
        if (releaseDecoder) player.reset();
        prepared = false;
        resuming = false;
        buffering = false;
        wantPlaying = false;
        failure = message;
        status.setText(message);
        pauseButton.setText("重试");
        showControls();
    }
    void maybePrefetch(int currentPosition, int duration) {
        // Prefetch runs only in the last 60 s of an episode that has played at least 2 s, and only
        // when autoplay will really continue to the next episode.
        if (SystemClock.elapsedRealtime() < prefetchDisabledUntil
                || !activityVisible || !wantPlaying || buffering || resuming || episodeSelectionVisible() || sleepAfterCurrentEpisode() || !api.independent()
                || !prefs.getBoolean("autoplay", true) || prefs.getBoolean("repeat_one", false)
                || episode >= episodes.length() || currentPosition < 2_000
                || duration - currentPosition > 60_000) return;
        // One prefetch per video, next episode and quality ceiling. For video "v1" on episode 3
        // with ceiling 720 the key is "v1:4:720".
        String key = current.optString("id") + ":" + (episode + 1) + ":" + qualityCeiling();
        if (key.equals(prefetchKey)) return;
        prefetchKey = key;
        // Copied into locals so the worker thread never reads fields the UI thread changes.
        Api api = this.api;
        String videoId = current.optString("id");
        int nextEpisode = episode + 1;
        int maxHeight = qualityCeiling();
        prefetchJob = mediaIo.submit(() -> {
            try { api.prefetch(videoId, nextEpisode, maxHeight); }
            catch (Exception ignored) { }
        });
    }
    void cancelMediaForEpisode(int targetEpisode) {
        String targetKey = current.optString("id") + ":" + targetEpisode + ":" + qualityCeiling();
        // When a live prefetch already targets this episode it is kept. Only the pending media job
        // is cancelled and the generation raised, so the fetch can reuse the prefetched work.
        if (prefetchJob == null || prefetchJob.isCancelled() || !targetKey.equals(prefetchKey)) { cancelMedia(); return; }
        mediaGeneration++;
        if (mediaJob != null) { mediaJob.cancel(true); mediaJob = null; }
    }
    /**
     * Episodes are numbered from 1, so 0 means no selection is pending or failed.
     */
    boolean episodeSelectionVisible() { return requestedEpisode != 0 || failedEpisodeSelection != 0; }
    private void clearEpisodeSelection() {
        requestedEpisode = 0;
        failedEpisodeSelection = 0;
        automaticEpisodeRequest = false;
        ui.removeCallbacks(episodeRequestTimeout);
    }
    private void updateEpisodeAction() {
        if (nextButton == null) return;
        View focused = getCurrentFocus();
        // After the last episode has ended, "next" offers other seasons, but only when the title
        // parses as a season title.
        boolean otherSeason = ended && episode == episodes.length() && PublicSeasons.Title.parse(current.optString("title")) != null;
        int focusedEpisode = requestedEpisode != 0 ? requestedEpisode : failedEpisodeSelection;
        // While a selection is pending or has failed, its direction button becomes cancel or retry
        // and the other button is disabled.
        Button selectedAction = focusedEpisode == 0 ? null : episodeActionFor(focusedEpisode);
        String selectionText = requestedEpisode != 0 ? "取消切集" : "重试第 " + focusedEpisode + " 集";
        setEpisodeAction(previousButton, selectedAction == previousButton
                ? selectionText
                : "上一集",
                selectedAction != null ? selectedAction == previousButton : episode > 1);
        setEpisodeAction(nextButton, selectedAction == nextButton ? selectionText
                : otherSeason ? "其他季" : "下一集",
                selectedAction != null ? selectedAction == nextButton : otherSeason || episode < episodes.length());
        // Focus is moved off a button that just became disabled, so D-pad focus never rests on a
        // dead control.
        if ((focused == previousButton && !previousButton.isEnabled())
                || (focused == nextButton && !nextButton.isEnabled())) {
            View replacement = previousButton.isEnabled() ? previousButton : nextButton.isEnabled() ? nextButton : pauseButton;
            replacement.requestFocusFromTouch();
        }
    }
    private Button episodeActionFor(int targetEpisode) {
        // A target equal to the current episode maps to the next button.
        return targetEpisode < episode ? previousButton : nextButton;
    }
    private void setEpisodeAction(Button button, String text, boolean enabled) {
        button.setText(text);
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.35f);
    }
    private void navigateEpisode(int offset) {
        if (cancelSeasonAdvance()) return;
        Button target = offset < 0 ? previousButton : nextButton;
        // While a request is pending, only its own button acts, as cancel. The other direction
        // does nothing.
        if (requestedEpisode != 0) {
            if (target == episodeActionFor(requestedEpisode)) dismissEpisodeSelection();
            return;
        }
        if (failedEpisodeSelection != 0) {
            if (target == episodeActionFor(failedEpisodeSelection)) selectEpisode(failedEpisodeSelection, false, true);
            return;
        }
        int target_episode = episode + offset;
        if (target_episode >= 1 && target_episode <= episodes.length()) selectEpisode(target_episode);
        else if (offset > 0 && ended) openPlayerSeasons();
    }
    private boolean dismissEpisodeSelection() {
        if (!episodeSelectionVisible()) return false;
        cancelMedia();
        updateEpisodeAction();
        if (ended) status.setText(episode == episodes.length() ? "本剧播放结束" : "本集播放结束");
        else status.setText(playbackTitle() + (wantPlaying ? "" : " · 已暂停"));
        scheduleHide();
        return true;
    }
    void cancelAutomaticEpisodeSelection() { if (automaticEpisodeRequest) dismissEpisodeSelection(); }
    void selectEpisode(int target) { selectEpisode(target, false, false); }
    private void selectEpisode(int target, boolean automatic, boolean forceRefresh) {
        if (player == null || target < 1 || target > episodes.length() || target == requestedEpisode) return;
        // Picking the episode that is already playing normally just closes any selection.
        if (target == episode && prepared && !ended && failure.isEmpty() && qualityChange == null && !recovery.active()) {
            dismissEpisodeSelection();
            return;
        }
        // Without a healthy current playback there is nothing to keep on screen, so the episode
        // loads directly.
        if (!prepared || !failure.isEmpty() || qualityChange != null || recovery.active() || target == episode) {
            playEpisode(target, episodeResume(current, target), automatic, forceRefresh);
            return;
        }
        // From here the current episode keeps playing while the new source is fetched in the
        // background.
        seasonAdvance.clear();
        saveProgress();
        cancelMediaForEpisode(target);
        clearEpisodeSelection();
        requestedEpisode = target;
        automaticEpisodeRequest = automatic;
        updateEpisodeAction();
        if (ended) pauseButton.setText("重播");
        status.setText(playbackTitle());
        ui.removeCallbacks(hideChrome);
        if (automatic && playerOverlay() == null) hideControls();
        Api api = this.api;
        String videoId = current.optString("id");
        int selectedEpisode = target;
        int maxHeight = qualityCeiling();
        int selectionGeneration = mediaGeneration;
        mediaJob = mediaIo.submit(() -> {
            try {
                Api.Source source = forceRefresh ? api.mediaFresh(videoId, selectedEpisode, maxHeight)
                        : api.media(videoId, selectedEpisode, maxHeight);
                if (source == null) throw new IOException("Episode source missing");
                if (Thread.currentThread().isInterrupted()) return;
                ui.post(() -> {
                    // Drops the result if the selection was cancelled, replaced or the activity
                    // left the screen while fetching.
                    if (selectionGeneration != mediaGeneration || requestedEpisode != selectedEpisode || !activityVisible || released) return;
                    // Preferences may have changed during the fetch, so an automatic advance
                    // checks them again before switching.
                    if (automatic && (!prefs.getBoolean("autoplay", true) || prefs.getBoolean("repeat_one", false))) {
                        dismissEpisodeSelection();
                        return;
                    }
                    saveProgress();
                    playEpisode(selectedEpisode, episodeResume(current, selectedEpisode), automatic, false, source, null, true);
                });
            } catch (Exception ignored) {
                ui.post(() -> { if (selectionGeneration == mediaGeneration) episodeSourceFailed(selectedEpisode); });
            }
        });
        // A fetch that never answers is turned into a failed selection after 90 s.
        ui.postDelayed(episodeRequestTimeout, 90_000);
    }
    private void episodeSourceFailed(int targetEpisode) {
        if (targetEpisode == 0 || requestedEpisode != targetEpisode || released) return;
        // cancelMedia() clears requestedEpisode, so the failed selection is stored after it.
        cancelMedia();
        failedEpisodeSelection = targetEpisode;
        updateEpisodeAction();
        showControls();
        status.setText(playbackTitle());
        if (playerOverlay() == null && hasWindowFocus()) episodeActionFor(targetEpisode).requestFocusFromTouch();
    }
    void changeQuality(int quality) {
        quality = PlaybackQuality.index(quality);
        // With nothing playing, only the preference is stored, and it applies to the next
        // playback.
        if (player == null || ended) { prefs.edit().putInt("quality", quality).apply(); return; }
        if (qualityChange != null || recovery.active()) return;
        // Picking the current quality does nothing unless playback has failed, in which case it
        // works as a retry.
        if (quality == prefs.getInt("quality", 0) && failure.isEmpty()) return;
        boolean prepared = this.prepared && !resuming;
        int total = prepared ? player.getDuration() : seek.getMax();
        int seekTarget = (int) (prepared ? player.getCurrentPosition() : pendingSeek);
        // Restore at least 500 ms before the end. For example, 599800 in a 600000 ms episode
        // becomes 599500.
        int restoreTarget = prepared ? Math.min(seekTarget, Math.max(0, total - 500)) : seekTarget;
        QualityChange change = new QualityChange(quality, restoreTarget, total, primaryVideoId, prepared);
        closeSettingsOverlay();
        cancelPrefetch();
        // After a failure the new quality starts playing, so the change also retries playback.
        playEpisode(episode, restoreTarget, false, false, null, change, wantPlaying || !failure.isEmpty());
    }
    void cancelMedia() { clearEpisodeSelection(); cancelPrefetch(); mediaGeneration++; if (mediaJob != null) { mediaJob.cancel(true); mediaJob = null; } mediaIo.getQueue().clear(); }
    void sourceFailure(MediaPlayer failedPlayer) { sourceFailure(failedPlayer, null); }
    void sourceFailure(MediaPlayer failedPlayer, Exception error) {
        // Errors from a player that has since been replaced are ignored.
        if (failedPlayer != player || released) return;
        failPlayback(PlaybackUnavailable.message(error), false);
    }
    private static final class QualityChange {
        final int selection, position, duration;
        final String videoId;
        final boolean canRestore;
        boolean restoring;
        QualityChange(int selection, int position, int duration, String videoId, boolean canRestore) {
            this.selection = selection; this.position = position; this.duration = duration; this.videoId = videoId;
            this.canRestore = canRestore;
        }
    }
    String playbackTitle() {
        if (recovery.active()) return "正在恢复本集… · 第 " + episode + " 集";
        if (qualityChange != null) {
            return (qualityChange.restoring ? "正在恢复原画质…" : "正在切换画质…") + " · 第 " + episode + " 集";
        }
        if (requestedEpisode != 0) return "正在准备第 " + requestedEpisode + " 集… · 第 " + episode + " 集";
        if (failedEpisodeSelection != 0) return "第 " + failedEpisodeSelection + " 集暂不可用 · 保留第 " + episode + " 集";
        String title = qualityMessage.isEmpty() ? current.optString("title") : qualityMessage;
        String reason = discoveryQueue.currentReason();
        String context = reason.isEmpty() ? "" : "【" + reason + "】";
        return context + title + " · 第 " + episode + " 集"
                + (qualityNote.isEmpty() ? "" : " · " + qualityNote)
                + (seasonAdvance.scheduled() && !ended ? " · " + seasonAdvance.description() : "");
    }
    void prepareSource(MediaPlayer prepared, int targetEpisode) { prepareSource(prepared, targetEpisode, false); }
    void prepareSource(MediaPlayer prepared, int targetEpisode, boolean forceRefresh) {
        int generation = mediaGeneration;
        Api api = this.api;
        String videoId = current.optString("id");
        // During a quality change the new ceiling is used. When restoring, the stored ceiling
        // brings back the previous quality.
        int maxHeight = qualityChange != null && !qualityChange.restoring
                ? PlaybackQuality.ceiling(qualityChange.selection, memory.lowRam)
                : qualityCeiling();
        mediaJob = mediaIo.submit(() -> {
            try {
                Api.Source source = forceRefresh ? api.mediaFresh(videoId, targetEpisode, maxHeight)
                        : api.media(videoId, targetEpisode, maxHeight);
                if (Thread.currentThread().isInterrupted()) return;
                ui.post(() -> { if (generation == mediaGeneration && prepared == player && !released) attachSource(prepared, source); });
            } catch (Exception error) {
                Log.w("LordavioTV", "media_source_failure:" + error.getClass().getSimpleName());
                ui.post(() -> { if (generation == mediaGeneration) sourceFailure(prepared, error); });
            }
        });
    }
    void attachSource(MediaPlayer prepared, Api.Source source) {
        if (qualityChange != null && api.independent()) {
            // With a known video id the new source must match it. Without one it is accepted only
            // when restoring or when the source reports an id.
            boolean sameVideo = !qualityChange.videoId.isEmpty()
                    ? qualityChange.videoId.equals(source.primaryVideoId)
                    : qualityChange.restoring || !source.primaryVideoId.isEmpty();
            if (!sameVideo) { failPlayback("画质片源与当前集不符", true); return; }
        }
        // A recovery must reload the same video it started from.
        if (recovery.active() && api.independent() && !recovery.videoId.equals(source.primaryVideoId)) {
            failPlayback("恢复片源与当前集不符", true);
            return;
        }
        try {
            qualityNote = source.qualityNote;
            primaryVideoId = source.primaryVideoId;
            PlayerPreparation.reset(prepared);
            prepared.setDisplay(surface.getHolder()); prepared.setScreenOnWhilePlaying(true);
            if (source.local) prepared.setDataSource(source.location);
            else prepared.setDataSource(this, Uri.parse(source.location), source.headers);
            prepared.prepareAsync(); loadDanmakuIfNeeded();
        } catch (Exception error) { sourceFailure(prepared, error); }
    }
    /**
     * Minutes are not wrapped into hours. For example, 3725000 ms shows as "62:05".
     */
    static String time(long millis) { long total = Math.max(0, millis / 1000); return String.format(Locale.ROOT, "%02d:%02d", total / 60, total % 60); }
    void updatePlaybackClock(int currentPosition, int duration) {
        // A max of at least 1 keeps the bar valid when the duration is 0.
        clock.setText(time(currentPosition) + " / " + time(duration)); seek.setMax(Math.max(1, duration));
        // The bar is not moved while it is pressed, so a drag in progress is not overwritten.
        if (!seek.isPressed()) seek.setProgress(currentPosition);
    }
}
