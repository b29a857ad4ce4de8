/*
 * Base for dialogs that report how a package operation ended. notifySuccess and notifyFailure each
 * show a toast on the host activity, which they get through the QcmMaker singleton, and then pass
 * the outcome to the optional PackageListener. When the dialog is shown on legacy storage, its
 * icon also gets a click handler that switches the shared data storage between legacy and safe
 * mode.
 */
package app.dialogs;

import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.dialog.MessageDialog;
import app.resid.ResourceIds;
import app.resid.ViewIds;
import app.util.FileUtils2;
import app.util.PermissionUtils;
import app.util2.DeviceUtils;
import app.util2.StringUtils;

import com.android.quasatro.core.uis.views.QuasatroViewUtils;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.UriHelper;
import com.quasatro.core.io.QPackage;

public abstract class BaseIconDialog extends MessageDialog {

    /**
     * Each step has its own guard. The stack trace is printed only for a non-null error, and the
     * toast needs a host activity. The listener is called even when no activity was found, so a
     * failure still reaches it with the locator and URI as given.
     */
    protected void notifyFailure(String resourceLocator, Uri uri, Throwable error) {
        if(error != null)
            error.printStackTrace();
        FragmentActivity activity = getHostActivity();
        if(activity != null)
            ToastHelper.makeToast(activity, String.format(activity.getString(ResourceIds.error_package_failed), resourceLocator),Toast.LENGTH_LONG).show();
        if(listener != null)
            listener.onPackageFailed(resourceLocator, uri, error);
    }

    protected void notifySuccess(QPackage outPackage) {
    FragmentActivity activity = getHostActivity();
        // When there is no host activity, or it is finishing, nothing happens here, not even the
        // listener call; unlike failures, success is reported only through a live activity.
        if(activity != null && !activity.isFinishing())
        {
            String message;
            // The resolved display path is added only for packages under Downloads or external
            // storage, and only when it resolves to a non-empty string. Every other case uses the
            // generic saved message followed by an ellipsis.
            if (FileUtils2.isDownloadsOrExternalPath(outPackage.getUriString())) {
                String displayPath = UriHelper.getPackageResolvedPath(activity, outPackage);
                if(!StringUtils.isEmpty(displayPath))
                    message = activity.getString(ResourceIds.msg_package_saved_at, displayPath);
                else
                    message = activity.getString(ResourceIds.msg_package_saved) + "...";
            }
            else
            {
                message = activity.getString(ResourceIds.msg_package_saved) + "...";
            }
            ToastHelper.makeToast(activity, message, Toast.LENGTH_LONG).show();
            if(listener != null)
                listener.onPackageReady(outPackage);
        }
    }

    protected FragmentActivity getHostActivity()
    {
        // Returns null when the singleton holds no FragmentActivity, which is why both notify
        // methods check the result.
        return (FragmentActivity) QcmMaker.getInstance2().getActivityIfType(FragmentActivity.class);
    }

    /**
     * Optional; both notify methods skip it when null.
     */
    protected PackageListener listener;
    public interface PackageListener {
        void onPackageReady(QPackage outPackage);
        void onPackageFailed(String resourceLocator, Uri uri, Throwable error);
    }

    @Override
    protected void onDialogShown(View dialogView) {
        super.onDialogShown(dialogView);
        if(dialogView != null) {
            View iconView = dialogView.findViewById(ViewIds.icon);
            if (iconView != null && PermissionUtils.isLegacyStorage(getActivity())) {
                // Repeated taps on the icon toggle the storage mode
                QuasatroViewUtils.setThrottledClickListener(iconView, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DeviceUtils.vibrate2(v.getContext(), 45);
                        // Reads the current mode and writes its opposite, so the toast names the
                        // mode just switched to: a legacy value of true reports Safe.
                        boolean legacy = QcmMaker.getDataStorage().isLegacyStorageMode();
                        QcmMaker.getDataStorage().setLegacyStorageMode(!legacy);
                        ToastHelper.makeToast(getActivity(), "Storage management: " + (legacy ? "Safe" : "Legacy") + " mode", Toast.LENGTH_SHORT).show();
                    }
                }, 10);
            }
        }
    }


}
