/*
 * Shows one knowledge level read-only: its title, its description, and an icon loaded through an
 * ImageLoader whose callbacks style the icon background. item must be non-null, because its icon
 * URI, display name and description are read directly.
 */
package com.solrozo.qcm.dialogs;

import android.graphics.Bitmap;

import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.uis.dialogs.Dialog;
import com.android.quasatro.core.utils.ToolKits;
import com.solrozo.qcm.R;
import com.quasatro.core.entities.KnowledgeLevel;

import istat.android.base.tools.TextUtils;
import istat.android.base.utils.ImageLoader;

public class KnowledgeLevelDialog extends Dialog implements ImageLoader.LoadCallback {

    KnowledgeLevel knowledgeLevel;

    public static KnowledgeLevelDialog show(FragmentActivity context, KnowledgeLevel item) {
        // Builds a loader with the school drawable in both icon arguments.
        return show(context,new ImageLoader(context,R.drawable.ic_action_white_school,R.drawable.ic_action_white_school),item);
    }

    public static KnowledgeLevelDialog show(FragmentActivity context,  ImageLoader loader,KnowledgeLevel item) {
        KnowledgeLevelDialog dialog = new KnowledgeLevelDialog();
        dialog.knowledgeLevel=item;
        dialog.setImageLoader(loader);
        // Only missing error and progress icons are filled in, so a loader passed in by the caller
        // keeps its own.
        if(loader.getErrorIcon()==null)
            loader.setErrorIcon(R.drawable.ic_action_white_school);
        if(loader.getProgressIcon()==null)
            loader.setProgressIcon(R.drawable.ic_action_white_school);

        // An empty icon URI falls back to the school drawable.
        if(TextUtils.isEmpty(item.getIconUri()))
            dialog.setIcon(R.drawable.ic_action_white_school);
        else
            dialog.setIcon(dialog.knowledgeLevel.getIconUri());
        dialog.setTitle(ToolKits.getDisplayName(context,item));
        dialog.setMessage(item.getDescription());
        dialog.setImageLoadCallback(dialog);
        dialog.setPositiveButtonTitle(context.getString(R.string.action_ok));
        dialog.show(context,"QDialog");
        return dialog;
    }



    @Override
    public boolean onLoadSucceed(ImageLoader.PhotoToLoad request, Bitmap bitmap) {
        request.imageView.setBackgroundResource(R.drawable.shape_round_smooth_green_padding4);
        return false;
    }

    @Override
    public boolean onLoadError(ImageLoader.PhotoToLoad request, Throwable error) {

        return false;
    }

    @Override
    public void onLoadCompleted(ImageLoader.PhotoToLoad request, boolean succeed) {
         // The padded shape is used only for a successful load whose URL is not all digits.
         // Failures and digit-only URLs get the plain shape, replacing the one onLoadSucceed set.
         request.imageView.setBackgroundResource(succeed && !android.text.TextUtils.isDigitsOnly(request.url)?R.drawable.shape_round_smooth_green_padding4:R.drawable.shape_round_smooth_green);
    }

    @Override
    public boolean onLoad(ImageLoader.PhotoToLoad request) {

        return false;
    }
}
