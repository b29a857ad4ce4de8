/*
 * Shows a read-only message dialog for a KnowledgeLevel with its title, description and icon. The
 * dialog is its own image-load listener, which lets it change the icon background once an image
 * loads.
 */
package app.dialogs;

import app.dialog.MessageDialog;

import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import app.events2.ImageLoader;
import app.resid.LayoutIds;
import app.resid.ResourceIds;
import app.util.CommonUtils;
import app.util2.StringUtils;

import com.quasatro.core.entities.KnowledgeLevel;

public class LevelIconDialog extends MessageDialog implements ImageLoader.ImageLoadListener
{


    public static LevelIconDialog create(FragmentActivity activity, ImageLoader imageLoader, KnowledgeLevel level)
    {
        LevelIconDialog iconDialog = new LevelIconDialog();
        iconDialog.level = level;
        iconDialog.setImageLoader(imageLoader);

        // A placeholder or fallback of 0 counts as unset, and only then is the level icon filled
        // in, so values already set on the loader are kept. The loader and the level must both be
        // non-null, since neither is checked before use.
        if (imageLoader.getPlaceholder() == 0) {
            imageLoader.setPlaceholder(LayoutIds.ic_level);
        }
        if (imageLoader.getFallback() == 0) {
            imageLoader.setFallback(LayoutIds.ic_level);
        }

        // An empty icon URI shows the bundled level icon; otherwise the URI is passed on as icon
        // text for the loader.
        if (StringUtils.isEmpty(level.getIconUri()))
            iconDialog.setIconResource(LayoutIds.ic_level);
        else
            iconDialog.setIconText(iconDialog.level.getIconUri());

        iconDialog.setTitle3(CommonUtils.getLevelTitle(activity, level));
        iconDialog.setMessage(level.getDescription());
        iconDialog.setImageLoadListener(iconDialog);
        iconDialog.setPositiveText(activity.getString(ResourceIds.action_ok));

        iconDialog.showSafely(activity, "QDialog");
        return iconDialog;
    }

    KnowledgeLevel level;

    @Override
    public boolean onStart(ImageLoader.ImageLoadTarget target) {
        return false;
    }

    @Override
    public boolean onLoaded(ImageLoader.ImageLoadTarget target, Bitmap bitmap) {
        // Only a successful load switches the view to the image background; start and failure
        // leave it untouched.
        target.view.setBackgroundResource(LayoutIds.bg_icon_image);
        return false;
    }

    @Override
    public boolean onLoadFailed(ImageLoader.ImageLoadTarget target, Throwable throwable) {
        return false;
    }

    public void setItemSelected(ImageLoader.ImageLoadTarget target, boolean selected)
    {
        // Example: a selected target whose source is a file path gets bg_icon_image, while an
        // unselected target, or one whose source is digits only, gets bg_icon_default.
        target.view.setBackgroundResource(selected && !TextUtils.isDigitsOnly(target.source) ? LayoutIds.bg_icon_image: LayoutIds.bg_icon_default);
    }
}
