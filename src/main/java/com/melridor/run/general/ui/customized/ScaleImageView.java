/*
 * Lets an image view be pinch-resized and dragged. Two-finger moves resize the view's own layout
 * about its centre, and one-finger moves scroll its content. Each pinch step applies the ratio
 * between the current and the previous finger distance, so the steps compound.
 */
package com.melridor.run.general.ui.customized;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ScaleImageView extends ImageView {
	
	private float lastX = 0;
	private float lastY = 0;
	private boolean multiTouch = false;
	
	/**
	 * Ratio of the last pinch step, not the total zoom; panning runs only while it is not 1 and no
	 * pinch happened in the current gesture.
	 */
	private float scale = 1;
	private float lastDistance;

	public ScaleImageView(Context context) {		
		super(context);
	}

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:		
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			multiTouch = false;
			lastX = 0;
			lastY = 0;
			lastDistance = 0;
			break;
		case MotionEvent.ACTION_MOVE:   
			if (event.getPointerCount() == 2) {
				multiTouch = true;
				// get two point's distance
				float distanceX = Math.abs(event.getX(0)-event.getX(1));
				float distanceY = Math.abs(event.getY(0)-event.getY(1));
				float currentDistance = (float) Math.sqrt(distanceX*distanceX + distanceY*distanceY);					
				
				// calculate scale value
				if (lastDistance == 0) {
					// The first two-finger move only records the distance, and no scale is
					// applied.
					lastDistance = currentDistance;
					break;
				} else {
					// For example, fingers 200 px apart and then 220 px apart give 1.1.
					scale = currentDistance/lastDistance;					
				}			
				
				// update last distance
				lastDistance = currentDistance;		
				
				// scale the imageview
				applyScale();
			} else if (event.getPointerCount() == 1 && !multiTouch && scale != 1) {			
				// Negating the delta in scrollBy below makes the content follow the finger.
				float x = event.getX();
				float y = event.getY();

				// Calculate the distance moved
				final int dx = (int) (x - lastX);
				final int dy = (int) (y - lastY);

				// Move the object
				scrollBy(-dx, -dy);

				// Record the last point
				lastX = x;
				lastY = y;
			}
			break;
		}
		
		super.onTouchEvent(event);
		
		// Always true, so the view keeps receiving the rest of the gesture.
		return true;	
	}
	
	private void applyScale() {
		int originalWidth = getWidth();
		int scaledWidth = (int) (originalWidth*scale);
		
		int originalHeight = getHeight();
		int scaledHeight = (int) (originalHeight*scale);
		
		ViewGroup.LayoutParams params = getLayoutParams();
		params.height = scaledHeight;
		params.width = scaledWidth;		
		setLayoutParams(params);
		
		// Shifts by half the size change to keep the centre in place: 400x300 at a scale of 1.1
		// becomes 440x330 and moves by -20 and -15.
		float newX = getX() + (originalWidth - scaledWidth)/2;
		setX(newX);		
		
		float newY = getY() + (originalHeight - scaledHeight)/2;
		setY(newY);
	}
}
