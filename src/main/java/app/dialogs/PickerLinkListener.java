/*
 * Link listener that, on tap, asks UriHelper.canOpenPackageFolder about the stored package from
 * the stored activity. The link's text, info and url play no part, and long presses do nothing.
 */
package app.dialogs;

import android.app.Activity;

import app.events2.LinkHandler;

import com.solrozo.qcm.utils.UriHelper;
import com.quasatro.core.io.QPackage;

class PickerLinkListener implements LinkHandler.LinkClickListener {
    final EditCopyTask owner;
    final Activity activity;
    final QPackage pkg;

    PickerLinkListener(EditCopyTask owner, Activity activity, QPackage pkg) {
        this.owner = owner;
        this.activity = activity;
        this.pkg = pkg;
    }

    @Override
    public void onLinkClicked(String linkText, LinkHandler.LinkInfo linkInfo, String url) {
        UriHelper.canOpenPackageFolder(activity, pkg);
    }

    @Override
    public void onLongClick(String href) {
    }
}
