/*
 * Static helpers that build and show editor dialogs. One edits a comment entity and passes the
 * result to a callback only when that result is a comment. The other edits a package by delegating
 * to createPermissionDialog from the DialogHelper base.
 */
package app.editor;

import app.base.CheckupStrings;
import core.AudioPlayerFactory;
import app.callback.Callback2;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.events2.ImageLoader;
import app.res.CommonStringRes;
import app.res.LayoutIds;
import app.res.StringIds;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QPackage;

public abstract class EntityEditDialog extends DialogHelper {

    public static void forwardComment(Callback2 comment, Qcm.QcmEntity qcmEntity)
    {
        notifyIfComment(comment, qcmEntity);
    }

    private static void notifyIfComment(Callback2 retVal, Qcm.QcmEntity result)
    {
        // Any entity that is not a Qcm.Comment is dropped without calling the callback.
        if (result instanceof Qcm.Comment)
            retVal.onComplete((Qcm.Comment) result);
    }

    public static EditQcmEntityDialog createCommentDialog(
            FragmentActivity activity,
            ImageLoader imageLoader,
            AudioPlayerFactory audioPlayerFactory,
            Callback2 completeListener,
            Qcm.QcmEntity entity)
    {
        // A null entity is replaced by a new comment, and isBlank then picks the new or edit icon.
        entity = entity != null ? entity : new Qcm.Comment();
        EditQcmEntityDialog dialog = new EditQcmEntityDialog();
        dialog.setIconResource(entity.isBlank() ? CommonStringRes.newCommentIcon : CommonStringRes.editCommentIcon)
                .setLayoutResId(LayoutIds.dialogCommentEdit)
                .setTitle3(activity.getString(StringIds.commentEditTitle))
                .setMessage(activity.getString(StringIds.commentEditMessage))
                .setInputHint(activity.getString(StringIds.commentEditHint))
                .setInputText(entity.getLabel())
                .setInputVisible(true)
                .enableSecondaryImage();

        dialog.setImageLoader(imageLoader);
        dialog.setButtonTexts(activity.getString(StringIds.dialogButtonPrimary), activity.getString(CheckupStrings.secondaryButtonLabel));
        dialog.audioPlayerFactory = audioPlayerFactory;
        // The listener is wrapped so it receives only comments. With no listener, completeListener
        // is left unset.
        if (completeListener != null)
            dialog.completeListener = r -> forwardComment(completeListener, r);
        dialog.entity = entity;
        // The fragment tag includes the entity's signature, so separate entities get separate
        // tags.
        dialog.showIn(activity, "edit_comment_" + entity.getSignature());
        return dialog;
    }
    
    public static MessageDialog createPackageEditor(
            FragmentActivity activity,
            QPackage qp, 
            Callback2 retValCallback)
    {
        // The package editor is the permission dialog, built with the package-edit label and the
        // callback for its result.
        return createPermissionDialog(
                activity,
                qp,
                activity.getString(StringIds.packageEditLabel),
                true,
                retValCallback
        );
    }
}
