/*
 * Holds one saved account entry (GID, user name, password, avatar URL and last-update time) and
 * converts it to and from a flat JSON object using the same key names each way. The avatar URL has
 * no setter of its own: it is filled only by setGidAndAvatar, from the GID, or by fromJSONObject.
 */
package com.melridor.health;

import android.content.Context;

import com.app.config.EndpointConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountHistory {
    private long primaryKey;

    private int gid = 0;
    private String userName = "";
    private String password = "";
    private String avatarURL = "";

    /**
     * Boxed, so it can be null; JSONObject.put with a null value drops the key, and fromJSONObject
     * then reads the missing key back as 0.
     */
    private Long lastUpdateTime = 0L;

    public AccountHistory() {

    }

    public String toJSONString() {
        JSONObject js = new JSONObject();
        try {
            js.put("primaryKey", primaryKey);
            js.put("gid", gid);
            js.put("userName", userName);
            js.put("password", password);
            js.put("avatarURL", avatarURL);
            js.put("lastUpdateTime", lastUpdateTime);
        } catch (JSONException e) {
        }
        return js.toString();
    }

    /**
     * Every key is read with an opt getter, so a missing key yields 0 or an empty string instead
     * of failing, and every field is overwritten rather than left at its earlier value.
     */
    public void fromJSONObject(JSONObject js) {
        primaryKey = js.optLong("primaryKey");
        gid = js.optInt("gid");
        userName = js.optString("userName");
        password = js.optString("password");
        avatarURL = js.optString("avatarURL");
        lastUpdateTime = js.optLong("lastUpdateTime");
    }

    public long getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(long primaryKey) {
        this.primaryKey = primaryKey;
    }

    public int getGid() {
        return gid;
    }

    public void setGidAndAvatar(Context context, int gid) {
        this.gid = gid;
        // the avatar URL is derived from the GID
        try {
            avatarURL = EndpointConfig.getAvatarURL(String.valueOf(this.gid), context);
        } catch (UnsupportedEncodingException e) {
            // build the resource URL directly
            try {
                // Example: GID 42 gives the path profiles/42/photo.thumb.jpg, which the first
                // UTF-8 encode turns into profiles%2F42%2Fphoto.thumb.jpg and the second into
                // profiles%252F42%252Fphoto.thumb.jpg before it is put into the format.
                avatarURL = String.format("http://res.fitness-app.example/app/get/res/%s",
                        URLEncoder.encode(URLEncoder.encode(String.format("profiles/%s/photo.thumb.jpg",
                                String.valueOf(this.gid)), "UTF-8"), "UTF-8"));
            } catch (UnsupportedEncodingException ignored) {
                // The GID is already stored at this point, so only the avatar falls back to empty.
                avatarURL = "";
            }
        }
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAvatarURL() {
        return avatarURL;
    }

    public Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
