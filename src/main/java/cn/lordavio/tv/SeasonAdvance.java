/*
 * Plays the next season automatically after the last episode of the current season ends. offer
 * picks the next season from a PublicSeasons result, schedule stores it as the plan, complete
 * starts a five-second countdown at the end of playback, and start then switches the player
 * through PlayerSeriesSwitch. At each step the plan is checked again against the current series,
 * the episode and the autoplay settings. Any mismatch or failure calls clear, which drops the
 * plan, the posted countdown and any switch in progress.
 */
package cn.lordavio.tv;

import android.media.MediaPlayer;

final class SeasonAdvance {
    private static final long HANDOFF_DELAY_MS = 5_000L;

    private final MainActivity activity;
    private Plan planned;
    private boolean countingDown;
    private PlayerSeriesSwitch switching;
    /**
     * A single stored Runnable, so removeCallbacks in clear removes the exact instance that
     * postDelayed queued.
     */
    private final Runnable playNext = this::start;

    SeasonAdvance(MainActivity activity) { this.activity = activity; }

    /**
     * Returns a plan only when the result describes the series now playing with the same episode
     * count, a positive number, a final video id and a group, and exactly one season in that group
     * is numbered one higher and available. Two candidates, such as two season 3 entries after
     * season 2, make the choice ambiguous and return null.
     */
    Plan offer(PublicSeasons.Result result) {
        if (result == null || result.current == null || !enabled()
                || activity.ended || !activity.api.independent() || activity.current == null
                || activity.episodes == null) return null;
        PublicSeasons.Season current = result.current;
        if (!current.id.equals(activity.current.optString("id"))
                || current.count != activity.episodes.length() || current.number < 1
                || current.finalVideoId.isEmpty() || current.group.isEmpty()) return null;
        PublicSeasons.Season next = null;
        for (PublicSeasons.Season candidate : result.others) {
            if (candidate.number != current.number + 1
                    || !current.group.equals(candidate.group)) continue;
            if (next != null) return null;
            next = candidate;
        }
        return next != null && next.available ? new Plan(current, next) : null;
    }

    private boolean enabled() {
        // Autoplay defaults to on; repeat-one turns season handoff off.
        return activity.prefs.getBoolean("autoplay", true)
                && !activity.prefs.getBoolean("repeat_one", false);
    }

    boolean schedule(Plan plan) {
        if (plan == null || !enabled() || activity.ended || activity.current == null
                || !plan.current.id.equals(activity.current.optString("id"))) return false;
        planned = plan;
        return true;
    }

    boolean scheduled() { return planned != null; }

    boolean pending() { return countingDown || switching != null; }

    String description() {
        return planned == null ? "" : "播完接第 " + planned.next.number + " 季";
    }

    /**
     * Returns true only when it takes over the ending: the activity is visible with no overlay,
     * the plan still matches, the finished video is the season's final one and the player confirms
     * the end. Otherwise the plan is cleared and false is returned.
     */
    boolean complete(MediaPlayer player) {
        Plan plan = planned;
        if (plan == null) return false;
        if (!enabled() || !activity.activityVisible || activity.playerOverlay() != null
                || !matchesPlayback(plan) || !plan.current.finalVideoId.equals(activity.primaryVideoId)
                || !activity.verifiedVideoEnd(player)) {
            clear();
            return false;
        }
        countingDown = true;
        activity.status.setText("5 秒后播放第 " + plan.next.number + " 季");
        activity.nextButton.setText("取消连播");
        activity.ui.postDelayed(playNext, HANDOFF_DELAY_MS);
        return true;
    }

    /**
     * The playing episode number must equal both the planned season count and the length of the
     * loaded list.
     */
    private boolean matchesPlayback(Plan plan) {
        return activity.current != null && activity.episodes != null && activity.ended
                && plan.current.id.equals(activity.current.optString("id"))
                && activity.episode == plan.current.count
                && activity.episode == activity.episodes.length();
    }

    private void start() {
        Plan plan = planned;
        // A callback that arrives after clear, or a second run, finds countingDown false and
        // stops.
        if (!countingDown || plan == null) return;
        countingDown = false;
        // Everything is checked again because settings, visibility or playback may have changed
        // during the five seconds.
        if (!enabled() || !activity.activityVisible || !matchesPlayback(plan)) {
            clear();
            activity.showSeasonEnd();
            return;
        }
        activity.status.setText("正在准备第 " + plan.next.number + " 季第 1 集…");
        String mode = activity.current.optString("catalog_mode", activity.catalogMode);
        switching = new PlayerSeriesSwitch(activity, activity.current);
        switching.start(plan.next, mode, (series, episodes, source) -> {
            // A switch result with no primary video id cannot be played, so it is treated as a
            // failure.
            if (!enabled() || source.primaryVideoId.isEmpty()) {
                fail();
                return;
            }
            switching = null;
            planned = null;
            activity.switchPlayerSeries(series, episodes, source);
        }, this::fail);
    }

    void clear() {
        planned = null;
        countingDown = false;
        activity.ui.removeCallbacks(playNext);
        if (switching != null) {
            switching.cancel(false);
            switching = null;
        }
    }

    private void fail() {
        clear();
        activity.showSeasonEnd();
        activity.status.setText("下一季暂时无法连播，可手动选择");
    }

    static final class Plan {
        final PublicSeasons.Season current;
        final PublicSeasons.Season next;

        Plan(PublicSeasons.Season current, PublicSeasons.Season next) {
            this.current = current;
            this.next = next;
        }
    }
}
