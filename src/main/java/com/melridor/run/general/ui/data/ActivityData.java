/*
 * A plain holder for eleven text values, each with a getter and setter that store and return the
 * reference unchanged. Nothing is converted, validated or defaulted here, so every value is null
 * until its setter runs. Callers that need numbers parse them themselves.
 */
package com.melridor.run.general.ui.data;

/**
 * One activity summary read from a watch, its values kept as text as the sync services parse them.
 */
public class ActivityData {
    /**
     * Kept exactly as received; no date or time format is checked or normalised here.
     */
    private String startTime;
    private String distance;
    private String steps;
    private String calories;
    private String speed;
    private String duration;
    private String type;
    private String status;
    private String lapCount;
    private String averageHeartRate;
    /**
     * Like the other counts here, this is text, so a caller must parse it and handle a null or
     * non-numeric value before doing arithmetic with it.
     */
    private String dataCount;

    public String getStartTime() {
        return startTime;
    }

    /**
     * Any string is accepted, including null or an empty one; a later getStartTime returns that
     * same value.
     */
    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getSteps() {
        return steps;
    }

    public void setSteps(String steps) {
        this.steps = steps;
    }

    public String getCalories() {
        return calories;
    }

    public void setCalories(String calories) {
        this.calories = calories;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLapCount() {
        return lapCount;
    }

    public void setLapCount(String lapCount) {
        this.lapCount = lapCount;
    }

    public String getAverageHeartRate() {
        return averageHeartRate;
    }

    public void setAverageHeartRate(String averageHeartRate) {
        this.averageHeartRate = averageHeartRate;
    }

    public String getDataCount() {
        return dataCount;
    }

    public void setDataCount(String dataCount) {
        this.dataCount = dataCount;
    }
}
