/*
 * Dialog fragment that returns a picked day to a target fragment. newInstance stores the optional
 * start date in the arguments and sets the target. onCreateDialog reads that date back to preset
 * the dialog, and onDateSet builds the result and calls the target.
 */
package com.selreto.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Date picker dialog preset to a date, or to today when there is none. The picked day, at midnight
 * local time, goes back to the target fragment.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface Listener {
        void onDatePickerFragmentSet(DatePickerFragment datePickerFragment, Date date);
    }

    /**
     * The bound T extends Fragment & Listener makes the compiler check that the target is both
     * types, which the cast in onDateSet relies on.
     */
    public static <T extends Fragment & Listener> DatePickerFragment newInstance(T target, Date date) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("date", date);

        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setArguments(arguments);
        fragment.setTargetFragment(target, 0);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        // A null date was stored as null in newInstance, so the calendar keeps the current day.
        Date date = (Date) getArguments().getSerializable("date");
        if (date != null) {
            calendar.setTime(date);
        }
        return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // clear resets the hour, minute, second and millisecond fields, so after set the time is
        // midnight; without it the current time of day would stay in the result.
        calendar.clear();
        // month is 0-based in both DatePicker and Calendar, so it passes through unchanged.
        calendar.set(year, month, dayOfMonth);
        ((Listener) getTargetFragment()).onDatePickerFragmentSet(this, calendar.getTime());
    }
}
