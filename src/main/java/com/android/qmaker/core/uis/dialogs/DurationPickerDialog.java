/*
 * Lets the user pick a duration as hours, minutes and ten-second steps on three spinners, and
 * reports it when OK is pressed. show() stores the starting duration and the listener, then shows
 * the dialog. onRefresh inflates the picker into the content area once and preselects the spinners
 * from that duration. On the positive button, getDuration turns the spinner positions into a
 * Duration, and its getTimeMillisec converts them back to milliseconds, or gives -1 when the last
 * hours entry was picked.
 */
package com.android.qmaker.core.uis.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.R;
import com.android.quasatro.core.interfaces.CompletionListener;
import com.quasatro.core.utils.ToolKits;

import app.events2.StringMatrix;

public class DurationPickerDialog extends Dialog {

    /**
     * Hours spinner position used as an overflow entry: a starting duration of MAXIMUM_HOURS hours
     * or more selects it, and getDuration maps it to -1.
     */
    static final int MAXIMUM_HOURS = 5;

    /**
     * The starting duration is read later in onRefresh, so it is stored before show(); title,
     * message and button labels are set after show().
     */
    public static DurationPickerDialog show(FragmentActivity activity, String title, String message, long duration, CompletionListener<Duration> listener) {
        DurationPickerDialog dialog = new DurationPickerDialog();
        dialog.listener = listener;
        dialog.duration = duration;
        dialog.setIcon(R.drawable.ic_action_white_clock);
        dialog.setInputEnable(false);
        dialog.show(activity, "QDialog");
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButtonTitle(activity.getString(R.string.txt_ok));
        dialog.setNegativeButtonTitle(activity.getString(R.string.txt_undo));


        return dialog;
    }

    CompletionListener<Duration> listener;
    Spinner sp_qcms_time_hrs;
    Spinner sp_qcms_time_mn;
    Spinner sp_qcms_time_sec;
    /**
     * Starting duration given to show(); read only when the picker is first inflated.
     */
    long duration;

    public DurationPickerDialog() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void onRefresh(View v) {
        // The picker is inflated into layout_content only while layout_duration is absent, so
        // later refreshes neither add a second picker nor reset the user's selection.
        if (v.findViewById(R.id.layout_duration) == null) {
            ViewGroup contentView = v.findViewById(R.id.layout_content);
            getActivity().getLayoutInflater().inflate(R.layout.layout_duration_picker, contentView);
            sp_qcms_time_hrs = contentView.findViewById(R.id.sp_qcms_time_hrs);
            sp_qcms_time_mn = contentView.findViewById(R.id.sp_qcms_time_mn);
            sp_qcms_time_sec = contentView.findViewById(R.id.sp_qcms_time_sec);
            StringMatrix matrice = ToolKits.getMatrixFromTime(duration);
            // The values read from rows 2, 3 and 4 are used as hours, minutes and seconds.
            // Example: 7 hours exceeds MAXIMUM_HOURS - 1 = 4, so position 5, the overflow entry,
            // is selected; 3 hours selects position 3.
            if (matrice.getNumber(2, 1) > MAXIMUM_HOURS - 1)
                sp_qcms_time_hrs.setSelection(MAXIMUM_HOURS);
            else
                sp_qcms_time_hrs.setSelection(matrice.getNumber(2, 1));
            sp_qcms_time_mn.setSelection(matrice.getNumber(3, 1));
            // The seconds spinner moves in steps of ten: 45 seconds gives 45 / 10 = 4, so position
            // 4 (40 s) is selected and the remaining 5 s are dropped.
            sp_qcms_time_sec.setSelection(matrice.getNumber(4, 1) / 10);
        }
    }

    /**
     * Spinner positions are used as they are, so seconds stay a ten-second step index that
     * getTimeMillisec scales. The spinner fields are null until onRefresh has inflated the picker.
     */
    public Duration getDuration() {
        int hrs = sp_qcms_time_hrs.getSelectedItemPosition();

        return new Duration(hrs >= MAXIMUM_HOURS ? -1 : hrs, sp_qcms_time_mn.getSelectedItemPosition(), sp_qcms_time_sec.getSelectedItemPosition());
    }

    @Override
    protected void onEventButtonClicked(DialogInterface dialog, int which) {
        // Only the positive button reports a duration; the other buttons leave the listener
        // uncalled.
        if (which == DialogInterface.BUTTON_POSITIVE)
            if (listener != null)
                listener.onComplete(getDuration());
    }

    public class Duration {
        final int hours;
        final int minute;
        final int second;

        public Duration(int hours, int minute, int second) {
            this.hours = hours;
            this.minute = minute;
            this.second = second;
        }

        /**
         * @return -1 if hours is negative
         */
        public long getTimeMillisec() {
            if (this.hours < 0)
                return -1;
            // Example: Duration(1, 30, 4) gives 3,600,000 + 1,800,000 + 40,000 = 5,440,000 ms; the
            // second field counts ten-second steps, hence the factor 10,000.
            return this.hours * 1000 * 60 * 60 + this.minute * 1000 * 60 + this.second * 1000 * 10;
        }
    }

}
