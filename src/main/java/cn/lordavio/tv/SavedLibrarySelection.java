/*
 * Shows a paged checklist of saved shows, taken from a snapshot of the bucket named by key, lets
 * the user tick entries, and deletes the ticked ones from preferences after a confirmation dialog.
 * The constructor reduces the snapshot to an ordered id-to-title map. show() builds the views
 * once, then renderPage() rebuilds only the rows for the current offset. The selection set is
 * separate from the pages, so ticks survive paging, and refreshSelection() repaints every label
 * and button from it. show() must run before any other method, because they all use the views it
 * creates.
 */
package cn.lordavio.tv;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class SavedLibrarySelection {
    /**
     * Rows per page. It also sets the step used by the pager buttons.
     */
    private static final int PAGE_SIZE = 20;

    private final MainActivity activity;
    private final String key;
    /**
     * True only for the exact key "history". Every other key gets the favorites wording.
     */
    private final boolean history;
    private final Runnable finished;
    /**
     * Maps id to title in snapshot order. This order drives row order and the page ranges.
     */
    private final LinkedHashMap<String, String> titles = new LinkedHashMap<>();
    /**
     * Holds ids ticked on any page, not just the visible one, so toggleAll and removal cover all
     * of them.
     */
    private final LinkedHashSet<String> selected = new LinkedHashSet<>();
    /**
     * rows and rowIds are parallel lists: rows[i] shows rowIds[i]. Both are rebuilt on every page
     * render.
     */
    private final ArrayList<View> rows = new ArrayList<>();
    private final ArrayList<String> rowIds = new ArrayList<>();
    private MainActivity.PageUi layout;
    /**
     * The row that focus left when it jumped down to the actions. Pressing up on an action returns
     * focus here once.
     */
    private View actionOrigin;
    private TextView summary;
    private TextView pageNumber;
    private ScrollView scroll;
    private LinearLayout list;
    private LinearLayout pager;
    private Button previous;
    private Button next;
    private Button selectAll;
    private Button remove;
    private Button done;
    /**
     * Index of the first visible entry. After renderPage clamps it, it is always a multiple of
     * PAGE_SIZE.
     */
    private int offset;

    SavedLibrarySelection(
            MainActivity activity, String key, JSONArray snapshot, int offset, Runnable finished
    ) {
        this.activity = activity;
        this.key = key;
        history = key.equals("history");
        this.offset = offset;
        this.finished = finished;
        // Skips non-object items, empty ids and repeated ids, so the first occurrence wins. A
        // missing title falls back to the id.
        for (int index = 0; index < snapshot.length(); index++) {
            JSONObject item = snapshot.optJSONObject(index);
            if (item == null) continue;
            String id = item.optString("id");
            if (!id.isEmpty() && !titles.containsKey(id)) {
                titles.put(id, item.optString("title", id));
            }
        }
    }

    void show() {
        // With no entries nothing is built. This matters because renderPage reads rows.get(0).
        if (titles.isEmpty()) return;
        String title = history ? "整理历史" : "整理收藏";
        LinearLayout selectionShell = activity.shell(title);
        layout = activity.pageUi(selectionShell);
        LinearLayout body = activity.body(selectionShell);
        summary = activity.text("", 16, activity.muted());
        body.addView(summary);
        scroll = new ScrollView(activity);
        scroll.setFocusable(false);
        list = activity.column();
        scroll.addView(list);
        // A height of 0 with weight 1 makes the list take the leftover space, so the pager and
        // controls stay on screen.
        body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        pager = activity.row();
        previous = activity.button("上一页", () -> renderPage(offset - PAGE_SIZE), false);
        next = activity.button("下一页", () -> renderPage(offset + PAGE_SIZE), false);
        pageNumber = activity.text("", 16, activity.muted());
        activity.addButton(pager, previous);
        pager.addView(pageNumber);
        activity.addButton(pager, next);
        body.addView(pager);
        LinearLayout controls = activity.row();
        selectAll = activity.button("全选当前结果", this::toggleAll, false);
        remove = activity.button("", this::confirmRemoval, false);
        done = activity.button("完成", activity::restore, false);
        for (Button button : new Button[]{selectAll, remove, done}) {
            activity.addButton(controls, button);
        }
        body.addView(controls);
        // Key listeners are attached once, because these buttons survive every page render.
        wireActions();
        activity.show(selectionShell, title, null, true);
        renderPage(offset);
    }

    /**
     * Picks the control between the rows and the action buttons. If both pager buttons are
     * disabled (one page only), it falls back to selectAll.
     */
    private Button firstPageControl() {
        return previous.isEnabled() ? previous : next.isEnabled() ? next : selectAll;
    }

    private void renderPage(int requested) {
        int count = titles.size();
        // Clamps to the last page start. Example with 45 entries: the last start is (44/20)*20 =
        // 40, so a request of 60 becomes 40 and a request of -20 becomes 0.
        offset = Math.max(0, Math.min(requested, ((count - 1) / PAGE_SIZE) * PAGE_SIZE));
        actionOrigin = null;
        ArrayList<String> ids = new ArrayList<>(titles.keySet());
        rows.clear();
        rowIds.clear();
        list.removeAllViews();
        // Shows one page slice. For 45 entries at offset 40 this is ids 40 to 44, five rows.
        for (String id : ids.subList(offset, Math.min(count, offset + PAGE_SIZE))) {
            Button row = activity.button("", () -> toggle(id), false);
            row.setSingleLine();
            row.setEllipsize(TextUtils.TruncateAt.END);
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            LinearLayout.LayoutParams rowLayout =
                    new LinearLayout.LayoutParams(-1, activity.dp(50));
            rowLayout.setMargins(0, activity.dp(4), 0, activity.dp(4));
            list.addView(row, rowLayout);
            rows.add(row);
            rowIds.add(id);
        }
        // For example "41—45 / 45".
        pageNumber.setText(
                (offset + 1) + "—" + Math.min(count, offset + PAGE_SIZE) + " / " + count
        );
        pager.setVisibility(count > PAGE_SIZE ? View.VISIBLE : View.GONE);
        setEnabled(previous, offset > 0);
        setEnabled(next, offset + PAGE_SIZE < count);
        refreshSelection();
        // The callback stores the row passed in as origin and moves focus to selectAll, so
        // pressing up later can go back to it.
        activity.wireGrid(rows, 1, layout.activeRail, firstPageControl(), origin -> {
            actionOrigin = origin;
            selectAll.requestFocusFromTouch();
        });
        // rows is never empty here, because count is at least 1 and offset is clamped into range.
        View first = rows.get(0);
        layout.content = first;
        scroll.scrollTo(0, 0);
        // Posting waits until the new rows are laid out. The isShown check skips the focus request
        // if the page was replaced in the meantime.
        first.post(() -> {
            if (first.isShown()) first.requestFocusFromTouch();
        });
    }

    private void wireActions() {
        // From a pager button, up goes to the last row and down goes to selectAll. Other keys are
        // not consumed.
        for (Button pageButton : new Button[]{previous, next}) {
            pageButton.setOnKeyListener((source, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    return rows.get(rows.size() - 1).requestFocusFromTouch();
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    return selectAll.requestFocusFromTouch();
                }
                return false;
            });
        }
        // Up from an action first returns to the stored origin row, which is then cleared.
        // Otherwise it goes to the pager, or to the last row when only selectAll would be left.
        for (Button action : new Button[]{selectAll, remove, done}) {
            action.setOnKeyListener((source, keyCode, event) -> {
                if (
                        event.getAction() != KeyEvent.ACTION_DOWN
                                || keyCode != KeyEvent.KEYCODE_DPAD_UP
                ) {
                    return false;
                }
                if (actionOrigin != null && actionOrigin.isShown()) {
                    View origin = actionOrigin;
                    actionOrigin = null;
                    return origin.requestFocusFromTouch();
                }
                View target = firstPageControl();
                if (target == selectAll) {
                    target = rows.get(rows.size() - 1);
                }
                return target.requestFocusFromTouch();
            });
        }
    }

    private void setEnabled(Button button, boolean enabled) {
        button.setEnabled(enabled);
        // Disabled buttons are also dimmed to 45% opacity.
        button.setAlpha(enabled ? 1f : .45f);
    }

    private void toggle(String id) {
        // add returns false when the id is already present, so a second call removes it.
        if (!selected.add(id)) selected.remove(id);
        refreshSelection();
    }

    private void toggleAll() {
        // Works on every entry, not just the current page. When everything is already ticked, it
        // clears the selection instead.
        if (selected.size() == titles.size()) {
            selected.clear();
        } else {
            selected.addAll(titles.keySet());
        }
        refreshSelection();
    }

    private void refreshSelection() {
        summary.setText("已选 " + selected.size() + " 部 · 当前结果 " + titles.size() + " 部");
        selectAll.setText(selected.size() == titles.size() ? "取消全选" : "全选当前结果");
        remove.setText(history ? "移除所选历史" : "取消所选收藏");
        setEnabled(remove, !selected.isEmpty());
        for (int index = 0; index < rows.size(); index++) {
            String id = rowIds.get(index);
            String name = titles.get(id);
            // The cast holds because renderPage only adds Buttons.
            Button row = (Button) rows.get(index);
            boolean checked = selected.contains(id);
            row.setText((checked ? "☑  " : "☐  ") + name);
            row.setContentDescription(name + (checked ? "，已选" : "，未选"));
            activity.selectedStyle(row, checked);
        }
    }

    private void confirmRemoval() {
        if (selected.isEmpty()) return;
        // Copied so that ticks changed while the dialog is open do not alter what is removed or
        // the count in the title.
        LinkedHashSet<String> chosen = new LinkedHashSet<>(selected);
        int count = chosen.size();
        String title = history
                ? "移除 " + count + " 部剧的观看历史？"
                : "取消收藏 " + count + " 部剧？";
        String message = history
                ? "将清除所选剧的本机观看进度和已看完状态。"
                : "将从本机收藏移除所选剧。";
        AlertDialog prompt = activity.dialog(false)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("取消", null)
                .setPositiveButton(
                        history ? "确认移除" : "确认取消收藏",
                        (dialog, which) -> removeEntries(chosen)
                ).create();
        // Focus starts on the cancel button, not the confirming one.
        prompt.setOnShowListener(shown -> prompt.getButton(AlertDialog.BUTTON_NEGATIVE)
                .requestFocusFromTouch());
        // Focus returns to the remove button only if that button is still on screen and enabled
        // after the dialog closes.
        prompt.setOnDismissListener(closed -> {
            if (remove.isShown() && remove.isEnabled()) remove.requestFocusFromTouch();
        });
        prompt.show();
    }

    private void removeEntries(Set<String> chosen) {
        // The raw stored string is kept so the old value can be written back if the commit fails.
        String snapshot = activity.prefs.getString(key, "{}");
        JSONObject data = activity.bucket(key);
        int changed = 0;
        for (String id : chosen) {
            // Counts only ids that actually existed, because remove returns null for absent keys.
            if (data.remove(id) != null) changed++;
        }
        // commit() reports failure synchronously. On failure the old string is restored, a toast
        // is shown, and finished is not run. If nothing changed there is no write and finished
        // still runs.
        if (changed > 0
                && !activity.prefs.edit().putString(key, data.toString()).commit()) {
            activity.prefs.edit().putString(key, snapshot).apply();
            Toast.makeText(activity, "保存失败，请重试", Toast.LENGTH_SHORT).show();
            return;
        }
        finished.run();
        if (changed > 0) {
            Toast.makeText(activity,
                    (history ? "已移除 " : "已取消收藏 ") + changed + " 部剧",
                    Toast.LENGTH_SHORT).show();
        }
    }
}
