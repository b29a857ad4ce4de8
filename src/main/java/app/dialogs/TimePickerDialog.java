/*
 * Lets the user switch a timer on or off and pick hours, minutes and tens of seconds with
 * spinners. newInstance stores the mode and starting time and shows the dialog; onDialogReady
 * wires the switch and fills the spinners; the positive button returns the mode and the chosen
 * TimeValue to the callback.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import callback.CompletionCallback;
import common.CheckupStrings;
import common.CommonLayouts;
import common.CommonViewIds;
import common.DialogType;
import data.ValuePair;
import app.dialog.MessageDialog;
import resid.LayoutIds;
import app.resid.StringIds;
import resid.ViewIds;
import app.events2.StringMatrix;
import app.widget.DualOptionView;
import widget.SlideListener;

import com.quasatro.core.utils.ToolKits;

public class TimePickerDialog extends  MessageDialog {

  /**
   * 0 means off and 1 means on; the value picks the message text and is updated by the switch.
   */
  protected int state;

  /**
   * Starting time; a negative value selects the last hour entry and zero minutes and seconds.
   */
  protected long time;

  Spinner hourSpinner, minuteSpinner, secondSpinner;

  protected CompletionCallback callback;


  public static TimePickerDialog newInstance(FragmentActivity activity, int state, long time, CompletionCallback completion) {
    TimePickerDialog dialog = new TimePickerDialog();
    dialog.setLayoutResId(LayoutIds.time_picker_dialog);
    dialog.callback = completion;
    dialog.time = time;
    dialog.state = state;
    dialog.setIconResource(DialogType.timer_icon);
    dialog.setContentVisible(false);
    dialog.setInputVisible(false);
    dialog.showDialog(activity, "QDialog");
    dialog.setMessage(activity.getString(state == 0 ? StringIds.time_picker_message_off : StringIds.time_picker_message_on));
    dialog.setPositiveText(activity.getString(CheckupStrings.positive_button));
    dialog.setNegativeText(activity.getString(CheckupStrings.negative_button));
    return dialog;

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

  }

  /**
   * Hour positions 0 to 4 are hours; position 5 yields -1, which toMillis turns into -1.
   */
  public TimeValue readTime() {
    int i = hourSpinner.getSelectedItemPosition();
    return new TimeValue(i < 5 ? i : -1, minuteSpinner.getSelectedItemPosition(), secondSpinner.getSelectedItemPosition());
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);


  }

  @Override
  protected void onButtonClicked(DialogInterface dialog, int which) {


    // Only the positive button reports, as a pair of the current state and the spinner values.
    if (which == DialogInterface.BUTTON_POSITIVE) {
      if (callback != null) {
        callback.onComplete(new ValuePair(state, readTime()));
      }
    }
  }

  @Override
  protected void onDialogReady(View root) {

    DualOptionView dualSwitch = root.findViewById(ViewIds.time_mode_switch);
    dualSwitch.setState(state == 1);
    dualSwitch.setSlideListener(new SlideListener() {

      @Override
      public void onStateOff() {
        state = 0;
        refresh();
      }

      @Override
      public void onStateOn() {
        state = 1;
        refresh();
      }
    });
    getMessageView().setText(Html.fromHtml(getString(state == 0 ? StringIds.time_picker_message_off : StringIds.time_picker_message_on)));
    // Spinners are inflated only if their root is not already in the view, so a repeated call does
    // not add a second set.
    if (root.findViewById(CommonViewIds.time_spinners_root) == null) {

      ViewGroup v = root.findViewById(CommonViewIds.time_spinners_container);

      getActivity().getLayoutInflater().inflate(CommonLayouts.time_spinners, v);
      hourSpinner = v.findViewById(CommonViewIds.hour_spinner);
      minuteSpinner = v.findViewById(CommonViewIds.minute_spinner);
      secondSpinner = v.findViewById(CommonViewIds.second_spinner);
      if (time >= 0) {
        StringMatrix m = ToolKits.getMatrixFromTime(time);
        // Hours above 4 are shown as the last entry, position 5. Seconds are picked in tens, so 37
        // seconds selects position 3.
        if (m.getNumber(2, 1).intValue() > 4)
          hourSpinner.setSelection(5);
        else
          hourSpinner.setSelection(m.getNumber(2, 1).intValue());
        minuteSpinner.setSelection(m.getNumber(3, 1).intValue());
        secondSpinner.setSelection(m.getNumber(4, 1).intValue() / 10);
      } else {
        hourSpinner.setSelection(5);
        minuteSpinner.setSelection(0);
        secondSpinner.setSelection(0);

      }

    }
  }

  /**
   * Spinner positions as read by readTime; seconds holds tens of seconds.
   */
  public class TimeValue{
    final int hours;
    final int minutes;
    final int seconds;

    public TimeValue(int hours, int minutes, int seconds) {
      this.hours = hours;
      this.minutes = minutes;
      this.seconds = seconds;
    }

    public  long toMillis(){
      if(hours<0){
        return -1;
      }
      // For example, hours 2, minutes 30 and seconds 3 give 7200000 + 1800000 + 30000 = 9030000
      // ms.
      return hours*3600*1000+minutes*60*1000+seconds*10*1000;
    }
  }

}
