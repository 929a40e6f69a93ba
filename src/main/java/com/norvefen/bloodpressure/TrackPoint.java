/*
 * Holds one sampled track position: speed, heading, status and accessory states, direction,
 * odometer, user id, and its date and time strings. Points order by a numeric key built from the
 * date and time, so sorting a list of them puts earlier samples first. A sample missing its date
 * or time gets key -1.
 */
package com.norvefen.bloodpressure;

public class TrackPoint implements Comparable {
    private float speed = 0.0f;
    private float heading = 0.0f;
    private int status = 0;
    private int accState = 0;
    private int direction = 0;
    private String date;
    private String time;
    private String userId;
    private int odometer = 0;

    @Override
    public int compareTo(Object o) {
        // The raw Comparable parameter is cast without a check, so comparing with anything other
        // than a TrackPoint throws ClassCastException.
        return timeDifference((TrackPoint) o);
    }

    public int timeDifference(TrackPoint t) {

        // Clamping to the int range keeps the sign of the long difference: key -1 against
        // 2403011230 gives -2403011231, which clamps to Integer.MIN_VALUE, while a plain int cast
        // would wrap it to the positive 1891956065.
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, this.getTimeKey() - t.getTimeKey()));
    }

    // Sortable key built from the date (without its first two characters) and the hour and minute of the time; -1 if either is missing.
    public long getTimeKey() {
        long result = -1;
        if ((date != null) && (time != null))
            result = Long.parseLong(date.substring(2) + time.substring(0, 2) + time.substring(3, 5));
        return result;
    }

    public void setUserID(String user){
        this.userId=user;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getHeading() {
        return heading;
    }

    public void setHeading(float heading) {
        this.heading = heading;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setAccState(int acc) {
        this.accState = acc;
    }

    public int getAccState() {
        return this.accState;
    }

    public void setOdometer(int odo) {
        this.odometer = odo;
    }

    public void setDirection(int a) {
        this.direction = a;
    }
    public int getDirection(){
        return this.direction;
    }
}
