package cn.lordavio.tv;

import android.view.View;
import android.widget.LinearLayout;

import java.util.Set;

import org.json.JSONArray;

/**
 * Runnable that keeps the activity and six values so they can be used when run() is called later.
 */
public final class PreviousCardPage implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ LinearLayout f$1;
    public final /* synthetic */ JSONArray f$2;
    public final /* synthetic */ View f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ Set f$5;
    public final /* synthetic */ MainActivity.CardActions f$6;

    public PreviousCardPage(MainActivity mainActivity, LinearLayout linearLayout, JSONArray jSONArray, View view, int i, Set set, MainActivity.CardActions cardActions) {
        this.f$0 = mainActivity;
        this.f$1 = linearLayout;
        this.f$2 = jSONArray;
        this.f$3 = view;
        this.f$4 = i;
        this.f$5 = set;
        this.f$6 = cardActions;
    }

    @Override
    public final void run() {
        // Arguments are passed in the order the target method declares them; reordering fields
        // here would mismatch its parameters.
        this.f$0._lambda$renderCards$45$cn_lordavio_tv_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
