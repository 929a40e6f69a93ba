// Stand-in for the Umeng SDK (can't be had here), under the obfuscated names its callers use: an image to share, by address.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    public final String url;

    public UMImage(Context context, String url) {
        this.url = url;
    }
}
