/*
 * Two concentric progress rings that climb from 0 toward the targets given to setTargets, one step
 * per drawn frame, each percent covering 3.6 degrees. Paints, gradients and ring bounds are built
 * on first draw from the view's width, used for both dimensions. Past 100 a ring becomes a full
 * lap in its back gradient with the excess overlaid in its front gradient.
 */
package com.melridor.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.melridor.ui.util.AppUtils;

public class RoundView extends View
{

	private Paint mPaint = new Paint();
	private Paint trackPaint = new Paint();
	private Paint outerBackPaint = new Paint();
	private Paint innerBackPaint = new Paint();
	private Paint innerFrontPaint = new Paint();

	private Shader outerBackShader;
	private Shader innerBackShader;
	private Shader outerFrontShader;
	private Shader innerFrontShader;

	private int[] outerBackColors = new int[] { Color.YELLOW, Color.RED };
	private int[] outerFrontColors = new int[] { Color.RED, Color.YELLOW };
	private int[] innerBackColors = new int[] { Color.parseColor("#a1ff00"), Color.parseColor("#10bf00") };
	private int[] innerFrontColors = new int[] { Color.parseColor("#10bf00"), Color.parseColor("#a1ff00") };

	private RectF outerRect;
	private RectF innerRect;

	private float outerProgress = 0;
	private float innerProgress = 0;

	private float outerTarget = -8;
	private float innerTarget = -8;

	private int width;
	private float center;
	private float strokeWidth;

	boolean redraw = false;

	private Context context;

	public RoundView(Context context)
	{
		super(context);
		this.context = context;
	}

	public RoundView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}

	public RoundView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
	}

	public void init()
	{
		// Runs from onDraw once getWidth is known; the copies below are taken after mPaint is
		// configured, so all four share its stroke settings, and mPaint then becomes the outer
		// front paint.
		width = getWidth();
		center = width / 2;
		strokeWidth = AppUtils.dpToPx(context, 16);
		// 设置画笔基本属性
		mPaint.setAntiAlias(true);
		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.STROKE);// 画笔笔刷类型
		mPaint.setDither(true);
		mPaint.setStrokeJoin(Paint.Join.ROUND); // 设置笔刷转弯处的连接风格
		mPaint.setStrokeCap(Paint.Cap.ROUND); // 定义线段断点形状
		mPaint.setStrokeWidth(strokeWidth);// 笔刷宽度

		trackPaint = new Paint(mPaint);
		outerBackPaint = new Paint(mPaint);
		innerBackPaint = new Paint(mPaint);
		innerFrontPaint = new Paint(mPaint);

		trackPaint.setColor(Color.parseColor("#321F18"));

		outerBackShader = new SweepGradient(center, center, outerBackColors, null);
		innerBackShader = new SweepGradient(center, center, innerBackColors, null);
		outerFrontShader = new SweepGradient(center, center, outerFrontColors, null);
		innerFrontShader = new SweepGradient(center, center, innerFrontColors, null);
		outerBackPaint.setShader(outerBackShader);
		innerBackPaint.setShader(innerBackShader);
		mPaint.setShader(outerFrontShader);
		innerFrontPaint.setShader(innerFrontShader);

		// The outer ring is inset one stroke width and the inner two, so their bands touch: width
		// 400 with a 48 px stroke gives radii 152 and 104.
		outerRect = new RectF(strokeWidth, strokeWidth, width - strokeWidth, width - strokeWidth);
		innerRect = new RectF(strokeWidth * 2, strokeWidth * 2, width - strokeWidth * 2, width - strokeWidth * 2);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (width == 0) init();

		// Rotates the canvas 82 degrees counterclockwise about the centre, so the arcs start near
		// the top.
		canvas.rotate(-82, center, center);
		// Dark track under the outer ring only, at the same radius.
		canvas.drawCircle(width / 2, width / 2, center - strokeWidth, trackPaint);
		// 背景
		if (outerProgress > 100 && outerTarget != 0)
		{
			canvas.drawArc(outerRect, 0, 360, false, outerBackPaint);
			canvas.save();
			canvas.rotate(-8, center, center);
			canvas.drawArc(outerRect, 8, (outerProgress * 360 / 100) - 360 + 8, false, mPaint);
			canvas.restore();
		}
		else
		{
			// Up to 100 the arc starts at 8 and sweeps progress × 3.6 degrees, 50 giving 180; a
			// target of 0 draws no arc.
			if (outerTarget != 0) canvas.drawArc(outerRect, 8, outerProgress * 360 / 100, false, outerBackPaint);
		}

		if (innerProgress > 100 && innerTarget != 0)
		{
			canvas.drawArc(innerRect, 0, 360, false, innerBackPaint);
			canvas.save();
			canvas.rotate(-8, center, center);
			canvas.drawArc(innerRect, 8, (innerProgress * 360 / 100) - 360 + 8, false, innerFrontPaint);
			canvas.restore();
		}
		else
		{
			if (innerTarget != 0) canvas.drawArc(innerRect, 8, innerProgress * 360 / 100, false, innerBackPaint);
		}
		// Each frame raises a progress by one while it is at or below its target and invalidates
		// again; the initial targets lie below 0, so nothing animates until setTargets.
		if (innerProgress <= innerTarget)
		{
			innerProgress++;
			redraw = true;
		}
		if (outerProgress <= outerTarget)
		{
			outerProgress++;
			redraw = true;
		}
		if (redraw)
		{
			invalidate();
			redraw = false;
		}

	}

	/**
	 * Targets are percentages of one lap, values over 100 drawing the overlay arc; both progresses
	 * restart from 0.
	 */
	public void setTargets(int innerTarget, int outerTarget)
	{
		this.innerTarget = innerTarget;
		this.outerTarget = outerTarget;
		innerProgress = 0;
		outerProgress = 0;
		invalidate();
	}

}
