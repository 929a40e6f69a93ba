package com.melridor.run.general.ui.customized;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Loads drawable pictures as bitmaps. */
public class BitmapUtils {
	private BitmapUtils() {}

	/** Decodes a drawable in the given pixel format, scaled down by sampleSize (1 = full size). */
	public static Bitmap loadBitmap(Context context, int resId, Bitmap.Config config, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = config;
		// The decoder rounds sampleSize down to a power of 2. For example, 3 decodes as 2, halving
		// width and height. Values below 1 count as 1.
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeResource(context.getResources(), resId, options);
	}
}
