package cn.lordavio.tv;

/**
 * Watches playback position to detect a stall and allows only one recovery attempt per episode.
 */
final class PlaybackRecovery {
    static final long STALL_MS = 20000L;
    static final int ADVANCE_MS = 250;
    private int episode, lastPosition = -1;
    private long advancedAt;
    private boolean attempted;
    long position = -1L;
    String videoId = "";

    void newSeries() {
        episode = 0;
        attempted = false;
        clearAttempt();
    }

    void beginEpisode(int value) {
        // Re-entering the same episode keeps the used attempt, so recovery cannot loop on it.
        if (value != episode) attempted = false;
        episode = value;
        clearAttempt();
    }

    void clearAttempt() {
        position = -1L;
        videoId = "";
        resetClock();
    }

    void resetClock() {
        lastPosition = -1;
    }

    /**
     * Stalled once the position has advanced less than 250 ms for 20000 ms; the first sample or a
     * backward jump restarts the clock.
     */
    boolean stalled(long now, int value) {
        if (lastPosition < 0 || value < lastPosition ||
                value - lastPosition >= ADVANCE_MS) {
            lastPosition = value;
            advancedAt = now;
        }
        return now - advancedAt >= STALL_MS;
    }

    boolean takeAttempt() {
        if (attempted) return false;
        attempted = true;
        return true;
    }

    boolean active() {
        return position >= 0L;
    }
}
