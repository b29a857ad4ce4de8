/*
 * Static share entry point taking an activity and a project summary.
 */
package com.solrozo.qcm.dialogs;

import android.app.Activity;

import com.quasatro.core.entities.QSummary;

public class ShareDialog {

    public static void show(Activity activity, QSummary qSummary) {
    }

}
