/*
 * Lets the user pick a birthday during user-data setup. The current value is loaded from the host
 * SetUserDataActivity's unitPreferences and shown as yyyy / MM / dd, and tapping the field opens a
 * date picker. Dates later than today are rejected with a toast. An accepted date updates the held
 * field, the shown text and the calendar. The Next button writes the held birthday back to
 * unitPreferences and then asks the activity to advance with showStep(true).
 */
package com.melridor.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melridor.contract.MelridorUtils;
import com.melridor.run.general.R;
import com.melridor.ui.activity.SetUserDataActivity;
import com.melridor.ui.util.AppUtils;
import com.melridor.ui.util.DatePickerHelper;

import java.util.Calendar;
import java.util.Date;

/**
 * A simple {@link Fragment} subclass.
 */
public class BirthdayFragment extends Fragment {

    /**
     * Kept in step with birthday: it is set from the loaded value and again on each accepted pick.
     */
    private Calendar calendar = Calendar.getInstance();
    private Date birthday;

    public BirthdayFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_birthday, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final TextView birthdayView = (TextView) getView().findViewById(R.id.birthday);
        final Button nextButton = (Button) getView().findViewById(R.id.next);

        // Next starts enabled, so the loaded birthday can be saved unchanged without ever opening
        // the picker.
        nextButton.setEnabled(true);
        nextButton.setBackgroundResource(R.drawable.ic_login_button);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SetUserDataActivity) getActivity()).unitPreferences.setBirthday(birthday);
                ((SetUserDataActivity) getActivity()).showStep(true);
            }
        });
        // Read after the Next listener is attached but before any click can fire. The listener
        // therefore saves either this value or a later accepted pick.
        birthday = ((SetUserDataActivity) getActivity()).unitPreferences.getBirthday();
        calendar.setTime(birthday);
        birthdayView.setText(AppUtils.formatDate(birthday));

        birthdayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the currently held birthday, so a second tap starts from the
                // last accepted date rather than the stored one.
                DatePickerHelper picker = new DatePickerHelper(getActivity(), birthday);
                picker.show(v);
                picker.setListener(new DatePickerHelper.DatePickerListener() {
                    @Override
                    public void onDateSelected(Date date) {
                        // Both sides are zero-padded year-month-day strings, so string order
                        // equals date order at day precision. Picking today passes, any later day
                        // fails, and time of day plays no part.
                        if (MelridorUtils.formatDate(date, "yyyy-MM-dd").compareTo(MelridorUtils.formatDate(new Date(), "yyyy-MM-dd")) > 0) {
                            Toast.makeText(getActivity(), R.string.String_Date_Invalid, Toast.LENGTH_SHORT).show();
                        } else {
                            nextButton.setEnabled(true);
                            nextButton.setBackgroundResource(R.drawable.ic_login_button);
                            calendar.setTime(date);
                            birthdayView.setText(AppUtils.formatDate(date));
                            birthday = date;
                        }
                    }
                });
            }
        });
    }
}
