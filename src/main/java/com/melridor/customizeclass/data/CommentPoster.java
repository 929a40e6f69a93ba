/*
 * Holds an id, a photo URL and a CommentAuthor profile, and round-trips them through JSON. The
 * profile is stored under goose as the text from CommentAuthor.toJSONString, so it is a string
 * holding JSON rather than a nested object. fromJSONObject parses that text back into the existing
 * profile instance.
 */
package com.melridor.customizeclass.data;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentPoster {
    private int gid = 0;
    private String showPhotoUrl = "";
    private CommentAuthor profile = new CommentAuthor();

    public String toJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put("gid", gid);
            json.put("showPhotoUrl", showPhotoUrl);
            json.put("goose", profile.toJSONString());
        } catch (JSONException e) {
        }

        return json.toString();
    }

    public void fromJSONObject(JSONObject json) {
        this.gid = json.optInt("gid");
        this.showPhotoUrl = json.optString("showPhotoUrl");
        // gid and showPhotoUrl are already set by this point, so when goose does not parse as a
        // JSON object the exception is dropped and only profile keeps its earlier values.
        try {
            this.profile.fromJSONObject(new JSONObject(json.optString("goose")));
        } catch (JSONException e) {
        }
    }

    public void setGid(int gid) {
        this.gid = gid;
    }

    public String getShowPhotoUrl() {
        return showPhotoUrl;
    }

    public void setShowPhotoUrl(String showPhotoUrl) {
        this.showPhotoUrl = showPhotoUrl;
    }

    public CommentAuthor getProfile() {
        return profile;
    }

    public void setProfile(CommentAuthor profile) {
        this.profile = profile;
    }
}
