/*
 * Warns that the installed interpreter may not match the build-tools version recorded in a
 * QPackage, and reports the user's answer as one integer. show sets every text, button and the
 * checkbox from the unsafely argument before displaying the dialog. When unsafely is 1 the user
 * gets a continue button and a checkbox; any other value leaves only the update button.
 * onEventButtonClicked opens the store page for the negative button, then packs the checkbox state
 * and the button code together for the listener.
 */
package com.solrozo.qcm.dialogs;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.qmaker.core.uis.dialogs.Dialog;
import com.solrozo.qcm.R;
import app.engine.FeedbackManager;
import com.quasatro.core.io.QPackage;

import istat.android.base.tools.ToolKits;
import istat.android.base.utils.LinkMovementMethod;

/**
 * Affichage d'un message informant a l'utiliseur que l'interpreteur de la version actuelle de l'application n'est pas
 * compatible avec la Version du build du QPackage en cour d'utilisation.
 */
public class InterpreterUnsafeDialog extends Dialog implements LinkMovementMethod.OnTextViewClickMovementListener {

    /**
     * Negated DialogInterface codes, so they equal Math.abs(which) as built in
     * onEventButtonClicked: positive 1, negative 2, neutral 3.
     */
    public static final int BUTTON_POSITIVE = -DialogInterface.BUTTON_POSITIVE;
    public static final int BUTTON_NEGATIVE = -DialogInterface.BUTTON_NEGATIVE;
    public static final int BUTTON_NEUTRAL = -DialogInterface.BUTTON_NEUTRAL;
    /**
     * Flags OR-ed onto the button code: checked with positive gives 6|1 = 7, and unchecked with
     * negative gives 8|2 = 10.
     */
    public static final int CHECKBOX_CHECKED = 6;
    public static final int CHECKBOX_UNCHECKED = 8;

    QPackage qPackage;
    CompletionListener<Integer> listener;
    int unsafely;
    int defaultColor=-1;

    public static InterpreterUnsafeDialog show(FragmentActivity activity, QPackage qPackage, int unsafely, CompletionListener<Integer> listener){
        InterpreterUnsafeDialog unsafeDialog=new InterpreterUnsafeDialog();
        unsafeDialog.listener=listener;
        unsafeDialog.qPackage=qPackage;
        unsafeDialog.unsafely=unsafely;

        // Title suffix carrying the package's build-tools version; it is empty when no package is
        // given, so a null qPackage still produces a dialog.
        final String platformVersion=qPackage!=null?"("+ "4.0/"+qPackage.getSummary().getConfig().getBuildToolsVersion()+")":"";

        unsafeDialog.setIcon(R.drawable.ic_action_white_warning);
        unsafeDialog.setTitle(activity.getString(R.string.title_waring_interpreter_old_version)+platformVersion);
        unsafeDialog.setInputEnable(false);

        unsafeDialog.setInputAutoRequestKeyboard(false);
        unsafeDialog.setMessage(activity.getString(unsafely==1?R.string.message_waring_interpreter_old_version:R.string.message_waring_interpreter_old_version_cant_read));
        unsafeDialog.setCancelableOnTouchOutSide(false);
        unsafeDialog.setCheckBoxEnable(unsafely==1);
        unsafeDialog.setCheckBoxTextActionable(true);
        unsafeDialog.setCheckBoxTextMessage(activity.getString(R.string.message_do_not_display_anymore_for_this_qp));
        // Index 0 becomes the positive title and index 1 the negative one; when unsafely is not 1
        // the positive slot holds null. The length checks below also accept a third, neutral
        // entry.
        String[] buttons= unsafely==1 ?new String[]{activity.getString(R.string.action_continue),activity.getString(R.string.action_make_app_update)}:new String[]{null,activity.getString(R.string.action_make_app_update)};
        if(buttons.length>0)
            unsafeDialog.setPositiveButtonTitle(buttons[0]);
        if(buttons.length>1)
            unsafeDialog.setNegativeButtonTitle(buttons[1]);
        if(buttons.length>2)
            unsafeDialog.setNeutralButtonTitle(buttons[2]);
        unsafeDialog.show(activity,"QDialog");
        return unsafeDialog;
    }

    @Override
    protected void onEventButtonClicked(DialogInterface dialog, int which) {
        super.onEventButtonClicked(dialog, which);
        FragmentActivity activity=getActivity();
        // All handling stops once the host activity is gone or finishing, since the Toast and the
        // store launch both need it.
        if(activity==null || activity.isFinishing())
            return;

        if(which==DialogInterface.BUTTON_NEGATIVE) {
            Toast.makeText(activity, R.string.action_make_app_update,Toast.LENGTH_SHORT).show();
            FeedbackManager.startGooglePlay(activity,unsafely==1);
        }
        // The checkbox is read even when unsafely is not 1 and it was not enabled, so its state
        // still sets one of the two flags.
        if(listener!=null) {
            // checkbox state flag combined with the absolute button code
            int codeResult=(getInputCheckBox().isChecked()?CHECKBOX_CHECKED:CHECKBOX_UNCHECKED)|Math.abs(which);
            listener.onComplete(codeResult);
        }
    }

    public void onLongClick(String textClicked) {

    }

    @Override
    protected void onRefresh(View root) {
        super.onRefresh(root);
        // defaultColor starts at -1, so the message color is captured on a refresh while the field
        // is still negative and kept after that.
        if(defaultColor<0)
            defaultColor=getMessageTextView().getCurrentTextColor();

    }
    @Override
    public void onLinkClicked(String textClicked, LinkMovementMethod.LinkType linkType, String fullUrl) {
        // isDetached guards the body because getActivity and getString need an attached fragment.
        // The keyboard is closed first, then the explanation opens in a separate MessageDialog.
        if(!isDetached()){
            ToolKits.Hardware.closeKeyboard(getInputEditText());
            MessageDialog.show(getActivity(), R.drawable.ic_action_white_info, getString(R.string.title_qid_explanation),getString(R.string.txt_qid_explanation));
        }
    }
}
