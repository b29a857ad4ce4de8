/*
 * A dialog that asks for a project name for an imported package. It is prefilled with the
 * package's title and shows a warning when a project with that name already exists. show() creates
 * and displays it, and the text watcher checks each edit through QcmMaker.editor().exists. On
 * continue, the entered name goes to the Callback.
 */
package com.solrozo.qcm.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.uis.dialogs.Dialog;
import com.solrozo.qcm.R;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.io.QPackage;

import istat.android.base.tools.ToolKits;

public class ImportNamingDialog extends Dialog implements TextWatcher {

    Callback listener;
    QPackage targetQPackage;
    /**
     * -1 marks the message's default text color as not captured yet; the first refresh records it.
     */
    int defaultColor = -1;

    /**
     * The listener and package are set before show(), so both are available when the dialog's
     * views are set up.
     */
    public static ImportNamingDialog show(FragmentActivity activity, QPackage qPackage, Callback listener) {
        ImportNamingDialog dialog = new ImportNamingDialog();
        dialog.listener = listener;
        dialog.targetQPackage = qPackage;
        dialog.setIcon(R.drawable.ic_action_white_edit);
        dialog.setInputEnable(false);
        dialog.show(activity, "QDialog");
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles and labels are set once the fragment is created and can read resources; any
        // exception is printed and the defaults stay.
        try {
            this.setTitle(getString(R.string.title_create_editable));
            this.setInputHint(getString(R.string.prompt_project_name) + "...");
            this.setPositiveButtonTitle(getString(R.string.action_continue));
            this.setNegativeButtonTitle(getString(R.string.action_cancel));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onShow(View dialogDecorView) {
        super.onShow(dialogDecorView);
        // Prefills the input with the imported package's title.
        setInputText((targetQPackage.getSummary().getTitle()));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void onEventButtonClicked(DialogInterface dialog, int which) {
        super.onEventButtonClicked(dialog, which);
        if (which == DialogInterface.BUTTON_POSITIVE) {

            if (listener != null) {
                // Passes the raw input through ToolKits.Word.beginByLowerCase, untrimmed.
                listener.onNamed(ToolKits.Word.beginByLowerCase(getInputText()));
            }
        }
    }

    @Override
    protected void onRefresh(View dialogDecorView) {
        // The message view is forced visible because it carries the naming hint or the conflict
        // warning.
        getMessageTextView().setVisibility(View.VISIBLE);
        if(defaultColor==-1)
            defaultColor=getMessageTextView().getCurrentTextColor();
        getInputEditText().addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s != null) {
            String name = String.valueOf(s).trim();
            // For a non-empty trimmed name, the positive button shows even when the name
            // conflicts; only the message turns to the red warning.
            if (name.length() > 0) {
                if (QcmMaker.editor().exists(String.valueOf(name))) {
                    getMessageTextView().setText(getString(R.string.message_create_editable_conflict));
                    getMessageTextView().setTextColor(getActivity().getResources().getColor(R.color.red_warning));

                } else {
                    getMessageTextView().setTextColor(defaultColor);
                    getMessageTextView().setText(getString(R.string.message_enter_editable_new_name));

                }
                getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                return;
            }
        }
        // Null or blank input resets the message to its default color and text and hides the
        // continue button.
        getMessageTextView().setTextColor(defaultColor);
        getMessageTextView().setText(getString(R.string.message_enter_editable_new_name));

        getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
    }


    /**
     * Receives the chosen name when the user continues.
     */
    public interface Callback {
        void onNamed(String name);
    }


}
