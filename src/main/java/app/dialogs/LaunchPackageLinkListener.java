/*
 * Link listener whose tap shows a long toast naming the package, then starts that package's launch
 * activity from the host; long presses do nothing.
 */
package app.dialogs;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.events2.LinkHandler;
import app.resid.ResourceIds;

import com.android.quasatro.core.uis.views.ToastHelper;

class LaunchPackageLinkListener implements LinkHandler.LinkClickListener {
    final FragmentActivity host;
    final String packageName;
    final PackageInfo packageInfo;

    LaunchPackageLinkListener(FragmentActivity host, String packageName, PackageInfo packageInfo) {
        this.host = host;
        this.packageName = packageName;
        this.packageInfo = packageInfo;
    }

    @Override
    public void onLinkClicked(String linkText, LinkHandler.LinkInfo linkInfo, String url) {
        // The toast text uses the packageName field, while the launch intent is looked up from
        // packageInfo.packageName.
        ToastHelper.makeToast(host, host.getString(ResourceIds.launchingAppMessage, packageName), Toast.LENGTH_LONG).show();
        Intent intent = host.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
        // getLaunchIntentForPackage returns null for a package with no launchable activity, so
        // nothing starts in that case.
        if (intent != null) {
            host.startActivity(intent);
        }
    }

    @Override
    public void onLongClick(String href) {
    }
}
