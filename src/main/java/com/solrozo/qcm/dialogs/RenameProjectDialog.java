/*
 * Asks for a new project name and renames the project when the positive button is pressed. The
 * input is prefilled with the current title and fully selected on show. The positive button starts
 * hidden in onRefresh, and afterTextChanged shows or hides it as the input changes, with a red
 * conflict message when another project already uses the name. Renaming runs on the calling
 * thread. It first unlocks permission-protected projects with the owner password, then reports to
 * the optional ProjectRenameCallback and ends with a toast.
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
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QProject;

import istat.android.base.tools.TextUtils;
import istat.android.base.tools.ToolKits;

public class RenameProjectDialog extends Dialog implements TextWatcher {

    QProject project;
    ProjectRenameCallback listener;

    /**
     * Builds and shows the dialog in one call. The listener may be null, in which case renaming
     * only shows the toast.
     */
    public static RenameProjectDialog show(FragmentActivity activity, QProject project, ProjectRenameCallback listener) {
        final RenameProjectDialog dialog = new RenameProjectDialog();
        dialog.listener = listener;
        dialog.project = project;
        dialog.setIcon(R.drawable.ic_action_white_edit);
        dialog.setInputText(project.getTitle());
        dialog.setInputEnable(true);
        dialog.setInputAutoRequestKeyboard(true);
        dialog.show(activity, "QDialog");
        return dialog;
    }

    public RenameProjectDialog() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setTitle(getString(R.string.title_rename_project));
            setInputHint(getString(R.string.prompt_project_name) + "...");

            setPositiveButtonTitle(getString(R.string.action_rename));
            setNegativeButtonTitle(getString(R.string.action_cancel));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onEventButtonClicked(DialogInterface di, int which) {
        super.onEventButtonClicked(di, which);
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                renameProject(getInputText());
                break;

        }
    }

    private void renameProject(String newName) {
        // The trimmed name is passed through beginByUpperCase before use, so the stored name can
        // differ from what was typed.
        newName = ToolKits.Word.beginByUpperCase(newName.trim());
        // This text is shown on success and is replaced by the formatted error if any step below
        // throws.
        String message = getString(R.string.message_project_rename) + "...";
        final QProject oldProject = project;
        try {
            final QcmMaker qcmMaker = QcmMaker.getInstance();
            String password = null;
            // A protected project needs the owner password granted before editing. The same
            // password is stored again for the project after the rename.
            if (Quasatro.isPermissionProtected(oldProject)) {
                password = qcmMaker.getOwnerPasswordProvider().getPassword(oldProject);
                oldProject.requestPermission(password, 63);
            }
            QcmMaker.editor().rename(oldProject, newName);
            if (!TextUtils.isEmpty(password)) {
                qcmMaker.getOwnerPasswordProvider().put(oldProject, password);
            }
            if (listener != null) {
                // The callback receives the same instance that was passed to rename.
                listener.onProjectRenamed(oldProject);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onRenameError(e);
            }
            String error = String.format(getString(R.string.message_error_renaming_project),
                    TextUtils.linearized(oldProject.getTitle()),
                    newName);
            message = error;
        }

        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }


    @Override
    protected void onShow(View view) {
        super.onShow(view);
        // Selecting the whole prefilled title lets the first keystroke replace it.
        if (this.getInputEditText().length() > 0)
            this.getInputEditText().setSelection(0, this.getInputEditText().length());
    }

    @Override
    protected void onRefresh(View view) {
        super.onRefresh(view);
        // The button stays hidden until afterTextChanged sees a usable name.
        getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        getInputEditText().addTextChangedListener(this);
        getMessageTextView().setTextColor(getActivity().getResources().getColor(R.color.red_warning));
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
            String input = String.valueOf(s).trim();
            if (input.length() > 0) {
                if (QcmMaker.editor().exists(input)) {
                    // When exists reports the name as taken, it only counts as a conflict if it
                    // differs, ignoring case, from this project's summary title. For a project
                    // titled "Math", the input "math" hides the warning but leaves the button as
                    // it was, while another taken name shows the warning and hides the button.
                    if (!input.equalsIgnoreCase(project.getSummary().getTitle())) {
                        getMessageTextView().setText(getString(R.string.message_new_project_conflict));
                        getMessageTextView().setVisibility(View.VISIBLE);
                        getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
                    } else
                        getMessageTextView().setVisibility(View.GONE);
                } else {
                    getMessageTextView().setVisibility(View.GONE);
                    getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                }
            } else {
                // Empty or whitespace-only input hides both the warning and the button.
                getMessageTextView().setVisibility(View.GONE);
                getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
            }
        } else {
            getMessageTextView().setVisibility(View.GONE);
            getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        }
    }

    /**
     * onRenameError receives any exception thrown in renameProject, including one thrown by
     * onProjectRenamed itself.
     */
    public interface ProjectRenameCallback {
        void onProjectRenamed(QProject project);

        void onRenameError(Throwable e);
    }
}
