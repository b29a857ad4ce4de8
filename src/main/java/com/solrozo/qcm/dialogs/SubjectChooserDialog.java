/*
 * Lets the user choose a subject through IconItemChooserDialog, with subjects supplied by the
 * editor's subject repository and an extra edit action in the layout. show may preselect a
 * subject, in which case the negative button reads validate instead of close. Each refresh and
 * each selection decides whether the edit action is visible, and text that is empty or matches
 * nothing hides it. The edit action and the create request both hand off to SubjectEditDialog with
 * the same CompletionListener, so the caller receives the edit dialog's result.
 */
package com.solrozo.qcm.dialogs;

import android.text.Editable;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.interfaces.CompletionListener;
import com.solrozo.qcm.R;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Subject;

public class SubjectChooserDialog extends IconItemChooserDialog<Subject> {
    public static final String TAG="SubjectChooserDialog";
    View actionEdit;

    public static SubjectChooserDialog show(FragmentActivity activity, CompletionListener<Subject> editionListener) {
        return show(activity, null, editionListener);
    }

    public static SubjectChooserDialog show(FragmentActivity activity, Subject subject, CompletionListener<Subject> editionListener) {
        final SubjectChooserDialog dialog = new SubjectChooserDialog();
        dialog.setContent(subject);
        dialog.listener = editionListener;
        dialog.setTitle(activity.getString(R.string.title_subject));
        dialog.setMessage(activity.getString(R.string.txt_instruction_edit_subject));
        dialog.setLayout(R.layout.layout_dialog_subject_chooser);
        dialog.setInputAutoRequestFocus(false);
        dialog.setInputHint(activity.getString(R.string.prompt_enter_some_subject_title));
        dialog.setItemRepository(QcmMaker.editor().getSubjectRepository());
        dialog.setIcon(R.drawable.ic_action_white_hard_bound_book);
        dialog.setImageLoadCallback(dialog);
        dialog.setNegativeButtonTitle(activity.getString(subject != null ? R.string.action_validate : R.string.action_close));
        dialog.setPositiveButtonTitle(activity.getString(R.string.action_ok));
        dialog.setHideHeaderOnKeyboardShownEnable(true);
        dialog.show(activity.getSupportFragmentManager(), TAG);
        return dialog;
    }

    @Override
    protected void onRefresh(View view) {
        super.onRefresh(view);
        // actionEdit is assigned only here, which is why later callbacks check it for null; with
        // an item already selected, onItemSelected is replayed to wire the action and apply
        // editability.
        actionEdit = view.findViewById(R.id.action_edit);

        if (mItem == null) {
            actionEdit.setVisibility(View.INVISIBLE);
        } else
            this.onItemSelected(mItem);
    }

    /**
     * Editability of subject according to subject updated date:
     * subjects last updated at or before a fixed reference date
     * are not editable.
     *
     * @param subject subject to verify editability
     * @return true if subject is editable, false otherwise
     */
    private boolean applyEditability(Subject subject) {
        // The updated timestamp of mItem is compared with a fixed reference parsed through
        // QSummary.DATE_FORMAT: at or before it the edit action is hidden and false returned,
        // later it is shown and true returned.
        if (subject == null) return false;
        try {
            final long minDate = QSummary.DATE_FORMAT.parse("2018-03-19T14:10:11.904+0000").getTime();

            if (mItem.getUpdatedAtTimeStamp() <= minDate) {
                actionEdit.setVisibility(View.INVISIBLE);
                return false;
            } else {
                actionEdit.setVisibility(View.VISIBLE);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If parsing fails, the trace is printed, visibility is left unchanged and the subject
        // counts as not editable.
        return false;
    }

    @Override
    protected void onItemSelected(final Subject item) {
        super.onItemSelected(item);
        // Each selection replaces the click listener, so editing opens the latest selected item;
        // the chooser is cancelled once the edit dialog is shown.
        actionEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SubjectEditDialog.show(getActivity(), getImageLoader(), item, listener);
                cancel();
            }
        });

        // Visibility is decided after the listener is set, so a subject updated after the
        // reference date gets a working edit action.
        applyEditability(mItem);
    }

    @Override
    protected void onTextEmpty() {
        super.onTextEmpty();
        // Guarded because actionEdit is unset until onRefresh has run.
        if (actionEdit != null) {
            actionEdit.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onTextNotMatch(Editable s) {
        super.onTextNotMatch(s);
        if (actionEdit != null) {
            actionEdit.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onShow(View view) {
        super.onShow(view);
        // The progress icon is switched to the book drawable only when the base class provides a
        // loader.
        if (getImageLoader() != null)
            getImageLoader().setProgressIcon(R.drawable.ic_action_white_hard_bound_book);

    }

    @Override
    protected void onRequestForCreateItem(String itemTitle) {
        // Creation opens the edit dialog seeded with the trimmed text of the input field, and this
        // chooser stays open.
        SubjectEditDialog.show(getActivity(),
                getImageLoader(),
                editTextInput.getText().toString().trim(),
                listener);
    }

    private Subject getSelectedSubject() {
        return mItem;
    }
}
