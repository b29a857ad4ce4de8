/*
 * Intercepts editor launches. When the monetization module's dispatch for the editor_launched key
 * accepts a launch, opening EditorActivity waits until the current fragment activity resumes, and
 * a notice toast is shown first. attach registers this interceptor globally at index 1 of
 * EditorBuilder's interceptors.
 */
package com.solrozo.qcm.monetizations.app.engines;

import android.app.Activity;
import android.app.Application;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.resid.ResourceIds;
import app.events2.ActivityTaskScheduler;

import com.android.quasatro.core.app.editor.EditorBuilder;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.android.quasatro.creator.activities.EditorActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.core.MonetizationManager;

public class EditorLaunchListener extends MonetizationManager.AdModule implements EditorBuilder.LaunchInterceptor {
    public static String editorLaunchedKey = "editor_launched";

    @Override
    public boolean intercept(final EditorBuilder.EditorLaunch launch) {
        final FragmentActivity fragmentActivity = (FragmentActivity)QcmMaker.getInstance2().getActivityIfType(FragmentActivity.class);
        // All three conditions must hold. Because dispatch is evaluated last, it is reached only
        // for launches that target EditorActivity while a FragmentActivity is current.
        if(fragmentActivity != null && launch.getEditor().getEditorClass() == EditorActivity.class && dispatch(fragmentActivity, editorLaunchedKey, launch)){
            ActivityTaskScheduler.scheduleCallback(QcmMaker.getInstance2(), fragmentActivity.getClass(), new ActivityTaskScheduler.ActivityCallback() {
                @Override
                public void onRun(Activity activity, int flags) {
                    ToastHelper.makeToastFromResource(fragmentActivity, ResourceIds.editorLaunchNotice, Toast.LENGTH_SHORT).show();
                    launch.getEditor().open();
                }
            }, ActivityTaskScheduler.RESUMED);
            // Returning true reports the launch as taken over; the scheduled callback then opens
            // the editor instead.
            return true;
        }
        return false;
    }

    @Override
    public void attach(MonetizationManager manager, Application app) {
        EditorBuilder.addGlobalInterceptorAt(this, 1);
    }
}
