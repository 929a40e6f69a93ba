/*
 * Holds one comment and converts it to and from JSON text. The comment has an id, the id it refers
 * to, a poster profile, the text and a post time. The poster profile travels as an embedded JSON
 * string, and loading parses it separately in its own try block.
 */
package com.melridor.customizeclass.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityComment {
    private int id;
    private int refId;
    private CommentPoster posterProfile;
    private String content;
    private String postTime;

    public ActivityComment() { 
        id = 0;
        refId = 0;
        posterProfile = new CommentPoster();
        content = "";
        postTime = "";
    }

    public String toJSONString() {
        JSONObject data = new JSONObject();
        try {
            data.put("id", id);
            // The key is spelled refID, not refId. loadFromJson reads the same spelling, so both
            // must change together.
            data.put("refID", refId);
            data.put("posterProfile", posterProfile.toJSONString());
            data.put("content", content);
            data.put("postTime", postTime);
        } catch (JSONException e) {
        }
        return data.toString();
    }

    public void loadFromJson(JSONObject data) {
        id = data.optInt("id");
        refId = data.optInt("refID");
        // Only the profile parse sits in the try. A profile string that is not valid JSON keeps
        // the current profile, and content and postTime are still read.
        try {
            posterProfile.fromJSONObject(new JSONObject(data.optString("posterProfile")));
        }
        catch (JSONException e) {
        }
        content = data.optString("content");
        postTime = data.optString("postTime");
    }

    public void setId(int i) {
        id = i;
    }

    public void setRefId(int i) {
        refId = i;
    }

    public CommentPoster getPosterProfile() {
        return posterProfile;
    }

    public void setPosterProfile(CommentPoster profile) {
        posterProfile = profile;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String c) {
        content = c;
    }

    public String getPostTime() {
        return postTime;
    }

    public void setPostTime(String pt) {
        postTime = pt;
    }
}
