/*
 * Runs a chooser dialog for picking a knowledge level from the editor's repository, with a tick
 * seek bar for its difficulty and an edit action that opens KnowledgeLevelEditDialog. The static
 * show methods configure and display the dialog. The base class then drives onRefresh,
 * onItemSelected and the text callbacks, which share actionEdit and seekBar. The edit action is
 * kept visible only for a selected item updated after a fixed cutoff. Moving the seek bar writes
 * the tick into mItem and shows the positive button only while the item's string hash differs from
 * contentSignature.
 */
package com.solrozo.qcm.dialogs;

import android.content.DialogInterface;
import android.text.Editable;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.interfaces.CompletionListener;
import com.solrozo.qcm.R;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;
import com.warkiz.widget.IndicatorSeekBar;

public class KnowledgeLevelChooserDialog extends IconItemChooserDialog<KnowledgeLevel> {

    public static final String TAG="KnowledgeLevelChooserDialog";
    View actionEdit;
    IndicatorSeekBar seekBar;

    /**
     * Opens the chooser with no preselected item, so the negative button reads close.
     */
    public static KnowledgeLevelChooserDialog show(FragmentActivity context,  CompletionListener<KnowledgeLevel> model) {
        return show(context,null,model);
    }

    public static KnowledgeLevelChooserDialog show(FragmentActivity context, KnowledgeLevel item,CompletionListener<KnowledgeLevel> listener) {
        KnowledgeLevelChooserDialog dialog = new KnowledgeLevelChooserDialog();
        dialog.setContent(item);
        dialog.listener=listener;
        dialog.setTitle(context.getString(R.string.title_knowledge_level));
        dialog.setLayout(R.layout.layout_dialog_knowledge_level_chooser);
        dialog.setMessage(context.getString(R.string.txt_edit_knowledge_level));
        dialog.setInputHint(context.getString(R.string.prompt_enter_some_knowledge_level));
        dialog.setItemRepository(QcmMaker.editor().getKnowledgeLevelRepository());
        dialog.setInputAutoRequestFocus(false);
        dialog.setIcon(R.drawable.ic_action_white_school);
        dialog.setImageLoadCallback(dialog);
        // With a preselected item the negative button reads validate instead of close.
        dialog.setNegativeButtonTitle(context.getString(item!=null?R.string.action_validate:R.string.action_close));
        dialog.setPositiveButtonTitle(context.getString(R.string.action_ok));
        dialog.setHideHeaderOnKeyboardShownEnable(true);
        dialog.show(context.getSupportFragmentManager(), TAG);
        return dialog;
    }


    @Override
    protected void onShow(View root) {
        super.onShow(root);
        if(getImageLoader()!=null)
            getImageLoader().setProgressIcon(R.drawable.ic_action_white_school);
    }

    @Override
    protected void onRefresh(View root) {
        super.onRefresh(root);
        seekBar= root.findViewById(R.id.seedBarDifficulty);

        // Maps difficulty onto a 0–100 progress with integer division, e.g. 2 gives 200/3 = 66 and
        // 3 gives 100. A negative difficulty leaves the bar where it is.
        if(getContent()!=null && getContent().getDifficulty()>=0){
            int x=getContent().getDifficulty();
            int f=100*x/3;
            seekBar.setProgress(f);
        }
        // The listener is attached after the stored progress is restored, so on first display that
        // restore does not reach onSectionChanged.
        seekBar.setOnSeekChangeListener(mOnSeekChangeListener);
        actionEdit =  root.findViewById(R.id.action_edit);
        // With no selection the edit action is hidden. Otherwise onItemSelected wires its click
        // handler and decides visibility.
        if(mItem==null)
            actionEdit.setVisibility(View.INVISIBLE);
        else
            onItemSelected(mItem);
    }

    /**
     * Returns false for a null item. Shows the edit action only when the selected item's update
     * timestamp is later than the parsed cutoff. If parsing throws, the error is logged,
     * visibility is left unchanged and false is returned.
     */
    private boolean applyEdibility(KnowledgeLevel item) {
        if(item==null)
            return false;
        try {
            long modifiedOn = mItem.getUpdatedAtTimeStamp();
            long date = QSummary.DATE_FORMAT.parse("2018-03-19T14:10:11.904+0000").getTime();
            if (modifiedOn > date) {
                actionEdit.setVisibility(View.VISIBLE);
                return true;
            }else {
                actionEdit.setVisibility(View.INVISIBLE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }



    @Override
    protected void onItemSelected(final KnowledgeLevel item) {
        super.onItemSelected(item);
        actionEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the item and the same listener to the edit dialog, then cancels this
                // chooser so only the editor stays open.
                KnowledgeLevelEditDialog.show(getActivity(),getImageLoader(),item,listener);
                KnowledgeLevelChooserDialog.this.cancel();
            }
        });
        applyEdibility(item);
    }

    @Override
    protected void onTextEmpty() {
        super.onTextEmpty();
        // actionEdit is assigned in onRefresh, so it may still be null if the text callbacks fire
        // earlier.
        if(actionEdit!=null)
            actionEdit.setVisibility(View.INVISIBLE);

    }

    @Override
    protected void onTextNotMatch(Editable text) {
        super.onTextNotMatch(text);
        if(actionEdit!=null)
            actionEdit.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onRequestForCreateItem(String firstMatch) {
       // The new level takes the seek bar's tick position as its difficulty and the trimmed input
       // text as its title. KnowledgeLevelEditDialog gives it a fresh ID.
       int difficulty=seekBar.getThumbPosOnTick();
       KnowledgeLevelEditDialog.show(getActivity(),getImageLoader(),editTextInput.getText().toString().trim(),difficulty,listener);
    }

    @Override
    protected void onChooseResult(KnowledgeLevel item) {
        // Overwrites the chosen item's difficulty with the current tick, so the bar's value wins
        // over the stored one.
        int difficulty=seekBar.getThumbPosOnTick();
        item.setDifficulty(difficulty);
    }

    private KnowledgeLevel getSelectedKnowledgeLevel(){
        return mItem;
    }

    private IndicatorSeekBar.OnSeekBarChangeListener mOnSeekChangeListener = new IndicatorSeekBar.OnSeekBarChangeListener() {
        @Override
        public void onSectionChanged(IndicatorSeekBar seekBar, int thumbPosOnTick, String tickBelowText, boolean fromUserTouch) {
            // Only acts when an item is selected. The change is applied to mItem directly, and
            // modification is detected by comparing the hash of its toString with
            // contentSignature.
            if(mItem!=null) {
                mItem.setDifficulty(thumbPosOnTick);
                boolean modified = mItem.toString().hashCode() != contentSignature;
                // The positive button is looked up defensively, since getButton can return null.
                // It is shown only while the item differs from its signature.
                if(getDialog().getButton(DialogInterface.BUTTON_POSITIVE)!=null){
                    getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(modified?View.VISIBLE:View.GONE);
                }
                setNegativeButtonTitle(getString(modified?R.string.action_cancel:R.string.action_validate));

            }
        }

        // The remaining callbacks are required by the listener interface and intentionally do
        // nothing.
        @Override
        public void onProgressChanged(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUserTouch) {

        }

        @Override
        public void onStartTrackingTouch(IndicatorSeekBar seekBar, int thumbPosOnTick) {

        }

        @Override
        public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

        }
    };
}
