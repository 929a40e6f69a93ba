package com.melridor.customizeclass.data;

/**
 * The per-activity or per-lap detail a watch reports beside the summary: steps, calories, heart
 * rate, pace, strokes and whether the values are valid.
 */
public class ActivityDetail {
    private int steps;
    private int calories;
    private int heartRate;
    private int pace;
    private int strokes;
    /**
     * Setters store the value as given, with no range or sign check, so zero and negative values
     * pass through unchanged.
     */
    private int valid;

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public void setPace(int pace) {
        this.pace = pace;
    }

    public void setStrokes(int strokes) {
        this.strokes = strokes;
    }

    public void setValid(int valid) {
        this.valid = valid;
    }
}
