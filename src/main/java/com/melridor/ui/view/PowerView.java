/*
 * Small battery indicator: while charging it draws the charge bitmap alone; otherwise it draws the
 * battery bitmap plus a gray level bar whose width follows the last percentage given to
 * setPowerNumber. The setters only store state and invalidate, onDraw derives the bar each time,
 * and the view's size is fixed at 20 by 11 dp.
 */
package com.melridor.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.melridor.run.general.R;
import com.melridor.ui.util.AppUtils;

public class PowerView extends View
{
	Context context;

	float levelWidth = 48;
	float batteryHeight = 20;
	float padding = 3;
	float marginLeft = 8;
	float marginTop = 4;
	RectF levelRect;
	Paint levelPaint = new Paint();
	boolean charging;

	public PowerView(Context context)
	{
		super(context);
		this.context = context;
		init();
	}

	public PowerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		init();
	}

	public PowerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	/**
	 * Converts the layout sizes to pixels; the level rect's right edge is fixed here at the end of
	 * a full 16 dp bar, and only its left edge moves later.
	 */
	public void init()
	{
		levelWidth = dpToPx(16);
		batteryHeight = dpToPx(7);
		padding = dpToPx(1);
		marginLeft = dpToPx(2.66f);
		marginTop = dpToPx(1.33f);
		levelRect = new RectF(marginLeft + padding, marginTop + padding, marginLeft + padding + levelWidth, marginTop + padding + batteryHeight);
	}

	public float dpToPx(float dp)
	{
		return AppUtils.dpToPx(context, dp);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension((int) dpToPx(20), (int) dpToPx(11));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		Bitmap picBattery;
		if (charging)
		{
			picBattery = BitmapFactory.decodeResource(getResources(), R.drawable.connectcare_pic_charge);
		}
		else
		{
			picBattery = BitmapFactory.decodeResource(getResources(), R.drawable.connectcare_pic_battery);
		}
		if (charging)
		{
			canvas.drawBitmap(picBattery, 0, 0, null);
		}
		else
		{
			// marginLeft cancels the 2.66 dp term, so the bar is levelWidth plus 1 dp wide,
			// growing leftward from the fixed right edge; at 50 percent it is 9 dp.
			float margin = marginLeft + padding + levelWidth - dpToPx(2.66f);
			levelRect.left = levelRect.right - margin;
			levelPaint.setColor(Color.parseColor("#959595"));
			canvas.drawBitmap(picBattery, 0, 0, null);
			canvas.drawRect(levelRect, levelPaint);
		}
	}

	public void setPowerNumber(float number)
	{
		// number is a percentage: 100 gives the full 16 dp and 25 gives 4 dp; values outside 0 to
		// 100 are not clamped.
		levelWidth = dpToPx(16) * number / 100f;
		invalidate();
	}

	public void setIsCharege(boolean charge)
	{
		charging = charge;
		invalidate();
	}

}
