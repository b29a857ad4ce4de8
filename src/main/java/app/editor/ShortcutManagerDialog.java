/*
 * Lists the saved proposition shortcuts and lets the user delete, edit or add them. A delete
 * removes the row at once and shows an undo popup; the store entry is deleted only if the popup
 * closes without undo. Edit and add build a ShortcutPropositionEditDialog and announce it on the
 * EventBus; its save callback validates the shortcut and writes it to a new
 * PropositionShortcutStore. The store is created in onCreate and read in onDialogReady.
 */
package app.editor;

import app.dialogs.MessageDialog;

import ui.decor.DividerItemDecoration;
import ui.decor.PopupHelper;

import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.android.quasatro.creator.entities.PropositionShortcut;

import editor.adapters.ShortcutAdapter;

import app.events2.EventBus;

import com.quasatro.core.interfaces.Callback;
import app.callback.Callback2;

import resources.CommonStringRes;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import app.qcm.ui.PropositionShortcutStore;

import app.util2.StringUtils2;

public class ShortcutManagerDialog extends MessageDialog implements View.OnClickListener, ShortcutAdapter.OnShortcutClickListener {

    private TextView addLabel;
    private Callback callback;
    PropositionShortcutStore shortcutStore;
    RecyclerView recyclerView;
    ShortcutAdapter shortcutAdapter;


    /**
     * Called after the row has already left the adapter. The one-element array is a mutable flag
     * shared by the two anonymous listeners: undo sets it and puts the shortcut back at its old
     * position, and dismissal deletes the stored entry only if the flag is still false.
     */
    private void confirmDelete(final int position, final PropositionShortcut deleted) {

        if(getActivity()==null)
            return;

        final boolean[] restored = new boolean[1];
        // The popup text shows the shortcut name truncated to 10 characters.
        PopupHelper.show(getActivity(), getString(StringIds.shortcutDeleteFormat, StringUtils2.truncate(deleted.getName(),10)), getString(StringIds.popupConfirmLabel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        restored[0] = true;
                        shortcutAdapter.insertItem(position, deleted);
                    }
                },

                new PopupHelper.OnPopupDismissListener() {
                    @Override
                    public void onPopupDismissed(PopupWindow popupWindow) {
                        if (!restored[0])
                            new PropositionShortcutStore().delete(deleted.getName());
                    }
                }
        );
    }

    /**
     * Only a positive "done" button is configured; the fragment is shown under the tag
     * "ShortcutManagerDialog".
     */
    public static ShortcutManagerDialog newInstance(FragmentActivity activity, final Callback callback)
    {

        ShortcutManagerDialog managerDialog=new ShortcutManagerDialog();
        managerDialog.callback=callback;
        managerDialog.setTitle3(activity.getString(StringIds.shortcutTitle));

        managerDialog.setLayoutResId(LayoutIds.shortcutManagerLayout);
        managerDialog.setMessage(activity.getString(StringIds.shortcutMessage));
        managerDialog.setIconResource(CommonStringRes.shortcutIcon);

        managerDialog.setPositiveText(activity.getString(StringIds.doneLabel));

        managerDialog.show(activity.getSupportFragmentManager() ,"ShortcutManagerDialog");

        return managerDialog;
    }

    /**
     * A null shortcut opens the editor to create a new entry.
     */
    private void openShortcutEditor(final PropositionShortcut shortcut) {

        final FragmentActivity activity = getActivity();

        if(activity==null)
            return;

        // Event payload: [0] null, [1] the request name, [2] the editor dialog, which is filled in
        // once it is built.
        Object[] eventArgs=new Object[3];
        eventArgs[0]=null;
        eventArgs[1]="request_edit_shortcut";

        app.dialog.MessageDialog editor=ShortcutPropositionEditDialog.newShortcutEditDialog(activity, shortcut, new Callback2() {

            public void onShortcutSaved(PropositionShortcut newShortcut) {

                // An empty name or a missing proposition shows a toast and stores nothing.
                if(TextUtils.isEmpty(newShortcut.getName()))
                    ToastHelper.makeToastFromResource(activity, StringIds.nameRequired, Toast.LENGTH_LONG).show();

                else if(!newShortcut.hasProposition())
                    ToastHelper.makeToastFromResource(activity, StringIds.invalidProposition, Toast.LENGTH_LONG).show();

                else {

                    final PropositionShortcutStore store = new PropositionShortcutStore();
                    // The new entry is stored first. Then, if the name changed, the old one is
                    // deleted, e.g. renaming "a" to "b" stores "b" and then deletes "a".
                    store.store(newShortcut);

                    // Check if the shortcut name has changed
                    if (shortcut != null) {
                        if(!TextUtils.isEmpty(shortcut.getName())&& !shortcut.getName().equals(newShortcut.getName()))
                            store.delete(shortcut.getName());

                        ToastHelper.makeToastFromResource(activity, StringIds.shortcutSaved, Toast.LENGTH_LONG).show();
                    } else
                        ToastHelper.makeToastFromResource(activity, StringIds.shortcutCreated, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onComplete(Object o) {
                onShortcutSaved((PropositionShortcut) o);
            }
        });
        eventArgs[2]=editor;



        // This manager closes once the editor appears, and only if it is still showing.
        editor.setShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Close this dialog
                if(isShown())
                    ShortcutManagerDialog.this.dismiss();
            }

        });
        // report a signal
        EventBus.getInstance().publish("editor.signal", eventArgs);
    }

    @Override
    public void onShortcutClick(View view, PropositionShortcut shortcut, int position) {

        if(view.getId()==ViewIds.deleteButton){

            // The row goes from the adapter immediately; the store keeps the entry until the undo
            // popup closes.
            shortcutAdapter.removeItemAt(position);
            confirmDelete(position,shortcut);

        }
        else if(view.getId()==ViewIds.editButton){

            openShortcutEditor(shortcut);

        }

    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {

        // Every button click reports null to the callback.
        if(callback!=null)
            callback.onComplete(null);
    }

    @Override
    protected void onDialogReady(View dlgView) {
        super.onDialogReady(dlgView);

        if(dlgView!=null)
        {
            // Build the main adapter
            shortcutAdapter=new ShortcutAdapter();
            shortcutAdapter.setOnShortcutClickListener(this);
            // Push the shortcuts
            shortcutAdapter.setItems(this.shortcutStore.findAll());

            recyclerView=dlgView.findViewById(ViewIds.recyclerViewId);
            addLabel=dlgView.findViewById(ViewIds.addLink);
            addLabel.setText(Html.fromHtml(getString(StringIds.addLinkText)));

            LinearLayoutManager layoutManager=new LinearLayoutManager(getActivity());

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(shortcutAdapter);
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
            recyclerView.setClipToPadding(true);

            addLabel.setOnClickListener(this);

        }

    }

    @Override
    protected void onDialogShown(View dlgView) {
        super.onDialogShown(dlgView);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.shortcutStore=new PropositionShortcutStore();
    }

    @Override
    public void onClick(View v) {

        // Compared by identity with the "add" link found in onDialogReady.
        if(v==addLabel)
            openShortcutEditor(null);

    }
}
