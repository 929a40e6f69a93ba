/*
 * Holds a step count together with a list of step values, calories, distance, a timestamp, a
 * source name and sync flags. toJSONString writes the storage form with the timestamp in epoch
 * milliseconds, which fromJSON reads back. toString writes the same keys but stores the Date
 * itself, so fromJSON would read that timestamp as 0. toFormattedJSON gives string values and a
 * local-time timestamp. setTimestamp keeps timestampForCompare in step with the timestamp.
 */
package com.melridor.health;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.melridor.contract.MelridorUtils;

public class StepRecord3
{
    private long primaryKey;
    private int gid = 0;
    private int steps = 0;
    private ArrayList<Integer> manageSteps = new ArrayList<Integer>();
    private int calories = 0;
    private int distance = 0;
    private Date timestamp = new Date();
    /**
     * Starts out as the construction time of timestamp. setTimestamp keeps the two equal, while
     * fromJSON restores each one separately.
     */
    private long timestampForCompare = timestamp.getTime();
    private String sourceName = "";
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
            json_obj.put("steps", steps);
            JSONArray jsonArray = new JSONArray();
            // manageSteps is written as a plain JSON array of ints, which toIntegerList reads back
            // in the same order.
            for(Integer step : manageSteps){
                jsonArray.put(step.intValue());
            }
            json_obj.put("manageSteps",jsonArray);
            json_obj.put("calories", calories);
            json_obj.put("distance", distance);
            json_obj.put("timestamp", timestamp.getTime());
            json_obj.put("timestampForCompare", timestampForCompare);
            json_obj.put("sourceName", sourceName);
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
            json_obj.put("steps", steps);
            JSONArray jsonArray = new JSONArray();
            for(Integer step : manageSteps){
                jsonArray.put(step.intValue());
            }
            json_obj.put("manageSteps",jsonArray);
            json_obj.put("calories", calories);
            json_obj.put("distance", distance);
            // The Date is stored as its own string form rather than as milliseconds.
            json_obj.put("timestamp", timestamp);
            json_obj.put("timestampForCompare", timestampForCompare);
            json_obj.put("sourceName", sourceName);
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
            // Each number is written as a string; for example, 1200 steps become "1200".
            json_obj.put("steps", String.valueOf(steps));
            json_obj.put("calories", String.valueOf(calories));
            json_obj.put("distance", String.valueOf(distance));
            // Formatted in the device's default time zone.
            json_obj.put("timestamp", MelridorUtils.formatDate(timestamp, "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault()));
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
        steps = json_obj.optInt("steps");
        // A missing array gives an empty list rather than null.
        manageSteps = toIntegerList(json_obj.optJSONArray("manageSteps"));
        calories = json_obj.optInt("calories");
        distance = json_obj.optInt("distance");
        // Absent keys give org.json defaults: 0 for numbers, so a missing timestamp becomes the
        // epoch, and false for flags.
        timestamp = new Date(json_obj.optLong("timestamp"));
        timestampForCompare = json_obj.optLong("timestampForCompare");
        sourceName = json_obj.optString("sourceName");
        isCommit = json_obj.optBoolean("isCommit");
        isDelete = json_obj.optBoolean("isDelete");
        isModify = json_obj.optBoolean("isModify");
    }
//把JSONarray类型转换为ArrayList<Integer>
    public ArrayList<Integer> toIntegerList(JSONArray jsonArray){
        // Returns an empty list for null input. Each element goes through optInt, so [120, "35",
        // "x"] becomes [120, 35, 0].
        ArrayList<Integer> manageStepsIntegerArray =new ArrayList<Integer>();
        if(jsonArray!=null){
            for(int i=0;i<jsonArray.length();i++){
                manageStepsIntegerArray.add(jsonArray.optInt(i));
            }
        }
        return manageStepsIntegerArray;
    }
    public void setPrimaryKey(long primaryKey)
    {
        this.primaryKey = primaryKey;
    }

    public void setGid(int gid)
    {
        this.gid = gid;
    }

    public int getSteps()
    {
        return steps;
    }

    public void setSteps(int steps)
    {
        this.steps = steps;
    }

    /**
     * Returns the live list, so changes the caller makes show up in later serialisation.
     */
    public ArrayList<Integer> getManageSteps()
    {
        return manageSteps;
    }

    /**
     * Stores the given list itself without copying it.
     */
    public void setManageSteps(ArrayList<Integer> manageSteps)
    {
        this.manageSteps = manageSteps;
    }

    public int getCalories()
    {
        return calories;
    }

    public void setCalories(int calories)
    {
        this.calories = calories;
    }

    public int getDistance()
    {
        return distance;
    }

    public void setDistance(int distance)
    {
        this.distance = distance;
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

    public long getTimestampForCompare()
    {
        return timestampForCompare;
    }

    public String getSourceName()
    {
        return sourceName;
    }

    public void setSourceName(String sourceName)
    {
        this.sourceName = sourceName;
    }

    public void setCommit(boolean isCommit)
    {
        this.isCommit = isCommit;
    }

	/**
	 * Returns the same Date object as getTimestamp, not a copy.
	 */
	public Date getStartTime() {
		return getTimestamp();
	}
}
