/*
 * Decides whether a question package can be opened on this device, and asks the user through
 * dialogs when it cannot be opened cleanly. checkUpInterpretability first runs the build-tools
 * safety check, which may post an unsafe-package dialog or an old-Android audio warning, then runs
 * the module feature check through QPackageFeatureManager. The user's answer to the unsafe dialog
 * is saved per package in a preferences store named by TAG, and a saved non-zero answer suppresses
 * that dialog on later checks. Results come back both as return values and through
 * CheckupCallback, which may fire at once or only after a dialog closes.
 */
package com.solrozo.qcm.utils;

import android.content.DialogInterface;
import android.os.Build;
import android.view.View;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.quasatro.core.memories.Preferences;
import com.android.qmaker.core.utils.BuildTools;
import com.android.qmaker.core.utils.QPackageFeatureChecker;
import com.solrozo.qcm.R;
import com.solrozo.qcm.dialogs.DialogFactory;
import com.solrozo.qcm.dialogs.InterpreterUnsafeDialog;
import com.solrozo.qcm.engines.QcmMaker;
import app.engine.FeedbackManager;
import com.solrozo.qcm.managers.QPackageFeatureManager;
import com.quasatro.core.io.QPackage;

public class Interpreter {
    public static final String TAG = "Interpreter";

    /**
     * Safety level reported by BuildTools, to be compared with the CheckupCallback SAFETY_
     * constants; this overload shows no dialog.
     */
    public static int checkUpBuildTools(QPackage qp) {
        return BuildTools.getReadSafety(qp);
    }

    public static int checkUpBuildTools(QPackage qp, FragmentActivity activity) {

        return checkUpBuildTools(qp, activity, null);
    }

    public static int checkUpBuildTools(final QPackage qp, final FragmentActivity activity, final CheckupCallback callback) {
        //Check up android version
        if (qp.getSummary().isFeatureUsed("quasatro.hardware.audio.player:audio-player:1:1:1") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // Packages using the audio-player feature on KitKat or older stop here as
            // SAFETY_UNSAFE (1) without running the build-tools check; the callback fires later,
            // from the dialog.
            showAndroidVersionObsoleteDialog(activity, callback);
            return 1;
        }
        final int checkUpBuildTools = checkUpBuildTools(qp);
        if (qp != null && checkUpBuildTools != CheckupCallback.SAFETY_GOOD) {
            // A saved non-zero answer skips the dialog and reports at once; inside this branch
            // safety is never good, so the action passed is ACTION_NONE_CAUSE_ERROR.
            if (getPreferences().loadInt(getEntryName(qp), 0) == 0)
                showInterpreterUnsafeDialog(qp, checkUpBuildTools, activity, callback);
            else if (callback != null)
                callback.onComplete(checkUpBuildTools == CheckupCallback.SAFETY_GOOD ?
                                CheckupCallback.ACTION_NONE_CAUSE_SUCCESS : CheckupCallback.ACTION_NONE_CAUSE_ERROR,
                        checkUpBuildTools);
        } else if (callback != null)
            callback.onComplete(checkUpBuildTools == CheckupCallback.SAFETY_GOOD ?
                            CheckupCallback.ACTION_NONE_CAUSE_SUCCESS : CheckupCallback.ACTION_NONE_CAUSE_ERROR,
                    checkUpBuildTools);
        // Returned right away even while a dialog is pending, so the return value is the safety
        // level, not the user's decision.
        return checkUpBuildTools;
    }

    private static void showAndroidVersionObsoleteDialog(FragmentActivity activity, final CheckupCallback choiceCallback) {
        Analytics.getInstance(activity).logEditAudioOldOs(9);
        DialogFactory.showObsoleteAndroidVersionCautionDialog(activity, activity.getString(R.string.message_android_v_obsolete_can_not_play_sound_inside), new CompletionListener<Integer>() {
            @Override
            public void onComplete(Integer integer) {
                // The dialog's choice is passed through as the action and is always paired with
                // SAFETY_UNSAFE, matching the 1 returned above.
                if (choiceCallback != null)
                    choiceCallback.onComplete(integer, CheckupCallback.SAFETY_UNSAFE);
            }
        });
    }


    private static void showInterpreterUnsafeDialog(final QPackage qPackage, final int unsafely, final FragmentActivity activity, final CheckupCallback choiceCallback) {
        // Posted 100 ms later; the activity is checked inside the runnable because it may be null
        // or finishing by then.
        QcmMaker.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity != null && !activity.isFinishing()) {
                    Analytics.getInstance(activity).logInterpreterUnSafe(unsafely);
                    final InterpreterUnsafeDialog dialog = InterpreterUnsafeDialog.show(activity, qPackage, unsafely, new CompletionListener<Integer>() {
                        @Override
                        public void onComplete(Integer choice) {
                            // Bit 0 set is reported as -1 (DialogInterface.BUTTON_POSITIVE), and
                            // bit 0 clear as -2 (BUTTON_NEGATIVE) with an update request logged; 1
                            // is saved only when bits 1 and 2 are both set. For choice 7 that
                            // gives 1 saved and -1; for choice 2 it gives 0 saved and -2.
                            int choiceLocal = choice & 1;
                            int dialogOptionChecked = choice & 6;

                            if (choiceLocal != 1)
                                Analytics.getInstance(activity).logRequestAppUpdate(TAG);

                            int result = dialogOptionChecked == 6 ? 1 : 0;
                            // Saving 1 makes later checkUpBuildTools calls for this package skip
                            // the dialog; saving 0 keeps it showing.
                            getPreferences().save(getEntryName(qPackage), result);

                            if (choiceCallback != null)
                                choiceCallback.onComplete(choiceLocal == 1 ? -1 : -2, unsafely);


                        }
                    });

                    // For dangerous packages the checkbox is disabled and the positive button is
                    // hidden once shown, so the only exits report a negative choice or
                    // ACTION_CANCELED on cancel.
                    if (unsafely == CheckupCallback.SAFETY_DANGEROUS) {
                        dialog.setCheckBoxEnable(false);
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface di) {
                                dialog.getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
                            }
                        });

                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (choiceCallback != null)
                                    choiceCallback.onComplete(CheckupCallback.ACTION_CANCELED, unsafely);
                            }
                        });
                    }
                }
            }
        }, 100);

    }

    /**
     * Preference key under which the user's choice for this package is remembered.
     */
    private static String getEntryName(QPackage qPackage) {
        // The float concatenates as "4.0", so package id "abc" gives key "abc_4.0"; changing the
        // suffix would orphan every saved answer.
        return qPackage.getSummary().getId() + "_" + 4.0F;
    }

    private static Preferences getPreferences() {
        return QcmMaker.preferences(TAG);
    }

    /**
     * Returns true and runs promise only when build-tools safety is good and the feature check is
     * safe; otherwise it returns false, and the promise may still run later from a dialog's
     * positive answer.
     */
    public static boolean checkUpInterpretability(final FragmentActivity activity, QcmMaker.EntryMode module, final QPackage targetQpackage, final Runnable promise) {

        //Check build tools safety
        final QPackageFeatureChecker.CheckUpResult[] featureCheckUpResult = {null};

        // The one-element array lets the anonymous callback hand its feature result back to this
        // method.
        final int checkup = checkUpBuildTools(targetQpackage, activity, new CheckupCallback() {
            @Override
            public void onComplete(int action, int safety) {
                // Goes on to the feature check after a positive answer, a good safety level, or an
                // unsafe package whose saved answer skipped the dialog; a cancel, a negative
                // answer or a dangerous package with a saved answer stops here.
                if ((action == DialogInterface.BUTTON_POSITIVE || action == ACTION_NONE_CAUSE_SUCCESS) ||
                        (action == ACTION_NONE_CAUSE_ERROR && safety == CheckupCallback.SAFETY_UNSAFE))
                    featureCheckUpResult[0] = checkUpModuleFeature(activity, module, targetQpackage, promise);


            }
        });
        if (checkup != CheckupCallback.SAFETY_GOOD)
            return false;

        // With good safety the callback already ran synchronously and filled the slot, so the
        // feature check normally runs once; the second call covers a null result.
        QPackageFeatureChecker.CheckUpResult fcheckUp = featureCheckUpResult[0] != null ? featureCheckUpResult[0] : checkUpModuleFeature(activity, module, targetQpackage, promise);
        if (!fcheckUp.isSafe())
            return false;
        if (promise != null)
            promise.run();

        return true;
    }

    private static QPackageFeatureChecker.CheckUpResult checkUpModuleFeature(final FragmentActivity activity, QcmMaker.EntryMode module, QPackage qPackage, final Runnable promise) {
        return QPackageFeatureManager.checkUp(activity, module, qPackage, new CompletionListener<Pair<Integer, QPackageFeatureChecker.CheckUpResult>>() {
            @Override
            public void onComplete(Pair<Integer, QPackageFeatureChecker.CheckUpResult> featureCheckoutChoice) {
                // A negative answer in the feature dialog opens the Play Store page through
                // FeedbackManager, and a positive one runs the promise.
                if (DialogInterface.BUTTON_NEGATIVE == featureCheckoutChoice.first) {
                    FeedbackManager.startGooglePlay(activity);
                } else if (DialogInterface.BUTTON_POSITIVE == featureCheckoutChoice.first && promise != null)
                    promise.run();

            }
        });
    }

    /**
     * Action codes 6, 50 and 52 stay clear of the DialogInterface button values (-1, -2, -3), so
     * one action parameter can carry either a button or a no-dialog outcome; safety rises from 0
     * (good) to 2 (dangerous).
     */
    public interface CheckupCallback {
        int ACTION_CANCELED = 6;
        int ACTION_NONE_CAUSE_ERROR = 52;
        int ACTION_NONE_CAUSE_SUCCESS = 50;

        int SAFETY_GOOD = 0;
        int SAFETY_UNSAFE = 1;
        int SAFETY_DANGEROUS = 2;


        void onComplete(int action, int safety);

    }

}
