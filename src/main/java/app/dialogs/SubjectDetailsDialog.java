/*
 * Shows a subject's icon, capitalized title and description with a choose button, and shows
 * QEngine.SubjectCounts.UNDEFINED_SUBJECT in place of a null subject. create() fills the dialog
 * and registers it as its own image load listener. That listener outlines the icon view once a
 * bitmap loads.
 */
package app.dialogs;

import app.dialog.MessageDialog;

import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import app.core.QEngine;

import app.events2.ImageLoader;

import resources.R;

import app.util2.StringUtils;
import app.util2.StringUtils2;

import com.quasatro.core.entities.Subject;

public class SubjectDetailsDialog extends MessageDialog implements ImageLoader.ImageLoadListener
{
    Subject subject;

    public static SubjectDetailsDialog create(FragmentActivity context, ImageLoader imageLoader, Subject subject) {
        SubjectDetailsDialog dialog = new SubjectDetailsDialog();
        dialog.subject = subject != null ? subject : QEngine.SubjectCounts.UNDEFINED_SUBJECT;
        dialog.setImageLoader(imageLoader);
        // A value of 0 counts as unset, so only a missing placeholder or fallback is replaced with
        // the add drawable.
        if(imageLoader.getPlaceholder() == 0)
            imageLoader.setPlaceholder(R.drawable.add);
        if(imageLoader.getFallback() == 0)
            imageLoader.setFallback(R.drawable.add);

        // With no icon URI the add drawable is shown; otherwise the URI is passed as icon text for
        // the image loader.
        if(StringUtils.isEmpty(dialog.subject.getIconUri()))
            dialog.setIconResource(R.drawable.add);
        else dialog.setIconText(dialog.subject.getIconUri());
        dialog.setTitle3(StringUtils2.capitalize(dialog.subject.getTitle()));
        dialog.setMessage(StringUtils2.ensureEndsWithPunctuation(dialog.subject.getDescription(), "."));
        dialog.setPositiveText(context.getString(R.string.text_chooseThis));
        dialog.setImageLoadListener(dialog);
        dialog.showSafely(context, "QDialog");
        return dialog;
    }

    /**
     * Uses the highlighted outline only when the item is selected and its text is not all digits;
     * otherwise it uses the plain outline.
     */
    public void setItemSelected(ImageLoader.ImageLoadTarget target, boolean selected) {
        target.view.setBackgroundResource(selected && !TextUtils.isDigitsOnly(target.text) ?
                R.drawable.image_view_stroked_background3 : R.drawable.image_view_stroked_background2);
    }

    @Override
    public boolean onStart(ImageLoader.ImageLoadTarget target) {
        return false;
    }

    @Override
    public boolean onLoaded(ImageLoader.ImageLoadTarget target, Bitmap bmp) {
        target.view.setBackgroundResource(R.drawable.image_view_stroked_background3);
        return false;
    }

    @Override
    public boolean onLoadFailed(ImageLoader.ImageLoadTarget target, Throwable e) {
        return false;
    }
}
