/*
 * Forwards every onScrollChanged call to one optional listener after the base class has handled
 * it. The new and old scroll offsets are passed on unchanged.
 */
package com.melridor.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports each scroll position to a listener (the profile rulers).
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

    /**
     * Only one listener is held. Setting another replaces it, and null turns reporting off.
     */
    private ScrollChangeListener scrollChangeListener;

    public MyHorizontalScrollView(Context context) {
        super(context);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangeListener(ScrollChangeListener listener) {
        scrollChangeListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollChangeListener != null)
            scrollChangeListener.onScrollChanged(l, t, oldl, oldt);
    }

    public interface ScrollChangeListener {
        void onScrollChanged(int x, int y, int oldx, int oldy);
    }
}
