/*
 * Builds a list of seasons that is filled in the background and acts on the user's pick. show()
 * lays out either a right-aligned drawer over playback or a full page, then calls load(). load()
 * submits a catalog lookup to activity.io and posts the outcome back through activity.ui, touching
 * views only while active() holds. choose() either opens a season's details or runs a
 * PlayerSeriesSwitch, whose success path closes the drawer and hands the new series to the
 * activity. open, token, lookup and switching are shared by these steps, and dismiss() resets
 * them.
 */
package cn.lordavio.tv;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Lists the seasons of a series' group. As a page (from details) a season opens its details; in
 * the player it is the "season-overlay" drawer and a season replaces the playing series.
 */
final class SeasonPickerPage {
    private final MainActivity activity;
    private final JSONObject series;
    private final boolean player;
    private final String mode;
    private LinearLayout root, list;
    private TextView status;
    private Button refresh;
    private View returnFocus;
    private Future<?> lookup;
    private PlayerSeriesSwitch switching;
    /**
     * Volatile because active() also runs on the io thread, as the catalog's stop check.
     */
    private volatile boolean open = true;
    /**
     * The activity generation at the time load() starts; in page mode a result is dropped once the
     * generation has moved on.
     */
    private volatile int token;

    SeasonPickerPage(MainActivity activity, JSONObject series) { this(activity, series, false); }

    SeasonPickerPage(MainActivity activity, JSONObject current, boolean player) {
        this.activity = activity;
        this.series = current;
        this.player = player;
        // A series without catalog_mode inherits the activity's current mode; the value goes to
        // season.item and PlayerSeriesSwitch.start.
        mode = current.optString("catalog_mode", activity.catalogMode);
    }

    void show() {
        int ink = player ? Color.WHITE : activity.ink();
        refresh = activity.button("重新查找", () -> load(true), player);
        status = activity.text("", 16, player ? 0xFFBABEC5 : activity.muted());
        list = activity.column();
        ScrollView scroll = new ScrollView(activity);
        scroll.setFocusable(false);
        scroll.addView(list);
        LinearLayout header = activity.row();
        if (player) {
            // Taken before the drawer claims focus, so dismiss(…, true) can put focus back where
            // it was.
            returnFocus = activity.getCurrentFocus();
            root = activity.column();
            root.setTag("season-overlay");
            root.setPadding(activity.dp(18), activity.dp(20), activity.dp(18), activity.dp(20));
            root.setBackgroundColor(0xf218191c);
            header.addView(activity.text("其他季 · 返回关闭", 20, ink), new LinearLayout.LayoutParams(0, -2, 1));
            activity.addButton(header, refresh);
            root.addView(header);
            root.addView(status);
            root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            // Drawer spans the full height at the episode drawer's width, pinned to the right edge
            // of playback.
            activity.playback.addView(root, new FrameLayout.LayoutParams(activity.episodeDrawerWidth(), -1, Gravity.RIGHT));
            // Same as the other drawers: the controls hide so D-pad keys stay in the overlay.
            activity.chrome.setVisibility(View.GONE);
            if (activity.playerSupportButton != null) activity.playerSupportButton.setVisibility(View.GONE);
            activity.controlsVisible = false;
            // Refresh takes focus right away so the D-pad lands inside the drawer while the list
            // is still empty; render() moves it later.
            refresh.requestFocusFromTouch();
        } else {
            root = activity.shell(series.optString("title") + " · 其他季");
            LinearLayout body = activity.body(root);
            activity.addButton(header, refresh);
            body.addView(header);
            body.addView(status);
            body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            // Refresh stands as the page's content view until render() swaps in the first other
            // season.
            activity.pageUi(root).content = refresh;
            activity.show(root, "其他季", refresh, true);
        }
        // A plain lookup here; only the refresh button passes true.
        load(false);
    }

    /**
     * True from choose() starting a switch until one of its callbacks or dismiss() clears the
     * field.
     */
    boolean switching() { return switching != null; }

    /**
     * restore resumes the playback a running switch paused; focus gives the controls and the
     * earlier focus back. Either way the overlay goes and playerSeasonPicker is cleared.
     */
    void dismiss(boolean restore, boolean focus) {
        // Cleared first, so any render or status update already posted finds active() false and
        // does nothing.
        open = false;
        // cancel(true) interrupts the io task; the catalog call can also notice through the
        // active() check.
        if (lookup != null) lookup.cancel(true);
        if (switching != null) {
            switching.cancel(restore);
            switching = null;
        }
        // Page mode ends here; removing the page is left to the activity's own navigation.
        if (!player) return;
        if (activity.playerSeasonPicker == this) activity.playerSeasonPicker = null;
        if (activity.playback != null) activity.playback.removeView(root);
        if (!focus) return;
        activity.showControls();
        // The saved view may have been removed or hidden while the drawer was open, so focus
        // returns only when it is still attached and shown.
        if (returnFocus != null && returnFocus.isAttachedToWindow() && returnFocus.isShown())
            returnFocus.requestFocusFromTouch();
        activity.scheduleHide();
    }

    // A page stops caring once the user navigates away; the overlay once it is dismissed.
    private boolean active() {
        // Player mode skips the generation test, so the drawer lives until dismissed or the
        // activity is released.
        return open && !activity.released && (player || token == activity.generation);
    }

    private void load(boolean refreshing) {
        // No reload while a switch is running, because the list would be cleared underneath it.
        if (switching != null) return;
        if (lookup != null) lookup.cancel(true);
        token = activity.generation;
        status.setText("正在查找其他季…");
        list.removeAllViews();
        String id = series.optString("id");
        lookup = activity.io.submit(() -> {
            PublicSeasons.Result result;
            try {
                // this::active lets the catalog stop work early once the page or drawer no longer
                // cares.
                result = activity.catalog.seasons(id, refreshing, this::active);
            } catch (Exception failure) {
                // Any failure, including an interrupt from cancel, gives one retry message, and
                // only if still active.
                activity.ui.post(() -> { if (active()) status.setText("暂时无法读取其他季，请重新查找"); });
                return;
            }
            activity.ui.post(() -> { if (active()) render(result); });
        });
    }

    private void render(PublicSeasons.Result result) {
        // Copies others, so adding the current season does not change the result's own list.
        List<PublicSeasons.Season> seasons = new ArrayList<>(result.others);
        seasons.add(result.current);
        // The same order as the lookup: by number, then id.
        Collections.sort(seasons, (left, right) -> left.number != right.number
                ? Integer.compare(left.number, right.number) : left.id.compareTo(right.id));
        Button first = null;
        for (PublicSeasons.Season season : seasons) {
            boolean current = season == result.current;
            // Season 2 titled "X" with 30 episodes and not available reads "第 2 季 · X · 30 集 ·
            // 暂不可播"; a number of 0 or below drops the season prefix.
            Button button = activity.button((season.number > 0 ? "第 " + season.number + " 季 · " : "")
                    + season.title + " · " + season.count + " 集"
                    + (current ? " · 当前" : season.available ? "" : " · 暂不可播"),
                    () -> choose(season, current), player);
            button.setTextSize(16);
            if (current) button.setTextColor(MainActivity.PINK);
            LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(-1, activity.dp(52));
            cell.setMargins(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4));
            list.addView(button, cell);
            // Focus goes to the first season other than the current one; if only the current
            // season exists, focus stays on refresh.
            if (first == null && !current) first = button;
        }
        // An empty others list wins over partial; two others plus the current one reads "共 3 季".
        status.setText(result.others.isEmpty() ? "没有找到其他季"
                : result.partial ? "可能还有未列出的季，可重新查找" : "共 " + seasons.size() + " 季");
        if (first != null) {
            if (!player) activity.pageUi(root).content = first;
            first.requestFocusFromTouch();
        }
    }

    private void choose(PublicSeasons.Season season, boolean current) {
        if (!player) {
            // In page mode every season, current or unavailable, just opens its details.
            activity.detail(season.item(mode));
            return;
        }
        if (switching != null) return;
        // Re-picking the playing season closes the drawer without resuming anything, since nothing
        // was paused.
        if (current) { dismiss(false, true); return; }
        if (!season.available) { status.setText("该季暂不可播放"); return; }
        status.setText("正在切换到" + (season.number > 0 ? "第 " + season.number + " 季" : season.title) + "…");
        switching = new PlayerSeriesSwitch(activity, activity.current);
        switching.start(season, mode, (next, episodes, source) -> {
            switching = null;
            // switching is already null, so dismiss cancels nothing; focus is not restored because
            // switchPlayerSeries takes over next.
            dismiss(false, false);
            activity.switchPlayerSeries(next, episodes, source);
        }, () -> {
            switching = null;
            // Clearing switching lets the user retry or pick another season; the text changes only
            // while the drawer is open.
            if (open) status.setText("切换失败，请重试或选择其他季");
        });
    }
}
