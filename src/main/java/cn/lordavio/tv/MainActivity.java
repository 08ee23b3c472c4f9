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

public class MainActivity extends Activity {

    private static final String VIDEO_FOCUS_LABEL = "播放画面，确认显示播放控制";
    static final int PINK = 0xfffb7299;
    static final int INK = 0xff18191c;
    static final int MUTED = 0xff61666d;

    /**
     * Runs on the main thread with the parsed response; any exception it throws puts a format
     * error into the request's target view.
     */
    interface Done { void run(JSONObject json) throws Exception; }
    static class PageUi {
        LinearLayout rail; Button search, account, support; TextView heading; View top, content;
        LinearLayout body; View activeRail; String section; int cardOffset;
    }
    /**
     * One page in the back stack. focus is the view that had focus when the page was left, and
     * onRestore runs when the page comes back.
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
    Future<?> danmakuJob;
    DanmakuView danmakuView;
    int episodeTotalsRevision;
    Runnable searchSetupWork;
    boolean searchSetupVisible = false;
    SharedPreferences prefs;
    Recommendations recommendations;
    int recommendationTicket = -1;
    Catalog catalog;
    ThreadPoolExecutor coverIo;
    ThreadPoolExecutor io;
    LruCache<String, Bitmap> covers;
    MemoryProfile memory;
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so media jobs run one at a time in submission order.
     */
    ThreadPoolExecutor mediaIo = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    int mediaGeneration = 0;
    String prefetchKey = "";
    Future<?> prefetchJob; Future<?> mediaJob;
    final java.util.ArrayDeque<Screen> back = new java.util.ArrayDeque<>();
    final java.util.Map<String, HomeFeed.Navigation> homeNavigation = new java.util.HashMap<>();
    /**
     * Bounded to 128 series; the least recently used totals are dropped first.
     */
    private final LruCache<String, Integer> seenEpisodeTotals = new LruCache<>(128);
    /**
     * Volatile because request() reads it on io threads to detect a page change.
     */
    volatile int generation = 0;
    TvUpdater updates;
    String catalogMode = "short";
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
    int heldConfirmKey;
    TextView holdHint;
    boolean confirmEligible, confirmConsumed, confirmFromHidden, temporarySpeed, cleanViewing;
    private Toast cleanHint; int sleepMinutes; long sleepDeadline; int sleepEpisode;
    View playerSupportReturnFocus; View overlayReturnFocus;
    /**
     * Position and duration captured when a quality switch starts. While one is pending, ticker
     * and hideChrome stand down.
     */
    private static final class QualityChange {
        final int selection; final int position; final int duration; final String videoId; final boolean canRestore; boolean restoring;

        QualityChange(int selection, int position, int duration, String videoId, boolean canRestore) {
            this.selection = selection; this.position = position; this.duration = duration;
            this.videoId = videoId; this.canRestore = canRestore;
        }
    }
    JSONObject current; JSONArray episodes;
    long lastSeekAt;
    String qualityNote = ""; boolean renderedCurrent;

    boolean automaticEpisodeRequest;
    int failedEpisodeSelection;
    AlertDialog feedLoadingDialog;
    Future<?> feedLoadingJob;
    long lastTransitionMs, transitionStartedAt;
    long prefetchDisabledUntil;
    long recommendationSaveAt;
    int requestedEpisode;
    int videoWidth, videoHeight;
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
    final Runnable episodeRequestTimeout = () -> episodeSourceFailed(requestedEpisode);
    String qualityMessage = "";
    String primaryVideoId = "";
    int episode = 1;
    float speed = 1.0f;
    long pendingSeek = 0L;
    String failure = "";
    long lastProgressWrite = 0L;
    final Runnable hideChrome = () -> {
        // Controls hide only during steady playback with window focus: no confirm hold pending, no
        // error, buffering, recovery, quality switch, overlay, episode picker or seek preview.
        if (!confirmEligible && player != null && prepared && player.isPlaying() && hasWindowFocus()
            && failure.isEmpty() && !buffering && !recovery.active() && qualityChange == null
            && !episodeSelectionVisible() && playerOverlay() == null && seekPreview < 0) {
            hideControls();
        }
    };
    final Runnable stallTimeout = this::playbackTimedOut;
    final Runnable recoveryTimeout = () -> { if (recovery.active()) failPlayback("恢复超时", true); };
    // Once a second: refresh the clock, record progress and watch playback health.
    final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (player != null && prepared && qualityChange == null) {
                // Player calls throw IllegalStateException in an invalid state; that tick is
                // skipped and the next still runs.
                try {
                    int position = player.getCurrentPosition();
                    int duration = player.getDuration();
                    // During recovery, positions drive neither the clock, progress, prefetch nor
                    // recommendations, but observePlayback still sees them.
                    if (!recovery.active()) {
                        if (seekPreview < 0) updatePlaybackClock(position, duration);
                        // While resuming, the pending seek target is kept; overwriting it with the
                        // pre-seek position would lose the resume point.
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
            // Rescheduling stops once released, ending the loop.
            if (!released) ui.postDelayed(this, 1000L);
        }
    };

    /**
     * Dark is the default, including before prefs is loaded.
     */
    boolean darkTheme() { return prefs == null || prefs.getBoolean("dark_theme", true); }
    int ink() { return darkTheme() ? 0xffeceef4 : INK; }
    int muted() { return darkTheme() ? 0xffadb2c0 : MUTED; }
    int pageColor() { return darkTheme() ? 0xff14161b : 0xffffffff; }
    /**
     * Only these four light fills have dark counterparts; every other color passes through
     * unchanged.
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
    AlertDialog.Builder dialog(boolean alwaysDark) {
        boolean dark = alwaysDark || darkTheme();
        // A result of 0 means no style of that name is packaged, so the Holo dialog theme is used
        // instead.
        int theme = getResources().getIdentifier(dark ? "TvDialogDark" : "TvDialogLight", "style", getPackageName());
        if (theme == 0) theme = dark ? android.R.style.Theme_Holo_Dialog : android.R.style.Theme_Holo_Light_Dialog;
        return new AlertDialog.Builder(this, theme);
    }
    void setDarkTheme(boolean enabled) {
        prefs.edit().putBoolean("dark_theme", enabled).apply();
        // Saved pages were built with the old colors, so the back stack is dropped.
        host.setBackgroundColor(pageColor()); back.clear();
        new TvSettings(this, false).page(1);
    }
    void closeSupportDialog() {
        if (supportDialog != null && supportDialog.isShowing()) supportDialog.dismiss();
        // Cleared even if it was already dismissed, so later calls do nothing.
        supportDialog = null;
    }
    void cancelConfirmHold() {
        ui.removeCallbacks(beginHold);
        confirmEligible = false; confirmConsumed = true;
        if (temporarySpeed) {
            // Speed is restored only on the player that was sped up; a player swapped in during
            // the hold was never changed.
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
     * Confirm key on the player. Release within 600 ms is a short press: it opens controls if they
     * were hidden, else toggles pause. Holding longer fires beginHold for temporary 2x speed, and
     * release restores the normal speed. Returns true when the event is consumed.
     */
    boolean confirmGesture(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (!isConfirmKey(keyCode)) return false;
        if (event.getAction() == KeyEvent.ACTION_UP && heldConfirmKey == keyCode) {
            // A system-cancelled key never counts as a short press.
            boolean wasShort = confirmEligible && !confirmConsumed && !event.isCanceled();
            boolean hidden = confirmFromHidden;
            cancelConfirmHold(); heldConfirmKey = 0;
            if (wasShort && player != null) { if (hidden) openPlayerControls(); else togglePause(); }
            scheduleHide(); return true;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Repeats of the held key are swallowed so they don't restart the hold.
            if (event.getRepeatCount() > 0 && heldConfirmKey == keyCode) return true;
            // A fresh press while another confirm key is tracked cancels the old hold first.
            if (event.getRepeatCount() == 0 && heldConfirmKey != 0) { cancelConfirmHold(); heldConfirmKey = 0; }
            // Intercepted only with no overlay and with controls hidden or the seek bar focused;
            // otherwise the key reaches the focused button.
            if (player != null && playerOverlay() == null && (!controlsVisible || getCurrentFocus() == seek)) {
                cancelConfirmHold(); heldConfirmKey = keyCode; confirmEligible = true; confirmConsumed = false;
                confirmFromHidden = !controlsVisible; ui.removeCallbacks(hideChrome);
                ui.postDelayed(beginHold, 600); return true;
            }
        }
        return false;
    }
    final Runnable beginHold = () -> {
        // Marked consumed even when the speed-up is refused, so releasing a long press never also
        // toggles pause.
        if (!confirmEligible || heldConfirmKey == 0) return;
        confirmConsumed = true;
        // Modern23.speed is never called below API 23; onCreate also forces speed 1.0 there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            android.widget.Toast.makeText(this, "当前系统不支持临时倍速", android.widget.Toast.LENGTH_SHORT).show(); return;
        }
        if (player == null || !prepared || !wantPlaying || buffering || resuming || qualityChange != null || !activityVisible ||
            !hasWindowFocus() || playerOverlay() != null) return;
        try {
            if (!player.isPlaying()) return;
            // temporaryOwner lets cancelConfirmHold restore speed only on this same player.
            Modern23.speed(player, 2.0f); temporaryOwner = player; temporarySpeed = true; syncDanmakuClock();
            ui.removeCallbacks(hideChrome);
            if (holdHint != null) { holdHint.setText("2.0 倍速 · 松开恢复"); holdHint.setVisibility(View.VISIBLE); }
        } catch (Exception ignored) {
            // If setting 2x fails, the saved speed is reapplied.
            applySpeed();
            android.widget.Toast.makeText(this, "该设备暂不支持临时倍速", android.widget.Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Example: at density 2.0, dp(8) returns 16 px.
     */
    int dp(float dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        catalog = Catalog.local(this, new File(getCacheDir(), "catalog-v2.json"));
        prefs = getSharedPreferences("lordavio-tv", MODE_PRIVATE);
        recommendations = new Recommendations(prefs.getString("recommendations", "{}"));
        accountManager = new AccountManager(this);
        danmakuClient = new DanmakuClient();
        // Below API 23 the saved speed is ignored and playback stays at 1.0.
        speed = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? 1.0f : prefs.getFloat("speed", 1f);
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        int memoryClass = activityManager.getMemoryClass();
        // Pre-M devices get the low-RAM profile regardless of what the system reports.
        memory = new MemoryProfile(memoryClass,
            activityManager.isLowRamDevice() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
        coverIo = (ThreadPoolExecutor) Executors.newFixedThreadPool(memory.coverWorkers);
        io = (ThreadPoolExecutor) Executors.newFixedThreadPool(memory.lowRam ? 1 : 2);
        // The budget counts bitmap bytes rather than entries.
        covers = new LruCache<String, Bitmap>(memory.cacheBytes) {
            @Override protected int sizeOf(String key, Bitmap value) {
                return value.getAllocationByteCount();
            }
        };
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        host = new FrameLayout(this); host.setBackgroundColor(pageColor()); setContentView(host);
        try {
            api = Api.local(this);
            // Falls back to the stored server and token. If this throws, api stays null and
            // request() asks the user to connect a service.
            if (api == null) api = new Api(prefs.getString("base", "http://127.0.0.1:8768"), prefs.getString("token", ""));
        } catch (Exception ignored) { }
        updates = new TvUpdater(this); home("首页", null); ui.post(ticker);
        // Startup sync waits 2.5 s and is skipped if the activity is gone by then or no sync is
        // needed.
        ui.postDelayed(() -> {
            if (released || isFinishing() || accountManager == null || !accountManager.needsQuietStartupSync()) return;
            io.execute(() -> {
                if (released) return;
                try { accountManager.syncLibrary(prefs); ui.post(() -> { if (!released) refreshAccountUi(); }); }
                catch (Exception ignored) { }
            });
        }, 2500);
        io.execute(() -> {
            int state = AppOrigin.verify(this);
            // State 1 shows nothing; any other state opens the notice, provided the activity is
            // still alive.
            if (state == 1) return;
            ui.post(() -> {
                if (released || isFinishing()) return;
                dialog(false).setTitle("请核对安装来源")
                    .setMessage(AppOrigin.status(state) + "。\n原维护者：星河小队\n可在设置 → 关于与帮助查看原版入口。")
                    .setPositiveButton("知道了", null).show();
            });
        });
    }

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
    void focusStyle(View view, boolean active) {
        // Focus is for D-pad navigation; in touch mode a tap clicks directly instead of focusing
        // first.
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
    Button button(String value, Runnable action, boolean primary) {
        Button button = new Button(this); button.setText(value); button.setAllCaps(false);
        button.setTextSize(17); button.setTextColor(primary ? 0xffffffff : ink());
        button.setPadding(dp(16), dp(10), dp(16), dp(10));
        button.setMinHeight(dp(48)); focusStyle(button, primary); Modern21.buttonStyle(button);
        button.setOnClickListener(unused -> action.run()); return button;
    }
    void addButton(LinearLayout layout, Button button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, dp(52));
        params.setMargins(dp(5), dp(4), dp(5), dp(4)); layout.addView(button, params);
    }

    void show(View page, String name, View focused, boolean remember) {
        // Bumping generation makes in-flight request() results from the old page get dropped;
        // queued cover and page work is discarded too.
        hideKeyboard(); generation++; clearPageRequests();
        // Only four screens are kept; older ones fall off the bottom, so Back goes at most four
        // pages deep.
        if (remember && screen != null) { screen.focus = getCurrentFocus(); back.push(screen);
            while (back.size() > 4) back.removeLast(); }
        host.removeAllViews();
        host.addView(page, new FrameLayout.LayoutParams(-1, -1)); screen = new Screen(page, name);
        if (updates != null) updates.resume();
        // Focus is requested after layout and only if this page is still current; a faster
        // navigation leaves the stale request unused.
        if (focused != null) focused.post(() -> { if (screen != null && screen.view == page &&
            focused.isAttachedToWindow()) focused.requestFocusFromTouch(); });
    }

    void hideKeyboard() {
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        input.hideSoftInputFromWindow(host.getWindowToken(), 0);
    }

    void restore() {
        hideKeyboard(); generation++; clearPageRequests();
        // With nothing to pop, Back first focuses the active rail item, then switches to home, and
        // finishes only from home with the rail focused.
        if (back.isEmpty()) {
            PageUi ui = currentUi();
            if (ui != null && getCurrentFocus() != ui.activeRail) { ui.activeRail.requestFocusFromTouch(); return; }
            if (screen != null && !screen.name.equals("首页")) { chooseSection("首页"); return; }
            finish(); return; }
        Screen previous = back.pop(); host.removeAllViews();
        host.addView(previous.view, new FrameLayout.LayoutParams(-1, -1)); screen = previous;
        if (updates != null) updates.resume(); reloadVisibleCovers(previous.view);
        if (previous.onRestore != null) previous.onRestore.run();
        View focus = previous.focus;
        if (focus != null) focus.post(() -> { if (screen == previous && focus.isAttachedToWindow())
            focus.requestFocusFromTouch(); });
    }

    /**
     * Search setup work survives page changes; all other queued io work is dropped. Running tasks
     * are not interrupted, so request() rechecks the generation itself.
     */
    void clearPageRequests() {
        coverIo.getQueue().clear();
        for (Runnable queued : io.getQueue()) {
            if (queued != searchSetupWork) io.getQueue().remove(queued);
        }
    }

    @Override public void onBackPressed() {
        cancelConfirmHold();
        if (player != null) {
            // In the player, Back works inside out: each layer from clean view through episode
            // selection absorbs one press.
            if (cleanViewing) { openPlayerControls(); return; }
            if (cancelSeasonAdvance()) return;
            if (playerSeasonPicker != null) { playerSeasonPicker.dismiss(true, true); return; }
            if (playback.findViewWithTag("settings-overlay") != null) { closeSettingsOverlay(); return; }
            if (playback.findViewWithTag("episode-overlay") != null) { closeEpisodeOverlay(); return; }
            if (stopPlaybackRecovery() || dismissEpisodeSelection()) return;
            // During healthy playback Back only hides the controls; otherwise it stops the player
            // and leaves.
            if (controlsVisible && prepared && player.isPlaying() && !buffering && failure.isEmpty()) {
                ui.removeCallbacks(hideChrome); hideChrome.run();
            }
            else { stopPlayer(); restore(); }
        }
        else restore();
    }

    void request(String label, TextView target, Done done) {
        // Generation and api are captured now. The result is delivered only if no navigation
        // happened, checked before the network call and again on the main thread.
        final int token = generation;
        final Api client = api;
        if (client == null || !client.ready()) { target.setText("请先在设置中连接播放服务"); return; }
        io.execute(() -> {
            if (token != generation || released) return;
            try {
                JSONObject response = client.json(label);
                ui.post(() -> {
                    if (token != generation || released) return;
                    try { done.run(response); }
                    catch (Exception ignored) { target.setText("内容格式暂不支持，请重试"); }
                });
            } catch (Exception exception) {
                ui.post(() -> { if (token == generation && !released)
                    target.setText(exception.getMessage() == null ? "连接失败，请重试" : exception.getMessage()); });
            }
        });
    }

    String accountButtonLabel() {
        if (accountManager == null || !accountManager.isLoggedIn()) return "扫码登录";
        String name = accountManager.displayName();
        // Example: a 10-character name shows as its first 7 characters plus "…".
        if (name.length() > 7) name = name.substring(0, 7) + "…";
        return "账号 · " + name;
    }

    static final class Modern21 {
        /**
         * Removes the pressed-state elevation animation so buttons stay flat; focus elevation
         * comes from focusStyle.
         */
        static void buttonStyle(View view) { view.setStateListAnimator(null); view.setElevation(0); }
        static void elevation(View view, float value) { view.setElevation(value); }
        static void tint(SeekBar seek, int color) { seek.setProgressTintList(ColorStateList.valueOf(color)); }
        static void audio(MediaPlayer player) {
            player.setAudioAttributes(new android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MOVIE).build());
        }
    }
}
