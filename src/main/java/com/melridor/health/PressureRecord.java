/*
 * Holds a record with start, target and weekly target weights, a start and end date, and commit,
 * delete and modify flags. It is written out as a JSON string and restored from a JSONObject.
 * Dates are stored as epoch milliseconds, and timestampForCompare follows startDate whenever
 * setStartDate is used.
 */
package com.melridor.health;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PressureRecord
{
    private long primaryKey;
    private int gid = 0;
    private boolean isGoalActive = false;
    private float startWeight = 0.0f;
    private float targetWeight = 0.0f;
    private float targetWeightThisWeek = 0.0f;
    private Date startDate = new Date();
    private Date endDate = new Date();
    /**
     * Starts out equal to the construction time of startDate.
     */
    private long timestampForCompare = startDate.getTime();
    private boolean isCommit = false;
    private boolean isDelete = false;
    private boolean isModify = false;

    public String toJSONString()
    {
        JSONObject json_obj = new JSONObject();
        try
        {
            json_obj.put("primaryKey", primaryKey);
            json_obj.put("gid", gid);
            json_obj.put("isGoalActive", isGoalActive);
            // A NaN weight would make put throw JSONException, so a NaN weight key is left out
            // and fromJSON reads it back as NaN.
            if (!Float.isNaN(startWeight))
                json_obj.put("startWeight", startWeight);
            if (!Float.isNaN(targetWeight))
                json_obj.put("targetWeight", targetWeight);
            // This key is capitalised unlike the others, and fromJSON reads the same spelling, so
            // the two must change together.
            if (!Float.isNaN(targetWeightThisWeek))
                json_obj.put("TargetWeightThisWeek", targetWeightThisWeek);
            json_obj.put("startDate", startDate.getTime());
            json_obj.put("endDate", endDate.getTime());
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

    /**
     * Absent keys fall back to org.json defaults: 0 for numbers and dates, so a missing date
     * becomes the epoch, and false for flags.
     */
    public void fromJSON(JSONObject json_obj)
    {
        primaryKey = json_obj.optLong("primaryKey");
        gid = json_obj.optInt("gid");
        isGoalActive = json_obj.optBoolean("isGoalActive");
        startWeight = (float)json_obj.optDouble("startWeight");
        targetWeight = (float)json_obj.optDouble("targetWeight");
        targetWeightThisWeek = (float)json_obj.optDouble("TargetWeightThisWeek");
        startDate = new Date(json_obj.optLong("startDate"));
        endDate = new Date(json_obj.optLong("endDate"));
        // Restored as stored rather than derived from startDate, so the two can differ after
        // reading.
        timestampForCompare = json_obj.optLong("timestampForCompare");
        isCommit = json_obj.optBoolean("isCommit");
        isDelete = json_obj.optBoolean("isDelete");
        isModify = json_obj.optBoolean("isModify");
    }

    public void setPrimaryKey(long primaryKey)
    {
        this.primaryKey = primaryKey;
    }

    public float getTargetWeight()
    {
        return targetWeight;
    }

    public void setTargetWeight(float targetWeight)
    {
        this.targetWeight = targetWeight;
    }

    /**
     * Keeps timestampForCompare in step with the new start date; setEndDate does not change it.
     */
    public void setStartDate(Date startDate)
    {
        this.startDate = startDate;
        this.timestampForCompare = this.startDate.getTime();
    }

    public void setEndDate(Date endDate)
    {
        this.endDate = endDate;
    }

    public long getTimestampForCompare()
    {
        return timestampForCompare;
    }

    public boolean isCommit()
    {
        return isCommit;
    }
}
