package app.dialog;

import app.callback.Callback2;

import res.DialogType;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import androidx.fragment.app.FragmentActivity;

import app.util2.NumericUtils;
import app.util2.StringUtils2;

/**
 * {@link MessageDialog} variant that displays a checkbox and reports the
 * clicked button to a {@link Callback2}. The reported value is the absolute
 * button code (4 for the neutral button) with bit 8 set when the checkbox
 * is checked.
 */
public class CheckConfirmDialog extends MessageDialog {

    /**
     * When this is empty, onDialogReady installs no click validation on the required buttons.
     */
    private String errorMessage;
    /** Callback invoked with the button result when a button is clicked. */
    Callback2 completeCallback;
    /** Listener notified when the checkbox toggles. */
    CompoundButton.OnCheckedChangeListener checkedListener;
    /** Buttons that require the checkbox to be checked. */
    int[] checkedIds = new int[0];

    private void notifyChecked(CompoundButton buttonView, boolean isChecked) {
        if (checkedListener != null) {
            checkedListener.onCheckedChanged(buttonView, isChecked);
        }
        // Runs after the caller's listener, so button enabled state always follows the checkbox.
        setButtonsEnabled(isChecked);
    }

    private void clearError(CompoundButton buttonView, boolean isChecked) {
        getNoteView().setError(null);
    }

    /**
     * Required buttons only close the dialog with a result when the checkbox is checked.
     */
    private void validate(int i, View v) {
        // The note view is made focusable so requestFocus can move focus to the error.
        getNoteView().setFocusable(true);
        getNoteView().setFocusableInTouchMode(true);
        if (getCheckBox().isChecked()) {
            dismissWithResult(i, true);
        } else {
            getNoteView().setError(errorMessage);
            getNoteView().requestFocus();
            // Replaces the checkbox's listener with one that clears the error and still notifies
            // the listener set through setOnCheckedChangeListener.
            getCheckBox().setOnCheckedChangeListener((buttonView, isChecked) -> {
                clearError(buttonView, isChecked);
                notifyChecked(buttonView, isChecked);
            });

        }
    }

    public static CheckConfirmDialog newInstance(FragmentActivity activity, Object icon,
                                                 String title,
                                                 String message,
                                                 String note, String[] buttons) {
        // With a null callback, onButtonClicked returns before reporting anything.
        return create(activity, icon, title, message, note, buttons, null);

    }

    public static CheckConfirmDialog confirmDialog(FragmentActivity activity, Object icon,
                                                   String title,
                                                   String message,
                                                   String note, String[] buttons, Callback2 callback) {
        return create(activity, icon, title, message, note, buttons, callback);
    }

    /**
     * Creates a {@link CheckConfirmDialog} and forwards the completion callback to the caller.
     *
     * @param activity     Host used to display the dialog
     * @param icon         Icon resource id, or {@code null} for the default icon
     * @param title        Dialog title
     * @param message      Dialog message
     * @param note         Checkbox note
     * @param buttons      Positive, negative and neutral button labels
     * @param callback     Callback invoked with the button result
     */
    public static CheckConfirmDialog create(FragmentActivity activity, Object icon,
                                            String title,
                                            String message,
                                            String note, String[] buttons, Callback2 callback) {
        CheckConfirmDialog dlg = new CheckConfirmDialog();
        dlg.completeCallback = callback;
        // prepare icon resource
        if (icon == null) {
            // A null icon uses the default icon; an integer string is used as a resource id.
            dlg.setIconResource(DialogType.default_icon);
        } else if (NumericUtils.isInteger(icon.toString())) {
            dlg.setIconResource(StringUtils2.toInt(icon));
        } else {
            dlg.setIconText(StringUtils2.toStringOrEmpty(icon));
        }

        dlg.setInputVisible(false);
        dlg.setShowKeyboard(false);
        dlg.setCheckboxVisible(true);
        dlg.setCheckboxClickToggle(true);
        dlg.setTitle3(title);
        dlg.setMessage(message);
        dlg.setNoteText(note);
        // Labels map in order to positive, negative and neutral. Missing labels leave those
        // buttons unset, and extra labels are ignored.
        if (buttons != null) {
            if (buttons.length > 0) {
                dlg.setPositiveText(buttons[0]);
            }
            if (buttons.length > 1) {
                dlg.setNegativeText(buttons[1]);
            }
            if (buttons.length > 2) {
                dlg.setNeutralText(buttons[2]);
            }

        }
        dlg.showSafely(activity, "QDialog");
        return dlg;
    }

    /**
     * Sets each dialog button whose code is not in {@link #checkedIds} enabled to the
     * opposite of {@code checked}; the buttons listed there are left as they are.
     */
    private void setButtonsEnabled(boolean checked) {
        // A null or empty checkedIds leaves every button as it is.
        if (this.checkedIds != null && this.checkedIds.length > 0) {
            int[] listCodes = new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
            buttons:
            for (int i2 = 0; i2 < 3; i2++) {
                int code = listCodes[i2];
                for (int id : checkedIds) {
                    if (code == id) {
                        continue buttons;
                    }
                }
                androidx.appcompat.app.AlertDialog asDialog =
                        getDialogAs(androidx.appcompat.app.AlertDialog.class);
                View buttonView = asDialog.getButton(code);
                if (buttonView != null) {
                    buttonView.setEnabled(!checked);
                }
            }
        }
    }

    public boolean isChecked2() {
        CompoundButton checkbox = getCheckBox();
        return checkbox != null && checkbox.isChecked();
    }

    /**
     * Sets the error shown when one of the given buttons is clicked while
     * the checkbox is unchecked.
     *
     * @param errorMessage Stored error message
     * @param buttonList   Buttons targeted by the requirement
     */
    public CheckConfirmDialog setCheckRequired(String errorMessage, int... buttonList) {

        this.errorMessage = errorMessage;
        this.checkedIds = buttonList;
        return this;
    }

    public CheckConfirmDialog setRequiredIds(int... ids) {
        // Null is normalised to an empty array, so loops over checkedIds see zero entries.
        checkedIds = ids == null ? new int[0] : ids;
        return this;
    }

    public CheckConfirmDialog setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkedListener = listener;
        return this;
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int button) {
        super.onButtonClicked(dialog, button);
        // Super always runs first. Nothing is reported when the activity is gone or finishing, or
        // when no callback is set.
        Activity ownerActivity = getActivity();
        if (ownerActivity == null || ownerActivity.isFinishing()) {
            return;
        }
        if (completeCallback == null) {
            return;
        }
        // The BUTTON_* constants are negative; abs maps positive to 1 and negative to 2, and
        // neutral is remapped to 4. For example, negative with the box checked reports 8 | 2 = 10,
        // and neutral unchecked reports 4.
        int resultCode = button;
        if (button == DialogInterface.BUTTON_NEUTRAL) {
            resultCode = 4;
        }

        int checkedFlag = getCheckBox().isChecked() ? 8 : 0;
        completeCallback.onComplete(checkedFlag | Math.abs(resultCode));
    }

    @Override
    protected void onDialogReady(View v) {
        super.onDialogReady(v);
        final CompoundButton cBox = getCheckBox();
        if (cBox != null) {

            // The initial enabled state is applied before the listener is attached, matching the
            // checkbox as restored.
            setButtonsEnabled(cBox.isChecked());
            cBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                notifyChecked(buttonView, isChecked);
            });
            if (!TextUtils.isEmpty(errorMessage)) {
                for (int buttonCode : checkedIds) {
                    // Replaces each required button's click handling with validate, using the
                    // loop's own button code.
                    getButton(buttonCode).setOnClickListener((ov) -> validate(buttonCode, ov));
                }
            }
        }
    }
}
