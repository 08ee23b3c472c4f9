/*
 * Drives the playback-time dialog of NumericLocator by clicking its buttons by label. chosen
 * collects each value passed to the pick callback, and closed counts calls to the close callback.
 * open must run before press or shows, because both search the dialog it captured from
 * ShadowDialog.
 */
package cn.lordavio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NumericLocatorTest {
    private final List<Integer> chosen = new ArrayList<>();
    private int closed;
    private MainActivity activity;
    private Dialog dialog;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void open(NumericLocator locator) {
        locator.show();
        dialog = ShadowDialog.getLatestDialog();
    }

    private void press(String... keys) {
        for (String key : keys) find(dialog.getWindow().getDecorView(), key, true).performClick();
        // Runs the main looper's pending work so the clicks' effects are visible before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean shows(String text) { return find(dialog.getWindow().getDecorView(), text, false) != null; }

    /**
     * Depth-first search: in button mode it matches only a Button whose text equals the label,
     * otherwise any TextView whose text contains it.
     */
    private static View find(View view, String text, boolean button) {
        if (view instanceof TextView && (button ? view instanceof Button && ((TextView) view).getText().toString().equals(text)
                : ((TextView) view).getText().toString().contains(text))) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, button);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void timePastTheDurationIsRefused() {
        // The duration is 90 000 ms (01:30). The digits read as minutes then seconds, so 2,0,0 is
        // 2:00 = 120 000 ms and is refused with nothing chosen. After three deletes, 1,2,5 is 1:25
        // = 85 000 ms, which fits, is passed on, and closes the dialog once.
        open(NumericLocator.playbackTime(activity, 90_000, null, chosen::add, () -> closed++));
        press("2", "0", "0", "确定");
        assertTrue(shows("超出本集时长 01:30"));
        assertEquals(Collections.emptyList(), chosen);
        press("删除", "删除", "删除", "1", "2", "5", "确定");
        assertEquals(Arrays.asList(85_000), chosen);
        assertEquals(1, closed);
    }
}
