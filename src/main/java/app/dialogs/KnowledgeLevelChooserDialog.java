/*
 * Lets the user pick a knowledge level from an auto-complete list, set its difficulty on a tick
 * seek bar, and then confirm it, edit it or create a new one. create() configures and shows the
 * dialog. onDialogReady binds the seek bar and the updated badge once the layout exists, and
 * bindLevel runs again each time the chosen item changes. The seek bar listener writes the
 * difficulty straight into the selected level and compares the level's string hash with
 * selectedHash to decide which buttons show. onTitleEntered passes the typed title and the current
 * tick to LevelEditDialog.
 */
package app.dialogs;

import app.callback.Callback2;

import app.core.QuasatroApp;

import resources.R;

import android.content.DialogInterface;
import android.text.Editable;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.interfaces.IconItem;
import com.warkiz.widget.IndicatorSeekBar;

public class KnowledgeLevelChooserDialog extends AutoCompleteItemDialog
{
    /**
     * Null until onDialogReady assigns it, which is why showEmptyState and onTextEdited check it
     * before use.
     */
    View updatedBadgeView;
    IndicatorSeekBar difficultySeekBar;
    
    private IndicatorSeekBar.OnSeekBarChangeListener seekChangeListener = new IndicatorSeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(IndicatorSeekBar seekBar, int progress) {
        }

        @Override
        public void onProgressChanged(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUserTouch) {}

        @Override
        public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

        }

        @Override
        public void onSectionChanged(IndicatorSeekBar seekBar, int progress, String tickBelowText, boolean fromUserTouch) {
                // The selected level is changed in place, so the hash below already includes the
                // new difficulty. The positive button shows only when that hash differs from
                // selectedHash, and the negative button then reads as cancel instead of edit.
                if (selectedItem != null){
                    ((KnowledgeLevel) selectedItem).setDifficulty(progress);

                final int newHash = ((KnowledgeLevel)selectedItem).toString().hashCode();
                boolean changed = newHash != selectedHash;
                // getButton can return null before the dialog's buttons exist, so the visibility
                // change is skipped then.
                if(getButton(DialogInterface.BUTTON_POSITIVE) != null)
                    getButton(DialogInterface.BUTTON_POSITIVE)
                        .setVisibility(!changed ? View.GONE : View.VISIBLE);

                setNegativeText(getString(changed ? R.string.text_cancel : R.string.text_editSubject));
            }
        }
    };

    /**
     * Returns whether the badge is shown: visible when the selected level's update timestamp is
     * later than a fixed cutoff parsed with QSummary.DATE_FORMAT, otherwise invisible. A null
     * argument returns false without touching the badge. A parse exception is printed and also
     * returns false, leaving the visibility as it was.
     */
    private boolean updateBadge(KnowledgeLevel item){
        if (item == null)
            return false;

        try {
            if (((KnowledgeLevel) selectedItem).getUpdatedAtTimeStamp() > QSummary.DATE_FORMAT.parse("2018-03-19T14:10:11.904+0000").getTime()) {
                updatedBadgeView.setVisibility(View.VISIBLE);
                return true;
            }
            updatedBadgeView.setVisibility(View.INVISIBLE);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * setSelectedItem runs before show so that onDialogReady finds the level when it presets the
     * seek bar. The negative button reads as edit when a level is given and as create when it is
     * null.
     */
    public static KnowledgeLevelChooserDialog create(FragmentActivity activity, KnowledgeLevel level, Callback2 cb) {
        KnowledgeLevelChooserDialog dialog = new KnowledgeLevelChooserDialog ();
        dialog.setSelectedItem(level);
        dialog.completeListener = cb;
        dialog.setTitle3(activity.getString(R.string.mChooseADificultyLevel));
        dialog.setLayoutResId(R.layout.dialog_knowledge_level);
        dialog.setMessage(activity.getString(R.string.levelInfromsAntherOneOnTheDiffucultyOfQuestions));
        dialog.setInputHint(activity.getString(R.string.mLevelTitle));
        dialog.setItemProvider(QuasatroApp.getAppDirEngine().getKnowledgeLevelProvider());
        dialog.setFocusInput(false);
        dialog.setIconResource(R.drawable.level);
        dialog.setImageLoadListener(dialog);
        dialog.setNegativeText(activity.getString(level != null ? R.string.text_editSubject : R.string.text_createSubject));
        dialog.setPositiveText(activity.getString(R.string.text_chooseThis));
        dialog.attachLayoutHelper(true);
        dialog.show(activity.getSupportFragmentManager(), "KnowledgeLevelChooserDialog");
        return dialog;
    }


    @Override
    protected void onItemConfirmed(IconItem textItem) {
        // Copies the seek bar's current tick into the confirmed level.
        applyDifficulty((KnowledgeLevel) textItem);
    }

    @Override
    protected void onItemChanged(IconItem textItem) {
        bindLevel((KnowledgeLevel) textItem);
    }

    @Override
    protected void onTitleEntered(String title){
        // Uses the tick position rather than raw progress, and trims the typed title before
        // handing both to LevelEditDialog.
        int progress = difficultySeekBar.getThumbPosOnTick();
        LevelEditDialog.createWithTitle(getActivity(), getImageLoader(), autoCompleteView.getText().toString().trim(), progress, completeListener);
    }

    @Override
    protected void showEmptyState() {
        super.showEmptyState();
        if(updatedBadgeView != null)
            updatedBadgeView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onTextEdited(Editable s) {
        super.onTextEdited(s);
        if(updatedBadgeView != null)
            updatedBadgeView.setVisibility(View.INVISIBLE);
    }

    protected void applyDifficulty(KnowledgeLevel newValue) {
        // Requires difficultySeekBar, which is only set once onDialogReady has run.
        newValue.setDifficulty(difficultySeekBar.getThumbPosOnTick());
    }

    protected void bindLevel(KnowledgeLevel level) {
        // The base class updates the shown item first. Then the badge click is rewired to open
        // this level's editor, using the activity captured at bind time.
        super.onItemChanged(level);
        final FragmentActivity context = getActivity();

        updatedBadgeView.setOnClickListener(v -> onLevelClicked(context, level, v));
        updateBadge(level);
    }

    @Override
    protected void onDialogReady(View container) {
        super.onDialogReady(container);
        difficultySeekBar = container.findViewById(R.id.difficultySeekBar);
        if(getSelectedItem() != null && ((KnowledgeLevel)getSelectedItem()).getDifficulty() >= 0) {
            // Maps difficulty onto a 0 to 100 progress by integer division: 2 gives 200 / 3 = 66,
            // 3 gives 100 and 0 gives 0. A negative difficulty leaves the bar at its default.
            int progress =  ((KnowledgeLevel) getSelectedItem()).getDifficulty() * 100 / 3;
            difficultySeekBar.setProgress(progress);
        }

        // Registered after the initial setProgress call.
        difficultySeekBar.setOnSeekChangeListener(seekChangeListener);

        updatedBadgeView = container.findViewById(R.id.updatedBadgeView);
        // With no selection the badge is hidden; otherwise bindLevel wires it and sets its
        // visibility.
        if(selectedItem == null)
            updatedBadgeView.setVisibility(View.INVISIBLE);
        else bindLevel((KnowledgeLevel) selectedItem);
    }

    @Override
    protected void onDialogShown(View container) {
        super.onDialogShown(container);
        if(getImageLoader() != null)
            getImageLoader().setFallback(R.drawable.level);
    }

    private void onLevelClicked(FragmentActivity context, KnowledgeLevel subject, View clickedView) {
        // Acts only while the activity is alive. It opens the level editor and cancels this
        // chooser, so only the editor stays on screen.
        if (context != null && !context.isFinishing()) {
            LevelEditDialog.create(context, getImageLoader(),
                    subject,
                    completeListener);

            cancel();
        }
    }
}
