/*
 * Shows one subject read-only: its icon, its title with an upper-case first letter and its
 * description as a sentence, with a single OK button. The icon is loaded through an ImageLoader,
 * and the dialog itself is the load callback, changing the icon view's background as loading
 * succeeds or completes.
 */
package com.solrozo.qcm.dialogs;

import android.graphics.Bitmap;

import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.engines.QContentHandler;
import com.android.qmaker.core.uis.dialogs.Dialog;
import com.solrozo.qcm.R;
import com.quasatro.core.entities.Subject;

import istat.android.base.tools.TextUtils;
import istat.android.base.tools.ToolKits;
import istat.android.base.utils.ImageLoader;

public class SubjectDialog extends Dialog implements ImageLoader.LoadCallback {

    Subject subject;

    public static SubjectDialog show(FragmentActivity activity, Subject subject) {
        // The shorter overload builds a fresh ImageLoader for the activity with the book drawable
        // for both icon arguments.
        return show(activity, new ImageLoader(activity, R.drawable.ic_action_white_hard_bound_book, R.drawable.ic_action_white_hard_bound_book), subject);
    }

    public static SubjectDialog show(FragmentActivity activity, ImageLoader imageLoader, Subject subject) {
        SubjectDialog dialog = new SubjectDialog();
        // A null subject is replaced by SUBJECT_UNDEFINED, so the code below never reads a null
        // subject.
        dialog.subject = subject != null ? subject : QContentHandler.ContentSummary.SUBJECT_UNDEFINED;
        dialog.setImageLoader(imageLoader);
        // Icons already set on a caller's loader are kept; only missing ones default to the book
        // drawable.
        if (imageLoader.getErrorIcon() == null)
            imageLoader.setErrorIcon(R.drawable.ic_action_white_hard_bound_book);
        if (imageLoader.getProgressIcon() == null)
            imageLoader.setProgressIcon(R.drawable.ic_action_white_hard_bound_book);

        // A subject with no icon URI shows the bundled book drawable instead of an image from its
        // URI.
        if (TextUtils.isEmpty(dialog.subject.getIconUri()))
            dialog.setIcon(R.drawable.ic_action_white_hard_bound_book);
        else
            dialog.setIcon(dialog.subject.getIconUri());

        dialog.setTitle(ToolKits.Word.beginByUpperCase(dialog.subject.getTitle()));
        // toSentence receives "." as the ending for the description text.
        dialog.setMessage(ToolKits.Word.toSentence(dialog.subject.getDescription(), "."));
        dialog.setPositiveButtonTitle(activity.getString(R.string.action_ok));
        dialog.setImageLoadCallback(dialog);
        dialog.show(activity, "QDialog");
        return dialog;
    }

    @Override
    public boolean onLoadSucceed(ImageLoader.PhotoToLoad photoToLoad, Bitmap myBitmap) {
        photoToLoad.imageView.setBackgroundResource(R.drawable.shape_round_smooth_green_padding4);
        return false;
    }

    @Override
    public void onLoadCompleted(ImageLoader.PhotoToLoad photoToLoad, boolean finished) {
        // The padded background is used only when loading finished and the url is not all digits:
        // "12" gets the plain shape, and so does an empty url, since isDigitsOnly returns true for
        // it.
        photoToLoad.imageView.setBackgroundResource(finished && !android.text.TextUtils.isDigitsOnly(photoToLoad.url) ? R.drawable.shape_round_smooth_green_padding4 : R.drawable.shape_round_smooth_green);
    }

    @Override
    public boolean onLoad(ImageLoader.PhotoToLoad photoToLoad) {
        return false;
    }

    @Override
    public boolean onLoadError(ImageLoader.PhotoToLoad photoToLoad, Throwable error) {
        return false;
    }
}
