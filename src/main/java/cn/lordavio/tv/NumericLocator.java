/*
 * Builds a modal digit pad that writes into one digit buffer, from both its on-screen 3×4 key grid
 * and the remote's number keys. Every key goes through press, which edits the buffer and redraws
 * the value line through render; 确定 goes to confirm instead. Confirm checks the number against
 * limit, marks the pad as chosen, dismisses it and only then hands the result to choice. The
 * dismiss listener returns focus to the anchor unless a choice was made, and always runs onClosed.
 * The value and message views exist only once show has run, so press and render need show first.
 */
package cn.lordavio.tv;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Digit pad for a playback time (typed as minutes then two digits of seconds) or an episode
 * number. A number out of range is refused with a message and the pad stays open.
 */
final class NumericLocator {
    /**
     * Receives milliseconds in time mode and a 1-based episode number otherwise.
     */
    interface Choice { void run(int value); }
    interface Current { int get(); }

    private final MainActivity activity;
    private final boolean time, dark;
    /** Duration in ms for a time, episode count otherwise. */
    private final int limit;
    private final Current current;
    private final View anchor;
    private final Choice choice;
    private final Runnable onClosed;
    private final StringBuilder digits = new StringBuilder();
    private AlertDialog dialog;
    private TextView value, message;
    /**
     * Set only by a confirm that passes; the dismiss listener reads it to decide about focus.
     */
    private boolean chosen;

    private NumericLocator(MainActivity activity, boolean time, boolean dark, int limit,
                           Current current, View anchor, Choice choice, Runnable onClosed) {
        this.activity = activity;
        this.time = time;
        this.dark = dark;
        this.limit = limit;
        this.current = current;
        this.anchor = anchor;
        this.choice = choice;
        this.onClosed = onClosed;
    }

    /**
     * Time mode passes no Current, since its title never asks for the current position.
     */
    static NumericLocator playbackTime(MainActivity activity, int durationMs, View anchor,
                                       Choice position, Runnable onClosed) {
        return new NumericLocator(activity, true, true, durationMs, null, anchor, position, onClosed);
    }

    /**
     * Current is read once, for the title line when show builds it.
     */
    static NumericLocator episodes(MainActivity activity, int count, boolean dark, Current current,
                                   View anchor, Choice episode, Runnable onClosed) {
        return new NumericLocator(activity, false, dark, count, current, anchor, episode, onClosed);
    }

    void show() {
        int ink = dark ? 0xFFECEEF4 : activity.ink();
        int muted = dark ? 0xFFADB2C0 : activity.muted();
        LinearLayout root = activity.column();
        root.setPadding(activity.dp(20), activity.dp(16), activity.dp(20), activity.dp(16));
        TextView title = activity.text(time ? "跳转到时间 · 共 " + MainActivity.time(limit)
                : "定位集数 · 当前第 " + current.get() + " 集 · 共 " + limit + " 集", 18, ink);
        title.setTypeface(null, Typeface.BOLD);
        root.addView(title);
        value = activity.text("", 30, MainActivity.PINK);
        root.addView(value);
        message = activity.text(time ? "输入分钟和两位秒数，如 125 为 1:25" : "输入集数", 14, muted);
        root.addView(message);
        Button first = null;
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "删除", "0", "确定"};
        LinearLayout row = null;
        for (int index = 0; index < keys.length; index++) {
            // Every third key starts a new row, which gives four rows of three buttons.
            if (index % 3 == 0) root.addView(row = activity.row());
            String key = keys[index];
            Button button = activity.button(key, () -> press(key), dark);
            LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(0, activity.dp(52), 1);
            cell.setMargins(activity.dp(3), activity.dp(3), activity.dp(3), activity.dp(3));
            row.addView(button, cell);
            if (first == null) first = button;
        }
        render();
        dialog = activity.dialog(dark).setView(root).create();
        // Number keys on the remote type directly; Del removes the last digit.
        dialog.setOnKeyListener((d, code, event) -> {
            // Only key-down counts, so a key-up is never a second press; other keys return false
            // and keep their usual dialog handling, such as back and focus moves.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) press(String.valueOf(code - KeyEvent.KEYCODE_0));
            else if (code == KeyEvent.KEYCODE_DEL) press("删除");
            else return false;
            return true;
        });
        // An effectively final copy for the lambda, pointing at the "1" button.
        Button focus = first;
        dialog.setOnShowListener(d -> {
            // The dialog is 60% of the screen width, capped at 420dp.
            if (dialog.getWindow() != null) dialog.getWindow().setLayout(Math.min(activity.dp(420),
                    Math.round(activity.getResources().getDisplayMetrics().widthPixels * .6f)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            focus.requestFocusFromTouch();
        });
        // Runs on every close; after a choice the callback has already placed focus.
        dialog.setOnDismissListener(d -> {
            // The attachment check skips focusing an anchor that has left the screen while the pad
            // was open.
            if (!chosen && anchor != null && anchor.isAttachedToWindow()) anchor.requestFocusFromTouch();
            onClosed.run();
        });
        dialog.show();
    }

    void dismiss() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /**
     * Delete on an empty buffer does nothing, and digits beyond maxDigits are dropped. Any key
     * clears an earlier error message.
     */
    private void press(String key) {
        if (key.equals("删除")) {
            if (digits.length() > 0) digits.setLength(digits.length() - 1);
        } else if (key.equals("确定")) {
            confirm();
            return;
        } else if (digits.length() < maxDigits()) digits.append(key);
        message.setText("");
        render();
    }

    // Enough digits for the largest valid entry: 3 for 120 episodes, 4 for a 45-minute episode.
    private int maxDigits() {
        // A duration under a minute gives limit/60000 = 0, so one digit plus two, which is three
        // digits.
        return time ? String.valueOf(limit / 60000).length() + 2 : String.valueOf(limit).length();
    }

    private void render() {
        if (!time) { value.setText(digits.length() == 0 ? "—" : digits); return; }
        // "125" reads 1:25 and "5" reads 0:05.
        int number = digits.length() == 0 ? 0 : Integer.parseInt(digits.toString());
        // Seconds are shown as typed, so "75" reads 0:75; confirm is what refuses them.
        value.setText(number / 100 + ":" + String.format(Locale.ROOT, "%02d", number % 100));
    }

    private void confirm() {
        if (digits.length() == 0) { message.setText(time ? "请输入时间" : "请输入集数"); return; }
        // maxDigits bounds the length, so the parse stays within int range.
        int number = Integer.parseInt(digits.toString());
        int result;
        if (time) {
            int seconds = number % 100;
            // For example, 125 gives (1*60+25)*1000 = 85000 ms. The result is only used after the
            // seconds check passes.
            result = (number / 100 * 60 + seconds) * 1000;
            if (seconds >= 60) { message.setText("秒数需小于 60"); return; }
            // A time equal to the duration is accepted.
            if (result > limit) { message.setText("超出本集时长 " + MainActivity.time(limit)); return; }
        } else {
            result = number;
            // An entry of 0 is refused here together with numbers above the count.
            if (result < 1 || result > limit) { message.setText("没有第 " + result + " 集，共 " + limit + " 集"); return; }
        }
        // Set before dismiss so the dismiss listener leaves focus to the choice callback.
        chosen = true;
        dismiss();
        choice.run(result);
    }
}
