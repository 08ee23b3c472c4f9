package cn.lordavio.tv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

final class PosterImages {
    static Bitmap read(InputStream input,
                       MemoryProfile profile) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = input.read(chunk)) != -1) {
            // Stops once encodedBytes would be exceeded and returns null instead of decoding a
            // truncated image.
            if (bytes.size() + read > profile.encodedBytes) return null;
            bytes.write(chunk, 0, read);
        }
        return decode(bytes.toByteArray(), profile);
    }

    static Bitmap decode(byte[] data, MemoryProfile profile) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        // The bounds pass reports a zero or negative size when the data cannot be decoded.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 ||
                bounds.outWidth > 12000 || bounds.outHeight > 12000) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sample = 1;
        // Doubles the sample until both rounded-up sides fit, e.g. 1920x1080 into 640x360 gives
        // sample 4, decoding to 480x270.
        while ((bounds.outWidth + sample - 1) / sample > profile.width ||
                (bounds.outHeight + sample - 1) / sample > profile.height)
            sample *= 2;
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(
                data, 0, data.length, options);
        // The limit allows even 4 bytes per pixel at the profile size; anything larger is recycled
        // and dropped.
        if (bitmap != null && bitmap.getAllocationByteCount() >
                profile.width * profile.height * 4) {
            bitmap.recycle();
            return null;
        }
        return bitmap;
    }
}
