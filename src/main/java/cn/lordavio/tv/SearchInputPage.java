/*
 * Builds the search entry page: a text field with search and clear buttons above a scrolling
 * two-column list of suggestion buttons. Each keystroke updates the buttons right away and
 * schedules a debounced refresh. That refresh rebuilds suggestions from local title matches and
 * past searches, and with an empty query it adds fixed genre labels. Every submit path goes
 * through submit(), which only forwards while this page is the activity's current screen. The page
 * registers itself on activity.screen, so a restore reloads the stored buckets and retargets the
 * saved focus.
 */
package cn.lordavio.tv;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class SearchInputPage {
    /**
     * Upper limit on suggestions produced by terms(), counting local matches and past searches
     * together.
     */
    private static final int MAX_CHOICES = 6;
    /**
     * Buttons per suggestion row.
     */
    private static final int COLUMNS = 2;

    private final MainActivity activity;
    private final boolean ai;
    /**
     * A single Runnable instance, so removeCallbacks can cancel a refresh that is still pending.
     */
    private final Runnable refreshDraft = () -> refresh(false);
    private final ArrayList<Button> choices = new ArrayList<>();
    private LinearLayout page;
    private EditText input;
    private Button submit;
    private Button clear;
    private LinearLayout lists;
    /**
     * Bucket snapshots cached between refreshes. They are reloaded only on restore or on the first
     * refresh.
     */
    private JSONObject history;
    private JSONObject favorites;
    /**
     * showingRecent and displayed record what was last rendered, so refresh can skip rebuilding
     * when nothing changed.
     */
    private boolean showingRecent;
    private List<String> displayed;

    SearchInputPage(MainActivity activity) {
        this.activity = activity;
        ai = activity.catalogMode.equals("ai");
    }

    void show(String initialText) {
        page = activity.shell(ai ? "搜索AI剧" : "搜索短剧或演员");
        MainActivity.PageUi ui = activity.pageUi(page);
        ui.search.setVisibility(View.GONE);
        LinearLayout entry = activity.row();
        input = new EditText(activity);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setHint(ai ? "输入 AI 剧名或题材" : "输入片名或演员");
        input.setTextSize(21);
        input.setTextColor(activity.ink());
        input.setHintTextColor(activity.muted());
        input.setPadding(activity.dp(16), 0, activity.dp(16), 0);
        input.setBackground(activity.bg(0xFFF6F7F8, MainActivity.PINK));
        // The second bg colour argument is swapped to 0 when the field is unfocused.
        input.setOnFocusChangeListener((view, focused) -> view.setBackground(
                activity.bg(0xFFF6F7F8, focused ? MainActivity.PINK : 0)
        ));
        entry.addView(input, new LinearLayout.LayoutParams(0, activity.dp(52), 1));
        submit = activity.button("搜索", () -> submit(input.getText().toString()), false);
        clear = activity.button("清除", () -> {
            input.setText("");
            input.requestFocusFromTouch();
        }, false);
        activity.addButton(entry, submit);
        activity.addButton(entry, clear);
        ui.body.addView(entry);

        ScrollView scroll = new ScrollView(activity);
        scroll.setFocusable(false);
        lists = activity.column();
        scroll.addView(lists);
        ui.body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        ui.content = input;
        // A hardware Enter is consumed on both down and up but submits only on up, so one press
        // runs one search. IME actions arrive without an event, and only search or done submit.
        input.setOnEditorActionListener((view, actionId, keyEvent) -> {
            if (keyEvent != null) {
                if (keyEvent.getKeyCode() != KeyEvent.KEYCODE_ENTER
                        && keyEvent.getKeyCode() != KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    return false;
                }
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) submit(input.getText().toString());
                return true;
            }
            if (actionId != EditorInfo.IME_ACTION_SEARCH
                    && actionId != EditorInfo.IME_ACTION_DONE) {
                return false;
            }
            submit(input.getText().toString());
            return true;
        });
        for (View editor : new View[]{input, submit, clear}) {
            editor.setOnKeyListener(this::inputKey);
        }
        // The buttons update immediately. The suggestion refresh runs 120 ms after the last
        // keystroke, because each change cancels the pending one.
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                updateActions();
                activity.ui.removeCallbacks(refreshDraft);
                activity.ui.postDelayed(refreshDraft, 120);
            }
            @Override public void afterTextChanged(Editable text) {}
        });

        // Runs before show so that button enablement already matches the initial text.
        setDraft(initialText);
        activity.show(page, "搜索", input, true);
        activity.screen.searchForm = this;
        // A restore forces refresh(true), which reloads the buckets and writes the target into
        // screen.focus.
        activity.screen.onRestore = () -> refresh(true);
        refresh(true);
    }

    View setDraft(String text) {
        input.setText(text);
        input.setSelection(input.length());
        updateActions();
        return input;
    }

    private void updateActions() {
        // Search needs text that normalize leaves non-empty, while Clear needs only one character
        // of any kind.
        boolean hasQuery = !SavedLibraryPage.normalize(input.getText().toString()).isEmpty();
        submit.setEnabled(hasQuery);
        submit.setAlpha(hasQuery ? 1f : .45f);
        boolean hasDraft = input.length() != 0;
        clear.setEnabled(hasDraft);
        clear.setAlpha(hasDraft ? 1f : .45f);
    }

    private void submit(String text) {
        // Callbacks that fire after the user has left this page do nothing.
        if (!isCurrent()) return;
        activity.searchFor(text);
    }

    private boolean isCurrent() {
        return activity.screen != null && activity.screen.view == page;
    }

    private boolean inputKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN || !event.hasNoModifiers()) return false;
        // Cancels the pending debounce and refreshes now, so the choices match the typed text
        // before focus moves to the first one. With no choices the key is left unhandled.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            activity.ui.removeCallbacks(refreshDraft);
            refresh(false);
            if (choices.isEmpty()) return false;
            activity.hideKeyboard();
            choices.get(0).requestFocusFromTouch();
            return true;
        }
        // Right moves from the field to Search only when the caret sits at the end with no
        // selection and Search is enabled. Otherwise it keeps moving the caret.
        if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT || view != input
                || !submit.isEnabled()
                || input.getSelectionStart() != input.length()
                || input.getSelectionEnd() != input.length()) {
            return false;
        }
        submit.requestFocusFromTouch();
        return true;
    }

    private void refresh(boolean restoring) {
        if (!isCurrent()) return;
        if (restoring || history == null) {
            history = activity.bucket("history");
            favorites = activity.bucket("favorites");
        }
        String raw = input.getText().toString();
        String keyword = SavedLibraryPage.normalize(raw);
        boolean empty = keyword.isEmpty();
        List<String> terms = terms(raw, keyword);
        // Retyping the same text, for example deleting and re-adding a letter, causes no rebuild
        // and no change of focus.
        if (empty == showingRecent && terms.equals(displayed)) return;
        // On restore the saved focus comes from the screen state, because no view has live focus
        // yet.
        View focusedBeforeRefresh = restoring ? activity.screen.focus : activity.getCurrentFocus();
        showingRecent = empty;
        displayed = terms;
        lists.removeAllViews();
        choices.clear();
        if (!terms.isEmpty()) {
            addChoices(empty ? "最近搜索" : "搜索联想", terms);
        }
        if (empty) {
            ArrayList<String> common = new ArrayList<>();
            String[] labels = ai
                    ? new String[]{"脑洞", "玄幻", "剧情", "科幻"}
                    : new String[]{"重生", "万妖", "甜宠", "古装", "逆袭"};
            for (String label : labels) common.add(label);
            addChoices("常用题材", common);
        }
        // Only choice buttons here are given String tags. If focus was on some other view, it is
        // left alone.
        if (!(focusedBeforeRefresh != null && focusedBeforeRefresh.getTag() instanceof String)) return;
        // A matching tag in the new list gets focus. If none matches, focus falls back to the
        // input field.
        View target = input;
        for (Button choice : choices) {
            if (focusedBeforeRefresh.getTag().equals(choice.getTag())) {
                target = choice;
                break;
            }
        }
        // During restore the target is stored for the activity to apply, instead of requesting
        // focus now.
        if (restoring) activity.screen.focus = target;
        else target.requestFocusFromTouch();
    }

    /**
     * Builds the list from local title matches first, then past searches containing all query
     * tokens. Entries are de-duplicated by normalized form, and the list stops at MAX_CHOICES.
     */
    private List<String> terms(String raw, String keyword) {
        ArrayList<String> result = new ArrayList<>();
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        if (!keyword.isEmpty()) {
            JSONArray matches = SearchResultsPage.localMatches(history, favorites, raw);
            for (int index = 0; index < matches.length() && result.size() < MAX_CHOICES; index++) {
                addTerm(result, keys, matches.optJSONObject(index).optString("title"));
            }
        }
        String[] tokens = keyword.isEmpty() ? new String[0] : keyword.split("\\s+");
        JSONArray searches = activity.searchHistory();
        for (int index = 0; index < searches.length() && result.size() < MAX_CHOICES; index++) {
            String value = searches.optString(index);
            if (SavedLibraryPage.containsWords(value, "", "", tokens)) addTerm(result, keys, value);
        }
        return result;
    }

    private void addTerm(ArrayList<String> result, LinkedHashSet<String> keys, String value) {
        String key = SavedLibraryPage.normalize(value);
        // Drops values whose normalized key is empty or already seen, keeping the first spelling.
        if (key.isEmpty() || !keys.add(key)) return;
        result.add(value);
    }

    private void addChoices(String title, List<String> values) {
        // Only the top row of the first section sends up back to the input field.
        boolean first = choices.isEmpty();
        lists.addView(activity.text(title, 17, activity.ink()));
        LinearLayout row = null;
        for (int index = 0; index < values.size(); index++) {
            // Starts a new row every COLUMNS items, so five values make three rows, the last with
            // one button.
            if (index % COLUMNS == 0) {
                row = activity.row();
                lists.addView(row);
            }
            final String label = values.get(index);
            Button choice = activity.button(label, () -> submit(label), false);
            // Prefixing the section title keeps the same label in two sections distinct when focus
            // is matched after a refresh.
            choice.setTag(title + "|" + label);
            choice.setTextSize(16);
            choice.setMaxLines(2);
            choice.setEllipsize(TextUtils.TruncateAt.END);
            if (first && index < COLUMNS) {
                choice.setOnKeyListener((view, keyCode, event) -> {
                    if (event.getAction() != KeyEvent.ACTION_DOWN
                            || keyCode != KeyEvent.KEYCODE_DPAD_UP) {
                        return false;
                    }
                    input.requestFocusFromTouch();
                    return true;
                });
            }
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, activity.dp(48), 1);
            layout.setMargins(0, activity.dp(4), activity.dp(8), activity.dp(4));
            row.addView(choice, layout);
            choices.add(choice);
        }
        // An odd count is padded with an empty weighted view, so the last button keeps half width.
        // Callers always pass a non-empty list, so row is never null here.
        if (values.size() % COLUMNS != 0) {
            row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        }
    }
}
