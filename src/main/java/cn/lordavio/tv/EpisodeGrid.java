/*
 * Builds a paged grid of episode buttons for one series that is navigated with the D-pad. It shows
 * twenty episodes per group in rows of five, with a pager row above the grid and a filter row
 * below it. Each render re-reads the series' history record to get the finished-episode bitset
 * from EpisodeWatch and the resume positions from EpisodeProgress. It then rebuilds every child of
 * holder and rewires focus among the pager, grid, filters and season header. The group, filter,
 * watched, positions, marked and preferred fields are rewritten by render and read by the
 * listeners it installs, so each listener acts on the latest render's state. Clicking an episode
 * either switches the playing episode in overlay mode or starts playback.
 */
package cn.lordavio.tv;

import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.BitSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class EpisodeGrid {
	/**
	 * Example: episode 45 falls in group (45 - 1) / 20 = 2, which shows episodes 41–60, and its
	 * cells are laid out five to a row.
	 */
	private static final int GROUP_SIZE = 20, COLUMNS = 5;
	/**
	 * Filters test the watched bitset, and the title is used as the button label.
	 */
	private enum Filter {
		ALL("全部"), UNFINISHED("未看完"), FINISHED("已看完");
		final String title;
		Filter(String title) { this.title = title; }
	}

	/**
	 * Callers attach this view; holder is its only child, and render replaces holder's contents on
	 * every call.
	 */
	final ScrollView view;
	private final MainActivity activity;
	private final JSONObject series;
	private final JSONArray episodes;
	private final int selected;
	/**
	 * In overlay mode the marked episode is activity.episode and a click switches episodes instead
	 * of starting playback; otherwise selected is the marked episode.
	 */
	private final boolean overlay;
	private final Button seasonHeader;
	private final LinearLayout holder;
	/**
	 * Zero-based page index, changed by the pager, the locator and filter changes.
	 */
	private int group;
	/**
	 * Last episode button that gained focus; used as the focus target when a re-render has no
	 * better one.
	 */
	private int preferred;
	private int marked;
	private View entry;
	private Button locatorButton;
	/**
	 * True while the NumericLocator dialog is open, so refresh doesn't rebuild the grid underneath
	 * it.
	 */
	private boolean locating;
	private Filter filter = Filter.ALL;
	/**
	 * Snapshots from the last render that refresh compares against fresh history.
	 */
	private BitSet watched = new BitSet();
	private JSONObject positions = new JSONObject();

	EpisodeGrid(MainActivity activity, JSONObject series, JSONArray episodes,
			int selected, boolean overlay, Button seasonHeader) {
		this.activity = activity;
		this.series = series;
		this.episodes = episodes;
		this.selected = selected;
		this.overlay = overlay;
		this.seasonHeader = seasonHeader;
		// Example: selected 45 gives group 2; selected 0 gives group 0, because -1 / 20 truncates
		// to 0.
		group = (selected - 1) / GROUP_SIZE;
		holder = activity.column();
		view = new ScrollView(activity);
		view.setFocusable(false);
		view.addView(holder);
	}

	void show() {
		render(selected, false);
	}

	// Rebuilds only when watched state, the marked episode or visible progress changed.
	void refresh(View focused) {
		// A hidden grid is skipped; the locator's dismiss callback calls refresh again once it
		// closes.
		if (locating || !view.isShown()) return;
		JSONObject history = readHistory();
		if (EpisodeWatch.read(history).equals(watched) && marked == current()
				&& sameVisibleProgress(EpisodeProgress.read(history))) return;
		// The tag is read before render discards the views: an Integer tag marks an episode button
		// and a Filter tag marks a filter button.
		Object focusedTag = focused == null ? null : focused.getTag();
		boolean preservePage = focused != null && activity.inside(focused, holder);
		boolean preserveLocator = focused != null && focused == locatorButton;
		render(focusedTag instanceof Integer ? (Integer) focusedTag : preferred,
				focusedTag instanceof Filter);
		if (preserveLocator && locatorButton != null) {
			entry = locatorButton;
			entry.requestFocusFromTouch();
		}
		// A refresh of a non-overlay page with focus inside the grid hands the new entry to the
		// screen. Focus that was outside the grid goes back to the same view, if it is still
		// shown.
		if (!overlay && activity.screen != null && preservePage) activity.screen.focus = entry;
		else if (!preservePage && focused != null && focused.isShown()) focused.requestFocusFromTouch();
	}

	private JSONObject readHistory() {
		// optJSONObject yields null when the series has no record; both readers treat null as
		// empty history.
		return activity.bucket("history").optJSONObject(series.optString("id"));
	}

	private boolean sameVisibleProgress(JSONObject freshPositions) {
		// Only filtered episodes of the visible group are compared, in whole seconds, so 61_200
		// and 61_900 ms both count as 61 and don't trigger a rebuild.
		for (int episode = group * GROUP_SIZE + 1;
				episode <= Math.min(group * GROUP_SIZE + GROUP_SIZE, episodes.length());
				episode++) {
			if (accepts(episode) && EpisodeProgress.position(positions, episode) / 1000
					!= EpisodeProgress.position(freshPositions, episode) / 1000) return false;
		}
		return true;
	}

	private int current() {
		return overlay ? activity.episode : selected;
	}

	private boolean accepts(int episode) {
		// Under a non-ALL filter, the episode's bit must equal whether the filter is FINISHED.
		// Example: with UNFINISHED, episode 3 whose bit 2 is clear gives false == false, so it is
		// accepted.
		return filter == Filter.ALL || watched.get(episode - 1) == (filter == Filter.FINISHED);
	}

	/**
	 * Returns the first group past from, moving in direction, that has an accepted episode, or -1
	 * if none does. With 45 episodes, lastGroup is 44 / 20 = 2.
	 */
	private int adjacentGroup(int from, int direction) {
		int lastGroup = (episodes.length() - 1) / GROUP_SIZE;
		for (int candidate = from + direction; candidate >= 0 && candidate <= lastGroup; candidate += direction) {
			for (int episode = candidate * GROUP_SIZE + 1;
					episode <= Math.min(candidate * GROUP_SIZE + GROUP_SIZE, episodes.length()); episode++) {
				if (accepts(episode)) return candidate;
			}
		}
		return -1;
	}

	private void moveTo(int target, int focusEpisode) {
		if (target < 0) return;
		group = target;
		render(focusEpisode, false);
	}

	private void locate(int episode) {
		// The bitset is refreshed first so the filter test below sees the current history.
		watched = EpisodeWatch.read(readHistory());
		// Show all episodes when the requested one is filtered out.
		if (!accepts(episode)) filter = Filter.ALL;
		moveTo((episode - 1) / GROUP_SIZE, episode);
	}

	private void chooseFilter(Filter target) {
		filter = target;
		JSONObject history = readHistory();
		watched = EpisodeWatch.read(history);
		// The search starts next to group and moves back through it, so the current group is
		// tested first, then the later groups, then the earlier ones. If no group matches, group
		// is unchanged and the empty message is shown.
		int targetGroup = adjacentGroup(group - 1, 1);
		if (targetGroup < 0) targetGroup = adjacentGroup(group + 1, -1);
		if (targetGroup >= 0) group = targetGroup;
		render(preferred, true);
	}

	private void render(int focusEpisode, boolean focusFilter) {
		holder.removeAllViews();
		int count = episodes.length();
		if (count == 0) {
			holder.addView(activity.text("暂无可播放剧集", 18, activity.muted()));
			return;
		}
		JSONObject history = readHistory();
		watched = EpisodeWatch.read(history);
		positions = EpisodeProgress.read(history);
		marked = current();
		// Example: group 2 with 45 episodes gives start 41 and end min(60, 45) = 45.
		int start = group * GROUP_SIZE + 1;
		int end = Math.min(start + GROUP_SIZE - 1, count);
		String scope = start + "—" + end + " / " + count;
		LinearLayout pager = activity.row();
		Button previous = pagerButton("上一组", adjacentGroup(group, -1));
		Button next = pagerButton("下一组", adjacentGroup(group, 1));
		activity.addButton(pager, previous);
		Button locator;
		if (count > GROUP_SIZE) {
			locator = activity.button("定位集数\n" + scope,
					() -> {}, overlay);
			locator.setTextSize(14);
			locator.setPadding(activity.dp(3), 0, activity.dp(3), 0);
			locator.setContentDescription("定位集数，当前 " + scope);
			locator.setOnClickListener(selectedButton -> {
				// The dismiss callback clears the flag and then refreshes, picking up any history
				// changes made while the dialog was open.
				locating = true;
				NumericLocator.episodes(activity, count, overlay, this::current, selectedButton,
						this::locate, () -> {
							locating = false;
							refresh(activity.getCurrentFocus());
						}).show();
			});
			LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0, activity.dp(52), 1);
			weight.setMargins(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4));
			pager.addView(locator, weight);
		} else {
			locator = null;
			TextView groupLabel = activity.text(scope, 15, overlay ? Color.WHITE : activity.ink());
			groupLabel.setGravity(Gravity.CENTER);
			pager.addView(groupLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		locatorButton = locator;
		activity.addButton(pager, next);
		holder.addView(pager);

		ArrayList<View> controls = new ArrayList<>();
		View focus = null;
		// The pager passes 0, so focus falls back to the marked episode.
		int target = focusEpisode > 0 ? focusEpisode : marked;
		LinearLayout row = null;
		for (int episode = start; episode <= end; episode++) {
			if (!accepts(episode)) continue;
			// Rows break on the count of accepted buttons, not on episode numbers, so filtered-out
			// episodes leave no gaps.
			if (controls.size() % COLUMNS == 0) {
				row = activity.row();
				holder.addView(row);
			}
			Button button = episodeButton(episode);
			addCell(row, button, 52);
			controls.add(button);
			if (episode == target) focus = button;
		}
		// Example: 7 buttons leave a remainder of 2, so three spacers are added; a remainder of 0
		// adds none.
		int remainder = controls.size() % COLUMNS;
		if (row != null) {
			// Pad the last row so its cells keep the grid's width.
			for (int spacer = remainder; spacer > 0 && spacer < COLUMNS; spacer++)
				addCell(row, new View(activity), 52);
		}
		if (controls.isEmpty()) {
			holder.addView(activity.text(filter == Filter.FINISHED ? "暂无已看完的剧集"
					: "本组没有未看完的剧集", 16, overlay ? 0xFFBABEC5 : activity.muted()));
		}
		MainActivity.PageUi pageUi = activity.currentUi();
		View firstHeader = overlay ? seasonHeader : pageUi == null ? null : pageUi.top;
		// Up from the grid's top row goes to the first enabled pager button, then to the locator,
		// then to the header.
		View pagerFocus = previous.isEnabled() ? previous : next.isEnabled()
				? next : locator != null ? locator : firstHeader;
		View seasonTop = focus != null ? focus
				: controls.isEmpty() ? null : controls.get(0);
		// Up from the filters goes to the first cell of the last grid row, for example (7 - 1) / 5
		// * 5 = 5, or to the pager when the grid is empty.
		View filterSource = seasonTop == null ? pagerFocus
				: controls.get((controls.size() - 1) / COLUMNS * COLUMNS);
		Button selectedFilter = addFilters(filterSource);
		// Down from the pager or the header lands on the target episode, else on the first cell,
		// else on the active filter.
		View seasonBottom = seasonTop != null ? seasonTop : selectedFilter;
		activity.wireGrid(controls, COLUMNS, pagerFocus, selectedFilter);
		wirePager(previous, locator, next, seasonBottom);
		if (seasonHeader != null) seasonHeader.setOnKeyListener((header, keyCode, event) -> {
			if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_DPAD_DOWN)
				return false;
			seasonBottom.requestFocusFromTouch();
			return true;
		});
		entry = focusFilter ? selectedFilter : seasonBottom;
		if (pageUi != null) pageUi.content = seasonBottom;
		entry.requestFocusFromTouch();
	}

	private Button pagerButton(String label, int target) {
		Button button = activity.button(label, () -> moveTo(target, 0), overlay);
		button.setTextSize(14);
		button.setPadding(activity.dp(8), 0, activity.dp(8), 0);
		button.setMinWidth(0);
		// A target of -1 means no neighbouring group has accepted episodes, so the button is
		// disabled and dimmed.
		button.setEnabled(target >= 0);
		button.setAlpha(button.isEnabled() ? 1 : 0.35f);
		return button;
	}

	private Button episodeButton(int episode) {
		boolean played = watched.get(episode - 1);
		boolean current = episode == marked;
		int position = EpisodeProgress.position(positions, episode);
		// EpisodeProgress.position returns 0 for missing or out-of-range values, so no resume line
		// is shown for them.
		String progress = position > 0 ? "续播 " + MainActivity.time(position) : "";
		String label = episode + (current ? " ▸" : "") + (played ? " ✓" : "");
		Button button = activity.button(progress.isEmpty() ? label : label + "\n" + progress,
				() -> {
					if (overlay) {
						activity.closeEpisodeOverlay();
						activity.selectEpisode(episode);
					} else activity.startSelectedEpisode(series, episodes, episode);
				}, overlay);
		// refresh uses this tag to know that focus was on an episode.
		button.setTag(Integer.valueOf(episode));
		button.setContentDescription("第 " + episode + " 集"
				+ (current ? (overlay ? "，正在播放" : "，上次观看") : "")
				+ (played ? "，已看完" : "") + (progress.isEmpty() ? "" : "，" + progress));
		button.setSelected(current);
		button.setTextColor(current ? MainActivity.PINK : overlay ? Color.WHITE : activity.ink());
		button.setTextSize(progress.isEmpty() ? 18 : 14);
		button.setMaxLines(2);
		button.setPadding(activity.dp(4), 0, activity.dp(4), 0);
		// The listener set by activity.button runs first, so its behaviour is kept while preferred
		// is tracked.
		View.OnFocusChangeListener original = button.getOnFocusChangeListener();
		button.setOnFocusChangeListener((changed, focused) -> {
			original.onFocusChange(changed, focused);
			if (focused) preferred = episode;
		});
		return button;
	}

	private Button addFilters(View sourceFocus) {
		LinearLayout row = activity.row();
		Button active = null;
		for (Filter item : Filter.values()) {
			Button button = activity.button(item.title, () -> chooseFilter(item), overlay);
			button.setTag(item);
			button.setTextSize(15);
			button.setSelected(item == filter);
			if (item == filter) {
				button.setTextColor(MainActivity.PINK);
				active = button;
			}
			// Up from any filter goes back to the grid or pager cell chosen by render.
			button.setOnKeyListener((selectedButton, keyCode, event) -> {
				if (sourceFocus == null || event.getAction() != KeyEvent.ACTION_DOWN
						|| keyCode != KeyEvent.KEYCODE_DPAD_UP) return false;
				sourceFocus.requestFocusFromTouch();
				return true;
			});
			addCell(row, button, 42);
		}
		holder.addView(row);
		// This is never null, since every Filter value gets a button and filter always holds one
		// of them.
		return active;
	}

	// D-pad moves among the pager buttons; down enters the grid, up returns to the header.
	private void wirePager(Button previous, Button locator, Button next, View seasonFocus) {
		for (Button button : new Button[]{previous, locator, next}) {
			if (button == null) continue;
			button.setOnKeyListener((selectedButton, keyCode, event) -> {
				if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
				View target = null;
				if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) target = seasonFocus;
				else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) target = seasonHeader;
				else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					// Left and right only step to a neighbour that exists and is enabled; a
					// missing target returns false and leaves the key to default handling.
					if (selectedButton == next) target = locator;
					else if (selectedButton == locator && previous.isEnabled()) target = previous;
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
					if (selectedButton == previous) target = locator;
					else if (selectedButton == locator && next.isEnabled()) target = next;
				} else return false;
				if (target == null) return false;
				target.requestFocusFromTouch();
				return true;
			});
		}
	}

	private void addCell(LinearLayout row, View child, int height) {
		// Zero width with weight 1 splits the row evenly, including the spacer cells.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
				activity.dp(height), 1);
		params.setMargins(activity.dp(3), activity.dp(4), activity.dp(3), activity.dp(4));
		row.addView(child, params);
	}
}
