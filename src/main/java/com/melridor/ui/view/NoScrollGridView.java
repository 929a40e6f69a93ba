/*
 * GridView that measures every row at full height instead of scrolling inside its own bounds, and
 * that still delivers move and cancel touches to the grid while reporting them as not handled.
 */
package com.melridor.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

import com.baoyz.swipemenulistview.SwipeMenuListView;

public class NoScrollGridView extends GridView {

    private SwipeMenuListView listView;

    public SwipeMenuListView getListView() {
        return listView;
    }

    public void setListView(SwipeMenuListView listView) {
        this.listView = listView;
    }

    public NoScrollGridView(Context context) {
        super(context);
    }

    public NoScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 fits in the 30 size bits of a MeasureSpec; with AT_MOST the grid
        // measures all its rows rather than a fixed viewport.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    @Override
    public void setOnItemClickListener( OnItemClickListener listener )
    {
        super.setOnItemClickListener(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        boolean defaultTouch = false;

        // Down and up keep the result of normal dispatch; move and cancel are still delivered to
        // the grid, but the method returns false for them.
        if( ev.getAction()!=MotionEvent.ACTION_CANCEL &&
                ev.getAction()!=MotionEvent.ACTION_MOVE )
        {
            defaultTouch = super.dispatchTouchEvent(ev);
        }
        else
        {
            super.dispatchTouchEvent(ev);
        }
        return defaultTouch;
    }

}
