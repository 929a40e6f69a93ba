// Stand-in for the WeChat SDK (com.tencent.mm.sdk, can't be had here): a shared web page.
package com.tencent.mm.sdk.modelmsg;

public final class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
