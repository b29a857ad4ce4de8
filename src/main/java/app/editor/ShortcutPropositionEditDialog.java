/*
 * Edits a named proposition shortcut, with the name in the input field and the propositions in an
 * editable list. newShortcutEditDialog sets texts, icon and keyboard behaviour, then shows the
 * dialog. onDialogReady loads the given shortcut or one empty row and adds an observer that keeps
 * at least one row. The positive button builds a new PropositionShortcut from the input and the
 * list and passes it to resultListener. Tapping the help text appends an empty proposition.
 */
package app.editor;

import app.adapter.PropositionAdapter;
import app.callback.Callback2;
import app.dialog.MessageDialog;
import app.events2.ButtonBarHelper;
import app.res.CommonStringRes;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;
import app.util.QcmValidator;

import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.quasatro.core.uis.views.PropositionEditableRecycleView;
import com.android.quasatro.creator.entities.PropositionShortcut;

public class ShortcutPropositionEditDialog extends MessageDialog implements View.OnClickListener, View.OnLayoutChangeListener, ButtonBarHelper.ButtonBarListener {

    private TextView helpText;
    private NestedScrollView scrollView;

    /**
     * Filled into the views by onDialogReady; the positive button replaces it with a new object
     * instead of changing the one passed in.
     */
    private PropositionShortcut shortcut;
    PropositionEditableRecycleView propositionsView;
    private Callback2 resultListener;

    public static ShortcutPropositionEditDialog newShortcutEditDialog(FragmentActivity activity, PropositionShortcut shortcut, Callback2 completeListener)
    {
        ShortcutPropositionEditDialog dialog = new ShortcutPropositionEditDialog();
        dialog.setShortcut(shortcut);
        dialog.resultListener = completeListener;

        dialog.setTitle3(activity.getString(StringIds.shortcutEditTitle));
        dialog.setLayoutResId(LayoutIds.dialogShortcutEdit);
        dialog.setMessage(activity.getString(StringIds.shortcutEditMessage));
        dialog.setInputHint(activity.getString(StringIds.shortcutNameHint));
        // The input neither takes focus nor opens the keyboard when the dialog appears.
        dialog.setFocusInput(false);
        dialog.setShowKeyboard(false);
        dialog.setIconResource(CommonStringRes.shortcutIcon);
        dialog.setNegativeText(activity.getString(StringIds.shortcutEditNegative));
        dialog.setPositiveText(activity.getString(StringIds.shortcutEditPositive));
        dialog.attachLayoutHelper(true);

        // Shown at once under a fixed tag, before onDialogReady has run.
        dialog.show(activity.getSupportFragmentManager(), "ShortcutPropositionEditDialog");

        return dialog;
    }

    public void setShortcut(PropositionShortcut shortcut)
    {
        this.shortcut = shortcut;
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        switch (which)
        {
            case DialogInterface.BUTTON_POSITIVE:
                // A new PropositionShortcut is built from what is on screen, so the one passed in
                // is left as it was.
                shortcut = new PropositionShortcut();
                shortcut.setName(getInputView().getText().toString());
                shortcut.setPropositions(propositionsView.getPropositions());
                QcmValidator.trimPropositionList(propositionsView.getPropositions());
                if (resultListener != null)
                    resultListener.onComplete(shortcut);
                break;
        }
    }

    @Override
    protected void onDialogReady(View v) {
        super.onDialogReady(v);
        if(v != null)
        {
            scrollView = v.findViewById(ViewIds.scrollView);
            propositionsView = v.findViewById(ViewIds.propositionList);
            helpText = v.findViewById(ViewIds.helpText);
            helpText.setText(Html.fromHtml(getString(StringIds.shortcutHelpHtml)));
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            propositionsView.setLayoutManager(layoutManager);
            propositionsView.setClipToPadding(true);
            propositionsView.setTextHint(getString(StringIds.propositionTextHint));
            // NONE gives the rows no choice selector.
            propositionsView.setItemSelectorType(PropositionAdapter.ChoiceMode.NONE);
            // An existing shortcut fills the name and the list; with none, the list starts with
            // one empty row.
            if(shortcut != null)
            {
                getInputView().setText(shortcut.getName());
                propositionsView.setPropositions(shortcut.getPropositions());
            }
            else
                propositionsView.addEmptyProposition();
            propositionsView.setDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {

                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);

                    // Focus-on-append is enabled only once the item count goes above 1. Until
                    // then the initial setting made below stays in effect.
                    if (propositionsView.getAdapter().getItemCount() > 1) {
                        propositionsView.setFieldRequestFocusOnAppendEnable(true);
                    }
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    super.onItemRangeRemoved(positionStart, itemCount);
                    // Always keep at least one editable proposition row
                    if (propositionsView.getItemCount() == 0) {
                        propositionsView.addEmptyProposition();
                        // The adapter is told about the row added back, so it appears right after
                        // the last row is removed.
                        propositionsView.notifyDataSetChanged();
                    }

                }
            });
            propositionsView.setAdapterItemLayout(LayoutIds.itemPropositionEdit);
            // Starts disabled so rows placed during setup do not take focus; the observer turns it
            // on once there is more than one item.
            propositionsView.setFieldRequestFocusOnAppendEnable(false);
            helpText.setOnClickListener(this);
            v.addOnLayoutChangeListener(this);
        }
    }

    @Override
    protected void onDialogShown(View dialog) {
        super.onDialogShown(dialog);

    }

    @Override
    public void onClick(View v) {
        // Each tap on the help text appends one empty proposition row.
        if(v == helpText)
            propositionsView.addEmptyProposition();

    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

    }

}
