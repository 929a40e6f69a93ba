/*
 * Holds one thumbnail's width, height and source and carries them to and from a JSON object keyed
 * by those three field names.
 */
package com.melridor.customizeclass.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One thumbnail of an activity photo: its pixel size and the address it is loaded from.
 */
public class ImageSize {
    private int width = 0;
    private int height = 0;
    private String source = "";

    public String toJSONString() {
        JSONObject data = new JSONObject();
        try {
            data.put("width", width);
            data.put("height", height);
            data.put("source", source);
        } catch (JSONException e) {
        }
        return data.toString();
    }

    /**
     * Keys absent from data read back as zero for width and height, replacing any earlier values,
     * so a partial object also resets the sizes.
     */
    public void loadFromJson(JSONObject data) {
        width = data.optInt("width");
        height = data.optInt("height");
        source = data.optString("source");
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
