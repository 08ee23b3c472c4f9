/*
 * Shows a modal dialog with two payment QR codes loaded from app assets, and returns the dialog
 * that is already on screen instead of opening a second one. show builds the layout with
 * MainActivity's view helpers. buildQrCard wraps each image in a framed card, and decodeQrAsset
 * loads each bitmap downsampled toward the on-screen QR size. The activity's supportDialog field
 * is the shared state: it is set when the dialog is created and cleared on dismiss only if it
 * still refers to this dialog. Dismissal also recycles both bitmaps, restores focus and can
 * reschedule the chrome hide.
 */
package cn.lordavio.tv;

import android.app.AlertDialog;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

final class SupportDialog {
    private static final String ALIPAY_ASSET = "support/alipay-support.png";
    private static final String WECHAT_ASSET = "support/wechat-support.png";

    private SupportDialog() {
    }

    /**
     * Returns null and shows nothing if the activity is null, released or finishing. When
     * dismissChromeOnDismiss is true, any pending confirm hold and queued hideChrome runnable are
     * cancelled before the dialog appears.
     */
    static AlertDialog show(MainActivity activity, View restoreFocus, boolean dismissChromeOnDismiss) {
        if (activity == null || activity.released || activity.isFinishing()) {
            return null;
        }
        if (activity.supportDialog != null && activity.supportDialog.isShowing()) {
            return activity.supportDialog;
        }
        if (dismissChromeOnDismiss) {
            activity.cancelConfirmHold();
            activity.ui.removeCallbacks(activity.hideChrome);
        }

        // dismissChromeOnDismiss forces the dark palette whatever the theme setting is.
        boolean dark = dismissChromeOnDismiss || activity.darkTheme();
        int ink = dark ? 0xFFECEEF4 : MainActivity.INK;
        int muted = dark ? 0xFFADB2C0 : MainActivity.MUTED;
        int line = dark ? 0xFF3A3F4D : 0xFFE2E4E9;
        int chipBg = dark ? 0xFF252831 : 0xFFF6F7F8;
        // A third of the screen height, clamped between dp(120) and dp(190). For example, if those
        // come to 180 and 285 px, a 1080 px tall screen gives 360, which is lowered to 285.
        int qrSize = Math.min(activity.dp(190), Math.max(activity.dp(120), activity.getResources().getDisplayMetrics().heightPixels / 3));

        LinearLayout root = activity.column();
        root.setPadding(activity.dp(22), activity.dp(18), activity.dp(22), activity.dp(18));

        LinearLayout header = activity.row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView heart = activity.text("♥", 22, MainActivity.PINK);
        heart.setPadding(0, 0, activity.dp(8), 0);
        header.addView(heart);
        TextView title = activity.text("支持作者", 21, ink);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(0, 0, 0, 0);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // A one-element array lets the close lambda reach a dialog that is created later. Until it
        // is assigned, pressing close does nothing.
        AlertDialog[] dialogRef = new AlertDialog[1];
        Button close = activity.button("关闭", () -> {
            if (dialogRef[0] != null && dialogRef[0].isShowing()) {
                dialogRef[0].dismiss();
            }
        }, dark);
        close.setTextSize(15);
        close.setContentDescription("关闭支持作者");
        close.setPadding(activity.dp(14), activity.dp(6), activity.dp(14), activity.dp(6));
        close.setMinHeight(activity.dp(40));
        header.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, activity.dp(42)));
        root.addView(header);

        TextView intro = activity.text("用手机微信或支付宝扫一扫，金额随意。", 15, muted);
        intro.setPadding(0, activity.dp(10), 0, activity.dp(14));
        root.addView(intro);

        // Either bitmap may be null if its asset is missing or cannot be decoded. In that case the
        // card still shows an empty white square.
        Bitmap wechat = decodeQrAsset(activity.getAssets(), WECHAT_ASSET, qrSize);
        Bitmap alipay = decodeQrAsset(activity.getAssets(), ALIPAY_ASSET, qrSize);
        LinearLayout qrRow = activity.row();
        qrRow.setGravity(Gravity.TOP);
        ImageView wechatImage = new ImageView(activity);
        ImageView alipayImage = new ImageView(activity);
        LinearLayout wechatCard = buildQrCard(activity, "微信", "微信收款二维码", wechatImage, wechat, qrSize, ink, chipBg, line);
        LinearLayout.LayoutParams wechatParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        wechatParams.rightMargin = activity.dp(10);
        qrRow.addView(wechatCard, wechatParams);

        LinearLayout alipayCard = buildQrCard(activity, "支付宝", "支付宝收款二维码", alipayImage, alipay, qrSize, ink, chipBg, line);
        LinearLayout.LayoutParams alipayParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        alipayParams.leftMargin = activity.dp(10);
        qrRow.addView(alipayCard, alipayParams);
        root.addView(qrRow);

        TextView note = activity.text("打赏完全自愿，不影响免费使用和更新。付款前请在手机上核对收款方和金额。", 13, muted);
        note.setPadding(0, activity.dp(14), 0, 0);
        root.addView(note);

        // supportDialog is assigned before show(), so a repeat call while this dialog is up
        // returns it.
        AlertDialog dialog = activity.dialog(dismissChromeOnDismiss).setView(root).create();
        dialogRef[0] = dialog;
        activity.supportDialog = dialog;
        dialog.setOnShowListener(d -> {
            if (dialog.getWindow() != null) {
                // The width is 88% of the screen width, capped at dp(560). For example, a 1920 px
                // wide screen gives 1690, which is then capped.
                int width = Math.min(activity.dp(560), Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.88f));
                dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Focus goes to the close button so that key navigation starts there.
            close.requestFocusFromTouch();
        });
        dialog.setOnDismissListener(d -> {
            // The identity check stops a newer dialog's reference from being cleared by an older
            // dismissal.
            if (activity.supportDialog == dialog) {
                activity.supportDialog = null;
            }
            // The drawables are detached before recycling so the image views never draw a recycled
            // bitmap.
            wechatImage.setImageDrawable(null);
            alipayImage.setImageDrawable(null);
            if (wechat != null && !wechat.isRecycled()) {
                wechat.recycle();
            }
            if (alipay != null && !alipay.isRecycled()) {
                alipay.recycle();
            }
            // Focus is handed back only if the caller's view is still attached.
            if (restoreFocus != null && restoreFocus.isAttachedToWindow()) {
                restoreFocus.requestFocusFromTouch();
            }
            if (dismissChromeOnDismiss) {
                activity.scheduleHide();
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Builds a rounded, bordered card holding a bold label above a white-framed square image of
     * qrSize. The ImageView is passed in so the caller can clear it on dismiss.
     */
    private static LinearLayout buildQrCard(MainActivity activity, String title, String description,
                                            ImageView image, Bitmap bitmap, int qrSize,
                                            int ink, int cardBg, int line) {
        LinearLayout card = activity.column();
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(cardBg);
        background.setCornerRadius(activity.dp(12));
        background.setStroke(activity.dp(1), line);
        card.setBackground(background);
        card.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(14));

        TextView label = activity.text(title, 16, ink);
        label.setTypeface(null, Typeface.BOLD);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, 0, 0, activity.dp(8));
        card.addView(label);

        LinearLayout qrFrame = activity.column();
        qrFrame.setGravity(Gravity.CENTER);
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(Color.WHITE);
        frame.setCornerRadius(activity.dp(8));
        qrFrame.setBackground(frame);
        int pad = activity.dp(8);
        qrFrame.setPadding(pad, pad, pad, pad);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(Color.WHITE);
        image.setContentDescription(description);
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        }
        qrFrame.addView(image, new LinearLayout.LayoutParams(qrSize, qrSize));
        card.addView(qrFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return card;
    }

    /**
     * Decodes in two passes: bounds only, then pixels with a power-of-two sample size. RGB_565
     * uses two bytes per pixel and drops alpha. Any IOException returns null.
     */
    private static Bitmap decodeQrAsset(AssetManager assets, String path, int targetSize) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = assets.open(path)) {
            BitmapFactory.decodeStream(input, null, bounds);
        } catch (IOException e) {
            return null;
        }
        // If the bounds pass cannot read the image, outWidth and outHeight stay negative, so the
        // sample stays 1.
        int largest = Math.max(bounds.outWidth, bounds.outHeight);
        // Example: a 1000 px image with target 285 gives 1000/2 = 500 ≥ 285, so the sample becomes
        // 2. The next check, 1000/4 = 250, is below the target, so the loop stops and the result
        // is about 500 px. A target of 0 or less keeps the sample at 1.
        int sample = 1;
        // Largest power-of-two downsampling that keeps the image at least targetSize pixels.
        while (targetSize > 0 && largest / (sample * 2) >= targetSize) {
            sample *= 2;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        decode.inPreferredConfig = Bitmap.Config.RGB_565;
        // The asset is opened again because the bounds pass consumed the first stream.
        try (InputStream input = assets.open(path)) {
            return BitmapFactory.decodeStream(input, null, decode);
        } catch (IOException e) {
            return null;
        }
    }
}
