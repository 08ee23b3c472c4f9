/*
 * Shows search results for one query in two tabs: matches from the saved history and favorites
 * kept in preferences, and results from the online catalog. The constructor takes a snapshot of
 * the saved records and computes the local matches, and it selects the local tab only when there
 * is at least one match. show builds the views and the D-pad routing, then either renders the page
 * or starts an online load. Online loads run on activity.io and post back to activity.ui, and
 * their results are dropped when activity.generation has moved on or the page is no longer on
 * screen. Long-pressing a local card or pressing the play button fetches that series' episodes and
 * resumes or restarts it.
 */
package cn.lordavio.tv;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SearchResultsPage {
    private final MainActivity activity;
    private final String query;
    private final String mode;

    /**
     * Parsed buckets, re-read only when the raw preference strings or the episode-totals revision
     * differ from the snapshots below.
     */
    private JSONObject history;
    private JSONObject favorites;
    private String historySnapshot;
    private String favoriteSnapshot;
    private int totalRevision;
    private JSONArray localResults;
    private Catalog.Result onlineResults;
    private boolean onlineFailed;
    /**
     * Holds activity.generation while an online load for that generation is in flight, and -1 once
     * its result has been applied on the UI thread.
     */
    private int loadTicket = -1;
    /**
     * opening blocks a second play request while one is fetching; playRequest is bumped by
     * cancelOpening and by each new request, so a response carrying an older number is ignored.
     */
    private boolean opening;
    private int playRequest;

    private LinearLayout page;
    private MainActivity.PageUi layout;
    private Button localTab;
    private Button onlineTab;
    private Button reload;
    private Button play;
    private LinearLayout cards;
    private TextView status;
    private ScrollView scroll;

    private boolean localSelected;
    /**
     * Card the play button acts on, set by updatePlayAction as focus moves over local cards.
     */
    private JSONObject playTarget;

    SearchResultsPage(MainActivity activity, String query) {
        this.activity = activity;
        this.query = query;
        mode = activity.catalogMode;
        refreshLocalRecords();
        // With no local matches the local tab starts disabled and the online tab is shown first.
        localSelected = localResults.length() > 0;
    }

    void show(boolean animate, boolean refreshOnline) {
        page = activity.shell("搜索结果");
        layout = activity.pageUi(page);
        layout.heading.setText("搜索 · " + query);
        layout.search.setVisibility(View.GONE);

        LinearLayout tabs = activity.row();
        localTab = activity.button("本机片单 · " + localResults.length(), () -> select(true), false);
        onlineTab = activity.button("在线结果", () -> select(false), false);
        localTab.setEnabled(localSelected);
        localTab.setAlpha(localSelected ? 1f : .45f);
        activity.addButton(tabs, localTab);
        activity.addButton(tabs, onlineTab);
        Button edit = activity.button("修改搜索词", () -> activity.editSearch(query), false);
        activity.addButton(tabs, edit);
        play = activity.button("", () -> playSaved(playTarget), false);
        play.setVisibility(View.GONE);
        // A weight-1 spacer pushes the play button to the far end of the row.
        tabs.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        activity.addButton(tabs, play);
        layout.body.addView(tabs);

        localTab.setOnKeyListener(this::tabKey);
        onlineTab.setOnKeyListener(this::tabKey);
        // Left always goes to the online tab, right reaches play only while it is visible, and
        // down enters the result list.
        edit.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                onlineTab.requestFocusFromTouch();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && play.getVisibility() == View.VISIBLE) {
                play.requestFocusFromTouch();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                layout.content.requestFocusFromTouch();
                return true;
            }
            return false;
        });
        play.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) edit.requestFocusFromTouch();
            else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) layout.content.requestFocusFromTouch();
            else return false;
            return true;
        });

        status = activity.text("", 14, activity.muted());
        layout.body.addView(status);
        scroll = new ScrollView(activity);
        // The scroll view itself takes no focus, so D-pad focus lands on the cards it holds.
        scroll.setFocusable(false);
        scroll.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        cards = activity.column();
        scroll.addView(cards);
        layout.body.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bottom = activity.row();
        bottom.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        reload = activity.button("重新加载", this::reloadOnline, false);
        bottom.addView(reload, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, activity.dp(42f)));
        layout.body.addView(bottom);
        reload.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_DPAD_UP) return false;
            (layout.content == reload ? onlineTab : layout.content).requestFocusFromTouch();
            return true;
        });

        activity.show(page, "搜索结果", null, animate);
        // restoreResults is registered as this screen's restore hook after activity.show.
        activity.screen.onRestore = this::restoreResults;
        // The local tab renders at once; the online tab renders here only when loadOnline returns
        // false because setup is needed, since a started load renders itself.
        if (localSelected || !loadOnline(refreshOnline)) render(true);
    }

    /**
     * Left from the online tab goes to the local tab when it is enabled, and otherwise to
     * layout.activeRail; right moves from local to online. Down on the tab that is not yet
     * selected selects it, while down on the selected tab (layout.top) enters the content. Other
     * keys fall through to default handling.
     */
    private boolean tabKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            (view == onlineTab && localTab.isEnabled() ? localTab : layout.activeRail).requestFocusFromTouch();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && view == localTab) {
            onlineTab.requestFocusFromTouch();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (view != layout.top) select(view == localTab);
            else layout.content.requestFocusFromTouch();
        } else return false;
        return true;
    }

    /**
     * A real change of tab cancels any pending saved-play fetch and scrolls back to the top. The
     * page renders here only when no online load was started, because a started load renders on
     * its own. Reselecting the current tab just moves focus into the content.
     */
    private void select(boolean local) {
        if (local && !localTab.isEnabled()) return;
        boolean changed = local != localSelected;
        localSelected = local;
        if (changed) {
            cancelOpening();
            scroll.scrollTo(0, 0);
        }
        if (local || onlineResults != null || onlineFailed || !loadOnline(false)) {
            if (changed) render(true);
            else layout.content.requestFocusFromTouch();
        }
    }

    /**
     * Returns true when the local matches were recomputed. The snapshots start null, so the first
     * call always recomputes; later calls skip parsing and matching unless a raw string or
     * activity.episodeTotalsRevision has changed.
     */
    private boolean refreshLocalRecords() {
        String currentHistory = activity.prefs.getString("history", "{}");
        String currentFavorites = activity.prefs.getString("favorites", "{}");
        if (currentHistory.equals(historySnapshot) && currentFavorites.equals(favoriteSnapshot)
                && totalRevision == activity.episodeTotalsRevision) return false;
        historySnapshot = currentHistory;
        favoriteSnapshot = currentFavorites;
        totalRevision = activity.episodeTotalsRevision;
        history = activity.bucket("history");
        favorites = activity.bucket("favorites");
        localResults = localMatches(history, favorites, query);
        return true;
    }

    private void restoreResults() {
        // Any pending saved-play fetch is dropped, and a leftover status message is cleared when
        // the local tab still has cards.
        cancelOpening();
        if (localSelected && visibleItems().length() > 0) showStatus("");
        JSONArray oldItems = visibleItems();
        if (refreshLocalRecords()) {
            // Re-render around the previously focused card when the saved records changed.
            View oldFocus = activity.screen.focus;
            boolean keepCard = oldFocus != null && activity.inside(oldFocus, cards)
                    && oldFocus.getTag() instanceof String;
            String focusedId = keepCard ? (String) oldFocus.getTag() : "";
            int rawOffset = keepCard
                    ? SavedLibraryPage.indexOf(oldItems, focusedId) : layout.cardOffset;
            JSONArray newItems = visibleItems();
            // Example: focus was on card "abc" at index 25; if "abc" is now at 23, the page offset
            // becomes 20. If it was removed and the new list has 10 items, index clamps to 9 and
            // the offset is 0. An empty list gives index 0, no card, and focus on the selected
            // tab.
            int index = SavedLibraryPage.indexOf(newItems, focusedId);
            if (index < 0) index = Math.max(0, Math.min(rawOffset, newItems.length() - 1));
            int pageOffset = index / 20 * 20;
            render(false, pageOffset);

            // Focus is moved only when it was on a card or has become unusable; a tab or button
            // that is still attached and enabled keeps it.
            if (keepCard || oldFocus == null || !oldFocus.isAttachedToWindow() || !oldFocus.isEnabled()) {
                JSONObject focused = newItems.optJSONObject(index);
                View next = focused == null ? layout.top : cards.findViewWithTag(focused.optString("id"));
                if (next == null) next = layout.content;
                // layout.content is replaced only by a real card, so an empty list keeps the
                // previous content target.
                if (focused != null) layout.content = next;
                if (localSelected) updatePlayAction(focused);
                activity.screen.focus = next;
            }
        }
        // The online tab has neither results nor a failure, or its load was dropped when the page
        // was left (the ticket is still set), so call loadOnline again.
        if (!localSelected && (loadTicket != -1 || onlineResults == null && !onlineFailed)) loadOnline(false);
    }

    private boolean needsSetup() {
        // AI mode never needs search setup; the other modes ask the catalog.
        return !mode.equals("ai") && activity.catalog.requiresSearchSetup();
    }

    private void reloadOnline() {
        // With setup pending, an unforced load is passed as the callback to offerSearchSetup;
        // otherwise the reload forces a fresh fetch.
        if (needsSetup()) activity.offerSearchSetup(() -> loadOnline(false));
        else loadOnline(true);
    }

    /**
     * Returns false only when setup is needed, which tells callers to render for themselves. A
     * second call in the same generation starts no new fetch and only re-renders the online tab.
     */
    private boolean loadOnline(boolean force) {
        int generation = activity.generation;
        if (needsSetup()) return false;
        if (loadTicket == generation) {
            if (!localSelected) render(true);
            return true;
        }
        loadTicket = generation;
        onlineFailed = false;
        if (!localSelected) render(true);
        // api and generation are captured on the UI thread, so the background task uses the values
        // that were current at the call.
        Api api = activity.api;
        activity.io.execute(() -> {
            // The fetch is skipped if the activity was released or a newer generation began before
            // the task ran.
            if (generation != activity.generation || activity.released) return;
            Catalog.Result result = null;
            try {
                result = activity.catalogItems(query, mode, api, force);
            } catch (Exception ignored) {
            }
            // Any exception leaves result null, and that null is recorded as onlineFailed.
            final Catalog.Result finalResult = result;
            activity.ui.post(() -> {
                if (activity.released || generation != activity.generation
                        || activity.screen.view != page) return;
                loadTicket = -1;
                onlineFailed = finalResult == null;
                // On failure the earlier onlineResults are kept, but render reports the failure
                // because onlineFailed is checked before them.
                if (finalResult != null) onlineResults = finalResult;
                // render(false) redraws the page without moving the user's focus.
                if (!localSelected) render(false);
            });
        });
        return true;
    }

    private void render(boolean moveFocus) {
        render(moveFocus, 0);
    }

    private JSONArray visibleItems() {
        // The local list is returned as the same object, not a copy; before online results arrive,
        // an empty array is returned.
        return localSelected ? localResults
                : onlineResults == null ? new JSONArray() : onlineResults.items;
    }

    private void cancelOpening() {
        // Bumping playRequest makes isOpening false for any response that is still in flight.
        playRequest++;
        opening = false;
    }

    private void showStatus(String text) {
        status.setText(text);
        // GONE removes the empty status line from the layout, so it takes no space.
        status.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * The button shows only when the card's history record has an episode above 0 or the series
     * counts as finished. Example: episode 3 and not finished gives "续看第 3 集", a finished series
     * gives "从头再看" whatever its episode, and a null card or one without history hides the button.
     */
    private void updatePlayAction(JSONObject card) {
        playTarget = card;
        JSONObject record = card == null ? null : validRecord(history, card.optString("id"));
        boolean finished = record != null && activity.seriesFinished(record, card);
        int episode = record == null ? 0 : record.optInt("episode");
        if (!finished && episode <= 0) {
            play.setVisibility(View.GONE);
            return;
        }
        String action = finished ? "从头再看" : "续看第 " + episode + " 集";
        play.setText(action);
        play.setContentDescription(action + "，" + card.optString("title"));
        play.setVisibility(View.VISIBLE);
    }

    /**
     * Returns false when the card has nothing to resume, and true once the request is consumed,
     * including when a fetch is already running or the API is not ready.
     */
    private boolean playSaved(JSONObject card) {
        if (!localSelected || card == null) return false;
        if (opening) return true;
        String id = card.optString("id");
        // History is read again from the activity rather than from the cached bucket, so a record
        // removed since the last render is rejected.
        JSONObject record = validRecord(activity.bucket("history"), id);
        if (record == null || (record.optInt("episode") <= 0
                && !activity.seriesFinished(record, card))) return false;
        Api api = activity.api;
        if (api == null || !api.ready()) {
            showStatus("请先在设置中连接播放服务");
            return true;
        }
        opening = true;
        int request = ++playRequest;
        int generation = activity.generation;
        MainActivity.Screen current = activity.screen;
        // The card view with this id is remembered so it can get focus back after playback is
        // launched.
        View returnFocus = cards.findViewWithTag(id);
        showStatus("正在读取剧集…");
        activity.io.execute(() -> {
            try {
                JSONObject detail = api.json("/episodes?id=" + Api.q(id));
                JSONObject series = detail.getJSONObject("series");
                JSONArray episodes = detail.getJSONArray("episodes");
                // The response must name the same series id and list at least one episode;
                // anything else goes to the catch path as a failure.
                if (!id.equals(series.optString("id")) || episodes.length() == 0)
                    throw new JSONException("Invalid series or episodes");
                // The series takes the card's metadata; the card's alternate title is used only
                // when the series has none, and count is set to the fetched episode total.
                Recommendations.copyMetadata(card, series);
                if (!series.has("alternate_title") && card.has("alternate_title"))
                    series.put("alternate_title", card.get("alternate_title"));
                series.put("count", episodes.length());
                activity.ui.post(() -> {
                    if (!isOpening(generation, request)) return;
                    opening = false;
                    showStatus("");
                    // If the card view has left the window, the page is no longer showing it and
                    // nothing is started.
                    if (returnFocus == null || !returnFocus.isAttachedToWindow()) return;
                    JSONObject latest = validRecord(activity.bucket("history"), id);
                    // The record may have been removed during the fetch; restoreResults then
                    // re-renders without it.
                    if (latest == null) {
                        restoreResults();
                        return;
                    }
                    // The fetched episode total is stored before seriesFinished decides between
                    // restarting and resuming.
                    activity.rememberEpisodeTotal(id, episodes.length());
                    if (activity.seriesFinished(latest, card))
                        activity.startPlayer(series, episodes, 1, 0L);
                    else activity.resumeSeries(series, episodes);
                    // The card becomes this screen's saved focus only when this screen is at the
                    // top of activity.back.
                    if (activity.back.peek() == current) current.focus = returnFocus;
                });
            } catch (Exception error) {
                activity.ui.post(() -> {
                    if (!isOpening(generation, request)) return;
                    opening = false;
                    showStatus("暂时无法读取剧集，请重试");
                });
            }
        });
        return true;
    }

    private boolean isOpening(int generation, int request) {
        // A response applies only while the activity is alive, the generation is unchanged and no
        // later request or cancel has bumped playRequest.
        return !activity.released && generation == activity.generation && request == playRequest;
    }

    private void render(boolean moveFocus, int offset) {
        layout.top = localSelected ? localTab : onlineTab;
        localTab.setText("本机片单 · " + localResults.length());
        localTab.setEnabled(localSelected || localResults.length() > 0);
        localTab.setAlpha(localTab.isEnabled() ? 1f : .45f);
        activity.selectedStyle(localTab, localSelected);
        activity.selectedStyle(onlineTab, !localSelected);
        reload.setVisibility(localSelected ? View.GONE : View.VISIBLE);
        // The local tab reports only an empty list. The online status is, in order: setup needed,
        // a load in flight for this generation, a failure, then the results' own note.
        String message = localSelected && localResults.length() == 0 ? "暂无本机片单结果" : "";
        if (!localSelected) {
            boolean setup = needsSetup();
            reload.setText(setup ? "启用在线搜索" : "重新加载");
            if (setup) message = "启用后可查找在线剧集";
            else if (loadTicket == activity.generation) message = "正在搜索…";
            else if (onlineFailed) message = "目录暂不可用，请稍后重新加载";
            else if (onlineResults != null) message = onlineResults.note(mode);
        }
        showStatus(message);

        JSONArray items = visibleItems();
        HashSet<String> finished = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String id = item.optString("id");
            JSONObject favorite = validRecord(favorites, id);
            // When the favorite stores a larger episode count than the item, the favorite is the
            // one checked for the finished state.
            if (favorite != null && favorite.optInt("count") > item.optInt("count"))
                item = favorite;
            JSONObject savedHistory = validRecord(history, id);
            if (activity.seriesFinished(savedHistory, item)) finished.add(id);
        }
        // The play target is the card at offset, the first card of the rendered page; the online
        // tab passes null, which hides the button.
        updatePlayAction(localSelected ? items.optJSONObject(offset) : null);
        activity.renderCards(cards, items, localSelected ? localTab : reload, offset,
                finished, localSelected ? new MainActivity.CardActions() {
                    @Override
                    public void focused(JSONObject item) {
                        updatePlayAction(item);
                    }

                    @Override
                    public boolean longPressed(JSONObject item) {
                        return playSaved(item);
                    }
                } : null);
        if (moveFocus) {
            View content = layout.content;
            // Focus is requested in a post, and the request is dropped if the page was left or
            // layout.content was replaced in the meantime.
            content.post(() -> {
                if (activity.screen == null || activity.screen.view != page
                        || content != layout.content || !content.isAttachedToWindow()) return;
                content.requestFocusFromTouch();
            });
        }
    }

    /**
     * History is scanned first and favorites second, and favorites that already have a valid
     * history record are skipped, so each id yields at most one card. Cards sort by rank ascending
     * and, on ties, by newer updated first: two rank-0 cards with updated 200 and 100 come out
     * with 200 first.
     */
    static JSONArray localMatches(JSONObject history, JSONObject favorites, String query) {
        String normalizedQuery = SavedLibraryPage.normalize(query);
        if (normalizedQuery.isEmpty()) return new JSONArray();
        String[] terms = normalizedQuery.split("\\s+");
        ArrayList<LocalMatch> found = new ArrayList<>();
        addRecords(found, history, history, favorites, normalizedQuery, terms, false);
        addRecords(found, favorites, history, favorites, normalizedQuery, terms, true);
        Collections.sort(found, (left, right) -> {
            int rank = Integer.compare(left.rank, right.rank);
            return rank == 0 ? Long.compare(right.card.optLong("updated"),
                    left.card.optLong("updated")) : rank;
        });
        JSONArray matches = new JSONArray();
        for (LocalMatch item : found) matches.put(item.card);
        return matches;
    }

    /**
     * Adds a ranked copy of each valid record that passes SavedLibraryPage.containsWords for its
     * title, the combined history title and aliases, its key and the query terms.
     */
    private static void addRecords(ArrayList<LocalMatch> found, JSONObject records,
            JSONObject history, JSONObject favorites, String normalizedQuery, String[] terms,
            boolean onlyFavorites) {
        Iterator<String> keys = records.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject stored = records.optJSONObject(key);
            // Blank keys and entries whose id differs from their key are skipped.
            if (stored == null || key.isEmpty() || !key.equals(stored.optString("id"))) continue;
            JSONObject savedHistory = validRecord(history, key);
            JSONObject favorite = validRecord(favorites, key);
            if (onlyFavorites && savedHistory != null) continue;
            String historyTitle = savedHistory == null ? "" : savedHistory.optString("title");
            String rawTitle = stored.optString("title");
            // A blank stored title falls back to the history title, and a record with no title at
            // all is skipped.
            String title = rawTitle.trim().isEmpty() ? historyTitle : rawTitle;
            String historyAlias = savedHistory == null ? "" : savedHistory.optString("alternate_title");
            String favoriteAlias = favorite == null
                    ? "" : favorite.optString("alternate_title");
            String search = historyTitle + " " + historyAlias + " " + favoriteAlias;
            if (title.trim().isEmpty() || !SavedLibraryPage.containsWords(
                    title, search, key, terms)) continue;
            try {
                // The card is a copy made through a string round trip, so the edits below never
                // change the stored bucket.
                JSONObject item = new JSONObject(stored.toString());
                item.put("title", title);
                if (item.optString("alternate_title").isEmpty() && !favoriteAlias.isEmpty())
                    item.put("alternate_title", favoriteAlias);
                if (favorite != null) {
                    // For records that are also favorites, count and updated take the larger of
                    // the two values.
                    item.put("count", Math.max(item.optInt("count"), favorite.optInt("count")));
                    item.put("updated", Math.max(item.optLong("updated"), favorite.optLong("updated")));
                }
                item.put("library_source", savedHistory == null ? "收藏"
                        : favorite == null ? "历史" : "历史 · 收藏");
                // Resume data is kept only for cards with history and a positive episode, so
                // favorites-only cards never offer a resume.
                if (savedHistory == null || item.optInt("episode") <= 0) {
                    item.remove("episode");
                    item.remove("position");
                }
                // The rank is the lowest titleRank among the title, the history title and both
                // aliases.
                int rank = SavedLibraryPage.titleRank(title, normalizedQuery);
                for (String candidate : new String[]{historyTitle, historyAlias, favoriteAlias})
                    rank = Math.min(rank, SavedLibraryPage.titleRank(candidate, normalizedQuery));
                found.add(new LocalMatch(item, rank));
            } catch (JSONException ignored) {
            }
        }
    }

    // Returns the stored record only when its id matches the key it is stored under.
    private static JSONObject validRecord(JSONObject bucket, String id) {
        // Also null when the id is absent or its value is not a JSON object.
        JSONObject stored = bucket.optJSONObject(id);
        return stored == null || !id.equals(stored.optString("id")) ? null : stored;
    }

    /**
     * Pairs a card with its rank; the pair is used only for sorting.
     */
    private static final class LocalMatch {
        final JSONObject card;
        final int rank;

        LocalMatch(JSONObject card, int rank) {
            this.card = card;
            this.rank = rank;
        }
    }
}
