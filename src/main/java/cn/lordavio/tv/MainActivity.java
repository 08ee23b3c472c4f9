/*
 * Runs a TV short-drama browser and its full-screen player in a single activity that builds every
 * view in code inside the host FrameLayout. Pages replace each other through show(), which
 * increments generation, clears queued page work and pushes the old Screen onto a back stack of at
 * most four entries; restore() pops it again. Catalog, cover, recommendation and media work runs
 * on the io, coverIo and mediaIo pools and posts back to the ui Handler, where a captured
 * generation or mediaGeneration decides whether the result still applies. Playback state lives in
 * shared fields (player, prepared, resuming, buffering, wantPlaying, failure, qualityChange,
 * recovery) that the MediaPlayer listeners, the one-second ticker and the key handlers all read
 * and change. History, favorites, search history and settings are JSON strings in
 * SharedPreferences that are read whole and written back whole.
 */
package cn.lordavio.tv;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.text.TextUtils;
import android.widget.ScrollView;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import android.widget.ImageView;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import org.json.JSONException;
import android.os.SystemClock;
import android.text.InputType;
import android.widget.EditText;
import java.util.HashSet;
import java.util.List;
import android.content.DialogInterface;
import java.util.Iterator;
import android.net.Uri;
import android.util.Log;
import java.io.IOException;
import java.util.Locale;
import android.view.SurfaceHolder;
import android.view.ViewParent;
import android.content.Intent;
import android.media.PlaybackParams;

public class MainActivity extends Activity {

    /**
     * Spoken description of the video surface in normal viewing; enterCleanViewing swaps in a
     * different text and clearCleanViewing puts this one back.
     */
    private static final String VIDEO_FOCUS_LABEL = "播放画面，确认显示播放控制";
    /**
     * Accent colour used for focus strokes, selected text and the seek bar tint. It is also
     * compared against nothing, so changing it is purely visual.
     */
    static final int PINK = 0xfffb7299;
    static final int INK = 0xff18191c;
    static final int MUTED = 0xff61666d;

    /**
     * Callback that request() runs on the main thread with the parsed response; any exception it
     * throws is caught there and replaced by a format-error message in the target view.
     */
    interface Done { void run(JSONObject json) throws Exception; }
    /**
     * Per-page focus anchors, stored as the tag of a shell root and read back by pageUi(). content
     * remembers the last focused card so RIGHT from the rail returns to it, activeRail is the rail
     * button of the current section, top is where UP from the first card row goes, and cardOffset
     * is the page start last rendered.
     */
    static class PageUi {
        LinearLayout rail; Button search, account, support; TextView heading; View top, content;
        LinearLayout body; View activeRail; String section; int cardOffset;
    }
    /**
     * One back-stack entry. focus is captured when the entry is pushed, onRestore runs after
     * restore() reattaches the view, and searchForm lets editSearch return to an existing search
     * form instead of opening a new one.
     */
    static class Screen {
        View view; View focus; Runnable onRestore; SearchInputPage searchForm; String name;
        Screen(View view, String name) { this.view = view; this.name = name; }
    }

    Button accountButton;
    AccountManager accountManager;
    Api api;
    AlertDialog supportDialog;
    DanmakuClient danmakuClient;
    /**
     * Pending danmaku download; cancelled with interruption whenever a different video starts
     * loading or the load is abandoned.
     */
    Future<?> danmakuJob;
    DanmakuView danmakuView;
    int episodeTotalsRevision;
    /**
     * Consent work queued by offerSearchSetup. clearPageRequests skips it when purging io, and
     * while it is non-null no second setup dialog is offered.
     */
    Runnable searchSetupWork;
    boolean searchSetupVisible = false;
    SharedPreferences prefs;
    Recommendations recommendations;
    /**
     * Holds the page generation in which recommendNext is running, or -1 when idle, so a repeated
     * request in the same generation is ignored until the first one posts its result.
     */
    int recommendationTicket = -1;
    Catalog catalog;
    ThreadPoolExecutor coverIo;
    ThreadPoolExecutor io;
    /**
     * Poster bitmaps keyed by series id; sized in bytes by the sizeOf override installed in
     * onCreate.
     */
    LruCache<String, Bitmap> covers;
    MemoryProfile memory;
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Single worker for episode source resolution and prefetch, so these requests run one after
     * another and cancelMedia can clear its queue.
     */
    ThreadPoolExecutor mediaIo = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    /**
     * Incremented by cancelMedia and cancelMediaForEpisode. Source, danmaku and time-locator
     * callbacks capture it and do nothing when it has moved on.
     */
    int mediaGeneration = 0;
    /**
     * "seriesId:episode:qualityCeiling" of the last prefetch started; maybePrefetch skips a key
     * equal to it and cancelPrefetch resets it to empty.
     */
    String prefetchKey = "";
    Future<?> prefetchJob; Future<?> mediaJob;
    /**
     * Screens are pushed to the front, so peek() is the most recent page and removeLast() drops
     * the oldest when show() trims the stack to four.
     */
    final java.util.ArrayDeque<Screen> back = new java.util.ArrayDeque<>();
    final java.util.Map<String, HomeFeed.Navigation> homeNavigation = new java.util.HashMap<>();
    /**
     * Largest episode count seen per series id, limited to 128 series, consulted by seriesFinished
     * when history lacks a full count.
     */
    private final LruCache<String, Integer> seenEpisodeTotals = new LruCache<>(128);
    /**
     * Page generation. It is volatile because worker threads compare their captured copy against
     * it before and after slow work.
     */
    volatile int generation = 0;
    TvUpdater updates;
    /**
     * One of "short", "manju" or "ai"; chooseSection sets it and the shell, category page and
     * recommendation code read it.
     */
    String catalogMode = "short";
    /**
     * Raw string last parsed for each bucket name; together with cachedBucketJson it lets
     * bucketRead skip reparsing when preferences did not change.
     */
    private final java.util.HashMap<String, String> cachedBucketRaw = new java.util.HashMap<>();
    private final java.util.HashMap<String, JSONObject> cachedBucketJson = new java.util.HashMap<>();
    Screen screen;

    FrameLayout host, playback;
    SurfaceView surface;
    MediaPlayer player, temporaryOwner;
    LinearLayout chrome; TextView clock, status; SeekBar seek;
    Button playerFavorite, nextButton, playerDanmakuButton, pauseButton, rateButton, forwardButton, rewindButton;
    Button recommendationButton, playerDislikeButton, timeJumpButton;
    Button playerSupportButton, previousButton;
    AlertDialog playerChoice; EpisodeGrid playerEpisodeGrid; SeasonPickerPage playerSeasonPicker; NumericLocator timeLocator;
    QualityChange qualityChange; boolean quietTransition;
    /**
     * Key code of the confirm key currently being held on the player, or 0 when none is held.
     */
    int heldConfirmKey;
    TextView holdHint;
    /**
     * Hold-gesture state: confirmEligible marks a press that may become a short press,
     * confirmConsumed marks that it already turned into a hold or was cancelled, confirmFromHidden
     * records that controls were hidden when it began, temporarySpeed marks the 2x hold speed, and
     * cleanViewing marks the controls-free viewing mode.
     */
    boolean confirmEligible, confirmConsumed, confirmFromHidden, temporarySpeed, cleanViewing;
    /**
     * Sleep timer: sleepMinutes and sleepDeadline (elapsedRealtime ms, 0 when off) drive the
     * minute timer, while sleepEpisode with sleepSeriesId select stopping after one episode
     * instead.
     */
    private Toast cleanHint; int sleepMinutes; long sleepDeadline; int sleepEpisode;
    View playerSupportReturnFocus; View overlayReturnFocus;
    /**
     * Snapshot taken when the quality changes. selection is the new quality index, position and
     * duration the place to resume, videoId the primary video id of the old stream, canRestore is
     * true only when the old stream was prepared and not seeking, and restoring flips once
     * failPlayback starts returning to the previous quality.
     */
    private static final class QualityChange {
        final int selection; final int position; final int duration; final String videoId; final boolean canRestore; boolean restoring;

        QualityChange(int selection, int position, int duration, String videoId, boolean canRestore) {
            this.selection = selection; this.position = position; this.duration = duration;
            this.videoId = videoId; this.canRestore = canRestore;
        }
    }
    /**
     * Series being played and its episode list; both are set by startPlayer and
     * switchPlayerSeries, and stopPlayer clears current.
     */
    JSONObject current; JSONArray episodes;
    long lastSeekAt;
    String qualityNote = ""; boolean renderedCurrent;

    /**
     * True when requestedEpisode came from autoplay after an episode ended rather than from the
     * user; such requests are dropped if autoplay or repeat settings change before the source
     * arrives.
     */
    boolean automaticEpisodeRequest;
    /**
     * Episode whose background resolution failed, or 0. While it is set the matching episode
     * button offers a retry.
     */
    int failedEpisodeSelection;
    AlertDialog feedLoadingDialog;
    Future<?> feedLoadingJob;
    long lastTransitionMs, transitionStartedAt;
    long prefetchDisabledUntil;
    long recommendationSaveAt;
    /**
     * Episode being resolved in the background while the current one keeps playing, or 0 when
     * none.
     */
    int requestedEpisode;
    int videoWidth, videoHeight;
    /**
     * Target position while the user steps through the seek bar, or -1 when no preview is pending;
     * the ticker stops updating the clock while it is set.
     */
    int seekPreview = -1;
    String lastRecommendedSeriesId = "";
    String danmakuVideoId = "";
    private String sleepSeriesId = "";
    final Runnable sleepStop = this::stopIfTimerDue;
    boolean prepared = false, ended = false, controlsVisible = true, released = false;
    boolean resuming = false, buffering = false, activityVisible = false, wantPlaying = false;
    final SeasonAdvance seasonAdvance = new SeasonAdvance(this);
    final DiscoveryQueue discoveryQueue = new DiscoveryQueue(this);
    final PlaybackRecovery recovery = new PlaybackRecovery();
    /**
     * Posted 90 s after selectEpisode starts a background request; it passes the episode requested
     * at that moment, which episodeSourceFailed ignores if the request has already finished or
     * changed.
     */
    final Runnable episodeRequestTimeout = () -> episodeSourceFailed(requestedEpisode);
    String qualityMessage = "";
    String primaryVideoId = "";
    int episode = 1;
    float speed = 1.0f;
    long pendingSeek = 0L;
    String failure = "";
    long lastProgressWrite = 0L;
    /**
     * Hides controls only when playback is healthy and nothing needs attention: no held confirm
     * key, no error, no buffering, no recovery or quality change, no pending episode selection, no
     * overlay and no seek preview.
     */
    final Runnable hideChrome = () -> {
        if (!confirmEligible && player != null && prepared && player.isPlaying() && hasWindowFocus()
            && failure.isEmpty() && !buffering && !recovery.active() && qualityChange == null
            && !episodeSelectionVisible() && playerOverlay() == null && seekPreview < 0) {
            hideControls();
        }
    };
    final Runnable stallTimeout = this::playbackTimedOut;
    /**
     * If a recovery attempt is still running after the 60 s posted by playbackTimedOut, the
     * episode is marked failed.
     */
    final Runnable recoveryTimeout = () -> { if (recovery.active()) failPlayback("恢复超时", true); };
    // Once a second: refresh the clock, record progress and watch playback health.
    final Runnable ticker = new Runnable() {
        @Override public void run() {
            // Skipped during a quality change because the player may not yet belong to the new
            // stream. While recovery is active only health checks and the danmaku clock run, so
            // progress and recommendation samples are not recorded from a stream that is being
            // replaced.
            if (player != null && prepared && qualityChange == null) {
                try {
                    int position = player.getCurrentPosition();
                    int duration = player.getDuration();
                    if (!recovery.active()) {
                        if (seekPreview < 0) updatePlaybackClock(position, duration);
                        // While resuming, pendingSeek holds the seek target and must not be
                        // overwritten by the pre-seek position.
                        if (!resuming) pendingSeek = position;
                        sampleRecommendation(position, duration);
                        discoveryQueue.noteWatchSecond();
                        maybePrefetch(position, duration);
                        saveProgress(false);
                    }
                    observePlayback(position, duration);
                    syncDanmakuClock();
                } catch (IllegalStateException ignored) { }
            }
            // The ticker reposts itself every second until the activity is destroyed.
            if (!released) ui.postDelayed(this, 1000L);
        }
    };

    /**
     * Dark is the default, including the moment before prefs is loaded.
     */
    boolean darkTheme() { return prefs == null || prefs.getBoolean("dark_theme", true); }
    int ink() { return darkTheme() ? 0xffeceef4 : INK; }
    int muted() { return darkTheme() ? 0xffadb2c0 : MUTED; }
    int pageColor() { return darkTheme() ? 0xff14161b : 0xffffffff; }
    /**
     * Maps four known light fills to dark equivalents and passes every other colour through; for
     * example 0xfff6f7f8 becomes 0xff252831 in dark mode and stays unchanged in light mode.
     */
    int themedFill(int fill) {
        if (!darkTheme()) return fill;
        switch (fill) {
            case 0xfff0e8ec: return 0xff29262e;
            case 0xfff6f7f8: return 0xff252831;
            case 0xfffdeaf0: return 0xff48303e;
            case 0xfffdf0f5: return 0xff352530;
            default: return fill;
        }
    }
    /**
     * The dialog style is looked up by name at runtime; getIdentifier returns 0 when it does not
     * exist, and the matching Holo dialog theme is used instead.
     */
    AlertDialog.Builder dialog(boolean alwaysDark) {
        boolean dark = alwaysDark || darkTheme();
        int theme = getResources().getIdentifier(dark ? "TvDialogDark" : "TvDialogLight", "style", getPackageName());
        if (theme == 0) theme = dark ? android.R.style.Theme_Holo_Dialog : android.R.style.Theme_Holo_Light_Dialog;
        return new AlertDialog.Builder(this, theme);
    }
    /**
     * Pages already on the back stack were built with the old colours, so the stack is cleared and
     * the settings page rebuilt.
     */
    void setDarkTheme(boolean enabled) {
        prefs.edit().putBoolean("dark_theme", enabled).apply();
        host.setBackgroundColor(pageColor()); back.clear();
        new TvSettings(this, false).page(1);
    }
    void closeSupportDialog() {
        if (supportDialog != null && supportDialog.isShowing()) supportDialog.dismiss();
        supportDialog = null;
    }
    /**
     * Ends any confirm hold: the delayed hold start is removed and confirmConsumed is set so a
     * later key-up is not read as a short press. The configured speed is restored only if the
     * player that received 2x is still the current, prepared player.
     */
    void cancelConfirmHold() {
        ui.removeCallbacks(beginHold);
        confirmEligible = false; confirmConsumed = true;
        if (temporarySpeed) {
            MediaPlayer owner = temporaryOwner; temporarySpeed = false; temporaryOwner = null;
            if (owner == player && prepared) applySpeed();
            syncDanmakuClock();
        }
        if (holdHint != null) holdHint.setVisibility(View.GONE);
    }
    private boolean isConfirmKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }
    /**
     * Splits the confirm key into short and long presses on the player. Example: controls hidden,
     * DOWN arms the hold and posts beginHold for 600 ms; UP after 300 ms finds eligible and not
     * consumed, so controls open. Held past 600 ms, beginHold sets consumed and applies 2x speed;
     * UP then only cancels the hold, restoring speed, and neither toggles pause nor opens
     * controls.
     */
    boolean confirmGesture(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (!isConfirmKey(keyCode)) return false;
        if (event.getAction() == KeyEvent.ACTION_UP && heldConfirmKey == keyCode) {
            boolean wasShort = confirmEligible && !confirmConsumed && !event.isCanceled();
            boolean hidden = confirmFromHidden;
            cancelConfirmHold(); heldConfirmKey = 0;
            if (wasShort && player != null) { if (hidden) openPlayerControls(); else togglePause(); }
            scheduleHide(); return true;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Auto-repeats of the held key are swallowed so they do not click the focused view.
            if (event.getRepeatCount() > 0 && heldConfirmKey == keyCode) return true;
            // A fresh press while another confirm key is still registered drops the old hold
            // first.
            if (event.getRepeatCount() == 0 && heldConfirmKey != 0) { cancelConfirmHold(); heldConfirmKey = 0; }
            // The gesture applies only with no overlay and with controls hidden or the seek bar
            // focused; otherwise confirm falls through and clicks the focused button as usual.
            if (player != null && playerOverlay() == null && (!controlsVisible || getCurrentFocus() == seek)) {
                cancelConfirmHold(); heldConfirmKey = keyCode; confirmEligible = true; confirmConsumed = false;
                confirmFromHidden = !controlsVisible; ui.removeCallbacks(hideChrome);
                ui.postDelayed(beginHold, 600); return true;
            }
        }
        return false;
    }
    /**
     * Runs 600 ms into a held confirm key. confirmConsumed is set before any check, so even when
     * the speed-up is refused the release does not also toggle pause.
     */
    final Runnable beginHold = () -> {
        if (!confirmEligible || heldConfirmKey == 0) return;
        confirmConsumed = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            android.widget.Toast.makeText(this, "当前系统不支持临时倍速", android.widget.Toast.LENGTH_SHORT).show(); return;
        }
        if (player == null || !prepared || !wantPlaying || buffering || resuming || qualityChange != null || !activityVisible ||
            !hasWindowFocus() || playerOverlay() != null) return;
        try {
            if (!player.isPlaying()) return;
            // Hold speed is applied directly with Modern23 rather than applySpeed so the saved
            // speed setting is left untouched.
            Modern23.speed(player, 2.0f); temporaryOwner = player; temporarySpeed = true; syncDanmakuClock();
            ui.removeCallbacks(hideChrome);
            if (holdHint != null) { holdHint.setText("2.0 倍速 · 松开恢复"); holdHint.setVisibility(View.VISIBLE); }
        } catch (Exception ignored) {
            applySpeed();
            android.widget.Toast.makeText(this, "该设备暂不支持临时倍速", android.widget.Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Converts density-independent units to rounded pixels; at density 1.5, dp(8) is 12 and dp(3)
     * is 4.5 rounded to 5.
     */
    int dp(float dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }

    /**
     * Sets up storage, thread pools sized from device memory, the host view and the connection,
     * then shows the home page and starts the ticker.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        catalog = Catalog.local(this, new File(getCacheDir(), "catalog-v2.json"));
        prefs = getSharedPreferences("lordavio-tv", MODE_PRIVATE);
        recommendations = new Recommendations(prefs.getString("recommendations", "{}"));
        accountManager = new AccountManager(this);
        danmakuClient = new DanmakuClient();
        // Playback speed needs PlaybackParams from API 23, so older systems always start at 1.0
        // whatever was saved.
        speed = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? 1.0f : prefs.getFloat("speed", 1f);
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        int memoryClass = activityManager.getMemoryClass();
        // Devices before Android 6.0 are treated like low-RAM devices, which elsewhere means fewer
        // workers, no focus elevation, fewer danmaku lines and single-base recommendations.
        memory = new MemoryProfile(memoryClass,
            activityManager.isLowRamDevice() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
        coverIo = (ThreadPoolExecutor) Executors.newFixedThreadPool(memory.coverWorkers);
        // Page and catalog work runs on one thread for low memory and two otherwise.
        io = (ThreadPoolExecutor) Executors.newFixedThreadPool(memory.lowRam ? 1 : 2);
        // Because sizeOf returns allocation bytes, memory.cacheBytes is a byte budget rather than
        // an entry count.
        covers = new LruCache<String, Bitmap>(memory.cacheBytes) {
            @Override protected int sizeOf(String key, Bitmap value) {
                return value.getAllocationByteCount();
            }
        };
        // Sticky immersive mode keeps status and navigation bars hidden on the TV.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        host = new FrameLayout(this); host.setBackgroundColor(pageColor()); setContentView(host);
        try {
            api = Api.local(this);
            // When Api.local gives nothing, the saved base and pairing token are used. If
            // construction throws, api stays null and request() reports that the service is not
            // connected.
            if (api == null) api = new Api(prefs.getString("base", "http://127.0.0.1:8768"), prefs.getString("token", ""));
        } catch (Exception ignored) { }
        // home() builds the first page before the ticker starts ticking.
        updates = new TvUpdater(this); home("首页", null); ui.post(ticker);
        // The quiet library sync waits 2.5 s after start and runs on io; the account UI refresh is
        // posted back only if the activity still exists.
        ui.postDelayed(() -> {
            if (released || isFinishing() || accountManager == null || !accountManager.needsQuietStartupSync()) return;
            io.execute(() -> {
                if (released) return;
                try { accountManager.syncLibrary(prefs); ui.post(() -> { if (!released) refreshAccountUi(); }); }
                catch (Exception ignored) { }
            });
        }, 2500);
        // The install-origin check runs off the main thread; any state other than 1 produces a
        // one-time notice dialog built from AppOrigin.status.
        io.execute(() -> {
            int state = AppOrigin.verify(this);
            if (state == 1) return;
            ui.post(() -> {
                if (released || isFinishing()) return;
                dialog(false).setTitle("请核对安装来源")
                    .setMessage(AppOrigin.status(state) + "。\n原维护者：星河小队\n可在设置 → 关于与帮助查看原版入口。")
                    .setPositiveButton("知道了", null).show();
            });
        });
    }

    /**
     * Rounded background with 8 dp corners; a stroke of 0 means no border, otherwise a 3 dp
     * border. The fill goes through themedFill so light colours are darkened in dark mode.
     */
    GradientDrawable bg(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(themedFill(fill));
        drawable.setCornerRadius(dp(8)); if (stroke != 0) drawable.setStroke(dp(3), stroke);
        return drawable;
    }
    TextView text(String value, int size, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size);
        view.setTextColor(color); view.setPadding(dp(8), dp(6), dp(8), dp(6)); return view;
    }
    LinearLayout column() {
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout;
    }
    LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL); layout.setGravity(Gravity.CENTER_VERTICAL); return layout;
    }
    /**
     * Both drawables are built once per view and swapped on focus changes; active selects the
     * darker pair used by player buttons.
     */
    void focusStyle(View view, boolean active) {
        view.setFocusable(true); view.setFocusableInTouchMode(false);
        GradientDrawable normal = bg(active ? 0xcc232427 : 0xfff6f7f8, 0);
        GradientDrawable focused = bg(active ? 0xff5b3040 : 0xfffdeaf0, PINK);
        view.setBackground(normal);
        view.setOnFocusChangeListener((target, hasFocus) -> {
            target.setBackground(hasFocus ? focused : normal);
            // Low-memory devices skip the focus elevation.
            if (!memory.lowRam) Modern21.elevation(target, hasFocus ? dp(7) : 0);
        });
    }
    /**
     * Every button built here gets the shared focus styling and a 48 dp minimum height; the action
     * runs on click.
     */
    Button button(String value, Runnable action, boolean primary) {
        Button button = new Button(this); button.setText(value); button.setAllCaps(false);
        button.setTextSize(17); button.setTextColor(primary ? 0xffffffff : ink());
        button.setPadding(dp(16), dp(10), dp(16), dp(10));
        button.setMinHeight(dp(48)); focusStyle(button, primary); Modern21.buttonStyle(button);
        button.setOnClickListener(unused -> action.run()); return button;
    }
    /**
     * Buttons added this way are 52 dp tall with small margins, matching the other rows on a page.
     */
    void addButton(LinearLayout layout, Button button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, dp(52));
        params.setMargins(dp(5), dp(4), dp(5), dp(4)); layout.addView(button, params);
    }

    /**
     * Switching order matters: generation is bumped before anything else so late results for the
     * old page are dropped, then queued page work is cleared. The outgoing screen is pushed with
     * its focused view only when remember is true.
     */
    void show(View page, String name, View focused, boolean remember) {
        hideKeyboard(); generation++; clearPageRequests();
        // The stack keeps four screens; removeLast drops the oldest since push adds at the front.
        if (remember && screen != null) { screen.focus = getCurrentFocus(); back.push(screen);
            while (back.size() > 4) back.removeLast(); }
        host.removeAllViews();
        host.addView(page, new FrameLayout.LayoutParams(-1, -1)); screen = new Screen(page, name);
        if (updates != null) updates.resume();
        // The focus request is posted and only honoured if this page is still shown and the view
        // is attached, so a quick second page switch cannot steal focus back.
        if (focused != null) focused.post(() -> { if (screen != null && screen.view == page &&
            focused.isAttachedToWindow()) focused.requestFocusFromTouch(); });
    }

    void hideKeyboard() {
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        input.hideSoftInputFromWindow(host.getWindowToken(), 0);
    }

    /**
     * Goes back one screen, restoring its focus and running its onRestore hook so labels and
     * progress reflect what happened meanwhile.
     */
    void restore() {
        hideKeyboard(); generation++; clearPageRequests();
        // With an empty stack, BACK first moves focus to the rail, then returns to home from
        // another section, and only on home with the rail focused does it close the activity.
        if (back.isEmpty()) {
            PageUi ui = currentUi();
            if (ui != null && getCurrentFocus() != ui.activeRail) { ui.activeRail.requestFocusFromTouch(); return; }
            if (screen != null && !screen.name.equals("首页")) { chooseSection("首页"); return; }
            finish(); return; }
        // The previous view is reattached as it was; its covers are reloaded because
        // clearPageRequests may have dropped their pending loads.
        Screen previous = back.pop(); host.removeAllViews();
        host.addView(previous.view, new FrameLayout.LayoutParams(-1, -1)); screen = previous;
        if (updates != null) updates.resume(); reloadVisibleCovers(previous.view);
        if (previous.onRestore != null) previous.onRestore.run();
        View focus = previous.focus;
        if (focus != null) focus.post(() -> { if (screen == previous && focus.isAttachedToWindow())
            focus.requestFocusFromTouch(); });
    }

    /**
     * Drops queued, not yet running page tasks; running tasks check the generation themselves. All
     * queued cover loads go, and every queued io task except the search setup, so a consent
     * already given still completes.
     */
    void clearPageRequests() {
        coverIo.getQueue().clear();
        for (Runnable queued : io.getQueue()) {
            // The work queue of a fixed thread pool is a LinkedBlockingQueue, whose weakly
            // consistent iterator allows removal while iterating.
            if (queued != searchSetupWork) io.getQueue().remove(queued);
        }
    }

    /**
     * BACK in the player unwinds one layer at a time: clean viewing, pending season advance,
     * season picker, settings overlay, episode overlay, recovery or episode selection, then
     * visible controls, and finally the player itself.
     */
    @Override public void onBackPressed() {
        cancelConfirmHold();
        if (player != null) {
            if (cleanViewing) { openPlayerControls(); return; }
            if (cancelSeasonAdvance()) return;
            if (playerSeasonPicker != null) { playerSeasonPicker.dismiss(true, true); return; }
            if (playback.findViewWithTag("settings-overlay") != null) { closeSettingsOverlay(); return; }
            if (playback.findViewWithTag("episode-overlay") != null) { closeEpisodeOverlay(); return; }
            if (stopPlaybackRecovery() || dismissEpisodeSelection()) return;
            // While playing normally with controls shown, BACK just hides the controls; a second
            // BACK then stops playback and returns to the previous page.
            if (controlsVisible && prepared && player.isPlaying() && !buffering && failure.isEmpty()) {
                ui.removeCallbacks(hideChrome); hideChrome.run();
            }
            else { stopPlayer(); restore(); }
        }
        else restore();
    }

    /**
     * Fetches one JSON path on io for the current page. Generation and api are captured at call
     * time, so a response arriving after the page changed is ignored and a settings change cannot
     * redirect it.
     */
    void request(String path, TextView target, Done done) {
        final int token = generation;
        final Api client = api;
        if (client == null || !client.ready()) { target.setText("请先在设置中连接播放服务"); return; }
        io.execute(() -> {
            if (token != generation || released) return;
            try {
                JSONObject response = client.json(path);
                ui.post(() -> {
                    if (token != generation || released) return;
                    try { done.run(response); }
                    catch (Exception ignored) { target.setText("内容格式暂不支持，请重试"); }
                });
            } catch (Exception exception) {
                // Exception messages are shown as they are, with a generic retry text when the
                // message is null.
                ui.post(() -> { if (token == generation && !released)
                    target.setText(exception.getMessage() == null ? "连接失败，请重试" : exception.getMessage()); });
            }
        });
    }

    /**
     * Names longer than 7 characters are cut; a 10-character name shows its first 7 characters
     * plus an ellipsis.
     */
    String accountButtonLabel() {
        if (accountManager == null || !accountManager.isLoggedIn()) return "扫码登录";
        String name = accountManager.displayName();
        if (name.length() > 7) name = name.substring(0, 7) + "…";
        return "账号 · " + name;
    }

    /**
     * Calls that need API 21 are kept in this nested class so the outer class loads on older
     * systems.
     */
    static final class Modern21 {
        static void buttonStyle(View view) { view.setStateListAnimator(null); view.setElevation(0); }
        static void elevation(View view, float value) { view.setElevation(value); }
        static void tint(SeekBar seek, int color) { seek.setProgressTintList(ColorStateList.valueOf(color)); }
        static void audio(MediaPlayer player) {
            player.setAudioAttributes(new android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MOVIE).build());
        }
    }

    void openAccountPage() { new AccountPage(this).show(true); }

    /**
     * Besides relabelling the account button, pages named for the three home modes rerun their
     * onRestore hook so their content follows the login state.
     */
    void refreshAccountUi() {
        if (accountButton != null) {
            accountButton.setText(accountButtonLabel());
            selectedStyle(accountButton, accountManager != null && accountManager.isLoggedIn());
        }
        if (screen != null && ("首页".equals(screen.name) || "漫剧".equals(screen.name)
                || "AI剧".equals(screen.name)) && screen.onRestore != null) screen.onRestore.run();
    }

    /**
     * Returns null for roots not built by shell(), which callers treat as a page without rail and
     * anchors.
     */
    PageUi pageUi(View root) {
        return root != null && root.getTag() instanceof PageUi ? (PageUi) root.getTag() : null;
    }

    PageUi currentUi() { return screen == null ? null : pageUi(screen.view); }
    /**
     * Pages built by shell() put content into the body column; any other layout receives content
     * directly.
     */
    LinearLayout body(LinearLayout shell) {
        PageUi ui = pageUi(shell);
        return ui != null ? ui.body : shell;
    }
    View topTarget(View fallback) { PageUi ui = currentUi(); return ui != null ? ui.top : fallback; }

    /**
     * The recommendation entry opens the feed and keeps the current page; every other section
     * clears the back stack and screen first, so the new page is not pushed and BACK does not
     * return to the old section.
     */
    void chooseSection(String section) {
        if ("✦ 推荐".equals(section)) { openRecommendedFeed(); return; }
        back.clear(); screen = null;
        if (section.equals("首页")) { catalogMode = "short"; home(section, null, false); return; }
        if (section.equals("漫剧")) { catalogMode = "manju"; home(section, null, false); return; }
        if (section.equals("AI剧")) { catalogMode = "ai"; home(section, null, false); return; }
        if (section.equals("设置")) { settings(); return; }
        if (section.equals("搜索")) { search(); return; }
        if (section.equals("分类")) { categories(); return; }
        home(section, null, false);
    }

    void selectedStyle(Button button, boolean selected) {
        button.setSelected(selected);
        button.setTextColor(selected ? PINK : ink());
        GradientDrawable idle = bg(selected ? 0xFFFDF0F5 : 0, 0);
        GradientDrawable focused = bg(0xFFFDEAF0, PINK);
        button.setOnFocusChangeListener((view, hasFocus) -> view.setBackground(hasFocus ? focused : idle));
        button.setBackground(button.hasFocus() ? focused : idle);
    }

    /**
     * Builds the common layout: a fixed 94 dp rail on the left and a content column with the mode
     * and search bar on top. The rail section is derived from keywords in title, falling back to
     * home; for example a title containing the favorites word highlights the favorites rail
     * button.
     */
    LinearLayout shell(String title) {
        LinearLayout root = row();
        root.setGravity(Gravity.TOP);
        PageUi layout = new PageUi();
        root.setTag(layout);
        layout.section = title.contains("收藏") ? "收藏" :
                title.contains("历史") ? "历史" :
                title.contains("题材") || title.startsWith("分类") ? "分类" :
                title.contains("设置") || title.equals("应用更新") || title.equals("红果账号") ||
                        title.contains("独立播放") || title.contains("播放服务") ? "设置" : "首页";
        LinearLayout rail = column();
        layout.rail = rail;
        rail.setPadding(dp(10), dp(14), dp(10), dp(10));
        rail.setBackgroundColor(darkTheme() ? 0xFF1B1D24 : 0xFFF7F8FA);
        root.addView(rail, new LinearLayout.LayoutParams(dp(94), -1));
        TextView logo = text("▶", 26, Color.WHITE); logo.setGravity(Gravity.CENTER);
        logo.setBackground(bg(PINK, 0));
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(dp(44), dp(44));
        logoLp.gravity = Gravity.CENTER_HORIZONTAL; logoLp.bottomMargin = dp(12); rail.addView(logo, logoLp);
        ArrayList<Button> navButtons = new ArrayList<>();
        Button support = button("打赏作者", () -> {}, false);
        support.setTextSize(14); support.setSingleLine(true); support.setPadding(0, 0, 0, 0);
        support.setMinHeight(dp(42)); support.setTextColor(PINK);
        GradientDrawable supportIdle = bg(0, 0); supportIdle.setColor(Color.TRANSPARENT);
        supportIdle.setStroke(dp(1), 0x88FB7299);
        GradientDrawable supportFocus = bg(0xFFFDEAF0, PINK);
        support.setBackground(supportIdle);
        support.setOnFocusChangeListener((view, hasFocus) -> {
            view.setBackground(hasFocus ? supportFocus : supportIdle);
            if (!memory.lowRam) Modern21.elevation(view, hasFocus ? dp(7) : 0);
        });
        support.setOnClickListener(view -> SupportDialog.show(MainActivity.this, support, false));
        support.setContentDescription("打赏作者，支持项目维护");
        LinearLayout.LayoutParams supportLp = new LinearLayout.LayoutParams(-1, dp(44));
        supportLp.bottomMargin = dp(8); rail.addView(support, supportLp); layout.support = support;
        navButtons.add(support);
        // The spacer with weight 1 before the settings entry pushes that button to the bottom of
        // the rail.
        String[] nav = {"✦ 推荐", "首页", "分类", "收藏", "历史", "设置"};
        for (String item : nav) {
            if (item.equals("设置")) rail.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1f));
            Button nb = button(item, () -> chooseSection(item), false);
            nb.setTextSize("✦ 推荐".equals(item) ? 14 : 16); nb.setSingleLine(true); nb.setPadding(0, 0, 0, 0);
            selectedStyle(nb, item.equals(layout.section));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(46)); lp.bottomMargin = dp(8);
            // Every section value derived above appears in this list, so activeRail is always
            // assigned.
            rail.addView(nb, lp); navButtons.add(nb); if (item.equals(layout.section)) layout.activeRail = nb;
        }
        TextView channel = text("渠道有数", 10, muted()); channel.setGravity(Gravity.CENTER); channel.setSingleLine(); rail.addView(channel);
        LinearLayout content = column();
        layout.body = content;
        content.setPadding(dp(22), dp(14), dp(24), dp(10));
        root.addView(content, new LinearLayout.LayoutParams(0, -1, 1f));
        LinearLayout top = row();
        TextView brand = text("红果免费短剧", 22, PINK);
        brand.setTypeface(null, Typeface.BOLD); top.addView(brand);
        Button realMode = button("真人剧", () -> chooseSection("首页"), false);
        Button mangaMode = button("漫剧", () -> chooseSection("漫剧"), false);
        selectedStyle(realMode, catalogMode.equals("short")); selectedStyle(mangaMode, catalogMode.equals("manju"));
        addButton(top, realMode); addButton(top, mangaMode);
        Button aiMode = button("AI剧", () -> chooseSection("AI剧"), false);
        selectedStyle(aiMode, catalogMode.equals("ai")); addButton(top, aiMode);
        // The button of the active catalog mode becomes the default UP target for the page.
        Button firstTop = catalogMode.equals("ai") ? aiMode : catalogMode.equals("manju") ? mangaMode : realMode;
        layout.top = firstTop;
        top.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
        Button search = button(catalogMode.equals("ai") ? "搜索AI剧" : "搜索短剧或演员", () -> search(), false);
        search.setTextSize(15); layout.search = search; addButton(top, search);
        Button account = button(accountButtonLabel(), this::openAccountPage, false);
        account.setTextSize(15); selectedStyle(account, accountManager != null && accountManager.isLoggedIn());
        layout.account = account; accountButton = account; addButton(top, account);
        content.addView(top);
        View divider = new View(this); divider.setBackgroundColor(darkTheme() ? 0xFF30343E : 0xFFF0F1F3);
        LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(-1, dp(1));
        dividerLp.setMargins(0, dp(8), 0, dp(12)); content.addView(divider, dividerLp);
        layout.heading = text(title, 24, ink());
        layout.heading.setTypeface(null, Typeface.BOLD); layout.heading.setSingleLine();
        layout.heading.setEllipsize(TextUtils.TruncateAt.END); content.addView(layout.heading);
        // Rail keys: LEFT is swallowed, RIGHT goes to the remembered content (or the top bar when
        // none is attached), and UP/DOWN step through the rail, clamped at both ends, so UP on the
        // first button stays there.
        for (int index = 0; index < navButtons.size(); index++) {
            final int pos = index;
            navButtons.get(index).setOnKeyListener((view, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) return true;
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { (layout.content != null && layout.content.isAttachedToWindow() ? layout.content : layout.top).requestFocusFromTouch(); return true; }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) { navButtons.get(Math.max(0, Math.min(navButtons.size() - 1, pos + (keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1)))).requestFocusFromTouch(); return true; }
                return false;
            });
        }
        // LEFT from the first mode button leads back to the highlighted rail entry.
        realMode.setOnKeyListener((view, keyCode, event) -> { if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { layout.activeRail.requestFocusFromTouch(); return true; } return false; });
        return root;
    }

    /**
     * remember defaults to true only when a category is given, so opening a category can be undone
     * with BACK while top-level pages replace the stack.
     */
    void home(String name, String category) { home(name, category, category != null); }

    void home(String name, String category, boolean remember) { home(name, category, remember, false); }

    void home(String name, String category, boolean remember, boolean forceRefresh) {
        // For search results the category argument carries the query text.
        if (name.equals("搜索结果") && category != null) { new SearchResultsPage(this, category).show(remember, forceRefresh); return; }
        if (name.equals("收藏") || name.equals("历史")) {
            if (!remember) back.clear();
            new SavedLibraryPage(this, name).show(category, remember); return;
        }
        // Category browsing outside AI mode first needs search activation; the continuation
        // repeats this exact call after consent succeeds.
        if (category != null && !catalogMode.equals("ai") && catalog.requiresSearchSetup()) {
            offerSearchSetup(() -> home(name, category, remember, forceRefresh)); return;
        }
        // The three top-level mode names without a category go to HomeFeed instead of the category
        // grid.
        if (category == null && (name.equals("首页") || name.equals("漫剧") || name.equals("AI剧"))) {
            back.clear(); new HomeFeed(this).show(forceRefresh); return;
        }
        String selected = category;
        if (selected == null) back.clear();
        // The default category depends on mode. For example, in manju mode "万妖" is chosen. It is
        // not in the button list below, so no button is selected and layout.top keeps the shell's
        // mode button.
        if (selected == null) selected = catalogMode.equals("manju") ? "万妖" : "重生";
        LinearLayout root = shell(name.equals("首页") ? "发现好剧" : name.equals("漫剧") ? "漫剧探索" : name);
        PageUi layout = pageUi(root);
        LinearLayout body = body(root);
        LinearLayout catRow = row();
        catRow.addView(text("题材", 14, muted()));
        ArrayList<Button> catButtons = new ArrayList<>();
        String[] cats = {"重生", "甜宠", "逆袭", "都市", "古装", "悬疑"};
        for (String cat : cats) {
            Button button = button(cat, () -> home("分类 · " + cat, cat), false);
            button.setTextSize(15); button.setPadding(dp(10), 0, dp(10), 0);
            selectedStyle(button, cat.equals(selected));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(40), 1f);
            lp.setMargins(dp(3), dp(4), dp(3), dp(4)); catRow.addView(button, lp); catButtons.add(button);
            // The selected category button replaces the mode button as the UP target for the first
            // card row.
            if (cat.equals(selected)) layout.top = button;
        }
        Button all = button("全部分类", () -> categories(), false); all.setTextSize(14); addButton(catRow, all);
        body.addView(catRow);
        for (int index = 0; index < catButtons.size(); index++) {
            final int position = index;
            catButtons.get(index).setOnKeyListener((view, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                // LEFT on the first category returns to the rail and DOWN jumps to the remembered
                // card.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && position == 0) { layout.activeRail.requestFocusFromTouch(); return true; }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && layout.content != null) { layout.content.requestFocusFromTouch(); return true; }
                return false;
            });
        }
        LinearLayout catalogStatusRow = row();
        TextView status = text("正在加载…", 13, muted());
        catalogStatusRow.addView(status, new LinearLayout.LayoutParams(0, -2, 1f));
        // Reload bypasses cached catalog data and does not push a new back entry.
        Button retryCatalog = button("重新加载", () -> home(name, category, false, true), false);
        retryCatalog.setTextSize(13); retryCatalog.setMinHeight(dp(32)); retryCatalog.setPadding(dp(12), 0, dp(12), 0);
        body.addView(catalogStatusRow);
        ScrollView scroll = new ScrollView(this);
        scroll.setClipToPadding(false);
        scroll.setFocusable(false);
        scroll.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        LinearLayout cards = column(); scroll.addView(cards);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout catalogFooter = row(); catalogFooter.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
        if (name.equals("首页") || name.equals("漫剧") || name.equals("AI剧")) {
            Button surprise = button("随便看看", () -> recommendNext(null), false);
            surprise.setTextSize(14); catalogFooter.addView(surprise, new LinearLayout.LayoutParams(-2, dp(40)));
        }
        catalogFooter.addView(retryCatalog, new LinearLayout.LayoutParams(-2, dp(34))); body.addView(catalogFooter);
        // The page is shown before loading starts so the token below is the generation of this
        // page.
        show(root, name, retryCatalog, remember);
        int token = generation;
        final String effectiveCategory = selected;
        final String mode = catalogMode;
        final Api catalogApi = api;
        // Catalog loading runs on io; the cards and status note are applied only if the user is
        // still on this page.
        io.execute(() -> {
            if (token != generation || released) return;
            try {
                Catalog.Result result = catalogItems(effectiveCategory, mode, catalogApi, forceRefresh);
                ui.post(() -> {
                    if (token != generation || released) return;
                    renderCards(cards, result.items, retryCatalog);
                    String note = result.note(mode);
                    status.setText(note);
                    // The status row appears only when the result has a note to show.
                    catalogStatusRow.setVisibility(note.isEmpty() ? View.GONE : View.VISIBLE);
                });
            } catch (Exception error) {
                ui.post(() -> { if (token == generation && !released) status.setText("目录暂不可用，请稍后重新加载"); });
            }
        });
    }

    /**
     * Shows the consent dialog for search activation, at most one at a time. After agreement
     * activateSearch runs on io, and the continuation runs only if the page and the catalog object
     * are unchanged.
     */
    void offerSearchSetup(Runnable continuation) {
        if (searchSetupVisible || searchSetupWork != null) return;
        searchSetupVisible = true;
        AlertDialog setup = dialog(false).setTitle("启用搜索")
                .setMessage("搜索服务需要登记本设备。确认后将向红果服务发送设备型号、Android版本、CPU架构、屏幕及系统参数和随机安装标识。仅保存返回的设备编号，不读取账号、手机号或IMEI。取消仍可浏览本机片单。")
                .setNegativeButton("取消", null)
                .setPositiveButton("同意并搜索", (d, which) -> {
                    int token = generation; final Catalog activated = catalog;
                    searchSetupWork = () -> {
                        String error = null;
                        try { activated.activateSearch(); }
                        catch (Exception caught) { error = caught.getMessage(); if (error == null) error = "暂时无法启用在线搜索"; }
                        final String result = error;
                        ui.post(() -> {
                            searchSetupWork = null;
                            // Ignore the outcome if the page or catalog changed meanwhile.
                            if (released || token != generation || activated != catalog) return;
                            if (result != null) dialog(false).setTitle("搜索暂不可用").setMessage(result)
                                    .setPositiveButton("知道了", null).show();
                            else continuation.run();
                        });
                    };
                    io.execute(searchSetupWork);
                }).create();
        setup.setOnDismissListener(dialog -> searchSetupVisible = false);
        // Cancel receives focus first so the remote's confirm key does not agree by accident.
        setup.setOnShowListener(dialog -> setup.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocusFromTouch());
        setup.show();
    }

    /**
     * Convenience form that returns only the items and never forces a refresh.
     */
    JSONArray catalogItems(String category, String mode, Api module) throws Exception { return catalogItems(category, mode, module, false).items; }

    Catalog.Result catalogItems(String category, String mode, Api module, boolean forceRefresh) throws Exception {
        // Tries the local catalog first. The failure is rethrown for interruptions, AI mode, a
        // missing or unready service, or an independent service; SocketTimeoutException is an
        // InterruptedIOException subclass, so the extra test lets timeouts still fall back to the
        // service's catalog.
        try { return catalog.searchPage(category, mode, forceRefresh); }
        catch (Exception primary) {
            // Fall back to the playback service's catalog unless the failure was an interruption.
            if (primary instanceof InterruptedException || primary instanceof InterruptedIOException &&
                    !(primary instanceof SocketTimeoutException) || Thread.currentThread().isInterrupted() || mode.equals("ai") || module == null || !module.ready() || module.independent()) throw primary;
            return new Catalog.Result(module.json("/catalog?q=" + Api.q(category) + "&mode=" + Api.q(mode)).getJSONArray("items"), false, false);
        }
    }

    /**
     * Overloads default to the first page, no finished set and no long-press actions.
     */
    void renderCards(LinearLayout layout, JSONArray items, View content) { renderCards(layout, items, content, 0); }

    void renderCards(LinearLayout layout, JSONArray items, View content, int cardOffset) {
        renderCards(layout, items, content, cardOffset, Collections.emptySet());
    }

    void renderCards(LinearLayout layout, JSONArray items, View content, int cardOffset, Set<String> seen) {
        renderCards(layout, items, content, cardOffset, seen, null);
    }
    /**
     * Hooks for library pages: focused reports the focused card's item, and longPressed handles a
     * long press and returns whether it was consumed.
     */
    interface CardActions {void focused(JSONObject item);boolean longPressed(JSONObject item);}

    /**
     * Renders one page of at most 20 cards as rows, adds paging and wires D-pad navigation.
     * Rendering again on the same grid replaces everything, so paging simply calls this with a new
     * offset.
     */
    void renderCards(LinearLayout grid, JSONArray data, View top, int offset, Set<String> completed, CardActions actions){
        // Whether the grid already held focus decides below if the first new card takes focus.
        // Queued cover loads for the replaced cards are cleared.
        boolean hadContentFocus=grid.hasFocus(); JSONObject favorites=bucketRead("favorites"); coverIo.getQueue().clear(); grid.removeAllViews(); ArrayList<View> cards=new ArrayList<>(); LinearLayout current=null;
        // Screens at least 1100 dp wide get 6 columns, others 5; for example 960 dp gives 5.
        float widthDp=getResources().getDisplayMetrics().widthPixels/getResources().getDisplayMetrics().density; int columns=widthDp>=1100?6:5;
        // Poster height follows the column width but must still fit the screen height.
        int posterH=Math.max(128,Math.min(Math.round(getResources().getDisplayMetrics().heightPixels/getResources().getDisplayMetrics().density)-365,Math.round(((widthDp-88-46)/columns-14)*1.38f)));
        // Poster height example for a 960×540 dp screen: height bound 540−365 = 175, width bound
        // ((960−88−46)/5−14)×1.38 ≈ 209, so the smaller 175 is used, and 128 would be the floor.
        PageUi ui=currentUi();
        if(ui!=null)ui.cardOffset=offset;
        // The page covers items offset..offset+19; with 45 items and offset 40 it shows 5 cards.
        int end=Math.min(data.length(),offset+20);
        // A new row starts whenever the card count reaches a multiple of columns; null items are
        // skipped without using a slot. The card's tag holds the series id.
        for(int index=offset;index<end;index++){JSONObject item=data.optJSONObject(index);if(item==null)continue;if(cards.size()%columns==0){current=row();current.setGravity(Gravity.TOP);grid.addView(current);} LinearLayout card=column();card.setPadding(dp(4),dp(4),dp(4),dp(5));focusStyle(card,false);card.setOnClickListener(v->detail(item));card.setContentDescription(item.optString("title")+"，确认查看详情");card.setTag(item.optString("id"));
            // The text placeholder sits under the image and stays visible until a cover loads; the
            // badge shows the episode count when it is positive.
            FrameLayout poster=new FrameLayout(this);poster.setBackground(bg(0xfff0e8ec,0));TextView placeholder=text("红果短剧",18,0xffb69aa5);placeholder.setGravity(Gravity.CENTER);poster.addView(placeholder,new FrameLayout.LayoutParams(-1,-1));ImageView image=new ImageView(this);image.setScaleType(ImageView.ScaleType.CENTER_CROP);poster.addView(image,new FrameLayout.LayoutParams(-1,-1));String total=item.optInt("count")>0?"全 "+item.optInt("count")+" 集":"短剧";TextView totalBadge=text(total,11,0xffffffff);totalBadge.setBackground(bg(0xa518191c,0));FrameLayout.LayoutParams badgeParams=new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.RIGHT);badgeParams.setMargins(dp(5),dp(5),dp(5),0);poster.addView(totalBadge,badgeParams);card.addView(poster,new LinearLayout.LayoutParams(-1,dp(posterH)));TextView title=text(item.optString("title"),16,ink());title.setPadding(dp(3),dp(7),dp(3),dp(2));title.setMaxLines(2);title.setHeight(dp(52));title.setEllipsize(TextUtils.TruncateAt.END);card.addView(title);
            String source=item.optString("library_source");
            boolean finished=completed.contains(item.optString("id"));
            // Subtitle precedence: finished, then saved progress, then a favorite mark (only for
            // items without library_source). Saved episode 3 at 125000 ms reads as episode 3 at
            // 02:05.
            String progress=finished?"已看完":item.has("episode")?"看到第 "+item.optInt("episode")+" 集 · "+time(item.optLong("position")):(source.isEmpty()&&favorites.has(item.optString("id"))?"已收藏":"");
            if(!source.isEmpty())progress=progress.isEmpty()?source:source+" · "+progress;
            TextView subtitle=text(progress,12,muted());subtitle.setMaxLines(source.isEmpty()?1:2);subtitle.setEllipsize(TextUtils.TruncateAt.END);subtitle.setPadding(dp(3),0,dp(3),dp(3));if(!progress.isEmpty())card.addView(subtitle);
            if(finished||!source.isEmpty())card.setContentDescription(item.optString("title")+"，"+progress+"，确认查看详情");
            // Long press is offered only when actions exist and the item is finished or partly
            // watched.
            if(actions!=null&&(finished||item.optInt("episode")>0)){card.setOnLongClickListener(v->actions.longPressed(item));card.setContentDescription(card.getContentDescription()+(finished?"，长按确认从头再看":"，长按确认续看"));}
            // Wraps the focusStyle listener so focus also records the card as the page's content
            // anchor, reports it to actions and tints the title.
            View.OnFocusChangeListener focusStyling=card.getOnFocusChangeListener();card.setOnFocusChangeListener((v,has)->{focusStyling.onFocusChange(v,has);if(has){if(ui!=null)ui.content=v;if(actions!=null)actions.focused(item);}title.setTextColor(has?PINK:ink());});
            LinearLayout.LayoutParams cardParams=new LinearLayout.LayoutParams(0,-2,1);cardParams.setMargins(dp(3),dp(5),dp(3),dp(8));current.addView(card,cardParams);cards.add(card);loadCover(item.optString("id"),image);}
        // Pad the last row with empty cells so cards keep their width.
        if(current!=null)for(int filler=cards.size()%columns;filler>0&&filler<columns;filler++)current.addView(new View(this),new LinearLayout.LayoutParams(0,1,1));
        View bottom=top;
        // Paging appears only beyond 20 items. The bottom target is the previous button when it is
        // enabled, otherwise next, so DOWN from the last card row always reaches an enabled
        // control.
        if(data.length()>20){LinearLayout paging=row();Button previous=button("上一页",new PreviousCardPage(this,grid,data,top,offset,completed,actions),false);Button next=button("下一页",()->{int nextOffset=offset+20;renderCards(grid,data,top,nextOffset<data.length()?nextOffset:offset,completed,actions);},false);previous.setEnabled(offset>0);previous.setAlpha(previous.isEnabled()?1:.35f);next.setEnabled(offset+20<data.length());next.setAlpha(next.isEnabled()?1:.35f);addButton(paging,previous);paging.addView(text((offset+1)+"—"+Math.min(data.length(),offset+20)+" / "+data.length(),17,muted()));addButton(paging,next);grid.addView(paging);bottom=previous.isEnabled()?previous:next;
            // UP from paging returns to the remembered card when it sits in the last row,
            // otherwise to the first card of the last row; with 12 cards in 5 columns that index
            // is (11/5)×5 = 10.
            int targetIndex=cards.isEmpty()?0:((cards.size()-1)/columns)*columns;View targetView=cards.isEmpty()?top:cards.get(targetIndex);for(Button button:new Button[]{previous,next})button.setOnKeyListener((v,keyCode,event)->{if(event.getAction()==KeyEvent.ACTION_DOWN&&keyCode==KeyEvent.KEYCODE_DPAD_UP){View holder=ui==null?null:ui.content;(cards.lastIndexOf(holder)>=targetIndex?holder:targetView).requestFocusFromTouch();return true;}return false;});}
        // The first card becomes the content anchor and takes focus only if the grid had focus,
        // the top target was focused, or nothing was, so rendering does not pull focus from
        // elsewhere.
        wireGrid(cards,columns,topTarget(top),bottom);if(!cards.isEmpty()){if(ui!=null)ui.content=cards.get(0);View layout=screen.view;cards.get(0).post(()->{if(screen!=null&&screen.view==layout&&(hadContentFocus||getCurrentFocus()==top||getCurrentFocus()==null))cards.get(0).requestFocusFromTouch();});}else if(ui!=null)ui.content=top;}
    /**
     * Steps back one page, clamped at 0.
     */
    void showPreviousCardPage(LinearLayout grid, JSONArray data, View top, int offset, Set<String> completed, CardActions actions){renderCards(grid,data,top,Math.max(0,offset-20),completed,actions);}
    /**
     * Overloads without bottom target and without a RIGHT handler.
     */
    void wireGrid(ArrayList<View> cards, int columns, View top){wireGrid(cards,columns,top,null);}
    void wireGrid(ArrayList<View> cards, int columns, View top, View bottom){wireGrid(cards,columns,top,bottom,null);}
    /**
     * RIGHT always goes to onRight when one is given. LEFT in column 0 goes to the rail after
     * storing the card. UP in the first row and DOWN in the last row leave the grid when targets
     * exist. Every other arrow uses FocusGraph.move.
     */
    void wireGrid(ArrayList<View> cards, int columns, View top, View bottom, View.OnClickListener onRight){ PageUi ui=currentUi(); for(int index=0;index<cards.size();index++){ final int current=index; cards.get(index).setOnKeyListener((view,keyCode,event)->{ if(event.getAction()!=KeyEvent.ACTION_DOWN) return false; if(keyCode==KeyEvent.KEYCODE_DPAD_RIGHT&&onRight!=null){onRight.onClick(view);return true;} int direction=keyCode==KeyEvent.KEYCODE_DPAD_LEFT?0:keyCode==KeyEvent.KEYCODE_DPAD_RIGHT?1:keyCode==KeyEvent.KEYCODE_DPAD_UP?2:keyCode==KeyEvent.KEYCODE_DPAD_DOWN?3:-1; if(direction<0) return false; int next=FocusGraph.move(current,cards.size(),columns,direction); if(direction==0&&current%columns==0&&ui!=null){ui.content=view;ui.activeRail.requestFocusFromTouch();} else if(direction==2&&current<columns&&top!=null)top.requestFocusFromTouch(); else if(direction==3&&current/columns==(cards.size()-1)/columns&&bottom!=null)bottom.requestFocusFromTouch(); else cards.get(next).requestFocusFromTouch(); return true; }); }}

    /**
     * Sets a cover from the cache or loads it on coverIo, trying the local catalog, then the
     * playback service, then an https cover URL from the account. The image is tagged with the id,
     * so a result that arrives after the view was reused for another id is recycled instead of
     * shown.
     */
    void loadCover(String id, ImageView image){
        Bitmap cached=covers.get(id); if(cached!=null){if(id.equals(image.getTag())&&image.getDrawable()!=null)return;image.setTag(id);image.setImageBitmap(cached);return;}image.setTag(id);
        // Requests from an older page generation are dropped.
        int requestGeneration=generation;Api activeApi=api;coverIo.execute(()->{ if(requestGeneration!=generation||released)return; Bitmap loaded=null;try{loaded=catalog.cover(id,memory);}catch(Exception ignored){} try{ if(loaded==null&&activeApi!=null&&activeApi.ready())loaded=activeApi.cover(id,memory); if(loaded==null&&accountManager!=null){String fallback=accountManager.coverUrl(id);if(fallback.startsWith("https://"))loaded=downloadPoster(fallback,memory);} final Bitmap poster=loaded; ui.post(()->{ if(poster==null)return; if(requestGeneration==generation&&!released&&id.equals(image.getTag())&&image.isAttachedToWindow()){covers.put(id,poster);image.setImageBitmap(poster);}else poster.recycle(); }); }catch(Exception ignored){} });
    }
    /**
     * Downloads with 8 s connect and 12 s read timeouts; a non-200 status or any error yields
     * null, and the connection is always disconnected.
     */
    private Bitmap downloadPoster(String url, MemoryProfile profile){HttpURLConnection connection=null;try{connection=(HttpURLConnection)new URL(url).openConnection();LegacyTls.configure(connection);connection.setConnectTimeout(8000);connection.setReadTimeout(12000);connection.setInstanceFollowRedirects(true);if(connection.getResponseCode()!=200)return null;try(InputStream in=connection.getInputStream()){return PosterImages.read(in,profile);}}catch(Exception ignored){return null;}finally{if(connection!=null)connection.disconnect();}}
    /**
     * Walks the view tree and reloads every ImageView whose tag is a series id.
     */
    void reloadVisibleCovers(View root){if(root instanceof ImageView&&root.getTag() instanceof String)loadCover((String)root.getTag(),(ImageView)root);else if(root instanceof ViewGroup)for(int index=0;index<((ViewGroup)root).getChildCount();index++)reloadVisibleCovers(((ViewGroup)root).getChildAt(index));}
    void search(){new SearchInputPage(this).show("");}
    /**
     * When the screen below is a search form, the draft is placed into it and the activity goes
     * back to it, keeping the stack; otherwise a new form opens with the draft.
     */
    void editSearch(String draft){Screen current=back.peek();if(current!=null&&current.searchForm!=null){current.focus=current.searchForm.setDraft(draft);restore();}else new SearchInputPage(this).show(draft);}
    /**
     * Shows the genres in rows of four; AI mode uses its own genre list. The first cell is both
     * the content anchor and the initial focus.
     */
    void categories(){LinearLayout page=shell("按题材找剧");LinearLayout body=body(page);LinearLayout grid=column();ArrayList<View> cells=new ArrayList<>();LinearLayout current=null;String[] genres=catalogMode.equals("ai")?AiCatalog.GENRES:Recommendations.GENRES;for(int index=0;index<genres.length;index++){if(index%4==0){current=row();grid.addView(current);}final String genre=genres[index];Button cell=button(genre,()->home("分类 · "+genre,genre),false);cell.setTextSize(20);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,dp(72),1);params.setMargins(dp(6),dp(8),dp(6),dp(8));current.addView(cell,params);cells.add(cell);}body.addView(grid);pageUi(page).content=cells.get(0);show(page,"分类",cells.get(0),true);wireGrid(cells,4,pageUi(page).top);}
    /**
     * Parses a preferences bucket once and reuses the result while the stored string is unchanged.
     * The returned object is the cached instance, so code that edits a bucket uses bucket() for a
     * separate copy.
     */
    JSONObject bucketRead(String name){String raw=prefs==null?"{}":prefs.getString(name,"{}");if(raw==null)raw="{}";String previousRaw=cachedBucketRaw.get(name);JSONObject cached=cachedBucketJson.get(name);if(cached!=null&&raw.equals(previousRaw))return cached;JSONObject parsed;try{parsed=new JSONObject(raw);}catch(Exception ignored){parsed=new JSONObject();}cachedBucketRaw.put(name,raw);cachedBucketJson.put(name,parsed);return parsed;}
    /**
     * Fresh parse for editing; unreadable data becomes an empty object.
     */
    JSONObject bucket(String name){try{return new JSONObject(prefs.getString(name,"{}"));}catch(Exception ignored){return new JSONObject();}}
    /**
     * Items without id disable the button. Favourite state shows in pink; on the player overlay
     * other text is white.
     */
    private void refreshFavorite(Button button,JSONObject item,boolean coveredOverlay){if(button==null)return;String id=item==null?"":item.optString("id");boolean favorite=!id.isEmpty()&&bucketRead("favorites").has(id);String label=favorite?"取消收藏":"收藏";button.setEnabled(!id.isEmpty());button.setText(label);button.setContentDescription(label+(item==null?"":item.optString("title")));button.setSelected(favorite);button.setTextColor(favorite?PINK:(coveredOverlay?Color.WHITE:ink()));}
    /**
     * Stores a copy of the item with an updated timestamp, or removes it, then writes the whole
     * bucket and informs the account asynchronously.
     */
    private void toggleFavorite(Button button,JSONObject item,boolean coveredOverlay){if(item==null||item.optString("id").isEmpty())return;try{String id=item.getString("id");JSONObject favorites=bucket("favorites");if(favorites.has(id))favorites.remove(id);else favorites.put(id,new JSONObject(item.toString()).put("updated",System.currentTimeMillis()));prefs.edit().putString("favorites",favorites.toString()).apply();refreshFavorite(button,item,coveredOverlay);if(accountManager!=null)accountManager.pushFavoriteAsync(id,favorites.has(id));}catch(JSONException ignored){Toast.makeText(this,"暂时无法保存收藏",Toast.LENGTH_SHORT).show();}}

    /**
     * Shows a series page with cover and summary, then fetches its episodes to build the play,
     * episode and favourite actions.
     */
    void detail(JSONObject series) {
        LinearLayout page = shell(series.optString("title"));
        LinearLayout header = row();
        header.setGravity(Gravity.TOP);
        header.setPadding(dp(8f), dp(16f), dp(8f), dp(18f));
        ImageView cover = new ImageView(this);
        cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
        header.addView(cover, new LinearLayout.LayoutParams(dp(172f), dp(242f)));
        LinearLayout info = column();
        info.setPadding(dp(24f), 0, 0, 0);
        TextView summary = text("正在读取剧集…", 17, muted());
        summary.setMaxLines(5);
        summary.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(summary, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout actions = row();
        info.addView(actions);
        header.addView(info, new LinearLayout.LayoutParams(0, dp(242f), 1f));
        body(page).addView(header);
        // Retry removes this page and opens it again so the request runs under a new generation.
        Button retry = button("重新读取", () -> {
            restore();
            detail(series);
        }, false);
        LinearLayout more = row();
        addButton(more, button("换一部", () -> recommendNext(series), false));
        addButton(more, retry);
        body(page).addView(more);
        pageUi(page).content = retry;
        show(page, "详情", retry, true);
        loadCover(series.optString("id"), cover);
        try {
            // A series without id makes getString throw before any request, which ends in the
            // message at the bottom.
            request("/episodes?id=" + Api.q(series.getString("id")), summary, result -> {
                JSONObject loaded = result.getJSONObject("series");
                // A season picked from a group must come back as that exact season.
                if (series.has("season_group") && !series.getString("id").equals(loaded.optString("id"))) {
                    throw new JSONException("Season identity mismatch");
                }
                // Listing metadata not returned by the episode request is carried over to the
                // loaded series.
                Recommendations.copyMetadata(series, loaded);
                if (!loaded.has("alternate_title") && series.has("alternate_title")) {
                    loaded.put("alternate_title", series.get("alternate_title"));
                }
                JSONArray episodes = result.getJSONArray("episodes");
                // The count is stored only when the response is for the requested series and has
                // episodes.
                if (series.optString("id").equals(loaded.optString("id")) && episodes.length() > 0) {
                    rememberEpisodeTotal(loaded.optString("id"), episodes.length());
                    loaded.put("count", episodes.length());
                }
                summary.setText("全 " + episodes.length() + " 集\n" + loaded.optString("intro"));
                actions.removeAllViews();
                // A finished series restarts at episode 1 from the beginning; otherwise playback
                // continues from history.
                Button play = button("播放第 1 集", () -> {
                    if (seriesFinished(bucketRead("history").optJSONObject(loaded.optString("id")), loaded)) {
                        startPlayer(loaded, episodes, 1, 0L);
                    } else {
                        resumeSeries(loaded, episodes);
                    }
                }, false);
                Button favorite = button("收藏", () -> {}, false);
                favorite.setOnClickListener(v -> toggleFavorite(favorite, loaded, false));
                // The label is recomputed from history every time the page returns from the
                // player. Saved episode 9 for a 6-episode list is shown as 6 because of the clamp.
                screen.onRestore = () -> {
                    JSONObject state = bucketRead("history").optJSONObject(loaded.optString("id"));
                    int resumeEpisode = Math.max(1,
                            Math.min(episodes.length(), state == null ? 1 : state.optInt("episode", 1)));
                    play.setText(seriesFinished(state, loaded)
                            ? "已看完 · 从头再看"
                            : state == null ? "播放第 1 集"
                            : "续看第 " + resumeEpisode + " 集 · " + time(state.optLong("position")));
                    refreshFavorite(favorite, loaded, false);
                };
                screen.onRestore.run();
                pageUi(page).content = play;
                addButton(actions, play);
                addButton(actions,
                        button("选集",
                        () -> episodePage(loaded, episodes, latestEpisode(loaded, episodes)), false));
                addButton(actions, favorite);
                // The season button exists only for titles that parse as a season, and explicit
                // focus links join it to play since they sit in different rows.
                if (PublicSeasons.Title.parse(loaded.optString("title")) != null) {
                    Button seasons = button("其他季", () -> new SeasonPickerPage(this, loaded).show(),
                            false);
                    addButton(more, seasons);
                    play.setId(View.generateViewId());
                    seasons.setId(View.generateViewId());
                    play.setNextFocusDownId(seasons.getId());
                    seasons.setNextFocusUpId(play.getId());
                }
                play.requestFocusFromTouch();
            });
        } catch (Exception e) {
            summary.setText("短剧资料有误");
        }
    }

    // Keeps the largest episode count seen per series id.
    void rememberEpisodeTotal(String id, int total) {
        // Example: known 12, then 10 arrives and nothing changes; then 15 arrives, is stored and
        // the revision counter increases.
        if (id.isEmpty() || total <= 0) return;
        Integer known = seenEpisodeTotals.get(id);
        if (known != null && known >= total) return;
        seenEpisodeTotals.put(id, total);
        episodeTotalsRevision++;
    }

    /**
     * A series counts as finished only when its last episode is marked finished. The total is the
     * largest of the stored count, the given series count and the largest count seen this session;
     * with no finished episodes stored the answer is false.
     */
    boolean seriesFinished(JSONObject state, JSONObject series) {
        if (state == null || EpisodeWatch.stored(state).isEmpty()) return false;
        int total = state.optInt("count");
        if (series != null) {
            total = Math.max(total, series.optInt("count"));
        }
        Integer known = seenEpisodeTotals.get(state.optString("id"));
        return EpisodeWatch.lastEpisodeFinished(state, known != null ? Math.max(total, known) : total);
    }

    /**
     * Records the seek time, which verifiedVideoEnd uses to ignore completion reports within 2 s
     * of a seek, and resets the stall and recommendation clocks. From API 26 SEEK_CLOSEST seeks to
     * the exact frame instead of the nearest sync frame.
     */
    void seekToPosition(long position) {
        lastSeekAt = SystemClock.elapsedRealtime();
        recovery.resetClock();
        recommendations.resetSample();
        if (Build.VERSION.SDK_INT >= 26) {
            Modern26.seek(player, position);
        } else {
            player.seekTo((int) position);
        }
        syncDanmakuClock();
    }

    boolean danmakuEnabled() {
        return prefs != null && prefs.getBoolean("danmaku_enabled", false);
    }

    int danmakuSizeSp() {
        // Size defaults to 20 sp and is passed through the normaliser.
        return DanmakuRules.normalizeSizeSp(prefs != null ? prefs.getInt("danmaku_size", 20) : 20);
    }

    int danmakuMaxLines() {
        // Low-memory devices default to 3 lines, others to 5.
        int fallback = memory != null && memory.lowRam ? 3 : 5;
        return DanmakuRules.normalizeMaxLines(
                prefs == null ? fallback : prefs.getInt("danmaku_lines", fallback), fallback);
    }

    void refreshDanmakuButton() {
        if (playerDanmakuButton == null) return;
        boolean enabled = danmakuEnabled();
        playerDanmakuButton.setText(enabled ? "弹幕：开" : "弹幕：关");
        playerDanmakuButton.setTextColor(enabled ? PINK : Color.WHITE);
        playerDanmakuButton.setContentDescription(enabled ? "关闭弹幕" : "开启弹幕");
    }

    /**
     * Reapplies size, line count and visibility to the overlay and relabels the button.
     */
    void applyDanmakuPreferences() {
        if (danmakuView != null) {
            danmakuView.configure(danmakuSizeSp(), danmakuMaxLines());
            danmakuView.setEnabledVisible(danmakuEnabled());
        }
        refreshDanmakuButton();
    }

    /**
     * Flips the saved switch, applies it and starts a download if danmaku became enabled.
     */
    void toggleDanmaku() {
        if (prefs != null) {
            prefs.edit().putBoolean("danmaku_enabled", !danmakuEnabled()).apply();
        }
        applyDanmakuPreferences();
        syncDanmakuClock();
        if (danmakuEnabled()) {
            loadDanmakuIfNeeded();
        }
    }

    /**
     * The overlay clock runs only when playback is really progressing; after the end it is parked
     * at the duration, and during the hold gesture it runs at 2x.
     */
    void syncDanmakuClock() {
        if (danmakuView == null) return;
        int position = (int) pendingSeek;
        boolean running = false;
        if (player != null && prepared) {
            try {
                position = ended ? player.getDuration() : player.getCurrentPosition();
                if (activityVisible && wantPlaying && !ended && !resuming && !buffering && !recovery.active()
                        && qualityChange == null && player.isPlaying()) {
                    running = true;
                }
            } catch (Exception ignored) {}
        }
        danmakuView.syncClock(position, running, temporarySpeed ? 2.0F : speed);
    }

    /**
     * Clearing the id lets the next loadDanmakuIfNeeded call start again for the same video.
     */
    void cancelDanmakuLoad() {
        if (danmakuJob != null) {
            danmakuJob.cancel(true);
            danmakuJob = null;
        }
        danmakuVideoId = "";
    }

    /**
     * Loads danmaku at most once per primary video id while enabled. The duration is needed to
     * spread items; 180000 ms is used until the prepared player reports one.
     */
    void loadDanmakuIfNeeded() {
        if (danmakuView == null || danmakuClient == null || !danmakuEnabled() || current == null
                || primaryVideoId.isEmpty()) return;
        String seriesId = current.optString("id");
        String videoId = primaryVideoId;
        if (seriesId.isEmpty() || videoId.equals(danmakuVideoId)) return;
        if (danmakuJob != null) {
            danmakuJob.cancel(true);
        }
        danmakuVideoId = videoId;
        // Three minutes until the real duration is known.
        int duration = 180000;
        if (player != null && prepared) {
            try {
                int known = player.getDuration();
                if (known > 0) duration = known;
            } catch (Exception ignored) {}
        }
        // The items apply only if the media generation and the video are unchanged when the
        // download finishes.
        int generation = mediaGeneration;
        int durationMs = duration;
        danmakuJob = io.submit(() -> {
            List items = danmakuClient.load(seriesId, videoId, durationMs);
            ui.post(() -> {
                if (!released && generation == mediaGeneration && danmakuView != null
                        && videoId.equals(danmakuVideoId)) {
                    danmakuView.setItems(items);
                    syncDanmakuClock();
                }
            });
        });
    }

    /**
     * Latest watched episode clamped to the list; a missing entry gives 1, and saved episode 9
     * with 6 episodes gives 6.
     */
    int latestEpisode(JSONObject series, JSONArray episodes) {
        JSONObject state = bucketRead("history").optJSONObject(series.optString("id"));
        int last = state == null ? 1 : state.optInt("episode", 1);
        return Math.max(1, Math.min(episodes.length(), last));
    }

    /**
     * Stored resume position for that episode of the series.
     */
    int episodeResume(JSONObject series, int episode) {
        JSONObject state = bucketRead("history").optJSONObject(series.optString("id"));
        return EpisodeProgress.position(EpisodeProgress.read(state), episode);
    }

    /**
     * Continues with the latest watched episode at its stored position.
     */
    void resumeSeries(JSONObject series, JSONArray episodes) {
        startSelectedEpisode(series, episodes, latestEpisode(series, episodes));
    }

    void startSelectedEpisode(JSONObject series, JSONArray episodes, int episode) {
        startPlayer(series, episodes, episode, episodeResume(series, episode));
    }

    /**
     * Opens an episode grid page; returning from the player refreshes the grid with the focus
     * saved on the back stack.
     */
    void episodePage(JSONObject series, JSONArray episodes, int selected) {
        LinearLayout page = shell(series.optString("title") + " · 选集");
        EpisodeGrid grid = new EpisodeGrid(this, series, episodes, selected, false, null);
        body(page).addView(grid.view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        show(page, "选集", null, true);
        screen.onRestore = () -> grid.refresh(screen.focus);
        grid.show();
    }

    /**
     * An independent service uses the full settings page; otherwise a form for service address and
     * pairing code is shown.
     */
    void settings() {
        if (api != null && api.independent()) {
            standaloneSettings();
            return;
        }
        LinearLayout page = shell("播放服务");
        body(page).addView(text("目录可直接浏览；播放仍需电脑伴随服务。USB 测试可使用 ADB 端口转发。",
                18, muted()));
        EditText base = new EditText(this);
        base.setTextColor(ink());
        base.setHintTextColor(muted());
        base.setSingleLine();
        base.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        base.setText(prefs.getString("base", "http://127.0.0.1:8768"));
        body(page).addView(base);
        EditText token = new EditText(this);
        token.setTextColor(ink());
        token.setHintTextColor(muted());
        token.setSingleLine();
        token.setHint("输入伴随服务显示的配对码");
        token.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        token.setText(prefs.getString("token", ""));
        body(page).addView(token);
        TextView status = text("", 17, muted());
        body(page).addView(status);
        // The new Api replaces the current one immediately; base and token are saved only when the
        // health check returns the expected service name. Otherwise the thrown exception makes
        // request show its format message.
        Button save = button("保存并检查连接", () -> {
            try {
                Api checked = this.api = new Api(base.getText().toString(), token.getText().toString());
                request("/health", status, result -> {
                    if (!result.optString("service").equals("lordavio-tv-bridge")) {
                        throw new Exception();
                    }
                    // commit writes synchronously, so the settings are on disk before the status
                    // line reports success.
                    prefs.edit().putString("base", checked.base).putString("token", checked.token).commit();
                    status.setText("已连接 · 电脑伴随服务");
                });
            } catch (Exception e) {
                status.setText(e.getMessage());
            }
        }, false);
        body(page).addView(save);
        Button autoplay = button("自动连播：" + (prefs.getBoolean("autoplay", true) ? "开" : "关"),
                () -> {}, false);
        // Autoplay defaults to on and the label follows each toggle.
        autoplay.setOnClickListener(v -> {
            boolean enabled = !prefs.getBoolean("autoplay", true);
            prefs.edit().putBoolean("autoplay", enabled).commit();
            autoplay.setText("自动连播：" + (enabled ? "开" : "关"));
        });
        body(page).addView(autoplay);
        body(page).addView(text("版本 0.1.0 · 非官方个人测试版本", 15, muted()));
        show(page, "设置", save, true);
    }

    void standaloneSettings() {
        new TvSettings(this, false).page();
    }

    /**
     * True only while the sleep episode and series are the ones playing, so a series or episode
     * change ends this mode.
     */
    private boolean sleepAfterCurrentEpisode() {
        return sleepEpisode == episode && current != null &&
        sleepSeriesId.equals(current.optString("id"));
    }

    /**
     * Clamped to 0..2; fitVideo reads 1 as crop and 2 as stretch.
     */
    int scaleMode() {
        return Math.max(0, Math.min(2, prefs.getInt("scale_mode", 0)));
    }

    /**
     * Only 5, 10 and 30 are accepted; 15 or a missing value gives 10.
     */
    int seekSeconds() {
        int s = prefs.getInt("seek_seconds", 10);
        return (s == 5 || s == 30) ? s : 10;
    }

    void refreshSeekLabels() {
        if (rewindButton != null) rewindButton.setText("−" + seekSeconds() + " 秒");
        if (forwardButton != null) forwardButton.setText("+" + seekSeconds() + " 秒");
    }
    /**
     * Checked by the posted sleepStop, on resume and at episode end; returns true when it stopped
     * playback.
     */
    private boolean stopIfTimerDue() {
        if (sleepDeadline != 0 && sleepDeadline <= SystemClock.elapsedRealtime() &&
                player != null) {
            finishSleep("定时已到，播放已结束");
            return true;
        }
        return false;
    }

    /**
     * Any new timer clears after-episode mode. Without a player the timer stays off; 30 minutes
     * gives a deadline 1800000 ms ahead and a matching delayed stop.
     */
    void setSleepMinutes(int minutes) {
        ui.removeCallbacks(sleepStop);
        sleepEpisode = 0; sleepSeriesId = "";
        sleepMinutes = player == null ? 0 : Math.max(0, minutes);
        sleepDeadline = sleepMinutes == 0 ? 0 :
                SystemClock.elapsedRealtime() + sleepMinutes * 60_000L;
        if (sleepMinutes > 0)
            ui.postDelayed(sleepStop, sleepMinutes * 60_000L);
    }

    /**
     * Switches to stopping after this episode; the prefetch of the next one is no longer useful
     * and is cancelled.
     */
    void setSleepAfterEpisode() {
        if (current == null || ended) {
            Toast.makeText(this, "开始播放后可设置播完本集", Toast.LENGTH_SHORT).show();
            return;
        }
        setSleepMinutes(0);
        sleepEpisode = episode;
        sleepSeriesId = current.optString("id");
        cancelPrefetch();
    }

    /**
     * Example: 61 s left gives (61000+59999)/60000 = 2 minutes; 0.5 s left still shows 1 because
     * of the floor. After-episode mode takes precedence over any deadline.
     */
    String sleepLabel() {
        if (sleepAfterCurrentEpisode()) return "定时停止：播完本集";
        // Remaining minutes, rounded up.
        return "定时停止：" + (sleepDeadline == 0 ? "关闭" :
                Math.max(1, (sleepDeadline - SystemClock.elapsedRealtime() + 59_999) / 60_000) +
                        " 分钟后");
    }
    /**
     * Stops the player and returns to the page below before the long message appears.
     */
    private void finishSleep(String message) {
        stopPlayer();
        restore();
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the settings drawer over the player unless it, the season picker or no player view is
     * present; an open episode overlay is closed first.
     */
    void playerSettings() {
        cancelSeasonAdvance();
        cancelConfirmHold();
        if (playback == null || playerSeasonPicker != null ||
                playback.findViewWithTag("settings-overlay") != null) return;
        if (playback.findViewWithTag("episode-overlay") != null) {
            closeEpisodeOverlay();
        }
        if (cleanViewing) {
            showControls();
        }
        new TvSettings(this, true).drawer();
    }

    /**
     * After removing the drawer, focus returns to the view that was focused before it opened, if
     * that view is still attached.
     */
    void closeSettingsOverlay() {
        if (playback == null) return;
        View overlay = playback.findViewWithTag("settings-overlay");
        if (overlay != null) playback.removeView(overlay);
        showControls();
        if (overlayReturnFocus != null &&
                overlayReturnFocus.isAttachedToWindow()) {
            overlayReturnFocus.requestFocusFromTouch();
        }
        overlayReturnFocus = null;
        scheduleHide();
    }

    /**
     * Stored as a JSON array, newest first; unreadable data gives an empty list.
     */
    JSONArray searchHistory() {
        try { return new JSONArray(prefs.getString("search_history", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    /**
     * Keeps at most six queries, newest first. The query is cut to 80 code points so surrogate
     * pairs stay whole; duplicates are judged by the normalised form, and stored entries that
     * normalise to empty are dropped because "" is pre-seeded.
     */
    void rememberSearch(String raw) {
        String query = raw.trim();
        if (query.isEmpty()) return;
        int end = query.offsetByCodePoints(0,
                Math.min(80, query.codePointCount(0, query.length())));
        query = query.substring(0, end);
        JSONArray old = searchHistory();
        JSONArray next = new JSONArray();
        next.put(query);
        HashSet<String> seen = new HashSet<>();
        seen.add("");
        seen.add(SavedLibraryPage.normalize(query));
        for (int i = 0; i < old.length() && next.length() < 6; i++) {
            String value = old.optString(i);
            if (seen.add(SavedLibraryPage.normalize(value))) next.put(value);
        }
        prefs.edit().putString("search_history", next.toString()).apply();
    }

    /**
     * Queries that normalise to nothing are ignored and never stored.
     */
    void searchFor(String raw) {
        String query = raw.trim();
        if (SavedLibraryPage.normalize(query).isEmpty()) return;
        rememberSearch(query);
        home("搜索结果", query);
    }


    void manageSaved(String bucket) {
        manageSaved(bucket, 0);
    }

  /**
   * Lists a bucket newest first, 20 rows per page; page is an item offset, so page 40 of 45 items
   * shows the last 5 rows.
   */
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
    Collections.sort(items, (a, b) -> Long.compare(b.optLong("updated"), a.optLong("updated")));
    ArrayList<View> views = new ArrayList<>();
    int limit = Math.min(page + 20, items.size());
    for (JSONObject item : items.subList(Math.min(page, items.size()), limit)) {
      Button row = button(item.optString("title") + "    ·    移除", () -> {}, false);
      row.setSingleLine();
      row.setEllipsize(TextUtils.TruncateAt.END);
      row.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(52));
      lp.setMargins(0, dp(4), 0, dp(4));
      list.addView(row, lp);
      views.add(row);
      row.setOnClickListener(v -> {
        // Removal rereads the bucket, writes it back, clears the stack and rebuilds from the first
        // page.
        AlertDialog dialog = dialog(false).setTitle("移除这条记录？").setMessage(item.optString("title")).setNegativeButton("取消", null).setPositiveButton("移除", (d, which) -> {
          JSONObject b = bucket(key);
          b.remove(item.optString("id"));
          prefs.edit().putString(key, b.toString()).apply();
          back.clear();
          manageSaved(key);
        }).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocusFromTouch());
        dialog.show();
      });
    }
    Button previous = null;
    if (items.size() > 20) {
      LinearLayout nav = row();
      // Previous is clamped at offset 0 and next stays put past the end, so both are harmless at
      // the edges.
      previous = button("上一页", () -> manageSaved(key, Math.max(0, page - 20)), false);
      addButton(nav, previous);
      addButton(nav, button("下一页", () -> {
                final int next = page + 20;
                manageSaved(key, next < items.size() ? next : page);
            }, false));
      list.addView(nav);
    }
    if (views.isEmpty()) list.addView(text("暂无记录", 18, muted()));
    Button back = button("返回" + title.replace("管理", ""), () -> chooseSection(key.equals("favorites") ? "收藏" : "历史"), false);
    body(root).addView(back);
    // An empty list makes the return button the content anchor and initial focus.
    pageUi(root).content = views.isEmpty() ? back : views.get(0);
    show(root, title, pageUi(root).content, false);
    // A single-column grid; DOWN from the last row reaches paging when it exists, otherwise the
    // return button.
    wireGrid(views, 1, pageUi(root).top, previous == null ? back : previous);
  }

  // Splits the history entries into finished series and series still in progress.
  static void classifyHistory(MainActivity activity, JSONObject history, JSONObject favorites, Set<String> finished, Set<String> inProgress) {
    // The favourites entry is used as the series argument so its count can raise the episode
    // total.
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

  /**
   * Builds a ranked recommendation pool in the background and starts the first pick that loads,
   * showing a cancellable progress dialog meanwhile. The cancelled flag is shared by the dialog
   * and the worker so either side can stop the other.
   */
  void openRecommendedFeed() {
    if (feedLoadingDialog != null || feedLoadingJob != null) return;
    final Api api = this.api;
    if (api == null || !api.ready()) {
      Toast.makeText(this, "请先在设置中连接播放服务", Toast.LENGTH_SHORT).show();
      return;
    }
    final int generation = this.generation;
    final boolean[] cancelled = {false};
    AlertDialog dialog = dialog(false)
      .setTitle("推荐").setMessage("正在为你挑选推荐好剧…")
      .setNegativeButton("取消", (d, which) -> { cancelled[0] = true; if (feedLoadingJob != null) { feedLoadingJob.cancel(true); feedLoadingJob = null; } }).create();
    dialog.setOnCancelListener(d -> { cancelled[0] = true; if (feedLoadingJob != null) { feedLoadingJob.cancel(true); feedLoadingJob = null; } });
    dialog.setOnDismissListener(d -> { if (feedLoadingDialog == dialog) feedLoadingDialog = null; });
    feedLoadingDialog = dialog;
    dialog.show();
    Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
    if (negative != null) negative.post(negative::requestFocusFromTouch);
    // Settings are read on the main thread before the worker starts, so the worker uses stable
    // values.
    final String preferredBase = catalogMode; final int qualityPreference = qualityCeiling(); final boolean learn = learnRecommendations(); final String previousSeries = lastRecommendedSeriesId; final RecommendationRules.AccountTasteProfile taste = accountManager == null ? null : accountManager.tasteProfile();
    feedLoadingJob = io.submit(() -> {
      try {
        JSONArray source = new JSONArray();
        HashSet<String> seenInputs = new HashSet<>(); List<String> hidden = recommendations.hiddenFormats(); List<String> liked = recommendations.likedFormats(); ArrayList<String> formats = new ArrayList<>();
        // Format order: the account's dominant format when learning is on and its share is at
        // least 0.55, then the current mode, then liked formats, then FORMAT_KEYS until two are
        // listed; hidden formats are skipped. With nothing learned and mode "short", the list is
        // "short" plus the first other key.
        if (learn && taste != null && taste.dominantFormatShare >= 0.55 && !taste.dominantFormat.isEmpty() && !hidden.contains(taste.dominantFormat)) formats.add(taste.dominantFormat); if (!hidden.contains(preferredBase) && !formats.contains(preferredBase)) formats.add(preferredBase); for (int li = 0; li < liked.size(); li++) { final String f = liked.get(li); if (!formats.contains(f) && !hidden.contains(f)) formats.add(f); } for (final String f : RecommendationRules.FORMAT_KEYS) { if (formats.size() >= 2) break; if (!formats.contains(f) && !hidden.contains(f)) formats.add(f); } if (formats.isEmpty()) formats.add(preferredBase);
        // Low-memory devices browse one format, others up to two.
        final int fetchBases = memory.lowRam ? 1 : Math.min(2, formats.size());
        for (int b = 0; b < fetchBases; b++) {
          if (cancelled[0] || Thread.currentThread().isInterrupted()) return;
          final String base = formats.get(b);
          try {
            final Catalog.Result rows = catalog.browsePage("全部", base, false);
            // Entries are copied, deduplicated by id and tagged with the format they came from.
            for (int r = 0; r < rows.items.length(); r++) { final JSONObject entry = rows.items.optJSONObject(r); if (entry != null) { final String seriesId = entry.optString("id"); if (!seriesId.isEmpty() && seenInputs.add(seriesId)) { final JSONObject item = new JSONObject(entry.toString()); if (!item.has("catalog_mode")) item.put("catalog_mode", base); source.put(item); } } }
          } catch (Exception ignored) {}
        }
        // Preferred queries use a known category path when one exists, or search when it needs no
        // setup; at most 12 entries per query are added.
        if (learn && !cancelled[0]) { String firstFormat = formats.get(0); final List<String> recQ = recommendations.preferredQueries(taste, firstFormat, memory.lowRam ? 1 : 2); for (int qi = 0; qi < recQ.size(); qi++) { if (cancelled[0] || Thread.currentThread().isInterrupted()) return; final String recBase = recQ.get(qi); final String recPath = PublicCategories.path(recBase, firstFormat); try { final Catalog.Result rec = recPath != null ? catalog.browsePage(recBase, firstFormat, false) : (catalog.requiresSearchSetup() ? null : catalog.searchPage(recBase, firstFormat, false)); if (rec != null) { for (int r = 0; r < Math.min(12, rec.items.length()); r++) { JSONObject entry = rec.items.optJSONObject(r); if (entry == null) continue; String seriesId = entry.optString("id"); if (!seriesId.isEmpty() && seenInputs.add(seriesId)) { JSONObject item = new JSONObject(entry.toString()); if (!item.has("catalog_mode")) item.put("catalog_mode", firstFormat); source.put(item); } } } } catch (Exception ignored) {} } }
        // History is split into finished and in-progress series before ranking; an empty ranking
        // ends with the failure toast.
        final long now = System.currentTimeMillis(); final JSONObject historyBucket = bucketRead("history"), favoriteBucket = bucketRead("favorites"); final HashSet<String> finished = new HashSet<>(), inProgress = new HashSet<>(); classifyHistory(this, historyBucket, favoriteBucket, finished, inProgress); final List<Recommendations.HomePick> rankedInput = recommendations.rankFeedPool(source, historyBucket, favoriteBucket, finished, inProgress, taste, previousSeries, learn, now); if (rankedInput.isEmpty()) throw new Exception("暂无可推荐短剧");
        // Up to three ranked picks are tried; a pick counts only if its episodes load and the
        // media request for the start episode completes without throwing.
        final int feedDetailCount = Math.min(3, rankedInput.size());
        for (int pi = 0; pi < feedDetailCount; pi++) {
          if (cancelled[0] || Thread.currentThread().isInterrupted()) return;
          final Recommendations.HomePick pick = rankedInput.get(pi);
          try {
            final String id = pick.item.getString("id"); final JSONObject detail = api.json("/episodes?id=" + Api.q(id)); final JSONObject series = detail.getJSONObject("series"); Recommendations.copyMetadata(pick.item, series); if (!series.has("catalog_mode")) series.put("catalog_mode", pick.item.optString("catalog_mode", preferredBase)); final JSONArray seriesEpisodes = detail.getJSONArray("episodes"); if (seriesEpisodes.length() == 0) continue; final int startEpisode = latestEpisode(series, seriesEpisodes), startPosition = episodeResume(series, startEpisode); api.media(id, startEpisode, qualityPreference);
            if (cancelled[0] || Thread.currentThread().isInterrupted()) return;
            // The queue starts at the pick that loaded and wraps around to the earlier ones.
            final List<Recommendations.HomePick> ordered = new ArrayList<>(rankedInput.size()); for (int oi = pi; oi < rankedInput.size(); oi++) ordered.add(rankedInput.get(oi)); for (int oi = 0; oi < pi; oi++) ordered.add(rankedInput.get(oi));
            // The result is discarded if the user cancelled, left the page or the activity ended;
            // otherwise the remembered series, mode and recommendation state are updated before
            // playback starts.
            ui.post(() -> { feedLoadingJob = null; if (feedLoadingDialog != null) { feedLoadingDialog.dismiss(); feedLoadingDialog = null; } if (cancelled[0] || generation != this.generation || released) return; lastRecommendedSeriesId = series.optString("id"); catalogMode = series.optString("catalog_mode", catalogMode); recommendations.markFeedSeen(lastRecommendedSeriesId, System.currentTimeMillis()); persistRecommendations(); discoveryQueue.startPicks(ordered, true); startPlayer(series, seriesEpisodes, startEpisode, startPosition); });
            return;
          } catch (Exception ignored) {}
          if (Thread.currentThread().isInterrupted()) return;
        }
        // Reached when none of the picks could start; it, like every earlier error, falls through
        // to the toast below.
        throw new Exception("推荐片单暂时无法起播，请稍后重试");
      } catch (Exception ignored) {
      }
      // The toast is skipped when the user cancelled.
      ui.post(() -> { feedLoadingJob = null; if (feedLoadingDialog != null) { feedLoadingDialog.dismiss(); feedLoadingDialog = null; } if (!cancelled[0] && !released) Toast.makeText(this, "暂时没有可播推荐，请稍后重试", Toast.LENGTH_LONG).show(); });
    });
  }

  /**
   * Learning needs both personal recommendations and history recording switched on.
   */
  boolean learnRecommendations() { return prefs.getBoolean("personal_recommendations", true) && prefs.getBoolean("record_history", true); }
  void persistRecommendations() { if (recommendations != null && prefs != null) prefs.edit().putString("recommendations", recommendations.serialize()).apply(); }
  /**
   * The sample counts as active watching only while playing normally and visible. Recommendation
   * state is persisted at most every 15 s.
   */
  void sampleRecommendation(int position, int duration) { if (current == null) return; final long now = System.currentTimeMillis(); recommendations.sample(current, episode, episodes.length(), position, duration, SystemClock.elapsedRealtime(), learnRecommendations() && activityVisible && prepared && !resuming && !buffering && player.isPlaying(), temporarySpeed ? 2f : speed, now); if (now - recommendationSaveAt >= 15000L) { persistRecommendations(); recommendationSaveAt = now; } }
  /**
   * Finds a different series in the background and starts it at episode 1. One request runs per
   * generation. When the watched series is judged an early quit on episode 1, its genre is
   * skipped.
   */
  void recommendNext(JSONObject watched) {
    if (recommendationTicket == generation) return;
    final int ticket = recommendationTicket = generation; final Api localApi = api; final String mode = watched == null ? catalogMode : watched.optString("catalog_mode", catalogMode); final String watchedId = watched == null ? "" : watched.optString("id"); final boolean early = watched != null && learnRecommendations() && this.recommendations.early(watched) && player != null && episode == 1 && prepared && failure.isEmpty(); final String skip = early ? Recommendations.genre(watched) : ""; final Recommendations selector = learnRecommendations() ? recommendations : this.recommendations.neutral(); final long now = System.currentTimeMillis(); final String first = selector.query(mode, skip, now); Toast.makeText(this, "正在找下一部…", Toast.LENGTH_SHORT).show(); io.execute(() -> {
    try {
      final JSONArray source = new JSONArray(); boolean stale = false; String query = first;
      // Two browse rounds with different queries; a query with no known category path browses
      // everything in the mode.
      for (int attempt = 0; attempt < 2; attempt++) {
        if (ticket != generation || released) return;
        try { final Catalog.Result rows = catalog.browsePage(PublicCategories.path(query, mode) == null ? "全部" : query, mode, false); stale |= rows.stale; for (int i = 0; i < rows.items.length(); i++) source.put(rows.items.getJSONObject(i)); } catch (Exception ignored) { if (Thread.currentThread().isInterrupted()) return; }
        // If the selector repeats the first query, the first genre that differs from it and from
        // the skipped genre is used.
        query = selector.query(mode, skip, now); if (query.equals(first)) for (String value : mode.equals("ai") ? AiCatalog.GENRES : Recommendations.GENRES) if (!value.equals(first) && !value.equals(skip)) { query = value; break; }
      }
      JSONObject choice = selector.pick(source, mode, watchedId, skip, now); if (choice == null) throw new Exception("No unseen recommendation");
      final JSONObject detail = localApi.json("/episodes?id=" + Api.q(choice.getString("id"))); final JSONObject series = detail.getJSONObject("series"); Recommendations.copyMetadata(choice, series); series.put("catalog_mode", mode); final JSONArray seriesEpisodes = detail.getJSONArray("episodes"); if (seriesEpisodes.length() == 0) throw new Exception("No episodes");
      // When replacing a playing or detail page, detail, episode and player entries are popped
      // from the top of the stack so BACK does not return to them.
      final boolean staleResult = stale; ui.post(() -> { if (ticket != generation || released) return; recommendationTicket = -1; if (early) recommendations.skipped(watched, System.currentTimeMillis()); boolean replace = player != null || (screen != null && screen.name.equals("详情")); if (player != null) stopPlayer(); if (replace) { screen = null; while (!back.isEmpty() && (back.peek().name.equals("详情") || back.peek().name.equals("选集") || back.peek().name.equals("播放"))) back.pop(); } if (staleResult) Toast.makeText(this, "目录暂不可用，使用上次结果", Toast.LENGTH_SHORT).show(); catalogMode = mode; startPlayer(series, seriesEpisodes, 1, 0); });
    } catch (Exception e) { ui.post(() -> { if (ticket != generation || released) return; recommendationTicket = -1; Toast.makeText(this, "暂时没找到合适的新剧，请稍后再试", Toast.LENGTH_LONG).show(); }); }
    });
  }

  /**
   * Cancels the prefetch future and purges cancelled futures from the media queue.
   */
  void cancelPrefetch() {
    if (prefetchJob != null) { prefetchJob.cancel(true); prefetchJob = null; }
    prefetchKey = ""; mediaIo.purge(); }

  int qualityCeiling() { return PlaybackQuality.ceiling(prefs.getInt("quality", 0), memory.lowRam); }

  /**
   * Automatic recovery after stalls defaults to on.
   */
  boolean autoRecoverPlayback() {
    return prefs.getBoolean("auto_recover_playback", true);
  }

    void setAutoRecoverPlayback(boolean enabled) {
        prefs.edit().putBoolean("auto_recover_playback", enabled).apply();
        if (!enabled) stopPlaybackRecovery();
    }

    /**
     * Runs each tick: the stall clock is reset whenever progress is not expected. An active
     * recovery succeeds once the position passes the restart point by 250 ms, and the last 1.5 s
     * of an episode never counts as a stall.
     */
    void observePlayback(int currentPosition, int duration) {
        if (!activityVisible || !wantPlaying || ended || resuming || !renderedCurrent || !failure.isEmpty() || (playerSeasonPicker != null && playerSeasonPicker.switching())) {
            recovery.resetClock();
            return;
        }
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
        if (duration - currentPosition <= 1500) {
            recovery.resetClock();
            return;
        }
        if (recovery.stalled(SystemClock.elapsedRealtime(), currentPosition)) {
            playbackTimedOut();
        }
    }
    /**
     * Decides what to do when playback stops advancing: fail a quality change, fail when not yet
     * playing or already recovering, or restart the same episode at the current position with a
     * fresh source.
     */
    void playbackTimedOut() {
        if (player == null || !activityVisible || ended) return;
        if (qualityChange != null) {
            failPlayback("换档超时", true);
            return;
        }
        if (!wantPlaying) return;
        if (!prepared || resuming || recovery.active()) {
            failPlayback("连接或缓冲超时，请重试本集", true);
            return;
        }
        pendingSeek = player.getCurrentPosition();
        saveProgress();
        int duration = player.getDuration();
        // Recovery is skipped before the first frame, at position 0, within 1.5 s of the end,
        // during a season switch, with an independent service lacking a video id, when switched
        // off, or when no attempt is left.
        if (!renderedCurrent || pendingSeek <= 0 || duration - pendingSeek <= 1500
                || (playerSeasonPicker != null && playerSeasonPicker.switching())
                || (api.independent() && primaryVideoId.isEmpty())
                || !autoRecoverPlayback() || !recovery.takeAttempt()) {
            failPlayback("连接或缓冲超时，请重试本集", true);
            return;
        }
        int savedPosition = (int) pendingSeek;
        String videoId = primaryVideoId;
        if (cleanViewing) showControls();
        // The reloaded source must show progress within 60 s, and the pause button turns into a
        // stop control for the attempt.
        playEpisode(episode, savedPosition, false, true);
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
    /**
     * During a quality change the first failure returns to the previous quality at the same
     * position; if that is not possible, or restoring fails too, the episode is marked failed with
     * the position kept.
     */
    void failPlayback(String message, boolean releaseDecoder) {
        if (qualityChange != null) {
            QualityChange change = qualityChange;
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
    /**
     * Leaves the player stopped with failure set and the pause button offering a retry;
     * togglePause then replays the episode at pendingSeek with a fresh source. A failed recovery
     * keeps its restart position.
     */
    private void showPlaybackFailure(String message, boolean releaseDecoder) {
        closeTimeLocator();
        cancelConfirmHold();
        ui.removeCallbacks(stallTimeout);
        ui.removeCallbacks(recoveryTimeout);
        ui.removeCallbacks(hideChrome);
        if (recovery.active()) pendingSeek = recovery.position;
        recovery.clearAttempt();
        // Captured before cancelMedia(), which clears the selection.
        boolean selectionVisible = episodeSelectionVisible();
        if (releaseDecoder || selectionVisible) cancelMedia();
        if (selectionVisible) updateEpisodeAction();
        // A released decoder must be reset before the next prepare.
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
    /**
     * Prefetches the next episode only with an independent service, autoplay on, no repeat or
     * sleep-after-episode, not on the last episode, at least 2 s in and within the last 60 s; a
     * 180 s episode starts at 120 s.
     */
    void maybePrefetch(int currentPosition, int duration) {
        if (SystemClock.elapsedRealtime() < prefetchDisabledUntil
                || !activityVisible || !wantPlaying || buffering || resuming || episodeSelectionVisible() || sleepAfterCurrentEpisode() || !api.independent()
                || !prefs.getBoolean("autoplay", true) || prefs.getBoolean("repeat_one", false)
                || episode >= episodes.length() || currentPosition < 2_000
                || duration - currentPosition > 60_000) return;
        String key = current.optString("id") + ":" + (episode + 1) + ":" + qualityCeiling();
        if (key.equals(prefetchKey)) return;
        prefetchKey = key;
        Api api = this.api;
        String videoId = current.optString("id");
        int nextEpisode = episode + 1;
        int maxHeight = qualityCeiling();
        prefetchJob = mediaIo.submit(() -> {
            try { api.prefetch(videoId, nextEpisode, maxHeight); }
            catch (Exception ignored) { }
        });
    }
    /**
     * If a live prefetch already targets this episode it is kept, and only the running media job
     * is cancelled; otherwise all media work is cancelled.
     */
    void cancelMediaForEpisode(int targetEpisode) {
        String targetKey = current.optString("id") + ":" + targetEpisode + ":" + qualityCeiling();
        if (prefetchJob == null || prefetchJob.isCancelled() || !targetKey.equals(prefetchKey)) { cancelMedia(); return; }
        mediaGeneration++;
        if (mediaJob != null) { mediaJob.cancel(true); mediaJob = null; }
    }
    boolean episodeSelectionVisible() { return requestedEpisode != 0 || failedEpisodeSelection != 0; }
    private void clearEpisodeSelection() {
        requestedEpisode = 0;
        failedEpisodeSelection = 0;
        automaticEpisodeRequest = false;
        ui.removeCallbacks(episodeRequestTimeout);
    }
    /**
     * Relabels the episode buttons. Playing 5 with 7 requested, next reads as a cancel and
     * previous is disabled; a failed request for 7 turns next into a retry; after the last episode
     * of a season title, next offers other seasons.
     */
    private void updateEpisodeAction() {
        if (nextButton == null) return;
        View focused = getCurrentFocus();
        boolean otherSeason = ended && episode == episodes.length() && PublicSeasons.Title.parse(current.optString("title")) != null;
        int focusedEpisode = requestedEpisode != 0 ? requestedEpisode : failedEpisodeSelection;
        Button selectedAction = focusedEpisode == 0 ? null : episodeActionFor(focusedEpisode);
        String selectionText = requestedEpisode != 0 ? "取消切集" : "重试第 " + focusedEpisode + " 集";
        setEpisodeAction(previousButton, selectedAction == previousButton
                ? selectionText
                : "上一集",
                selectedAction != null ? selectedAction == previousButton : episode > 1);
        setEpisodeAction(nextButton, selectedAction == nextButton ? selectionText
                : otherSeason ? "其他季" : "下一集",
                selectedAction != null ? selectedAction == nextButton : otherSeason || episode < episodes.length());
        // A button that just became disabled loses focus to an enabled neighbour or the pause
        // button.
        if ((focused == previousButton && !previousButton.isEnabled())
                || (focused == nextButton && !nextButton.isEnabled())) {
            View replacement = previousButton.isEnabled() ? previousButton : nextButton.isEnabled() ? nextButton : pauseButton;
            replacement.requestFocusFromTouch();
        }
    }
    private Button episodeActionFor(int targetEpisode) {
        return targetEpisode < episode ? previousButton : nextButton;
    }
    private void setEpisodeAction(Button button, String text, boolean enabled) {
        button.setText(text);
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.35f);
    }
    /**
     * While a request is pending, the button in its direction cancels it; after a failure, that
     * button retries with a fresh source. Past the last episode of an ended season it opens the
     * season picker.
     */
    private void navigateEpisode(int offset) {
        if (cancelSeasonAdvance()) return;
        Button target = offset < 0 ? previousButton : nextButton;
        if (requestedEpisode != 0) {
            if (target == episodeActionFor(requestedEpisode)) dismissEpisodeSelection();
            return;
        }
        if (failedEpisodeSelection != 0) {
            if (target == episodeActionFor(failedEpisodeSelection)) selectEpisode(failedEpisodeSelection, false, true);
            return;
        }
        int targetEpisode = episode + offset;
        if (targetEpisode >= 1 && targetEpisode <= episodes.length()) selectEpisode(targetEpisode);
        else if (offset > 0 && ended) openPlayerSeasons();
    }
    /**
     * Returns true when a selection was dismissed, which BACK uses to stop there.
     */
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
    /**
     * Three routes: the healthy current episode dismisses any selection; an unprepared, failed,
     * changing or recovering player switches at once; otherwise the source resolves in the
     * background while the current episode keeps playing, and the switch happens when it arrives.
     */
    private void selectEpisode(int target, boolean automatic, boolean forceRefresh) {
        if (player == null || target < 1 || target > episodes.length() || target == requestedEpisode) return;
        if (target == episode && prepared && !ended && failure.isEmpty() && qualityChange == null && !recovery.active()) {
            dismissEpisodeSelection();
            return;
        }
        if (!prepared || !failure.isEmpty() || qualityChange != null || recovery.active() || target == episode) {
            playEpisode(target, episodeResume(current, target), automatic, forceRefresh);
            return;
        }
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
                    if (selectionGeneration != mediaGeneration || requestedEpisode != selectedEpisode || !activityVisible || released) return;
                    // Autoplay requests are dropped if autoplay was turned off or repeat turned on
                    // meanwhile.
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
        // After 90 s without a source the request is treated as failed.
        ui.postDelayed(episodeRequestTimeout, 90_000);
    }
    /**
     * Ignored unless the failing episode is still the one requested.
     */
    private void episodeSourceFailed(int targetEpisode) {
        if (targetEpisode == 0 || requestedEpisode != targetEpisode || released) return;
        cancelMedia();
        failedEpisodeSelection = targetEpisode;
        updateEpisodeAction();
        showControls();
        status.setText(playbackTitle());
        if (playerOverlay() == null && hasWindowFocus()) episodeActionFor(targetEpisode).requestFocusFromTouch();
    }
    /**
     * Without a player or after the end the choice is only saved. Otherwise playback restarts at
     * the same place, capped 500 ms before the end: 59800 ms of 60000 restarts at 59500 ms.
     */
    void changeQuality(int quality) {
        quality = PlaybackQuality.index(quality);
        if (player == null || ended) { prefs.edit().putInt("quality", quality).apply(); return; }
        if (qualityChange != null || recovery.active()) return;
        if (quality == prefs.getInt("quality", 0) && failure.isEmpty()) return;
        boolean prepared = this.prepared && !resuming;
        int total = prepared ? player.getDuration() : seek.getMax();
        int seekTarget = (int) (prepared ? player.getCurrentPosition() : pendingSeek);
        int restoreTarget = prepared ? Math.min(seekTarget, Math.max(0, total - 500)) : seekTarget;
        QualityChange change = new QualityChange(quality, restoreTarget, total, primaryVideoId, prepared);
        closeSettingsOverlay();
        cancelPrefetch();
        playEpisode(episode, restoreTarget, false, false, null, change, wantPlaying || !failure.isEmpty());
    }
    /**
     * Drops every pending selection, prefetch and queued media job, and increments mediaGeneration
     * so late results are ignored.
     */
    void cancelMedia() { clearEpisodeSelection(); cancelPrefetch(); mediaGeneration++; if (mediaJob != null) { mediaJob.cancel(true); mediaJob = null; } mediaIo.getQueue().clear(); }
    void sourceFailure(MediaPlayer failedPlayer) { sourceFailure(failedPlayer, null); }
    /**
     * Events from a replaced player are ignored.
     */
    void sourceFailure(MediaPlayer failedPlayer, Exception error) {
        if (failedPlayer != player || released) return;
        failPlayback(PlaybackUnavailable.message(error), false);
    }
    /**
     * Status priority: recovery, quality change, pending selection, failed selection, then the
     * normal title with optional queue reason, quality note and season hint.
     */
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
    void prepareSource(MediaPlayer media, int targetEpisode) { prepareSource(media, targetEpisode, false); }
    void prepareSource(MediaPlayer media, int targetEpisode, boolean forceRefresh) {
        int generation = mediaGeneration;
        Api api = this.api;
        String videoId = current.optString("id");
        // A new quality uses its own height ceiling; restoring returns to the saved preference.
        int maxHeight = qualityChange != null && !qualityChange.restoring
                ? PlaybackQuality.ceiling(qualityChange.selection, memory.lowRam)
                : qualityCeiling();
        mediaJob = mediaIo.submit(() -> {
            try {
                Api.Source source = forceRefresh ? api.mediaFresh(videoId, targetEpisode, maxHeight)
                        : api.media(videoId, targetEpisode, maxHeight);
                if (Thread.currentThread().isInterrupted()) return;
                ui.post(() -> { if (generation == mediaGeneration && media == player && !released) attachSource(media, source); });
            } catch (Exception error) {
                Log.w("LordavioTV", "media_source_failure:" + error.getClass().getSimpleName());
                ui.post(() -> { if (generation == mediaGeneration) sourceFailure(media, error); });
            }
        });
    }
    /**
     * With an independent service, the new source must belong to the same video during a quality
     * change or recovery, otherwise the attempt fails.
     */
    void attachSource(MediaPlayer media, Api.Source source) {
        if (qualityChange != null && api.independent()) {
            boolean sameVideo = !qualityChange.videoId.isEmpty()
                    ? qualityChange.videoId.equals(source.primaryVideoId)
                    : qualityChange.restoring || !source.primaryVideoId.isEmpty();
            if (!sameVideo) { failPlayback("画质片源与当前集不符", true); return; }
        }
        if (recovery.active() && api.independent() && !recovery.videoId.equals(source.primaryVideoId)) {
            failPlayback("恢复片源与当前集不符", true);
            return;
        }
        try {
            qualityNote = source.qualityNote;
            primaryVideoId = source.primaryVideoId;
            PlayerPreparation.reset(media);
            media.setDisplay(surface.getHolder()); media.setScreenOnWhilePlaying(true);
            if (source.local) media.setDataSource(source.location);
            else media.setDataSource(this, Uri.parse(source.location), source.headers);
            media.prepareAsync(); loadDanmakuIfNeeded();
        } catch (Exception error) { sourceFailure(media, error); }
    }
    /**
     * Formats as minutes:seconds without wrapping hours, so 3725000 ms reads 62:05; negative
     * values read 00:00.
     */
    static String time(long millis) { long total = Math.max(0, millis / 1000); return String.format(Locale.ROOT, "%02d:%02d", total / 60, total % 60); }
    /**
     * The seek bar maximum is at least 1, and the progress is not moved while the bar is pressed.
     */
    void updatePlaybackClock(int currentPosition, int duration) {
        clock.setText(time(currentPosition) + " / " + time(duration)); seek.setMax(Math.max(1, duration));
        if (!seek.isPressed()) seek.setProgress(currentPosition);
    }

    /**
     * Builds the player page for a series and defers the first playEpisode until the video surface
     * exists.
     */
    void startPlayer(JSONObject show, JSONArray list, int first, long offset) {
        // Per-series recovery and sampling state is reset, and size changes of the frame refit the
        // video.
        if (updates != null) updates.pause(); rememberEpisodeTotal(show.optString("id"), list.length()); recovery.newSeries(); recommendations.resetSample(); recommendations.shown(show); persistRecommendations(); current = show; episodes = list; seekPreview = -1; controlsVisible = true; cleanViewing = false; playback = new FrameLayout(this); playback.setBackgroundColor(Color.BLACK); playback.setKeepScreenOn(true); playback.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> { if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) fitVideo(videoWidth, videoHeight); });
        surface=new SurfaceView(this); surface.setFocusable(true); surface.setFocusableInTouchMode(true); surface.setContentDescription(VIDEO_FOCUS_LABEL); surface.setOnClickListener(v -> openPlayerControls()); playback.addView(surface, new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER));
        // Danmaku is layered between the video and the controls.
        danmakuView=new DanmakuView(this); playback.addView(danmakuView,new FrameLayout.LayoutParams(-1,-1));
        chrome=column(); chrome.setPadding(dp(28),dp(12),dp(28),dp(14)); chrome.setBackgroundColor(0xdd18191c);
        // The top row holds status, clock, time jump, favourite, danmaku and dislike buttons.
        LinearLayout info=row(); status=text("准备播放…",19,Color.WHITE); status.setSingleLine(); status.setEllipsize(TextUtils.TruncateAt.END); info.addView(status,new LinearLayout.LayoutParams(0,-2,1)); clock=text("00:00 / 00:00",15,Color.WHITE); info.addView(clock); timeJumpButton=button("跳转时间", this::openTimeLocator, true); timeJumpButton.setTextSize(14); timeJumpButton.setPadding(dp(10),0,dp(10),0); LinearLayout.LayoutParams jump=new LinearLayout.LayoutParams(-2, dp(44)); jump.leftMargin=dp(12); info.addView(timeJumpButton,jump); refreshTimeJump(); playerFavorite=button("收藏", () -> toggleFavorite(playerFavorite, current, true), true); playerFavorite.setTextSize(14); playerFavorite.setPadding(dp(10),0,dp(10),0); playerFavorite.setMinWidth(dp(88)); refreshFavorite(playerFavorite, current, true); LinearLayout.LayoutParams favorite=new LinearLayout.LayoutParams(-2, dp(44)); favorite.leftMargin=dp(8); info.addView(playerFavorite,favorite); playerDanmakuButton=button("弹幕：关", this::toggleDanmaku, true); playerDanmakuButton.setTextSize(14); playerDanmakuButton.setPadding(dp(10),0,dp(10),0); LinearLayout.LayoutParams danmaku=new LinearLayout.LayoutParams(-2, dp(44)); danmaku.leftMargin=dp(8); info.addView(playerDanmakuButton,danmaku); applyDanmakuPreferences(); playerDislikeButton=button("不想看", () -> discoveryQueue.openDislikeMenu(playerDislikeButton), true); playerDislikeButton.setTextSize(14); playerDislikeButton.setPadding(dp(10),0,dp(10),0); LinearLayout.LayoutParams dislike=new LinearLayout.LayoutParams(-2, dp(44)); dislike.leftMargin=dp(8); info.addView(playerDislikeButton,dislike); chrome.addView(info);
        seek=new SeekBar(this); seek.setContentDescription("播放进度，左右定位，上键到跳转时间和收藏，确认暂停或继续"); Modern21.tint(seek, PINK); chrome.addView(seek,new LinearLayout.LayoutParams(-1,dp(44)));
        LinearLayout buttons=row(); ArrayList<Button> controlButtons=new ArrayList<>();
        pauseButton=button("暂停", () -> togglePause(), true); previousButton=button("上一集",() -> navigateEpisode(-1), true); nextButton=button("下一集", () -> navigateEpisode(1), true);
        rateButton=button(speed+" 倍", () -> new TvSettings(this,true).rate(rateButton,true), true);
        // With an active discovery queue the button opens its menu; otherwise it asks for a new
        // recommendation.
        recommendationButton=button("换一部", () -> { if (discoveryQueue.active()) discoveryQueue.openMenu(); else recommendNext(current); }, true); discoveryQueue.updateButton();
        // Array order is the LEFT/RIGHT order; disabled buttons are skipped when moving.
        Button[] buttonArray = {pauseButton, previousButton, nextButton, recommendationButton, button("选集", () -> playerEpisodes(), true), rateButton, button("设置", () -> playerSettings(), true)};
        for(Button button:buttonArray){ button.setTextSize(16); button.setPadding(dp(4),0,dp(4),0); LinearLayout.LayoutParams spec=new LinearLayout.LayoutParams(0,dp(48),1); spec.setMargins(dp(4),dp(4),dp(4),dp(4)); buttons.addView(button,spec); controlButtons.add(button);}
        // Left/right moves to the nearest enabled control button in that direction.
        for(int i=0;i<controlButtons.size();i++) { int index=i; controlButtons.get(i).setOnKeyListener((view,keyCode,event)->{if(event.getAction()!=KeyEvent.ACTION_DOWN) return false; if(keyCode==KeyEvent.KEYCODE_DPAD_UP){seek.requestFocusFromTouch(); return true;} if(keyCode==KeyEvent.KEYCODE_DPAD_DOWN){ playerEpisodes(); return true;} if(keyCode!=KeyEvent.KEYCODE_DPAD_LEFT&&keyCode!=KeyEvent.KEYCODE_DPAD_RIGHT) return false; int target=index; int delta=keyCode==KeyEvent.KEYCODE_DPAD_LEFT?-1:1; do target+=delta; while(target>=0&&target<controlButtons.size()&&!controlButtons.get(target).isEnabled()); if(target>=0&&target<controlButtons.size()) controlButtons.get(target).requestFocusFromTouch(); return true;}); }
        // The support button sits at the top right and hides with the controls; DOWN from it
        // returns to where the user came from. The hold hint is shown only during a held confirm
        // key.
        chrome.addView(buttons); playback.addView(chrome,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM)); playerSupportReturnFocus=null; playerSupportButton=button("打赏作者", () -> SupportDialog.show(this, playerSupportButton, true),true); playerSupportButton.setTextSize(14); playerSupportButton.setSingleLine(true); playerSupportButton.setMinHeight(dp(38)); playerSupportButton.setPadding(dp(14),0,dp(14),0); playerSupportButton.setContentDescription("打赏作者，自愿支持项目维护"); GradientDrawable supportNormal=new GradientDrawable(); supportNormal.setColor(0xe8261b22); supportNormal.setCornerRadius(dp(18)); supportNormal.setStroke(dp(1),0x88fb7299); GradientDrawable supportFocus=new GradientDrawable(); supportFocus.setColor(PINK); supportFocus.setCornerRadius(dp(18)); supportFocus.setStroke(dp(3),0xffffdce8); playerSupportButton.setTextColor(PINK); playerSupportButton.setBackground(supportNormal); playerSupportButton.setOnFocusChangeListener((v,focus)->{ v.setBackground(focus?supportFocus:supportNormal); ((Button)v).setTextColor(focus?0xff1d1015:PINK); ((Button)v).setTypeface(null,focus?Typeface.BOLD:Typeface.NORMAL); if(!memory.lowRam) Modern21.elevation(v,focus?dp(7):0); if(focus) scheduleHide();}); playerSupportButton.setOnKeyListener((v,keyCode,event)->{ if(event.getAction()!=KeyEvent.ACTION_DOWN) return false; if(keyCode==KeyEvent.KEYCODE_DPAD_DOWN){ View target=playerSupportReturnFocus!=null&&playerSupportReturnFocus.isAttachedToWindow()&&playerSupportReturnFocus.getVisibility()==View.VISIBLE&&playerSupportReturnFocus.isEnabled()?playerSupportReturnFocus:playerDislikeButton!=null&&playerDislikeButton.getVisibility()==View.VISIBLE?playerDislikeButton:playerFavorite!=null&&playerFavorite.isEnabled()?playerFavorite:seek; if(target!=null) target.requestFocusFromTouch(); scheduleHide(); return true;} if(keyCode==KeyEvent.KEYCODE_DPAD_UP||keyCode==KeyEvent.KEYCODE_DPAD_LEFT||keyCode==KeyEvent.KEYCODE_DPAD_RIGHT){ scheduleHide(); return true;} return false;}); FrameLayout.LayoutParams support=new FrameLayout.LayoutParams(-2,dp(38),Gravity.TOP|Gravity.RIGHT); support.topMargin=dp(20); support.rightMargin=dp(24); playback.addView(playerSupportButton,support); holdHint=text("",17,Color.WHITE); holdHint.setPadding(dp(18),dp(10),dp(18),dp(10)); holdHint.setBackground(bg(0xdd18191c,0)); holdHint.setVisibility(View.GONE); FrameLayout.LayoutParams hint=new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.CENTER_HORIZONTAL); hint.topMargin=dp(28); playback.addView(holdHint,hint);
        // Pushing the player page keeps the previous page for BACK.
        show(playback,"播放",pauseButton,true);
        armSeasonAdvance(show);
        // Dragging only previews a position; the seek happens when tracking stops.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar b,int p,boolean user){if(user&&prepared&&!recovery.active()&&qualityChange==null){seekPreview=p; clock.setText(time(p)+" / "+time(player.getDuration()));}} public void onStartTrackingTouch(SeekBar b){ui.removeCallbacks(hideChrome);} public void onStopTrackingTouch(SeekBar b){commitSeekPreview();}});
        // Confirm on the seek bar toggles pause; UP goes to time jump when enabled, otherwise
        // favourite.
        seek.setOnKeyListener((v,k,e)->{if(e.getAction()!=KeyEvent.ACTION_DOWN) return false; if(k==KeyEvent.KEYCODE_DPAD_CENTER||k==KeyEvent.KEYCODE_ENTER){togglePause(); return true;} if(k==KeyEvent.KEYCODE_DPAD_DOWN){pauseButton.requestFocusFromTouch(); scheduleHide(); return true;} if(k==KeyEvent.KEYCODE_DPAD_UP){refreshTimeJump(); (timeJumpButton.isEnabled()?timeJumpButton:playerFavorite).requestFocusFromTouch(); return true;} return false;});
        Button[] top = {timeJumpButton, playerFavorite, playerDanmakuButton, playerDislikeButton};
        // Each top-row button consumes all D-pad keys and moves only along that row, to the
        // support button above or to the seek bar below.
        for(Button button:top) button.setOnKeyListener((view,keyCode,event)->{if(event.getAction()!=KeyEvent.ACTION_DOWN||keyCode<KeyEvent.KEYCODE_DPAD_UP||keyCode>KeyEvent.KEYCODE_DPAD_RIGHT)return false; if(keyCode==KeyEvent.KEYCODE_DPAD_UP&&playerSupportButton!=null&&playerSupportButton.getVisibility()==View.VISIBLE){ playerSupportReturnFocus=view; playerSupportButton.requestFocusFromTouch(); scheduleHide(); } else if(keyCode==KeyEvent.KEYCODE_DPAD_DOWN) seek.requestFocusFromTouch(); else if(keyCode==KeyEvent.KEYCODE_DPAD_LEFT){ if(view==playerDislikeButton) playerDanmakuButton.requestFocusFromTouch(); else if(view==playerDanmakuButton&&playerFavorite.isEnabled()) playerFavorite.requestFocusFromTouch(); else if(view==playerFavorite&&timeJumpButton.isEnabled()) timeJumpButton.requestFocusFromTouch(); } else if(keyCode==KeyEvent.KEYCODE_DPAD_RIGHT){ if(view==timeJumpButton&&playerFavorite.isEnabled()) playerFavorite.requestFocusFromTouch(); else if(view==playerFavorite) playerDanmakuButton.requestFocusFromTouch(); else if(view==playerDanmakuButton&&playerDislikeButton.getVisibility()==View.VISIBLE) playerDislikeButton.requestFocusFromTouch(); } return true;});
        // The first surface starts the episode; a recreated surface is only rebound, and a
        // destroyed one is detached from the player.
        surface.getHolder().addCallback(new SurfaceHolder.Callback(){public void surfaceCreated(SurfaceHolder h){if(player==null)playEpisode(first,offset); else player.setDisplay(h);} public void surfaceChanged(SurfaceHolder h,int f,int w,int height){}public void surfaceDestroyed(SurfaceHolder h){if(player!=null)player.setDisplay(null);}});}
    /**
     * Shorter forms resolve the source afresh without a restoration. switchPlayerSeries replaces
     * the series in the running player with a source resolved in advance, saving progress of the
     * old series first.
     */
    void playEpisode(int ep,long seek){playEpisode(ep,seek,false);} void playEpisode(int ep,long seek,boolean quiet){playEpisode(ep,seek,quiet,false);} void playEpisode(int ep,long seek,boolean quiet,boolean freshSource){playEpisode(ep,seek,quiet,freshSource,null,null,true);} void switchPlayerSeries(JSONObject show,JSONArray list,Api.Source source){closeEpisodeOverlay();seasonAdvance.clear();saveProgress();recovery.newSeries();current=show;episodes=list;lastProgressWrite=0;discoveryQueue.seriesChanged();rememberEpisodeTotal(show.optString("id"),list.length());refreshFavorite(playerFavorite,current,true);recommendations.shown(show);persistRecommendations();playEpisode(1,0,false,false,source,null,true);armSeasonAdvance(show);pauseButton.requestFocusFromTouch();}
    /**
     * resolvedSource, when given, was resolved in advance and is attached as it is. Otherwise the
     * source is resolved here. Callbacks compare mediaPlayer with
     * player so that events from a player that has since been replaced are ignored. The error
     * listener returns true, which stops MediaPlayer from also calling the completion listener.
     * Resolving a source from scratch gets a 90 s stall timeout; attaching a ready source gets 25
     * s.
     */
    private void playEpisode(int ep,long seek,boolean quiet,boolean freshSource,Api.Source resolvedSource,QualityChange restoration,boolean autoplay){closeTimeLocator();if(seasonAdvance.pending()) seasonAdvance.clear();cancelConfirmHold();quietTransition=quiet;seekPreview=-1;recommendations.resetSample();cancelMediaForEpisode(ep);ui.removeCallbacks(hideChrome);ui.removeCallbacks(stallTimeout);ui.removeCallbacks(recoveryTimeout);clearEpisodeSelection();buffering=false;if(resolvedSource==null)saveProgress();if(restoration==null&&!recovery.active()){cancelDanmakuLoad();if(danmakuView!=null)danmakuView.clear();}primaryVideoId="";renderedCurrent=false;lastSeekAt=0;if(player!=null&&prepared)try{player.pause();}catch(IllegalStateException ignored){}qualityChange=restoration;qualityMessage="";recovery.beginEpisode(ep);transitionStartedAt=SystemClock.elapsedRealtime();episode=ep;pendingSeek=seek;resuming=false;prepared=false;ended=false;if(sleepEpisode!=0&&!sleepAfterCurrentEpisode())setSleepMinutes(0);updateEpisodeAction();refreshTimeJump();if(playerEpisodeGrid!=null)playerEpisodeGrid.refresh(getCurrentFocus());wantPlaying=autoplay;failure="";updatePlaybackClock(restoration==null?0:restoration.position,restoration==null?0:restoration.duration);if(quiet||cleanViewing){hideControls();}else{controlsVisible=true;chrome.setVisibility(View.VISIBLE);if(playerSupportButton!=null)playerSupportButton.setVisibility(View.VISIBLE);}pauseButton.setText(autoplay?"暂停":"播放");status.setText(restoration==null?current.optString("title")+" · 第 "+episode+" 集 · 正在准备…":playbackTitle());if(player==null)player=new MediaPlayer(); MediaPlayer media=player; try{PlayerPreparation.reset(media);qualityNote="";media.setDisplay(surface.getHolder());media.setScreenOnWhilePlaying(true);media.setOnPreparedListener(this::playerPrepared);media.setOnVideoSizeChangedListener((mediaPlayer,width,height)->{if(mediaPlayer==player){fitVideo(width,height);finishQualityChange(mediaPlayer);}});media.setOnErrorListener((mediaPlayer,error,extra)->{if(mediaPlayer==player&&failure.isEmpty())failPlayback("播放失败，请重试或返回（"+error+"/"+extra+"）",false);return true;});media.setOnInfoListener(this::playerInfo);media.setOnCompletionListener(this::completeEpisode);if(resolvedSource==null){prepareSource(media,ep,freshSource);ui.postDelayed(stallTimeout,90000);}else{ui.postDelayed(stallTimeout,25000);attachSource(media,resolvedSource);}}catch(Exception error){failPlayback("无法准备播放，请检查连接后重试",false);}}

    /**
     * Rejects a prepared stream that cannot continue a quality change or recovery, seeks to a
     * saved position if there is one, and starts playback only when visible and wanted.
     */
    private void playerPrepared(MediaPlayer media) {
        if (media != player || !failure.isEmpty()) return;
        ui.removeCallbacks(stallTimeout);
        int duration = media.getDuration();
        // A new quality whose duration cannot contain the saved position fails.
        if (qualityChange != null && (duration <= 0 || qualityChange.position >= duration)) {
            failPlayback("新画质无法接续原进度", true); return;
        }
        if (recovery.active() && duration - recovery.position <= 1500L) {
            failPlayback("当前片源无法恢复原进度", true); return;
        }
        prepared = true;
        // The resume point is adjusted for the known duration, except during a quality change
        // whose position must stay exact.
        if (qualityChange == null) pendingSeek = FocusGraph.resume(pendingSeek, duration);
        updatePlaybackClock(!recovery.active() && qualityChange == null ? 0 : (int) pendingSeek, duration);
        // A saved position means seeking first; playback starts in the seek-complete listener.
        if (pendingSeek > 0) {
            resuming = true;
            if ((wantPlaying || qualityChange != null) && activityVisible) ui.postDelayed(stallTimeout, 25000);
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
        // Without a seek, the quality change can finish now; it still waits for the first frame
        // when playing.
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
        // A zero size means no video yet; the size-changed listener calls this again later.
        if (width <= 0 || height <= 0) return;
        qualityChange = null;
        refreshTimeJump();
        ui.removeCallbacks(stallTimeout);
        // Only a successful new quality is saved as the preference; a restoration keeps the old
        // one.
        if (!change.restoring) prefs.edit().putInt("quality", change.selection).apply();
        qualityMessage = (change.restoring ? "已恢复原画质" : "画质偏好已应用") + " · " + width + "×" + height;
        status.setText(playbackTitle()); saveProgress(); scheduleHide(); syncDanmakuClock();
    }

    /**
     * Tracks the first rendered frame and buffering. It returns false so the info is not marked as
     * handled.
     */
    private boolean playerInfo(MediaPlayer media, int what, int extra) {
        if (media != player || !failure.isEmpty()) return false;
        // The first frame measures switch time and can complete a quality change.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            renderedCurrent = true;
            lastTransitionMs = SystemClock.elapsedRealtime() - transitionStartedAt;
            quietTransition = false;
            finishQualityChange(media);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            // Buffering ends a confirm hold and gets a 25 s stall limit while playback is wanted.
            cancelConfirmHold();
            buffering = true;
            ui.removeCallbacks(stallTimeout);
            if ((wantPlaying || qualityChange != null) && activityVisible) ui.postDelayed(stallTimeout, 25000);
            status.setText(playbackTitle() + (wantPlaying ? " · 正在缓冲…" : " · 已暂停"));
            syncDanmakuClock();
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            // After buffering, a stall limit stays only while a quality change, recovery or resume
            // seek is pending.
            buffering = false;
            ui.removeCallbacks(stallTimeout);
            if ((qualityChange != null || (recovery.active() || resuming) && wantPlaying) && activityVisible)
                ui.postDelayed(stallTimeout, 25000);
            status.setText(playbackTitle());
            scheduleHide();
            syncDanmakuClock();
        }
        return false;
    }

    /**
     * Handles the end of an episode: validates it, saves progress, then chooses between sleep
     * stop, repeat, autoplay, season end or a plain end.
     */
    void completeEpisode(MediaPlayer completed) {
        if (completed != player || !prepared) return;
        closeTimeLocator();
        // An unfinished quality change or recovery at completion counts as failure instead of a
        // real end.
        if (qualityChange != null) {
            finishQualityChange(completed);
            if (qualityChange != null) { failPlayback("新画质未能接续播放", true); return; }
        }
        if (recovery.active()) {
            observePlayback(completed.getCurrentPosition(), completed.getDuration());
            if (recovery.active()) { failPlayback("当前片源未恢复播放", true); return; }
        }
        // The end is certain only when it was verified by position, no quality note is shown and
        // the video id is known where needed; only then is the episode marked finished.
        boolean certain = verifiedVideoEnd(completed) && qualityNote.isEmpty()
                && (!api.independent() || !primaryVideoId.isEmpty());
        cancelConfirmHold();
        ended = true;
        wantPlaying = false;
        syncDanmakuClock();
        refreshTimeJump();
        saveProgress(true, certain);
        // A due sleep timer stops here.
        if (stopIfTimerDue()) return;
        // In after-episode mode an uncertain end keeps playback stopped but the timer armed.
        if (sleepAfterCurrentEpisode()) {
            if (certain) finishSleep("本集已播完，播放已结束");
            else { dismissEpisodeSelection(); showControls(); status.setText("未确认播完 · 定时仍开启"); pauseButton.setText("重播"); }
            return;
        }
        if (certain && playerEpisodeGrid != null) playerEpisodeGrid.refresh(getCurrentFocus());
        // A pending selection wins over autoplay.
        if (episodeSelectionVisible()) { pauseButton.setText("重播"); status.setText(playbackTitle()); return; }
        int next = episode + 1; boolean finished = next > episodes.length();
        boolean seasonSwitching = playerSeasonPicker != null && playerSeasonPicker.switching();
        // Repeat replays the episode quietly, autoplay requests the next episode in the
        // background, the last episode shows the season end and lets seasonAdvance continue, and
        // otherwise controls show the end.
        if (activityVisible && !seasonSwitching && prefs.getBoolean("repeat_one", false))
            playEpisode(episode, 0, true);
        else if (activityVisible && !seasonSwitching && prefs.getBoolean("autoplay", true) && !finished)
            selectEpisode(next, true, false);
        else if (finished) { showSeasonEnd(); seasonAdvance.complete(completed); }
        else { showControls(); status.setText("本集播放结束"); pauseButton.setText("重播"); }
    }

    /**
     * Accepts an end only near the real duration: 60000 ms allows min(1000, 6000) = 1000, so
     * position must reach 59000; 5000 ms allows 500. Within 2 s of a seek, or while buffering, it
     * is rejected.
     */
    boolean verifiedVideoEnd(MediaPlayer candidate) {
        if (candidate != player || !prepared || !renderedCurrent || !failure.isEmpty() || buffering || resuming
                || SystemClock.elapsedRealtime() - lastSeekAt < 2000) return false;
        try {
            int duration = candidate.getDuration(), position = candidate.getCurrentPosition();
            return duration > 0 && position >= duration - Math.min(1000, duration / 10);
        } catch (IllegalStateException e) { return false; }
    }

    /**
     * Shows controls with a replay offer and relabels the episode buttons.
     */
    void showSeasonEnd() {
        showControls(); status.setText("本剧播放结束"); pauseButton.setText("重播");
        updateEpisodeAction();
    }

    /**
     * Returns true when a pending season advance was cancelled.
     */
    boolean cancelSeasonAdvance() {
        if (!seasonAdvance.pending()) return false;
        seasonAdvance.clear();
        if (ended) showSeasonEnd();
        return true;
    }

    /**
     * Resizes the surface for the scale mode. A 720×1280 video in a 1920×1080 frame fits at scale
     * 0.84375 to 608×1080; crop uses 2.667 and gives 1920×3413; stretch fills the frame.
     */
    void fitVideo(int width, int height) {
        if (width <= 0 || height <= 0) return;
        videoWidth = width; videoHeight = height;
        if (playback == null) return;
        playback.post(() -> {
            if (surface == null || playback == null) return;
            int frameWidth = playback.getWidth(), frameHeight = playback.getHeight();
            if (frameWidth <= 0 || frameHeight <= 0) return;
            // Scale mode 1 crops to fill, 2 stretches, anything else fits inside the frame.
            int mode = scaleMode();
            float scale = mode == 1
                    ? Math.max((float) frameWidth / videoWidth, (float) frameHeight / videoHeight)
                    : Math.min((float) frameWidth / videoWidth, (float) frameHeight / videoHeight);
            surface.setLayoutParams(new FrameLayout.LayoutParams(
                    mode != 2 ? Math.round(videoWidth * scale) : frameWidth,
                    mode != 2 ? Math.round(videoHeight * scale) : frameHeight, Gravity.CENTER));
        });
    }

    /**
     * Applies the saved speed, or 2x during a hold. setPlaybackParams with a non-zero speed can
     * start a paused player, so a paused player is paused again.
     */
    void applySpeed() {
        if (Build.VERSION.SDK_INT < 23 || player == null || !prepared) return;
        try {
            boolean playing = player.isPlaying();
            Modern23.speed(player, temporarySpeed ? 2 : speed);
            if (!playing) player.pause();
            syncDanmakuClock();
        } catch (Exception e) {
            // If the speed is rejected, the player's actual speed is read back, saved and shown.
            try { speed = Modern23.currentSpeed(player); } catch (Exception ignored) { speed = 1; }
            prefs.edit().putFloat("speed", speed).apply();
            if (rateButton != null) rateButton.setText(speed + " 倍");
            status.setText("该设备暂不支持此倍速，已保留可用速度");
            syncDanmakuClock();
        }
    }

    /**
     * Clamps to 0..duration−500 ms.
     */
    void seekBy(int delta) {
        if (player == null || !prepared || recovery.active() || qualityChange != null) return;
        int next = player.getCurrentPosition() + delta;
        seekToPosition(Math.max(0, Math.min(player.getDuration() - 500, next)));
        showControls();
        scheduleHide();
    }

    /**
     * Confirm and play/pause: stop recovery first; during a quality change only the wish to play
     * flips; a failed episode retries with a fresh source; an unprepared player flips the wish
     * with a 60 s limit; an ended episode replays; otherwise pause or resume.
     */
    void togglePause() {
        cancelConfirmHold();
        if (stopPlaybackRecovery()) return;
        if (qualityChange != null) {
            wantPlaying = !wantPlaying;
            pauseButton.setText(wantPlaying ? "暂停" : "播放");
            if (prepared && !resuming) {
                if (wantPlaying) player.start(); else player.pause();
                finishQualityChange(player);
            }
            syncDanmakuClock();
            return;
        }
        if (!failure.isEmpty()) { playEpisode(episode, pendingSeek, false, true); return; }
        if (!prepared) {
            wantPlaying = !wantPlaying;
            pauseButton.setText(wantPlaying ? "暂停" : "播放");
            ui.removeCallbacks(stallTimeout);
            if (wantPlaying && activityVisible) ui.postDelayed(stallTimeout, 60000);
        } else if (ended) playEpisode(episode, 0);
        else {
            // The stall clock restarts so a pause does not count as a stall.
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

    /**
     * From API 26 the player seeks to its current position before restarting, with a 25 s limit;
     * older systems start directly.
     */
    void resumePausedPlayer() {
        if (player == null || !prepared) return;
        pauseButton.setText("暂停");
        ui.removeCallbacks(stallTimeout);
        if (activityVisible && wantPlaying) ui.postDelayed(stallTimeout, 25000);
        if (resuming) return;
        if (Build.VERSION.SDK_INT < 26) {
            player.start(); syncDanmakuClock();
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

    /**
     * Season picker wins over settings, settings over episode overlay.
     */
    View playerOverlay() {
        if (playback == null) return null;
        View seasons = playback.findViewWithTag("season-overlay");
        if (seasons != null) return seasons;
        View settings = playback.findViewWithTag("settings-overlay");
        return settings != null ? settings : playback.findViewWithTag("episode-overlay");
    }

    /**
     * Walks up the parent chain; null input returns false.
     */
    boolean inside(View view, View ancestor) {
        while (view != null) {
            if (view == ancestor) return true;
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * Focus moves to the surface so keys still reach the player.
     */
    private void hideControls() {
        chrome.setVisibility(View.GONE);
        if (playerSupportButton != null) playerSupportButton.setVisibility(View.GONE);
        controlsVisible = false;
        surface.requestFocusFromTouch();
    }

    /**
     * Clean viewing is allowed only when a frame is showing and nothing is pending.
     */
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

    /**
     * Restores the normal surface description and cancels the hint.
     */
    private void clearCleanViewing() {
        if (!cleanViewing) return;
        cleanViewing = false; surface.setContentDescription(VIDEO_FOCUS_LABEL);
        cleanHint.cancel(); cleanHint = null;
    }

    /**
     * An open overlay keeps controls hidden. Focus moves to pause unless it is already in the
     * controls or on the support button.
     */
    void showControls() {
        quietTransition = false;
        if (chrome == null || playerOverlay() != null) return;
        clearCleanViewing();
        refreshTimeJump();
        chrome.setVisibility(View.VISIBLE);
        if (playerSupportButton != null) playerSupportButton.setVisibility(View.VISIBLE);
        controlsVisible = true;
        if (hasWindowFocus() && !inside(getCurrentFocus(), chrome)
                && getCurrentFocus() != playerSupportButton) pauseButton.requestFocusFromTouch();
    }

    /**
     * Jumping needs a stable, playing stream.
     */
    private boolean canJumpTime() {
        return player != null && prepared && !resuming && !ended && failure.isEmpty()
                && !recovery.active() && qualityChange == null;
    }

    private void refreshTimeJump() {
        if (timeJumpButton == null) return;
        boolean available = canJumpTime();
        timeJumpButton.setEnabled(available); timeJumpButton.setAlpha(available ? 1f : .45f);
    }

    /**
     * The locator seeks only if the same player and media generation are still active when a time
     * is chosen.
     */
    private void openTimeLocator() {
        if (!canJumpTime() || timeLocator != null || playerOverlay() != null) return;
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

    /**
     * Steps the preview from the current position: at 30000 ms with −10000 per press, three
     * presses end at 0 because of the clamp.
     */
    void previewSeek(int delta) {
        if (!prepared || player == null || resuming || recovery.active() || qualityChange != null) return;
        if (seekPreview < 0) seekPreview = player.getCurrentPosition();
        seekPreview = Math.max(0, Math.min(Math.max(0, player.getDuration() - 500), seekPreview + delta));
        showControls(); seek.requestFocusFromTouch(); seek.setProgress(seekPreview);
        clock.setText(time(seekPreview) + " / " + time(player.getDuration()) + " · 松开定位");
        ui.removeCallbacks(hideChrome);
    }

    /**
     * Seeks to the previewed position and clears the preview.
     */
    void commitSeekPreview() {
        if (seekPreview < 0) return;
        int target = seekPreview; seekPreview = -1;
        if (player != null && prepared) { seekToPosition(target); clock.setText(time(target) + " / " + time(player.getDuration())); }
        scheduleHide();
    }

    void openPlayerControls() {
        showControls(); if (prepared) seek.requestFocusFromTouch(); scheduleHide();
    }

    /**
     * Hiding happens after the configured seconds, 5 by default, and only during normal playback.
     */
    void scheduleHide() {
        ui.removeCallbacks(hideChrome);
        if (!cleanViewing && player != null && prepared && player.isPlaying() && !buffering
                && playerOverlay() == null && seekPreview < 0) ui.postDelayed(hideChrome, prefs.getInt("controls_seconds", 5) * 1000L);
    }

    /**
     * The drawer takes 600 dp or 66 % of the width, whichever is smaller: 1920 px at density 2
     * gives min(1200, 1267) = 1200 px.
     */
    int episodeDrawerWidth() {
        return Math.min(dp(600f), Math.round(getResources().getDisplayMetrics().widthPixels * .66f));
    }

    // The playing series' seasons are looked up once, so that its last episode can hand over to the next season.
    void armSeasonAdvance(JSONObject show) { if (api == null || !api.independent() || PublicSeasons.Title.parse(show.optString("title")) == null) return; io.execute(() -> { try { PublicSeasons.Result result = catalog.seasons(show.optString("id"), false, () -> current == show && !released); ui.post(() -> { if (current == show) seasonAdvance.schedule(seasonAdvance.offer(result)); }); } catch (Exception ignored) {} }); }
    /**
     * Opens the season picker unless one or the settings drawer is already open.
     */
    void openPlayerSeasons() {
        if (player == null || current == null || playerSeasonPicker != null || playback.findViewWithTag("settings-overlay") != null) return;
        dismissEpisodeSelection(); cancelConfirmHold(); ui.removeCallbacks(hideChrome);
        (playerSeasonPicker = new SeasonPickerPage(this, current, true)).show();
    }

    /**
     * Opens the episode drawer on the right; its tag lets playerOverlay find it.
     */
    void playerEpisodes() {
        cancelSeasonAdvance();
        cancelConfirmHold();
        if (playerOverlay() != null) return;
        commitSeekPreview();
        saveProgress();
        // Focus returns here when the drawer closes.
        overlayReturnFocus = getCurrentFocus();
        ui.removeCallbacks(hideChrome);
        LinearLayout panel = column();
        panel.setTag("episode-overlay");
        panel.setPadding(dp(18), dp(20), dp(18), dp(20));
        panel.setBackgroundColor(0xf218191c);
        LinearLayout header = row();
        header.addView(text("选集 · 第 " + episode + " 集", 20, 0xffffffff),
                new LinearLayout.LayoutParams(0, -2, 1));
        Button seasons = null;
        if (PublicSeasons.Title.parse(current.optString("title")) != null) {
            seasons = button("其他季", this::openPlayerSeasons, true);
            seasons.setTextSize(14);
            addButton(header, seasons);
        }
        panel.addView(header);
        playerEpisodeGrid = new EpisodeGrid(this, current, episodes, episode, true, seasons);
        panel.addView(playerEpisodeGrid.view, new LinearLayout.LayoutParams(-1, 0, 1));
        playback.addView(panel, new FrameLayout.LayoutParams(episodeDrawerWidth(), -1,
                Gravity.RIGHT));
        chrome.setVisibility(View.GONE);
        if (playerSupportButton != null) playerSupportButton.setVisibility(View.GONE);
        controlsVisible = false;
        playerEpisodeGrid.show();
    }

    /**
     * Restores controls and the focus held before the drawer, unless that was the surface.
     */
    void closeEpisodeOverlay() {
        playerEpisodeGrid = null;
        View overlay = playback.findViewWithTag("episode-overlay");
        if (overlay != null) playback.removeView(overlay);
        showControls();
        if (overlayReturnFocus != null && overlayReturnFocus != surface
                && overlayReturnFocus.isAttachedToWindow()) overlayReturnFocus.requestFocusFromTouch();
        overlayReturnFocus = null;
        scheduleHide();
    }

    /**
     * Orders key handling: clean viewing, confirm gesture, repeat filtering, overlay focus trap,
     * seek preview, media keys, then normal dispatch.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode(), action = event.getAction();
        boolean down = action == KeyEvent.ACTION_DOWN;
        // In clean viewing, confirm and D-pad keys only restore controls on release.
        if (cleanViewing && (isConfirmKey(key) || key >= KeyEvent.KEYCODE_DPAD_UP && key <= KeyEvent.KEYCODE_DPAD_RIGHT)) {
            if (action == KeyEvent.ACTION_UP && !event.isCanceled()) openPlayerControls();
            return true;
        }
        if (confirmGesture(event)) return true;
        // Any other key pressed during a hold cancels it.
        if (down && heldConfirmKey != 0 && key != heldConfirmKey) cancelConfirmHold();
        // Repeats of these keys are dropped so holding them acts once.
        if (down && event.getRepeatCount() > 0 && (key == KeyEvent.KEYCODE_DPAD_CENTER
                || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || key == KeyEvent.KEYCODE_MEDIA_NEXT || key == KeyEvent.KEYCODE_MENU)) return true;
        if (player != null) {
            View panel = playerOverlay();
            // Keep D-pad focus trapped inside an open player overlay.
            if (panel != null && down && key >= KeyEvent.KEYCODE_DPAD_UP && key <= KeyEvent.KEYCODE_DPAD_RIGHT) {
                View focus = getCurrentFocus();
                int direction = key == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                        : key == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                        : key == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : View.FOCUS_RIGHT;
                // Focus outside the overlay is moved to its first focusable.
                if (!inside(focus, panel)) {
                    ArrayList<View> targets = new ArrayList<>();
                    panel.addFocusables(targets, View.FOCUS_FORWARD);
                    if (!targets.isEmpty()) targets.get(0).requestFocusFromTouch();
                    return true;
                }
                if (focus.dispatchKeyEvent(event)) return true;
                View next = focus.focusSearch(direction);
                if (next != null && inside(next, panel)) next.requestFocusFromTouch();
                return true;
            }
            // Other keys go to the overlay's views.
            if (panel != null) return super.dispatchKeyEvent(event);
            // Holding LEFT or RIGHT steps the preview on each repeat and commits on release; with
            // 10 s steps, three repeats preview −30 s.
            if ((key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT)
                    && (!controlsVisible || getCurrentFocus() == seek || seekPreview >= 0)) {
                if (down) previewSeek((key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1) * seekSeconds() * 1000);
                else if (action == KeyEvent.ACTION_UP) commitSeekPreview();
                return true;
            }
            // Next and channel down move forward in the queue or request a new series; previous
            // moves back only when a queue exists.
            if (down) {
                if (key == KeyEvent.KEYCODE_MEDIA_NEXT || key == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                    if (discoveryQueue.active()) discoveryQueue.navigate(1);
                    else recommendNext(current);
                    return true;
                }
                if ((key == KeyEvent.KEYCODE_MEDIA_PREVIOUS || key == KeyEvent.KEYCODE_CHANNEL_UP)
                        && discoveryQueue.active()) { discoveryQueue.navigate(-1); return true; }
                if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { togglePause(); return true; }
                if (key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) { seekBy(seekSeconds() * 1000); return true; }
                if (key == KeyEvent.KEYCODE_MEDIA_REWIND) { seekBy(-seekSeconds() * 1000); return true; }
                if (key == KeyEvent.KEYCODE_MENU) { playerSettings(); return true; }
                // With hidden controls these keys only reveal them.
                if (!controlsVisible && (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
                        || key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER)) {
                    openPlayerControls();
                    return true;
                }
                scheduleHide();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Synchronous save.
     */
    void saveProgress() {
        saveProgress(true);
    }

    void saveProgress(boolean sync) {
        saveProgress(sync, false);
    }

    /**
     * Saves history for the playing series. sync commits immediately and may push to the account;
     * without sync it writes at most every 5 s.
     */
    void saveProgress(boolean sync, boolean finish) {
        // Nothing is saved while recording is off, or while the player is unprepared, seeking,
        // recovering or changing quality.
        if (!prefs.getBoolean("record_history", true) || current == null || !prepared || player == null
                || resuming || recovery.active() || qualityChange != null) return;
        long now = android.os.SystemClock.elapsedRealtime();
        if (!sync && now - lastProgressWrite < 5000) return;
        try {
            JSONObject history = bucket("history");
            JSONObject entry = new JSONObject(current.toString());
            String key = entry.getString("id");
            JSONObject previous = history.optJSONObject(key);
            JSONObject positions = EpisodeProgress.read(previous);
            String finished = EpisodeWatch.stored(previous);
            // Positions are pushed only when the source is known to be the episode itself.
            boolean pushProgress = !api.independent() || !primaryVideoId.isEmpty() && qualityNote.isEmpty();
            int savedEpisode = episode, progress = ended ? 0 : player.getCurrentPosition();
            // finish marks the episode finished with position 0; otherwise the position is stored
            // unless within 1.5 s of the end.
            if (finish) {
                finished = EpisodeWatch.mark(finished, episode);
                EpisodeProgress.save(positions, episode, 0);
            } else if (!ended && pushProgress && renderedCurrent
                    && progress < player.getDuration() - 1500)
                EpisodeProgress.save(positions, episode, progress);
            // A finished episode resumes from the next one unless playback stops or repeats here.
            if (ended && (!sleepAfterCurrentEpisode() || finish)
                    && !prefs.getBoolean("repeat_one", false)
                    && episode < episodes.length()) savedEpisode++;
            // An ended episode 3 of 10 with autoplay is saved as episode 4 with the position
            // stored for it.
            entry.put("episode", savedEpisode).put("position",
                    EpisodeProgress.position(positions, savedEpisode))
                    .put("updated", System.currentTimeMillis());
            entry.put("count", episodes.length());
            entry.put("episode_positions", positions);
            if (!finished.isEmpty()) entry.put("finished_episodes", finished);
            else entry.remove("finished_episodes");
            history.put(key, entry);
            SharedPreferences.Editor edit = prefs.edit().putString("history", history.toString());
            if (sync) edit.commit(); else edit.apply();
            lastProgressWrite = now;
            // The account gets progress only after at least 1 s of playback.
            if (sync && pushProgress && !primaryVideoId.isEmpty() && progress >= 1000
                    && accountManager != null)
                accountManager.pushProgressAsync(key, primaryVideoId, episode, progress,
                        System.currentTimeMillis());
        } catch (Exception ignored) {}
    }

    /**
     * Tears down the player. Progress is saved after media work is cancelled but before the player
     * is released, since saving needs the prepared player.
     */
    void stopPlayer() {
        closeSupportDialog();
        cancelDanmakuLoad();
        if (danmakuView != null) {
            danmakuView.clear();
            danmakuView = null;
        }
        discoveryQueue.clear();
        recommendationButton = null;
        playerDanmakuButton = null;
        playerDislikeButton = null;
        playerSupportButton = null;
        playerSupportReturnFocus = null;
        clearCleanViewing();
        if (playerChoice != null) { playerChoice.dismiss(); playerChoice = null; }
        closeTimeLocator();
        playerEpisodeGrid = null;
        seasonAdvance.clear();
        if (playerSeasonPicker != null) playerSeasonPicker.dismiss(false, false);
        cancelConfirmHold(); heldConfirmKey = 0;
        holdHint = null;
        seekPreview = -1; previousButton = null; nextButton = null; rateButton = null;
        timeJumpButton = null;
        playerFavorite = null;
        recommendations.resetSample(); persistRecommendations();
        cancelMedia();
        saveProgress();
        setSleepMinutes(0);
        qualityChange = null; qualityMessage = "";
        recovery.newSeries();
        ui.removeCallbacks(hideChrome);
        ui.removeCallbacks(stallTimeout);
        ui.removeCallbacks(recoveryTimeout);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        wantPlaying = false;
        current = null;
        surface = null;
        chrome = null;
        playback = null;
        overlayReturnFocus = null;
        rewindButton = forwardButton = null;
        videoWidth = videoHeight = 0;
    }

    /**
     * Losing focus cancels a hold so 2x does not stick.
     */
    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (!focus) cancelConfirmHold();
        else if (updates != null) updates.maybeRemind();
    }

    /**
     * A sleep deadline that passed while away stops playback.
     */
    @Override protected void onResume() {
        super.onResume(); activityVisible = true;
        if (!stopIfTimerDue() && updates != null) updates.resume();
    }

    /**
     * Stops everything that needs the screen, cancels pending changes and leaves playback paused
     * with controls showing.
     */
    @Override protected void onPause() {
        closeTimeLocator();
        if (updates != null) updates.pause();
        cancelConfirmHold();
        recommendations.resetSample(); persistRecommendations();
        activityVisible = false;
        discoveryQueue.cancel(false);
        cancelSeasonAdvance();
        seasonAdvance.clear();
        if (playerSeasonPicker != null) playerSeasonPicker.dismiss(true, false);
        dismissEpisodeSelection();
        stopPlaybackRecovery();
        if (qualityChange != null) {
            pendingSeek = qualityChange.position;
            qualityChange = null;
            showPlaybackFailure("画质切换已停止，请重试本集", true);
        }
        wantPlaying = false;
        recovery.resetClock();
        cancelPrefetch(); seekPreview = -1;
        ui.removeCallbacks(stallTimeout);
        super.onPause();
        saveProgress();
        // An episode still preparing is treated as a failed source so returning shows a retry.
        if (player != null && !prepared && failure.isEmpty()) {
            cancelMedia();
            sourceFailure(player);
        }
        if (player != null && prepared) {
            try {
                player.pause(); syncDanmakuClock(); pauseButton.setText(ended ? "重播" : "播放");
                status.setText(current.optString("title") + " · 第 " + episode + " 集 · 已暂停");
                ui.removeCallbacks(hideChrome); showControls();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Trimming happens for background levels and low or critical running memory; moderate and
     * UI-hidden levels leave caches alone. Prefetch stays off for 60 s.
     */
    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level >= TRIM_MEMORY_BACKGROUND ||
                level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL) {
            cancelPrefetch();
            prefetchDisabledUntil = android.os.SystemClock.elapsedRealtime() + 60000;
            if (api != null) api.trimMemory();
        }
        if (covers != null && (level >= TRIM_MEMORY_BACKGROUND ||
                level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL))
            covers.evictAll();
    }

    /**
     * Same cleanup as the strongest trim levels.
     */
    @Override public void onLowMemory() {
        super.onLowMemory();
        cancelPrefetch();
        prefetchDisabledUntil = android.os.SystemClock.elapsedRealtime() + 60000;
        if (api != null) api.trimMemory();
        if (covers != null) covers.evictAll();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (updates != null) updates.activityResult(request, result);
    }

    /**
     * Marks released first so pending work bails out, then shuts down all pools and clears caches.
     */
    @Override
    protected void onDestroy() {
        released = true;
        closeSupportDialog();
        if (feedLoadingJob != null) { feedLoadingJob.cancel(true); feedLoadingJob = null; }
        if (feedLoadingDialog != null) { feedLoadingDialog.dismiss(); feedLoadingDialog = null; }
        if (updates != null) updates.destroy();
        stopPlayer();
        ui.removeCallbacksAndMessages(null);
        io.shutdownNow();
        coverIo.shutdownNow();
        mediaIo.shutdownNow();
        covers.evictAll();
        back.clear();
        super.onDestroy();
    }

    /**
     * Speed calls that need API 23.
     */
    static final class Modern23 {
        static float currentSpeed(MediaPlayer player) {
            return player.getPlaybackParams().getSpeed();
        }

        // Applies the new speed while paused, restoring the previous params if the player rejects it.
        static void speed(MediaPlayer player, float value) {
            // allowDefaults is used so the saved parameters can be reapplied; no change is made
            // when the speed is already set.
            PlaybackParams current = player.getPlaybackParams().allowDefaults();
            if (Math.abs(current.getSpeed() - value) < 0.001f) return;
            boolean wasPlaying = player.isPlaying();
            try {
                if (wasPlaying) player.pause();
                // Pitch stays at 1, and the audio fallback mode fails instead of muting.
                player.setPlaybackParams(new PlaybackParams().allowDefaults().setPitch(1)
                        .setAudioFallbackMode(PlaybackParams.AUDIO_FALLBACK_MODE_FAIL).setSpeed(value));
                // The speed is verified because some players accept the request without applying
                // it.
                if (Math.abs(player.getPlaybackParams().getSpeed() - value) > 0.01f)
                    throw new IllegalArgumentException("Playback speed rejected");
            } catch (RuntimeException error) {
                try { player.setPlaybackParams(current); } catch (RuntimeException ignored) {}
                throw error;
            } finally {
                // Playback state is restored afterwards.
                if (wasPlaying) player.start();
                else if (player.isPlaying()) player.pause();
            }
        }
    }

    /**
     * Exact-frame seeking from API 26.
     */
    static final class Modern26 {
        static void seek(MediaPlayer player, long ms) {
            player.seekTo(ms, MediaPlayer.SEEK_CLOSEST);
        }
    }
}
