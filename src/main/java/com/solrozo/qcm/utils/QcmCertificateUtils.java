/*
 * Validates quiz packages against the features the app supports, and runs the certificate check
 * that decides whether a package may be opened, offering a fix when it is outdated or
 * incompatible. validateQcmWithFilter walks one question's settings, propositions and comments and
 * passes each unsupported feature to a ViolationHandler as a QcmViolation. QcmValidationTask runs
 * those checks over a whole package in the background. The int checkCertificate checks the
 * build-tools version and the certificate status, then reports through a ResultCallback, either at
 * once or after dialogs; the boolean overload adds the feature check and compat-flag dialogs on
 * top and collects its state in a CertificateCheck. The fix path runs SavingValidator behind a
 * progress dialog and, depending on the error it gets, shows a permission, premium or retry
 * dialog.
 */
package com.solrozo.qcm.utils;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import background.BackgroundTask;
import app.callback.Callback2;
import promise.Promise;
import app.core.QuasatroApp;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.dialog.ProgressDialogFragment;
import app.dialogs.InfoDialog;
import app.dialogs.QcmDialogs;
import app.editor.session.ActivityRegistry;
import app.engine.FeatureChecker;
import app.engine.FeedbackManager;
import errors.ErrorWithTarget;
import app.events2.LinkHandler;
import app.premium.PremiumDialogs;
import app.resid.LayoutIds;
import app.resid.ResourceIds;
import app.storage.PreferenceStore;
import tuple.Pair2;
import app.util.FeatureSet;
import app.util.QcmValidator;
import app.util.TaskPromise;
import app.util2.StringUtils;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.interfaces.Filter;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.ToolKits;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;

public abstract class QcmCertificateUtils {
    /**
     * Background task that validates a whole package; subclasses decide through
     * onValidationComplete whether collected violations are rethrown, and through buildResult what
     * the task resolves with.
     */
    abstract static class QcmValidationTask extends BackgroundTask {
        QPackage questionnairePackage;
        /**
         * Violations collected while throwOnError is true; it stays null until the first one
         * arrives and is handed to onValidationComplete.
         */
        ValidationException pendingException;
        boolean throwOnError;
        boolean skipFilters;
        public QcmValidationTask() {
            throwOnError = false;
            skipFilters = false;

        }
        /**
         * With throwOnError false the first violation throws straight out of runInBackground; with
         * it true each violation is appended to pendingException and the scan goes on to the end.
         */
        private void reportViolation(QcmViolation violation) throws ValidationException {
            if (!throwOnError) throw new ValidationException(questionnairePackage,violation);
            if (pendingException == null) {
                pendingException = new ValidationException(questionnairePackage, violation);
            } else {
                pendingException.addViolation(violation);
            }
        }
        /**
         * Runs after every question is checked; returning true skips both the minimum-duration
         * wait and the rethrow, so the task resolves with buildResult even when violations exist.
         */
        protected boolean onValidationComplete(QPackage file, ValidationException e) throws IOException {
            return false;
        }
        protected Object buildResult(QPackage file, ValidationException e) {
            return null;
        }
        /**
         * Argument 0 is the QPackage, optional argument 1 is throwOnError and optional argument 2
         * is skipFilters, both defaulting to false. SneakyThrows lets ValidationException,
         * IOException and InterruptedException leave without being declared, so they reach the
         * task's promise as a failure.
         */
        @Override
        @SneakyThrows
        protected Object runInBackground(tasks.Promise.TaskContext arg0) {
            questionnairePackage = (QPackage) arg0.getArgument(0);
            throwOnError = arg0.hasArgument(1) ? (boolean) arg0.getArgument(1) : false;
            skipFilters = arg0.hasArgument(2) ? (boolean) arg0.getArgument(2) : false;
            Questionnaire q = questionnairePackage.getQuestionnaire();
            // A questionnaire-level soundtrack is reported as type 2 without consulting any
            // filter, so skipFilters cannot silence this check.
            if (!StringUtils.isEmpty(q.getSoundUri())) {
                reportViolation(new QcmViolation("The quiz contains not supported soundtrack, file location=" + questionnairePackage, q, 2));
            }
            for (Qcm qcm : q.getQcms()) {
                // With skipFilters true every feature key counts as allowed, so no per-question
                // violation is raised.
                validateQcmFiltered(qcm, violation -> reportViolation((QcmViolation) violation), skipFilters);
            }
            if (!onValidationComplete(questionnairePackage, pendingException)) {
                // Makes the task last at least 3000 ms by sleeping 3000 minus getElapsedTime();
                // for example, 1200 elapsed gives an 1800 ms sleep, while 3500 elapsed gives no
                // sleep.
                final long waitTime = 3000 - getElapsedTime();
                if (waitTime > 0)
                    Thread.sleep(waitTime);
                // Rethrown only after the wait, so a failure takes as long to surface as a
                // success.
                if (pendingException != null) throw pendingException;
            }

            // Reached with a null pendingException, or when the hook returned true.
            return buildResult(questionnairePackage, pendingException);
        }
    }
    /**
     * Preference store named "Interpreter"; checkCertificate reads a per-package int from it, and
     * a non-zero value there stops the fix dialog from being scheduled.
     */
    static PreferenceStore getInterpreter(){
        return QuasatroApp.getStorage("Interpreter");
    }

    /* Receives each violation found while validating a quiz */
    public interface ViolationHandler {
        /**
         * An implementation may throw to abort the scan at this violation, or return to let the
         * scan continue.
         */
        void onViolation(Throwable violation) throws ValidationException;
    }

    /**
     * Carries the violations found in one package; the message is always empty, so callers read
     * getViolations, and owner is whatever the caller passes, the package in QcmValidationTask.
     */
    public static class ValidationException extends Exception{
        protected List violations = new ArrayList();
        protected Object owner;

        /**
         * A null or empty varargs array leaves the list empty.
         */
        public ValidationException(Object owner, QcmViolation... violations) {
            super("");
            this.owner = owner;
            if (violations != null && violations.length > 0) {
                this.violations.addAll(Arrays.asList(violations));
            }
        }
        void addViolation(QcmViolation violation) {
            violations.add(violation);
        }
        public List getViolations() {
            return violations;
        }
    }
    /**
     * One unsupported feature; target is the questionnaire, question, proposition or comment it
     * was found on. violationType codes used here: 1 question type, 2 soundtrack, 4 and 5
     * proposition limits, 6 smart input, 7 case sensitivity, 8 image, 9 sound, 10 evalType.
     */
    public static class QcmViolation extends ErrorWithTarget{
        final public Object target;
        int violationType;

        public QcmViolation(String message, Object target, int violationType) {
            this(message, target, violationType,null);
        }
        /**
         * uri is passed on to ErrorWithTarget; validateQcmWithFilter fills it only for the
         * question-type violation.
         */
        public QcmViolation(String message, Object target, int violationType, Object uri) {
            this(message, target, violationType,uri, null);
        }
        public QcmViolation(String message, Object target, int violationType, Object uri, Throwable cause) {
            super(message, uri, cause);
            this.target = target;
            this.violationType = violationType;
        }
        public int getViolationType() {
            return violationType;
        }
    }
    /**
     * Validates with the ActivityRegistry filters applied.
     */
    public static void validateQcm(Qcm qcm, ViolationHandler handler) throws ValidationException {
        validateQcmFiltered(qcm, handler, false);
    }
    /**
     * The filter answers whether a feature key is supported; a null filter treats every feature as
     * unsupported, so each configured feature is reported. Violations reach the handler in a fixed
     * order: type, randomization limits, smart input, then each proposition, then each comment.
     */
    public static void validateQcmWithFilter(Qcm qcm, ViolationHandler handler, Filter<String> filter) throws ValidationException {
        // A null type or "auto" is always accepted; any other type is looked up as "qcm_type_"
        // plus the type, so type "match" is checked under "qcm_type_match".
        if (qcm.getType() != null && !"auto".equals(qcm.getType()) && (filter == null || !filter.apply("qcm_type_" + qcm.getType()))) {
            handler.onViolation(new QcmViolation("The quiz contains not supported question type", qcm, 1, qcm.getType()));
        }
        // Both limits share the "proposals_randomization" key, and only values above zero count as
        // used.
        if (filter == null || !filter.apply("proposals_randomization")) {
            if (qcm.getMaxPropositionPerExercise() > 0) handler.onViolation(new QcmViolation("The quiz contains not supported configuration regarding the MaxPropositionPerExercise=" + qcm.getMaxPropositionPerExercise(), qcm, 4));
            if (qcm.getMaxTruePropositionPerExercise() > 0)
                handler.onViolation(new QcmViolation("The quiz contains not supported configuration regarding the MaxPropositionPerExercise=" + qcm.getMaxTruePropositionPerExercise(), qcm, 5));
        }
        // Only the presence of the extras key matters, not its value.
        if (qcm.getExtras().containsKey("quasatro_allow_smart_input") && (filter == null || !filter.apply("proposal_input_help"))) {
            handler.onViolation(new QcmViolation("The quiz contains not supported configuration regarding the state of the smart input help activation or not" + qcm.getExtras().get("quasatro_allow_smart_input"), qcm, 6));
        }
        // Zero-based positions used in the messages; propositions and comments are counted
        // separately.
        int commentIndex = 0;
        int index = 0;
        for (Qcm.Proposition proposition : qcm.getPropositions()) {
            if (proposition.isCaseSensitive()) {
                if (filter == null || !filter.apply("proposal_case_sensitiveness")) {
                    handler.onViolation(new QcmViolation("The quiz contains a case sensitiveness tag activated for proposition at index:" + index, proposition, 7));
                }
            }
            // Media checks run only when the uri map has entries, so an image or sound uri is
            // ignored while the map is empty.
            if (!proposition.getUriMap().isEmpty()) {
                if (proposition.getImageUri() != null && (filter == null || !filter.apply("qcm_proposal_media_images"))) {
                    handler.onViolation(new QcmViolation("The quiz contains not supported media of type in comment at index:" + index, proposition, 8));
                }
                if (proposition.getSoundUri() != null && (filter == null || !filter.apply("qcm_proposal_media_sounds"))) {
                    handler.onViolation(new QcmViolation("The quiz contains not supported media of type in comment at index:" + index, proposition, 9));
                }
            }
            if (!StringUtils.isEmpty(proposition.getEvalType()) && (filter == null || !filter.apply("answer_eval_type"))) {
                handler.onViolation(new QcmViolation("The quiz contains not supported evalType configuration in proposition at index:" + index, proposition, 10));
            }
            index += 1;
        }
        // Comments reuse the proposition media keys and codes 8 and 9, so allowing proposal images
        // also allows comment images.
        for (Qcm.Comment comment : qcm.getComments()) {
            if (!comment.getUriMap().isEmpty()) {
                if (comment.getImageUri() != null && (filter == null || !filter.apply("qcm_proposal_media_images"))) {
                    handler.onViolation(new QcmViolation("The quiz contains not supported media of type in comment at index:" + commentIndex, comment, 8));
                }
                if (comment.getSoundUri() != null && (filter == null || !filter.apply("qcm_proposal_media_sounds"))) {
                    handler.onViolation(new QcmViolation("The quiz contains not supported media of type in comment at index:" + commentIndex, comment, 9));
                }
            }
            commentIndex += 1;
        }

    }
    /**
     * With ignoreFiler true every key passes and no violation can be raised; otherwise the
     * ActivityRegistry decides for each key.
     */
    public static void validateQcmFiltered(Qcm qcm, ViolationHandler handler, boolean ignoreFiler) throws ValidationException {
        validateQcmWithFilter(qcm,handler, featureKey -> isFilterAllowed(ignoreFiler, featureKey));
    }
    /**
     * 0 means compatible; any other value sends checkCertificate toward the fix dialog.
     */
    public static int getCertificateStatus(QPackage qp){
        return QcmValidator.getBuildToolsCompatibility(qp);
    }
    /**
     * Returns 2 for a null or outdated package without calling the callback directly, otherwise
     * the compatibility status. The callback gets (50, 0) for a compatible package, (52, status)
     * when a non-zero value is already stored for the package, or the outcome of the fix dialog
     * later.
     */
    public static int checkCertificate(QPackage qp, FragmentActivity activity, ResultCallback callback){
        if(qp==null)
            return 2;
        final QSummary summary = qp.getSummary();
        if(summary!=null) {
            summary.isFeatureUsed("quasatro.hardware.audio.player:audio-player:1:1:1");
            float snVersion = summary.getConfig().getBuildToolsVersion();
            // Only packages built with tools older than 8.1 have an expiry; version 4 and below
            // use a fixed cutoff, and newer ones read theirs from the summary extras with a fixed
            // fallback.
            if(snVersion<8.1f){
                long expiryTimeStamp = snVersion <= 4f ? 1685577600000L : summary.getExtras().getLong("quasatro_context_build_tools_certificate_expiration_time", 1716249600000L);
                // A package updated after its cutoff is refused, and the outdated dialog takes
                // over reporting to the callback.
                if(summary.getUpdatedAtTimeStamp()>expiryTimeStamp){
                    showOutdatedDialog(activity,qp,expiryTimeStamp,callback);
                    return 2;
                }

            }
        }
        int status = getCertificateStatus(qp);
        // getInt defaults to 0, so a package with no stored entry and a non-zero status gets the
        // fix dialog.
        if (status != 0 && getInterpreter().getInt(buildCertificateKey(qp), 0) == 0) {
            scheduleFixDialog(qp, status, activity, callback);
        } else if (callback != null) {
            callback.onResult(status == 0 ? 50 : 52, status);
        }
        return status;
    }

    /**
     * Runs the certificate checks of the given package.
     *
     * @param activity
     * @param qp
     * @param callback receives the collected check state
     * @return true if every check passed, otherwise false
     */
    public static boolean checkCertificate(FragmentActivity activity, QcmMaker.EntryMode entryMode, QPackage qp, Callback2<CertificateCheck> callback) {
        // Shared by the callbacks below, which may fire after this method returns, so the boolean
        // result only reflects what was known synchronously.
        CertificateCheck cc = new CertificateCheck();
        boolean isInSingleMode = QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE;
        // In single-workspace mode the feature result is checked again for compat flags. Only
        // "compat_bt_3_and_lower" opens the compat dialog; other flags end the flow without
        // calling callback, and no flags completes it. In other modes the result is not stored in
        // cc and callback simply completes.
        Callback2<FeatureSet.FeatureDiff> resultCallback = isInSingleMode ? new Callback2<FeatureSet.FeatureDiff>() {
            public void handleResult(FeatureSet.FeatureDiff result) {
                cc.compatTags = Arrays.asList(CompatFlags.getCompatFlags(qp));
                cc.result = result;
                if (cc.hasCompatTags()) {
                    if (cc.compatTags.contains("compat_bt_3_and_lower")) {
                        createCheckDialog(activity, qp, callback, cc);
                    }
                } else {
                    if (callback != null) callback.onComplete(cc);
                }
            }

            @Override
            public void onComplete(FeatureSet.FeatureDiff result) {
                handleResult(result);
            }
        } : new Callback2<FeatureSet.FeatureDiff>() {
            public void handleResult(FeatureSet.FeatureDiff result) {

                if (callback != null) callback.onComplete(cc);

            }

            @Override
            public void onComplete(FeatureSet.FeatureDiff result) {
                handleResult(result);
            }
        };
        // Status 1 with result code -1, 50 or 52 moves on to the feature check; status 3 does so
        // only if no feature result exists yet. Status 2, from a cancel or an outdated package,
        // stops here.
        int code = checkCertificate(qp, activity, new ResultCallback() {
            @Override
            public void onResult(int resultCode, int status) {
                cc.status = status;
                if (status == 1) {
                    if (resultCode == -1 || resultCode == 50 || resultCode == 52) {
                        cc.result = showCertificateCheck(activity, entryMode, qp, resultCallback);
                    }
                } else if (status == 3 && cc.result == null) {
                    cc.result = showCertificateCheck(activity, entryMode, qp, resultCallback);
                }

            }
        });
        // Any non-zero status returns false now; a later fix may still finish the flow through
        // callback.
        if (code != 0) {
            return false;
        }

        // Only reached with status 0; compat flags are checked here before the feature check, and
        // any flag shows the dialog, not just the build-tools one.
        if (isInSingleMode) {
            cc.compatTags = Arrays.asList(CompatFlags.getCompatFlags(qp));
            if (cc.hasCompatTags()) {
                createCheckDialog(activity, qp, callback, cc);
                return false;
            }
        }
        // cc.result is normally still null here, because status 0 runs no check inside the
        // callback. For example, with status 0 in single mode and no flags, showCertificateCheck
        // runs and its immediate diff decides the return value.
        if (cc.result == null) {
            cc.result = showCertificateCheck(activity, entryMode, qp, resultCallback);
        } else if (callback != null) {
            callback.onComplete(cc);
        }
        // Success needs status 0, no compat flags and an empty FeatureDiff from the check.
        if (!cc.isSuccessful())
            return false;

        return true;
    }

    /**
     * Returns FeatureChecker's immediate diff; its later report arrives as a (code, diff) pair in
     * onCertificateFixResult.
     */
    private static FeatureSet.FeatureDiff showCertificateCheck(FragmentActivity activity, QcmMaker.EntryMode entryMode, QPackage qp, Callback2<FeatureSet.FeatureDiff> rc) {
        return FeatureChecker.checkAndReport(activity, entryMode, qp, result -> onCertificateFixResult(activity, rc, (Pair2<Integer, FeatureSet.FeatureDiff>) result));
    }

    /**
     * Key made from the summary id and the 8.1 threshold, so id "q42" gives "q42_8.1"; getSummary
     * must not be null.
     */
    static String buildCertificateKey(QPackage qp) {
        return qp.getSummary().getId() + "_" + 8.1F;
    }

    public interface ResultCallback {
        void onResult(int resultCode, int status);
    }
    /**
     * Code -2 sends the user to rate the app on the Play Store, -1 forwards the diff to rc, and
     * other codes are ignored.
     */
    private static void onCertificateFixResult(FragmentActivity activity, Callback2<FeatureSet.FeatureDiff> rc, Pair2<Integer, FeatureSet.FeatureDiff> result) {
        if (-2 == result.first) {
            FeedbackManager.rateOnPlayStore(activity);
        } else if (-1 == result.first) {
            if (rc != null) rc.onComplete(result.second);

        }
    }


    /**
     * The positive button runs the fix; any other button reports status 2 with the button id as
     * the result code.
     */
    private static void onFixDialogChoice(FragmentActivity activity, QPackage qp, ResultCallback rc, MessageDialog messageDialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            runCertificateCheck(activity, qp, rc);
        } else if (rc != null) {
            rc.onResult(which, 2);
        }
    }

    /**
     * A SecurityException leads to the permission dialog and then a new fix attempt. Any other
     * error shows the fix-failed dialog, whose cancel or dismissal reports (-2, 2) through out.
     */
    private static void onFixError(FragmentActivity activity, QPackage qp, ResultCallback rc, Throwable r) {
        if (r instanceof com.quasatro.core.security.SecurityManager.SecurityException) {
            QcmDialogs.createPermissionDialog(activity, qp, null, true, result -> {
                retryCertificateFix(activity, qp, rc, (Pair2<Integer, FeatureSet.FeatureDiff>) result);
            });
            return;
        }
        Runnable out = () -> {
            notifyCancelled(rc);
        };
        DialogHelper.buildDialog(activity, LayoutIds.fix_failed, activity.getString(ResourceIds.fix_failed_title), activity.getString(ResourceIds.fix_failed_message),
                new String[]{activity.getString(ResourceIds.fix_failed_action), activity.getString(ResourceIds.action_cancel)}, (arg0, arg1) -> onFixAttemptChoice(r, activity, out, qp, rc, arg0, arg1)).clearAction().setForceStackButtons(true).setCanceledOnTouchOutside2(false)
                .addCancelListener(arg0 -> runOnDismiss(out, arg0));
    }

    private static void runOnChoice(Runnable out, MessageDialog messageDialog, int which) {
        out.run();
    }

    private static void runOnCancel(Runnable out, DialogInterface dialog) {
        out.run();
    }

    /**
     * Code 255 means the payload holds a shown dialog, and out runs once the user clicks or
     * cancels it; any other code runs out at once.
     */
    private static void handleDialogResult(Runnable out, Promise.PromiseResult r) {
        if (r.getCode() == 255) {
            MessageDialog d = ((MessageDialog) r.getPayload()).setCanceledOnTouchOutside2(false);
            d.addClickListener((arg0, arg1) -> runOnChoice(out, arg0, arg1));
            d.addCancelListener(arg0 -> runOnCancel(out, arg0));
        } else out.run();
    }

    /**
     * Positive on a ValidationException offers premium items for its violations; positive on any
     * other error logs it to analytics and offers a retry; the other button runs out.
     */
    private static void onFixAttemptChoice(Throwable r, FragmentActivity activity, Runnable out, QPackage qp, ResultCallback rc, MessageDialog messageDialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (r instanceof ValidationException) {
                PremiumDialogs.loadPremiumItems(activity, (ValidationException) r).whenComplete(result -> handleDialogResult(out, (Promise.PromiseResult) result));
            } else {
                // The event name carries the error's simple class name, so an IOException gives
                // "qcmfile_cert_fix_IOException".
                QcmMaker.getAnalytics().logSystemErrorDetail("qcmfile_cert_fix" + (r != null ? "_" + r.getClass().getSimpleName() : ""), r);
                DialogHelper.buildDialog(activity, LayoutIds.alert, activity.getString(ResourceIds.fix_error_title), activity.getString(ResourceIds.fix_error_message), new String[]{activity.getString(ResourceIds.action_retry), activity.getString(ResourceIds.action_cancel)}, (arg0, arg1) -> onFixRetryChoice(activity, qp, rc, arg0, arg1));
            }
        } else {
            out.run();
        }
    }

    /**
     * result is ignored; the permission dialog only triggers a new attempt.
     */
    private static void retryCertificateFix(FragmentActivity activity, QPackage qp, ResultCallback rc, Pair2<Integer, FeatureSet.FeatureDiff> result) {

        runCertificateCheck(activity, qp, rc);
    }

    /**
     * Declining only shows a toast, so rc gets no further call on this path.
     */
    private static void onFixRetryChoice(FragmentActivity activity, QPackage qp, ResultCallback rc, MessageDialog messageDialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            runCertificateCheck(activity, qp, rc);
        } else
            ToastHelper.makeToastFromResource(activity, ResourceIds.fix_declined_message, Toast.LENGTH_SHORT).show();
    }

    private static void notifyCancelled(ResultCallback rc) {
        if (rc != null) rc.onResult(-2, 2);
    }

    /**
     * Shows a progress dialog and runs SavingValidator; success reports (-1, 3) and an error goes
     * to onFixError. whenComplete dismisses the progress dialog and logs the task's result code
     * either way.
     */
    private static void runCertificateCheck(FragmentActivity activity, QPackage qp, ResultCallback rc) {
        ProgressDialogFragment p = ProgressDialogFragment.show(activity, activity.getString(ResourceIds.fix_progress_message));
        buildCheckTask(qp).then(result -> notifySuccess(rc, (Void) result)).catchError(r -> onFixError(activity, qp, rc, (Throwable) r)).whenComplete(result -> dismissAndLogFix(p, (Promise.PromiseResult) result));
    }



    private static void notifySuccess(ResultCallback rc, Void result) {
        if (rc != null) rc.onResult(-1, 3);
    }

    private static void dismissAndLogFix(ProgressDialogFragment p, Promise.PromiseResult result) {
        QcmMaker.getAnalytics().logSystemWarning("qz_certificate_fix_" + result.getCode());
        p.dismiss();
    }

    /**
     * These arguments collect every violation into one ValidationException and keep the registry
     * filters on, so the premium dialog sees the full list.
     */
    private static Promise buildCheckTask(QPackage qp) {
        return TaskPromise.runTaskNow(new SavingValidator(), qp, true, false);
    }

    private static MessageDialog createCheckDialog(FragmentActivity activity, QPackage qp, Callback2<CertificateCheck> callback, CertificateCheck check) {
        return buildInfoDialog(activity, qp, new FixChoiceListener(qp, callback, check, activity));
    }

    /**
     * Posted through QcmMaker to run 100 ms later instead of being shown inline.
     */
    private static void scheduleFixDialog(QPackage qp, int status, FragmentActivity activity, ResultCallback callback) {
        QcmMaker.postDelayed(new FixDialogRunnable(activity, status, qp, callback), 100L);
    }

    /**
     * The expiry is formatted as day, short month and year in the default locale; the positive
     * button starts the fix through onFixDialogChoice.
     */
    private static void showOutdatedDialog(FragmentActivity activity, QPackage qp, Long expiryTimeStamp, ResultCallback callback) {
        String expiry = expiryTimeStamp == null ? activity.getString(ResourceIds.outdated_expiry_unknown, activity.getString(ResourceIds.expiry_unknown_label))
                : activity.getString(ResourceIds.outdated_expiry_date, new SimpleDateFormat("dd, MMM yyyy").format(new Date(expiryTimeStamp)));
        String updatedAt = qp.getSummary().getUpdatedAt();
        DialogHelper.buildDialog(activity, LayoutIds.alert, activity.getString(ResourceIds.outdated_title),
                        activity.getString(ResourceIds.outdated_message, ToolKits.getDisplayDate(updatedAt, ToolKits.DATE_DISPLAY_FORMAT), expiry),
                        new String[]{activity.getString(ResourceIds.outdated_fix_action), activity.getString(ResourceIds.action_cancel)},
                        (arg0, arg1) -> onFixDialogChoice(activity, qp, callback, arg0, arg1))
                .clearAction();
    }


    private static void runOnDismiss(Runnable out, DialogInterface dialog) {
        out.run();
    }

    private static MessageDialog buildInfoDialog(FragmentActivity activity, QPackage qp, MessageDialog.ButtonClickListener listener) {

        return DialogHelper.buildDialog(activity, LayoutIds.compat_info, activity.getString(ResourceIds.compat_title), activity.getString(ResourceIds.compat_message) + "<br/><br/>" + activity.getString(ResourceIds.compat_message_details),
                        new String[]{activity.getString(ResourceIds.compat_positive_action), activity.getString(ResourceIds.compat_negative_action)}, listener)
                .setLinkListener(new LinkHandler.LinkClickListener() {
                    @Override
                    public void onLinkClicked(String s, LinkHandler.LinkInfo linkInfo, String s1) {
                        // Link targets containing "build_tools" open an info dialog titled with
                        // the package's build-tools version; every other link goes to QcmMaker's
                        // uri router.
                        if (s1 != null && s1.contains("build_tools")) {
                            String title = activity.getString(ResourceIds.build_tools_title) + " : (" + qp.getSummary().getConfig().getBuildToolsVersion() + ")";
                            String message = activity.getString(ResourceIds.build_tools_message);
                            InfoDialog.show(activity, LayoutIds.build_tools_info, title, message, new String[]{activity.getString(ResourceIds.action_ok)}, null);
                        } else QcmMaker.buildUriRouter().open(activity,s1);
                    }

                    @Override
                    public void onLongClick(String s) {

                    }
                });
    }
    /**
     * A key passes when filters are ignored or the registry has filtering off; otherwise only keys
     * the registry allows pass.
     */
    private static boolean isFilterAllowed(boolean ignoreFilters, String sessionKey) {
        if (ignoreFilters) return true;
        ActivityRegistry ar = ActivityRegistry.getInstance();
        return !ar.isFilterEnabled() || ar.isAllowed(sessionKey);
    }

    /**
     * Saves the package through its system only when validation found nothing, then keeps the base
     * behaviour, so collected violations are still rethrown after the wait.
     */
    static class SavingValidator extends QcmValidationTask {

        @Override
        protected boolean onValidationComplete(QPackage questionnairePackage, ValidationException pendingException) throws IOException {
            if (pendingException == null) {
                questionnairePackage.getSystem().save(questionnairePackage);
            }
            return super.onValidationComplete(questionnairePackage, pendingException);
        }

    }

    /**
     * Collected state of one checkCertificate flow, filled in as its callbacks arrive.
     */
    public static class CertificateCheck {
        /**
         * status is the last status reported by the int checkCertificate, result is the diff from
         * the feature check, and compatTags are the flags from CompatFlags.
         */
        int status;
        FeatureSet.FeatureDiff result;
        List compatTags;
        public int getStatus() {
            return status;
        }

        public boolean hasCompatTags() {
            return compatTags != null && !compatTags.isEmpty();
        }

        public boolean isStatusOk() {
            return status == 0;
        }


        /**
         * True only for a non-null, empty diff; a null diff means no check has produced one yet.
         */
        public boolean hasResult() {
            return result != null && result.isEmpty();
        }

        public boolean isSuccessful() {
            return isStatusOk() && !hasCompatTags() && hasResult();
        }
    }

    /**
     * Delegates unchanged to checkCertificate, as verifyCertificate does.
     */
    public static int verify(QPackage qp, FragmentActivity activity, ResultCallback callback) {
        return checkCertificate(qp, activity, callback);
    }

    public static int verifyCertificate(QPackage qp, FragmentActivity activity, ResultCallback callback) {
        return checkCertificate(qp, activity, callback);
    }

    /**
     * Same as validateQcm, with the registry filters applied.
     */
    public static void checkQcm(Qcm qcm, ViolationHandler handler) throws ValidationException {
        validateQcm(qcm, handler);
    }
}
