/*
 * Image view that is always as tall as it is wide.
 */
package com.melridor.run.general.ui.customized;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareImageView(Context context) {
		super(context);
	}

	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    // The height takes the measured width, whatever height the parent allowed.
	    super.setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());    
	}
}
