/*
 * Opens a package for viewing and returns true when the launch call completed without an
 * exception. Packages the editor manages go to the project viewer; others go through the exercise
 * builder in previewer mode.
 */
package com.solrozo.qcm.utils;

import android.content.Context;

import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.io.QPackage;

import quasatro.launch.QuasatroLauncher;

public class QPackageViewer {
    public static final boolean explore(Context context, QPackage qPackage) {
        return explore(context, qPackage, null);
    }

    /**
     * Exceptions from the managed check or either launch are printed and turned into false, so
     * callers get no exception.
     */
    public static final boolean explore(Context context, QPackage qPackage, String title) {
        try {
            // Packages the editor manages open in the project viewer. Others are previewed by URI
            // string; the previewer shows the package's own title.
            if (QcmMaker.editor().isManaged(qPackage)) {
                QcmMaker.getInstance().newEditorLauncher()
                        .setEditorClass(ProjectViewerActivity.class)
                        .setQPackage(qPackage)
                        .start(context);
            } else {
                QcmMaker.createExerciseBuilder().setActivityClass(PreviewerActivity.class).setMode(QuasatroLauncher.LaunchMode.PREVIEWER).setUriString(qPackage.getUriString()).getRunner(context);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
