/*
 * Answers whether the device can decode a given MIME type, size and frame rate by scanning the
 * regular codec list captured once at construction. supports skips encoders, and it demands
 * hardware decoders when the short side is above 480 or the type is HEVC. It also skips codecs
 * that require secure or tunneled playback, then accepts the first whose video capabilities cover
 * the request. Hardware detection uses MediaCodecInfo flags on API 29 and later and a name
 * heuristic before that.
 */
package cn.lordavio.tv;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import java.util.Locale;

/** Decoder table backing MediaTrackPolicy.Support. */
final class DeviceDecoders implements MediaTrackPolicy.Support {
    private final MediaCodecInfo[] codecs;

    DeviceDecoders() {
        this.codecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
    }

    /**
     * A name counts as hardware when it starts with omx. or c2. and matches none of the software
     * patterns; for example, c2.android.avc.decoder is software and omx.vendor.video.decoder is
     * hardware.
     */
    static boolean legacyHardware(String name) {
        if (name == null) return false;
        String n = name.toLowerCase(Locale.US);
        boolean vendor = n.startsWith("omx.") || n.startsWith("c2.");
        boolean software = n.startsWith("omx.google.")
                || n.startsWith("c2.android.")
                || n.startsWith("omx.ffmpeg.")
                || n.startsWith("c2.ffmpeg.")
                || n.contains(".sw.")
                || n.endsWith(".sw")
                || n.contains("software");
        return vendor && !software;
    }

    private static boolean hardware(MediaCodecInfo codec) {
        // isHardwareAccelerated and isSoftwareOnly exist from API 29, so older releases use the
        // name heuristic.
        if (Build.VERSION.SDK_INT >= 29) return Modern29.hardware(codec);
        return legacyHardware(codec.getName());
    }

    static final class Modern29 {
        static boolean hardware(MediaCodecInfo codec) {
            return codec.isHardwareAccelerated() && !codec.isSoftwareOnly();
        }
    }

    @Override
    public boolean supports(String mime, int width, int height, double fps) {
        if (width <= 0 || height <= 0 || fps < 0 || Double.isNaN(fps)
                || Double.isInfinite(fps)) return false;
        // For example, 1280x720 needs hardware because 720 > 480, while 854x480 accepts software
        // unless the type is HEVC.
        boolean requireHardware = Math.min(width, height) > 480
                || MediaFormat.MIMETYPE_VIDEO_HEVC.equalsIgnoreCase(mime);
        for (MediaCodecInfo codec : codecs) {
            if (codec.isEncoder()) continue;
            if (requireHardware && !hardware(codec)) continue;
            for (String type : codec.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mime)) continue;
                try {
                    MediaCodecInfo.CodecCapabilities cap = codec.getCapabilitiesForType(type);
                    if (cap.isFeatureRequired(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback)
                            || cap.isFeatureRequired(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback)) {
                        continue;
                    }
                    MediaCodecInfo.VideoCapabilities video = cap.getVideoCapabilities();
                    // A codec that reports no video capabilities is accepted for any size.
                    boolean ok = video == null;
                    if (video != null && width > 0 && height > 0) {
                        // An fps of zero means the rate is unknown, so only the size is checked.
                        ok = fps > 0.0
                                ? video.areSizeAndRateSupported(width, height, fps)
                                : video.isSizeSupported(width, height);
                    }
                    if (ok) return true;
                } catch (IllegalArgumentException | IllegalStateException ignored) {
                    // Skip codecs whose capabilities cannot be queried and keep scanning.
                }
            }
        }
        return false;
    }
}
