/*
 * Asks for a project name and creates the project through QcmMaker.editor(), reporting the outcome
 * to a ProjectCreationCallback and a Toast. show only sets the icon and enables input. The texts
 * are set in onCreate, and onRefresh hides the create button and registers the dialog as its own
 * TextWatcher. afterTextChanged shows the create button only for a non-blank name not already in
 * use, and a positive click runs createProject.
 */
package com.solrozo.qcm.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.uis.dialogs.Dialog;
import com.solrozo.qcm.R;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.io.QProject;

import istat.android.base.tools.ToolKits;

public class NewProjectDialog extends Dialog implements TextWatcher {

    ProjectCreationCallback listener;

    public static NewProjectDialog show(FragmentActivity context, ProjectCreationCallback listener){

        NewProjectDialog dialog = new NewProjectDialog();
        dialog.listener=listener;
        dialog.setIcon(R.drawable.ic_action_white_edit);
        dialog.setInputEnable(true);
        dialog.show(context, "QDialog");
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Exceptions here are printed and not rethrown, so dialog creation carries on.
        try {
            setTitle(getString(R.string.title_new_project));
            setInputHint(getString(R.string.prompt_project_name) + "...");
            setPositiveButtonTitle(getString(R.string.action_create));
            setNegativeButtonTitle(getString(R.string.action_cancel));
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    protected void onEventButtonClicked(DialogInterface dialog, int which) {
        super.onEventButtonClicked(dialog, which);
        if(which==DialogInterface.BUTTON_POSITIVE){
            String name=getInputText();
            createProject(name);
        }
    }

    @Override
    protected void onRefresh(View root) {
        super.onRefresh(root);
        // The button stays hidden until afterTextChanged sees a usable name, so a click needs a
        // typed name first.
        getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        getInputEditText().addTextChangedListener(this);
        // The message view carries the conflict warning set in afterTextChanged, hence the warning
        // color.
        getMessageTextView().setTextColor(getActivity().getResources().getColor(R.color.red_warning));
    }

    /**
     * The name is trimmed and passed through beginByUpperCase before creation. On success
     * onProjectCreated receives the project. Any exception from newProject goes to onCreationError
     * and swaps the Toast text for the formatted error containing the name. A Toast shows in both
     * cases.
     */
    private void createProject(String name) {
        name = ToolKits.Word.beginByUpperCase(name.trim());

        String message =  (getString(R.string.message_project_created))+"...";
        try{
            QProject project=QcmMaker.editor().newProject(name);
            if(listener!=null)
                listener.onProjectCreated(project);
        }catch(Exception e){
            e.printStackTrace();
            if(listener!=null)
                listener.onCreationError(e);
            message=String.format(getString(R.string.message_error_creating_project),name);
        }
        Toast.makeText(getContext(),message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if(s!=null) {
            final String name = String.valueOf(s).trim();
            if (name.length() > 0) {
                // Existence is checked on the trimmed, lowercased name, while createProject uses
                // the trimmed name passed through beginByUpperCase.
                if (QcmMaker.editor().exists(String.valueOf(name.toLowerCase()))) {
                    getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
                    setMessage(getString(R.string.message_new_project_conflict));
                    getMessageTextView().setVisibility(View.VISIBLE);
                    return;
                }else {
                    getMessageTextView().setVisibility(View.GONE);
                    getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);

                }
                return;
            }
        }
        // Reached for null or blank text: both the message and the create button are hidden.
        getMessageTextView().setVisibility(View.GONE);
        getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);

    }

    /**
     * Success delivers the created project; failure delivers the exception that newProject threw.
     */
    public interface ProjectCreationCallback{

        void onCreationError(Throwable e);

        void onProjectCreated(QProject project);
    }
}
