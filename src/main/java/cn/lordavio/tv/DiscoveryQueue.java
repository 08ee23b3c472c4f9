/*
 * Keeps an ordered queue of recommended series, capped at 40, with a matching list of reason
 * strings. The queue is active only while the activity's current series id appears in it, and its
 * position is found by that id. Moves between picks go through a PlayerSeriesSwitch behind a
 * progress dialog, and the player chooser offers moving, leaving and disliking. Watch time, skips,
 * dislikes and seen marks are recorded into the activity's recommendations and persisted after
 * each. In immersion mode the queue extends itself near its end by ranking a catalog page on the
 * io executor and merging the result on the ui thread.
 */
package cn.lordavio.tv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

final class DiscoveryQueue {
    /**
     * Both startPicks and the merge in maybeLoadMore stop adding at this size, and maybeLoadMore
     * does not fetch once it is reached.
     */
    private static final int MAX_QUEUE_SIZE = 40;

    private final MainActivity activity;
    /**
     * Entries in items and reasons pair up by index. Both lists are replaced whole rather than
     * edited, so the immutable empty list is a valid value.
     */
    private List<JSONObject> items = Collections.emptyList();
    private List<String> reasons = Collections.emptyList();
    /**
     * Progress dialog from navigate. While it is set, openMenu, openDislikeMenu and navigate do
     * nothing.
     */
    private AlertDialog dialog;
    /**
     * Last chooser shown. openDislikeMenu treats it as its own, so it can open while this menu is
     * still the activity's open choice.
     */
    private AlertDialog menu;
    /**
     * Series switch in flight. A non-null value blocks any further navigate.
     */
    private PlayerSeriesSwitch pending;
    private boolean immersionMode;
    private boolean loadingMore;
    /**
     * Watch tracker: the seconds counted for one series id, and whether they were already
     * reported.
     */
    private String currentWatchId = "";
    private int currentWatchSec;
    private boolean currentWatchReported;

    DiscoveryQueue(MainActivity activity) {this.activity = activity;}

    /**
     * Plain items get empty reasons and run without immersion, so this queue never loads more
     * picks.
     */
    void start(List<JSONObject> picks) {
        ArrayList<Recommendations.HomePick> converted = new ArrayList<>(picks.size());
        for (int index = 0; index < picks.size(); index++) {
            converted.add(new Recommendations.HomePick(picks.get(index), ""));
        }
        startPicks(converted, false);
    }

    /**
     * At most MAX_QUEUE_SIZE picks are copied, and a null reason becomes "". The tracker restarts
     * on the series already playing.
     */
    void startPicks(List<Recommendations.HomePick> picks, boolean immersion) {
        items = new ArrayList<>(picks.size());
        reasons = new ArrayList<>(picks.size());
        int count = Math.min(picks.size(), MAX_QUEUE_SIZE);
        for (int index = 0; index < count; index += 1) {
            Recommendations.HomePick pick = picks.get(index);
            items.add(pick.item);
            reasons.add(pick.reason == null ? "" : pick.reason);
        }
        immersionMode = immersion;
        resetWatchTracker();
    }

    private void resetWatchTracker() {
        currentWatchId = activity.current == null ? "" : activity.current.optString("id");
        currentWatchSec = 0;
        currentWatchReported = false;
    }

    /**
     * When the current id differs from the tracked one, counting restarts from zero. A second is
     * added only while the player is prepared, rendered and playing.
     */
    void noteWatchSecond() {
        if (!active() || activity.current == null) return;
        String id = activity.current.optString("id");
        if (!id.equals(currentWatchId)) {
            currentWatchId = id;
            currentWatchSec = 0;
            currentWatchReported = false;
        }
        if (activity.prepared && activity.renderedCurrent && activity.player != null
                && activity.player.isPlaying()) currentWatchSec += 1;
    }

    /**
     * Sets the reported flag before recording, so a later clear or switch cannot report the same
     * series twice.
     */
    private void flushWatchFeedback() {
        // Reports once, and only for the series whose watch time is being tracked.
        if (currentWatchReported || activity.current == null || !activity.learnRecommendations()) return;
        String id = activity.current.optString("id");
        if (id.isEmpty() || !id.equals(currentWatchId)) return;
        currentWatchReported = true;
        // Reaching episode 2 or later marks the watch as deep.
        boolean deep = activity.episode >= 2;
        activity.recommendations.recordFeedWatch(activity.current, currentWatchSec, deep, System.currentTimeMillis());
        activity.persistRecommendations();
    }

    /**
     * Linear search by id that returns the first match, or -1 when nothing is playing or the
     * current series is not queued.
     */
    private int index() {
        if (activity.current == null) return -1;
        String id = activity.current.optString("id");
        for (int index = 0; index < items.size(); index += 1) {
            if (id.equals(items.get(index).optString("id"))) return index;
        }
        return -1;
    }

    boolean active() {return index() >= 0;}

    String currentReason() {
        int index = index();
        // Range check on reasons so a missing reason gives "" instead of an exception.
        return index >= 0 && index < reasons.size() ? reasons.get(index) : "";
    }

    /**
     * Playing a series outside the queue drops the whole queue. Otherwise the new series restarts
     * the tracker, is marked seen, and may trigger a load of more picks.
     */
    void seriesChanged() {
        if (!active()) {
            clear();
            return;
        }
        resetWatchTracker();
        if (activity.current != null) {
            activity.recommendations.markFeedSeen(activity.current.optString("id"), System.currentTimeMillis());
            activity.persistRecommendations();
        }
        updateButton();
        maybeLoadMore();
    }

    void openMenu() {
        int index = index();
        // Refuses when the queue is inactive, a progress dialog is open or another player choice
        // is showing.
        if (index < 0 || dialog != null || activity.playerChoice != null) return;
        // labels and actions are filled in step, so the chosen row index picks its action.
        // Example: at the first of 5 items the title reads "1 / 5" and the rows are next, exit and
        // dislike.
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        if (index + 1 < items.size()) {
            labels.add("下一部推荐 · " + items.get(index + 1).optString("title"));
            actions.add(() -> navigate(1));
        }
        if (index > 0) {
            labels.add("上一部推荐 · " + items.get(index - 1).optString("title"));
            actions.add(() -> navigate(-1));
        }
        labels.add("退出推荐连看");
        actions.add(this::clear);
        if (activity.current != null) {
            // The wording changes when no later pick remains to be thinned out.
            labels.add(index + 1 < items.size() ? "不想看 · 减少此类推荐" : "不想看这部剧");
            actions.add(() -> openDislikeMenu(activity.recommendationButton));
        }
        menu = new TvSettings(activity, true).choose(
                activity.recommendationButton,
                "推荐连看 · " + (index + 1) + " / " + items.size(),
                labels.toArray(new String[0]),
                -1,
                "返回",
                choice -> actions.get(choice).run()
        );
    }

    void openDislikeMenu(Button anchorTarget) {
        // The queue's own menu is still the open choice while its row action runs.
        if (activity.current == null || dialog != null || activity.playerChoice != null && activity.playerChoice != menu) return;
        // Captured so every row acts on the series shown when the menu opened, even if playback
        // changes meanwhile.
        JSONObject current = activity.current;
        String topic = Recommendations.genre(current);
        String mode = current.optString("catalog_mode", "short");
        String format = RecommendationRules.inferFormat(
                mode, current.optString("tags"), current.optString("title"), current.optString("intro"));
        String formatName = RecommendationRules.formatLabel(format);
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        labels.add("不想看这部剧");
        actions.add(() -> applyDislike(current, "series", "", format));
        if (!topic.isEmpty()) {
            labels.add("减少「" + topic + "」题材推荐");
            actions.add(() -> applyDislike(current, "tag", topic, format));
        }
        labels.add("不再推荐「" + formatName + "」");
        actions.add(() -> applyDislike(current, "format", "", format));
        // Falls back to the pause button when no anchor is given or it is detached from the
        // window.
        Button anchor = anchorTarget == null || !anchorTarget.isAttachedToWindow()
                ? activity.pauseButton : anchorTarget;
        menu = new TvSettings(activity, true).choose(anchor, "减少推荐原因", labels.toArray(new String[0]), -1, "取消",
                choice -> actions.get(choice).run());
    }

    /**
     * Items up to and including the current one are kept. Later items go if they are the disliked
     * series, or match the topic for "tag", or share the inferred format for "format". Example: [A
     * current, B, C] where only C shares A's format with kind "format" becomes [A, B], then moves
     * on to B.
     */
    private void applyDislike(JSONObject disliked, String kind, String topic, String format) {
        currentWatchReported = true;   // No watch feedback for a series the user rejected.
        // The dislike is recorded and persisted before the queue is filtered.
        activity.recommendations.recordFeedDislike(disliked, kind, topic, format, System.currentTimeMillis());
        activity.persistRecommendations();
        int index = index();
        String dislikedId = disliked.optString("id");
        ArrayList<JSONObject> kept = new ArrayList<>();
        ArrayList<String> keptReasons = new ArrayList<>();
        for (int current = 0; current < items.size(); current += 1) {
            JSONObject item = items.get(current);
            String id = item.optString("id");
            if (current <= index) {
                kept.add(item);
                keptReasons.add(current < reasons.size() ? reasons.get(current) : "");
                continue;
            }
            if (dislikedId.equals(id)) continue;
            if ("tag".equals(kind) && !topic.isEmpty()
                    && RecommendationRules.matchesTopic(item.optString("tags"),
                            item.optString("title") + " " + item.optString("intro"),
                            item.optString("catalog_mode", "short"), topic)) continue;
            if ("format".equals(kind) && format.equals(RecommendationRules.inferFormat(
                    item.optString("catalog_mode", "short"), item.optString("tags"),
                    item.optString("title"), item.optString("intro")))) continue;
            kept.add(item);
            keptReasons.add(current < reasons.size() ? reasons.get(current) : "");
        }
        items = kept;
        reasons = keptReasons;
        String notice = "tag".equals(kind) ? "已减少「" + topic + "」题材推荐"
                : "format".equals(kind) ? "已减少「" + RecommendationRules.formatLabel(format) + "」推荐"
                : "已减少此类推荐";
        Toast.makeText(activity, notice, Toast.LENGTH_SHORT).show();
        // With no later pick left the queue is cleared. navigate may still return without moving
        // if the player is busy.
        int after = index();
        if (after >= 0 && after + 1 < items.size()) {
            navigate(1);
        } else {
            clear();
        }
    }

    // Near the end of an immersion queue, fetch and rank another catalog page to extend it.
    private void maybeLoadMore() {
        // Only in immersion mode, with a single fetch at a time, and while below the cap.
        if (!immersionMode || loadingMore || items.size() >= MAX_QUEUE_SIZE) return;
        int index = index();
        // Fetches once at most two picks remain after the current one. Example: with 10 items,
        // index 7 leaves 2 and fetches, while index 6 leaves 3 and returns.
        if (index < 0 || items.size() - 1 - index > 2) return;
        loadingMore = true;
        // Mode and category are chosen on the calling thread, before the background task starts.
        String continuationMode = pickContinuationMode();
        String continuationCategory = activity.recommendations.query(
                continuationMode, "", System.currentTimeMillis());
        // Snapshot compared on the ui thread, so results from an older generation are discarded.
        int generation = activity.generation;
        activity.io.execute(() -> {
            try {
                Catalog.Result result = activity.catalog.browsePage(
                        PublicCategories.path(continuationCategory, continuationMode) == null
                                ? "全部" : continuationCategory, continuationMode, false);
                long now = System.currentTimeMillis();
                JSONObject history = activity.bucketRead("history");
                JSONObject favorites = activity.bucketRead("favorites");
                HashSet<String> finishedIds = new HashSet<>();
                HashSet<String> inProgressIds = new HashSet<>();
                MainActivity.classifyHistory(activity, history, favorites, finishedIds, inProgressIds);
                List<Recommendations.HomePick> extra = activity.recommendations.rankFeedPool(
                        result.items, history, favorites, finishedIds, inProgressIds, "",
                        activity.learnRecommendations(), now);
                activity.ui.post(() -> {
                    // Cleared before the checks, so a discarded result does not block later
                    // fetches.
                    loadingMore = false;
                    // An empty queue means clear ran while the page was loading.
                    if (generation != activity.generation || activity.released || items.isEmpty()) return;
                    Set<String> seen = new HashSet<>();
                    for (int current = 0; current < items.size(); current += 1) {
                        seen.add(items.get(current).optString("id"));
                    }
                    ArrayList<JSONObject> merged = new ArrayList<>(items);
                    ArrayList<String> mergedReasons = new ArrayList<>(reasons);
                    for (int current = 0; current < extra.size() && merged.size() < MAX_QUEUE_SIZE; current += 1) {
                        Recommendations.HomePick pick = extra.get(current);
                        // Set.add returns false for ids already present, which drops both queued
                        // items and repeats within extra.
                        if (seen.add(pick.item.optString("id"))) {
                            merged.add(pick.item);
                            mergedReasons.add(pick.reason);
                        }
                    }
                    items = merged;
                    reasons = mergedReasons;
                });
            } catch (Exception ignored) {
                // On failure only the flag is reset. The next try comes from a later
                // seriesChanged.
                activity.ui.post(() -> loadingMore = false);
            }
        });
    }

    /**
     * Keeps the activity's catalog mode unless it is hidden. Otherwise the first visible format
     * key is used, and "short" if all are hidden.
     */
    private String pickContinuationMode() {
        List<String> hidden = activity.recommendations.hiddenFormats();
        if (!hidden.contains(activity.catalogMode)) return activity.catalogMode;
        for (String candidate : RecommendationRules.FORMAT_KEYS) {
            if (!hidden.contains(candidate)) return candidate;
        }
        return "short";
    }

    void navigate(int delta) {
        int index = index();
        int target = index + delta;
        // Returns silently when the target is out of range or the player is busy. A player that is
        // not prepared is accepted only when a failure message is set.
        if (index < 0 || target < 0 || target >= items.size() || dialog != null || pending != null
                || !activity.activityVisible || activity.player == null || activity.playerOverlay() != null
                || activity.timeLocator != null || activity.requestedEpisode != 0 || activity.qualityChange != null
                || activity.recovery.active() || activity.buffering || activity.resuming
                || (!activity.prepared && activity.failure.isEmpty())) return;
        // Moving forward early in the first episode counts as skipping the current recommendation.
        JSONObject skipped = activity.current;
        // Evaluated before the switch, because afterwards current and episode describe the next
        // series.
        boolean countSkip = delta > 0 && skipped != null && activity.learnRecommendations()
                && activity.recommendations.early(skipped) && activity.episode == 1
                && activity.prepared && activity.failure.isEmpty();
        activity.cancelSeasonAdvance();
        activity.cancelConfirmHold();
        JSONObject next = items.get(target);
        // The cancel button and the back key both call cancel(true), which keeps the queue.
        AlertDialog progress = activity.dialog(true)
                .setTitle("正在准备推荐")
                .setMessage(next.optString("title"))
                .setNegativeButton("取消", (ignored, which) -> cancel(true))
                .create();
        progress.setOnCancelListener(ignored -> cancel(true));
        show(progress);
        Button button = progress.getButton(DialogInterface.BUTTON_NEGATIVE);
        // Posted so focus is requested after the dialog has been laid out.
        button.post(button::requestFocusFromTouch);
        pending = new PlayerSeriesSwitch(activity, activity.current);
        pending.start(
                next,
                (series, episodes, source) -> {
                    pending = null;
                    closeDialog();
                    // Feedback is flushed before switchPlayerSeries replaces the current series,
                    // while its id still matches the tracked one.
                    flushWatchFeedback();
                    if (countSkip) {
                        activity.recommendations.skipped(skipped, System.currentTimeMillis());
                        activity.persistRecommendations();
                    }
                    activity.switchPlayerSeries(series, episodes, source);
                },
                () -> {
                    pending = null;
                    closeDialog();
                    Toast.makeText(activity, "这部推荐暂时打不开，请重试", Toast.LENGTH_SHORT).show();
                }
        );
    }

    private void show(AlertDialog next) {
        dialog = next;
        // The field is cleared only if it still holds this dialog, so a newer dialog is not
        // forgotten.
        next.setOnDismissListener(dismissed -> {
            if (dialog == next) dialog = null;
            activity.scheduleHide();
        });
        next.show();
    }

    private void closeDialog() {
        // The field is cleared before dismissing, so the dismiss listener finds a different value
        // and leaves it alone.
        AlertDialog current = dialog;
        dialog = null;
        if (current != null) current.dismiss();
    }

    /**
     * keepQueue is passed to the pending switch. Any open menu is closed as well.
     */
    void cancel(boolean keepQueue) {
        if (pending != null) {
            pending.cancel(keepQueue);
            pending = null;
        }
        if (menu != null) {
            menu.dismiss();
            menu = null;
        }
        closeDialog();
    }

    void clear() {
        // Runs before the lists are emptied, while index and the tracked id still refer to the
        // playing series.
        flushWatchFeedback();   // Report the partial watch before the queue is dropped.
        cancel(false);
        immersionMode = false;
        loadingMore = false;
        items = Collections.emptyList();
        reasons = Collections.emptyList();
        resetWatchTracker();
        updateButton();
    }

    /**
     * The label and the dislike button follow queue membership.
     */
    void updateButton() {
        boolean enabled = active();
        if (activity.recommendationButton != null) {
            activity.recommendationButton.setText(enabled ? "推荐连看" : "换一部");
        }
        if (activity.playerDislikeButton != null) {
            activity.playerDislikeButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }
}
