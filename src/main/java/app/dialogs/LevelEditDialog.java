/*
 * Builds and shows the dialog that edits a KnowledgeLevel's title. The static factories set up an
 * EditableItemDialog with level texts, the level callback provider, a 50-character title limit and
 * a duplicate-title error, and show it at once. When the dialog is ready, its title field is
 * locked for levels last updated at or before a fixed cutoff. A save ends with the level's own
 * update notification.
 */
package app.dialogs;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.callback.Callback2;
import app.core.QuasatroApp;
import app.events2.ImageLoader;
import app.resid.LayoutIds;
import app.resid.MenuIds;
import app.resid.ResourceIds;
import app.util2.StringUtils;

import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.interfaces.EditableIconItem;

public class LevelEditDialog extends EditableItemDialog
{

    public static LevelEditDialog create(FragmentActivity activity, ImageLoader imageLoader, KnowledgeLevel level, Callback2 completeListener)
    {
        LevelEditDialog dialog = new LevelEditDialog();
        dialog.completeListener =completeListener;
        dialog.setImageLoader(imageLoader);

        dialog.setTitle3(activity.getString(ResourceIds.title_level));
        // The placeholder %charCount in the hint and label texts is replaced by the minimum
        // length, 1, before display.
        dialog.setMessage(activity.getString(ResourceIds.msg_level_title_hint).replace("%charCount","1"));
        dialog.setTitleText(activity.getString(ResourceIds.label_title_min_chars).replace("%charCount","1"));
        // The input is prefilled only for a non-null level with a non-empty title; a null level
        // still becomes the editable item.
        if(level != null && !StringUtils.isEmpty(level.getTitle()))
            dialog.setInputText(level.getTitle());
        dialog.setLayoutResId(MenuIds.dialog_editable_item);
        dialog.setEditableItem(level);
        dialog.setItemCallbackProvider(QuasatroApp.getAppDirEngine().getLevelCallbackProvider());
        dialog.setMaxTitleLength(50);
        dialog.setDuplicateError(activity.getString(ResourceIds.error_level_duplicate));
        dialog.setFocusInput(false);
        dialog.setCanceledOnTouchOutside2(false);
        dialog.setCancelable(false);
        dialog.setIconResource(LayoutIds.ic_level);
        // A null loader is still passed to the dialog and just gets no fallback icon.
        if(imageLoader != null ) {

            imageLoader.setFallback(LayoutIds.ic_level);

        }
        dialog.setInputVisible(true);
        dialog.showSafely(activity, "QDialog");
        dialog.setNegativeText(activity.getString(ResourceIds.action_cancel));
        dialog.setPositiveText(activity.getString(ResourceIds.action_save));
        return dialog;

    }

    public static LevelEditDialog createWithTitle(FragmentActivity activity, ImageLoader imageLoader, String name, int difficulty, Callback2 completeListener) {
        // Makes a new level with a freshly generated id, so each call creates a separate item, and
        // passes it to create.
        KnowledgeLevel level = new KnowledgeLevel();
        level.setTitle(name);
        level.setDifficulty(difficulty);
        level.setId(QuasatroApp.getAppDirEngine().generateId());
        return create(activity, imageLoader,level, completeListener);
    }

    @Override
    protected void onItemSaved(EditableIconItem editableItem) {
        // The cast requires the editable item to be a KnowledgeLevel.
        notifyLevelUpdated((KnowledgeLevel) editableItem);
    }

    protected void notifyLevelUpdated(KnowledgeLevel level) {
        level.notifyUpdated();
    }

    @Override
    protected void onDialogReady(View view)
    {
        super.onDialogReady(view);

        try
        {
            // The title can only be edited when the item has no timestamp or was updated after this date
            long min = ((KnowledgeLevel)editableItem).getUpdatedAtTimeStamp();
            long max = QSummary.DATE_FORMAT.parse("2018-03-19T14:10:11.904+0000").getTime();
            // Example: a negative timestamp such as -1 enables the field, while one exactly equal
            // to the cutoff disables it because the comparison is strict. A parse failure, or a
            // null or non-level item, only prints the trace and leaves the field's enabled state
            // as it was.
            boolean enabled = min < 0 || min > max;
            getTitleField().setEnabled(enabled);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
