/*
 * Runs once file access has been granted: it shows a confirmation toast, points the owner's editor
 * session at ProjectViewerActivity with the URI held in the result's first element, and opens it.
 * If the owner awaits a result, it also hands ActivityTaskScheduler a task that finishes the host
 * activity, tied to ProjectViewerActivity, the STARTED state and a 500 value.
 */
package app.dialogs;

import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.events2.ActivityTaskScheduler;
import app.resid.ResourceIds;
import app.util.Triplet;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;

class GrantSuccessRunnable implements Runnable {
    final FileAccessCheckCallback handler;
    final Triplet result;

    GrantSuccessRunnable(FileAccessCheckCallback handler, Triplet result) {
        this.handler = handler;
        this.result = result;
    }

    private static void finishActivity(FragmentActivity activity) {
        activity.finish();
    }

    @Override
    public void run() {
        ToastHelper.makeToast(handler.owner.host, handler.owner.host.getString(ResourceIds.accessGrantedMessage), Toast.LENGTH_SHORT).show();
        // result.first must be a Uri, or the cast throws before the session opens.
        handler.owner.session.getBuilder().setEditorClass(ProjectViewerActivity.class).setUri((Uri) result.first);
        handler.owner.session.open();
        if (handler.owner.awaitResult) {
            QcmMaker maker = QcmMaker.getInstance2();
            Class c = ProjectViewerActivity.class;
            FragmentActivity activity = handler.owner.host;
            ActivityTaskScheduler.scheduleRunnable(maker, c, () -> finishActivity(activity), ActivityTaskScheduler.STARTED, 500);
        }
    }
}
