/*
 * Builds and drives a sign-in and account screen for a D-pad controlled activity. When signed out
 * it fetches a QR code on the io executor, shows it, and polls the session from the UI handler
 * until the phone confirms, the code expires or polling ends in another phase. When signed in it
 * shows sync status, a taste summary and a vertical list of action and toggle buttons. Background
 * results are posted back to the UI thread and checked against isAlive and a captured pageTicket,
 * so late results for a replaced page are ignored. cleanupQr tears down the QR session, the
 * pending poll and the bitmap. D-pad focus moves are wired by hand.
 */
package cn.lordavio.tv;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

final class AccountPage {
    private final MainActivity activity;
    private MainActivity.PageUi layout;
    private LinearLayout page;
    private LinearLayout body;
    private LinearLayout contentArea;
    private ImageView qrImageView;
    private TextView qrStatusView;
    private TextView qrExpiryView;
    private Button refreshQrButton;
    private TextView summaryView;
    private TextView tasteView;
    private Button syncNowButton;
    private Button watchRecButton;
    /**
     * Copy of activity.generation taken when the page is shown or restored. It is compared in
     * isAlive and captured by each background task so stale callbacks can be recognised.
     */
    private int pageTicket;
    /**
     * Number of automatic renewals after expiry since the last manual start. runQrPollStep stops
     * renewing once it reaches 5.
     */
    private int autoRefreshCount;
    /**
     * True while pollTask is queued on the UI handler, so cleanupQr only removes callbacks when
     * one is pending.
     */
    private boolean pollingScheduled;
    /**
     * Blocks a second syncNow while one is in flight. It is cleared on the UI thread when the sync
     * finishes, whatever the outcome.
     */
    private boolean syncing;

    /**
     * Current QR session or null. Callbacks compare their captured session to this field by
     * identity to tell whether a newer session replaced it.
     */
    private AccountQrLogin qrLogin;
    /**
     * Bitmap currently shown in qrImageView, owned by this page. It is recycled when replaced and
     * in cleanupQr.
     */
    private Bitmap qrBitmap;

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Cleared before the step runs so that schedulePoll, called from inside the step's
            // results, can set it again.
            pollingScheduled = false;
            runQrPollStep();
        }
    };

    AccountPage(MainActivity activity) {
        this.activity = activity;
    }

    void show(boolean scrollTop) {
        // 进入前彻底结束上一轮扫码。
        cleanupQr();
        page = activity.shell("红果账号");
        layout = activity.pageUi(page);
        body = activity.body(page);
        contentArea = activity.column();
        body.addView(contentArea, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Provisional ticket used while content is built. It is read again after activity.show
        // below.
        pageTicket = activity.generation + 1;
        page.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Leaving the window stops polling and cancels the session, so no network work
                // continues for a page that is no longer visible.
                cleanupQr();
            }
        });
        // Content is built before activity.show, because the focus target passed to show is
        // layout.content, which renderLoggedOut and renderLoggedIn set.
        renderContent();
        activity.show(page, "红果账号", layout.content != null ? layout.content : layout.top, scrollTop);
        // Only now does the ticket match the generation, so isAlive can pass for the startNewQr
        // call below.
        pageTicket = activity.generation;
        activity.screen.onRestore = this::onScreenRestored;
        if (!activity.accountManager.isLoggedIn()) {
            // Must come after pageTicket is set: startNewQr returns at once when isAlive fails.
            startNewQr();
        }
    }

    private void onScreenRestored() {
        // Back made this page current again: it takes the new generation, as show does.
        pageTicket = activity.generation;
        if (!isAlive()) {
            return;
        }
        renderContent();
        // The qrLogin null check avoids replacing a session that is still running.
        if (!activity.accountManager.isLoggedIn() && qrLogin == null) {
            startNewQr();
        }
    }

    /**
     * The page counts as live only if five things hold: the activity is not released, this page
     * exists, it is the screen's current view, the screen exists, and the generation has not moved
     * past this page's ticket.
     */
    private boolean isAlive() {
        return !activity.released
                && page != null
                && activity.screen != null
                && activity.screen.view == page
                && activity.generation == pageTicket;
    }

    private void renderContent() {
        // Views are recreated from scratch on each call. The view fields then point at the new
        // views from the branch taken.
        contentArea.removeAllViews();
        if (activity.accountButton != null) {
            activity.accountButton.setText(activity.accountButtonLabel());
            activity.selectedStyle(activity.accountButton, activity.accountManager.isLoggedIn());
        }
        if (activity.accountManager.isLoggedIn()) {
            // A logged-in page must not keep a QR session or poll running.
            cleanupQr();
            renderLoggedIn();
        } else {
            renderLoggedOut();
        }
    }

    // ===== 未登录：手机扫码真实登录 =====
    private void renderLoggedOut() {
        LinearLayout split = activity.row();
        split.setGravity(Gravity.TOP);
        split.setPadding(activity.dp(8), activity.dp(12), activity.dp(8), activity.dp(12));

        android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int screenHeight = metrics.heightPixels;
        // QR side is 42% of the screen height, clamped between dp(180) and dp(260). For example, a
        // height of 1080 px gives 453.6, which rounds to 454 and is then clamped into that range.
        int qr = Math.max(activity.dp(180),
                Math.min(activity.dp(260), Math.round(screenHeight * 0.42f)));
        int padding = activity.dp(14);
        // The white frame adds the padding on both sides, so the frame box is the QR side plus
        // twice dp(14).
        int qrBox = qr + padding * 2;

        LinearLayout qrColumn = activity.column();
        qrColumn.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout qrFrame = activity.column();
        GradientDrawable frameBg = new GradientDrawable();
        frameBg.setColor(0xFFFFFFFF);
        frameBg.setCornerRadius(activity.dp(14));
        qrFrame.setBackground(frameBg);
        qrFrame.setPadding(padding, padding, padding, padding);
        qrImageView = new ImageView(activity);
        qrImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qrImageView.setBackgroundColor(0xFFFFFFFF);
        qrImageView.setContentDescription("红果官方扫码登录二维码");
        qrFrame.addView(qrImageView, new LinearLayout.LayoutParams(qr, qr));
        qrColumn.addView(qrFrame, new LinearLayout.LayoutParams(qrBox, qrBox));
        qrStatusView = activity.text("正在获取登录二维码…", 16, activity.ink());
        qrStatusView.setGravity(Gravity.CENTER);
        qrColumn.addView(qrStatusView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        qrExpiryView = activity.text("", 13, activity.muted());
        qrExpiryView.setGravity(Gravity.CENTER);
        qrColumn.addView(qrExpiryView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        split.addView(qrColumn, new LinearLayout.LayoutParams(qrBox, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout copy = activity.column();
        copy.setPadding(activity.dp(32), activity.dp(6), 0, 0);
        TextView title = activity.text("手机红果 App 扫码登录", 22, activity.ink());
        title.setTypeface(null, Typeface.BOLD);
        copy.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        copy.addView(activity.text(
                "1. 打开手机「红果免费短剧」App → 底部「我的」→ 右上角扫一扫\n"
                        + "2. 对准左侧黑白二维码并在手机上点击确认登录（勿用微信扫一扫）\n"
                        + "3. 登录后将同步你的手机收藏、观看历史，并根据账号历史爱好优化首页与「✦ 推荐」剧单",
                16, activity.muted()), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout actions = activity.row();
        refreshQrButton = activity.button("刷新二维码", () -> startNewQr(false), false);
        refreshQrButton.setId(View.generateViewId());
        activity.addButton(actions, refreshQrButton);
        // Created with a no-op action and given its real listener afterwards. The real listener
        // refers to the button itself to update its label, which the constructor's lambda could
        // not do.
        Button rememberButton = activity.button(rememberLabel(), () -> {
        }, false);
        rememberButton.setId(View.generateViewId());
        rememberButton.setOnClickListener(v -> {
            // Flips the stored preference, then rewrites the label from the stored value so the
            // text matches what was saved.
            activity.accountManager.setRememberLogin(!activity.accountManager.rememberLogin());
            rememberButton.setText(rememberLabel());
        });
        activity.addButton(actions, rememberButton);
        copy.addView(actions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        wireRowKeys(refreshQrButton, rememberButton);
        copy.addView(activity.text(
                "账号会话直接由红果官方接口验证并加密保存在本机，不会退出或覆盖已有本机记录。",
                13, activity.muted()), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        split.addView(copy, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        contentArea.addView(split, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The refresh button becomes the page's focus target, used by activity.show and after a
        // successful login.
        layout.content = refreshQrButton;
    }

    // ===== 已登录：状态与操作 =====
    private void renderLoggedIn() {
        ScrollView scroll = new ScrollView(activity);
        // The scroll view itself takes no focus, so D-pad focus lands on the buttons inside it.
        scroll.setFocusable(false);
        LinearLayout content = activity.column();
        content.setPadding(activity.dp(4), activity.dp(8), activity.dp(4), activity.dp(8));

        LinearLayout status = activity.column();
        status.setBackground(activity.bg(0xFFF6F7F8, 0));
        status.setPadding(activity.dp(18), activity.dp(14), activity.dp(18), activity.dp(14));
        TextView name = activity.text("已登录红果账号：" + activity.accountManager.displayName(), 20, activity.ink());
        name.setTypeface(null, Typeface.BOLD);
        status.addView(name);
        summaryView = activity.text("", 15, activity.muted());
        status.addView(summaryView);
        tasteView = activity.text("", 15, MainActivity.PINK);
        status.addView(tasteView);
        updateLoggedInSummary();
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.bottomMargin = activity.dp(14);
        content.addView(status, statusParams);

        // 按钮纵向排列，上下键焦点移动由 wireVerticalButtons 手动接管。
        ArrayList<Button> rowButtons = new ArrayList<>();
        syncNowButton = makeRowButton(content, rowButtons, "立即同步云端收藏与历史", this::syncNow);
        watchRecButton = makeRowButton(content, rowButtons, "按账号历史爱好看推荐（✦ 推荐）",
                activity::openRecommendedFeed);
        Button autoProgress = makeRowButton(content, rowButtons, autoProgressLabel(), () -> {
        });
        // Same two-step wiring as the remember toggle: the listener needs the button reference, so
        // it is set after the button exists.
        autoProgress.setOnClickListener(v -> {
            activity.accountManager.setAutoSyncProgress(!activity.accountManager.autoSyncProgress());
            autoProgress.setText(autoProgressLabel());
        });
        Button rememberLogin = makeRowButton(content, rowButtons, rememberLabel(), () -> {
        });
        rememberLogin.setOnClickListener(v -> {
            activity.accountManager.setRememberLogin(!activity.accountManager.rememberLogin());
            rememberLogin.setText(rememberLabel());
        });
        makeRowButton(content, rowButtons, "退出官方账号", this::confirmLogout);
        wireVerticalButtons(rowButtons);
        scroll.addView(content);
        contentArea.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // The sync button becomes the initial focus target for the logged-in layout.
        layout.content = syncNowButton;
    }

    private void updateLoggedInSummary() {
        // The two text views exist only after renderLoggedIn has run; otherwise there is nothing
        // to update.
        if (summaryView == null || tasteView == null) {
            return;
        }
        AccountManager.CloudLibrary cloud = activity.accountManager.library();
        long synced = activity.accountManager.lastSyncAtMs();
        // A stored time of 0 or less means no sync has happened yet. Otherwise it is formatted as
        // month-day hour:minute.
        String syncText = synced > 0
                ? new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(synced))
                : "尚未同步";
        if (cloud == null) {
            summaryView.setText("最近同步：" + syncText + " · 点击下方按钮拉取手机端收藏与观看历史");
            tasteView.setText("同步后将自动分析你的追剧题材与类型偏好，优先推荐对应好剧。");
            return;
        }
        summaryView.setText("最近同步：" + syncText + " · 云端收藏 " + cloud.favorites.size()
                + " 部 · 观看历史 " + cloud.history.size() + " 部");
        RecommendationRules.AccountTasteProfile taste = activity.accountManager.tasteProfile();
        if (taste == null || taste.topTopics.isEmpty()) {
            tasteView.setText("账号暂无明显题材偏向，首页与推荐流将继续结合本机偏好智能排序。");
        } else {
            // The format label is added only when one format holds at least 55% and its key is
            // non-empty. For example, a share of 0.60 adds " · 偏好 …", while 0.50 adds nothing.
            String format = taste.dominantFormatShare >= 0.55 && !taste.dominantFormat.isEmpty()
                    ? " · 偏好 " + RecommendationRules.formatLabel(taste.dominantFormat) : "";
            tasteView.setText("账号历史爱好：" + taste.summaryTopics(4) + format + "（已接入首页与推荐流）");
        }
    }

    /**
     * Adds a full-width, 50 dp high, single-line left-aligned button to parent and records it in
     * registry in order.
     */
    private Button makeRowButton(LinearLayout parent, ArrayList<Button> registry, String text, Runnable action) {
        Button button = activity.button(text, action, false);
        button.setId(View.generateViewId());
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        button.setTextSize(16);
        button.setSingleLine();
        button.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(50));
        params.setMargins(0, activity.dp(4), 0, activity.dp(4));
        parent.addView(button, params);
        registry.add(button);
        return button;
    }

    /**
     * Handles key-down for a two-button horizontal row. Left on the first button goes to the
     * active rail, right moves to the second, and up goes to the top bar. Unhandled keys return
     * false and get default handling.
     */
    private void wireRowKeys(Button left, Button right) {
        // Gives both buttons fresh ids, replacing the ids set when they were created.
        left.setId(View.generateViewId());
        right.setId(View.generateViewId());
        left.setOnKeyListener((v, keyCode, event) -> {
            // Only key-down is handled; the matching key-up returns false and is left to default
            // handling.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && layout.activeRail != null) {
                layout.activeRail.requestFocusFromTouch();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                right.requestFocusFromTouch();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && layout.top != null) {
                layout.top.requestFocusFromTouch();
                return true;
            }
            return false;
        });
        right.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            // The second button only handles left and up. Right and down fall through to default
            // focus search.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                left.requestFocusFromTouch();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && layout.top != null) {
                layout.top.requestFocusFromTouch();
                return true;
            }
            return false;
        });
    }

    // 手工处理按钮列表的上下左键焦点移动。
    private void wireVerticalButtons(ArrayList<Button> buttons) {
        // For the button at position row, up moves to row - 1, or to layout.top from row 0. Down
        // moves to row + 1 when one exists. Left from any row goes to the active rail.
        for (int index = 0; index < buttons.size(); index++) {
            final int row = index;
            buttons.get(index).setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && layout.activeRail != null) {
                    layout.activeRail.requestFocusFromTouch();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    if (row == 0 && layout.top != null) {
                        layout.top.requestFocusFromTouch();
                    } else if (row > 0) {
                        buttons.get(row - 1).requestFocusFromTouch();
                    }
                    // Up is consumed even on row 0 when layout.top is null, so focus then stays on
                    // the first button.
                    return true;
                }
                // Down on the last row is not consumed and falls back to default focus search.
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && row + 1 < buttons.size()) {
                    buttons.get(row + 1).requestFocusFromTouch();
                    return true;
                }
                return false;
            });
        }
    }

    private String rememberLabel() {
        return "记住账号登录（30 天免扫码）：" + (activity.accountManager.rememberLogin() ? "开" : "关");
    }

    private String autoProgressLabel() {
        return "自动同步本机播放进度到手机：" + (activity.accountManager.autoSyncProgress() ? "开" : "关");
    }

    // ===== 官方扫码登录流程 =====

    private void startNewQr() {
        // Treated as a manual start, which resets the auto-renewal counter.
        startNewQr(false);
    }

    /**
     * automatic is true only for renewal after expiry. In that case the counter is kept, so
     * renewals stay bounded.
     */
    private void startNewQr(boolean automatic) {
        if (!isAlive()) {
            return;
        }
        if (!automatic) {
            autoRefreshCount = 0;
        }
        // Ends any previous session and poll first, so at most one session is current.
        cleanupQr();
        AccountQrLogin session = new AccountQrLogin();
        qrLogin = session;
        // Captured so the posted result can detect a page rebuild or replacement that happened
        // while the request was running.
        int ticket = pageTicket;
        if (qrStatusView != null) {
            qrStatusView.setText(automatic ? "二维码已过期，正在自动更新…" : "正在获取红果登录二维码…");
        }
        if (qrExpiryView != null) {
            qrExpiryView.setText("");
        }
        if (refreshQrButton != null) {
            // Disabled while the request runs. Both outcomes turn it back on before the liveness
            // check.
            refreshQrButton.setEnabled(false);
        }
        activity.io.execute(() -> {
            try {
                // Runs the blocking start request on the io executor.
                AccountQrLogin.StartResult result = session.start();
                activity.ui.post(() -> {
                    if (refreshQrButton != null) {
                        refreshQrButton.setEnabled(true);
                    }
                    // A stale result is not shown. Its bitmap is recycled and its session
                    // cancelled, because nothing else holds them.
                    if (!isAlive() || ticket != pageTicket || qrLogin != session) {
                        result.qrBitmap.recycle();
                        session.cancel();
                        return;
                    }
                    // Frees the previously shown code before the new bitmap takes its place.
                    if (qrBitmap != null && !qrBitmap.isRecycled()) {
                        qrBitmap.recycle();
                    }
                    qrBitmap = result.qrBitmap;
                    if (qrImageView != null) {
                        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), qrBitmap);
                        // 关闭过滤与抗锯齿，保持二维码模块边缘锐利。
                        drawable.setFilterBitmap(false);
                        drawable.setAntiAlias(false);
                        qrImageView.setImageDrawable(drawable);
                    }
                    if (qrStatusView != null) {
                        qrStatusView.setText("请使用手机红果短剧 App 扫码");
                    }
                    if (qrExpiryView != null) {
                        // Seconds left, rounded down and at least 1. For example, an expiry
                        // 119,400 ms ahead shows 119.
                        long expirySec = Math.max(1,
                                (result.expiresAtMs - System.currentTimeMillis()) / 1000L);
                        qrExpiryView.setText("二维码有效期约 " + expirySec + " 秒");
                    }
                    // The first status poll runs two seconds after the code is shown.
                    schedulePoll(2000);
                });
            } catch (Exception error) {
                activity.ui.post(() -> {
                    if (refreshQrButton != null) {
                        refreshQrButton.setEnabled(true);
                    }
                    // On failure a stale page just returns, since there is no bitmap to free.
                    if (!isAlive() || ticket != pageTicket || qrLogin != session) {
                        return;
                    }
                    if (qrImageView != null) {
                        qrImageView.setImageDrawable(null);
                    }
                    if (qrStatusView != null) {
                        // Shows the exception message when it has one, otherwise a fixed retry
                        // hint.
                        qrStatusView.setText(error.getMessage() != null
                                ? error.getMessage() : "二维码获取失败，请点击刷新");
                    }
                });
            }
        });
    }

    private void schedulePoll(int delayMs) {
        // Removing first keeps at most one pollTask queued.
        activity.ui.removeCallbacks(pollTask);
        pollingScheduled = false;
        if (!isAlive() || qrLogin == null) {
            return;
        }
        pollingScheduled = true;
        // Delays are never shorter than 500 ms. For example, a request of 300 becomes 500.
        activity.ui.postDelayed(pollTask, Math.max(500, delayMs));
    }

    private void runQrPollStep() {
        // The session and ticket are captured on the UI thread. The io task and its posted result
        // compare against them later.
        AccountQrLogin session = qrLogin;
        if (!isAlive() || session == null) {
            return;
        }
        int ticket = pageTicket;
        activity.io.execute(() -> {
            // The poll runs on the io executor. Its snapshot decides the next step.
            AccountQrLogin.PollSnapshot snapshot = session.poll();
            if ("identity-verified".equals(snapshot.phase) && snapshot.account != null) {
                try {
                    // A verified identity is adopted before the library sync.
                    activity.accountManager.adoptAccount(snapshot.account);
                    // A sync failure is swallowed, so a successful login still completes.
                    try {
                        activity.accountManager.syncLibrary(activity.prefs);
                    } catch (Exception ignored) {
                        // 同步失败不影响登录成功。
                    }
                    activity.ui.post(() -> {
                        // This branch does not compare qrLogin with the session, only page
                        // liveness and ticket.
                        if (!isAlive() || ticket != pageTicket) {
                            return;
                        }
                        cleanupQr();
                        // Re-renders into the logged-in layout, which also sets layout.content to
                        // the sync button.
                        renderContent();
                        Toast.makeText(activity,
                                "已登录并同步红果账号：" + activity.accountManager.displayName(),
                                Toast.LENGTH_LONG).show();
                        // The new focus target is focused only if it is attached to the window.
                        if (layout.content != null && layout.content.isAttachedToWindow()) {
                            layout.content.requestFocusFromTouch();
                        }
                    });
                } catch (Exception error) {
                    // If adopting the account throws, the error is shown on the QR status line. No
                    // further poll is scheduled on this path.
                    activity.ui.post(() -> {
                        if (!isAlive() || ticket != pageTicket) {
                            return;
                        }
                        if (qrStatusView != null) {
                            qrStatusView.setText(error.getMessage() != null
                                    ? error.getMessage() : "账号接入失败，请刷新重试");
                        }
                    });
                }
                return;
            }
            activity.ui.post(() -> {
                if (!isAlive() || ticket != pageTicket || qrLogin != session) {
                    return;
                }
                // Waiting for a scan or for confirmation keeps the session going. Any other phase
                // ends it or renews it below.
                boolean active = "waiting-for-scan".equals(snapshot.phase)
                        || "waiting-for-confirmation".equals(snapshot.phase);
                if (active) {
                    if (qrStatusView != null && !snapshot.message.isEmpty()) {
                        qrStatusView.setText(snapshot.message);
                    }
                    if (qrExpiryView != null) {
                        // When the server gives no positive remaining time, the expiry line is
                        // cleared.
                        qrExpiryView.setText(snapshot.expiresInSeconds > 0
                                ? "剩余有效时间 " + snapshot.expiresInSeconds + " 秒" : "");
                    }
                    // Polls at least two seconds apart. For example, a suggested 1000 ms becomes
                    // 2000, while 5000 stays 5000.
                    schedulePoll(Math.max(2000, snapshot.nextPollDelayMs));
                    return;
                }
                // Expiry renews the code automatically while the counter is 0 to 4. The sixth
                // expiry in a row falls through to the stop path.
                if ("expired".equals(snapshot.phase) && autoRefreshCount < 5) {
                    autoRefreshCount++;
                    startNewQr(true);
                    return;
                }
                // Terminal phase: the session and bitmap are released, and the server message or a
                // fallback hint is shown.
                cleanupQr();
                if (qrStatusView != null) {
                    qrStatusView.setText(snapshot.message.isEmpty()
                            ? "二维码已失效，请点击刷新二维码" : snapshot.message);
                }
                if (qrExpiryView != null) {
                    qrExpiryView.setText("");
                }
            });
        });
    }

    private void syncNow() {
        // Ignored while a sync is running or after the page has gone.
        if (syncing || !isAlive()) {
            return;
        }
        syncing = true;
        if (syncNowButton != null) {
            syncNowButton.setEnabled(false);
            syncNowButton.setText("正在同步云端收藏与历史…");
        }
        // Captured so the posted result can detect a page that was replaced during the sync.
        int ticket = pageTicket;
        activity.io.execute(() -> {
            String message = null;
            try {
                activity.accountManager.syncLibrary(activity.prefs);
            } catch (Exception error) {
                // The exception message, or a fixed fallback, is kept for the toast. A null
                // message means success.
                message = error.getMessage() != null ? error.getMessage() : "同步失败，请稍后重试";
            }
            String finalMessage = message;
            activity.ui.post(() -> {
                // The flag and button state are restored before the liveness check, so they reset
                // even if the page has changed.
                syncing = false;
                if (syncNowButton != null) {
                    syncNowButton.setEnabled(true);
                    syncNowButton.setText("立即同步云端收藏与历史");
                }
                if (!isAlive() || ticket != pageTicket) {
                    return;
                }
                // If the account manager reports logged out after the sync, the page switches to
                // the QR flow.
                if (!activity.accountManager.isLoggedIn()) {
                    // 同步后已不再是登录状态，重绘整页并获取新的登录二维码。
                    renderContent();
                    startNewQr();
                } else {
                    updateLoggedInSummary();
                }
                if (activity.accountButton != null) {
                    activity.accountButton.setText(activity.accountButtonLabel());
                }
                // Shows the error text when the sync threw, otherwise a success message.
                Toast.makeText(activity,
                        finalMessage != null ? finalMessage : "手机云端收藏与观看历史已同步",
                        Toast.LENGTH_SHORT).show();
            });
        });
    }

    private void confirmLogout() {
        AlertDialog dialog = activity.dialog(false)
                .setTitle("退出红果官方账号？")
                .setMessage("将清除本机保存的官方登录凭据与云端缓存；你已保存在本机的收藏和观看历史会继续保留。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认退出", (d, which) -> {
                    // Logout, redraw and a new QR start run in that order, so the QR views exist
                    // before startNewQr writes to them.
                    activity.accountManager.logout();
                    renderContent();
                    startNewQr();
                    if (refreshQrButton != null) {
                        refreshQrButton.requestFocusFromTouch();
                    }
                })
                .create();
        // Focus starts on Cancel, so a stray confirm key press dismisses the dialog rather than
        // logging out.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocusFromTouch());
        dialog.show();
    }

    /**
     * Can run any number of times. Each step checks its own state before acting and leaves the
     * fields empty afterwards.
     */
    private void cleanupQr() {
        if (pollingScheduled) {
            activity.ui.removeCallbacks(pollTask);
            pollingScheduled = false;
        }
        if (qrLogin != null) {
            qrLogin.cancel();
            qrLogin = null;
        }
        if (qrImageView != null) {
            // The image is cleared before the bitmap is recycled, so the view no longer draws it.
            qrImageView.setImageDrawable(null);
        }
        if (qrBitmap != null) {
            if (!qrBitmap.isRecycled()) {
                qrBitmap.recycle();
            }
            qrBitmap = null;
        }
    }
}
