/*
 * Turns raw danmaku comments into a drawable schedule and maps stored settings onto fixed option
 * tables. mergeAndSort cleans each item's text with sanitizeText, drops entries with bad offsets
 * or empty text, orders the rest by offset then id, and folds near-repeats into a counter.
 * assignLanes then gives each surviving item a lane or drops it, keeping the input order.
 * visibleRange binary-searches that lane-assigned list for the slice to draw at a playback time,
 * so it relies on the list staying ascending by offsetMs. The size and density helpers turn
 * arbitrary values into allowed ones and their labels.
 */
package cn.lordavio.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Danmaku rules: text cleanup, merging of repeats, lane assignment and visible-range lookup.
 */
final class DanmakuRules {
    /**
     * Two items with the same cleaned text merge when their offsets differ by at most this many
     * milliseconds.
     */
    static final int MERGE_WINDOW_MS = 15000;
    static final int MAX_ITEMS = 500;
    /**
     * The view uses this both as the scroll time across the screen and as how long a lane stays
     * occupied.
     */
    static final int DEFAULT_LIFETIME_MS = 8500;

    // Allowed danmaku text sizes in sp; anything else falls back to the middle size.
    static final int[] SIZE_KEYS = {17, 20, 24};
    /**
     * Indexed in parallel with SIZE_KEYS, so both arrays must keep the same length and order; the
     * same pairing holds for DENSITY_LINES and DENSITY_LABELS.
     */
    static final String[] SIZE_LABELS = {"小", "中", "大"};
    static final int[] DENSITY_LINES = {3, 5};
    static final String[] DENSITY_LABELS = {"精简（3 行）", "标准（5 行）"};

    private DanmakuRules() {
    }

    /**
     * For example, 18 becomes 20 and 24 stays 24.
     */
    static int normalizeSizeSp(int size) {
        for (int key : SIZE_KEYS) {
            if (key == size) return size;
        }
        return SIZE_KEYS[1];
    }

    static int sizeIndex(int size) {
        // Normalization always yields a member of SIZE_KEYS, so the loop finds a match and the
        // trailing return is never reached.
        int normalized = normalizeSizeSp(size);
        for (int i = 0; i < SIZE_KEYS.length; i++) {
            if (SIZE_KEYS[i] == normalized) return i;
        }
        return 1;
    }

    static String sizeLabel(int size) {
        return SIZE_LABELS[sizeIndex(size)];
    }

    /**
     * Prefers lines, then fallback, then DENSITY_LINES[0]; for example (4, 5) gives 5 and (4, 6)
     * gives 3.
     */
    static int normalizeMaxLines(int lines, int fallback) {
        for (int value : DENSITY_LINES) {
            if (value == lines) return lines;
        }
        for (int value : DENSITY_LINES) {
            if (value == fallback) return fallback;
        }
        return DENSITY_LINES[0];
    }

    static int densityIndex(int lines) {
        // Any value other than DENSITY_LINES[0] maps to index 1, so an unnormalized 8 would get
        // the second label.
        return lines == DENSITY_LINES[0] ? 0 : 1;
    }

    static String densityLabel(int lines) {
        return DENSITY_LABELS[densityIndex(lines)];
    }

    /** Drops control characters, collapses whitespace to single spaces and caps the text at 80 characters. */
    static String sanitizeText(String raw) {
        // Null becomes an empty string, which mergeAndSort treats as an item to drop.
        if (raw == null) return "";
        StringBuilder out = new StringBuilder(Math.min(raw.length(), 80));
        // Starting true keeps leading whitespace out, and staying true after a space collapses
        // runs into one.
        boolean pendingSpace = true;
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            // C0 controls and DEL are dropped; only newline, carriage return and tab act as
            // separators and become a single space.
            if (ch < 0x20 || ch == 0x7f) {
                if (ch == '\n' || ch == '\r' || ch == '\t') {
                    if (!pendingSpace) {
                        out.append(' ');
                        pendingSpace = true;
                    }
                }
                continue;
            }
            // Remaining characters that Character.isWhitespace accepts collapse the same way.
            if (Character.isWhitespace(ch)) {
                if (!pendingSpace) {
                    out.append(' ');
                    pendingSpace = true;
                }
                continue;
            }
            out.append(ch);
            pendingSpace = false;
            // The length is checked only after a visible character is added. The final trim drops
            // a trailing space.
            // A high surrogate at the cap is dropped rather than left without its pair.
            if (out.length() >= 80) {
                if (Character.isHighSurrogate(ch)) out.setLength(out.length() - 1);
                break;
            }
        }
        return out.toString().trim();
    }

    /**
     * Null or empty input, or a non-positive maxItems, returns the shared immutable empty list;
     * otherwise a new list is built.
     */
    static List<Item> mergeAndSort(List<Item> input, int maxItems) {
        if (input == null || input.isEmpty() || maxItems <= 0) return Collections.emptyList();
        ArrayList<Item> clean = new ArrayList<>(input.size());
        for (int i = 0; i < input.size(); i++) {
            Item item = input.get(i);
            if (item == null) continue;
            // Offsets must lie in [0, 86,400,000) ms, one day; others are discarded before any
            // text work.
            if (item.offsetMs < 0 || item.offsetMs >= 24 * 60 * 60 * 1000) continue;
            String text = sanitizeText(item.text);
            if (text.isEmpty()) continue;
            // A fresh Item is built, so later repeatCount increments never touch the caller's
            // objects and every count restarts at 1.
            clean.add(new Item(item.id, text, item.offsetMs));
        }
        if (clean.isEmpty()) return Collections.emptyList();
        // Ties on offset fall back to id, giving equal-time items a fixed order whatever the input
        // order.
        Collections.sort(clean, new Comparator<Item>() {
            @Override public int compare(Item a, Item b) {
                int cmp = Integer.compare(a.offsetMs, b.offsetMs);
                return cmp != 0 ? cmp : a.id.compareTo(b.id);
            }
        });

        ArrayList<Item> out = new ArrayList<>(Math.min(maxItems, clean.size()));
        // Maps each text to the last emitted item for it, and repeats don't replace it; for
        // example, copies at 0, 10000 and 20000 ms merge the second into the first, but 20000 - 0
        // exceeds 15000 so the third is emitted.
        Map<String, Item> lastShown = new HashMap<>();
        for (int i = 0; i < clean.size(); i++) {
            Item item = clean.get(i);
            Item prior = lastShown.get(item.text);
            if (prior != null && item.offsetMs - prior.offsetMs <= MERGE_WINDOW_MS) {
                prior.repeatCount++;
                continue;
            }
            // The cap is checked after the merge test, so repeats arriving after the list is full
            // still raise counts until the first item needing a new slot ends the scan.
            if (out.size() >= maxItems) return out;
            out.add(item);
            lastShown.put(item.text, item);
        }
        return out;
    }

    /** Puts each item into the first free lane; items that find no free lane are dropped. */
    static List<Item> assignLanes(List<Item> sorted, int maxLines, int lifetimeMs) {
        // Input must be ascending by offsetMs, because each lane's free time only moves forward.
        if (sorted == null || sorted.isEmpty() || maxLines <= 0) return Collections.emptyList();
        maxLines = Math.min(Math.max(1, maxLines), 8);
        lifetimeMs = Math.max(1000, lifetimeMs);
        // nextFree[k] is the earliest offset at which lane k can take a new item; all zeros means
        // every lane starts free.
        int[] nextFree = new int[maxLines];
        ArrayList<Item> laneItems = new ArrayList<>(sorted.size());
        for (int i = 0; i < sorted.size(); i++) {
            Item item = sorted.get(i);
            int lane = -1;
            for (int candidate = 0; candidate < maxLines; candidate++) {
                // The lowest free lane wins; for example, with 2 lanes and lifetime 8500, items at
                // 0, 1000 and 2000 take lanes 0 and 1, the third is dropped, and one at 8500
                // reuses lane 0.
                if (nextFree[candidate] <= item.offsetMs) {
                    lane = candidate;
                    nextFree[candidate] = item.offsetMs + lifetimeMs;
                    break;
                }
            }
            if (lane >= 0) {
                // Copies carry the merged repeatCount and the chosen lane, while input items keep
                // lane -1.
                laneItems.add(new Item(item.id, item.text, item.offsetMs,
                        item.repeatCount, lane));
            }
        }
        return laneItems;
    }

    /** Returns [start,end) for items that can still touch the viewport at currentMs. */
    static int[] visibleRange(List<Item> items, int currentMs, int lifetimeMs) {
        if (items == null || items.isEmpty()) return new int[] {0, 0};
        // start is the first item still on screen (offset + lifetime > currentMs) and end the
        // first not yet started (offset > currentMs); for example, with lifetime 8500, offsets [0,
        // 5000, 12000] and time 10000, the range is [1, 2).
        int start = firstAfter(items, currentMs, Math.max(1000, lifetimeMs));
        int end = firstAfter(items, currentMs, 0);
        if (end < start) end = start;
        return new int[] {start, end};
    }

    /**
     * Binary search for the first index whose offsetMs + extraMs exceeds currentMs in an ascending
     * list, returning size() if there is none; the long sum keeps large offsets from wrapping.
     */
    private static int firstAfter(List<Item> items, int currentMs, int extraMs) {
        int lo = 0, hi = items.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if ((long) items.get(mid).offsetMs + extraMs <= currentMs) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    /**
     * id, text and offset are fixed, while repeatCount is raised in place by mergeAndSort and lane
     * is set on the copies made by assignLanes.
     */
    static final class Item {
        final String id;
        final String text;
        final int offsetMs;
        int repeatCount;
        int lane;

        Item(String id, String text, int offsetMs) {
            // Lane -1 marks an item that assignLanes has not placed.
            this(id, text, offsetMs, 1, -1);
        }

        /**
         * A null id or text becomes empty, a negative offset clamps to 0, and repeatCount is at
         * least 1.
         */
        Item(String id, String text, int offsetMs, int repeatCount, int lane) {
            this.id = id != null ? id : "";
            this.text = text != null ? text : "";
            this.offsetMs = Math.max(0, offsetMs);
            this.repeatCount = Math.max(1, repeatCount);
            this.lane = lane;
        }

        String displayText() {
            // For example, text "hi" with repeatCount 3 renders as "hi ×3".
            return repeatCount > 1 ? text + " ×" + repeatCount : text;
        }
    }
}
