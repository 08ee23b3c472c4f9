/*
 * Builds and runs a TV page that searches one saved bucket: history when the label is "历史",
 * favorites otherwise. show builds a search row with watch-state filter buttons, a scrolling card
 * column and a sync/manage row, wires D-pad focus between them, then calls render. Both render and
 * switchFilter go through matching, which records prefs snapshots, applies the text query and the
 * finished filter, and hands the result to renderResults for status text and cards. restoreLibrary
 * is registered as the screen's restore hook and re-renders only when those snapshots or the
 * episode-total revision changed. Sync runs on the io executor and posts its outcome back to the
 * ui handler.
 */
package cn.lordavio.tv;

import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** The shared search and management surface for saved history and favorites. */
final class SavedLibraryPage {
    private final MainActivity activity;
    private final String label;
    private final String key;
    /**
     * The normalized query from the last render call; switching the filter reuses it, so typing
     * alone does not change the list until search, clear or the IME search action runs.
     */
    private String appliedQuery = "";
    private LinearLayout page;
    private MainActivity.PageUi layout;
    private LinearLayout cards;
    private ScrollView scroll;
    private EditText input;
    private TextView status;
    private Button manage;
    private Button syncButton;
    private boolean syncing;
    /**
     * These snapshots and totalRevision are refreshed by each matching call; restoreLibrary
     * compares them with current state to skip needless re-renders.
     */
    private String historySnapshot = "";
    private String favoriteSnapshot = "";
    private int totalRevision;
    private WatchFilter filter = WatchFilter.ALL;
    private final ArrayList<Button> filterButtons = new ArrayList<>();
    /**
     * Ids of finished series within the current text matches, rebuilt by every matching call and
     * passed to renderCards.
     */
    private final HashSet<String> finished = new HashSet<>();
    /**
     * The list currently on screen, used to pick focus after render, to seed the selection page,
     * and to find the old position of a focused card on restore.
     */
    private JSONArray results = new JSONArray();

    SavedLibraryPage(MainActivity activity, String label) {
        this.activity = activity;
        this.label = label;
        // Any label other than exactly "历史" maps to the favorites bucket.
        key = label.equals("历史") ? "history" : "favorites";
    }

    void show(String query, boolean motion) {
        page = activity.shell(label);
        layout = activity.pageUi(page);
        LinearLayout content = activity.body(page);
        LinearLayout search = activity.row();
        input = new EditText(activity);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Caps the query at 80 characters.
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(80) });
        input.setHint("搜索本机" + label);
        input.setTextColor(activity.ink());
        input.setHintTextColor(activity.muted());
        input.setTextSize(18);
        input.setPadding(activity.dp(14), 0, activity.dp(14), 0);
        activity.focusStyle(input, false);
        input.setFocusableInTouchMode(true);
        if (query != null) input.setText(query);
        search.addView(input, new LinearLayout.LayoutParams(0, activity.dp(52), 1));
        Button searchButton = activity.button("搜索", this::render, false);
        Button clearButton = activity.button("清除", () -> { input.setText(""); render(); }, false);
        activity.addButton(search, searchButton);
        activity.addButton(search, clearButton);
        // Order is search, clear, then one button per filter in enum order; the left/right key
        // handlers below step through this list by index.
        ArrayList<View> searchButtons = new ArrayList<>();
        searchButtons.add(searchButton);
        searchButtons.add(clearButton);
        for (WatchFilter state : WatchFilter.values()) {
            Button button = activity.button(state.title, () -> switchFilter(state), false);
            button.setTextSize(15);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setPadding(activity.dp(10), 0, activity.dp(10), 0);
            button.setContentDescription("观看状态，" + state.title);
            activity.addButton(search, button);
            filterButtons.add(button);
            searchButtons.add(button);
        }
        updateFilterButtons();
        content.addView(search);
        status = activity.text("", 14, activity.muted());
        content.addView(status);
        scroll = new ScrollView(activity);
        scroll.setClipToPadding(false);
        scroll.setFocusable(false);
        cards = activity.column();
        scroll.addView(cards);
        // Zero height with weight 1 gives the scroll view whatever height is left between the
        // status line and the management row.
        content.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout management = activity.row();
        // The label is fixed at build time; the sync callback relabels the button after each run
        // from the login state at that moment.
        boolean loggedIn = activity.accountManager != null && activity.accountManager.isLoggedIn();
        syncButton = activity.button(loggedIn ? "同步手机记录" : "扫码同步账号", this::triggerSyncOrAccount, false);
        syncButton.setTextSize(13);
        syncButton.setMinHeight(activity.dp(32));
        syncButton.setPadding(activity.dp(12), 0, activity.dp(12), 0);
        management.addView(syncButton, new LinearLayout.LayoutParams(-2, activity.dp(34)));
        // A weighted empty view pushes the manage button to the far end of the row.
        management.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        manage = activity.button("多选整理", this::openManagement, false);
        manage.setTextSize(13);
        manage.setMinHeight(activity.dp(32));
        manage.setPadding(activity.dp(12), 0, activity.dp(12), 0);
        management.addView(manage, new LinearLayout.LayoutParams(-2, activity.dp(34)));
        content.addView(management);
        layout.top = input;

        input.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            render();
            return true;
        });
        input.setOnKeyListener((view, code, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            // Right moves to the search button only when the caret is at the end of the text, so
            // the arrow still moves the caret inside the query.
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT && input.getSelectionEnd() == input.length())
                return searchButton.requestFocusFromTouch();
            if (code == KeyEvent.KEYCODE_DPAD_DOWN) return layout.content.requestFocusFromTouch();
            return false;
        });
        for (int index = 0; index < searchButtons.size(); index++) {
            int position = index;
            searchButtons.get(index).setOnKeyListener((view, code, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (code == KeyEvent.KEYCODE_DPAD_DOWN) return layout.content.requestFocusFromTouch();
                if (code == KeyEvent.KEYCODE_DPAD_LEFT)
                    return (position == 0 ? input : searchButtons.get(position - 1)).requestFocusFromTouch();
                if (code == KeyEvent.KEYCODE_DPAD_RIGHT && position + 1 < searchButtons.size())
                    return searchButtons.get(position + 1).requestFocusFromTouch();
                return false;
            });
        }
        activity.show(page, label, null, motion);
        // Set after the page is shown so that returning to this screen runs restoreLibrary.
        activity.screen.onRestore = this::restoreLibrary;
        render();
    }

    private void render() {
        // The query is read and normalized only here, so the same text always produces the same
        // appliedQuery regardless of width or case.
        appliedQuery = normalize(input.getText().toString());
        scroll.scrollTo(0, 0);
        renderResults(matching(), 0);
        activity.hideKeyboard();
        // An empty result sends focus back to the input, otherwise to the content. The request is
        // posted to run after layout, and it is dropped if this page is no longer the current
        // screen or the view has left the window.
        View destination = results.length() == 0 ? input : layout.content;
        destination.post(() -> {
            if (activity.screen != null && activity.screen.view == page && destination.isAttachedToWindow())
                destination.requestFocusFromTouch();
        });
    }

    private void switchFilter(WatchFilter value) {
        // Pressing the active filter again does nothing, so the scroll position is kept.
        if (filter == value) return;
        filter = value;
        updateFilterButtons();
        scroll.scrollTo(0, 0);
        renderResults(matching(), 0);
        activity.hideKeyboard();
    }

    private void updateFilterButtons() {
        for (int index = 0; index < filterButtons.size(); index++)
            activity.selectedStyle(filterButtons.get(index), index == filter.ordinal());
    }

    private JSONArray matching() {
        historySnapshot = activity.prefs.getString("history", "{}");
        favoriteSnapshot = activity.prefs.getString("favorites", "{}");
        totalRevision = activity.episodeTotalsRevision;
        JSONObject history = activity.bucket("history");
        JSONObject favorites = activity.bucket("favorites");
        JSONArray matches = matches(key.equals("history") ? history : favorites, appliedQuery);
        JSONArray filtered = new JSONArray();
        finished.clear();
        for (int index = 0; index < matches.length(); index++) {
            JSONObject entry = matches.optJSONObject(index);
            String id = entry.optString("id");
            // Finished state is judged from both buckets for the same id, whichever bucket this
            // page lists.
            boolean isFinished = activity.seriesFinished(history.optJSONObject(id), favorites.optJSONObject(id));
            if (isFinished) finished.add(id);
            if (filter == WatchFilter.ALL) {
                filtered.put(entry);
                continue;
            }
            // For example, under UNFINISHED wanted is false, so only entries whose isFinished is
            // false are kept.
            boolean wanted = filter == WatchFilter.FINISHED;
            if (isFinished == wanted) filtered.put(entry);
        }
        return filtered;
    }

    private void renderResults(JSONArray filtered, int selected) {
        results = filtered;
        String emptyText = "暂无" + label;
        // A filter message wins over a query message: the FINISHED filter with any query and no
        // hits shows "没有匹配的已看完剧集".
        if (filter != WatchFilter.ALL) emptyText = "没有匹配的" + filter.title + "剧集";
        else if (!appliedQuery.isEmpty()) emptyText = "没有匹配的" + label;
        // With no query, the ALL filter and some results, the status is empty and hidden by the
        // next line.
        status.setText(filtered.length() == 0 ? emptyText
                : (appliedQuery.isEmpty() && filter == WatchFilter.ALL ? "" : "找到 " + filtered.length() + " 部"));
        status.setVisibility(status.length() == 0 ? View.GONE : View.VISIBLE);
        manage.setEnabled(filtered.length() > 0);
        // A disabled manage button is dimmed to 45% opacity.
        manage.setAlpha(manage.isEnabled() ? 1f : 0.45f);
        // The empty list passes the input instead of the manage button as the view to pair with
        // the cards.
        activity.renderCards(cards, filtered, filtered.length() == 0 ? input : manage, selected, finished);
    }

    /** Searches local text and orders stronger title matches before recency. */
    static JSONArray matches(JSONObject items, String query) {
        ArrayList<JSONObject> output = new ArrayList<>();
        // An empty query gives no words, so every object entry passes containsWords; words are
        // split on whitespace and each must appear.
        String[] words = query.isEmpty() ? new String[0] : query.split("\\s+");
        for (Iterator<String> it = items.keys(); it.hasNext(); ) {
            // Non-object values in the bucket are skipped.
            JSONObject item = items.optJSONObject(it.next());
            if (item != null && containsWords(item.optString("title"), item.optString("alternate_title"), item.optString("id"), words)) output.add(item);
        }
        // With a query, rank 0 (exact title), 1 (prefix) or 2 (other) sorts first; ties and the
        // empty query fall back to newest updated first, and a missing updated reads as 0. For
        // query "abc", titles "abc", "abcd" and "xabc" rank 0, 1 and 2.
        Collections.sort(output, (left, right) -> {
            if (!query.isEmpty()) {
                int leftRank = rank(left, query);
                int rightRank = rank(right, query);
                if (leftRank != rightRank) return Integer.compare(leftRank, rightRank);
            }
            return Long.compare(right.optLong("updated"), left.optLong("updated"));
        });
        JSONArray result = new JSONArray();
        for (JSONObject item : output) result.put(item);
        return result;
    }

    private void triggerSyncOrAccount() {
        if (activity.accountManager == null || !activity.accountManager.isLoggedIn()) {
            activity.openAccountPage();
            return;
        }
        // A second press while a sync is running is ignored.
        if (syncing) return;
        syncing = true;
        syncButton.setText("正在同步…");
        // The generation is captured so that a result arriving after the activity moved on can be
        // recognised as stale.
        final int generation = activity.generation;
        activity.io.execute(() -> {
            String msg = null;
            try {
                activity.accountManager.syncLibrary(activity.prefs);
            } catch (Exception e) {
                // Exceptions without a message fall back to a generic retry text.
                msg = e.getMessage() != null ? e.getMessage() : "同步失败，请稍后重试";
            }
            final String errorMsg = msg;
            activity.ui.post(() -> {
                // Cleared before the staleness check, with the button's label, so neither the flag
                // nor "正在同步…" can stay stuck on a page that is returned to later.
                syncing = false;
                syncButton.setText(activity.accountManager.isLoggedIn() ? "同步手机记录" : "扫码同步账号");
                // Status and cards are only touched if the activity is live, the generation is
                // unchanged and this page is still on screen.
                if (activity.released || generation != activity.generation || activity.screen == null || activity.screen.view != page) return;
                if (errorMsg != null) {
                    status.setText(errorMsg);
                    status.setVisibility(View.VISIBLE);
                    return;
                }
                // Re-running matching also refreshes the snapshots, so a later restore does not
                // render again for the synced data.
                renderResults(matching(), 0);
                status.setText("已同步手机端收藏与历史");
                status.setVisibility(View.VISIBLE);
            });
        });
    }

    private void openManagement() {
        // When the selection page closes, focus returns to the card that was focused, but only if
        // this screen is again on top of the back stack and that view is still inside the card
        // column.
        MainActivity.Screen parent = activity.screen;
        View returnTarget = layout.content;
        new SavedLibrarySelection(activity, key, results, layout.cardOffset, () -> {
            if (activity.back.peek() == parent && activity.inside(returnTarget, cards)) parent.focus = returnTarget;
            activity.restore();
        }).show();
    }

    private void restoreLibrary() {
        // Nothing changed in either bucket or the episode totals, so cards and focus are left as
        // they were.
        if (totalRevision == activity.episodeTotalsRevision
                && historySnapshot.equals(activity.prefs.getString("history", "{}"))
                && favoriteSnapshot.equals(activity.prefs.getString("favorites", "{}"))) return;
        View exitFocus = activity.screen.focus;
        // Card views carry their series id as a String tag, which identifies the card that had
        // focus on exit.
        boolean cardExited = exitFocus != null && activity.inside(exitFocus, cards) && exitFocus.getTag() instanceof String;
        String cardId = cardExited ? (String) exitFocus.getTag() : "";
        // Without a focused card, the page's card offset is used as the old position.
        int previousIndex = cardExited ? indexOf(results, cardId) : layout.cardOffset;
        JSONArray current = matching();
        int index = indexOf(current, cardId);
        // A card that disappeared falls back to its old position clamped to the new list: old
        // index 5 with 3 results gives 2, and an empty list gives 0.
        if (index < 0) index = Math.max(0, Math.min(previousIndex, current.length() - 1));
        // The selection passed on is the start of the 20-entry block that holds the index, so 47
        // gives 40.
        renderResults(current, index / 20 * 20);
        // Focus is reassigned only when a card was focused or the old focus view is gone; a
        // focused search control keeps its focus.
        if (cardExited || exitFocus == null || !exitFocus.isAttachedToWindow()) {
            JSONObject focused = current.optJSONObject(index);
            // An empty list targets the input; otherwise the card with the entry's id, or the
            // content view when no such card is found.
            View navigationTarget = focused == null ? input : cards.findViewWithTag(focused.optString("id"));
            if (navigationTarget == null) navigationTarget = layout.content;
            if (focused != null) layout.content = navigationTarget;
            activity.screen.focus = navigationTarget;
        }
    }

    static int indexOf(JSONArray items, String id) {
        // restoreLibrary passes "" when no card was focused, so the lookup fails and the clamped
        // old position is used.
        if (id.isEmpty()) return -1;
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item != null && id.equals(item.optString("id"))) return index;
        }
        return -1;
    }

    static String normalize(String text) {
        // NFKC folds compatibility forms such as full-width "ＡＢＣ" into "ABC" before lowercasing,
        // so callers should pass queries normalized the same way.
        return Normalizer.normalize(text, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT).trim();
    }

    static boolean containsWords(String title, String alternate, String id, String[] words) {
        if (words.length == 0) return true;
        // Title, alternate title and id are searched together; each word may match in any of them
        // and in any order.
        String haystack = normalize(title + " " + alternate + " " + id);
        for (String word : words) if (!haystack.contains(word)) return false;
        return true;
    }

    /** The better of the title and alternate-title ranks; lower ranks sort first. */
    private static int rank(JSONObject item, String query) {
        // An exact match in either title gives rank 0.
        return Math.min(titleRank(item.optString("title"), query), titleRank(item.optString("alternate_title"), query));
    }

    static int titleRank(String title, String query) {
        String value = normalize(title);
        // The query is compared as given, so it must already be normalized for the exact and
        // prefix checks to match.
        if (value.equals(query)) return 0;
        return value.startsWith(query) ? 1 : 2;
    }

    /** Watch-state filter for the saved series. */
    private enum WatchFilter {
        /**
         * Declaration order sets the ordinal used to highlight the filter buttons.
         */
        ALL("全部"), UNFINISHED("未看完"), FINISHED("已看完");

        final String title;

        WatchFilter(String title) {
            this.title = title;
        }
    }
}
