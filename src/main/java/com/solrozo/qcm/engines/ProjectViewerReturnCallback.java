/*
 * Binds a host activity to `ProjectViewerActivity`. When a watched viewer event fires and the
 * viewer is finishing, the host is finished too. Otherwise a new watch for the viewer's PAUSED
 * event is armed one second later, so the link holds across repeated pauses.
 */
package com.solrozo.qcm.engines;

import android.app.Activity;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import app.events2.ActivityTaskScheduler;
import com.solrozo.qcm.activities.ProjectViewerActivity;

class ProjectViewerReturnCallback implements ActivityTaskScheduler.ActivityCallback {
    private final EditorPackageHandler handler;
    final FragmentActivity fragmentActivity;
    final Activity host;

    ProjectViewerReturnCallback(EditorPackageHandler editorPackageHandler, FragmentActivity fragmentActivity) {
        this.handler = editorPackageHandler;
        this.fragmentActivity = fragmentActivity;
        this.host = fragmentActivity;
    }

    private void watchViewerPause() {
        // `maker` is passed as the scheduler's owner, and this same instance is registered again
        // for the viewer's PAUSED event.
        ActivityTaskScheduler.scheduleCallback(handler.process.maker, ProjectViewerActivity.class, this, ActivityTaskScheduler.PAUSED);
    }

    @Override
    public void onRun(Activity activity, int event) {
        if (activity.isFinishing()) {
            // The check avoids calling `finish` on a host that is already finishing.
            if (!host.isFinishing()) {
                host.finish();
            }
        } else {
            Log.d("qcmmaker_app", "plan ProjectActivity pausing");
            // The re-registration happens after a 1000 ms delay on the main thread, not from
            // inside this callback.
            QcmMaker.postOnMainThreadDelayed(() -> watchViewerPause(), 1000);
        }
    }
}
