/*
 * Holds an image URL and a set of thumbnail sizes, and converts both to JSON text with the
 * thumbnail set embedded as a string.
 */
package com.melridor.customizeclass.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityImage {
    private String mediaUrl;
    private ActivityImageSet mediaThumbnails;

    public ActivityImage() {
        mediaUrl = "";
        // Created here so loadFromJson can fill it in place.
        mediaThumbnails = new ActivityImageSet();
    }

    public String toJSONString() {
        JSONObject data = new JSONObject();
        try {
            data.put("mediaUrl", mediaUrl);
            data.put("mediaThumbnails", mediaThumbnails.toJSONString());
        } catch (JSONException e) {
        }
        return data.toString();
    }

    public void loadFromJson(JSONObject data) {
        // mediaUrl is read before the try. It is updated even when the thumbnail string fails to
        // parse and the current thumbnail set is kept.
        mediaUrl = data.optString("mediaUrl");
        try {
            mediaThumbnails.loadFromJson(new JSONObject(data.optString("mediaThumbnails")));
        }
        catch (JSONException e) { }
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String url) {
        mediaUrl = url;
    }

    public ActivityImageSet getMediaThumbnails() {
        return mediaThumbnails;
    }

    public void setMediaThumbnails(ActivityImageSet set) {
        mediaThumbnails = set;
    }
}
