/*
 * Runs the in-app update flow for the TV activity: it checks for a newer release on a one-thread
 * worker, can download the package automatically while the app is idle, shows a reminder dialog on
 * some screens, and passes the verified package to the system installer. Every field is read and
 * written on the UI thread. Worker results come back through activity.ui and are dropped unless
 * their ticket still equals serial, which cancelWork and destroy raise to invalidate jobs still
 * running. Check times, the saved release, the downloaded version and the reminder markers live in
 * activity.prefs, so they survive restarts. The activity calls resume and pause as it shows and
 * hides, activityResult from its result callback, and destroy at the end.
 */
package cn.lordavio.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class TvUpdater {
    /**
     * Twenty-four hours in milliseconds (86,400,000), used by the daily limits on checks,
     * reminders and auto-download attempts.
     */
    static final long DAY = 24L * 60 * 60 * 1000;
    static final int INSTALL = 8261;
    static final int SOURCE_PERMISSION = 8260;
    final MainActivity activity;
    /**
     * Zero core threads and at most one, with a queue of one: at most one task runs and one waits,
     * so a third submit is rejected by the default abort policy. The idle thread exits after 15
     * seconds.
     */
    final ThreadPoolExecutor worker = new ThreadPoolExecutor(
        0, 1, 15, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1));
    final String current;
    final Runnable automatic;
    String abi;
    UpdateRelease latest;
    UpdateClient client;
    Future<?> job;
    int serial;
    boolean pendingInstall, downloading, busy, destroyed;
    AlertDialog reminder;
    LinearLayout page;
    TextView info, notes;
    ProgressBar progress;
    Button check, download, cancel, reminders, autoDownloadButton;
    String status = "尚未检查更新";
    int percent;

    TvUpdater(MainActivity activity) {
        this.activity = activity;
        // Runs a background check only when the activity is visible, nothing is playing, reminders
        // are on and a day has passed since the last attempt.
        automatic = () -> {
            if (!destroyed && this.activity.activityVisible && this.activity.player == null
                && this.activity.prefs.getBoolean("update_reminders", true)
                && dueCheck(System.currentTimeMillis())) check(false);
        };
        String installed = "0.0.0";
        // If the installed version cannot be read, it counts as "0.0.0", so any release compares
        // as newer.
        try { installed = UpdateClient.version(activity); } catch (Exception e) { }
        current = installed;
        // A null abi marks the device as unsupported, and check() then stops with a message.
        try { abi = UpdateClient.architecture(activity); } catch (Exception e) { abi = null; }
        // Discard any partial download left from an earlier run.
        new File(UpdateClient.directory(activity), "update.part").delete();
        try {
            latest = UpdateRelease.restore(activity.prefs.getString("update_release", ""));
            // A saved release built for another ABI, or not newer than the installed build, is
            // dropped.
            if (!latest.abi.equals(abi) || UpdateRelease.compare(latest.version, current) <= 0) latest = null;
        } catch (Exception e) { }
        try {
            String downloadedVersion = activity.prefs.getString("update_download_version", "");
            // A recorded download version at or below the installed one means that package has
            // been installed, so its files and update keys are removed.
            if (!downloadedVersion.isEmpty() && UpdateRelease.compare(current, downloadedVersion) >= 0) {
                clearFiles();
                activity.prefs.edit().remove("update_download_version").remove("update_release")
                    .remove("update_auto_attempt_version").remove("update_auto_attempt_at").apply();
                status = "已更新至 " + current;
                latest = null;
            }
        } catch (Exception ignored) { }
        if (isReadyToInstall(latest)) status = "新版本 " + latest.version + " 已下载就绪，可立即安装";
    }

    UpdateClient createClient() {
        try { return new UpdateClient(abi); } catch (IOException e) { throw new IllegalStateException(e); }
    }

    boolean newer() {
        try { return latest != null && UpdateRelease.compare(latest.version, current) > 0; }
        catch (Exception e) { return false; }
    }

    boolean autoDownloadEnabled() {
        return activity.prefs.getBoolean("update_auto_download", true);
    }

    /**
     * The candidate is ready only when it is newer, its version is the one recorded after a
     * finished download, and the package file exists with exactly the release's byte count. Any
     * exception counts as not ready.
     */
    boolean isReadyToInstall(UpdateRelease candidate) {
        try {
            return candidate != null
                && UpdateRelease.compare(candidate.version, current) > 0
                && candidate.version.equals(activity.prefs.getString("update_download_version", ""))
                && UpdateClient.apk(activity).isFile()
                && UpdateClient.apk(activity).length() == candidate.bytes;
        } catch (Exception e) { return false; }
    }

    /**
     * Records an auto-download attempt and returns true, unless this version was already tried
     * within the last day.
     */
    boolean claimAutoDownload(String version, long now) {
        if (version == null || version.isEmpty()) return false;
        String lastVersion = activity.prefs.getString("update_auto_attempt_version", "");
        long last = activity.prefs.getLong("update_auto_attempt_at", 0);
        // A timestamp more than a minute ahead of now (the clock moved back) counts as stale.
        // Example: an attempt at t blocks the same version at t+2h, but at t+25h the claim
        // succeeds and stores the new time.
        if (version.equals(lastVersion) && last > now - DAY && last <= now + 60_000) return false;
        activity.prefs.edit()
            .putString("update_auto_attempt_version", version)
            .putLong("update_auto_attempt_at", now).apply();
        return true;
    }

    String summaryLabel() {
        if (isReadyToInstall(latest)) return "应用更新：新版本 " + latest.version + " 已就绪（点击安装）";
        if (newer()) return "应用更新：发现新版本 " + latest.version;
        String mode = !activity.prefs.getBoolean("update_reminders", true) ? "自动检查已关"
            : autoDownloadEnabled() ? "自动更新已开" : "仅自动提醒";
        return "应用更新：当前 " + current + "（" + mode + "）";
    }

    /**
     * Due when no check was ever recorded, when the clock is earlier than the last attempt, or
     * when a full day has passed.
     */
    boolean dueCheck(long now) {
        long last = activity.prefs.getLong("update_attempt_at", 0);
        return last <= 0 || now < last || now - last >= DAY;
    }

    /**
     * Needs a newer release, reminders on, and a version that was not ignored. It then fires for a
     * version not yet reminded, or again once a day, or after the clock moved back.
     */
    boolean dueReminder(long now) {
        if (!newer() || !activity.prefs.getBoolean("update_reminders", true)
            || latest.version.equals(activity.prefs.getString("update_ignored", ""))) return false;
        long last = activity.prefs.getLong("update_reminded_at", 0);
        return !latest.version.equals(activity.prefs.getString("update_reminded_version", ""))
            || now < last || now - last >= DAY;
    }

    void resume() {
        if (destroyed) return;
        // The pending auto check is removed before it is posted again, so repeated resumes keep
        // only one check queued, 6 seconds out.
        activity.ui.removeCallbacks(automatic);
        activity.ui.postDelayed(automatic, 6_000);
        activity.ui.postDelayed(() -> maybeRemind(), 800);
    }
    void pause() {
        activity.ui.removeCallbacks(automatic);
        // Only a running download is cancelled; a check in progress keeps going while the activity
        // is paused.
        if (downloading) cancelWork();
    }

    void check(boolean manual) {
        if (busy || destroyed) return;
        if (abi == null) {
            status = "本更新通道需要 Android 5.0 以上及匹配的 ARM 系统安装包";
            render();
            return;
        }
        busy = true;
        downloading = false;
        status = "正在检查更新…";
        // The attempt time is saved before the network call, so a failed check also waits a day
        // before the next automatic try.
        activity.prefs.edit().putLong("update_attempt_at", System.currentTimeMillis()).apply();
        render();
        // Each new job takes a fresh ticket. A later job or a cancel makes older callbacks return
        // without effect.
        final int ticket = ++serial;
        client = createClient();
        final UpdateClient updateClient = client;
        job = worker.submit(() -> {
            try {
                UpdateRelease release = updateClient.latest();
                activity.ui.post(() -> {
                    if (destroyed || ticket != serial) return;
                    // busy is cleared before the auto-download branch below, because download()
                    // returns at once while busy is set.
                    busy = false;
                    latest = release;
                    try {
                        activity.prefs.edit().putString("update_release", release.saved())
                            .putLong("update_checked_at", System.currentTimeMillis()).apply();
                    } catch (Exception ignored) { }
                    if (isReadyToInstall(release)) status = "新版本 " + release.version + " 已下载就绪，可立即安装";
                    else status = newer() ? "发现新版本 " + release.version
                        : "暂无可用更新（公开版本 " + release.version + "）";
                    render();
                    if (!manual && newer() && activity.player == null && activity.activityVisible
                        && autoDownloadEnabled()
                        && !release.version.equals(activity.prefs.getString("update_ignored", ""))
                        && !isReadyToInstall(release)
                        && claimAutoDownload(release.version, System.currentTimeMillis())) {
                        download(true);
                    } else if (!manual) {
                        maybeRemind();
                    }
                });
            } catch (Exception e) {
                activity.ui.post(() -> {
                    if (destroyed || ticket != serial) return;
                    busy = false;
                    // On failure, a newer release found by an earlier check stays in latest and is
                    // named in the status.
                    status = "检查失败，请检查网络后重试" + (newer()
                        ? "；保留上次发现的版本 " + latest.version : "");
                    render();
                });
            }
        });
    }

    void maybeRemind() {
        if (destroyed || busy || reminder != null || !activity.activityVisible
            || !activity.hasWindowFocus() || activity.player != null || activity.screen == null) return;
        // Reminders appear only on these three named screens, and only while the activity has
        // focus and nothing is playing.
        if (activity.screen.name.equals("首页") || activity.screen.name.equals("漫剧") || activity.screen.name.equals("AI剧"))
            if (dueReminder(System.currentTimeMillis())) {
                UpdateRelease shown = latest;
                // The reminder time is stored before the dialog opens, so the next reminder for
                // this version waits a day even if the dialog is just dismissed.
                activity.prefs.edit().putString("update_reminded_version", shown.version)
                    .putLong("update_reminded_at", System.currentTimeMillis()).apply();
                boolean ready = isReadyToInstall(shown);
                String prompt = ready
                    ? "更新包已自动下载并校验通过（" + size(shown.bytes) + "）。\n"
                        + brief(shown.notes) + "\n\n覆盖安装保留收藏、历史和设置。"
                    : "当前 " + current + " → " + shown.version + "\n安装包 " + size(shown.bytes)
                        + "\n" + brief(shown.notes) + "\n\n覆盖安装保留收藏、历史和设置。";
                reminder = activity.dialog(false)
                    .setTitle(ready ? "新版本 " + shown.version + " 已准备就绪" : "发现新版本 " + shown.version)
                    .setMessage(prompt)
                    .setPositiveButton(ready ? "立即安装" : "查看更新", (d, i) -> {
                            if (ready) requestInstall(); else page();
                        })
                    .setNegativeButton("稍后提醒", null)
                    .setNeutralButton("忽略此版本", (d, i) -> activity.prefs.edit()
                        .putString("update_ignored", shown.version).apply()).create();
                // Clearing reminder on dismiss lets maybeRemind open a dialog again, since it
                // returns while one exists.
                reminder.setOnDismissListener(d -> reminder = null);
                // Focus starts on the install button when the package is ready, otherwise on the
                // later-reminder button.
                reminder.setOnShowListener(d -> reminder.getButton(
                    ready ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE)
                    .requestFocusFromTouch());
                reminder.show();
        }
    }

    /**
     * Decimal megabytes with two places: 12,345,678 bytes gives "12.35 MB".
     */
    static String size(long bytes) {
        return String.format(Locale.ROOT, "%.2f MB", bytes / 1_000_000d);
    }

    /**
     * Notes longer than 450 characters are cut to 450 and end with an ellipsis.
     */
    static String brief(String notes) {
        return notes.length() > 450 ? notes.substring(0, 450) + "…" : notes;
    }

    void page() {
        page = activity.shell("应用更新");
        LinearLayout body = activity.body(page);
        info = activity.text("", 17, activity.ink());
        body.addView(info);
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        body.addView(progress, new LinearLayout.LayoutParams(-1, activity.dp(12.0F)));
        LinearLayout actions = activity.row();
        check = activity.button("检查更新", () -> check(true), false);
        download = activity.button("下载并安装", () -> download(), false);
        cancel = activity.button("取消下载", () -> cancelWork(), false);
        activity.addButton(actions, check);
        activity.addButton(actions, download);
        activity.addButton(actions, cancel);
        body.addView(actions);
        LinearLayout preferences = activity.row();
        reminders = activity.button("", () -> {
            activity.prefs.edit().putBoolean("update_reminders",
                !activity.prefs.getBoolean("update_reminders", true)).apply();
            if (!activity.prefs.getBoolean("update_reminders", true)) activity.ui.removeCallbacks(automatic);
            render();
        }, false);
        autoDownloadButton = activity.button("", () -> {
            activity.prefs.edit().putBoolean("update_auto_download", !autoDownloadEnabled()).apply();
            render();
        }, false);
        activity.addButton(preferences, reminders);
        activity.addButton(preferences, autoDownloadButton);
        body.addView(preferences);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFocusable(true);
        scroll.setContentDescription("更新说明，上下键滚动");
        notes = activity.text("", 15, activity.muted());
        scroll.addView(notes);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // The check button is set as the page's content focus target and gets focus when the page
        // is shown.
        activity.pageUi(page).content = check;
        activity.show(page, "应用更新", check, true);
        render();
        // Opening the page starts a manual check, unless a job is already running or a verified
        // package is waiting.
        if (!busy && !isReadyToInstall(latest)) check(true);
    }

    void render() {
        // Does nothing unless the update page is the screen on display, so workers can call render
        // at any time.
        if (page == null || activity.screen == null || activity.screen.view != page) return;
        // Focus is read before cancel can be hidden. If it had focus when the download ended,
        // focus moves to the check button.
        boolean cancelFocus = cancel.hasFocus();
        info.setText("当前版本 " + current + "\n" + status);
        progress.setVisibility(downloading ? View.VISIBLE : View.GONE);
        progress.setProgress(percent);
        check.setEnabled(!busy);
        // Download stays disabled while a job runs or when no newer release is known.
        download.setEnabled(!busy && newer());
        download.setText(isReadyToInstall(latest) ? "立即安装" : "下载并安装");
        cancel.setVisibility(downloading ? View.VISIBLE : View.GONE);
        if (cancelFocus && !downloading) check.requestFocusFromTouch();
        reminders.setText("新版本提醒：" + (activity.prefs.getBoolean("update_reminders", true)
            ? "开" : "关"));
        if (autoDownloadButton != null) autoDownloadButton.setText("空闲时自动下载更新包："
            + (autoDownloadEnabled() ? "开" : "关"));
        notes.setText(newer() ? "新版本 " + latest.version + " · " + size(latest.bytes)
            + "\n\n" + latest.notes + "\n\n下载后核验原版签名，安装需在系统界面确认。"
            : "每天打开应用时自动检查，空闲时自动下载校验，仅在首页提示安装，播放时暂缓。"
            + "\n\n更新来自原发行仓库的 TV 版本；覆盖安装保留记录。网络不可用时可稍后手动重试。");
    }

    void download() {
        download(false);
    }

    void download(boolean auto) {
        // A manual download while playing shows a prompt; an automatic one just returns.
        if (busy || destroyed || !newer()) return;
        if (activity.player != null) {
            if (!auto) {
                status = "请先退出播放，再下载更新";
                render();
            }
            return;
        }
        // The release is captured now, so a later check that changes latest does not change the
        // file this job fetches.
        UpdateRelease target = latest;
        final int ticket = ++serial;
        client = createClient();
        final UpdateClient updateClient = client;
        busy = true;
        downloading = true;
        percent = 0;
        status = auto ? "发现新版本 " + target.version + "，正在空闲自动下载…" : "正在下载 " + target.version + "…";
        render();
        // Only a manual download moves focus to the cancel button, and only while the update page
        // is on display.
        if (!auto && page != null && activity.screen != null && activity.screen.view == page)
            cancel.requestFocusFromTouch();
        job = worker.submit(() -> {
            try {
                // Each progress value is posted to the UI thread. At 100 the status switches to
                // verification, which the download call does before returning.
                updateClient.download(activity, target, p -> activity.ui.post(() -> {
                    if (destroyed || ticket != serial) return;
                    percent = p;
                    status = p < 100 ? (auto ? "自动下载 " : "正在下载 ") + p + "%" : "正在校验安装包…";
                    render();
                }));
                activity.ui.post(() -> {
                    if (destroyed || ticket != serial) return;
                    busy = false;
                    downloading = false;
                    // This recorded version is what isReadyToInstall compares against, so it is
                    // written only after the download returns without error.
                    activity.prefs.edit().putString("update_download_version", target.version).apply();
                    status = "新版本 " + target.version + " 已下载就绪，可立即安装";
                    render();
                    // A manual download opens the installer only if the update page is still on
                    // display; an automatic one goes through the reminder dialog instead.
                    if (!auto && activity.activityVisible && activity.screen != null
                        && activity.screen.view == page) requestInstall();
                    else if (auto) maybeRemind();
                });
            } catch (Exception e) {
                activity.ui.post(() -> {
                    if (destroyed || ticket != serial) return;
                    busy = false;
                    downloading = false;
                    boolean cancelled = updateClient.cancelled;
                    // An automatic download that fails shows a plain status without the error
                    // text; a manual one shows a filtered message.
                    status = auto
                        ? (cancelled ? "已暂停自动下载" : (newer()
                            ? "发现新版本 " + latest.version : "尚未检查更新"))
                        : (cancelled ? "已取消下载" : safeError(e));
                    render();
                });
            }
        });
    }

    /**
     * Example: a message with no CJK character, such as an English exception text, falls back to
     * the generic network message.
     */
    static String safeError(Exception e) {
        String message = e.getMessage();
        // Only show short Chinese messages that carry no paths or URLs.
        if (message == null || message.length() >= 100 || message.contains("://")
            || message.contains("/") || message.contains("\\")
            || !message.matches(".*[\\u4e00-\\u9fff].*"))
            return "下载失败，请检查网络后重试";
        return message;
    }

    void cancelWork() {
        if (!busy) return;
        // serial is raised first, so any progress or result callback from the cancelled job
        // returns without effect.
        serial++;
        if (client != null) client.cancel();
        // The client is flagged and the worker thread interrupted, and purge then drops any
        // cancelled task still queued.
        if (job != null) job.cancel(true);
        worker.purge();
        busy = false;
        downloading = false;
        status = "已取消下载，可重新尝试";
        render();
    }

    boolean installAllowed() {
        // Before API 26 there is no per-app install permission to check; Modern26 keeps the API 26
        // call out of older code paths.
        return Build.VERSION.SDK_INT < 26 || Modern26.allowed(activity);
    }

    void requestInstall() {
        // Nothing happens unless the activity is visible and the package file exists.
        if (!activity.activityVisible || !UpdateClient.apk(activity).isFile()) return;
        if (!installAllowed()) {
            activity.dialog(false).setTitle("允许安装本应用的更新")
                .setMessage("请在系统设置中允许“红果电视端”安装应用，返回后继续安装。本操作不会卸载或清除观看记录。")
                .setPositiveButton("去设置", (d, i) -> {
                    try {
                        // pendingInstall lets activityResult tell that the settings screen was
                        // opened from here and continue the install.
                        pendingInstall = true;
                        Modern26.settings(activity);
                    } catch (Exception e) {
                        pendingInstall = false;
                        status = "无法打开授权页，请在系统设置中允许本应用安装更新";
                        render();
                    }
                })
                .setNegativeButton("稍后", null).show();
            return;
        }
        try {
            launchInstaller();
            status = "已打开系统安装器，请确认安装";
            render();
        } catch (Exception e) {
            status = "无法打开安装器，请从设置中的原版入口手动安装";
            render();
        }
    }

    void launchInstaller() {
        Intent intent = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(UpdateProvider.uri(), "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The URI is also attached as ClipData, which the read-grant flag also covers for the
        // installer.
        intent.setClipData(ClipData.newRawUri("TV update", UpdateProvider.uri()));
        activity.startActivityForResult(intent, INSTALL);
    }

    void activityResult(int requestCode, int resultCode) {
        // Results for the permission screen only count when this class started it; other request
        // codes return without rendering.
        if (requestCode == SOURCE_PERMISSION && pendingInstall) {
            pendingInstall = false;
            // Once the grant is given, a verified package opens the installer once the activity
            // has resumed; otherwise the flow continues through download(), which opens the
            // installer when the page is visible.
            if (installAllowed()) {
                // Without a verified package, download() runs and opens the installer when it
                // finishes on the update page.
                if (isReadyToInstall(latest)) activity.ui.post(this::requestInstall); else download();
                return;
            }
            status = "尚未允许安装，更新包已保留，可稍后重试";
        } else if (requestCode == INSTALL) {
            // Any result other than cancelled does not prove the install worked, so the status
            // defers to the system.
            status = resultCode == Activity.RESULT_CANCELED
                ? "安装尚未完成，可点击安装更新重试" : "请以系统安装结果为准";
        } else return;
        render();
    }

    /**
     * Deletes both the partial download and the finished package.
     */
    void clearFiles() {
        new File(UpdateClient.directory(activity), "update.part").delete();
        UpdateClient.apk(activity).delete();
    }

    void destroy() {
        // destroyed and the raised serial make every posted callback a no-op. shutdownNow
        // interrupts the worker, and the null page makes render return at once.
        destroyed = true;
        serial++;
        if (client != null) client.cancel();
        worker.shutdownNow();
        activity.ui.removeCallbacks(automatic);
        if (reminder != null) reminder.dismiss();
        page = null;
    }

    static class Modern26 {
        static boolean allowed(Context context) {
            return context.getPackageManager().canRequestPackageInstalls();
        }
        /**
         * Opens the system screen that lets this package install apps; its result comes back with
         * SOURCE_PERMISSION.
         */
        static void settings(Activity activity) {
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())), SOURCE_PERMISSION);
        }
    }
}
