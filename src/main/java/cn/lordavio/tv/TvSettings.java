/*
 * Builds the app's settings screens as lists of focusable buttons: a full page with a tab rail
 * beside a scrolling list, and a drawer laid over the playback view. Each page builder adds rows
 * and notes to the shared `list` through `row` and `note`, and `first` remembers the first row so
 * D-pad focus has somewhere to land. `populate` clears both fields before each rebuild, so `list`
 * must already be set by `page` or `drawer` before any builder runs. Choices open modal dialogs
 * (`choose`, `chooseFormats`, `chooseTopics`, `confirm`). These write SharedPreferences or the
 * recommendation model, relabel the row that opened them, and return focus to that row when
 * dismissed. The `dark` flag adds rows that are only shown in the player and records open dialogs
 * in `playerChoice`.
 */
package cn.lordavio.tv;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** Settings pages and the in-player settings drawer. */
final class TvSettings {
    /**
     * Values line up index by index with the seven labels of the sleep-timer chooser. 0 means off,
     * -1 means stop after the current episode, and the rest are minutes, so the order here must
     * match the label order.
     */
    private static final int[] SLEEP_TIMES = {0, -1, 15, 30, 45, 60, 90};
    /**
     * Supplies the views, styling helpers, preferences and player state that every method here
     * reads or changes.
     */
    final MainActivity mainActivity;
    /**
     * True for the player drawer variant: it adds player-only rows, uses the dark note color and
     * registers dialogs in playerChoice.
     */
    final boolean dark;
    /**
     * Container that row and note append to. It is replaced by page and drawer, and it is null
     * until one of them runs, so building rows before then fails with a NullPointerException.
     */
    LinearLayout list;
    /**
     * First row added since the last populate. It is the focus target for the right key on a tab,
     * for the general tab's initial focus and for the drawer's opening focus. It stays null if a
     * page adds no rows.
     */
    View first;

    TvSettings(MainActivity mainActivity, boolean dark) {
        this.mainActivity = mainActivity;
        this.dark = dark;
    }

    /**
     * Callers pass a no-op action and set the real click listener afterwards, because that
     * listener needs the returned button. They hold it in one-element arrays or effectively final
     * locals so the lambda can capture it. The row spans the list width at 50dp high, with 5dp
     * side and 4dp vertical margins.
     */
    Button row(String text, Runnable action) {
        Button button = mainActivity.button(text, action, dark);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        button.setTextSize(16);
        button.setSingleLine();
        button.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, mainActivity.dp(50));
        lp.setMargins(mainActivity.dp(5), mainActivity.dp(4), mainActivity.dp(5),
                mainActivity.dp(4));
        list.addView(button, lp);
        if (first == null) {
            first = button;
        }
        return button;
    }

    /**
     * Dark mode uses a fixed light grey that reads on the player background; otherwise it uses the
     * activity's muted color.
     */
    void note(String text) {
        list.addView(mainActivity.text(text, 14, dark ? 0xffbabec5 : mainActivity.muted()));
    }

    /**
     * Receives the index of the chosen label in the array passed to choose.
     */
    interface Selection {
        void accept(int value);
    }

    /**
     * Shortcut with the default cancel label; the dialog is not returned.
     */
    void choose(Button owner, String title, String[] labels, int checked, Selection action) {
        choose(owner, title, labels, checked, "取消", action);
    }

    /**
     * Shows one button per label in a scrolling dialog and puts a check mark on the label at index
     * checked. A click runs action with that index and then closes the dialog. Returns the dialog
     * so callers can hold it.
     */
    AlertDialog choose(Button owner, String title, String[] labels, int checked, String negative,
            Selection action) {
        LinearLayout content = mainActivity.column();
        ScrollView scroll = new ScrollView(mainActivity);
        scroll.setFocusable(false);
        scroll.setScrollbarFadingEnabled(false);
        scroll.addView(content);
        // A one-element array lets the item and dismiss lambdas refer to the dialog.
        AlertDialog[] box = new AlertDialog[1];
        box[0] = mainActivity.dialog(dark)
                .setTitle(title)
                .setView(scroll)
                .setNegativeButton(negative, null)
                .create();
        List<Button> buttons = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            int choice = i;
            // The action runs before dismiss. By the time the dismiss listener gives focus back to
            // the owner, the owner's label already shows the new value.
            Button item = mainActivity.button(labels[i] + (i == checked ? "  ✓" : ""), () -> {
                action.accept(choice);
                box[0].dismiss();
            }, dark);
            // Generated ids are needed so the focus chain below can link neighbours with
            // setNextFocusUpId and setNextFocusDownId.
            item.setId(View.generateViewId());
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-1,
                    mainActivity.dp(48));
            ip.setMargins(
                    mainActivity.dp(8), mainActivity.dp(3),
                    mainActivity.dp(8), mainActivity.dp(3));
            content.addView(item, ip);
            buttons.add(item);
        }
        // Only player dialogs are recorded. The dismiss listener clears playerChoice only while it
        // still points at this dialog, so it does not clear a newer dialog opened in the meantime.
        if (dark) {
            mainActivity.playerChoice = box[0];
        }
        box[0].setOnDismissListener(d -> {
            if (mainActivity.playerChoice == box[0]) {
                mainActivity.playerChoice = null;
            }
                    // The owner may have been removed from the window if the page was rebuilt
                    // while the dialog was open, so focus only returns to it while it is still
                    // attached.
                    if (owner != null && owner.isAttachedToWindow()) {
                        owner.requestFocusFromTouch();
                    }
                    // Runs on every dismissal, whether by choice, cancel or back, so the chrome
                    // auto-hide is re-armed after rate cancelled it.
                    mainActivity.scheduleHide();
        });
        // AlertDialog creates its buttons only when shown, so getButton must come after show().
        box[0].show();
        Button cancelButton = box[0].getButton(AlertDialog.BUTTON_NEGATIVE);
        // An explicit up/down chain keeps D-pad movement in list order inside the scroll view.
        for (int i = 0; i < buttons.size(); i++) {
            Button item = buttons.get(i);
            if (i > 0) {
                item.setNextFocusUpId(buttons.get(i - 1).getId());
            }
            if (i + 1 < buttons.size()) {
                item.setNextFocusDownId(buttons.get(i + 1).getId());
            }
        }
        // Down on the last item jumps to the cancel button, and up on cancel jumps back. Each
        // listener consumes the key only on ACTION_DOWN, and only if the focus request succeeds;
        // otherwise normal focus search handles it.
        if (!buttons.isEmpty()) {
            Button lastChoice = buttons.get(buttons.size() - 1);
            lastChoice.setOnKeyListener((v, code, e) -> e.getAction() == KeyEvent.ACTION_DOWN
                    && code == KeyEvent.KEYCODE_DPAD_DOWN
                    && cancelButton.requestFocusFromTouch());
            cancelButton.setOnKeyListener((v, code, e) -> e.getAction() == KeyEvent.ACTION_DOWN
                    && code == KeyEvent.KEYCODE_DPAD_UP
                    && lastChoice.requestFocusFromTouch());
        }
        // The scroll view is sized to whole rows of 54dp, which is a 48dp item plus 3dp top and
        // bottom margins. About 160dp of screen height is left for the title and button bar.
        // Example: a 540dp-high screen gives 380dp available and 380/54 = 7 rows, so 10 labels
        // show 7 rows in 378dp and scroll the rest. With one label the floor of 2 is undone by the
        // final min, giving 54dp.
        int available = Math.max(0, mainActivity.getResources().getDisplayMetrics().heightPixels
                - mainActivity.dp(160));
        int visible = Math.max(2, Math.min(labels.length,
                available / mainActivity.dp(54)));
        scroll.getLayoutParams().height = mainActivity.dp(
                Math.min(visible, labels.length) * 54);
        scroll.requestLayout();
        if (!buttons.isEmpty()) {
            // checked is clamped before use. The -1 from openRecommendationPreferences focuses the
            // first item, and an index past the end focuses the last. Posting waits until the
            // dialog has been laid out.
            Button selected = buttons.get(Math.max(0, Math.min(checked, buttons.size() - 1)));
            selected.post(selected::requestFocusFromTouch);
        }
        return box[0];
    }

    /**
     * Yes/no dialog for destructive actions; action runs only on the positive button. Focus starts
     * on the negative button, so pressing select straight away cancels. Unlike choose, owner must
     * not be null, because the dismiss listener dereferences it.
     */
    void confirm(Button owner, String title, Runnable action) {
        AlertDialog confirmBox = mainActivity.dialog(dark)
                .setTitle(title)
                .setMessage("此操作不可撤销，请确认。收藏和其他设置不会同时删除。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认清除", (dialog, which) -> action.run())
                .create();
        confirmBox.setOnShowListener(d -> confirmBox.getButton(AlertDialog.BUTTON_NEGATIVE)
                .requestFocusFromTouch());
        confirmBox.setOnDismissListener(d -> {
            if (owner.isAttachedToWindow()) {
                owner.requestFocusFromTouch();
            }
        });
        confirmBox.show();
    }

    /**
     * Player drawer rows (dark) add clean viewing, the sleep timer and restart; the settings page
     * shows only the shared rows. This always adds at least one row, so first is set afterwards.
     */
    void playback() {
        if (dark) {
            row("清屏观看", mainActivity::enterCleanViewing);
        }
        final Button[] ref = new Button[1];
        ref[0] = row("", () -> {});
        updateMode(ref[0]);
        // The mode index comes from two booleans, with repeat_one taking precedence (index 2),
        // then autoplay (default true, index 0), otherwise 1. The choice is written back as: 0
        // sets autoplay on and repeat off, 1 sets both off, 2 sets autoplay off and repeat on.
        ref[0].setOnClickListener(v -> choose(ref[0], "播放方式",
                new String[]{"自动连播", "单集播放", "单集循环"},
                mainActivity.prefs.getBoolean("repeat_one", false) ? 2
                        : mainActivity.prefs.getBoolean("autoplay", true) ? 0 : 1,
                i -> {
                    mainActivity.prefs.edit().putBoolean("autoplay", i == 0)
                            .putBoolean("repeat_one", i == 2).apply();
                    // Any choice other than continuous play cancels a pending automatic move to
                    // the next episode. Prefetch is cancelled for every choice.
                    if (i != 0) {
                        mainActivity.cancelAutomaticEpisodeSelection();
                    }
                    mainActivity.cancelPrefetch();
                    updateMode(ref[0]);
                }));
        final Button[] rate = new Button[1];
        // Opens the shared speed dialog with the full prefixed label.
        rate[0] = row("播放速度：" + mainActivity.speed + " 倍", () -> {});
        rate[0].setOnClickListener(v -> rate(rate[0], false));

        String[] scaleNames = {"原始比例", "铺满屏幕（裁切）", "拉伸铺满"};
        final Button[] scale = new Button[1];
        scale[0] = row("画面比例：" + scaleNames[mainActivity.scaleMode()], () -> {});
        // The stored scale_mode is the label index itself. fitVideo is called again with the
        // current video size so the new mode takes effect without waiting for a new video.
        scale[0].setOnClickListener(v -> choose(scale[0], "画面比例", scaleNames,
                mainActivity.scaleMode(), i -> {
                    mainActivity.prefs.edit().putInt("scale_mode", i).apply();
                    mainActivity.fitVideo(mainActivity.videoWidth, mainActivity.videoHeight);
                    scale[0].setText("画面比例：" + scaleNames[i]);
                }));

        final Button[] seek = new Button[1];
        seek[0] = row("快进退步长：" + mainActivity.seekSeconds() + " 秒", () -> {});
        // 5 maps to index 0 and 30 to index 2. Any other stored value, including the default,
        // shows the 10-second entry. The preference stores seconds, not the index.
        seek[0].setOnClickListener(v -> choose(seek[0], "快进退步长",
                new String[]{"5 秒", "10 秒", "30 秒"},
                mainActivity.seekSeconds() == 5 ? 0 : mainActivity.seekSeconds() == 30 ? 2 : 1,
                i -> {
                    int seconds = new int[]{5, 10, 30}[i];
                    mainActivity.prefs.edit().putInt("seek_seconds", seconds).apply();
                    mainActivity.refreshSeekLabels();
                    seek[0].setText("快进退步长：" + seconds + " 秒");
                }));

        if (dark) {
            final Button[] sleep = new Button[1];
            sleep[0] = row(mainActivity.sleepLabel(), () -> {});
            sleep[0].setOnClickListener(v -> {
                // An armed stop-after-episode is represented as -1 to match SLEEP_TIMES. A value
                // that matches no entry leaves index 0 (off) checked. Example: sleepMinutes 45
                // with no episode stop gives index 4.
                int current = mainActivity.sleepEpisode > 0 ? -1 : mainActivity.sleepMinutes;
                int checked = 0;
                for (int i = 0; i < SLEEP_TIMES.length; i++) {
                    if (SLEEP_TIMES[i] == current) {
                        checked = i;
                    }
                }
                choose(sleep[0], "定时停止（仅本次播放）", new String[]{
                    "关闭", "播完本集", "15 分钟", "30 分钟", "45 分钟", "60 分钟", "90 分钟"
                }, checked, i -> {
                    // Only the -1 entry arms the stop after the episode. Index 0 passes 0 minutes
                    // to setSleepMinutes, and the label is then reread from sleepLabel.
                    if (SLEEP_TIMES[i] < 0) {
                        mainActivity.setSleepAfterEpisode();
                    } else {
                        mainActivity.setSleepMinutes(SLEEP_TIMES[i]);
                    }
                    sleep[0].setText(mainActivity.sleepLabel());
                });
            });
        }

        final Button[] quality = new Button[1];
        // PlaybackQuality.index turns the stored value into a position in LABELS. After
        // changeQuality the label is reread from the preference rather than taken from i, so it
        // shows whatever changeQuality stored.
        quality[0] = row("清晰度：" + PlaybackQuality.LABELS[PlaybackQuality.index(
                mainActivity.prefs.getInt("quality", 0))], () -> {});
        quality[0].setOnClickListener(v -> choose(quality[0], "清晰度上限", PlaybackQuality.LABELS,
                PlaybackQuality.index(mainActivity.prefs.getInt("quality", 0)),
                i -> {
                    mainActivity.changeQuality(i);
                    quality[0].setText("清晰度：" + PlaybackQuality.LABELS[PlaybackQuality.index(
                            mainActivity.prefs.getInt("quality", 0))]);
                }));
        // The current resolution, and qualityNote when it is not empty, are added only while a
        // player exists and is prepared. The text is fixed at build time.
        note("按可用片源和设备能力选择；没有目标清晰度时使用较低档。自动模式在低内存设备上最高480p。"
                + (mainActivity.player != null && mainActivity.prepared
                ? " 当前 " + mainActivity.videoWidth + "×" + mainActivity.videoHeight
                + (mainActivity.qualityNote.isEmpty() ? "" : " · " + mainActivity.qualityNote)
                : ""));
        final Button[] recover = new Button[1];
        recover[0] = row("卡住时自动恢复：" + (mainActivity.autoRecoverPlayback() ? "开" : "关"),
                () -> {});
        // Flips the current value and relabels from the new value.
        recover[0].setOnClickListener(v -> {
            boolean enabled = !mainActivity.autoRecoverPlayback();
            mainActivity.setAutoRecoverPlayback(enabled);
            recover[0].setText("卡住时自动恢复：" + (enabled ? "开" : "关"));
        });

        final Button[] danmaku = new Button[1];
        danmaku[0] = row("弹幕显示：" + (mainActivity.danmakuEnabled() ? "开" : "关"),
                () -> {});
        // The label is read back after toggling, so it shows the state toggleDanmaku actually set.
        danmaku[0].setOnClickListener(v -> {
            mainActivity.toggleDanmaku();
            danmaku[0].setText("弹幕显示：" + (mainActivity.danmakuEnabled() ? "开" : "关"));
        });
        final Button[] danmakuSize = new Button[1];
        danmakuSize[0] = row("弹幕字号：" + DanmakuRules.sizeLabel(
                mainActivity.danmakuSizeSp()), () -> {});
        // The stored value is SIZE_KEYS[selected], not the index. The label is derived again from
        // danmakuSizeSp after the preferences are applied.
        danmakuSize[0].setOnClickListener(v -> choose(danmakuSize[0], "弹幕字号",
                DanmakuRules.SIZE_LABELS,
                DanmakuRules.sizeIndex(mainActivity.danmakuSizeSp()),
                selected -> {
                    mainActivity.prefs.edit()
                            .putInt("danmaku_size", DanmakuRules.SIZE_KEYS[selected])
                            .apply();
                    mainActivity.applyDanmakuPreferences();
                    danmakuSize[0].setText("弹幕字号：" + DanmakuRules.sizeLabel(
                            mainActivity.danmakuSizeSp()));
                }));
        final Button[] danmakuDensity = new Button[1];
        danmakuDensity[0] = row("弹幕密度："
                        + DanmakuRules.densityLabel(mainActivity.danmakuMaxLines()), () -> {});
        // Stores DENSITY_LINES[selected] as the line limit and then relabels from danmakuMaxLines.
        danmakuDensity[0].setOnClickListener(v -> choose(danmakuDensity[0], "弹幕密度",
                DanmakuRules.DENSITY_LABELS,
                DanmakuRules.densityIndex(mainActivity.danmakuMaxLines()),
                selected -> {
                    mainActivity.prefs.edit()
                            .putInt("danmaku_lines", DanmakuRules.DENSITY_LINES[selected])
                            .apply();
                    mainActivity.applyDanmakuPreferences();
                    danmakuDensity[0].setText("弹幕密度："
                            + DanmakuRules.densityLabel(mainActivity.danmakuMaxLines()));
                }));
        if (dark) {
            // The overlay is closed first, then the current episode is restarted at position 0.
            row("从头播放本集", () -> {
                mainActivity.closeSettingsOverlay();
                mainActivity.playEpisode(mainActivity.episode, 0L);
            });
        }
    }

    /**
     * Speed dialog for a settings row or a player button. With shortLabel, the owner's label
     * drops the "playback speed:" prefix.
     */
    void rate(Button owner, boolean shortLabel) {
        // Below Android 6.0 (API 23) this only shows a toast and opens no dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Toast.makeText(mainActivity, "当前系统支持正常速度播放", Toast.LENGTH_SHORT).show();
            return;
        }
        // Stops the pending chrome hide while the dialog is open; choose's dismiss listener calls
        // scheduleHide again.
        mainActivity.ui.removeCallbacks(mainActivity.hideChrome);
        float[] values = {0.75f, 1f, 1.25f, 1.5f, 2f};
        // Defaults to 1.0x when the current speed equals none of the values. The float comparison
        // is exact.
        int checked = 1;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == mainActivity.speed) {
                checked = i;
            }
        }
        choose(owner, "播放速度", new String[]{"0.75 倍", "1.0 倍", "1.25 倍", "1.5 倍", "2.0 倍"},
                checked, i -> {
                    mainActivity.speed = values[i];
                    mainActivity.prefs.edit().putFloat("speed", mainActivity.speed).apply();
                    mainActivity.applySpeed();
                    // The owner row and, when present, the player's rate button are both
                    // relabelled so they show the same speed.
                    owner.setText((shortLabel ? "" : "播放速度：") + mainActivity.speed + " 倍");
                    if (mainActivity.rateButton != null) {
                        mainActivity.rateButton.setText(mainActivity.speed + " 倍");
                    }
                });
    }
    /**
     * Uses the same precedence as the mode chooser: repeat_one first, then autoplay, which
     * defaults to true.
     */
    void updateMode(Button button) {
        button.setText("播放方式：" + (mainActivity.prefs.getBoolean("repeat_one", false)
                ? "单集循环"
                : mainActivity.prefs.getBoolean("autoplay", true) ? "自动连播" : "单集播放"));
    }

    /**
     * Account, updates, appearance, history, recommendation and remote-control rows. Several
     * recommendation labels are read from mainActivity.recommendations when the page is built.
     */
    void general() {
        row(mainActivity.accountManager != null && mainActivity.accountManager.isLoggedIn()
                        ? "红果官方账号：已登录 · " + mainActivity.accountManager.displayName()
                        : "红果官方账号：未登录（点击扫码同步）",
                () -> mainActivity.openAccountPage());
        // Without an updates object the row shows a plain label and clicking it does nothing.
        row(mainActivity.updates != null ? mainActivity.updates.summaryLabel() : "应用更新",
                () -> { if (mainActivity.updates != null) mainActivity.updates.page(); });
        Button themeRow = row("外观主题：" + (mainActivity.darkTheme() ? "暗色" : "浅色"),
                () -> {});
        // Index 0 is dark. Only setDarkTheme is called, and the row label is not changed here.
        themeRow.setOnClickListener(v -> choose(themeRow, "外观主题",
                new String[]{"暗色", "浅色"}, mainActivity.darkTheme() ? 0 : 1,
                selected -> mainActivity.setDarkTheme(selected == 0)));
        final Button[] historyRow = new Button[1];
        historyRow[0] = row("记录观看历史：" + (mainActivity.prefs.getBoolean("record_history", true)
                        ? "开" : "关"), () -> {});
        // record_history defaults to true, so the first toggle turns it off.
        historyRow[0].setOnClickListener(v -> {
            boolean next = !mainActivity.prefs.getBoolean("record_history", true);
            mainActivity.prefs.edit().putBoolean("record_history", next).apply();
            historyRow[0].setText("记录观看历史：" + (next ? "开" : "关"));
        });

        Button rec = row("按观看偏好推荐：" + (mainActivity.prefs.getBoolean(
                        "personal_recommendations", true) ? "开" : "关"), () -> {});
        // Changing the setting also calls resetSample on the recommendation model.
        rec.setOnClickListener(v -> {
            boolean next = !mainActivity.prefs.getBoolean("personal_recommendations", true);
            mainActivity.prefs.edit().putBoolean("personal_recommendations", next).apply();
            mainActivity.recommendations.resetSample();
            rec.setText("按观看偏好推荐：" + (next ? "开" : "关"));
        });
        final Button[] orderRef = new Button[1];
        orderRef[0] = row("推荐排序：" + RecommendationRules.orderLabel(
                mainActivity.recommendations.order()), () -> {});
        // Stores ORDER_KEYS[i], persists, and relabels from the model's current order.
        orderRef[0].setOnClickListener(v -> choose(orderRef[0], "推荐排序",
                RecommendationRules.ORDER_LABELS,
                RecommendationRules.orderIndex(mainActivity.recommendations.order()), i -> {
                    mainActivity.recommendations.setOrder(RecommendationRules.ORDER_KEYS[i]);
                    mainActivity.persistRecommendations();
                    orderRef[0].setText("推荐排序：" + RecommendationRules.orderLabel(
                            mainActivity.recommendations.order()));
                }));
        Button fmt = row(formatPrefSummary(), () -> {});
        // The dialog's refresh callback recomputes the summary after any format change.
        fmt.setOnClickListener(v -> chooseFormats(fmt, () -> fmt.setText(formatPrefSummary())));
        final Button[] likedRef = new Button[1];
        likedRef[0] = row("喜欢的题材（已选 "
                        + mainActivity.recommendations.likedTopics().size() + " 项）", () -> {});
        likedRef[0].setOnClickListener(v -> chooseTopics(likedRef[0], "喜欢的题材（确定勾选/取消）",
                true, () -> likedRef[0].setText("喜欢的题材（已选 "
                        + mainActivity.recommendations.likedTopics().size() + " 项）")));

        final Button[] hiddenRef = new Button[1];
        hiddenRef[0] = row("不想看的题材（已选 "
                        + mainActivity.recommendations.hiddenTopics().size() + " 项）", () -> {});
        // Closing the hidden-topics dialog relabels both the hidden and the liked counts.
        hiddenRef[0].setOnClickListener(v -> chooseTopics(hiddenRef[0], "不想看的题材（确定勾选/取消）",
                false, () -> {
                    hiddenRef[0].setText("不想看的题材（已选 "
                            + mainActivity.recommendations.hiddenTopics().size() + " 项）");
                    likedRef[0].setText("喜欢的题材（已选 "
                            + mainActivity.recommendations.likedTopics().size() + " 项）");
                }));
        final Button[] restoreRef = new Button[1];
        restoreRef[0] = row("恢复不感兴趣的内容（"
                        + mainActivity.recommendations.dismissedCount() + " 部）", () -> {});
        // With nothing dismissed a toast is shown and no confirmation dialog opens.
        restoreRef[0].setOnClickListener(v -> {
            if (mainActivity.recommendations.dismissedCount() == 0) {
                Toast.makeText(mainActivity, "暂无已屏蔽内容", Toast.LENGTH_SHORT).show();
                return;
            }
            confirm(restoreRef[0], "恢复所有不感兴趣的内容？", () -> {
                mainActivity.recommendations.clearDismissed();
                mainActivity.persistRecommendations();
                restoreRef[0].setText("恢复不感兴趣的内容（0 部）");
            });
        });
        final Button[] resetRef = new Button[1];
        resetRef[0] = row("重置推荐偏好", () -> {});
        // Replaces the model with one parsed from an empty JSON object and persists it. The
        // dependent labels are then reset in place, most with fixed zero counts rather than values
        // read back.
        resetRef[0].setOnClickListener(v -> confirm(resetRef[0], "重置推荐偏好？", () -> {
            mainActivity.recommendations = new Recommendations("{}");
            mainActivity.persistRecommendations();
            orderRef[0].setText("推荐排序：" + RecommendationRules.orderLabel(
                    mainActivity.recommendations.order()));
            fmt.setText(formatPrefSummary());
            likedRef[0].setText("喜欢的题材（已选 0 项）");
            hiddenRef[0].setText("不想看的题材（已选 0 项）");
            restoreRef[0].setText("恢复不感兴趣的内容（0 部）");
            resetRef[0].setText("推荐偏好已重置");
        }));
        // Summary text is taken once when the page is built and is not refreshed by the actions
        // above.
        note(mainActivity.recommendations.feedbackSummary());
        final Button[] controlsRef = new Button[1];
        controlsRef[0] = row("控制栏自动隐藏：" + mainActivity.prefs.getInt("controls_seconds", 5)
                + " 秒", () -> {});
        // 3 maps to index 0 and 8 to index 2; any other value shows 5 seconds. Seconds are stored,
        // not the index.
        controlsRef[0].setOnClickListener(v -> choose(controlsRef[0], "控制栏自动隐藏",
                new String[]{"3 秒", "5 秒", "8 秒"},
                mainActivity.prefs.getInt("controls_seconds", 5) == 3 ? 0
                        : mainActivity.prefs.getInt("controls_seconds", 5) == 8 ? 2 : 1,
                i -> {
                    int seconds = new int[]{3, 5, 8}[i];
                    mainActivity.prefs.edit().putInt("controls_seconds", seconds).apply();
                    controlsRef[0].setText("控制栏自动隐藏：" + seconds + " 秒");
                }));
        row("遥控器操作说明", () -> mainActivity.dialog(dark)
                .setTitle("遥控器操作")
                .setMessage("方向键选择，确认进入，返回逐层退出。\n"
                        + "播放时确认唤出进度条，左右定位，松开跳转，再确认暂停或继续。进度条按上并确认，可输入分秒跳转。\n"
                        + "播放中长按确认约半秒临时 2 倍，松开恢复；Android 6 以上且设备支持时可用。\n"
                        + "播放设置可开启清屏观看，按确认或返回恢复控制。\n"
                        + "菜单键打开播放设置；下键进入操作按钮，再按下键打开选集。换一部随机找剧，媒体下一首键也可换剧。\n"
                        + "分类或列表左边界可回到侧栏。")
                .setPositiveButton("知道了", null)
                .show());
        note("关闭历史记录不删除已有记录；之后播放不会新增或覆盖观看进度，也不学习观看偏好。");
    }

    /**
     * Cache cleanup, clearing of search and watch history, and entry points to the favorites and
     * history managers.
     */
    void storage() {
        Button clearCache = row("清理播放缓存", () -> {});
        clearCache.setOnClickListener(v -> confirm(clearCache, "清理播放缓存？", () -> {
            clearCache.setEnabled(false);
            clearCache.setText("正在清理…");
            // The generation is captured so that a result arriving after the activity is released
            // or the generation has changed is dropped.
            int generation = mainActivity.generation;
            // clearMediaCache runs on the mediaIo executor. Any exception becomes a failure label,
            // and the outcome is posted back to the UI thread.
            mainActivity.mediaIo.execute(() -> {
                boolean cleared;
                try {
                    mainActivity.api.clearMediaCache();
                    cleared = true;
                } catch (Exception e) {
                    cleared = false;
                }
                final boolean result = cleared;
                mainActivity.ui.post(() -> {
                    if (mainActivity.released || generation != mainActivity.generation) {
                        return;
                    }
                    // The cover cache is evicted whether or not the media cache was cleared.
                    mainActivity.covers.evictAll();
                    clearCache.setEnabled(true);
                    clearCache.setText(result ? "播放缓存已清理" : "清理失败，请稍后重试");
                });
            });
        }));
        clearRow("清除搜索历史", "search_history", "[]");
        clearRow("清除观看历史", "history", "{}");
        row("管理收藏", () -> mainActivity.manageSaved("favorites"));
        row("管理观看历史", () -> mainActivity.manageSaved("history"));
        note("清理缓存保留收藏、观看历史和设置。播放缓存最多保留当前与下一集；低内存设备海报缓存上限 2 MiB。");
    }
    /**
     * After confirmation, writes the given empty JSON literal over the preference key, clears
     * mainActivity.back, and marks the row as cleared.
     */
    void clearRow(String label, String key, String empty) {
        Button button = row(label, () -> {});
        button.setOnClickListener(v -> confirm(button, label + "？", () -> {
            mainActivity.prefs.edit().putString(key, empty).apply();
            mainActivity.back.clear();
            button.setText(label + "：已清除");
        }));
    }

    /**
     * Version lookup failures leave the version text empty rather than stopping the page build.
     */
    void about() {
        String versionName = "";
        try {
            versionName = mainActivity.getPackageManager().getPackageInfo(
                    mainActivity.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        note("红果电视端 " + versionName
                + "\n由示例作者独立维护 · Android TV 测试版\nAndroid " + Build.VERSION.RELEASE
                + " · " + (mainActivity.memory.lowRam ? "低内存模式" : "标准内存模式"));
        row("检查更新", () -> { if (mainActivity.updates != null) mainActivity.updates.page(); });
        Button donationRow = row("自愿支持维护（打赏作者）", () -> {});
        donationRow.setOnClickListener(v -> SupportDialog.show(mainActivity, donationRow, dark));
        // The dialog text starts with the result of AppOrigin.verify formatted by
        // AppOrigin.status. The positive button goes through openLink, so a device without a
        // browser gets the fallback dialog.
        row("原版下载与来源核验", () -> mainActivity.dialog(dark)
            .setTitle("原版与署名")
            .setMessage(AppOrigin.status(AppOrigin.verify(mainActivity)) + "\n\n"
                    + "维护者：示例作者\n"
                    + "原发行仓库：\n"
                    + "example-dev/tv-releases\n\n"
                    + "欢迎转载介绍，请保留署名与原版链接。第三方镜像请标明身份。"
                    + "签名核验用于识别发行来源，不保证无法被复制或修改。")
            .setPositiveButton("打开原版入口", (dialog, which) -> openLink(
                    "https://code.example/example-dev/tv-releases"))
            .setNeutralButton("关闭", null)
            .show());
        row("反馈问题", () -> openLink(
                "https://code.example/example-dev/tv-releases/issues"));
        note("收藏、观看与搜索历史仅保存在本设备。内容加载和播放需要联网。");
        // Cache budget is shown in whole MiB by integer division: 3.5 MiB of bytes shows as 3.
        row("查看设备兼容信息", () -> mainActivity.dialog(dark)
                .setTitle("设备与播放")
                .setMessage(Build.MANUFACTURER + " " + Build.MODEL
                        + "\nAndroid API " + Build.VERSION.SDK_INT
                        + "\n海报缓存预算 " + mainActivity.memory.cacheBytes / 1024 / 1024 + " MiB"
                        + "\n倍速：" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? "由系统播放器支持" : "正常速度")
                        + "\n播放失败时可重试或清理播放缓存。目录服务偶发不可用，可稍后重新加载。")
                .setPositiveButton("关闭", null)
                .show());
        note("Copyright © 2026 示例作者及贡献者。独立第三方客户端，与红果官方无隶属关系。品牌、剧集与第三方组件归各自权利方所有。JNA 5.10.0 按 Apache 2.0 使用，许可随安装包提供。");
    }

    /**
     * Labels and actions are kept in parallel lists because the restore entry appears only when
     * dismissed > 0, which moves the indexes of the entries after it. Counts are captured once
     * when the dialog opens. checked is -1, so no entry is ticked and focus starts at the top. The
     * restore entry acts at once, without confirm.
     */
    void openRecommendationPreferences(Button owner, Runnable refresh) {
        int liked = mainActivity.recommendations.likedTopics().size();
        int hidden = mainActivity.recommendations.hiddenTopics().size();
        int dismissed = mainActivity.recommendations.dismissedCount();
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        labels.add("推荐排序 · " + RecommendationRules.orderLabel(mainActivity.recommendations.order()));
        actions.add(() -> choose(owner, "推荐排序", RecommendationRules.ORDER_LABELS,
                RecommendationRules.orderIndex(mainActivity.recommendations.order()), i -> {
                    mainActivity.recommendations.setOrder(RecommendationRules.ORDER_KEYS[i]);
                    mainActivity.persistRecommendations();
                    if (refresh != null) refresh.run();
                }));
        labels.add("我喜欢的题材（已选 " + liked + " 项）");
        actions.add(() -> chooseTopics(owner, "我喜欢的题材（多推）", true, refresh));
        labels.add("不想看的题材（已选 " + hidden + " 项）");
        actions.add(() -> chooseTopics(owner, "不想看的题材（隐藏）", false, refresh));
        if (dismissed > 0) {
            labels.add("恢复不感兴趣的内容（" + dismissed + " 部）");
            actions.add(() -> {
                mainActivity.recommendations.clearDismissed();
                mainActivity.persistRecommendations();
                Toast.makeText(mainActivity, "已恢复不感兴趣的内容", Toast.LENGTH_SHORT).show();
                if (refresh != null) refresh.run();
            });
        }
        labels.add(formatPrefSummary());
        actions.add(() -> chooseFormats(owner, refresh));
        choose(owner, "推荐偏好", labels.toArray(new String[0]), -1, "返回",
                i -> actions.get(i).run());
    }

    /**
     * Reports default when neither liked nor hidden format sets have entries; otherwise it shows
     * both counts.
     */
    String formatPrefSummary() {
        int liked = mainActivity.recommendations.likedFormats().size();
        int hidden = mainActivity.recommendations.hiddenFormats().size();
        return liked == 0 && hidden == 0 ? "剧集类型偏好（全部默认）"
                : "剧集类型偏好（多推 " + liked + " · 不看 " + hidden + "）";
    }

    /**
     * The sign of formatState selects the suffix: positive is liked, negative is hidden, zero is
     * default.
     */
    private String formatRowLabel(String key) {
        int state = mainActivity.recommendations.formatState(key);
        String suffix = state > 0 ? " · 多推 ✓" : state < 0 ? " · 不看 ✕" : " · 默认";
        return RecommendationRules.formatLabel(key) + suffix;
    }

    /**
     * Unlike choose, clicks do not close the dialog. Each click cycles one format's preference and
     * relabels it. Persisting and refresh wait until dismissal and happen only if something
     * changed. The list is not wrapped in a ScrollView, and focus starts on the first item.
     */
    void chooseFormats(Button owner, Runnable refresh) {
        LinearLayout content = mainActivity.column();
        boolean[] changed = {false};
        AlertDialog[] box = new AlertDialog[1];
        box[0] = mainActivity.dialog(dark)
                .setTitle("剧集类型偏好（点击切换：默认/多推/不看）")
                .setView(content)
                .setNegativeButton("完成", null)
                .create();
        List<Button> buttons = new ArrayList<>();
        // The id, click and layout setup matches choose, with 4dp vertical margins instead of 3dp.
        for (int i = 0; i < RecommendationRules.FORMAT_KEYS.length; i++) {
            String key = RecommendationRules.FORMAT_KEYS[i];
            Button item = mainActivity.button(formatRowLabel(key), () -> {}, dark);
            item.setId(View.generateViewId());
            item.setOnClickListener(v -> {
                mainActivity.recommendations.cycleFormatPreference(key);
                item.setText(formatRowLabel(key));
                changed[0] = true;
            });
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-1,
                    mainActivity.dp(48));
            ip.setMargins(mainActivity.dp(8), mainActivity.dp(4),
                    mainActivity.dp(8), mainActivity.dp(4));
            content.addView(item, ip);
            buttons.add(item);
        }
        if (dark) {
            mainActivity.playerChoice = box[0];
        }
        // Performs the same playerChoice and focus restoration as choose, plus the deferred
        // persist.
        box[0].setOnDismissListener(d -> {
            if (mainActivity.playerChoice == box[0]) {
                mainActivity.playerChoice = null;
            }
            if (changed[0]) {
                mainActivity.persistRecommendations();
                if (refresh != null) {
                    refresh.run();
                }
            }
            if (owner != null && owner.isAttachedToWindow()) {
                owner.requestFocusFromTouch();
            }
            mainActivity.scheduleHide();
        });
        box[0].show();
        Button cancelButton = box[0].getButton(AlertDialog.BUTTON_NEGATIVE);
        for (int i = 0; i < buttons.size(); i++) {
            Button item = buttons.get(i);
            if (i > 0) {
                item.setNextFocusUpId(buttons.get(i - 1).getId());
            }
            if (i + 1 < buttons.size()) {
                item.setNextFocusDownId(buttons.get(i + 1).getId());
            }
        }
        if (!buttons.isEmpty()) {
            Button lastButton = buttons.get(buttons.size() - 1);
            lastButton.setOnKeyListener((v, code, e) -> e.getAction() == KeyEvent.ACTION_DOWN
                    && code == KeyEvent.KEYCODE_DPAD_DOWN
                    && cancelButton.requestFocusFromTouch());
            cancelButton.setOnKeyListener((v, code, e) -> e.getAction() == KeyEvent.ACTION_DOWN
                    && code == KeyEvent.KEYCODE_DPAD_UP
                    && lastButton.requestFocusFromTouch());
            buttons.get(0).post(() -> buttons.get(0).requestFocusFromTouch());
        }
    }

    /**
     * Multi-toggle topic dialog that edits the liked set when liked is true and the hidden set
     * otherwise. The topic list comes from AiCatalog when catalogMode is "ai", otherwise from
     * Recommendations.
     */
    void chooseTopics(Button owner, String title, boolean liked, Runnable refresh) {
        String[] topics = "ai".equals(mainActivity.catalogMode)
                ? AiCatalog.GENRES : Recommendations.GENRES;
        LinearLayout content = mainActivity.column();
        ScrollView scroll = new ScrollView(mainActivity);
        scroll.setFocusable(false);
        scroll.setScrollbarFadingEnabled(false);
        scroll.addView(content);
        boolean[] changed = {false};
        AlertDialog[] box = new AlertDialog[1];
        box[0] = mainActivity.dialog(dark)
                .setTitle(title)
                .setView(scroll)
                .setNegativeButton("完成", null)
                .create();
        List<Button> items = new ArrayList<>();
        for (int i = 0; i < topics.length; i++) {
            String topic = topics[i];
            // Each item's initial tick comes from membership in the set being edited.
            boolean on = liked ? mainActivity.recommendations.likedTopics().contains(topic)
                    : mainActivity.recommendations.hiddenTopics().contains(topic);
            Button item = mainActivity.button(topic + (on ? "  ✓" : ""), () -> {}, dark);
            item.setId(View.generateViewId());
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle call returns the topic's new state, and the label follows it.
                    boolean nowOn = liked
                            ? mainActivity.recommendations.toggleLikedTopic(topic)
                            : mainActivity.recommendations.toggleHiddenTopic(topic);
                    item.setText(topic + (nowOn ? "  ✓" : ""));
                    changed[0] = true;
                }
            });
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-1,
                    mainActivity.dp(48));
            ip.setMargins(mainActivity.dp(8), mainActivity.dp(3),
                    mainActivity.dp(8), mainActivity.dp(3));
            content.addView(item, ip);
            items.add(item);
        }
        if (dark) {
            mainActivity.playerChoice = box[0];
        }
        // Any change is persisted once, on dismissal, and then refresh runs if it was given.
        box[0].setOnDismissListener(d -> {
            if (mainActivity.playerChoice == box[0]) {
                mainActivity.playerChoice = null;
            }
            if (changed[0]) {
                mainActivity.persistRecommendations();
                if (refresh != null) {
                    refresh.run();
                }
            }
            if (owner != null && owner.isAttachedToWindow()) {
                owner.requestFocusFromTouch();
            }
            mainActivity.scheduleHide();
        });
        box[0].show();
        Button cancelButton = box[0].getButton(AlertDialog.BUTTON_NEGATIVE);
        for (int i = 0; i < items.size(); i++) {
            Button item = items.get(i);
            if (i > 0) {
                item.setNextFocusUpId(items.get(i - 1).getId());
            }
            if (i + 1 < items.size()) {
                item.setNextFocusDownId(items.get(i + 1).getId());
            }
        }
        if (!items.isEmpty()) {
            Button lastItem = items.get(items.size() - 1);
            lastItem.setOnKeyListener((v, code, e) -> e.getAction() == KeyEvent.ACTION_DOWN
                    && code == KeyEvent.KEYCODE_DPAD_DOWN
                    && cancelButton.requestFocusFromTouch());
            cancelButton.setOnKeyListener((v, code, e) -> e.getAction() == KeyEvent.ACTION_DOWN
                    && code == KeyEvent.KEYCODE_DPAD_UP
                    && lastItem.requestFocusFromTouch());
        }
        // Uses the same row-height sizing as choose, based on the topic count.
        int available = Math.max(0, mainActivity.getResources().getDisplayMetrics().heightPixels
                - mainActivity.dp(160));
        int visible = Math.max(2, Math.min(topics.length, available / mainActivity.dp(54)));
        scroll.getLayoutParams().height = mainActivity.dp(Math.min(visible,
                topics.length) * 54);
        scroll.requestLayout();
        if (!items.isEmpty()) {
            items.get(0).post(() -> items.get(0).requestFocusFromTouch());
        }
    }

    /**
     * When no app can handle the URL, the URL is shown in a dialog so it can be opened on another
     * device.
     */
    void openLink(String url) {
        try {
            mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            mainActivity.dialog(dark)
                    .setTitle("请在手机或电脑访问")
                    .setMessage(url)
                    .setPositiveButton("关闭", null)
                    .show();
        }
    }

    /**
     * 0 is playback, 1 is general, 2 is storage, and any other value, including a negative one, is
     * about. Resetting first ensures it points at a row of the new content.
     */
    void populate(int index) {
        list.removeAllViews();
        first = null;
        if (index == 0) {
            playback();
        } else if (index == 1) {
            general();
        } else if (index == 2) {
            storage();
        } else {
            about();
        }
    }

    void page() {
        page(0);
    }

    /**
     * initialTab indexes the four tabs, so it must be 0 to 3. Tab clicks restyle all tabs, rebuild
     * the list, scroll back to the top, record the tab as the page's content view and rewire row
     * keys.
     */
    void page(int initialTab) {
        LinearLayout page = mainActivity.shell("设置");
        LinearLayout columns = mainActivity.row();
        columns.setGravity(Gravity.TOP);
        LinearLayout rail = mainActivity.column();
        columns.addView(rail, new LinearLayout.LayoutParams(mainActivity.dp(150), -1));
        ScrollView scroll = new ScrollView(mainActivity);
        scroll.setFocusable(false);
        list = mainActivity.column();
        list.setPadding(mainActivity.dp(14), 0, 0, 0);
        scroll.addView(list);
        columns.addView(scroll, new LinearLayout.LayoutParams(0, -1, 1));
        mainActivity.body(page).addView(columns,
                new LinearLayout.LayoutParams(-1, 0, 1));
        List<Button> tabs = new ArrayList<>();
        String[] names = {"播放设置", "通用设置", "存储与记录", "关于与帮助"};
        for (int i = 0; i < names.length; i++) {
            int index = i;
            Button tab = mainActivity.button(names[index], () -> {}, false);
            tab.setTextSize(15);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1,
                    mainActivity.dp(50));
            tp.setMargins(0, mainActivity.dp(5), 0, mainActivity.dp(5));
            rail.addView(tab, tp);
            tabs.add(tab);
            tab.setOnClickListener(v -> {
                for (Button other : tabs) {
                    mainActivity.selectedStyle(other, other == tab);
                }
                populate(index);
                scroll.scrollTo(0, 0);
                mainActivity.pageUi(page).content = tab;
                wireRows(tab);
            });
            // Left moves to the page's active side rail. Right moves into the row list when it has
            // a row, and the key is consumed even when it is empty.
            tab.setOnKeyListener((v, code, e) -> {
                if (e.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                    mainActivity.pageUi(page).activeRail.requestFocusFromTouch();
                    return true;
                }
                if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (first != null) {
                        first.requestFocusFromTouch();
                    }
                    return true;
                }
                return false;
            });
        }
        // Rows must exist before wireRows, so populate comes first.
        populate(initialTab);
        wireRows(tabs.get(initialTab));
        mainActivity.selectedStyle(tabs.get(initialTab), true);
        mainActivity.pageUi(page).content = tabs.get(initialTab);
        // The general tab starts with focus on its first row; other tabs start on their tab
        // button.
        mainActivity.show(page, "设置", initialTab == 1 ? first : tabs.get(initialTab), false);
    }

    /**
     * Must run after every populate, because populate creates new buttons. On each row, left
     * returns focus to the given rail view, and right is consumed so focus cannot move sideways
     * out of the list. Up and down keep normal handling.
     */
    void wireRows(View rail) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof Button) {
                child.setOnKeyListener((v, code, e) -> {
                    if (e.getAction() != KeyEvent.ACTION_DOWN) {
                        return false;
                    }
                    if (code == KeyEvent.KEYCODE_DPAD_LEFT
                            || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                            rail.requestFocusFromTouch();
                        }
                        return true;
                    }
                    return false;
                });
            }
        }
    }

    /**
     * Saves the current focus for later restoration and stops the pending chrome hide, since
     * controls are hidden here anyway. It then builds the playback tab into a sheet tagged
     * settings-overlay on the right of the playback frame.
     */
    void drawer() {
        mainActivity.overlayReturnFocus = mainActivity.getCurrentFocus();
        mainActivity.ui.removeCallbacks(mainActivity.hideChrome);
        LinearLayout sheet = mainActivity.column();
        sheet.setTag("settings-overlay");
        sheet.setPadding(mainActivity.dp(16), mainActivity.dp(14),
                mainActivity.dp(16), mainActivity.dp(12));
        sheet.setBackgroundColor(0xf218191c);
        sheet.addView(mainActivity.text("播放设置 · 返回关闭", 23, 0xffffffff));
        ScrollView scroll = new ScrollView(mainActivity);
        scroll.setFocusable(false);
        list = mainActivity.column();
        scroll.addView(list);
        sheet.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        populate(0);
        // The width is the smaller of 420dp and 55% of the screen width. Example: a
        // 1280-pixel-wide screen where dp(420) is 630 pixels gives 0.55 × 1280 = 704, so the sheet
        // is 630 pixels wide.
        mainActivity.playback.addView(sheet, new FrameLayout.LayoutParams(Math.min(
                mainActivity.dp(420),
                Math.round(mainActivity.getResources().getDisplayMetrics().widthPixels * 0.55f)),
                -1, Gravity.RIGHT));
        mainActivity.chrome.setVisibility(View.GONE);
        if (mainActivity.playerSupportButton != null) {
            mainActivity.playerSupportButton.setVisibility(View.GONE);
        }
        mainActivity.controlsVisible = false;
        // Left and right are consumed on every row so focus stays inside the sheet; up and down
        // move between rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof Button) {
                child.setOnKeyListener((v, code, e) -> e.getAction() == KeyEvent.ACTION_DOWN
                        && (code == KeyEvent.KEYCODE_DPAD_LEFT
                        || code == KeyEvent.KEYCODE_DPAD_RIGHT));
            }
        }
        // populate(0) always adds a row, so first is set here.
        first.requestFocusFromTouch();
    }
}
