/*
 * Shows a bottom popup with three non-looping wheels for year, month and day, seeded from a given
 * date or the current date, and reports the chosen date through DatePickerListener when OK is
 * pressed. The constructor sets up the popup, then derives the selected year, month and day
 * strings and the matching day list, and only then binds the wheels, because the wheels read those
 * lists and strings. The year and month wheel listeners share dayList and swap it between the 28-,
 * 29-, 30- and 31-entry lists as the month or leap year changes, and the day wheel listener reads
 * from whichever list is current.
 */
package com.melridor.ui.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.melridor.run.general.R;
import com.melridor.ui.view.LoopView;
import com.melridor.ui.view.OnItemSelectedListener;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DatePickerHelper {
    private List<String> yearList;
    private List<String> monthList;
    /**
     * Points at one of the DateOptions day lists; its size is compared against 28, 29, 30 and 31
     * to tell which list is current, so the day wheel is only given a new list when the length
     * really changes.
     */
    private List<String> dayList;
    /**
     * Selected parts are kept as strings; month and day are one-based, so January is "1", and they
     * are parsed back to integers when the wheels are placed and when OK builds the date.
     */
    private String selectedYear;
    private String selectedMonth;
    private String selectedDay;
    private final PopupWindow popup;
    private final View mView;
    /**
     * Year of the moment the picker was built, used only to place the year wheel.
     */
    private String currentYear;
    private Date initialDate;

    /**
     * Passing true to PopupWindow makes it focusable; a null date is replaced by the current date
     * before initDate reads it.
     */
    public DatePickerHelper(Context context, Date date) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.picker_birth, null);
        popup = new PopupWindow(mView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
        initialDate = date;
        if (initialDate == null) {
            initialDate = new Date();
        }
        setupPopup();
        initDate();
        initView();
    }

    private void setupPopup() {
        popup.setAnimationStyle(android.R.style.Animation_InputMethod);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        // A background drawable is set so that, with outside touch enabled, tapping outside the
        // popup dismisses it.
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Reads the current year first, then reuses the same Calendar for initialDate; Calendar.MONTH
     * is zero-based, hence the +1, so a date in February gives "2".
     */
    private void initDate() {
        final Calendar myCal = Calendar.getInstance();
        myCal.setTime(new Date());
        currentYear = Integer.toString(myCal.get(Calendar.YEAR));
        myCal.setTime(initialDate);
        selectedYear = Integer.toString(myCal.get(Calendar.YEAR));
        selectedMonth = Integer.toString(myCal.get(Calendar.MONTH) + 1);
        selectedDay = Integer.toString(myCal.get(Calendar.DAY_OF_MONTH));
        yearList = DateOptions.getYearList();
        monthList = DateOptions.getMonthList();
        // February picks 29 or 28 days from DateOptions.isLeapYear; months 1 to 12 all fall into
        // one of the three branches, so dayList is always set here.
        if (selectedMonth.equals("2")) {
            if (DateOptions.isLeapYear(selectedYear)) {
                dayList = DateOptions.getDays29();
            } else {
                dayList = DateOptions.getDays28();
            }
        } else if (selectedMonth.equals("1") || selectedMonth.equals("3") || selectedMonth.equals("5")
                || selectedMonth.equals("7") || selectedMonth.equals("8") || selectedMonth.equals("10")
                || selectedMonth.equals("12")) {
            dayList = DateOptions.getDays31();
        } else if (selectedMonth.equals("4") || selectedMonth.equals("6") || selectedMonth.equals("9")
                || selectedMonth.equals("11")) {
            dayList = DateOptions.getDays30();
        }
    }

    private void initView() {
        final Button btnCancel = (Button) mView.findViewById(R.id.btnCancel);
        final Button btnOK = (Button) mView.findViewById(R.id.btnOK);
        final LoopView loop = (LoopView) mView.findViewById(R.id.loopView1);
        final LoopView loop1 = (LoopView) mView.findViewById(R.id.loopView2);
        final LoopView loop2 = (LoopView) mView.findViewById(R.id.loopView3);
        // Example for the year index below: a start date five years before the current year gives
        // 99 - 5 = 94, and a date in the current year gives 99.
        loop.setList(yearList);
        loop.setNotLoop();
        // the current year sits at index 99 of the year list
        loop.setCurrentItem(99 - (Integer.parseInt(currentYear) - Integer.parseInt(selectedYear)));
        loop1.setList(monthList);
        loop1.setNotLoop();
        // Month and day wheels are zero-indexed while the strings are one-based, so the third day
        // of a month lands on index 2.
        loop1.setCurrentItem(Integer.parseInt(selectedMonth) - 1);
        loop2.setList(dayList);
        loop2.setNotLoop();
        loop2.setCurrentItem(Integer.parseInt(selectedDay) - 1);
        loop.setColor(0x00000000, Color.parseColor("#ff6005"), 0x00000000);
        loop1.setColor(0x00000000, Color.parseColor("#ff6005"), 0x00000000);
        loop2.setColor(0x00000000, Color.parseColor("#ff6005"), 0x00000000);
        // An empty entry in the year list falls back to "1990". Only February depends on the year,
        // so the day list is swapped between 29 and 28 entries only when the month is "2" and the
        // current size is wrong; moving from a leap year to a non-leap year while on February
        // replaces the 29-day list with the 28-day one.
        loop.setListener(new OnItemSelectedListener() {
            @Override
            public void onSelected(int index) {
                selectedYear = yearList.get(index);
                if (TextUtils.isEmpty(selectedYear)) {
                    selectedYear = "1990";
                }
                if (!TextUtils.isEmpty(selectedMonth) && selectedMonth.equals("2")) {
                    if (DateOptions.isLeapYear(selectedYear) && dayList.size() != 29) {
                        dayList = DateOptions.getDays29();
                        loop2.setList(dayList);
                    } else if (!DateOptions.isLeapYear(selectedYear) && dayList.size() != 28) {
                        dayList = DateOptions.getDays28();
                        loop2.setList(dayList);
                    }
                }
                // If the kept day no longer fits, for example day "29" after switching to a
                // 28-entry list, the day wheel is moved to its last entry, index 27.
                if (Integer.parseInt(selectedDay) > dayList.size()) {
                    loop2.setCurrentItem(dayList.size() - 1);
                }
            }
        });
        // An empty month entry falls back to "1". The day list is replaced only when its size
        // differs from the month's length, so moving between two months of equal length, such as
        // January to March, keeps the wheel's list.
        loop1.setListener(new OnItemSelectedListener() {
            @Override
            public void onSelected(int index) {
                selectedMonth = monthList.get(index);
                if (TextUtils.isEmpty(selectedMonth)) {
                    selectedMonth = "1";
                }
                if (selectedMonth.equals("2")) {
                    // February needs a non-empty year to decide between 29 and 28; with an empty
                    // year the current list stays.
                    if (!TextUtils.isEmpty(selectedYear) && DateOptions.isLeapYear(selectedYear) && dayList.size() != 29) {
                        dayList = DateOptions.getDays29();
                        loop2.setList(dayList);
                    } else if (!TextUtils.isEmpty(selectedYear) && !DateOptions.isLeapYear(selectedYear) && dayList.size() != 28) {
                        dayList = DateOptions.getDays28();
                        loop2.setList(dayList);
                    }
                } else if (selectedMonth.equals("1") || selectedMonth.equals("3") || selectedMonth.equals("5")
                        || selectedMonth.equals("7") || selectedMonth.equals("8") || selectedMonth.equals("10")
                        || selectedMonth.equals("12")) {
                    if (dayList.size() != 31) {
                        dayList = DateOptions.getDays31();
                        loop2.setList(dayList);
                    }
                } else if (selectedMonth.equals("4") || selectedMonth.equals("6") || selectedMonth.equals("9")
                        || selectedMonth.equals("11")) {
                    if (dayList.size() != 30) {
                        dayList = DateOptions.getDays30();
                        loop2.setList(dayList);
                    }
                }
                if (Integer.parseInt(selectedDay) > dayList.size()) {
                    loop2.setCurrentItem(dayList.size() - 1);
                }
            }
        });
        // Only the day wheel writes selectedDay; an empty entry becomes "1".
        loop2.setListener(new OnItemSelectedListener() {
            @Override
            public void onSelected(int index) {
                selectedDay = dayList.get(index);
                if (TextUtils.isEmpty(selectedDay)) {
                    selectedDay = "1";
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        // Dismisses first, then builds the date; set(year, month, day) changes only those three
        // fields, so the time of day from Calendar.getInstance is kept, and the month is shifted
        // back to zero-based. setListener must have been called before OK is pressed, since
        // listener is used without a check.
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popup.dismiss();
                final Calendar cal = Calendar.getInstance();
                cal.set(Integer.parseInt(selectedYear), Integer.parseInt(selectedMonth) - 1, Integer.parseInt(selectedDay));
                listener.onDateSelected(cal.getTime());
            }
        });
    }

    /**
     * Shows the full-width popup anchored to the bottom of the window that parent belongs to.
     */
    public void show(View parent) {
        popup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    private DatePickerListener listener;

    public void setListener(DatePickerListener listener) {
        this.listener = listener;
    }

    public interface DatePickerListener {
        void onDateSelected(Date date);
    }
}
