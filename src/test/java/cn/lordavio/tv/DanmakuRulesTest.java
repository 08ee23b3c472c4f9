package cn.lordavio.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Tests the pure danmaku rules: folding repeated comments, the item cap, lane assignment, the
 * visible window and settings normalisation.
 */
public class DanmakuRulesTest {
    @Test
    public void repeatsFoldIntoTheLastShownCopyAndTheCapCountsShownItems() {
        // Blank text and the item at 90,000,000 ms are dropped. The padded hi matches hi after
        // trimming, so four copies fold into two shown items, each counted ×2, the second at 20000
        // ms.
        List<DanmakuRules.Item> merged = DanmakuRules.mergeAndSort(Arrays.asList(
                new DanmakuRules.Item("d", "hi", 30000), new DanmakuRules.Item("a", "hi", 0),
                new DanmakuRules.Item("b", " hi\n", 10000), new DanmakuRules.Item("c", "hi", 20000),
                new DanmakuRules.Item("e", "\t", 500), new DanmakuRules.Item("f", "late", 90000000)), 5);
        assertEquals(2, merged.size());
        assertEquals("hi ×2", merged.get(0).displayText());
        assertEquals(20000, merged.get(1).offsetMs);
        assertEquals("hi ×2", merged.get(1).displayText());
        // The cap counts shown items, so two distinct comments with a cap of 1 leave one.
        assertEquals(1, DanmakuRules.mergeAndSort(Arrays.asList(new DanmakuRules.Item("a", "x", 0),
                new DanmakuRules.Item("b", "y", 1)), 1).size());
    }

    @Test
    public void lanesDropWhatFindsNoFreeLaneAndTheRangeFollowsTheLifetime() {
        List<DanmakuRules.Item> items = Arrays.asList(new DanmakuRules.Item("a", "1", 0),
                new DanmakuRules.Item("b", "2", 100), new DanmakuRules.Item("c", "3", 200),
                new DanmakuRules.Item("d", "4", 9000));
        // With 2 lanes and an 8500 ms lifetime, c at 200 ms finds both lanes busy and is dropped.
        // d at 9000 ms starts after a has expired, so it reuses lane 0.
        List<DanmakuRules.Item> laned = DanmakuRules.assignLanes(items, 2, 8500);
        assertEquals(3, laned.size());
        assertEquals(0, laned.get(2).lane);
        // At 8650 ms with an 8500 ms lifetime, b at 100 ms has expired, c at 200 ms has not, and d
        // at 9000 ms has not started.
        assertArrayEquals(new int[] {2, 3}, DanmakuRules.visibleRange(items, 8650, 8500));
        assertEquals(5, DanmakuRules.normalizeMaxLines(4, 5));
        assertEquals(20, DanmakuRules.normalizeSizeSp(18));
    }
}
