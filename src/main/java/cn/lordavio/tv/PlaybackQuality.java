package cn.lordavio.tv;

/** The quality ceiling choices; index 0 is automatic. */
final class PlaybackQuality {
    private PlaybackQuality() {}

    static final String[] LABELS = {"自动", "1080p", "720p", "540p", "480p", "360p"};
    /** Index-aligned with LABELS. */
    private static final int[] HEIGHTS = {1080, 1080, 720, 540, 480, 360};

    /** A stored or chosen index outside LABELS falls back to the nearest end. */
    static int index(int value) {
        return Math.max(0, Math.min(LABELS.length - 1, value));
    }

    /** Automatic stops at 480 on low-RAM devices; a fixed choice is taken as it is. */
    static int ceiling(int index, boolean lowRam) {
        int chosen = index(index);
        return chosen == 0 && lowRam ? 480 : HEIGHTS[chosen];
    }
}
