/*
 * Shows the images of one stored activity full screen in a swipeable pager, starting at the index
 * given by the position extra. The images are read once in onCreate from HealthDataRepository,
 * using the ActivityID extra. Each page's image URL is then loaded through a private Picasso
 * instance, whose HTTP client adds the account token as a Cookie header, and that instance is shut
 * down in onDestroy.
 */
package com.melridor.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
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

public class FullPhotoActivity extends BaseTitleActivity {

    /**
     * Set once in onCreate; the adapter takes its page count and image URLs from it.
     */
    private ArrayList<ActivityImage> photos;

    private Picasso picasso;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_photo);

        HealthDataRepository repo = new HealthDataRepository();
        photos = repo.getActivity(this, this.getIntent().getIntExtra("ActivityID", 0)).getImages();

        int position = this.getIntent().getIntExtra("position", 0);
        // One client and Picasso instance are shared by all pages. The client carries
        // authInterceptor so image requests include the account token.
        OkHttpClient client = new OkHttpClient();
        // authInterceptor is a field initializer, so it already exists here even though it is
        // declared further down the class.
        client.interceptors().add(authInterceptor);
        picasso = new Picasso.Builder(FullPhotoActivity.this)
                .downloader(new OkHttpDownloader(client)).build();

        ViewPager mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(new PhotoPagerAdapter());
        // Opens on the page the caller asked for, or on the first page when no position is given.
        mViewPager.setCurrentItem(position);
    }

    @Override
    protected void onDestroy() {
        if (picasso != null) {
            // Releases the resources of this private instance, which was built here rather than
            // taken from a shared one.
            picasso.shutdown();
        }
        super.onDestroy();
    }

    private class PhotoPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity is enough to
            // match a page to its key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(FullPhotoActivity.this);
            // FIT_XY stretches the image to fill the view without keeping its aspect ratio; the
            // launcher icon shows until the download ends.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setAdjustViewBounds(true);

            picasso.load(photos.get(position).getMediaUrl())
                    .placeholder(R.mipmap.ic_launcher)
                    .into(imageView);

            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key is the ImageView returned by instantiateItem, so it can be removed directly.
            container.removeView((View) object);
        }
    }

    private final Interceptor authInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            // The token is read from the CurrentAccount preferences on every request, so a changed
            // token applies to later images; with no stored token the header is sent empty.
            // header() replaces any Cookie header already on the request.
            Request.Builder builder = chain.request().newBuilder();
            builder.header("Cookie",
                    FullPhotoActivity.this.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE)
                            .getString("AuthToken", "")
            );

            return chain.proceed(builder.build());
        }
    };
}
