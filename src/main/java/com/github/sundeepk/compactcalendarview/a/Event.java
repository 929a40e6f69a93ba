/*
 * A value object for a calendar event holding a color, a time in milliseconds and an arbitrary
 * data payload, with value-based equality and a matching hash.
 */
package com.github.sundeepk.compactcalendarview.a;

public class Event {

  private int color;
  private long timeInMillis;
  private Object data;

  public int getColor() {
    return color;
  }

  /**
   * Two events are equal only when color, time and data all match; a null data equals only another
   * null data.
   */
  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Event event = (Event) o;

    if (color != event.color) return false;
    if (timeInMillis != event.timeInMillis) return false;
    return !(data != null ? !data.equals(event.data) : event.data != null);
  }

  @Override public int hashCode() {
    int result = color;
    result = 31 * result + (int) (timeInMillis ^ (timeInMillis >>> 32));
    result = 31 * result + (data != null ? data.hashCode() : 0);
    return result;
  }

  @Override public String toString() {
    return "Event{"
        + "color="
        + color
        + ", timeInMillis="
        + timeInMillis
        + ", data="
        + data
        + '}';
  }
}
