package com.melridor.run.general.ui.common;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Loads a picture from its address into an image view (the activity's photos, map picture and
 * commenters' photos), through Picasso's cache.
 */
public class CommentCounter {
	private final Context context;

	public CommentCounter(Context context) {
		this.context = context;
	}

	/** Shows the picture at url in view; fit scales it down to the view's size. An empty address leaves the view as it is. */
	public void displayImage(String url, ImageView view, boolean fit) {
		if (url == null || url.length() == 0) return;
		if (fit) {
			// fit needs the view's measured size, so loading waits for layout. centerInside keeps
			// the whole picture inside the view.
			Picasso.with(context).load(url).fit().centerInside().into(view);
		} else {
			Picasso.with(context).load(url).into(view);
		}
	}
}
