// Stand-in part of SwipeMenuListView (the library is not served): one row, its content and the menu that slides in from the right.
package com.baoyz.swipemenulistview;

import android.animation.ValueAnimator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Draws each menu item only as a text button with a background, where the library's SwipeMenuItem
 * can also carry an icon; the content and the menu slide together, only to the left, over a fixed
 * 200 ms animation.
 */
class SwipeMenuLayout extends ViewGroup {

    private static final long SLIDE_MILLIS = 200;

    private final SwipeMenu menu;
    private final LinearLayout menuView;
    private final int menuWidth;
    private View contentView;
    private int position = -1;
    private float offset;
    private ValueAnimator slide;

    SwipeMenuLayout(View contentView, SwipeMenu menu, final SwipeMenuListView listView) {
        super(listView.getContext());
        this.menu = menu;
        setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        menuView = new LinearLayout(getContext());
        menuView.setOrientation(LinearLayout.HORIZONTAL);
        int width = 0;
        for (int i = 0; i < menu.getMenuItems().size(); i++) {
            SwipeMenuItem item = menu.getMenuItems().get(i);
            TextView button = new TextView(getContext());
            button.setGravity(Gravity.CENTER);
            button.setText(item.getTitle());
            button.setTextColor(item.getTitleColor());
            if (item.getTitleSize() > 0) {
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
            }
            button.setBackground(item.getBackground());
            final int index = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listView.onMenuItemClick(SwipeMenuLayout.this, index);
                }
            });
            menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            width += item.getWidth();
        }
        menuWidth = width;
        addView(menuView);
        setContentView(contentView);
    }

    void setContentView(View view) {
        if (contentView != null) {
            removeView(contentView);
        }
        contentView = view;
        addView(view, 0);
        view.setTranslationX(-offset);
    }

    View getContentView() {
        return contentView;
    }

    SwipeMenu getMenu() {
        return menu;
    }

    int getPosition() {
        return position;
    }

    void setPosition(int position) {
        this.position = position;
    }

    int getMenuWidth() {
        return menuWidth;
    }

    float getOffset() {
        return offset;
    }

    boolean isOpen() {
        return menuWidth > 0 && offset >= menuWidth;
    }

    /** Slides the row left by the given pixels, between closed (0) and fully open (the menu's width). */
    void setOffset(float value) {
        offset = Math.max(0, Math.min(menuWidth, value));
        contentView.setTranslationX(-offset);
        menuView.setTranslationX(-offset);
    }

    void smoothOpen() {
        slideTo(menuWidth);
    }

    void smoothClose() {
        slideTo(0);
    }

    void close() {
        if (slide != null) {
            slide.cancel();
        }
        setOffset(0);
    }

    private void slideTo(float target) {
        if (slide != null) {
            slide.cancel();
        }
        slide = ValueAnimator.ofFloat(offset, target);
        slide.setDuration(SLIDE_MILLIS);
        slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        slide.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        LayoutParams lp = contentView.getLayoutParams();
        int height = lp == null ? LayoutParams.WRAP_CONTENT : lp.height;
        contentView.measure(widthMeasureSpec, getChildMeasureSpec(heightMeasureSpec, 0, height));
        int h = contentView.getMeasuredHeight();
        menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        setMeasuredDimension(contentView.getMeasuredWidth(), h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        contentView.layout(0, 0, w, h);
        menuView.layout(w, 0, w + menuWidth, h);
    }
}
