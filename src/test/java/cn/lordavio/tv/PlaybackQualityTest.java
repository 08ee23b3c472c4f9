package cn.lordavio.tv;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlaybackQualityTest {
    private static final int LAST = PlaybackQuality.LABELS.length - 1;

    @Test
    public void indexClampsIntoLabels() {
        assertEquals(0, PlaybackQuality.index(-3));
        assertEquals(2, PlaybackQuality.index(2));
        assertEquals(LAST, PlaybackQuality.index(LAST + 5));
    }

    @Test
    public void ceilingCapsAutoOnLowRamAndTakesOutOfRangeInput() {
        assertEquals(1080, PlaybackQuality.ceiling(0, false));
        assertEquals(480, PlaybackQuality.ceiling(0, true));
        assertEquals(480, PlaybackQuality.ceiling(-1, true));
        // A fixed choice is kept on low RAM; an index past the end means the lowest choice.
        assertEquals(720, PlaybackQuality.ceiling(2, true));
        assertEquals(PlaybackQuality.ceiling(LAST, false), PlaybackQuality.ceiling(LAST + 9, false));
    }
}
