/*
 * Shows an author's profile as an HTML message: the name, the e-mail when the author is exposed,
 * the web site and the bibliography, with the author's photo as the dialog icon. Every show
 * overload ends in the four-argument one, which prepares an ImageLoader, builds the message and
 * displays the dialog. onLoadSucceed then makes a loaded photo open a PictureDialog. Button clicks
 * are forwarded to an optional CompletionListener with the button id.
 */
package com.solrozo.qcm.dialogs;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.qmaker.core.uis.dialogs.Dialog;
import com.android.qmaker.core.uis.dialogs.PictureDialog;
import com.solrozo.qcm.R;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.entities.Author;
import com.quasatro.core.io.QPackage;

import istat.android.base.tools.TextUtils;
import istat.android.base.utils.HtmlStringUtils;
import istat.android.base.utils.ImageLoader;

public class AuthorDialog extends Dialog implements ImageLoader.LoadCallback {
    /**
     * Receives the raw button id from onEventButtonClicked, for example
     * DialogInterface.BUTTON_POSITIVE.
     */
    CompletionListener<Integer> actionCompletionListener;

    public static AuthorDialog show(FragmentActivity activity, QPackage qPackage) {
        return show(activity, null, qPackage.getSummary().getAuthor());
    }

    public static AuthorDialog show(FragmentActivity activity, ImageLoader imageLoader, QPackage qPackage) {
        return show(activity, imageLoader, qPackage.getSummary().getAuthor());
    }

    public static AuthorDialog show(FragmentActivity activity, ImageLoader imageLoader, Author author) {
        return show(activity, imageLoader, author, null);
    }

    /**
     * Read by onLoadSucceed to decide whether the photo becomes clickable.
     */
    Author author;

    /**
     * The author must be non-null, because its fields are read directly on every path below.
     */
    public static AuthorDialog show(FragmentActivity activity, ImageLoader imageLoader, Author author, final CompletionListener<Integer> actionCompletionListener) {
        AuthorDialog dialog = new AuthorDialog();
        dialog.actionCompletionListener = actionCompletionListener;
        // A loader made here starts with its memory cache off and without this author's photo
        // entry in that cache.
        if (imageLoader == null) {
            imageLoader = new ImageLoader(activity);
            imageLoader.setUseMemoryCache(false);
            // Clear memory for author
            imageLoader.getMemoryCache().remove(author.photoUri);
        }
        imageLoader.setErrorIcon(R.drawable.ic_action_white_person);

        dialog.author = author;
        dialog.setImageLoader(imageLoader);

        if (!TextUtils.isEmpty(author.photoUri)) {
            dialog.setIcon(author.photoUri);
            // These flags are also set on a loader passed in by the caller, so a shared loader
            // keeps both caches off afterwards.
            imageLoader.setUseMemoryCache(false);
            imageLoader.setUseFileCache(false);
        } else {
            dialog.setIcon(R.drawable.ic_action_white_person);
        }
        dialog.setInputEnable(false);

        dialog.setPositiveButtonTitle(activity.getString(R.string.action_ok));
        String message = "";
        if (!TextUtils.isEmpty(author.getDisplayName())) {
            String contentTypeName = (String) author.getExtra("content_type_name");
            // The name is HTML-encoded unless its content_type_name extra mentions html, in which
            // case it is inserted as markup; the bibliography follows the same rule.
            boolean toHtml = contentTypeName == null || !contentTypeName.contains("html");
            message = "<b>" + activity.getString(R.string.txt_name) + ":</b> <br/>"
                    + toDisplayableString(author.getDisplayName(), toHtml) + "<br/><br/>";
        }

        // The e-mail appears only for exposed authors, and it is HTML-encoded before it goes into
        // both the mailto link and the link text.
        if (author.exposed && !TextUtils.isEmpty(author.email)) {
            final String email = android.text.TextUtils.htmlEncode(author.email);
            message += "<b>" + activity.getString(R.string.txt_email) + ":</b> <br/>"
                    + "<a href=" + "\"" + "mailto:" + email + "\"" + ">" + email + "</a><br/><br/>";
        }
        if (!TextUtils.isEmpty(author.webSite)) {
            Uri uri = Uri.parse(author.webSite);
            final boolean schemeEmpty = android.text.TextUtils.isEmpty(uri.getScheme());
            final String href = android.text.TextUtils.htmlEncode(!schemeEmpty ? author.webSite : "http://" + author.webSite);
            message += "<b>" + activity.getString(R.string.txt_web_site) + ":</b> <br/>"
                    + "<a href=" + "\"" + href + "\"" + ">" + android.text.TextUtils.htmlEncode(author.webSite) + "</a><br/><br/>";
        }
        if (!TextUtils.isEmpty(author.bibliography)) {
            String contentTypeName = (String) author.getExtra("content_type_bibliography");
            final boolean toHtml = contentTypeName == null || !contentTypeName.contains("html");
            message += "<b>" + activity.getString(R.string.txt_bibliography) + ":</b> <br/>"
                    + toDisplayableString(author.bibliography, toHtml);
        }

        // When no field produced text, the message stays unset, but the HTML text type is still
        // applied.
        if (!TextUtils.isEmpty(message))
            dialog.setMessage(message);
        dialog.setMessageTextType(MessageTextType.HTML);
        dialog.setImageLoadCallback(dialog);
        dialog.show(activity, "QDialog");
        return dialog;
    }

    /**
     * Encoding must run before the replacements, or the inserted <br/> and &nbsp; would be
     * escaped. Newlines become <br/>, and each pair of whitespace characters becomes two &nbsp;,
     * so indentation is not collapsed by HTML.
     */
    private static String toDisplayableString(String str, boolean toHtml) {
        // Null and empty input are returned unchanged.
        if (TextUtils.isEmpty(str))
            return str;
        // Newlines are replaced before whitespace pairs so they are not consumed as whitespace:
        // "a\n   b" becomes "a<br/>&nbsp;&nbsp; b", because the third space has no partner.
        return (toHtml ? HtmlStringUtils.encode(str) : str).replaceAll("\n", "<br/>").replaceAll("\\s\\s", "&nbsp;&nbsp;");
    }

    @Override
    protected void onRefresh(View rootView) {
        super.onRefresh(rootView);
    }

    @Override
    protected void onEventButtonClicked(DialogInterface dialog, int button) {
        super.onEventButtonClicked(dialog, button);
        if (this.actionCompletionListener != null)
            this.actionCompletionListener.onComplete(button);
    }


    @Override
    public void onLoadCompleted(ImageLoader.PhotoToLoad photoToLoad, boolean success) {

    }

    @Override
    public boolean onLoad(ImageLoader.PhotoToLoad photoToLoad) {
        return false;
    }

    @Override
    public boolean onLoadSucceed(ImageLoader.PhotoToLoad photoToLoad, Bitmap responseBitmap) {
        photoToLoad.imageView.setBackgroundResource(R.drawable.shape_round_smooth_green_padding4);
        // Tapping the loaded photo opens it in a PictureDialog with the same loader and closes
        // this dialog.
        if (author != null && !TextUtils.isEmpty(author.photoUri))
            photoToLoad.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PictureDialog.show(getActivity(), getImageLoader(), AuthorDialog.this.author.photoUri);
                    dismiss();
                }
            });
        return false;
    }

    @Override
    public boolean onLoadError(ImageLoader.PhotoToLoad photoToLoad, Throwable responseBitmap) {
        return false;
    }

    public void setActionCompletionListener(CompletionListener<Integer> actionCompletionListener) {
        this.actionCompletionListener = actionCompletionListener;
    }
}
