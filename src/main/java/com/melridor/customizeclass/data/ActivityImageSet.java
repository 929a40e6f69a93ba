/*
 * Holds three ImageSize entries keyed size90, size130 and size240, and converts them to JSON text
 * with each entry embedded as its own JSON string.
 */
package com.melridor.customizeclass.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityImageSet {
    private ImageSize size90;
    private ImageSize size130;
    private ImageSize size240;

    public ActivityImageSet() {
        size90 = new ImageSize();
        size130 = new ImageSize();
        size240 = new ImageSize();
    }

    public String toJSONString() {
        JSONObject data = new JSONObject();
        try {
            data.put("size90", size90.toJSONString());
            data.put("size130", size130.toJSONString());
            data.put("size240", size240.toJSONString());
        } catch (JSONException e) {
        }
        return data.toString();
    }

    public void loadFromJson(JSONObject data) {
        // All three parses share one try. If size90 fails to parse, size130 and size240 are not
        // touched. A failure at size130 still leaves the new size90 in place.
        try {
            size90.loadFromJson(new JSONObject(data.optString("size90")));
            size130.loadFromJson(new JSONObject(data.optString("size130")));
            size240.loadFromJson(new JSONObject(data.optString("size240")));
        }
        catch (JSONException e) { }
    }

    public void setSize90(ImageSize s) {
        size90 = s;
    }

    public void setSize130(ImageSize s) {
        size130 = s;
    }

    public ImageSize getSize240() {
        return size240;
    }

    public void setSize240(ImageSize s) {
        size240 = s;
    }
}
