/*
 * Holds one device's record (product line, MAC address, UUID, a details string, last sync time,
 * battery text and display name) with commit, delete, modify and active flags. toJSONString and
 * fromJSONObject round-trip every field under keys equal to the field names, storing the sync time
 * as epoch milliseconds. getModel and getInfo read the product line and details under other names.
 */
package com.melridor.health;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRecord {
    private long primaryKey;

    private int gid = 0;
    private String productLine = "";
    private String macAddress = "";
    private String uuid = "";
    private String details = "";
    /**
     * Starts at construction time; fromJSONObject replaces it with new Date(0) when lastSyncTime
     * is missing.
     */
    private Date lastSyncTime = new Date();
    private String lastBatteryInfo = "";
    private boolean isCommit = false;
    private boolean isDelete = false;
    private boolean isModify = false;
    private boolean active = false;
    private String displayName = "";

    public DeviceRecord() {

    }

    /**
     * Only JSONException is caught, so a null lastSyncTime makes getTime throw
     * NullPointerException out of this method.
     */
    public String toJSONString() {
        JSONObject js = new JSONObject();
        try {
            js.put("primaryKey", primaryKey);
            js.put("gid", this.gid);
            js.put("productLine", this.productLine);
            js.put("macAddress", this.macAddress);
            js.put("uuid", this.uuid);
            // details goes in as one string value, so any JSON text inside it is kept escaped
            // rather than nested.
            js.put("details", this.details);
            js.put("lastSyncTime", this.lastSyncTime.getTime());
            js.put("lastBatteryInfo", this.lastBatteryInfo);
            js.put("isCommit", isCommit);
            js.put("isDelete", isDelete);
            js.put("isModify", this.isModify);
            js.put("active", this.active);
            js.put("displayName", this.displayName);
        } catch (JSONException e) {
        }
        return js.toString();
    }

    /**
     * Every key is read with an opt getter, so missing keys give 0, empty strings or false, and no
     * field keeps its previous value.
     */
    public void fromJSONObject (JSONObject js) {
        this.primaryKey = js.optLong("primaryKey");
        this.gid = js.optInt("gid");
        this.productLine = js.optString("productLine");
        this.macAddress = js.optString("macAddress");
        this.uuid = js.optString("uuid");
        this.details = js.optString("details");
        this.lastSyncTime = new Date(js.optLong("lastSyncTime"));
        this.lastBatteryInfo = js.optString("lastBatteryInfo");
        this.isCommit = js.optBoolean("isCommit");
        this.isDelete = js.optBoolean("isDelete");
        this.isModify = js.optBoolean("isModify");
        this.active = js.optBoolean("active");
        this.displayName = js.optString("displayName");
    }

    public void setPrimaryKey(long primaryKey) {
        this.primaryKey = primaryKey;
    }

    /**
     * gid has no getter; it leaves the object only through toJSONString.
     */
    public void setGid(int gid) {
        this.gid = gid;
    }

    public String getProductLine() {
        return productLine;
    }

    public void setProductLine (String productLine) {
        this.productLine = productLine;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public Date getLastSyncTime() {
        return lastSyncTime;
    }

    /**
     * Stores the caller's Date object itself; changing that Date later changes the stored sync
     * time.
     */
    public void setLastSyncTime(Date lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public String getLastBatteryInfo() {
        return lastBatteryInfo;
    }

    public void setLastBatteryInfo(String lastBatteryInfo) {
        this.lastBatteryInfo = lastBatteryInfo;
    }

    /**
     * Commit state as last set or loaded; setCommit and fromJSONObject are its only writers.
     */
    public boolean isCommit () {
        return this.isCommit;
    }

    public void setCommit(boolean commit) {
        isCommit = commit;
    }

    /** Marks the record as removed (the watch flow keeps it until the cloud knows). */
    public void setDelete(boolean delete) {
        isDelete = delete;
    }

    /** The watch flow's in-use flag, set when a watch is paired. */
    public void setActive(boolean active) {
        this.active = active;
    }

    /** The watch's display name, empty until the watch gives one. */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** The watch model, "GoWatch820i", "GoWatchXPRO" or "GoWatch110i", kept as the product line. */
    public String getModel() {
        return productLine;
    }

    /** The device's settings JSON (pairCode, serialNumber, firmwareVersion, ...), kept as the details. */
    public String getInfo() {
        return getDetails();
    }
}
