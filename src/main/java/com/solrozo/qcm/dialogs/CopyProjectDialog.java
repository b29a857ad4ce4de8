/*
 * Copies a project under a new name the user types. The static show method picks a free default
 * name, fills the input, stores the project and callback on the instance and opens the dialog.
 * While the user types, afterTextChanged hides the confirm button for empty or taken names. On
 * confirm, copyProject requests permissions on a protected project with its owner password and
 * asks the editor for the copy, optionally with a newly generated id. It then stores the password
 * under the id returned and reports the result through the callback and a toast.
 */
package com.solrozo.qcm.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.uis.dialogs.Dialog;
import com.solrozo.qcm.R;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QProject;

import istat.android.base.tools.ToolKits;
import istat.android.base.utils.LinkMovementMethod;

public  class CopyProjectDialog extends Dialog implements TextWatcher, LinkMovementMethod.OnTextViewClickMovementListener {

    /**
     * Optional receiver of the outcome; every call through it is guarded by a null check.
     */
    ProjectCopyCallback listener;

    /**
     * Sentinel -1 means no color has been captured; onRefresh reads the message view's color while
     * this is below zero, and afterTextChanged restores it after a warning.
     */
    int defaultColor = -1;

    /**
     * Set only by show; copyProject and afterTextChanged both read it, so it must be set before
     * the dialog is used.
     */
    QProject project;

    public static CopyProjectDialog show(FragmentActivity activity, QProject project, ProjectCopyCallback callback)
    {
        CopyProjectDialog dialog = new CopyProjectDialog();
        dialog.listener = callback;
        dialog.project = project;
        dialog.setIcon(R.drawable.ic_action_white_edit);
        String title = project.getTitle();
        // The suffix is always appended to the original title, not to the last try: if "Math" and
        // "Math(1)" exist, the loop tries "Math(1)" and then settles on "Math(2)".
        int c = 1;
        while (QcmMaker.editor().exists(title))
        {
            title = project.getTitle() + "("+ c + ")";
            c++;
        }
        dialog.setInputText(title);
        dialog.setInputEnable(true);
        dialog.setInputAutoRequestKeyboard(true);
        dialog.setMessage(activity.getString(R.string.message_copy_project));
        dialog.setCheckBoxEnable(true);
        dialog.setHideHeaderOnKeyboardShownEnable(true);
        dialog.show(activity, "QDialog");

        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try
        {
            setTitle(getString(R.string.title_copy_project));
            setInputHint(getString(R.string.prompt_project_name)+"...");
            setPositiveButtonTitle(getString(R.string.action_make_copy));
            setNegativeButtonTitle(getString(R.string.action_cancel));
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onEventButtonClicked(DialogInterface dialog, int button) {
        super.onEventButtonClicked(dialog, button);
        if(button==DialogInterface.BUTTON_POSITIVE){
            copyProject(getInputText());
        }
    }
    private void copyProject(String newProjectName){
        String message;
        // The typed name is trimmed before beginByUpperCase, so surrounding spaces never reach the
        // copy or the error message.
        newProjectName = ToolKits.Word.beginByUpperCase(newProjectName.trim());
        message = getString(R.string.message_project_copied)+"...";
        QProject project = this.project;
        try{
            boolean permissionProtected = Quasatro.isPermissionProtected(project);
            QcmMaker qcmMaker = QcmMaker.getInstance();
            // Stays null for unprotected projects, which also skips the password store after the
            // copy.
            String permissionGenatedPassword = null;
            if(permissionProtected){
                permissionGenatedPassword = qcmMaker.getOwnerPasswordProvider().getPassword(project);
                // 63: request every permission flag
                project.requestPermission(permissionGenatedPassword, 63);
            }

            String cId = null;
            // An unticked box leaves cId null, and that null is what the editor's copy receives.
            if(this.getInputCheckBox().isChecked()){
                cId = com.quasatro.core.utils.ToolKits.generateID(QcmMaker.getCurrentAuthor());
            }
            String ownedId = QcmMaker.editor().copy(project, newProjectName, cId);
            // The password is stored only when both a password was fetched and the editor returned
            // a non-empty id for the copy.
            if(!TextUtils.isEmpty(permissionGenatedPassword) && !TextUtils.isEmpty(ownedId)){
                qcmMaker.getOwnerPasswordProvider().store(ownedId, permissionGenatedPassword, true, null);
            }

            if(listener!=null){
                // The callback receives the source project, not the copy.
                listener.onProjectCopied(project);
            }

        }catch (Exception e){
            // Any exception from the permission request, id generation, copy or store lands here.
            // The toast then shows the error text instead of the success text.
            e.printStackTrace();
            if(listener!=null)
            {
                listener.onCopyError(e);
            }
            message = String.format(getString(R.string.message_error_copying_project), this.project.getName(), newProjectName);
        }

        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    public  interface ProjectCopyCallback
    {
         void onProjectCopied(QProject project);
        void onCopyError(Throwable throwable);
    }

    @Override
    protected void onShow(View root) {
        super.onShow(root);

        // The whole prefilled name is selected, so the first keystroke replaces it.
        if(getInputEditText().length() > 0)
            getInputEditText().setSelection(0, getInputEditText().length());
        // The checkbox is ticked on each show, so a new id is generated unless the user unticks
        // it.
        getInputCheckBox().setChecked(true);
    }

    @Override
    protected void onRefresh(View root) {
        super.onRefresh(root);
        getCheckBoxLayout().setVisibility(View.VISIBLE);
        getCheckBoxTextView().setText(Html.fromHtml(getString(R.string.message_update_copy_id)));
        getCheckBoxTextView().setLinksClickable(true);
        getCheckBoxTextView().setMovementMethod(new LinkMovementMethod( this, getActivity()));
        // This registration makes afterTextChanged the only place that controls the confirm
        // button's visibility.
        getInputEditText().addTextChangedListener(this);
        if(defaultColor < 0)
        {
            defaultColor = getMessageTextView().getCurrentTextColor();
        }

    }

    @Override
    public void afterTextChanged(Editable editable) {

        if(editable!=null && String.valueOf(editable).trim().length() >0){
            // The existence check uses the trimmed text, so "Math " counts as taken when "Math"
            // exists.
            if(QcmMaker.editor().exists(String.valueOf(String.valueOf(editable).trim().trim()))){
                getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);

                // A taken name that equals the source's title, ignoring case, resets the normal
                // message instead of warning, but the button still stays hidden.
                if(!String.valueOf(editable).trim().equalsIgnoreCase(project.getSummary().getTitle())){

                    getMessageTextView().setText(getString(R.string.message_new_project_conflict));
                    getMessageTextView().setVisibility(View.VISIBLE);
                    getMessageTextView().setTextColor(getActivity().getResources().getColor(R.color.red_warning));

                }else
                {
                    getMessageTextView().setText(getString(R.string.message_copy_project));
                    getMessageTextView().setTextColor(defaultColor);
                }


            }else {
                getMessageTextView().setTextColor(defaultColor);
                getMessageTextView().setText(getString(R.string.message_copy_project));
                getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            }


        }else{
            getMessageTextView().setTextColor(defaultColor);
            getMessageTextView().setText(getString(R.string.message_copy_project));
            // Empty or whitespace-only input also hides the confirm button.
            getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        }
    }

    /**
     * Only afterTextChanged has work to do; this callback and onTextChanged are left empty.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void onLinkClicked(String link, LinkMovementMethod.LinkType type, String alias) {
        // A detached dialog has no activity to open the explanation from, so the click is ignored.
        if(isDetached()){
            return;
        }
        ToolKits.Hardware.closeKeyboard(getInputEditText());
        // The keyboard is closed first so it does not cover the explanation dialog.
        MessageDialog.show(getActivity(), R.drawable.ic_action_white_info, getString(R.string.title_qid_explanation), getString(R.string.txt_qid_explanation) );
    }

    public void onLongClick(String s) {

    }
}
