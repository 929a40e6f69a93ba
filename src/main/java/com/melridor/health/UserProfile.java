/*
 * Holds the user's profile and converts it to local JSON and back. The profile has body
 * measurements, a unit system name and an avatar address. setGidAndResolveAvatar stores the gid
 * and then asks EndpointConfig for the avatar address, falling back to building one by hand and
 * then to an empty string. getUnit maps the stored unit name to a numeric code. Unlike the reading
 * records, it keeps no deleted flag.
 */
package com.melridor.health;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import com.app.config.EndpointConfig;

public class UserProfile {
	private long primaryKey;

	private int gid;

	private String fullname;

	private String username;

	private String gender;

	/**
	 * Defaults to the moment of construction rather than an unknown value.
	 */
	private Date birthday;

	private float height;

	private float weight;

	private String systemUnit;

	private String avatarURL;

	private boolean IsCommitted;

	private boolean IsModified;

	private boolean IsPregnant;

	public UserProfile() {
		this.gid = 0;

		this.fullname = "";
		this.username = "";
		this.gender = "";
		this.birthday = new Date();
		this.height = (float) 0.0;
		this.weight = (float) 0.0;
		this.systemUnit = "";

		this.IsCommitted = false;
		this.IsModified = false;

		this.IsPregnant = false;
		this.avatarURL = "";
	}

	public String toJSONString() {
		JSONObject json = new JSONObject();

		try {

			json.put("primaryKey", this.primaryKey);

			json.put("gid", this.gid);

			json.put("fullname", this.fullname);
			json.put("username", this.username);
			json.put("gender", this.gender);
			json.put("birthday", this.birthday.getTime());
			// put with a double throws for NaN, which fromJSON produces when height or weight is
			// missing. The catch then drops this key and every one after it.
			json.put("height", this.height);
			json.put("weight", this.weight);
			json.put("systemUnit", this.systemUnit);

			json.put("isCommit", this.IsCommitted);
			json.put("isModify", this.IsModified);

			json.put("isPregnant", this.IsPregnant);
			json.put("avatarURL", this.avatarURL);

		} catch (JSONException e) {
		}

		return json.toString();
	}

	public void fromJSON(JSONObject json) {
		this.primaryKey = json.optLong("primaryKey");

		this.gid = json.optInt("gid");

		this.fullname = json.optString("fullname");
		this.username = json.optString("username");
		this.gender = json.optString("gender");
		// A missing birthday reads as 0, the epoch.
		this.birthday = new Date(json.optLong("birthday"));
		// optDouble returns NaN when the key is absent or not numeric, and the cast keeps it NaN.
		this.height = (float) json.optDouble("height");
		this.weight = (float) json.optDouble("weight");
		this.systemUnit = json.optString("systemUnit");

		this.IsCommitted = json.optBoolean("isCommit");
		this.IsModified = json.optBoolean("isModify");

		this.IsPregnant = json.optBoolean("isPregnant");
		this.avatarURL = json.optString("avatarURL");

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

	public void setGidAndResolveAvatar(Context context, int gid) {
		// Set before the lookup, so both the endpoint call and the fallback use the new gid.
		this.gid = gid;

		try {
			this.avatarURL = EndpointConfig.getAvatarURL(String.valueOf(this.gid), context);
		} catch (UnsupportedEncodingException e) {
			// Fall back to building the thumbnail URL by hand (path encoded twice)
			try {
				this.avatarURL = "http://res.healthapp.example/app/get/res/" + URLEncoder.encode(URLEncoder.encode(String.format("profiles/%s/photo.thumb.jpg",
						String.valueOf(this.gid)), "UTF-8"), "UTF-8");
			} catch (UnsupportedEncodingException e2) {
				// If both attempts fail the URL is empty, not null, matching the constructor's
				// default.
				this.avatarURL = "";
			}
		}
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public Date getBirthday() {
		return birthday;
	}

	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	public void setCommitted(boolean value) {
		this.IsCommitted = value;
	}

	public String getSystemUnit() {
		return systemUnit;
	}

	public void setSystemUnit(String systemUnit) {
		this.systemUnit = systemUnit;
	}

	public boolean isPregnant() {
		return IsPregnant;
	}

	public void setPregnant(boolean IsPregnant) {
		this.IsPregnant = IsPregnant;
	}

	public String getAvatarURL() {
		return avatarURL;
	}


	/** The unit system as the watch screens use it: 0 metric, 1 imperial. */
	public int getUnit() {
		// Only the exact lower-case text imperial gives 1; Imperial, an empty string or null all
		// give 0.
		return "imperial".equals(systemUnit) ? 1 : 0;
	}
}
