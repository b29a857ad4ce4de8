/*
 * Shows an author's profile in a message dialog. build assembles an HTML message from the author's
 * name, email, website and bibliography, points the dialog icon at the author's photo through an
 * image loader, and shows the dialog at once. The dialog is its own load listener, so a loaded
 * photo gets a click handler that opens it in a full viewer. Button clicks are forwarded to the
 * optional completion callback with the button id.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import callback.CompletionCallback;
import app.core.QuasatroApp;
import app.dialog.ImageViewer;
import app.dialog.MessageDialog;
import resid.DrawableIds;
import app.resid.StringIds;
import app.util.HtmlUtils;
import app.events2.ImageLoader;
import app.util2.StringUtils;

import com.quasatro.core.entities.Author;
import com.quasatro.core.io.QPackage;

public class AuthorDialog extends MessageDialog implements ImageLoader.ImageLoadListener {

  /**
   * Optional, and null when created through newInstance; receives the clicked button id from
   * onButtonClicked.
   */
  CompletionCallback completion;
  Author author;


  public static AuthorDialog newInstance(FragmentActivity activity, ImageLoader loader, Author author) {
    return build(activity, loader, author, null);
  }

  public static AuthorDialog build(final FragmentActivity activity, ImageLoader imgloader, Author author, CompletionCallback completion) {
    final AuthorDialog dialog = new AuthorDialog();
    dialog.completion = completion;

    int roundedIconResId = DrawableIds.author_placeholder;
    // With no loader passed in, a private one is made with caching off and the photo's cache entry
    // removed, so the photo is fetched anew rather than served from cache.
    boolean ownLoader = imgloader == null;
    if (imgloader == null) {
      imgloader = QuasatroApp.createImageLoader();
      imgloader.setCachingEnabled(false);
      imgloader.getCache().remove(author.photoUri);
    }
    imgloader.setPlaceholder(roundedIconResId);

    dialog.author = author;


    dialog.setImageLoader(imgloader);
    // A non-empty photo URI becomes the icon text for the loader to fetch; otherwise the
    // placeholder drawable is shown directly.
    if (!StringUtils.isEmpty(author.photoUri)) {
      dialog.setIconText(author.photoUri);
      if (ownLoader) {
        imgloader.setCachingEnabled(false);
        imgloader.setAnimationEnabled(false);
      }
    } else {
      dialog.setIconResource(roundedIconResId);
    }
    dialog.setInputVisible(false);
    dialog.setPositiveText(activity.getString(StringIds.author_dialog_positive));

    String message = "";
    if (!StringUtils.isEmpty(author.getDisplayName())) {
      // The name is HTML-escaped unless the author's content_type_name extra contains "html", in
      // which case it is inserted as markup.
      boolean escape = true;
      String type = (String) author.getExtra("content_type_name");
      if (type != null && type.contains("html")) {
        escape = false;
      }
      message += "<b>" + activity.getString(StringIds.author_name_label) + ":</b> <br/>" + formatText(author.getDisplayName(), escape) + "<br/><br/>";
    }
    // The email is listed only when the author is marked exposed.
    if (author.exposed && !StringUtils.isEmpty(author.email)) {
      String email = HtmlUtils.escape(author.email);
      message += "<b>" + activity.getString(StringIds.author_email_label) + ":</b> <br/>" + "<a href=\"" + "mailto:" + email + "\"" + ">" + email + "</a><br/><br/>";
    }

    if (!StringUtils.isEmpty(author.webSite)) {
      String website;
      boolean hasProtocol;
      hasProtocol = !TextUtils.isEmpty(Uri.parse(author.webSite).getScheme());
      String webSite = HtmlUtils.escape(author.webSite);
      website = activity.getString(StringIds.author_website_label) + ":</b> <br/>" + "<a href=\"" + (hasProtocol ? "" : "http://") + webSite + "\"" + ">" + webSite + "</a><br/><br/>";
      message += "<b>" + website;
    }

    if (!StringUtils.isEmpty(author.bibliography)) {

      boolean escape = true;
      String type = (String) author.getExtra("content_type_bibliography");
      if (type != null && type.contains("html")) {
        escape = false;
      }
      message += "<b>" + activity.getString(StringIds.author_bibliography_label) + ":</b> <br/>" + formatText(author.bibliography, escape);

    }

    // If every field is empty the message stays empty and no message is set.
    if (!StringUtils.isEmpty(message)) {
      dialog.setMessage(message);
    }
    dialog.setMessageHtml(true);


    dialog.setImageLoadListener(dialog);
    dialog.showDialog(activity, "QDialog");
    return dialog;
  }

  public static AuthorDialog newInstanceForPackage(FragmentActivity activity, ImageLoader iloader, QPackage qp) {
    return newInstance(activity, iloader, qp.getSummary().getAuthor());
  }

  /**
   * Escapes first if asked, then turns each newline into <br/>, then each pair of whitespace
   * characters into two &nbsp;. Newlines go first so they are not consumed as whitespace; three
   * spaces become "&nbsp;&nbsp; " because pairs do not overlap. Null or empty input is returned
   * unchanged.
   */
  private static String formatText(String s, boolean escapeHtml) {
    if (StringUtils.isEmpty(s)) return s;
    return (escapeHtml ? HtmlUtils.escape(s) : s).replaceAll("\n", "<br/>").replaceAll("\\s\\s", "&nbsp;&nbsp;");
  }


  @Override
  public boolean onLoadSucceeded(ImageLoader.ImageLoadTarget target, Bitmap biap) {
    // Runs once the photo has loaded; the click handler is attached only when the author has a
    // photo URI.
    target.view.setBackgroundResource(DrawableIds.author_photo_background);
    if (author != null && !StringUtils.isEmpty(author.photoUri)) {
      target.view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ImageViewer.show(getActivity(), getImageLoader(), author.photoUri);
          dismiss();
        }
      });
    }
    return false;
  }

  @Override
  public void onLoadCompleted(ImageLoader.ImageLoadTarget target, boolean readFromCache) {

  }

  @Override
  public boolean onLoadFailed(ImageLoader.ImageLoadTarget target, Throwable t) {
    return false;
  }

  @Override
  public boolean onLoadStarted(ImageLoader.ImageLoadTarget target) {
    return false;
  }

  @Override
  protected void onButtonClicked(DialogInterface dialog, int which) {
    super.onButtonClicked(dialog, which);
    if (completion != null) {
      completion.onComplete(which);
    }
  }

  @Override
  protected void onDialogReady(View dialog) {
    super.onDialogReady(dialog);
  }
}
