/*
 * Builds the about screen by scaling a bundled logo bitmap to the display width and writing
 * version details into a text view. The version text is formatted from string resources plus the
 * package's version code and name. If package info can't be read, the message is formatted with an
 * empty argument instead. The back button hands off to the normal back handling.
 */
package com.melridor.run.general.ui;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melridor.run.general.R;

public class AboutActivity extends Activity {

	
	/**
	 * About screen
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		//Resize the image to the screen width
		Bitmap originalImage = BitmapFactory.decodeResource(getResources(), R.drawable.bg_about_logo);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		// The same ratio scales both sides, so the aspect ratio holds. For example, a 1080 px wide
		// display and a 540×300 logo give a ratio of 2.0 and a 1080×600 bitmap.
		float resizeRatio = (float)screenWidth / (float)originalImage.getWidth();
		
		// Passing false as the filter flag scales without bilinear filtering.
		Bitmap newImage = Bitmap.createScaledBitmap(originalImage, (int)((float)originalImage.getWidth() * resizeRatio), (int)((float)originalImage.getHeight() * resizeRatio), false);
		
		ImageView about = (ImageView)findViewById(R.id.img_about);
		about.setImageBitmap(newImage);
		
		//Application version;
		PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			TextView tv = (TextView)findViewById(R.id.tv_about);
			tv.setText(String.format(getString(R.string.STRING_M9_MSG01) + String.format(getString(R.string.string_library_copyright)), getString(R.string.string_version_code) + pInfo.versionCode + "\n" + getString(R.string.string_version_name) + pInfo.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			TextView tv = (TextView)findViewById(R.id.tv_about);
			// Without package info, only the base message is formatted, with an empty string in
			// place of the version lines.
			tv.setText(String.format(getString(R.string.STRING_M9_MSG01), ""));
		}
	}
	
	/**
	 * Back button
	 * @param v
	 */
	public void onBackClicked(View v)
	{
		onBackPressed();
	}
}
