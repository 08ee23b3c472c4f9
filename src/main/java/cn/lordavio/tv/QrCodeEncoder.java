package cn.lordavio.tv;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

// Draws the login QR code on the device, so the server's image is only a fallback.
final class QrCodeEncoder {
    private QrCodeEncoder() {}

    /**
     * Black modules on white, quietZone modules of margin. The side is sizePx, or larger when the
     * code needs more modules than sizePx pixels hold.
     */
    static Bitmap toBitmap(String text, int sizePx, int quietZone) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, quietZone);
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        // RGB_565 halves the memory of ARGB_8888; two colours need no alpha.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.RGB_565);
    }
}
