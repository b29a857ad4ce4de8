package app.editor.session;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import androidx.fragment.app.FragmentActivity;

import app.resid.LayoutIds;
import app.resid.StringIds;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.uis.activities.BillingProductActivity;

import java.util.Objects;

import app.events2.LinkHandler;

/**
 * Dispatches links in a dialog by their exact fragment key. Any other link does nothing.
 */
class ActivityRegistry$LinkClickListener implements LinkHandler.LinkClickListener {
    final ActivityRegistry registry;
    final MessageDialog dialog;
    final FragmentActivity activity;

    ActivityRegistry$LinkClickListener(ActivityRegistry registry, MessageDialog dialog, FragmentActivity activity) {
        this.registry = registry;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onLinkClicked(String text, LinkHandler.LinkInfo linkInfo, String clickedLink) {
        if (Objects.equals(clickedLink, "#more_about")) {
            // The dialog is dismissed first so the about dialog stands alone. ReopenOnDismiss
            // shows it again once the about dialog closes.
            dialog.dismiss();
            DialogHelper.buildDialog(
                    activity,
                    LayoutIds.aboutDialog,
                    activity.getString(StringIds.moreAboutTitle),
                    activity.getString(StringIds.moreAboutMessage),
                    new String[]{activity.getString(StringIds.closeLabel)},
                    null)
                    .setDismissListener(new ActivityRegistry$LinkClickListener$ReopenOnDismiss(this));
        } else if (Objects.equals(clickedLink, "#std_app")) {
            // The ${app.language} placeholder is handed to the router as written and is not
            // expanded here.
            QcmMaker.buildUriRouter().open(activity, "https://app-docs.example/documentations/app-distributions/read-me-${app.language}.md");
        } else if (Objects.equals(clickedLink, "#billing")) {
            BillingProductActivity.start(activity);
        }

    }

    @Override
    public void onLongClick(String text) {
    }
}
