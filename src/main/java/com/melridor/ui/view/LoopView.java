/*
 * Keeps the scroll state as a pixel offset added to initPosition. Each item is one pitch tall
 * (text size times lineSpacing), so offset divided by pitch is the number of items moved. Dragging
 * changes offset directly in onTouchEvent. A fling and a release each replace any running timer
 * with a new one that carries the motion on. onSnapFinished redraws and posts the notifier, which
 * reads the result through getSelectedPosition. In loop mode indices wrap around the list;
 * otherwise a drag is clamped so the first and last items can reach the centre line but not pass
 * it.
 */
package com.melridor.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Wheel picker: a vertical list of texts that scrolls, flings and snaps to the nearest item, the
 * centre one being selected. The fling and snap run as timer tasks (FlingTask, SnapTask) that post
 * to LoopHandler; SelectedItemNotifier reports the selection.
 */
public class LoopView extends View {

    /** Rows drawn: the selected one in the middle and three above and below. */
    private static final int VISIBLE_ITEMS = 7;

    /**
     * At most one timer is kept. fling and startSnapTask cancel the old one before creating a new
     * one, and each task is also handed its timer.
     */
    Timer mTimer;
    final Handler handler;
    /**
     * Pixels scrolled away from initPosition. A finger moving up makes it grow and brings later
     * items to the centre. It is an int, so drag deltas are truncated.
     */
    int offset;
    boolean isLoop = true;
    /**
     * The index shown at the centre while offset is 0.
     */
    int initPosition;
    float itemHeight;
    /**
     * Multiplier from text size to row pitch. For example, 16 sp text at scaled density 2 is 32
     * px, so each row is 64 px and the preferred height is 448 px.
     */
    float lineSpacing = 2.0F;
    List<String> items = new ArrayList<>();
    OnItemSelectedListener itemSelectedListener;

    private final GestureDetector gestureDetector;
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lineWidth;
    /**
     * Raw Y of the previous touch event, so each ACTION_MOVE adds only the movement since the last
     * one.
     */
    private float lastY;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new LoopHandler(this);
        gestureDetector = new GestureDetector(context, new FlingGestureListener(this));
        gestureDetector.setIsLongpressEnabled(false);
        outerPaint.setColor(0xFFAFAFAF);
        centerPaint.setColor(0xFF313131);
        linePaint.setColor(0xFFC5C5C5);
        setTextSize(16 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setList(List<String> list) {
        items = list;
        // A new list starts at its first item unless setCurrentItem picked one.
        if (initPosition >= list.size())
            initPosition = 0;
        // Resetting offset keeps a half-scrolled state of the old list from carrying over, so the
        // new list sits exactly on initPosition.
        offset = 0;
        invalidate();
    }

    public void setNotLoop() {
        isLoop = false;
    }

    public void setCyclic(boolean cyclic) {
        isLoop = cyclic;
    }

    /**
     * The position is not range-checked here. onDraw and getSelectedPosition later wrap it in loop
     * mode; otherwise onDraw skips rows outside the list and getSelectedPosition clamps. No
     * listener is notified.
     */
    public void setCurrentItem(int position) {
        initPosition = position;
        offset = 0;
        invalidate();
    }

    /** Colours of the outer texts, the selected text and the divider lines. */
    public void setColor(int outerColor, int centerColor, int dividerColor) {
        outerPaint.setColor(outerColor);
        centerPaint.setColor(centerColor);
        linePaint.setColor(dividerColor);
        invalidate();
    }

    public void setTextSize(float size) {
        outerPaint.setTextSize(size);
        centerPaint.setTextSize(size);
        // Row height follows the text size, so pitch and preferred height change with it.
        // requestLayout lets onMeasure apply the new height.
        itemHeight = size;
        requestLayout();
        invalidate();
    }

    /** Width of the divider lines around the selected row, centred; 0 spans the whole view. */
    public void setLinWidth(float width) {
        lineWidth = width;
        invalidate();
    }

    public void setListener(OnItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    private float pitch() {
        return itemHeight * lineSpacing;
    }

    void fling(float velocityY) {
        cancelTimer();
        mTimer = new Timer();
        // The fling task starts at once and repeats every 20 ms until its timer is cancelled.
        mTimer.schedule(new FlingTask(this, velocityY, mTimer), 0L, 20L);
    }

    static void startSnapTask(LoopView loopView) {
        loopView.cancelTimer();
        // rest is the part of offset past the last whole item. Offset 150 with pitch 64 gives 22;
        // because Java's % keeps the sign, offset -150 gives -22.
        int rest = (int) (loopView.offset % loopView.pitch());
        loopView.mTimer = new Timer();
        loopView.mTimer.schedule(new SnapTask(loopView, rest, loopView.mTimer), 0L, 10L);
    }

    void onSnapFinished() {
        invalidate();
        if (itemSelectedListener != null)
            post(new SelectedItemNotifier(this));
    }

    /** The item under the centre line for the view's current offset. */
    static int getSelectedPosition(LoopView loopView) {
        int size = loopView.items.size();
        if (size == 0)
            return 0;
        // Rounds to the nearest item. With pitch 64 and initPosition 2, offset 100 gives 2 +
        // round(1.5625), which is 4.
        int position = loopView.initPosition + Math.round(loopView.offset / loopView.pitch());
        if (loopView.isLoop) {
            // Java's % keeps the dividend's sign, so a negative position is shifted up; -1 in a
            // list of 12 becomes 11.
            position %= size;
            if (position < 0)
                position += size;
        } else {
            // Without looping, positions past either end stay on the first or last item.
            position = Math.max(0, Math.min(size - 1, position));
        }
        return position;
    }

    private void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Seven rows of one pitch each; resolveSize still lets the parent's spec cap or override
        // it.
        int height = (int) (pitch() * VISIBLE_ITEMS);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (items == null || items.isEmpty())
            return;
        float pitch = pitch();
        float centerY = getHeight() / 2.0F;
        // With lineWidth 0 the dividers span the full width. Otherwise they are centred, so width
        // 400 and lineWidth 200 run from 100 to 300.
        float lineLeft = lineWidth > 0 ? (getWidth() - lineWidth) / 2 : 0;
        float lineRight = lineWidth > 0 ? lineLeft + lineWidth : getWidth();
        // The dividers sit half a pitch above and below the centre, bracketing the selected row.
        canvas.drawLine(lineLeft, centerY - pitch / 2, lineRight, centerY - pitch / 2, linePaint);
        canvas.drawLine(lineLeft, centerY + pitch / 2, lineRight, centerY + pitch / 2, linePaint);

        // floor rather than a cast keeps shift in [0, pitch) for negative offsets. For example,
        // offset -10 with pitch 64 gives steps -1 and shift 54.
        int steps = (int) Math.floor(offset / pitch);
        float shift = offset - steps * pitch;
        int size = items.size();
        // Rows -4 to 4 are drawn, one more than the visible three on each side, so a row partly
        // scrolled in at an edge is drawn too.
        for (int row = -VISIBLE_ITEMS / 2 - 1; row <= VISIBLE_ITEMS / 2 + 1; row++) {
            int index = initPosition + steps + row;
            if (isLoop) {
                index %= size;
                if (index < 0)
                    index += size;
            } else if (index < 0 || index >= size) {
                continue;
            }
            String text = items.get(index);
            float y = centerY + row * pitch - shift;
            // Whichever row lies within half a pitch of the centre gets the selected paint, so the
            // highlight moves to the nearest row during a scroll.
            Paint paint = Math.abs(y - centerY) < pitch / 2 ? centerPaint : outerPaint;
            float x = (getWidth() - paint.measureText(text)) / 2;
            // y is the row's centre; adding a third of the text size lowers the baseline so the
            // glyphs sit around that centre.
            canvas.drawText(text, x, y + itemHeight / 3, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector sees every event first. When it consumes one, the manual drag
        // handling is skipped for that event.
        if (!gestureDetector.onTouchEvent(event)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dy = lastY - event.getRawY();
                    lastY = event.getRawY();
                    // The delta is truncated to whole pixels, so a move of 0.7 px adds nothing.
                    offset += (int) dy;
                    if (!isLoop) {
                        // Outside loop mode the offset runs from the first item to the last. For
                        // example, 10 items, initPosition 3 and pitch 64 give min -192 and max
                        // 384.
                        int min = (int) (-initPosition * pitch());
                        int max = (int) ((items.size() - 1 - initPosition) * pitch());
                        offset = Math.max(min, Math.min(max, offset));
                    }
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Reached only when the detector did not consume the event. When it does
                    // consume an UP, no snap starts here.
                    startSnapTask(this);
                    break;
            }
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The press point is recorded even when the detector consumes ACTION_DOWN, so the next
            // move measures from it.
            lastY = event.getRawY();
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
}
