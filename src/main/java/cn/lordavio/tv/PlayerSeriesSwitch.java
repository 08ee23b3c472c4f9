package cn.lordavio.tv;

import android.media.MediaPlayer;

import java.io.IOException;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads another series in the background while the current one is paused, then either hands it to
 * ready or restores the old playback and runs fallback.
 */
final class PlayerSeriesSwitch {
    interface Ready {
        void run(JSONObject series, JSONArray episodes, Api.Source source);
    }

    private final JSONObject current;
    private final int originalEpisode;
    private final MainActivity activity;
    private final MediaPlayer owner;
    private boolean resumeOld;
    private volatile boolean cancelled;
    private Future<?> work;

    PlayerSeriesSwitch(MainActivity activity, JSONObject current) {
        this.activity = activity;
        this.current = current;
        // Captured so samePlayback() can tell whether the player, series or episode changed while
        // the work ran.
        this.owner = activity.player;
        this.originalEpisode = activity.episode;
    }

    void start(PublicSeasons.Season season, String mode,
               Ready ready, Runnable fallback) {
        PublicSeasons.Title selected = PublicSeasons.Title.parse(season.title);
        if (selected == null) {
            fallback.run();
            return;
        }
        start(season.item(mode), selected, ready, fallback);
    }

    void start(JSONObject selected, Ready ready, Runnable fallback) {
        start(selected, null, ready, fallback);
    }

    private void start(JSONObject selected, PublicSeasons.Title selectedSeason,
                       Ready ready, Runnable fallback) {
        activity.saveProgress();
        // Only playback that was actually running is paused here, and only that is resumed later.
        resumeOld = activity.wantPlaying && !activity.ended;
        if (resumeOld) activity.togglePause();
        activity.cancelPrefetch();
        final Api api = activity.api;
        final int ceiling = activity.qualityCeiling();

        work = activity.mediaIo.submit(() -> {
            try {
                String seriesId = selected.getString("id");
                JSONObject detail =
                        api.json("/episodes?id=" + Api.q(seriesId));
                JSONObject series = detail.getJSONObject("series");
                JSONArray episodes = detail.getJSONArray("episodes");
                JSONObject first = episodes.optJSONObject(0);
                // The detail must be for the requested id and start at episode 1, because the
                // source fetched below is episode 1.
                if (!seriesId.equals(series.optString("id")) || first == null ||
                        first.optInt("number") != 1)
                    throw new IOException("Selected series or episode mismatch");
                if (selectedSeason != null) {
                    PublicSeasons.Title loaded = PublicSeasons.Title.parse(
                            series.optString("title"));
                    // A season switch also requires the loaded title to parse to the same season
                    // number and key.
                    if (loaded == null || selectedSeason.season != loaded.season ||
                            !selectedSeason.key.equals(loaded.key))
                        throw new IOException("Selected season identity mismatch");
                }
                Recommendations.copyMetadata(selected, series);
                // Skips the media request when cancel() ran meanwhile.
                if (cancelled || Thread.currentThread().isInterrupted()) return;
                Api.Source source = api.media(seriesId, 1, ceiling);
                if (source == null)
                    throw new IOException("Selected series source missing");
                activity.ui.post(() -> {
                    if (cancelled || !activity.activityVisible) return;
                    // If playback changed meanwhile, a season switch is dropped silently while a
                    // plain switch still falls back.
                    if (samePlayback()) ready.run(series, episodes, source);
                    else if (selectedSeason == null) fallback.run();
                });
            } catch (Exception ignored) {
                activity.ui.post(() -> {
                    if (cancelled) return;
                    if (samePlayback() || selectedSeason == null) {
                        resumeOriginal();
                        fallback.run();
                    }
                });
            }
        });
    }

    /**
     * Passing true also resumes the playback this switch paused.
     */
    void cancel(boolean restore) {
        cancelled = true;
        Future<?> pending = work;
        if (pending != null) pending.cancel(true);
        if (restore) resumeOriginal();
    }

    private boolean samePlayback() {
        return owner == activity.player && activity.current == current &&
                originalEpisode == activity.episode;
    }

    /**
     * Resumes only a pause made by this switch, with the same episode still visible, prepared and
     * not failed; clearing resumeOld makes it happen at most once.
     */
    private void resumeOriginal() {
        if (resumeOld && samePlayback() && activity.activityVisible &&
                activity.prepared && !activity.ended &&
                !activity.wantPlaying && activity.failure.isEmpty())
            activity.togglePause();
        resumeOld = false;
    }
}
