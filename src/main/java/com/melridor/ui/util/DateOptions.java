package com.melridor.ui.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The entries of the date wheels: the last 100 years up to this one, the months "1".."12" and the
 * days of a 28-, 29-, 30- or 31-day month.
 */
public class DateOptions {

    public static List<String> getYearList() {
        // The list holds exactly 100 entries; index i holds year - 99 + i.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        List<String> years = new ArrayList<>();
        // The current year is at index 99.
        for (int i = year - 99; i <= year; i++)
            years.add(Integer.toString(i));
        return years;
    }

    public static List<String> getMonthList() {
        return numbers(12);
    }

    public static List<String> getDays28() {
        return numbers(28);
    }

    public static List<String> getDays29() {
        return numbers(29);
    }

    public static List<String> getDays30() {
        return numbers(30);
    }

    public static List<String> getDays31() {
        return numbers(31);
    }

    public static boolean isLeapYear(String year) {
        // A non-numeric string makes parseInt throw NumberFormatException.
        int y = Integer.parseInt(year);
        // Gregorian rule: 2000 is a leap year, 1900 is not.
        return (y % 4 == 0 && y % 100 != 0) || y % 400 == 0;
    }

    /**
     * Values start at "1", so the value at index i is i + 1.
     */
    private static List<String> numbers(int count) {
        List<String> list = new ArrayList<>();
        for (int i = 1; i <= count; i++)
            list.add(Integer.toString(i));
        return list;
    }
}
