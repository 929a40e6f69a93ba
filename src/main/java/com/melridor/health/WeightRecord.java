/*
 * Holds one weight reading with its input source, timestamp and sync flags. toJSONString writes
 * the storage form with the timestamp in epoch milliseconds, which fromJSON reads back. toString
 * uses the same keys but stores the Date itself. toFormattedJSON gives string values with a
 * formatted time and a zone offset. setTimestamp keeps timestampForCompare in step, and
 * setTimestampForCompare can override it afterwards.
 */
package com.melridor.health;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import com.melridor.contract.MelridorUtils;

public class WeightRecord
{
    private long primaryKey;
    private int gid = 0;
    private float weight = 0.0f;
    private String inputSource = "";
    private Date timestamp = new Date();
    private long timestampForCompare = timestamp.getTime();
    private boolean isCommit = false;
    /**
     * Set only through its setter; it is not included in any JSON form and is not restored by
     * fromJSON.
     */
    private long lastUpdateTime;
    private boolean isDelete = false;
    private boolean isModify = false;

    public String toJSONString()
    {
        JSONObject json_obj = new JSONObject();
        try
        {
            json_obj.put("primaryKey", primaryKey);
            json_obj.put("gid", gid);
            // org.json rejects a NaN weight with a JSONException; the catch then returns an object
            // holding only primaryKey and gid.
            json_obj.put("weight", weight);
            json_obj.put("inputSource", inputSource);
            json_obj.put("timestamp", timestamp.getTime());
            json_obj.put("timestampForCompare", timestampForCompare);
            json_obj.put("isCommit", isCommit);
            json_obj.put("isDelete", isDelete);
            json_obj.put("isModify", isModify);
        }
        catch(JSONException e)
        {
        }

        return json_obj.toString();
    }

    @Override
    public String toString()
    {
        JSONObject json_obj = new JSONObject();
        try
        {
            json_obj.put("primaryKey", primaryKey);
            json_obj.put("gid", gid);
            json_obj.put("weight", weight);
            json_obj.put("inputSource", inputSource);
            // Writes the Date through its own string form, so fromJSON would read this timestamp
            // as 0.
            json_obj.put("timestamp", timestamp);
            json_obj.put("timestampForCompare", timestampForCompare);
            json_obj.put("isCommit", isCommit);
            json_obj.put("isDelete", isDelete);
            json_obj.put("isModify", isModify);
        }
        catch(JSONException e)
        {
        }

        return json_obj.toString();
    }

    public JSONObject toFormattedJSON()
    {
        JSONObject json_obj = new JSONObject();
        try
        {
            json_obj.put("timestamp", MelridorUtils.formatDate(timestamp, "yyyy-MM-dd HH:mm:ss"));
            // The offset comes from MelridorUtils for this reading's own timestamp.
            json_obj.put("timezone", MelridorUtils.getTimeZoneOffset(timestamp));
            // memberID is always the constant "1".
            json_obj.put("memberID", "1");
            json_obj.put("inputSource", inputSource);
            // Written as text; for example, 72.5f becomes "72.5".
            json_obj.put("weight", String.valueOf(weight));
        }
        catch(JSONException e)
        {
        }

        return json_obj;
    }

    public void fromJSON(JSONObject json_obj)
    {
        primaryKey = json_obj.optLong("primaryKey");
        gid = json_obj.optInt("gid");
        // A missing weight reads as NaN and a missing timestamp as the epoch; lastUpdateTime is
        // not restored.
        weight = (float)json_obj.optDouble("weight");
        inputSource = json_obj.optString("inputSource");
        timestamp = new Date(json_obj.optLong("timestamp"));
        timestampForCompare = json_obj.optLong("timestampForCompare");
        isCommit = json_obj.optBoolean("isCommit");
        isDelete = json_obj.optBoolean("isDelete");
        isModify = json_obj.optBoolean("isModify");
    }

    public void setPrimaryKey(long primaryKey)
    {
        this.primaryKey = primaryKey;
    }

    public float getWeight()
    {
        return weight;
    }

    public void setWeight(float weight)
    {
        this.weight = weight;
    }

    public void setInputSource(String inputSource)
    {
        this.inputSource = inputSource;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
        this.timestampForCompare = this.timestamp.getTime();
    }

    /**
     * Overrides the value that setTimestamp derived; a later setTimestamp call replaces it again.
     */
    public void setTimestampForCompare(long timestampForCompare)
    {
        this.timestampForCompare = timestampForCompare;
    }

    public long getTimestampForCompare()
    {
        return timestampForCompare;
    }

    public void setCommit(boolean isCommit)
    {
        this.isCommit = isCommit;
    }

    /** When the cloud last changed this record (ms). */
    public void setLastUpdateTime(long lastUpdateTime)
    {
        this.lastUpdateTime = lastUpdateTime;
    }
}
