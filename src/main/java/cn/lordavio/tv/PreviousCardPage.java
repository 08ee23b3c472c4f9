/*
 * Packages the arguments of one showPreviousCardPage call into a Runnable, so anything that
 * accepts a Runnable can run that page change later. The constructor stores each argument in a
 * public final field, and run passes all of them unchanged to the activity, on whatever thread
 * calls it.
 */
package cn.lordavio.tv;

import android.view.View;
import android.widget.LinearLayout;

import java.util.Set;

import org.json.JSONArray;

public final class PreviousCardPage implements Runnable {
    public final MainActivity activity;
    public final LinearLayout grid;
    public final JSONArray data;
    public final View top;
    public final int offset;
    public final Set<String> completed;
    public final MainActivity.CardActions actions;

    public PreviousCardPage(MainActivity activity, LinearLayout grid, JSONArray data, View top, int offset, Set<String> completed, MainActivity.CardActions actions) {
        this.activity = activity;
        this.grid = grid;
        this.data = data;
        this.top = top;
        this.offset = offset;
        this.completed = completed;
        this.actions = actions;
    }

    @Override
    public final void run() {
        this.activity.showPreviousCardPage(this.grid, this.data, this.top, this.offset, this.completed, this.actions);
    }
}
