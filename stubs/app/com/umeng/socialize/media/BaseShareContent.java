// Stand-in for the Umeng SDK (can't be had here), under the obfuscated names its callers use: what a platform's share holds
// (c = text, a = title, b = target address, a(UMImage) = image).
package com.umeng.socialize.media;

public abstract class BaseShareContent {
    public String text;
    public String title;
    public String targetUrl;
    public UMImage image;

    public void c(String text) {
        this.text = text;
    }

    public void a(String title) {
        this.title = title;
    }

    public void b(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public void a(UMImage image) {
        this.image = image;
    }
}
