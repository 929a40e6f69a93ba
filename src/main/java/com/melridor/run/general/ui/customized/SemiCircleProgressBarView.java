/*
 * Draws a semicircle gauge by clipping two scaled bitmaps to pie wedges of the same circle.
 * setClipping rebuilds a full 140-degree wedge and a shorter wedge sized by progress, then
 * invalidates. onDraw shows the green bitmap inside the full wedge and the red bitmap inside the
 * progress wedge. All sizes come from a grid unit of one thirty-second of the screen width, read
 * through the hosting Activity.
 */
package com.melridor.run.general.ui.customized;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.melridor.run.general.R;

public class SemiCircleProgressBarView extends View {
	
    private Context		context;
    private Bitmap      redBitmap;
    private Bitmap      greenBitmap;
    private Path        progressPath;
    private Path        gaugePath;
    private float       offsetX;
    private float       offsetY;
    
    public SemiCircleProgressBarView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }
    
    public SemiCircleProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }
    
    private void initViews() {
        progressPath = new Path();
        gaugePath = new Path();
        // The bitmaps start one grid unit from the left edge.
        offsetX = getScreenGridUnit();
        offsetY = 0;
        
        Bitmap red = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_pace_r);
        // The bitmaps are 26.5 units square, truncated; for example, 33 units give 874 px.
        int width = (int) (getScreenGridUnit() * 26.5);
        int height = (int) (getScreenGridUnit() * 26.5);
        redBitmap = Bitmap.createScaledBitmap(red, width, height, false);
        
        greenBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_pace_g), width, height, false);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height is a third of the measured width.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth() / 3);
    }
    
    public void setClipping(float progress) {
        progressPath.reset();
        RectF oval = new RectF(offsetX, offsetY, offsetX + redBitmap.getWidth(), offsetY + redBitmap.getHeight());
        progressPath.moveTo(oval.centerX(), oval.centerY());
        // Progress 0..100 maps to 0..140 degrees; for example, 50 gives 70.
        float degree = (140.0f * progress) / 100.0f;
        // The arc starts at 200 degrees, counted clockwise from three o'clock, and the wedge
        // closes at the circle's centre.
        progressPath.addArc(oval, 200, degree);
        progressPath.lineTo(oval.centerX(), oval.centerY());
        
        gaugePath.reset();
        gaugePath.moveTo(oval.centerX(), oval.centerY());
        // The full gauge always spans 200 to 340 degrees, across the top of the circle.
        gaugePath.addArc(oval, 200, 140);
        gaugePath.lineTo(oval.centerX(), oval.centerY());
        invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Until setClipping runs, both paths are empty and nothing is drawn.
        canvas.clipPath(gaugePath);
        canvas.drawBitmap(greenBitmap, offsetX, offsetY, null);
        
        // The second clip intersects the first, so red covers only the progress part of the green
        // gauge.
        canvas.clipPath(progressPath);
        canvas.drawBitmap(redBitmap, offsetX, offsetY, null);
    }
    
    private float getScreenGridUnit() {
    	// The context must be an Activity for the cast below, and width/32 is integer division;
    	// for example, 1080 px gives 33.
    	DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels / 32;
    }
}
