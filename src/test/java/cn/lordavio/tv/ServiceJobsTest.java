package cn.lordavio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The service jobs walked with the remote against the stand-in: companion, updates, support, about. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    private static void has(String screen, String... parts) {
        for (String part : parts) assertTrue(screen, screen.contains(part));
    }

    /** The companion page (设置 without an H.264 decoder) filled in with the stand-in's address and code. */
    private static Tv connect(Tv tv, String code) {
        tv.choose("设置").press("up", "up");
        clear(tv).press("type " + Tv.standIn.companionBase, "down");
        return clear(tv).press("type " + code).choose("保存并检查连接");
    }

    private static Tv clear(Tv tv) {
        for (int left = ((TextView) tv.focused()).length(); left > 0; left--) tv.press("del");
        return tv;
    }

    // Job 15: the companion page checks /health and saves; the next start plays through the companion.
    @Test public void companionPageConnectsAndPlaybackGoesThroughIt() throws Exception {
        Tv tv = connect(Tv.startWithoutH264().press("ok"), Tv.standIn.pairingCode);
        has(tv.screen(), "播放服务\n", "已连接 · 电脑伴随服务\n");
        assertEquals(Tv.standIn.companionBase, tv.activity.prefs.getString("base", ""));
        assertEquals(Tv.standIn.pairingCode, tv.activity.prefs.getString("token", ""));
        Tv again = Tv.startWithoutH264().press("ok");
        assertFalse(again.activity.api.independent());
        assertTrue(again.activity.api.ready());
        again.choose("晴天练习曲").waitMs(1500);
        has(again.screen(), "晴天练习曲 · 第 1 集\n", " / 00:04\n");
        assertTrue(again.activity.player.getCurrentPosition() >= 1000);
    }

    // Job 15, the mistake: a wrong pairing code is told on the details page; with the right one it plays.
    @Test public void wrongPairingCodeIsToldAndTheRightOneMends() throws Exception {
        Tv tv = connect(Tv.startWithoutH264().press("ok"), "111111");
        tv.choose("首页").choose("晴天练习曲");
        has(tv.screen(), "暂时无法播放，请重试或换一部\n");
        tv.press("hold ok").choose("查看剧集详情");
        has(tv.screen(), "配对码不正确，请输入伴随服务显示的配对码\n");
        connect(tv, Tv.standIn.pairingCode).choose("首页").choose("晴天练习曲");
        has(tv.screen(), "晴天练习曲 · 第 1 集\n");
    }

    // Job 16: the daily check finds 1.1.0, the reminder opens the update page, the download is refused at the origin check.
    @Test public void dailyCheckRemindsAndTheDownloadIsRefusedAtTheOriginCheck() throws Exception {
        Tv tv = Tv.start().press("ok");
        tv.waitMs(7000);
        assertTrue(tv.activity.prefs.getLong("update_attempt_at", 0) > 0);
        tv.choose("真人剧").waitMs(1000);
        has(tv.screen(), "---- dialog ----\n发现新版本 1.1.0\n当前 1.0 → 1.1.0\n");
        tv.choose("查看更新");
        has(tv.screen(), "应用更新\n当前版本 1.0\n发现新版本 1.1.0\n", "新增下一季自动续播");
        tv.choose("下载并安装");
        has(tv.screen(), "当前版本 1.0\n安装包签名或应用身份不匹配\n");
        assertFalse(UpdateClient.apk(tv.activity).exists());
        assertEquals("", tv.activity.prefs.getString("update_download_version", ""));
        assertNull(shadowOf(tv.activity).getNextStartedActivity());
    }

    // Job 16 rule: the automatic check runs once a day; another start the same day does not check again.
    @Test public void automaticCheckRunsOnceADay() throws Exception {
        Tv tv = Tv.start().press("ok");
        tv.waitMs(7000);
        long first = tv.activity.prefs.getLong("update_attempt_at", 0);
        assertTrue(first > 0);
        Tv again = Tv.start().press("ok");
        again.waitMs(7000);
        assertEquals(first, again.activity.prefs.getLong("update_attempt_at", 0));
    }

    // Job 16 rule: the provider hands the installer its one APK address only, and never for writing.
    @Test public void updateProviderServesItsOneAddressReadOnly() throws Exception {
        UpdateProvider provider = Robolectric.setupContentProvider(UpdateProvider.class, UpdateProvider.AUTHORITY);
        Cursor cursor = provider.query(UpdateProvider.uri(), null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("LordavioTV-update.apk", cursor.getString(0));
        assertEquals(0, cursor.getLong(1));
        assertThrows(SecurityException.class, () -> provider.openFile(UpdateProvider.uri(), "rw"));
        assertThrows(SecurityException.class, () -> provider.getType(Uri.parse("content://" + UpdateProvider.AUTHORITY + "/x.apk")));
    }

    // Job 17: 打赏作者 opens the support dialog with both QR images from the assets; 关闭 closes it.
    @Test public void supportDialogShowsBothQrImages() throws Exception {
        Tv tv = Tv.start().press("ok").choose("打赏作者");
        has(tv.screen(), "---- dialog ----\n♥\n支持作者\n> 关闭\n", "微信\n支付宝\n");
        ArrayList<View> images = new ArrayList<>();
        for (String qr : new String[] {"微信收款二维码", "支付宝收款二维码"})
            tv.topDialog().getWindow().getDecorView().findViewsWithText(images, qr, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(2, images.size());
        for (View image : images) assertNotNull(((ImageView) image).getDrawable());
        tv.press("ok");
        assertNull(tv.topDialog());
        assertNull(tv.activity.supportDialog);
    }

    // Job 18: about shows the version, the origin dialog and its link, the device info and the feedback link.
    @Test public void aboutShowsVersionOriginDeviceAndFeedback() throws Exception {
        Tv tv = Tv.start().press("ok").choose("设置").choose("关于与帮助");
        has(tv.screen(), "红果电视端 1.0-standalone-arm64\n");
        has(tv.choose("原版下载与来源核验").screen(), "原版与署名\n无法读取当前安装包的签名，无法确认安装来源\n");
        tv.choose("打开原版入口");
        assertEquals("https://code.example/example-dev/tv-releases", started(tv).getDataString());
        has(tv.choose("查看设备兼容信息").screen(), "设备与播放\n", "\nAndroid API 35\n");
        tv.press("ok").choose("反馈问题");
        assertEquals("https://code.example/example-dev/tv-releases/issues", started(tv).getDataString());
    }

    private static Intent started(Tv tv) {
        Intent intent = shadowOf(tv.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }
}
