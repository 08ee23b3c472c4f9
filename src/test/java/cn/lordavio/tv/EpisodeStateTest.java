/*
 * Tests the per-series episode helpers. EpisodeWatch records finished episodes as an encoded
 * string in a history object. EpisodeProgress keeps positions per episode and migrates an older
 * single episode/position pair. FocusGraph keeps grid moves inside the item count and decides
 * where playback resumes.
 */
package cn.lordavio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class EpisodeStateTest {
    @Test
    public void finishedEpisodesRoundTripAndBadDataReadsAsNothing() throws Exception {
        String stored = EpisodeWatch.mark(EpisodeWatch.mark("", 1), 40);
        JSONObject history = new JSONObject().put(EpisodeWatch.FIELD, stored);
        assertTrue(EpisodeWatch.lastEpisodeFinished(history, 40));
        assertFalse(EpisodeWatch.lastEpisodeFinished(history, 39));
        // Episode 10001 is out of range, so mark returns the stored string unchanged.
        assertEquals(stored, EpisodeWatch.mark(stored, 10001));
        assertTrue(EpisodeWatch.read(new JSONObject().put(EpisodeWatch.FIELD, "!!not base64")).isEmpty());
    }

    @Test
    public void positionsMigrateTheSinglePairAndDropOutOfRangeValues() throws Exception {
        JSONObject positions = EpisodeProgress.read(new JSONObject().put("episode", 3).put("position", 65000));
        assertEquals(65000, EpisodeProgress.position(positions, 3));
        // A 500 ms position is too small to keep, so episode 3 reads back as 0.
        EpisodeProgress.save(positions, 3, 500);
        assertEquals(0, EpisodeProgress.position(positions, 3));
        // Episode 0 is not stored, and episode 3 was already removed, so the object ends up empty.
        EpisodeProgress.save(positions, 0, 5000);
        assertEquals(0, positions.length());
    }

    @Test
    public void gridMovesStayInsideAndResumeRestartsNearTheEnd() {
        // In a 13-item grid of 5 columns, moving from 7 reaches 12. The moves tested from 10 and
        // from the last item, 12, stay where they are.
        assertEquals(12, FocusGraph.move(7, 13, 5, 3));
        assertEquals(10, FocusGraph.move(10, 13, 5, 0));
        assertEquals(12, FocusGraph.move(12, 13, 5, 1));
        // A position 1.4 s from the end of a 60 s episode restarts at 0, while a position in the
        // middle is kept.
        assertEquals(0, FocusGraph.resume(58600, 60000));
        assertEquals(30000, FocusGraph.resume(30000, 60000));
    }
}
