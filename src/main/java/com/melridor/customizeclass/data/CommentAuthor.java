/*
 * Holds a username and full name and converts them to and from a flat JSON object with the keys
 * username and fullname.
 */
package com.melridor.customizeclass.data;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentAuthor {
    private String username = "";
    private String fullname = "";

    /**
     * A setter that stored null makes put drop that key, since org.json removes a key when given a
     * null value.
     */
    public String toJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put("username", username);
            json.put("fullname", fullname);
        } catch (JSONException e) {
        }

        return json.toString();
    }

    /**
     * A missing key loads as an empty string, not null.
     */
    public void fromJSONObject(JSONObject json) {
        this.username = json.optString("username");
        this.fullname = json.optString("fullname");
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }
}
