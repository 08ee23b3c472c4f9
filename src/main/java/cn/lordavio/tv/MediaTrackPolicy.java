package cn.lordavio.tv;

/** What the device can decode, asked before a media track is chosen. */
final class MediaTrackPolicy {
    private MediaTrackPolicy() {}

    interface Support {
        boolean supports(String mime, int width, int height, double fps);
    }
}
