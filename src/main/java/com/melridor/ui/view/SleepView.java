/*
 * Sleep timeline chart: setRecords turns segments into width ratios, HH:mm range labels and start
 * and end labels, and returns the time spent in scored and zero-score segments. onDraw lays the
 * segments left to right as bars of alternating height and rebuilds their rectangles, which
 * onTouchEvent hit-tests to highlight a held segment and show its range above the chart; with no
 * data only a no-data message is drawn.
 */
package com.melridor.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melridor.customizeclass.data.SleepSegment;
import com.melridor.run.general.R;
import com.melridor.ui.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SleepView extends View
{

	private final Context context;
	private final Paint lightPaint = new Paint();
	private final Paint darkPaint = new Paint();
	private final Paint lightSelectedPaint = new Paint();
	private final Paint darkSelectedPaint = new Paint();
	private final Paint textPaint = new Paint();

	/**
	 * Rebuilt on every draw in segment order, so an index here matches segmentRatios and
	 * segmentLabels.
	 */
	private final List<RectF> segmentRects = new ArrayList<RectF>();
	private float[] segmentRatios;
	private List<String> segmentLabels;
	private String[] timeLabels;
	/**
	 * Score of the first segment; segments whose index parity equals it are drawn short and dark.
	 */
	private int baseType = 0;

	private int topOffset = 100;
	private int bottomOffset = 100;

	private int selectedIndex = -1;

	public SleepView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		init();
	}

	private void init()
	{
		this.lightPaint.setColor(Color.parseColor("#ffc700"));
		this.darkPaint.setColor(Color.parseColor("#ff9000"));
		this.lightSelectedPaint.setColor(Color.parseColor("#ffdd63"));
		this.darkSelectedPaint.setColor(Color.parseColor("#ffa663"));
		this.textPaint.setTextSize(AppUtils.dpToPx(context, 13));
		this.textPaint.setColor(Color.WHITE);
		this.textPaint.setAntiAlias(true);
		this.textPaint.setTextAlign(Paint.Align.CENTER);
		this.topOffset = AppUtils.dpToPx(context, 33);
		this.bottomOffset = AppUtils.dpToPx(context, 20);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		segmentRects.clear();

		int width = getWidth();
		int height = getHeight();

		if (segmentRatios == null)
		{
			canvas.drawText(context.getString(R.string.String_No_Data), width / 2, height / 2, this.textPaint);
		}
		else
		{
			float currentLeft = 0;

			for (int i = 0; i < segmentRatios.length; i++)
			{
				float segmentWidth = segmentRatios[i] * width;
				// Matching-parity bars start halfway down the bar area in the dark paint, the
				// others at topOffset in the light paint; a first score of 0 makes segments 0, 2,
				// 4 short, 1 makes the odd ones short, and any other score none.
				RectF segmentRect = new RectF(currentLeft, (i % 2 == baseType) ? (height - bottomOffset) / 2 : topOffset, currentLeft + segmentWidth, height - bottomOffset);
				canvas.drawRect(segmentRect, (i % 2 == baseType) ? darkPaint : lightPaint);
				segmentRects.add(segmentRect);
				currentLeft += segmentWidth;
			}

			// Start and end times sit two text sizes in from each edge, with the view's bottom
			// line as baseline.
			canvas.drawText(timeLabels[0], textPaint.getTextSize() * 2, height, this.textPaint);
			canvas.drawText(timeLabels[1], width - textPaint.getTextSize() * 2, height, this.textPaint);

			if (selectedIndex != -1)
			{
				// The held bar is repainted in the selected paint of its own parity, and its time
				// range is centred in the space above the bars.
				RectF selectedRect = segmentRects.get(selectedIndex);
				if (selectedIndex % 2 == baseType)
				{
					canvas.drawRect(selectedRect, darkSelectedPaint);
				}
				else
				{
					canvas.drawRect(selectedRect, lightSelectedPaint);
				}
				canvas.drawText(segmentLabels.get(selectedIndex), width / 2, topOffset / 2, this.textPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				for (int i = 0; i < segmentRects.size(); i++)
				{
					// Only a down inside a bar is consumed; a miss falls through to default
					// handling.
					if (segmentRects.get(i).contains(event.getX(), event.getY()))
					{
						selectedIndex = i;
						invalidate();
						return true;
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Lifting or cancelling clears the highlight.
				selectedIndex = -1;
				invalidate();
				break;
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Returns milliseconds in segments with a non-zero score, then milliseconds in zero-score
	 * segments; null or empty input clears the chart and returns {0, 0}.
	 */
	public long[] setRecords(ArrayList<SleepSegment> sleepSegments)
	{
		selectedIndex = -1;
		if (sleepSegments == null || sleepSegments.isEmpty())
		{
			segmentRatios = null;
			postInvalidate();
			return new long[] { 0, 0 };
		}
		else
		{
			segmentLabels = new ArrayList<String>();
			List<Long> segmentValues = new ArrayList<Long>();
			Date overallStart = null;
			Date overallEnd = null;
			long total = 0;
			long timet1 = 0;
			long timet2 = 0;
			SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.getDefault());
			for (int i = 0; i < sleepSegments.size(); i++)
			{
				long value = sleepSegments.get(i).getEndTime().getTime() - sleepSegments.get(i).getStartTime().getTime();
				segmentValues.add(value);
				total += value;

				if (sleepSegments.get(i).getScore() == 0)
				{
					timet2 += value;
				}
				else
				{
					timet1 += value;
				}

				String segmentLabel = hhmm.format(sleepSegments.get(i).getStartTime()) + "~" + hhmm.format(sleepSegments.get(i).getEndTime());
				segmentLabels.add(segmentLabel);
			}

			if (sleepSegments.size() > 0)
			{
				baseType = sleepSegments.get(0).getScore();
				overallStart = sleepSegments.get(0).getStartTime();
				overallEnd = sleepSegments.get(sleepSegments.size() - 1).getEndTime();
			}

			float[] segmentRatios = new float[segmentValues.size()];
			for (int i = 0; i < segmentValues.size(); i++)
			{
				// Ratios of the total, so the bars fill the width: durations of 30 and 90 minutes
				// give 0.25 and 0.75.
				segmentRatios[i] = ((float) segmentValues.get(i)) / total;
			}

			this.segmentRatios = segmentRatios;
			// The overall labels take the first segment's start and the last segment's end, in
			// list order.
			this.timeLabels = new String[] { hhmm.format(overallStart), hhmm.format(overallEnd) };
			this.postInvalidate();

			long[] longTotalTime = new long[] { timet1, timet2 };
			return longTotalTime;
		}

	}
}
