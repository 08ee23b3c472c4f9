package cn.lordavio.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  AccountManager accountManager;
  Api api;
  Catalog catalog;
  JSONObject current;
  JSONArray episodes;
  AlertDialog feedLoadingDialog;
  Future<?> feedLoadingJob;
  ThreadPoolExecutor io;
  MemoryProfile memory;
  MediaPlayer player;
  Future<?> prefetchJob;
  SharedPreferences prefs;
  long recommendationSaveAt;
  Recommendations recommendations;
  Screen screen;
  boolean temporarySpeed;
  int recommendationTicket = -1;
  final Handler ui = new Handler(Looper.getMainLooper());
  ThreadPoolExecutor mediaIo = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
  String prefetchKey = "";
  final ArrayDeque<Screen> back = new ArrayDeque<>();
  volatile int generation = 0;
  String catalogMode = "short";
  String lastRecommendedSeriesId = "";
  boolean prepared = false;
  boolean released = false;
  boolean resuming = false;
  boolean buffering = false;
  boolean activityVisible = false;
  final DiscoveryQueue discoveryQueue = new DiscoveryQueue(this);
  int episode = 1;
  float speed = 1f;
  String failure = "";

  void manageSaved(String key, int page) {
    String title = key.equals("favorites") ? "管理收藏" : "管理观看历史";
    LinearLayout root = shell(title);
    ScrollView scroll = new ScrollView(this);
    scroll.setFocusable(false);
    LinearLayout list = column();
    scroll.addView(list);
    body(root).addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    JSONObject bucket = bucket(key);
    ArrayList<JSONObject> items = new ArrayList<>();
    for (Iterator<String> it = bucket.keys(); it.hasNext(); ) {
      JSONObject item = bucket.optJSONObject(it.next());
      if (item != null) items.add(item);
    }
    // Newest first by "updated"; an entry without that field counts as 0 and sorts last.
    Collections.sort(items, (a, b) -> Long.compare(b.optLong("updated"), a.optLong("updated")));
    ArrayList<View> views = new ArrayList<>();
    // Pages hold 20 rows, so page 20 shows entries 20 to 39; an offset past the end gives an empty
    // page and "暂无记录".
    int limit = Math.min(page + 20, items.size());
    for (JSONObject item : items.subList(Math.min(page, items.size()), limit)) {
      // The empty action is a placeholder; the click listener set below handles the press.
      Button row = button(item.optString("title") + "    ·    移除", () -> {}, false);
      row.setSingleLine();
      row.setEllipsize(TextUtils.TruncateAt.END);
      row.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(52));
      lp.setMargins(0, dp(4), 0, dp(4));
      list.addView(row, lp);
      views.add(row);
      row.setOnClickListener(v -> {
        AlertDialog dialog = dialog(false).setTitle("移除这条记录？").setMessage(item.optString("title")).setNegativeButton("取消", null).setPositiveButton("移除", (d, which) -> {
          JSONObject b = bucket(key);
          b.remove(item.optString("id"));
          prefs.edit().putString(key, b.toString()).apply();
          // The back stack is emptied before the list is rebuilt from the bucket just saved.
          back.clear();
          manageSaved(key);
        }).create();
        // Focus starts on Cancel, so a stray confirm press does not remove the entry.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocusFromTouch());
        dialog.show();
      });
    }
    Button previous = null;
    if (items.size() > 20) {
      LinearLayout nav = row();
      previous = button("上一页", () -> manageSaved(key, Math.max(0, page - 20)), false);
      addButton(nav, previous);
      addButton(nav, button("下一页", () -> {
                // A next offset past the last entry keeps the current page instead of showing an
                // empty one.
                final int next = page + 20;
                manageSaved(key, next < items.size() ? next : page);
            }, false));
      list.addView(nav);
    }
    if (views.isEmpty()) list.addView(text("暂无记录", 18, muted()));
    Button back = button("返回" + title.replace("管理", ""), () -> chooseSection(key.equals("favorites") ? "收藏" : "历史"), false);
    body(root).addView(back);
    pageUi(root).content = views.isEmpty() ? back : views.get(0);
    show(root, title, pageUi(root).content, false);
    // The grid's downward exit goes to the paging row when it exists, otherwise to the return
    // button.
    wireGrid(views, 1, pageUi(root).top, previous == null ? back : previous);
  }

  // Splits the history entries into finished series and series still in progress.
  static void classifyHistory(MainActivity activity, JSONObject history, JSONObject favorites, Set<String> finished, Set<String> inProgress) {
    // Null history adds nothing; null entries are skipped, and favorites may be null for every id.
    if (history == null) return;
        for (Iterator<String> it = history.keys(); it.hasNext(); ) {
      final String id = it.next();
      final JSONObject item = history.optJSONObject(id);
      if (item == null) {
                continue;
      }
      if (activity.seriesFinished(item, favorites == null ? null : favorites.optJSONObject(id))) {
        finished.add(id);
      } else {
        inProgress.add(id);
      }
    }
  }

  void openRecommendedFeed() {
    // Only one feed load runs at a time; repeated presses are ignored until the dialog or job
    // clears.
    if (feedLoadingDialog != null || feedLoadingJob != null) return;
    final Api api = this.api;
    if (api == null || !api.ready()) {
      Toast.makeText(this, "请先在设置中连接播放服务", Toast.LENGTH_SHORT).show();
      return;
    }
    // The result is dropped on the UI thread if the generation has changed since this snapshot.
    final int generation = this.generation;
    // The array is a mutable flag the dialog listeners and the worker thread both read.
    final boolean[] cancelled = {false};
    AlertDialog dialog = dialog(false)
      .setTitle("推荐").setMessage("正在为你挑选推荐好剧…")
      .setNegativeButton("取消", (d, which) -> { cancelled[0] = true; if (feedLoadingJob != null) { feedLoadingJob.cancel(true); feedLoadingJob = null; } }).create();
    dialog.setOnCancelListener(d -> { cancelled[0] = true; if (feedLoadingJob != null) { feedLoadingJob.cancel(true); feedLoadingJob = null; } });
    dialog.setOnDismissListener(d -> { if (feedLoadingDialog == dialog) feedLoadingDialog = null; });
    feedLoadingDialog = dialog;
    dialog.show();
    Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
    // Focus is posted so it lands after the dialog has finished showing.
    if (negative != null) negative.post(negative::requestFocusFromTouch);
    // Preferences and fields are read here on the UI thread, before the background job starts.
    final String preferredBase = catalogMode; final int qualityPreference = qualityCeiling(); final boolean learn = learnRecommendations(); final String previousSeries = lastRecommendedSeriesId; final RecommendationRules.AccountTasteProfile taste = accountManager == null ? null : accountManager.tasteProfile();
    feedLoadingJob = io.submit(() -> {
      try {
        JSONArray source = new JSONArray();
        HashSet<String> seenInputs = new HashSet<>(); List<String> hidden = recommendations.hiddenFormats(); List<String> liked = recommendations.likedFormats(); ArrayList<String> formats = new ArrayList<>();
        // Format order is the dominant taste format (share at least 0.55, learning on, not
        // hidden), then the current mode, then liked formats, then defaults until two exist. With
        // dominant "a" at 0.6 and mode "short" this gives [a, short]. If every format is hidden,
        // the current mode is used anyway.
        if (learn && taste != null && taste.dominantFormatShare >= 0.55 && !taste.dominantFormat.isEmpty() && !hidden.contains(taste.dominantFormat)) formats.add(taste.dominantFormat); if (!hidden.contains(preferredBase) && !formats.contains(preferredBase)) formats.add(preferredBase); for (int li = 0; li < liked.size(); li++) { final String f = liked.get(li); if (!formats.contains(f) && !hidden.contains(f)) formats.add(f); } for (final String f : RecommendationRules.FORMAT_KEYS) { if (formats.size() >= 2) break; if (!formats.contains(f) && !hidden.contains(f)) formats.add(f); } if (formats.isEmpty()) formats.add(preferredBase);
        // Low-RAM devices browse only the first format; others browse at most two.
        final int fetchBases = memory.lowRam ? 1 : Math.min(2, formats.size());
        for (int b = 0; b < fetchBases; b++) {
          if (cancelled[0] || Thread.currentThread().isInterrupted()) return;
          final String base = formats.get(b);
          try {
            final Catalog.Result rows = catalog.browsePage("全部", base, false);
            // Rows are deduplicated by id, and rows with an empty id are dropped. Each row is
            // copied before it is tagged with its format.
            for (int r = 0; r < rows.items.length(); r++) { final JSONObject r0 = rows.items.optJSONObject(r); if (r0 != null) { final String seriesId = r0.optString("id"); if (!seriesId.isEmpty() && seenInputs.add(seriesId)) { final JSONObject item = new JSONObject(r0.toString()); if (!item.has("catalog_mode")) item.put("catalog_mode", base); source.put(item); } } }
          } catch (Exception ignored) {}
        }
        // Each query browses when a category path exists and otherwise searches, unless search
        // still needs setup. At most 12 rows are kept per query, tagged with the first format.
        if (learn && !cancelled[0]) { String q0 = formats.get(0); final List<String> recQ = recommendations.preferredQueries(taste, q0, memory.lowRam ? 1 : 2); for (int qi = 0; qi < recQ.size(); qi++) { if (cancelled[0] || Thread.currentThread().isInterrupted()) return; final String recBase = recQ.get(qi); final String recPath = PublicCategories.path(recBase, q0); try { final Catalog.Result rec = recPath != null ? catalog.browsePage(recBase, q0, false) : (catalog.requiresSearchSetup() ? null : catalog.searchPage(recBase, q0, false)); if (rec != null) { for (int r = 0; r < Math.min(12, rec.items.length()); r++) { JSONObject r0 = rec.items.optJSONObject(r); if (r0 == null) continue; String seriesId = r0.optString("id"); if (!seriesId.isEmpty() && seenInputs.add(seriesId)) { JSONObject item = new JSONObject(r0.toString()); if (!item.has("catalog_mode")) item.put("catalog_mode", q0); source.put(item); } } } } catch (Exception ignored) {} } }
        // An empty ranking throws and ends in the "no recommendation" toast.
        final long now = System.currentTimeMillis(); final JSONObject historyBucket = bucketRead("history"), favoriteBucket = bucketRead("favorites"); final HashSet<String> finished = new HashSet<>(), inProgress = new HashSet<>(); classifyHistory(this, historyBucket, favoriteBucket, finished, inProgress); final List<Recommendations.HomePick> rankedInput = recommendations.rankFeedPool(source, historyBucket, favoriteBucket, finished, inProgress, taste, previousSeries, learn, now); if (rankedInput.isEmpty()) throw new Exception("暂无可推荐短剧");
        // Only the top three picks are tried; the first one whose details and media load starts
        // playing.
        final int feedDetailCount = Math.min(3, rankedInput.size());
        for (int pi = 0; pi < feedDetailCount; pi++) {
          if (cancelled[0] || Thread.currentThread().isInterrupted()) return;
          final Recommendations.HomePick pick = rankedInput.get(pi);
          try {
            // Any failure here, or an empty episode list, moves on to the next pick.
            final String id = pick.item.getString("id"); final JSONObject D = api.json("/episodes?id=" + Api.q(id)); final JSONObject S0 = D.getJSONObject("series"); Recommendations.copyMetadata(pick.item, S0); if (!S0.has("catalog_mode")) S0.put("catalog_mode", pick.item.optString("catalog_mode", preferredBase)); final JSONArray E = D.getJSONArray("episodes"); if (E.length() == 0) continue; final int R = latestEpisode(S0, E), P = episodeResume(S0, R); api.media(id, R, qualityPreference);
            if (cancelled[0] || Thread.currentThread().isInterrupted()) return;
            // The queue starts at the pick that loaded and wraps around to the earlier ones.
            final List<Recommendations.HomePick> ordered = new ArrayList<>(rankedInput.size()); for (int oi = pi; oi < rankedInput.size(); oi++) ordered.add(rankedInput.get(oi)); for (int oi = 0; oi < pi; oi++) ordered.add(rankedInput.get(oi));
            // The job and dialog are cleared before the cancel and generation checks, so the
            // dialog never stays open.
            ui.post(() -> { feedLoadingJob = null; if (feedLoadingDialog != null) { feedLoadingDialog.dismiss(); feedLoadingDialog = null; } if (cancelled[0] || generation != this.generation || released) return; lastRecommendedSeriesId = S0.optString("id"); catalogMode = S0.optString("catalog_mode", catalogMode); recommendations.markFeedSeen(lastRecommendedSeriesId, System.currentTimeMillis()); persistRecommendations(); discoveryQueue.startPicks(ordered, true); startPlayer(S0, E, R, P); });
            return;
          } catch (Exception ignored) {}
          if (Thread.currentThread().isInterrupted()) return;
        }
        // Reaching here means all tried picks failed; the catch below turns this into the toast.
        throw new Exception("推荐片单暂时无法起播，请稍后重试");
      } catch (Exception ignored) {
      }
      // No toast after a user cancel or once the activity is released.
      ui.post(() -> { feedLoadingJob = null; if (feedLoadingDialog != null) { feedLoadingDialog.dismiss(); feedLoadingDialog = null; } if (!cancelled[0] && !released) Toast.makeText(this, "暂时没有可播推荐，请稍后重试", Toast.LENGTH_LONG).show(); });
    });
  }

  /**
   * Learning needs both personal recommendations and history recording; both default to on.
   */
  boolean learnRecommendations() { return prefs.getBoolean("personal_recommendations", true) && prefs.getBoolean("record_history", true); }
  void persistRecommendations() { if (recommendations != null && prefs != null) prefs.edit().putString("recommendations", recommendations.serialize()).apply(); }
  /**
   * A sample counts as engaged only while visible, prepared, playing and not resuming or
   * buffering. Temporary speed is reported as 2x. Saves are throttled to one every 15 seconds.
   */
  void sampleRecommendation(int position, int duration) { if (current == null) return; final long now = System.currentTimeMillis(); recommendations.sample(current, episode, episodes.length(), position, duration, SystemClock.elapsedRealtime(), learnRecommendations() && activityVisible && prepared && !resuming && !buffering && player.isPlaying(), temporarySpeed ? 2f : speed, now); if (now - recommendationSaveAt >= 15000L) { persistRecommendations(); recommendationSaveAt = now; } }
  void recommendNext(JSONObject watched) {
    // One request per generation; the ticket goes back to -1 when the request finishes.
    if (recommendationTicket == generation) return;
    // Leaving episode 1 early with no failure marks that genre to be skipped. With learning off, a
    // neutral selector is used.
    final int ticket = recommendationTicket = generation; final Api localApi = api; final String mode = watched == null ? catalogMode : watched.optString("catalog_mode", catalogMode); final String ended = watched == null ? "" : watched.optString("id"); final boolean early = watched != null && learnRecommendations() && this.recommendations.early(watched) && player != null && episode == 1 && prepared && failure.isEmpty(); final String skip = early ? Recommendations.genre(watched) : ""; final Recommendations selector = learnRecommendations() ? recommendations : this.recommendations.neutral(); final long now = System.currentTimeMillis(); final String first = selector.query(mode, skip, now); Toast.makeText(this, "正在找下一部…", Toast.LENGTH_SHORT).show(); io.execute(() -> {
    try {
      final JSONArray source = new JSONArray(); boolean stale = false; String query = first;
      // Two browse rounds; the second uses a query different from the first and from the skipped
      // genre.
      for (int attempt = 0; attempt < 2; attempt++) {
        if (ticket != generation || released) return;
        // Queries without a category path browse "全部". Any stale round marks the whole result
        // stale.
        try { final Catalog.Result rows = catalog.browsePage(PublicCategories.path(query, mode) == null ? "全部" : query, mode, false); stale |= rows.stale; for (int i = 0; i < rows.items.length(); i++) source.put(rows.items.getJSONObject(i)); } catch (Exception ignored) { if (Thread.currentThread().isInterrupted()) return; }
        query = selector.query(mode, skip, now); if (query.equals(first)) for (String value : mode.equals("ai") ? AiCatalog.GENRES : Recommendations.GENRES) if (!value.equals(first) && !value.equals(skip)) { query = value; break; }
      }
      JSONObject choice = selector.pick(source, mode, ended, skip, now); if (choice == null) throw new Exception("No unseen recommendation");
      final JSONObject detail = localApi.json("/episodes?id=" + Api.q(choice.getString("id"))); final JSONObject series = detail.getJSONObject("series"); Recommendations.copyMetadata(choice, series); series.put("catalog_mode", mode); final JSONArray series_episodes = detail.getJSONArray("episodes"); if (series_episodes.length() == 0) throw new Exception("No episodes");
      // When replacing a playing or detail screen, detail, episode-list and play entries are
      // popped so Back does not return to the old series. The new series starts at episode 1,
      // position 0.
      final boolean staleResult = stale; ui.post(() -> { if (ticket != generation || released) return; recommendationTicket = -1; if (early) recommendations.skipped(watched, System.currentTimeMillis()); boolean replace = player != null || (screen != null && screen.name.equals("详情")); if (player != null) stopPlayer(); if (replace) { screen = null; while (!back.isEmpty() && (back.peek().name.equals("详情") || back.peek().name.equals("选集") || back.peek().name.equals("播放"))) back.pop(); } if (staleResult) Toast.makeText(this, "目录暂不可用，使用上次结果", Toast.LENGTH_SHORT).show(); catalogMode = mode; startPlayer(series, series_episodes, 1, 0); });
    } catch (Exception e) { ui.post(() -> { if (ticket != generation || released) return; recommendationTicket = -1; Toast.makeText(this, "暂时没找到合适的新剧，请稍后再试", Toast.LENGTH_LONG).show(); }); }
    });
  }

  void cancelPrefetch() {
    if (prefetchJob != null) { prefetchJob.cancel(true); prefetchJob = null; }
    // Purging removes cancelled tasks still queued on the media thread.
    prefetchKey = ""; mediaIo.purge(); }

  int qualityCeiling() { return PlaybackQuality.ceiling(prefs.getInt("quality", 0), memory.lowRam); }

  boolean autoRecoverPlayback() {
    return prefs.getBoolean("auto_recover_playback", true);
  }

    void setAutoRecoverPlayback(boolean enabled) {
        prefs.edit().putBoolean("auto_recover_playback", enabled).apply();
        // Turning this off also stops any recovery already running.
        if (!enabled) stopPlaybackRecovery();
    }
}
