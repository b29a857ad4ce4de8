/*
 * Asks for a package name, starting from the package summary's title, and warns when that name
 * already exists in the app directory engine. newInstance configures the dialog and shows it at
 * once; onDialogReady captures the message's default colour and attaches the dialog as input
 * watcher; onDialogShown then fills the input, which runs the watcher on the initial name.
 * onActivityCreated sets the title, hint and button labels. The positive button returns the
 * trimmed input, decapitalized, through TextCallback.
 */
package app.dialogs;

import app.R;

import app.dialog.MessageDialog;

import app.util2.StringUtils2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.io.QPackage;

import app.core.QuasatroApp;

@Deprecated
public class PackageNameDialog extends MessageDialog implements TextWatcher {

    TextCallback resultListener;


    public static interface TextCallback {
        void onTextResult(String tag);
    }

    QPackage qPackage;
    /**
     * -1 marks the colour as not yet captured.
     */
    int defaultTextColor = -1;

    public PackageNameDialog() {
    }

    /**
     * The dialog is shown before it is returned, so callers receive a dialog already on screen.
     */
    public static PackageNameDialog newInstance(FragmentActivity activity, QPackage qPackage, TextCallback textResult) {
        PackageNameDialog packageNameDialog = new PackageNameDialog();
        packageNameDialog.resultListener = textResult;
        packageNameDialog.qPackage = qPackage;
        packageNameDialog.setIconResource(R.drawable.ic_package_name);
        packageNameDialog.setInputVisible(true);
        packageNameDialog.showSafely(activity, "QDialog");
        return packageNameDialog;
    }

    @Override
    public void onViewCreated(View newView, Bundle savedInstanceState) {
        super.onViewCreated(newView, savedInstanceState);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String tag = s == null ? null : String.valueOf(s).trim();

        // Blank input restores the default message and colour and hides the positive button.
        if (tag == null || tag.length() <= 0) {
            getMessageView().setTextColor(defaultTextColor);
            getMessageView().setText(getString(R.string.text_package_name_message));
            getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        } else {

            // An existing name only changes the message and its colour; the positive button stays
            // visible in both cases.
            if (QuasatroApp.getAppDirEngine().exists(tag)) {
                getMessageView().setText(getString(R.string.text_name_already_used));
                getMessageView().setTextColor(getActivity().getResources().getColor(R.color.text_error));
            } else {
                getMessageView().setTextColor(defaultTextColor);
                getMessageView().setText(getString(R.string.text_package_name_message));
            }
            getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);
        if (which == DialogInterface.BUTTON_POSITIVE && resultListener != null) {
            // The superclass handles the click first; the listener gets the trimmed input,
            // decapitalized.
            resultListener.onTextResult(StringUtils2.decapitalize(getInputText().trim()));
        }
    }

    @Override
    protected void onDialogReady(View dialog) {
        getMessageView().setVisibility(View.VISIBLE);
        if (defaultTextColor == -1) defaultTextColor = getMessageView().getCurrentTextColor();
        getInputView().addTextChangedListener(this);
    }

    @Override
    protected void onDialogShown(View dialog) {
        super.onDialogShown(dialog);

        // The watcher is attached by now, so setting the text checks the initial title against
        // existing names.
        setInputText(qPackage.getSummary().getTitle());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Any exception while setting these texts is printed and the dialog keeps its current
        // labels.
        try {
            setTitle3(getString(R.string.text_package_name_title));
            setInputHint(getString(R.string.text_package_name_hint) + "...");
            setPositiveText(getString(R.string.text_rate1));
            setNegativeText(getString(R.string.text_cancel));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
