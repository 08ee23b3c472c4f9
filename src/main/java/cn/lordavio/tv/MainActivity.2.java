package cn.lordavio.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;

public class MainActivity extends Activity {
    static final int PINK = 0xFFFB7299;
    final Handler ui = new Handler(Looper.getMainLooper());
    final ArrayDeque<Screen> back = new ArrayDeque<>();
    /**
     * Background work captures this value before starting and compares it again before touching
     * views. A mismatch means the page it was built for is stale, and the result is dropped.
     */
    volatile int generation = 0;
    ThreadPoolExecutor io;
    MemoryProfile memory;
    Api api;
    Catalog catalog;
    Screen screen;
    Button accountButton;
    AccountManager accountManager;
    String catalogMode = "short";
    boolean released = false;
    boolean searchSetupVisible = false;
    /**
     * Non-null from the moment activation is queued until its result is handled on the UI thread.
     * This blocks a second setup dialog while one activation is still running.
     */
    Runnable searchSetupWork;

    static final class Modern21 {
        static void buttonStyle(View view) {
            // Removes the platform press animation and shadow, so focus styling comes only from
            // the backgrounds set here.
            view.setStateListAnimator(null);
            view.setElevation(0f);
        }

        static void elevation(View view, float elevation) { view.setElevation(elevation); }

        static void tint(SeekBar bar, int color) { bar.setProgressTintList(ColorStateList.valueOf(color)); }

        static void audio(MediaPlayer player) {
            // Media usage with movie content type, the standard attributes for video playback.
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(3).build());
        }
    }

    void openAccountPage() { new AccountPage(this).show(true); }

    void refreshAccountUi() {
        if (accountButton != null) {
            accountButton.setText(accountButtonLabel());
            selectedStyle(accountButton, accountManager != null && accountManager.isLoggedIn());
        }
        // After an account change, only the home-style screens rebuild through onRestore.
        if (screen != null && ("首页".equals(screen.name) || "漫剧".equals(screen.name)
                || "AI剧".equals(screen.name)) && screen.onRestore != null) screen.onRestore.run();
    }

    static class PageUi {
        LinearLayout rail, body;
        Button search, account, support;
        TextView heading;
        View content, top, activeRail;
        String section;
        int cardOffset;
    }

    PageUi pageUi(View root) {
        // Only shell roots carry a PageUi tag. Any other view, or null, yields null.
        return root != null && root.getTag() instanceof PageUi ? (PageUi) root.getTag() : null;
    }

    PageUi currentUi() { return screen == null ? null : pageUi(screen.view); }
    LinearLayout body(LinearLayout shell) {
        PageUi ui = pageUi(shell);
        // Pages built without a shell use the root itself as the body.
        return ui != null ? ui.body : shell;
    }
    View topTarget(View fallback) { PageUi ui = currentUi(); return ui != null ? ui.top : fallback; }

    void chooseSection(String section) {
        if ("✦ 推荐".equals(section)) { openRecommendedFeed(); return; }
        // Rail sections start a fresh history. The recommended feed returns before this, so its
        // history is kept.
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
        // Each call replaces the focus listener. The drawables are built once per call and reused
        // on every focus change.
        button.setOnFocusChangeListener((view, hasFocus) -> view.setBackground(hasFocus ? focused : idle));
        // The listener fires only on later changes, so the current focus state is applied here.
        button.setBackground(button.hasFocus() ? focused : idle);
    }

    LinearLayout shell(String title) {
        LinearLayout root = row();
        root.setGravity(Gravity.TOP);
        PageUi req = new PageUi();
        root.setTag(req);
        // The rail highlight is derived from the title, defaulting to "首页". For example, "分类 · 甜宠"
        // maps to "分类" through startsWith. Every possible value appears in the nav list, so
        // activeRail is always set.
        req.section = title.contains("收藏") ? "收藏" :
                title.contains("历史") ? "历史" :
                title.contains("题材") || title.startsWith("分类") ? "分类" :
                title.contains("设置") || title.equals("应用更新") || title.equals("红果账号") ||
                        title.contains("独立播放") || title.contains("播放服务") ? "设置" : "首页";
        LinearLayout rail = column();
        req.rail = rail;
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
            // Focus elevation is skipped on low-RAM devices.
            if (!memory.lowRam) Modern21.elevation(view, hasFocus ? dp(7) : 0);
        });
        support.setOnClickListener(view -> SupportDialog.show(MainActivity.this, support, false));
        support.setContentDescription("打赏作者，支持项目维护");
        LinearLayout.LayoutParams supportLp = new LinearLayout.LayoutParams(-1, dp(44));
        supportLp.bottomMargin = dp(8); rail.addView(support, supportLp); req.support = support;
        // Support is index 0 of navButtons, so up/down navigation includes it above the sections.
        navButtons.add(support);
        String[] nav = {"✦ 推荐", "首页", "分类", "收藏", "历史", "设置"};
        for (String item : nav) {
            // A weighted spacer pushes "设置" to the bottom of the rail.
            if (item.equals("设置")) rail.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1f));
            Button nb = button(item, () -> chooseSection(item), false);
            nb.setTextSize("✦ 推荐".equals(item) ? 14 : 16); nb.setSingleLine(true); nb.setPadding(0, 0, 0, 0);
            selectedStyle(nb, item.equals(req.section));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(46)); lp.bottomMargin = dp(8);
            rail.addView(nb, lp); navButtons.add(nb); if (item.equals(req.section)) req.activeRail = nb;
        }
        TextView channel = text("渠道有数", 10, muted()); channel.setGravity(Gravity.CENTER); channel.setSingleLine(); rail.addView(channel);
        LinearLayout content = column();
        req.body = content;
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
        Button firstTop = catalogMode.equals("ai") ? aiMode : catalogMode.equals("manju") ? mangaMode : realMode;
        req.top = firstTop;
        top.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
        Button search = button(catalogMode.equals("ai") ? "搜索AI剧" : "搜索短剧或演员", () -> search(), false);
        search.setTextSize(15); req.search = search; addButton(top, search);
        Button account = button(accountButtonLabel(), this::openAccountPage, false);
        account.setTextSize(15); selectedStyle(account, accountManager != null && accountManager.isLoggedIn());
        req.account = account; accountButton = account; addButton(top, account);
        content.addView(top);
        View divider = new View(this); divider.setBackgroundColor(darkTheme() ? 0xFF30343E : 0xFFF0F1F3);
        LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(-1, dp(1));
        dividerLp.setMargins(0, dp(8), 0, dp(12)); content.addView(divider, dividerLp);
        req.heading = text(title, 24, ink());
        req.heading.setTypeface(null, Typeface.BOLD); req.heading.setSingleLine();
        req.heading.setEllipsize(TextUtils.TruncateAt.END); content.addView(req.heading);
        for (int index = 0; index < navButtons.size(); index++) {
            final int pos = index;
            navButtons.get(index).setOnKeyListener((view, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                // Left is consumed so focus cannot leave the rail sideways.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) return true;
                // Right goes to the page content once it is attached, otherwise to the top-row
                // target.
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { (req.content != null && req.content.isAttachedToWindow() ? req.content : req.top).requestFocusFromTouch(); return true; }
                // Up/down is clamped to the list ends. For example, up from index 0 stays at index
                // 0.
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) { navButtons.get(Math.max(0, Math.min(navButtons.size() - 1, pos + (keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1)))).requestFocusFromTouch(); return true; }
                return false;
            });
        }
        // Left from the first top button returns focus to the highlighted rail entry.
        realMode.setOnKeyListener((view, keyCode, event) -> { if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { req.activeRail.requestFocusFromTouch(); return true; } return false; });
        return root;
    }

    /**
     * History is remembered by default only when a category is given.
     */
    void home(String name, String category) { home(name, category, category != null); }

    void home(String name, String category, boolean remember) { home(name, category, remember, false); }

    void home(String name, String category, boolean remember, boolean forceRefresh) {
        if (name.equals("搜索结果") && category != null) { new SearchResultsPage(this, category).show(remember, forceRefresh); return; }
        if (name.equals("收藏") || name.equals("历史")) {
            if (!remember) back.clear();
            new SavedLibraryPage(this, name).show(category, remember); return;
        }
        // AI mode never asks for search setup. Other modes defer the whole call until setup
        // succeeds, then re-enter with the same arguments.
        if (category != null && !catalogMode.equals("ai") && catalog.requiresSearchSetup()) {
            offerSearchSetup(() -> home(name, category, remember, forceRefresh)); return;
        }
        // Top-level sections without a category go to the home feed. The rest of this method only
        // builds category-style pages.
        if (category == null && (name.equals("首页") || name.equals("漫剧") || name.equals("AI剧"))) {
            back.clear(); new HomeFeed(this).show(forceRefresh); return;
        }
        String selected = category;
        // No category means a fresh root page, so history is cleared.
        if (selected == null) back.clear();
        // The default category depends on mode. For example, in manju mode "万妖" is chosen. It is
        // not in the button list below, so no button is selected and req.top keeps the shell's
        // mode button.
        if (selected == null) selected = catalogMode.equals("manju") ? "万妖" : "重生";
        LinearLayout root = shell(name.equals("首页") ? "发现好剧" : name.equals("漫剧") ? "漫剧探索" : name);
        PageUi req = pageUi(root);
        LinearLayout life = body(root);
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
            // Down-navigation and restore focus start from the selected category button.
            if (cat.equals(selected)) req.top = button;
        }
        Button all = button("全部分类", () -> categories(), false); all.setTextSize(14); addButton(catRow, all);
        life.addView(catRow);
        for (int index = 0; index < catButtons.size(); index++) {
            final int position = index;
            catButtons.get(index).setOnKeyListener((view, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                // Only the first category button hands focus left to the rail. The others let the
                // default left movement happen.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && position == 0) { req.activeRail.requestFocusFromTouch(); return true; }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && req.content != null) { req.content.requestFocusFromTouch(); return true; }
                return false;
            });
        }
        LinearLayout catalogStatusRow = row();
        TextView status = text("正在加载…", 13, muted());
        catalogStatusRow.addView(status, new LinearLayout.LayoutParams(0, -2, 1f));
        // Retry forces a refresh and does not add a back-stack entry.
        Button retryCatalog = button("重新加载", () -> home(name, category, false, true), false);
        retryCatalog.setTextSize(13); retryCatalog.setMinHeight(dp(32)); retryCatalog.setPadding(dp(12), 0, dp(12), 0);
        life.addView(catalogStatusRow);
        ScrollView scroll = new ScrollView(this);
        scroll.setClipToPadding(false);
        // The scroll view itself takes no focus, so D-pad focus lands on the cards inside it.
        scroll.setFocusable(false);
        scroll.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        LinearLayout cards = column(); scroll.addView(cards);
        life.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout catalogFooter = row(); catalogFooter.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
        if (name.equals("首页") || name.equals("漫剧") || name.equals("AI剧")) {
            Button surprise = button("随便看看", () -> recommendNext(null), false);
            surprise.setTextSize(14); catalogFooter.addView(surprise, new LinearLayout.LayoutParams(-2, dp(40)));
        }
        catalogFooter.addView(retryCatalog, new LinearLayout.LayoutParams(-2, dp(34))); life.addView(catalogFooter);
        show(root, name, retryCatalog, remember);
        // Captured after the page is shown. Both the worker and the posted callback check it along
        // with released, because these views may have been replaced by then.
        int token = generation;
        final String effectiveCategory = selected;
        // Mode and API are copied now, so a mode switch during the request cannot change what this
        // page loads.
        final String mode = catalogMode;
        final Api catalogApi = api;
        io.execute(() -> {
            // Skips the network call entirely when the page went stale while queued.
            if (token != generation || released) return;
            try {
                Catalog.Result result = catalogItems(effectiveCategory, mode, catalogApi, forceRefresh);
                ui.post(() -> {
                    if (token != generation || released) return;
                    renderCards(cards, result.items, retryCatalog);
                    String note = result.note(mode);
                    status.setText(note);
                    // An empty note hides the whole status row.
                    catalogStatusRow.setVisibility(note.isEmpty() ? View.GONE : View.VISIBLE);
                });
            } catch (Exception error) {
                // On failure the cards stay empty and the retry button stays available.
                ui.post(() -> { if (token == generation && !released) status.setText("目录暂不可用，请稍后重新加载"); });
            }
        });
    }

    void offerSearchSetup(Runnable continuation) {
        // Returns without showing anything if a setup dialog is open or an activation is in
        // flight.
        if (searchSetupVisible || searchSetupWork != null) return;
        searchSetupVisible = true;
        AlertDialog setup = dialog(false).setTitle("启用搜索")
                .setMessage("搜索服务需要登记本设备。确认后将向红果服务发送设备型号、Android版本、CPU架构、屏幕及系统参数和随机安装标识。仅保存返回的设备编号，不读取账号、手机号或IMEI。取消仍可浏览本机片单。")
                .setNegativeButton("取消", null)
                .setPositiveButton("同意并搜索", (d, which) -> {
                    // Token and catalog are captured at confirmation. If either changes before
                    // activation finishes, the continuation is skipped.
                    int token = generation; final Catalog activated = catalog;
                    searchSetupWork = () -> {
                        String error = null;
                        // A failure with no message is given a generic text, so the error dialog
                        // never shows an empty message.
                        try { activated.activateSearch(); }
                        catch (Exception caught) { error = caught.getMessage(); if (error == null) error = "暂时无法启用在线搜索"; }
                        final String result = error;
                        ui.post(() -> {
                            // Cleared before the staleness check, so search setup can be offered
                            // again even when this result is ignored.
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
        // The positive button also dismisses the dialog, so this flag clears while activation may
        // still be running. searchSetupWork covers that gap.
        setup.setOnDismissListener(dialog -> searchSetupVisible = false);
        // Initial focus goes to Cancel, so a stray D-pad confirm does not consent to device
        // registration.
        setup.setOnShowListener(dialog -> setup.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocusFromTouch());
        setup.show();
    }

    /**
     * Convenience form that never forces a refresh and returns only the items.
     */
    JSONArray catalogItems(String category, String mode, Api module) throws Exception { return catalogItems(category, mode, module, false).items; }

    Catalog.Result catalogItems(String category, String mode, Api module, boolean forceRefresh) throws Exception {
        // Operator precedence matters in the rethrow test below. An InterruptedIOException
        // rethrows only when it is not a SocketTimeoutException, so a timeout still falls back. AI
        // mode, a missing or not-ready module, and an independent module never fall back.
        try { return catalog.searchPage(category, mode, forceRefresh); }
        catch (Exception primary) {
            // Fall back to the playback service's catalog unless the failure was an interruption.
            if (primary instanceof InterruptedException || primary instanceof InterruptedIOException &&
                    !(primary instanceof SocketTimeoutException) || Thread.currentThread().isInterrupted() || mode.equals("ai") || module == null || !module.ready() || module.independent()) throw primary;
            // The fallback is only tried once the primary catalog has failed. Its result is built
            // with both flags false.
            return new Catalog.Result(module.json("/catalog?q=" + Api.q(category) + "&mode=" + Api.q(mode)).getJSONArray("items"), false, false);
        }
    }

    void renderCards(LinearLayout layout, JSONArray items, View content) { renderCards(layout, items, content, 0); }

    void renderCards(LinearLayout layout, JSONArray items, View content, int cardOffset) {
        renderCards(layout, items, content, cardOffset, Collections.emptySet());
    }

    void renderCards(LinearLayout layout, JSONArray items, View content, int cardOffset, Set<String> seen) {
        renderCards(layout, items, content, cardOffset, seen, null);
    }
}
