/*
 * Lets the user choose a subject from an autocomplete list fed by the app directory engine's
 * subject provider, with images loaded by a loader the caller supplies. Binding a subject, at
 * setup or when the selection changes, makes the badge view open SubjectIconDialog for that
 * subject and shows the badge only for subjects updated after a fixed cutoff. A typed title that
 * matches no chosen subject opens SubjectIconDialog in create mode with the trimmed text.
 */
package app.dialogs;

import app.callback.Callback2;

import app.core.QuasatroApp;

import app.events2.ImageLoader;

import resources.R;

import android.text.Editable;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.interfaces.IconItem;

public class SubjectChooserDialog extends AutoCompleteItemDialog
{
    /**
     * Null until onDialogReady finds it, which is why showEmptyState and onTextEdited check it
     * first.
     */
    View updatedBadgeView;

    /**
     * Shows the badge and returns true only when the selected subject's update timestamp is later
     * than a cutoff parsed with QSummary.DATE_FORMAT; otherwise it hides the badge and keeps its
     * space. A null argument returns false, and a parse failure is printed and returns false.
     */
    private boolean updateBadge(Subject item){
        if (item == null)
            return false;

        try {
            if (((Subject) selectedItem).getUpdatedAtTimeStamp() > QSummary.DATE_FORMAT.parse("2018-03-19T14:10:11.904+0000").getTime()) {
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
     * Configures and shows the dialog under a fixed tag. The negative button reads edit when a
     * subject is passed and create otherwise.
     */
    public static SubjectChooserDialog create(FragmentActivity activity, Subject subject, ImageLoader imageLoader, Callback2 cb) {
        SubjectChooserDialog dialog = new SubjectChooserDialog ();
        dialog.setSelectedItem(subject);
        dialog.completeListener = cb;
        dialog.setTitle3(activity.getString(R.string.mChooseASubject));
        dialog.setMessage(activity.getString(R.string.mChooseASubject_message));
        dialog.setLayoutResId(R.layout.account_view_dialog);
        dialog.setFocusInput(false);
        dialog.setImageLoader(imageLoader);
        dialog.setInputHint(activity.getString(R.string.mSubjectTitle));
        dialog.setItemProvider(QuasatroApp.getAppDirEngine().getSubjectProvider());
        dialog.setIconResource(R.drawable.add);
        dialog.setImageLoadListener(dialog);
        dialog.setNegativeText(activity.getString(subject != null ? R.string.text_editSubject : R.string.text_createSubject));
        dialog.setPositiveText(activity.getString(R.string.text_chooseThis));
        dialog.attachLayoutHelper(true);
        dialog.show(activity.getSupportFragmentManager(), "SubjectChooserDialog");
        return dialog;
    }

    @Override
    protected void onItemChanged(IconItem textItem) {
        bindSubject((Subject) textItem);
    }

    @Override
    protected void onTitleEntered(String title){
        SubjectIconDialog.createWithTitle(getActivity(), getImageLoader(), autoCompleteView.getText().toString().trim(), completeListener);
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

    /**
     * Needs updatedBadgeView, so it is only valid after onDialogReady. A click hands the bound
     * subject to SubjectIconDialog and cancels this dialog, while the badge's visibility comes
     * from the current selectedItem.
     */
    protected void bindSubject(Subject subject) {
        super.onItemChanged(subject);

        updatedBadgeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SubjectIconDialog.create(getActivity(), getImageLoader(),
                        subject,
                        completeListener);

                cancel();
            }
        });
        updateBadge((Subject) selectedItem);
    }

    @Override
    protected void onDialogReady(View container) {
        super.onDialogReady(container);
        updatedBadgeView = container.findViewById(R.id.updatedBadgeView);
        if(selectedItem == null)
            updatedBadgeView.setVisibility(View.INVISIBLE);
        else bindSubject((Subject) selectedItem);
    }

    @Override
    protected void onDialogShown(View container) {
        super.onDialogShown(container);
        // Uses the add drawable as the loader's fallback image, if a loader is set.
        if(getImageLoader() != null)
            getImageLoader().setFallback(R.drawable.add);
    }
}
