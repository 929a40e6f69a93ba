// Stand-in for the Facebook Android SDK (can't be had here): a photo to post.
package com.facebook.share.model;

import android.graphics.Bitmap;

public final class SharePhoto {
    public final Bitmap bitmap;

    private SharePhoto(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static class Builder {
        private Bitmap bitmap;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(bitmap);
        }
    }
}
