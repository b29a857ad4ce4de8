/*
 * Lists the saved proposition shortcuts and lets the user add, edit or delete them. onRefresh
 * fills an adapter from the store's findAll and wires the add link. Item taps either remove the
 * row with an undo flash message or open ShortcutPropositionEditDialog, whose completion callback
 * checks the result and saves it. A deletion reaches the store only when the flash message is
 * dismissed without undo. Opening the editor also dispatches an "editor.signal" event and closes
 * this manager about one second later.
 */
package com.android.qmaker.creator.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.qmaker.core.uis.dialogs.Dialog;
import com.android.qmaker.core.uis.utils.DividerItemDecoration;
import com.android.qmaker.core.uis.utils.FlashMessage;
import com.android.qmaker.creator.R;
import com.android.qmaker.creator.adapters.ShortcutManageAdapter;
import com.android.quasatro.creator.entities.PropositionShortcut;
import app.qcm.ui.PropositionShortcutStore;

import istat.android.base.tools.ToolKits;
import istat.android.base.utils.EventDispatcher;

public class ShortcutManagerDialog extends Dialog implements View.OnClickListener, ShortcutManageAdapter.ItemEventListener {
    public static final String TAG = "ShortcutManagerDialog";
    ShortcutManageAdapter adapter;
    RecyclerView recyclerView;
    PropositionShortcutStore propositionShortcutRepository;
    private TextView actionAddView;
    private CompletionListener<Void> listener;

    /**
     * Creates the dialog, sets its title, layout, message, icon and OK label, and shows it under
     * TAG; the listener may be null.
     */
    public static ShortcutManagerDialog show(FragmentActivity activity, @Nullable CompletionListener<Void> listener) {
        ShortcutManagerDialog dialog = new ShortcutManagerDialog();
        dialog.listener = listener;
        dialog.setTitle(activity.getString(R.string.title_manage_proposition_shortcut));
        dialog.setLayout(R.layout.layout_dialog_shortcut_manager);
        dialog.setMessage(activity.getString(R.string.message_proposition_shortcut_managing));
        dialog.setIcon(R.drawable.ic_action_white_build);
        dialog.setPositiveButtonTitle(activity.getString(R.string.action_ok));
        dialog.show(activity.getSupportFragmentManager(), TAG);
        return dialog;
    }


    @Override
    protected void onEventButtonClicked(DialogInterface dialoginterface, int buttonId) {
        // Runs for whichever button was pressed; a Void listener always receives null.
        if (listener != null)
            listener.onComplete(null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onRefresh reads the list from this store, so it has to exist before the view is
        // refreshed.
        propositionShortcutRepository = new PropositionShortcutStore();
    }

    @Override
    protected void onRefresh(View dialogView) {
        super.onRefresh(dialogView);
        // Without a view there is nothing to bind, and every field below is left as it was.
        if (dialogView == null) return;
        // A new adapter filled from a fresh findAll is built on each refresh, so the list shows
        // the store's contents at that moment.
        adapter = new ShortcutManageAdapter();
        adapter.setItemEventListener(this);
        adapter.setItems(propositionShortcutRepository.findAll());
        recyclerView = dialogView.findViewById(R.id.propositionEditor);
        actionAddView = dialogView.findViewById(R.id.actionAddView);
        actionAddView.setText(Html.fromHtml(getString(R.string.txt_add_shortcut_entry)));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        recyclerView.setClipToPadding(true);
        actionAddView.setOnClickListener(this);
    }


    @Override
    protected void onShow(View dialogView) {
        super.onShow(dialogView);
    }

    @Override
    public void onClick(View v) {
        // Passing null opens the editor empty, and its callback then treats the result as a new
        // entry.
        if (v == actionAddView) {
            showShortcutEditorDialog(null);
        }
    }

    /**
     * A null argument means create and a non-null one means edit; clueItem keeps the original so a
     * rename can be detected after the editor returns a new object.
     */
    private void showShortcutEditorDialog(PropositionShortcut file) {
        final FragmentActivity context = getActivity();
        if (context == null) return;
        final PropositionShortcut clueItem = file;
        ShortcutPropositionEditDialog dialog = ShortcutPropositionEditDialog.show(context, file, new CompletionListener<PropositionShortcut>() {
            @Override
            public void onComplete(PropositionShortcut file) {
                // An entry with an empty name is rejected with a toast and nothing is saved.
                if (TextUtils.isEmpty(file.getName())) {
                    Toast.makeText(context, R.string.message_shortcut_invalid_entry_no_name, Toast.LENGTH_LONG).show();
                } else if (file.hasProposition()) {
                    // The entry is saved through a separate store instance, not the field.
                    PropositionShortcutStore propositionShortcutRepository = new PropositionShortcutStore();
                    propositionShortcutRepository.save(file);
                    // A non-null original means this was an edit, which only changes the toast,
                    // apart from the rename cleanup.
                    if (clueItem != null) {
                        // A renamed entry is stored under its new name, so the old one is removed
                        if (!TextUtils.isEmpty(clueItem.getName()) && !clueItem.getName().equals(file.getName())) {
                            propositionShortcutRepository.delete(clueItem.getName());
                        }
                        Toast.makeText(context, R.string.message_shortcut_entry_updated, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, R.string.message_new_shortcut_entry_created, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // A named entry with no proposition is also rejected without saving.
                    Toast.makeText(context, R.string.message_shortcut_invalid_entry_no_proposition, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Broadcasts the open editor dialog with the "request_edit_shortcut" value so that other
        // listeners on "editor.signal" can reach it.
        EventDispatcher.getInstance().dispatchEvent("editor.signal", null, "request_edit_shortcut", dialog);

        // Close this manager shortly after the editor has been opened
        if (recyclerView != null)
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The check skips dismiss when the user has already closed the manager during
                    // the one second delay.
                    if (isShowing()) dismiss();
                }
            }, 1000);
    }

    @Override
    public void onItemEventClicked(View view, PropositionShortcut item, int position) {
        // The row leaves the adapter at once, but the store keeps the entry until the flash
        // message decides.
        if (view.getId() == R.id.action_cancel) {
            adapter.remove(position);
            displayDeletionCautionToast(position, item);
        } else if (view.getId() == R.id.textViewAction) {
            // Opens the editor filled with the tapped shortcut.
            showShortcutEditorDialog(item);
        }
    }

    private void displayDeletionCautionToast(final int position, final PropositionShortcut item) {
        if (getActivity() == null) return;
        // A one-element array lets both anonymous listeners share a flag they can change, since
        // captured locals must be effectively final.
        final boolean[] undone = {false};
        // The name is shortened with a limit of 10 for the message, and the undo action and
        // dismiss listener decide the entry's fate.
        FlashMessage.show(getActivity(), getString(R.string.message_pending_shortcut_deletion, ToolKits.Word.shortWord(item.getName(), 10)), getString(R.string.action_undo), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                undone[0] = true;
                // Undo puts the item back in the adapter at the position it was removed from.
                adapter.addItem(position, item);
            }
        }, new FlashMessage.OnDismissListener() {
            @Override
            public void onDismiss(PopupWindow caller) {
                // Only when undo was never pressed is the entry deleted from the store by its
                // name.
                if (!undone[0])
                    new PropositionShortcutStore().delete(item.getName());
            }
        });
    }

    /**
     * Returns the store created in onCreate, or null if onCreate has not run yet.
     */
    public PropositionShortcutStore getPropositionShortcutStore() {
        return propositionShortcutRepository;
    }
}
