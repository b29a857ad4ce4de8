/*
 * Wraps the platform time and date pickers in DialogFragments that open on the current time or
 * date and pass the user's choice to a PickerCallBack. showTimePickerDialog and
 * showDatePickerDialog create a fragment, show it and store the callback, which onTimeSet or
 * onDateSet later invokes with three ints.
 */
package com.android.qmaker.core.uis.dialogs;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;

public class PickerDialog {
    /**
     * The three ints depend on the picker: hour of day, minute and 0 for time; year, month and day
     * of month for date.
     */
    public abstract static class PickerCallBack {
        public abstract void onPick(View view, int param1, int param2, int param3);
    }

    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        @Override
        public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            // HOUR_OF_DAY is in the range 0-23; the picker shows it in 12- or 24-hour form
            // according to the device setting.
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        /**
         * No seconds are picked, so the third value is always 0. mCallBack is a plain field and is
         * not restored if the system recreates the fragment; it is then null and the check drops
         * the pick.
         */
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Forward the chosen time to the callback
            if (mCallBack != null)
                mCallBack.onPick(view, hourOfDay, minute, 0);
        }

        PickerCallBack mCallBack;

        /**
         * Stores the callback before showing, so it is in place before any selection can arrive.
         */
        public void show(FragmentManager manager, String tag, PickerCallBack callBack) {
            mCallBack = callBack;
            super.show(manager, tag);
        }
    }


    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based (January is 0), the same convention the date picker
            // reports back, so onPick's second value is 0-11.
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // Forward the chosen date to the callback
            if (mCallBack != null)
                mCallBack.onPick(view, year, month, dayOfMonth);
        }

        PickerCallBack mCallBack;
    }

    public PickerDialog() {

    }

    public void showTimePickerDialog(FragmentManager manager, PickerCallBack mCallBack) {
        DialogFragment newFragment = new TimePickerFragment();
        // The callback is stored just after show(). show() only commits a fragment transaction, so
        // no pick can arrive before the field is set.
        newFragment.show(manager, "timePicker");
        ((TimePickerFragment) newFragment).mCallBack = mCallBack;
    }

    public void showDatePickerDialog(FragmentManager manager, PickerCallBack mCallBack) {
        DialogFragment newFragment = new DatePickerFragment();
        // DatePickerFragment has no show overload that takes a callback, so the callback is set on
        // the field after show(), as for the time picker.
        newFragment.show(manager, "datePicker");
        ((DatePickerFragment) newFragment).mCallBack = mCallBack;
    }

}
