/*
 * Shows thumbnails of a stored activity's images in a grid and opens the full view on tap. The
 * image list is loaded once from HealthDataRepository using the ActivityID extra. A tap passes its
 * position and the same ID to FullPhotoActivity. One Picasso instance, built on the first getView
 * with an OkHttp client that adds the saved auth token as a Cookie header, loads the 240-size
 * thumbnails and is shut down in onDestroy.
 */
package com.melridor.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.melridor.sync.HealthDataRepository;
import com.melridor.customizeclass.data.ActivityImage;
import com.melridor.run.general.R;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;

public class PhotoActivity extends BaseTitleActivity {
	private ArrayList<ActivityImage> activityPhotos;
	private int activityId;
	private Picasso picasso;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		init();
	}

	@Override
	protected void onDestroy() {
		// Setting the field to null after shutdown means a later getView builds a new instance
		// instead of using a stopped one.
		if (picasso != null) {
			picasso.shutdown();
			picasso = null;
		}
		super.onDestroy();
	}

	private void init() {
		final GridView gridView = findViewById(R.id.grid_view);
		activityId = getIntent().getIntExtra("ActivityID", 0);
		activityPhotos = new HealthDataRepository().getActivity(this, activityId).getImages();
		gridView.setAdapter(new PhotoAdapter());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(PhotoActivity.this, FullPhotoActivity.class).putExtra("position", position).putExtra("ActivityID", activityId));
			}
		});
	}

	// Adds the stored auth token as a cookie to image requests
	private final Interceptor cookieInterceptor = new Interceptor() {
		@Override
		public Response intercept(Chain chain) throws IOException {
			final Request originalRequest = chain.request();
			final Request.Builder requestBuilder = originalRequest.newBuilder();
			// The token is read from preferences on every request, so a changed token applies to
			// the next download.
			requestBuilder.header("Cookie", getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE).getString("AuthToken", ""));
			final Request newRequest = requestBuilder.build();
			return chain.proceed(newRequest);
		}
	};

	public class PhotoAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return activityPhotos.size();
		}

		@Override
		public Object getItem(int position) {
			return activityPhotos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (null == convertView) {
				convertView = View.inflate(PhotoActivity.this, R.layout.gridview_photo, null);
				holder = new ViewHolder();
				holder.imageView = convertView.findViewById(R.id.image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Built on first use rather than in onCreate; the interceptor is added to the client
			// before Picasso is built around it.
			if (picasso == null) {
				final OkHttpClient client = new OkHttpClient();
				client.interceptors().add(cookieInterceptor);
				picasso = new Picasso.Builder(PhotoActivity.this).downloader(new OkHttpDownloader(client)).build();
			}
			// Picasso cancels an earlier load on a recycled ImageView before starting this one,
			// and shows the launcher icon until the thumbnail arrives.
			picasso.load(activityPhotos.get(position).getMediaThumbnails().getSize240().getSource()).placeholder(R.mipmap.ic_launcher).into(holder.imageView);
			return convertView;
		}

		class ViewHolder {
			ImageView imageView;
		}
	}
}
