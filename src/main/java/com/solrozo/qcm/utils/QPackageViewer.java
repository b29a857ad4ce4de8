package com.solrozo.qcm.utils;

import android.content.Context;

import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.io.QPackage;

public class QPackageViewer {
    public static final boolean explore(Context context, QPackage qPackage) {
        return explore(context, qPackage, null);
    }

    public static final boolean explore(Context context, QPackage qPackage, String title) {
        try {
            // Packages the editor manages open in the project viewer. Others are previewed by URI
            // string with the given title, which may be null.
            if (QcmMaker.editor().isManaged(qPackage)) {
                QcmMaker.getInstance().newEditorLauncher()
                        .setEditorClass(ProjectViewerActivity.class)
                        .setQPackage(qPackage)
                        .start(context);
            } else {
                PreviewerActivity.start(context, qPackage.getUriString(), title);
            }
            return true;
        } catch (Exception e) {
            // Any launch failure is logged and reported as false.
            e.printStackTrace();
            return false;
        }
    }

}
