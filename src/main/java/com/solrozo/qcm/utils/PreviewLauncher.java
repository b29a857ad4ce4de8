/*
 * Opens a QPackage for viewing rather than for play. Packages owned by the app directory engine
 * open in the editor with ProjectViewerActivity; all others open in PreviewerActivity through the
 * exercise launcher in PREVIEWER mode. The launch and open methods are aliases of the two preview
 * methods.
 */
package com.solrozo.qcm.utils;

import quasatro.launch.QuasatroLauncher;

import app.core.QuasatroApp;

import android.content.Context;
import android.os.Bundle;

import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.io.QPackage;

public abstract class PreviewLauncher {
    public static final boolean preview(Context context, QPackage res) {
        return previewWithSettings(context, res, null);
    }

    public static final boolean previewWithSettings(Context context, QPackage res, String playConfigConfigurator) {
        // Any exception, including one from the ownership check, is printed and turns into false.
        try {
            if (QuasatroApp.getAppDirEngine().isOwnerOf(res)) {
                QcmMaker.getInstance2().createEditorBuilder().setActivityClass(ProjectViewerActivity.class).setPackage(res).start(context);
            } else {
                QuasatroLauncher launcher = QcmMaker.getInstance2().createExerciseBuilder().setPackage(res).setActivityClass(PreviewerActivity.class).setMode(QuasatroLauncher.LaunchMode.PREVIEWER);
                // The configurator name is passed as an extra only for previewed packages; owned
                // packages ignore it.
                if (playConfigConfigurator != null) {
                    Bundle extras = new Bundle();
                    extras.putString("play_setting_configurator_name", playConfigConfigurator);
                    launcher.addExtras(extras);
                }

                launcher.getRunner(context);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static final boolean launch(Context context, QPackage res) {
        return preview(context, res);
    }

    public static final boolean launch(Context context, QPackage res, String playConfigConfigurator) {
        return previewWithSettings(context, res, playConfigConfigurator);
    }

    public static final boolean open(Context context, QPackage res) {
        return preview(context, res);
    }
}
