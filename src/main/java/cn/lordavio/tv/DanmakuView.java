/*
 * Android overlay that paints the lane-assigned danmaku as right-to-left scrolling text, placed by
 * a playback time extrapolated from the last syncClock call. setItems stores merged items and
 * recomputes lanes with DanmakuRules.assignLanes. configure changes the text size or lane count,
 * and setEnabledVisible toggles drawing and visibility. While enabled, playing and holding items,
 * frameTick reposts itself each animation frame to invalidate, and onDraw asks
 * DanmakuRules.visibleRange for the slice to paint.
 */
package cn.lordavio.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.util.Collections;
import java.util.List;

/**
 * Danmaku overlay. It never takes focus, and scrolling is anchored to the player clock rather
 * than frame cadence.
 */
final class DanmakuView extends View {
    private static final int LIFETIME_MS = DanmakuRules.DEFAULT_LIFETIME_MS;
    /**
     * Out of 255, applied to both the fill and the outline paint.
     */
    private static final int TEXT_ALPHA = 216;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Each item is drawn twice at one position: the black stroke first as an outline, then the
     * white fill on top.
     */
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * mergedItems keeps the lane-free input so lanes can be rebuilt when maxLines changes;
     * scheduledItems is the lane-assigned copy that onDraw and the frame loop read.
     */
    private List<DanmakuRules.Item> mergedItems = Collections.emptyList();
    private List<DanmakuRules.Item> scheduledItems = Collections.emptyList();
    private int textSp = 20;
    private int maxLines = 5;
    private boolean enabledVisible;
    private float rate = 1f;
    /**
     * Pairs a player position with the elapsedRealtime at which it was reported, so currentTimeMs
     * can extrapolate while playing.
     */
    private int anchorPosMs;
    private long anchorWallMs;
    private boolean playing;
    /**
     * True while frameTick is posted, which blocks duplicate posts and lets stopAnimation skip
     * removeCallbacks.
     */
    private boolean animScheduled;
    private int lastDrawn;

    private final Runnable frameTick = new Runnable() {
        @Override public void run() {
            // Cleared first so the scheduleNextFrameIfActive call below is allowed to post the
            // next frame.
            animScheduled = false;
            if (!enabledVisible || !playing || scheduledItems.isEmpty()
                    || getVisibility() != View.VISIBLE) {
                return;
            }
            invalidate();
            scheduleNextFrameIfActive();
        }
    };

    DanmakuView(Context context) {
        super(context);
        setFocusable(false);
        setClickable(false);
        // Starts GONE until setEnabledVisible(true).
        setVisibility(GONE);
        fillPaint.setColor(0xffffffff);
        fillPaint.setAlpha(TEXT_ALPHA);
        fillPaint.setTypeface(Typeface.DEFAULT_BOLD);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setColor(0xff000000);
        strokePaint.setAlpha(TEXT_ALPHA);
        strokePaint.setTypeface(Typeface.DEFAULT_BOLD);
        applyPaintMetrics();
    }

    private float dpF(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    private float spF(float sp) {
        return sp * getResources().getDisplayMetrics().scaledDensity;
    }

    private void applyPaintMetrics() {
        float px = spF(textSp);
        fillPaint.setTextSize(px);
        strokePaint.setTextSize(px);
        // The outline is 14% of the text size but at least 2 px; for example, 20 sp at
        // scaledDensity 2 gives 40 px text and a 5.6 px stroke.
        strokePaint.setStrokeWidth(Math.max(2f, px * 0.14f));
    }

    void configure(int textSizeSp, int maxLines) {
        int nextSize = DanmakuRules.normalizeSizeSp(textSizeSp);
        // An unsupported lane count falls back to 5 lines.
        int nextLines = DanmakuRules.normalizeMaxLines(maxLines, 5);
        boolean paintChanged = nextSize != this.textSp;
        boolean layoutChanged = nextLines != this.maxLines;
        this.textSp = nextSize;
        this.maxLines = nextLines;
        if (paintChanged) applyPaintMetrics();
        // Lanes are rebuilt when the count changes, or when the schedule is empty although merged
        // items exist.
        if (layoutChanged || (scheduledItems.isEmpty() && !mergedItems.isEmpty())) {
            scheduledItems = DanmakuRules.assignLanes(mergedItems, this.maxLines, LIFETIME_MS);
        }
        if (enabledVisible) {
            invalidate();
            scheduleNextFrameIfActive();
        }
    }

    void setItems(List<DanmakuRules.Item> merged) {
        mergedItems = merged != null ? merged : Collections.<DanmakuRules.Item>emptyList();
        scheduledItems = DanmakuRules.assignLanes(mergedItems, maxLines, LIFETIME_MS);
        if (enabledVisible) {
            invalidate();
            scheduleNextFrameIfActive();
        }
    }

    void setEnabledVisible(boolean enabled) {
        if (enabledVisible == enabled) return;
        enabledVisible = enabled;
        if (!enabledVisible) {
            stopAnimation();
            lastDrawn = 0;
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            invalidate();
            scheduleNextFrameIfActive();
        }
    }

    /** Keep |posMs| and |speed| as an anchor so scrolling follows the player's clock. */
    void syncClock(int posMs, boolean isPlaying, float speed) {
        anchorPosMs = Math.max(0, posMs);
        anchorWallMs = SystemClock.elapsedRealtime();
        playing = isPlaying;
        // Speeds at or below 0.1 are treated as 1.
        rate = speed > 0.1f ? speed : 1f;
        if (!playing) {
            stopAnimation();
            if (enabledVisible) invalidate();
        } else if (enabledVisible) {
            invalidate();
            scheduleNextFrameIfActive();
        }
    }

    void clear() {
        stopAnimation();
        mergedItems = Collections.emptyList();
        scheduledItems = Collections.emptyList();
        lastDrawn = 0;
        if (enabledVisible) invalidate();
    }

    int itemCount() { return mergedItems.size(); }
    int lastDrawnCount() { return lastDrawn; }

    private int currentTimeMs() {
        // When paused, or before any anchor is set, time stays frozen at the anchored position.
        if (!playing || anchorWallMs <= 0) return anchorPosMs;
        long elapsed = Math.max(0L, SystemClock.elapsedRealtime() - anchorWallMs);
        // For example, anchor 10000 ms with 400 ms elapsed at rate 1.5 gives 10600.
        return anchorPosMs + Math.round(elapsed * rate);
    }

    private void stopAnimation() {
        if (!animScheduled) return;
        removeCallbacks(frameTick);
        animScheduled = false;
    }

    private void scheduleNextFrameIfActive() {
        if (!enabledVisible || !playing || scheduledItems.isEmpty() || animScheduled) return;
        int now = currentTimeMs();
        DanmakuRules.Item tail = scheduledItems.get(scheduledItems.size() - 1);
        // Once the clock passes the last item's exit, nothing is left to scroll and no frame is
        // posted; a later syncClock, setItems or configure starts the loop again.
        if (now > tail.offsetMs + LIFETIME_MS) return;
        animScheduled = true;
        postOnAnimation(frameTick);
    }

    @Override protected void onDetachedFromWindow() {
        // Removes any pending frame so the loop does not keep running after the view leaves its
        // window.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!enabledVisible || scheduledItems.isEmpty()) { lastDrawn = 0; return; }
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) { lastDrawn = 0; return; }

        int nowMs = currentTimeMs();
        int[] range = DanmakuRules.visibleRange(scheduledItems, nowMs, LIFETIME_MS);
        int drawn = 0;
        float textPx = fillPaint.getTextSize();
        // Lanes sit 1.45 text heights apart, and the first baseline is 20 dp plus one text height
        // from the top.
        float lineHeight = textPx * 1.45f;
        float topPadding = dpF(20f) + textPx;
        // Lanes whose baseline would fall below 48% of the height are skipped, so large text can
        // show fewer lanes than maxLines.
        float maxBaseline = h * 0.48f;

        for (int i = range[0]; i < range[1]; i++) {
            DanmakuRules.Item item = scheduledItems.get(i);
            if (item.lane < 0 || item.lane >= maxLines) continue;
            float baseline = topPadding + item.lane * lineHeight;
            if (baseline > maxBaseline) continue;
            String text = item.displayText();
            float textWidth = fillPaint.measureText(text);
            // progress goes from 0 at the item's offset to 1 after LIFETIME_MS, moving x from the
            // right edge to minus the text width; for example, width 1000, text 200 and progress
            // 0.5 give x = 400.
            float progress = (nowMs - item.offsetMs) / (float) LIFETIME_MS;
            float x = w - progress * (w + textWidth);
            canvas.drawText(text, x, baseline, strokePaint);
            canvas.drawText(text, x, baseline, fillPaint);
            drawn++;
        }
        lastDrawn = drawn;
    }
}
