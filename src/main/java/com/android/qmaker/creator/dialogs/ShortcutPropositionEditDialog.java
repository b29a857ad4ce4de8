/*
 * Edits one proposition shortcut: a name typed in the dialog's input field and a list of
 * proposition texts in an editable recycler view. show may receive an existing shortcut, which
 * onRefresh copies into the field and the list; without one, onShow adds a single blank
 * proposition. The positive button builds a new PropositionShortcut from the field and the list
 * and hands it to the listener; other buttons do nothing. A data observer on the list puts back a
 * blank field when the last one is removed and turns on focus for appended fields once there is
 * more than one item.
 */
package com.android.qmaker.creator.dialogs;

import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.qmaker.core.uis.dialogs.Dialog;
import com.android.quasatro.core.uis.views.PropositionEditableRecycleView;

import app.adapter.PropositionAdapter;
import com.android.qmaker.core.utils.BuildTools;
import com.android.qmaker.creator.R;
import com.android.quasatro.creator.entities.PropositionShortcut;

import istat.android.base.utils.SoftKeyboardStateWatcher;

public class ShortcutPropositionEditDialog extends Dialog implements View.OnClickListener, View.OnLayoutChangeListener, SoftKeyboardStateWatcher.OnKeyboardStateChangedListener {
    public static final String TAG = "ShortcutPropositionEditDialog";
    PropositionEditableRecycleView recyclerView;
    private TextView actionAddView;
    private PropositionShortcut content;
    private CompletionListener<PropositionShortcut> listener;
    private NestedScrollView scrollView;


    /**
     * Passing no content opens the editor in create mode with one blank field.
     */
    public static ShortcutPropositionEditDialog show(FragmentActivity activity, CompletionListener<PropositionShortcut> listener) {
        return show(activity, null, listener);
    }

    /**
     * Configures the input field and its buttons before showing; content may be null, and the same
     * title is used for create and edit.
     */
    public static ShortcutPropositionEditDialog show(FragmentActivity activity, PropositionShortcut content, CompletionListener<PropositionShortcut> listener) {
        ShortcutPropositionEditDialog dialog = new ShortcutPropositionEditDialog();
        dialog.setContent(content);
        dialog.listener = listener;
        dialog.setTitle(activity.getString(R.string.title_create_proposition_shortcut));
        dialog.setLayout(R.layout.layout_dialog_proposition_shortcut_editor);
        dialog.setMessage(activity.getString(R.string.message_proposition_shortcut_edition));
        dialog.setInputHint(activity.getString(R.string.prompt_enter_proposition_shortcut_name));
        // The name field neither takes focus nor opens the soft keyboard when the dialog appears.
        dialog.setInputAutoRequestFocus(false);
        dialog.setInputAutoRequestKeyboard(false);
        dialog.setIcon(R.drawable.ic_action_white_edit);
        dialog.setNegativeButtonTitle(activity.getString(R.string.action_cancel));
        dialog.setPositiveButtonTitle(activity.getString(R.string.action_ok));
        dialog.setHideHeaderOnKeyboardShownEnable(true);
        dialog.show(activity.getSupportFragmentManager(), TAG);
        return dialog;
    }

    public void setContent(PropositionShortcut content) {
        this.content = content;
    }

    @Override
    protected void onEventButtonClicked(DialogInterface dialoginterface, int buttonId) {
        // Cancel and any other non-positive button close without calling the listener.
        if (buttonId != DialogInterface.BUTTON_POSITIVE) return;
        // A fresh object is always built, so the shortcut passed to show is never modified here,
        // and a caller can still compare the old name with the new one.
        content = new PropositionShortcut();
        content.setName(getInputEditText().getText().toString());
        content.setPropositions(recyclerView.getPropositions());
        BuildTools.trimPropositions(recyclerView.getPropositions());
        if (listener != null)
            listener.onComplete(content);
    }

    @Override
    protected void onRefresh(View dialogView) {
        super.onRefresh(dialogView);
        // All setup depends on the inflated view; if it is missing, recyclerView and actionAddView
        // stay null.
        if (dialogView != null) {
            scrollView = dialogView.findViewById(R.id.scrollView);
            recyclerView = dialogView.findViewById(R.id.propositionEditor);
            actionAddView = dialogView.findViewById(R.id.actionAddView);
            actionAddView.setText(Html.fromHtml(getString(R.string.txt_add_shortcut_entry)));
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setClipToPadding(true);
            recyclerView.setTextHint(getString(R.string.txt_prompt_proposition_label));
            recyclerView.setItemSelectorType(PropositionAdapter.ChoiceMode.NONE);
            // In edit mode the existing name and propositions prefill the editor.
            if (content != null) {
                getInputEditText().setText(content.getName());
                recyclerView.setPropositions(content.getPropositions());
            }
            recyclerView.setDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);
                    // Once the list holds more than one item, later appended fields request focus;
                    // until then it stays off, as set below.
                    if (recyclerView.getAdapter().getItemCount() > 1)
                        recyclerView.setFieldRequestFocusOnAppendEnable(true);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    super.onItemRangeRemoved(positionStart, itemCount);
                    // Always keep at least one editable field
                    if (recyclerView.getItemCount() == 0) {
                        // Removing the last item immediately adds a blank one and refreshes, so
                        // the list is never left empty.
                        recyclerView.addEmptyProposition();
                        recyclerView.refresh();
                    }

                }
            });
            // Each proposition row uses the shortcut editor layout.
            recyclerView.setAdapterItemLayout(R.layout.layout_shortcut_proposition_editor);
            recyclerView.setFieldRequestFocusOnAppendEnable(false);
            actionAddView.setOnClickListener(this);
            dialogView.addOnLayoutChangeListener(this);
        }
    }


    @Override
    protected void onShow(View dialogView) {
        super.onShow(dialogView);
        // Only a new shortcut gets the starting blank field, since edit mode already filled the
        // list in onRefresh.
        if (content == null) recyclerView.addEmptyProposition();
    }

    @Override
    public void onClick(View v) {
        if (v == actionAddView) {
            // The add link appends another blank proposition to the list.
            recyclerView.addEmptyProposition();
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    }



}
