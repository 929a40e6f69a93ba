/*
 * Models one activity record: descriptive text, timing, GPS track, lap, pace and summary stats,
 * comments, images, owner profile and several state flags. toJSONString and fromJSONObject form a
 * full round trip in which nested objects and list elements travel as embedded JSON strings that
 * the parse helpers read back. toUploadJSON and toSubmitJSON instead build a reduced payload with
 * stats, laps and GPS samples as real JSON structures. fromJSONObject reloads the nested objects
 * in place and replaces the three lists, so the nested members must still be non-null, since a
 * null one throws NullPointerException, which the JSONException catch does not cover.
 */
package com.melridor.health;

import com.melridor.contract.MelridorUtils;
import com.melridor.customizeclass.data.ActivityAnalytics;
import com.melridor.customizeclass.data.ActivityComment;
import com.melridor.customizeclass.data.ActivityImage;
import com.melridor.customizeclass.data.ActivityLap;
import com.melridor.customizeclass.data.ActivityStats;
import com.melridor.customizeclass.data.GpsTrack;
import com.melridor.customizeclass.data.HeartRateSettings;
import com.melridor.customizeclass.data.PaceStats;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity2 {
    private long primaryKey;
    private String actionUrl = "";
    private int activityId = 0;
    private ArrayList<ActivityComment> comments = new ArrayList<>();
    private String description = "";
    /**
     * Nested objects start non-null because fromJSONObject loads into them in place (loadFromJson,
     * fromJSON) instead of replacing them; an object passed to a setter is therefore the one a
     * later fromJSONObject overwrites.
     */
    private GpsTrack gpsData = new GpsTrack();
    private float humidity = 0f;
    private ArrayList<ActivityImage> images = new ArrayList<>();
    private boolean isCommit = false;
    private boolean isDelete = false;
    private boolean isIndoor = false;
    private boolean isModify = false;
    private boolean isRace = false;
    private ArrayList<ActivityLap> lapStats = new ArrayList<>();
    private String mapViewUrl = "";
    private int nmeaVer = 0;
    private int ownerGID = 0;
    private UserProfile ownerProfile = new UserProfile();
    private PaceStats paceStats = new PaceStats();
    private String postTime = "";
    private String startTime = "";
    private String staticMapUrl = "";
    private ActivityStats stats = new ActivityStats();
    private float temperature = 0f;
    private String timezone = "";
    private String title = "";
    private int typeId = 0;
    private int visibility = 0;
    private String weather = "";
    private String sourceName = "";
    private ActivityAnalytics analytics = new ActivityAnalytics();
    private HeartRateSettings heartRateSettings = new HeartRateSettings();

    /**
     * pendingCount, like nmeaTotal, recordFlag and category below, is neither written by
     * toJSONString nor read by fromJSONObject, so it does not survive a JSON round trip.
     */
    private int pendingCount = 0;
    private String updateTime = "";
    /**
     * Starts true, but fromJSONObject reads a missing isNeedRenew key as false.
     */
    private boolean isNeedRenew = true;
    private boolean isFetchAll = false;
    /**
     * Starts false, while fromJSONObject treats a missing isUserRead key as true.
     */
    private boolean isUserRead = false;

    public Activity2() {
    }

    /**
     * Each nested object and each list element goes in as its own JSON string from toJSONString,
     * not as a JSON object, which is why fromJSONObject parses them again with new JSONObject.
     * Some keys differ from field names (activityID, comment, lapStatsData, paceStatsData, typeID)
     * and must match those read in fromJSONObject.
     */
    public String toJSONString() {
        JSONObject js = new JSONObject();
        try {
            js.put("primaryKey", primaryKey);
            js.put("actionUrl", actionUrl);
            js.put("activityID", activityId);
            JSONArray ja_comments = new JSONArray();
            for (ActivityComment ac : comments) {
                ja_comments.put(ac.toJSONString());
            }
            js.put("comment", ja_comments);
            js.put("description", description);
            js.put("gpsData", gpsData.toJSONString());
            // put with a double throws JSONException for NaN or infinite values; the catch below
            // then ends serialization there, so every key after this one is left out of the
            // string.
            js.put("humidity", humidity);
            JSONArray ja_images = new JSONArray();
            for (ActivityImage ai : images) {
                ja_images.put(ai.toJSONString());
            }
            js.put("images", ja_images);
            js.put("isCommit", isCommit);
            js.put("isDelete", isDelete);
            js.put("isIndoor", isIndoor);
            js.put("isModify", isModify);
            js.put("isRace", isRace);
            JSONArray ja_laps = new JSONArray();
            for (ActivityLap el : lapStats) {
                ja_laps.put(el.toJSONString());
            }
            js.put("lapStatsData", ja_laps);
            js.put("mapViewUrl", mapViewUrl);
            js.put("nmeaVer", nmeaVer);
            js.put("ownerGID", ownerGID);
            js.put("ownerProfile", ownerProfile.toJSONString());
            js.put("paceStatsData", paceStats.toJSONString());
            js.put("postTime", postTime);
            js.put("startTime", startTime);
            js.put("staticMapUrl", staticMapUrl);
            js.put("stats", stats.toJSONString());
            js.put("temperature", temperature);
            js.put("timezone", timezone);
            js.put("title", title);
            js.put("typeID", typeId);
            js.put("visibility", visibility);
            js.put("weather", weather);
            js.put("sourceName", sourceName);
            js.put("analytics", analytics.toJSONString());
            js.put("heartRateSettings", heartRateSettings.toJSONString());

            js.put("updateTime", updateTime);
            js.put("isNeedRenew", isNeedRenew);
            js.put("isFetchAll", isFetchAll);
            js.put("isUserRead", isUserRead);
        } catch (JSONException ignored) {
        }
        return js.toString();
    }

    /**
     * Sends only the descriptive fields, stats and laps as JSON objects from toJSONObject, and GPS
     * samples as an array; ids, flags, URLs, comments and images are not included.
     */
    public JSONObject toUploadJSON() {
        JSONObject js = new JSONObject();
        try {
            js.put("title", title);
            js.put("description", description);
            js.put("timezone", timezone);

            // Here stats is a JSON object, unlike the embedded string stored by toJSONString.
            js.put("stats", stats.toJSONObject());

            js.put("visibility", visibility);
            js.put("typeID", typeId);
            js.put("ownerGID", ownerGID);
            JSONArray jsLapStats = new JSONArray();
            for (ActivityLap lap : lapStats) {
                jsLapStats.put(lap.toJSONObject());
            }
            js.put("lapStatsData", jsLapStats);

            js.put("sourceName", sourceName);
            // sourceID is derived from startTime, read with the pattern yyyy-MM-dd HH:mm:ss in
            // GMT; the result of MelridorUtils.toUnixTimestamp goes in unchanged.
            js.put("sourceID", MelridorUtils.toUnixTimestamp(startTime, "yyyy-MM-dd HH:mm:ss",
                    TimeZone.getTimeZone("GMT")));
            // Always sends 2 here, whatever the nmeaVer field holds.
            js.put("nmeaVer", 2);
            // GPS points go out as the array from getSampleJsonArray rather than the string form
            // used by toJSONString.
            js.put("gpsData", gpsData.getSampleJsonArray());
        } catch (JSONException ignored) {
        }
        return js;
    }

    /**
     * Produces the same keys and values as toUploadJSON, field for field, including the fixed
     * nmeaVer of 2.
     */
    public JSONObject toSubmitJSON() {
        JSONObject js = new JSONObject();
        try {
            js.put("title", title);
            js.put("description", description);
            js.put("timezone", timezone);

            js.put("stats", stats.toJSONObject());

            js.put("visibility", visibility);
            js.put("typeID", typeId);
            js.put("ownerGID", ownerGID);
            JSONArray jsLapStats = new JSONArray();
            for (ActivityLap lap : lapStats) {
                jsLapStats.put(lap.toJSONObject());
            }
            js.put("lapStatsData", jsLapStats);

            js.put("sourceName", sourceName);
            js.put("sourceID", MelridorUtils.toUnixTimestamp(startTime, "yyyy-MM-dd HH:mm:ss",
                    TimeZone.getTimeZone("GMT")));
            js.put("nmeaVer", 2);
            js.put("gpsData", gpsData.getSampleJsonArray());
        } catch (JSONException ignored) {
        }
        return js;
    }

    /**
     * Reads the form written by toJSONString. Fields are assigned in order inside one try block,
     * so the first JSONException ends the load: a record with no gpsData key makes new
     * JSONObject("") throw, leaving every field from humidity onward at its previous value while
     * primaryKey through description are already replaced.
     */
    public void fromJSONObject(JSONObject js) {
        try {
            primaryKey = js.optLong("primaryKey");
            actionUrl = js.optString("actionUrl");
            activityId = js.optInt("activityID");
            // A missing or non-array comment key gives null from optJSONArray, which parseComments
            // turns into an empty list.
            comments = parseComments(js.optJSONArray("comment"));
            description = js.optString("description");
            gpsData.loadFromJson(new JSONObject(js.optString("gpsData")));
            // optDouble gives NaN for a missing or non-numeric key unless a default is passed.
            humidity = (float) js.optDouble("humidity", 0);
            images = parseImages(js.optJSONArray("images"));
            isCommit = js.optBoolean("isCommit");
            isDelete = js.optBoolean("isDelete");
            isIndoor = js.optBoolean("isIndoor");
            isModify = js.optBoolean("isModify");
            isRace = js.optBoolean("isRace");
            lapStats = parseLapStats(js.optJSONArray("lapStatsData"));
            mapViewUrl = js.optString("mapViewUrl");
            nmeaVer = js.optInt("nmeaVer");
            ownerGID = js.optInt("ownerGID");
            // ownerProfile, paceStatsData, stats and analytics have no default string, so a
            // missing key throws here and stops the load the same way gpsData does.
            ownerProfile.fromJSON(new JSONObject(js.optString("ownerProfile")));
            paceStats.loadFromJson(new JSONObject(js.optString("paceStatsData")));
            postTime = js.optString("postTime");
            startTime = js.optString("startTime");
            staticMapUrl = js.optString("staticMapUrl");
            stats.loadFromJson(new JSONObject(js.optString("stats")));
            temperature = (float) js.optDouble("temperature", 0);
            timezone = js.optString("timezone");
            title = js.optString("title");
            typeId = js.optInt("typeID");
            visibility = js.optInt("visibility");
            weather = js.optString("weather");
            sourceName = js.optString("sourceName");
            analytics.loadFromJson(new JSONObject(js.optString("analytics")));
            // Only heartRateSettings falls back to "{}", so a stored record lacking this key still
            // loads, with the settings loaded from an empty object.
            heartRateSettings.loadFromJson(new JSONObject(js.optString("heartRateSettings", "{}")));

            updateTime = js.optString("updateTime");
            isNeedRenew = js.optBoolean("isNeedRenew");
            isFetchAll = js.optBoolean("isFetchAll");
            // A missing isUserRead counts as read (true); the other flags default to false.
            isUserRead = js.optBoolean("isUserRead", true);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Each element is read with optString and parsed as an object, so elements written as JSON
     * strings by toJSONString load, and a null array gives an empty list; an element that is not
     * valid object text throws JSONException, which fromJSONObject catches, abandoning the rest of
     * its load.
     */
    public ArrayList<ActivityComment> parseComments(JSONArray ja) throws JSONException {
        ArrayList<ActivityComment> comments = new ArrayList<>();
        if (ja != null) {
            for (int i = 0; i < ja.length(); i++) {
                ActivityComment ac = new ActivityComment();
                ac.loadFromJson(new JSONObject(ja.optString(i)));
                comments.add(ac);
            }
        }
        return comments;
    }

    /**
     * Same pattern as parseComments, applied to images.
     */
    public ArrayList<ActivityImage> parseImages(JSONArray ja) throws JSONException {
        ArrayList<ActivityImage> images = new ArrayList<>();
        if (ja != null) {
            for (int i = 0; i < ja.length(); i++) {
                ActivityImage ai = new ActivityImage();
                ai.loadFromJson(new JSONObject(ja.optString(i)));
                images.add(ai);
            }
        }
        return images;
    }

    /**
     * Same pattern again for laps; the returned list replaces lapStats rather than being merged
     * into it.
     */
    public ArrayList<ActivityLap> parseLapStats(JSONArray ja) throws JSONException {
        ArrayList<ActivityLap> lapStats = new ArrayList<>();
        if (ja != null) {
            for (int i = 0; i < ja.length(); i++) {
                ActivityLap al = new ActivityLap();
                al.loadFromJson(new JSONObject(ja.optString(i)));
                lapStats.add(al);
            }
        }
        return lapStats;
    }

    public void setPrimaryKey(long primaryKey) {
        this.primaryKey = primaryKey;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public int getActivityId() {
        return activityId;
    }

    public void setActivityId(int activityId) {
        this.activityId = activityId;
    }

    public ArrayList<ActivityComment> getComments() {
        return comments;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show in this activity and in
     * toJSONString.
     */
    public void setComments(ArrayList<ActivityComment> comments) {
        this.comments = comments;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public GpsTrack getGpsData() {
        return gpsData;
    }

    public void setGpsData(GpsTrack gpsData) {
        this.gpsData = gpsData;
    }

    public void setHumidity(float humidity) {
        this.humidity = humidity;
    }

    public ArrayList<ActivityImage> getImages() {
        return images;
    }

    public void setImages(ArrayList<ActivityImage> images) {
        this.images = images;
    }

    public void setIndoor(boolean indoor) {
        this.isIndoor = indoor;
    }

    public void setRace(boolean race) {
        this.isRace = race;
    }

    public ArrayList<ActivityLap> getLapStats() {
        return lapStats;
    }

    public void setLapStats(ArrayList<ActivityLap> lapStats) {
        this.lapStats = lapStats;
    }

    public String getMapViewUrl() {
        return mapViewUrl;
    }

    public void setMapViewUrl(String mapViewUrl) {
        this.mapViewUrl = mapViewUrl;
    }

    public void setNmeaVer(int nmeaVer) {
        this.nmeaVer = nmeaVer;
    }

    public void setOwnerGID(int ownerGID) {
        this.ownerGID = ownerGID;
    }

    public void setCommitted(boolean isCommit) {
        this.isCommit = isCommit;
    }

    public void setOwnerProfile(UserProfile ownerProfile) {
        this.ownerProfile = ownerProfile;
    }

    public PaceStats getPaceStats() {
        return paceStats;
    }

    public void setPaceStats(PaceStats paceStats) {
        this.paceStats = paceStats;
    }

    public void setPostTime(String postTime) {
        this.postTime = postTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getStaticMapUrl() {
        return staticMapUrl;
    }

    public void setStaticMapUrl(String staticMapUrl) {
        this.staticMapUrl = staticMapUrl;
    }

    public ActivityStats getStats() {
        return stats;
    }

    public void setStats(ActivityStats stats) {
        this.stats = stats;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public void setWeather(String weather) {
        this.weather = weather;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public ActivityAnalytics getAnalytics() {
        return analytics;
    }

    public void setAnalytics(ActivityAnalytics analytics) {
        this.analytics = analytics;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setNeedRenew(boolean isNeedRenew) {
        this.isNeedRenew = isNeedRenew;
    }

    public boolean isFetchAll() {
        return isFetchAll;
    }

    public void setUserRead(boolean isUserRead) {
        this.isUserRead = isUserRead;
    }

    public HeartRateSettings getHeartRateSettings() {
        return heartRateSettings;
    }

    // Read from the watch: how many NMEA records it holds for this activity, its record flag and
    // its category name.
    private int nmeaTotal = 0;
    private byte recordFlag = 0;
    private String category = "";

    public int getNmeaTotal() {
        return nmeaTotal;
    }

    public void setNmeaTotal(int nmeaTotal) {
        this.nmeaTotal = nmeaTotal;
    }

    public void setRecordFlag(byte recordFlag) {
        this.recordFlag = recordFlag;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
