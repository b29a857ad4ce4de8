/*
 * Confirms and deletes a list of packages, then reports the outcome. The factory methods set the
 * package list and callback before showing the dialog. onCreate then builds the prompt: for a
 * single package it includes a link that opens the package's folder, and for several it shows a
 * count. A positive click deletes each package through the user engine and collects successes and
 * failures into a BatchResult. That result is shown as a toast or a linked error dialog unless
 * showResult is off, and is then passed to the callback. The activity captured in onCreate is
 * reused by the result display and cleared shortly after onDestroy.
 */
package app.dialogs;

import app.callback.Callback2;
import app.core.QuasatroApp;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.events2.BatchResult;
import app.events2.LinkHandler;
import app.resid.LayoutIds;
import app.resid.ResourceIds;
import app.util.FileUtils2;
import app.util2.StringUtils;
import app.util2.StringUtils2;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.solrozo.qcm.utils.UriHelper;
import com.quasatro.core.io.QPackage;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Dialog to delete a list of packages
 *
 */
public class PackageDeleteDialog extends MessageDialog {
    /**
     * Raw list whose elements are cast to QPackage wherever they are read; it must be set before
     * onCreate runs.
     */
    List packages;
    Callback2 callback;
    FragmentActivity activity;
    /**
     * When false, nothing is shown after deletion, but the callback still receives the result.
     */
    boolean showResult = true;

    /**
     * Deletion runs only for the positive button, after the base class has handled the click.
     */
    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);
        if (which == DialogInterface.BUTTON_POSITIVE) {
            deletePackages();
        }
    }

    /**
     * Each package is deleted on its own, so one failure does not stop the rest. A false return
     * from delete is turned into an IOException so that it goes through the same catch as a thrown
     * error and is recorded as a failure.
     */
    private void deletePackages() {
        BatchResult.BatchResultBuilder builder = new BatchResult.BatchResultBuilder();

        for (Object pkg : packages) {
            try {
                if (!QuasatroApp.getUserEngine().delete((QPackage) pkg)) {
                    throw new IOException("unable to delete the file with uri=" + ((QPackage) pkg).getUriString());
                }
                builder.addSuccess((QPackage) pkg);
            } catch (Exception e) {
                e.printStackTrace();
                builder.addError((QPackage) pkg, e);
                // The error is reported to analytics only while the fragment still has a context;
                // the failure is recorded either way.
                if (getContext() != null)
                    AnalyticsTracker.getInstance(getContext()).reportPackageError((QPackage) pkg, e, getActivity(), "request");

            }
    }

        // The result is built once and used by both the display and the callback, with the display
        // first.
        BatchResult result = builder.build();
        if (showResult) {
            showDeleteResult(result);
        }

        if (callback != null)
            callback.onComplete(result);
    }

    private void showDeleteResult(BatchResult result) {
        // With no errors, a single success uses the plain message and two or more use the count
        // form; for example, three deletions produce the count message with 3.
        if (!result.hasErrors()) {
            String message = getString(ResourceIds.deleteSuccessMessage);
            if (result.getSuccessCount() > 1)
                message = getString(ResourceIds.deleteSuccessCountMessage, result.getSuccessCount());
            ToastHelper.makeToast(activity, message, Toast.LENGTH_SHORT)
                    .show();
        } else {
            // No error dialog is built for a finishing activity, and the callback in
            // deletePackages still runs.
            if (activity.isFinishing()) return;
            final List failures = result.getFailedItems();
            String message;

            // The link parameter is the item's position in failures, so the listener below can map
            // a click back to its package. A lone failure uses "0". In a list of three, the lines
            // read 1-, 2- and 3- and carry parameters "0", "1" and "2".
            if (result.getErrorCount() == 1) {
                QPackage pkg = (QPackage) failures.get(0);
                String link = UriHelper.buildLinkForPackage(activity, pkg, "0");
                message = getString(ResourceIds.deleteErrorMessage);
                message = String.format(message, pkg.getSummary().getTitle(), link);
            } else {
                message = getString(ResourceIds.deleteErrorsHeader) + "\n";
                int index = 1;
                for (Object o : failures) {
                    QPackage pkg = (QPackage) o;
                    String link = UriHelper.buildLinkForPackage(activity, pkg, "" + (index - 1));
                    message += "\n" + index + "-" + link;
                    index++;
                }
            }

            // Newlines become <br/> breaks for the markup-based message.
            message = message.replaceAll("\n", "<br/>");
            // Captured because the activity field is cleared 500 ms after onDestroy, while the link
            // listener can fire later.
            final FragmentActivity host = activity;
            DialogHelper.buildMessage(
                    activity,
                    LayoutIds.resultIcon,
                    getString(ResourceIds.deleteResultTitle),
                    message)
                    .setLinkListener(new LinkHandler.LinkClickListener() {
                        @Override
                        public void onLinkClicked(String href, LinkHandler.LinkInfo linkInfo, String parameter) {
                            // The clicked link's parameter is turned back into an index into
                            // failures, which was set up when the links were built.
                            int identity = StringUtils2.stringToInt(parameter);
                            final QPackage pkg = (QPackage) failures.get(identity);

                            ToastHelper.makeToastFromResource(
                                    host,
                                    ResourceIds.openFolderToast,
                                    Toast.LENGTH_SHORT
                            ).show();

                            UriHelper.canOpenPackageFolder(host, pkg);
                        }

                        @Override
                        public void onLongClick(String parameter) {

                        }
                    });
        }
    }

    /**
     * Creates and shows the delete dialog; the callback receives the batch result
     */
    public static PackageDeleteDialog newInstance(FragmentActivity activity, List packages, Callback2 callback) {
        // The fields are assigned before showSafely, so onCreate finds the list and callback
        // already in place.
        PackageDeleteDialog dialog = new PackageDeleteDialog();
        dialog.callback = callback;
        dialog.setInputVisible(false);
        dialog.setIconResource(LayoutIds.confirmIcon);
        dialog.packages = packages;

        dialog.showSafely(activity, "QDialog");
        return dialog;
    }

    /**
     * The varargs are wrapped into a list, and there is no callback.
     */
    public static PackageDeleteDialog newInstanceFor(FragmentActivity activity, QPackage... packages) {
        return newInstance(activity, Arrays.asList(packages), null);
    }

    public static PackageDeleteDialog newInstanceForList(FragmentActivity activity, List packages) {
        return newInstance(activity, packages, null);
    }

    /**
     * A single package is wrapped in a one-element list, and the callback receives its
     * BatchResult.
     */
    public static PackageDeleteDialog newInstanceWithCallback(FragmentActivity activity, QPackage pkg, Callback2<BatchResult> callback) {
        return newInstance(activity, Collections.singletonList(pkg), callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as a field so showDeleteResult can use the activity after the deletes.
        activity = getActivity();
        try {
            // dismiss does not return from this method. With a null list the size call below
            // throws, and the catch dismisses again.
            if (packages == null || packages.isEmpty())
                dismiss();
            final String title;
            String message;
            if (packages.size() == 1) {
                QPackage pkg = (QPackage) packages.get(0);
                final Uri packageUri = Uri.parse(pkg.getUriString());

                String resolvedPath = UriHelper.getPackageResolvedPath(getActivity(), pkg);
                String filename = UriHelper.getPackageFileName(getActivity(), pkg);
                title = getString(ResourceIds.deleteDialogTitle);
                Uri browseUri = Uri.parse(resolvedPath);

                // Unless the package URI is a downloads or external URI, or carries the package
                // authority, a local-file resolved path is replaced by the file URI that UriHelper
                // gives for the package.
                if (!FileUtils2.isDownloadsOrExternalUri(packageUri) && !UriHelper.hasAuthorityPackage(getActivity(), packageUri)
                        && FileUtils2.isLocalFileUri(browseUri)
                ) {
                    browseUri = UriHelper.getFileUri(getContext(), pkg);
                }

                String uriText = browseUri.toString();
                String lastSegment = browseUri.getLastPathSegment();
                int cut = uriText.lastIndexOf(lastSegment);
                String uri = cut < 0 ? uriText : uriText.substring(0, cut) + "</a>" + uriText.substring(cut);
                String link = "<a href='#browse'>" + uri;

                message = String.format(getString(ResourceIds.deleteDialogMessage), StringUtils.replaceNewlines(filename)) + "<br/><br/>"
                        + getString(ResourceIds.deleteLocationMessage, link);
                // The browse link shows a toast and then asks UriHelper to open the package
                // folder; the return value of canOpenPackageFolder is not used.
                setLinkListener(new LinkHandler.LinkClickListener() {
                    @Override
                    public void onLinkClicked(String href, LinkHandler.LinkInfo linkInfo, String parameter) {
                        ToastHelper.makeToastFromResource(
                                getActivity(),
                                ResourceIds.openFolderToast,
                                Toast.LENGTH_SHORT
                        ).show();
                        UriHelper.canOpenPackageFolder(getActivity(), pkg);
                    }

                    @Override
                    public void onLongClick(String parameter) {

                    }
                });
                message = message.replace("\n", "<br/>");
            } else {
                title = getString(ResourceIds.deleteMultipleTitle);
                // The count alone fills the multiple-delete message; no names or links are listed.
                message = getString(ResourceIds.deleteMultipleMessage, packages.size());
            }

            setTitle3(title);
            setMessage(message);
            setPositiveText(getString(ResourceIds.confirmPositiveText));
            setNegativeText(getString(ResourceIds.negativeText));
        } catch (Exception e) {
            e.printStackTrace();
            dismiss();
        }
    }

    /**
     * Returns this so it can be chained after a factory call; it must be set before the positive
     * click to take effect.
     */
    public PackageDeleteDialog setShowResult(boolean visible) {
        this.showResult = visible;
        return this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The activity reference is dropped 500 ms after onDestroy rather than at once; code that reads
        // the field after that finds null.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity = null;
            }
        }, 500);
    }
}
