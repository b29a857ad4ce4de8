package app.engine;

import app.callback.Callback2;
import common.PageController;
import callbacks.EditorCallbacks;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import app.util.ParcelableHolder;
import app.util.PermissionUtils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.resid.R;

import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.android.quasatro.core.uis.onboarding.OnboardingStep;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.activities.HomeActivity2;
import com.solrozo.qcm.activities.MarkdownActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.RemoteConfiguration;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.solrozo.qcm.onboardings.HomeBottomSheetOptionMenuOverviewOnboarding;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.solrozo.qcm.utils.UriHelper;
import com.solrozo.qcm.utils.GplayJoinHelper;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.quasatro.core.utils.PayLoad;

import app.dialog.ChoiceDialog;
import app.dialogs.QcmDialogs;

import app.util2.StringUtils;

import app.events2.ActivityTaskScheduler;
import app.events2.Arguments;
import app.events2.EventBus;
import app.events2.LifecycleRegistry;
import app.events2.LinkHandler;

import app.core.QuasatroApp;

import app.storage.PrefsHelper;

import app.storage.PreferenceStore;

import istat.android.network.utils.Connectivity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Singleton reached through getInstance. Its persisted state lives in getFeedbackPrefs and its
 * in-memory state in the fields below.
 */
public class FeedbackManager {
    /**
     * Set lazily under the class lock in getInstance, the only caller of the private constructor.
     */
    static FeedbackManager instance ;
    /**
     * Used both as the Log tag and as the category passed to logFeedbackAction and
     * logEmailUsForImproveAlt, so changing its spelling changes the logged values.
     */
    public final String feedbackTag = "feeback" ;
    Application application ;
    /**
     * Passed to isEligibleFor, so the stored flag key is eligible_feedback_flash_rate_app.
     */
    private final String flashRateKey = "flash_rate_app";
    /**
     * Runs the delayed prompts from showFeedback. Before each new delayed prompt it is cleared
     * with removeCallbacksAndMessages(null), which is why the re-enable timers live on the
     * separate handler below.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper()) ;
    /**
     * Carries only the re-enable timers from showFeedbackWhen and scheduleFeedbackWithOverride, so
     * clearing mainHandler never cancels them.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The re-enable timer currently posted on handler, or null. scheduleFeedbackWithOverride uses
     * it to replace a pending timer, and the paths that fire or cancel a timer reset it.
     */
    Runnable pendingRunnable;
    
    /**
     * In-memory gate read by showFeedback, shouldShowFeedbackFor and, as a default,
     * isRateInvitationAllowed. It is not persisted, so each new process starts with prompts
     * enabled.
     */
    boolean enabled = true;

    /**
     * isFlashRateEnabled is read once, here. A rating dismissed later leaves the listener
     * subscribed, and a flag that becomes true later subscribes nothing in this class until a new
     * instance is built.
     */
    private FeedbackManager(Application application) {
        this.application = application;
        if(isFlashRateEnabled()){
            // RateAppEventListener gets this manager and the application and is subscribed to the
            // two event types named here.
            EventBus.getInstance().subscribe(new RateAppEventListener(this, application), "exercise.signal", "q_and_a_import_completed");
        }
    }

    /**
     * Picks the first due prompt among the requested codes, in the fixed order of the branches
     * below, and runs it at once when delayMillis is 0 or posts it on mainHandler otherwise. The
     * order of the feedbacks argument does not matter. Example: showFeedback(a, 0, "gplay_vote",
     * "update_info") shows update_info if isUpdateInfoDue holds, else gplay_vote if canVoteGplay
     * holds, else nothing and returns false.
     */
    public static final boolean showFeedback(final FragmentActivity activity, int delayMillis, String... feedbacks){

        final FeedbackManager manager = getInstance();

        // While held by showFeedbackWhen or scheduleFeedback, nothing shows, even with the force
        // flag set, because this check comes before isFeedbackDue.
        if(!manager.isEnabled()){
            return false ;
        }

        boolean shown = false ;

        // isPromptAllowedOn adds the onboarding check to isFeedbackDue, so even a forced feedback
        // waits while an onboarding runs on this activity. Null or empty feedbacks return false.
        if(manager.isPromptAllowedOn(activity) && feedbacks != null && feedbacks.length > 0){
            List<String> list = Arrays.asList(feedbacks);
            String tag ;
            Runnable runnable ;
            // The first matching code wins, and the gate methods of later branches are not called
            // at all.
            if(list.contains("update_info") && manager.isUpdateInfoDue()){
                tag = "update_info" ;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        manager.showUpdateInfoPrompt(activity);
                    }
                } ;
            }
            else if(list.contains("update_rating") && manager.canUpdateRating()){
                tag = "update_rating" ;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        manager.showUpdateRatingPrompt(activity);
                    }
                } ;
            }
            else if(list.contains("update_translation_info") && manager.canTranslationInfoUpdate()){
                tag = "update_translation_info" ;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        manager.showTranslationInfoPrompt(activity);
                    }
                } ;
            }
            else if(list.contains("update_translation_rating") && manager.canUpdateTranslationRating()){
                tag = "update_translation_rating" ;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        manager.showTranslationRatingPrompt(activity);
                    }
                };
            }
            else if(list.contains("usefulness") && manager.canUsefulness()){
                tag = "usefulness" ;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        manager.showUsefulnessPrompt(activity);
                    }
                } ;
            }
            else if(list.contains("gplay_rate_5_stars") && manager.canRateFiveStars()){
                tag = "gplay_rate_5_stars" ;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Whole days since QuasatroApp.getAppFilesTime, by integer division.
                        // Example: 47 hours of use gives 1.
                        long usageDurationInDays = (System.currentTimeMillis() - QuasatroApp.getAppFilesTime())/1000/60/60/24;

                        // The feed suffix makes the recorded tag gplay_vote_feed, which is the
                        // state and date that isGplayRateRecallDue reads back for its recall
                        // timing.
                        manager.showGplayVoteFor(activity, activity.getString(R.string.msg_your_qcm_maker_feel_for_you_during_last_days, usageDurationInDays), "feed", true, new Callback2<Integer>() {
                            @Override
                            public void onComplete(Integer answer) {
                                // The callback gets the button code from handleFeedbackChoice. Any
                                // code but positive, including negative and neutral, starts the
                                // rate_us_later onboarding on home.
                                if(answer != DialogInterface.BUTTON_POSITIVE){
                                    OnBoardingManager.getInstance().start(
                                            activity,
                                            "home",
                                            "rate_us_later",
                                            false);
                                }
                            }
                        });
                    }
                } ;
            }
            else if(list.contains("gplay_vote") && manager.canVoteGplay()){
                tag = "gplay_vote" ;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        manager.showGplayVotePromptDialog(activity);
                    }
                } ;
            }
            else if(list.contains("fbk_like") && manager.canLikeFacebook()){
                tag = "fbk_like";
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        manager.openFacebookLikePrompt(activity);
                    }
                } ;
            }
            else if(list.contains("fbk_gp_join") && manager.canJoinGpFeedback()){
                tag = "fbk_gp_join";
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        manager.openGplayJoinPrompt(activity);
                    }
                } ;
            }
            else if(list.contains("email_us") && manager.isEmailUsAllowed(activity)){
                tag = "email_us";
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        manager.sendSupportEmail(activity);
                    }
                } ;
            }
            else {
                // No requested code is due, so nothing runs or is posted and the method returns
                // false.
                runnable = null ;
                tag = null ;
            }

            if(runnable != null){
                 // start the task in queue

                if(delayMillis == 0){
                    // run immediately
                    runnable.run();
                }
                else {
                    // Drops every pending callback on mainHandler, so a newer delayed call
                    // replaces a prompt queued by an earlier one.
                    manager.mainHandler.removeCallbacksAndMessages(null);
                    // Delays over one second go through DrawerAwareRunnable, which is given the
                    // activity, tag, delay, requested codes and the prompt. Delays up to 1000 ms
                    // post the prompt directly. Example: 1500 uses the wrapper, 800 does not.
                    manager.mainHandler.postDelayed(delayMillis > 1000 ? new DrawerAwareRunnable(activity, tag, delayMillis, feedbacks, runnable) : runnable, delayMillis);
                }

                // true means started or queued, not seen: a queued prompt is lost if a later call
                // clears mainHandler before it runs.
                shown = true;
            }
        }

        return shown;
    }


    /**
     * Null content, so only the tagged subject goes into the mailto link.
     */
    public static void sendFeedbackEmail(Context context, String subject){
        sendEmailIntent(context, subject, (String) null);
    }

    /**
     * Builds a mailto URI to the support address, with the subject followed by a diagnostic tag,
     * and hands it to ACTION_SENDTO. A null context returns without doing anything.
     */
    public static void sendEmailIntent(Context context, String subject, String content){

        if(context == null){
            return ;
        }
        try{
            // The address is percent-encoded with Uri.encode before it goes into the mailto
            // scheme.
            StringBuilder builder = new StringBuilder("mailto:" + Uri.encode("support@feedback-desk.example"));
            // The diagnostic tag is built only when there is a subject. With a null subject no
            // subject parameter is added.
            if(subject != null){
                String workspaceTag = QcmMaker.currentBaseId();
                // A missing base id, or one longer than 16 characters, is replaced by the instance
                // id.
                if(workspaceTag == null || workspaceTag.length() > 16)
                    workspaceTag = QcmMaker.getInstanceId();

                // An empty id or the value unknown gives no @ part. Otherwise the tag starts with
                // @ and the id.
                if(StringUtils.isEmpty(workspaceTag) || workspaceTag.equals("unknown"))
                    workspaceTag = "";
                else workspaceTag = "@"+workspaceTag;

                // Example: id abc on SDK 33 gives @abc:33 at this point.
                workspaceTag += ":"+Build.VERSION.SDK_INT ;

                // Bit field: 1 in single-workspace mode, 2 when
                // PermissionUtils.isPermissionGranted passes, 4 when the data storage lacks
                // all-files access. Example: single mode with the permission granted and all-files
                // access present gives 1 | 2 = 3.
                int flag ;

                if(QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE)
                    flag = 1 ;
                else flag = 0 ;

                if(PermissionUtils.isPermissionGranted(context))
                    flag |= 0b10;

                if(QcmMaker.getDataStorage().lacksAllFilesAccess()) {
                    flag |= 0b100;
                }


                // Example continued: @abc:33:3.
                workspaceTag += ":"+flag;


                // add the user tag
                String userTag = AnalyticsTracker.getUserTag();

                // A non-empty user tag adds a last segment, as in @abc:33:3:u1. The subject and
                // the whole tag are then encoded together as one parameter.
                if(!StringUtils.isEmpty(userTag)){
                    workspaceTag += ":"+userTag ;
                }

                builder.append("?subject="+Uri.encode(subject + workspaceTag));
            }

            // The body is encoded separately and appended after the subject parameter.
            if(content != null)
                builder.append("&body="+Uri.encode(content));

            String url = builder.toString();

            // ACTION_SENDTO with a mailto URI can only be handled by apps that accept the mailto
            // scheme.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK, and startActivity throws without it.
            if(!(context instanceof Activity))
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        catch (Exception e){
            // Any failure, such as no app handling the mailto intent, ends here. Activities get
            // the email-app-not-found dialog and other contexts get a short toast.
            if(context instanceof Activity)
                QcmDialogs.showEmailAppNotFound((FragmentActivity)context);
            else ToastHelper.makeToastFromResource(context, R.string.msg_email_app_not_found, Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * type_last_feedback names the last recorded prompt, and that prompt's _state key gives the
     * code. With no recorded type the result is 0. Example: a last type of gplay_vote with
     * gplay_vote_state 4 returns 4.
     */
    private int getLastFeedbackCode(){
        String type = getLastFeedbackType();

        return StringUtils.isEmpty(type) ? 0 : recordedValue(type);
    }


    /**
     * Every timing and threshold in this class comes from this configuration's Communication
     * section. It is read again on each call and not kept in a field.
     */
    final RemoteConfiguration getRemoteConfiguration(){
        return QcmMaker.getInstance2().getRemoteConfiguration();
    }


    /**
     * Gate for the email_us prompt, checked in this order: no mailto event counted yet, remote
     * config allows email_us, the eligibility flag (default true), isEmailFeedbackDue, and at
     * least one of adept, creator or player.
     */
    private boolean isEmailUsAllowed(Context context){
        // Once the tracker has counted a mailto event, this gate stays closed.
        if(AnalyticsTracker.getInstance(context).getEventCount("mailto") > 0){
            return false;
        }

        RemoteConfiguration.Communication remoteConfig = getRemoteConfiguration().getCommunication();

        if(!remoteConfig.isFeedbackAllowed("email_us")){
            return false;
        }

        // check for the rating state

        boolean eligible = isEligibleFor("email_us", true);
        boolean due = isEmailFeedbackDue();
        // Here loyal means any one of three usage thresholds. isLoyalUser itself is not consulted.
        boolean loyal = isAdept() || isCreatorUser()  || isPlayerUser();

        return eligible && due && loyal;
    }


    /**
     * Opens the store page under the rate_us_on_gplay analytics tag. towardSignedUser is passed on
     * as showOffRating, so it decides whether any toast appears after the store opens.
     */
    private static void rateOnGplayStore(FragmentActivity activity, boolean towardSignedUser){
        String tag = "rate_us_on_gplay";

        openPlayStoreRating(activity, tag, towardSignedUser);
    }


    /**
     * Review flow after a positive answer on the gplay_vote prompt. true lets the store fallback
     * show its toast.
     */
    private void requestReviewAfterVote(FragmentActivity activity) {
        requestReview(activity, true);
    }


    /**
     * Handles the decline button of the SAF rebase request. It logs the refusal, turns off
     * SAF-only enforcement, shows an explanation dialog and sends a request to the current editor
     * page.
     */
    private void showSafDeniedDialog(FragmentActivity activity, FeedbackManager manager, MessageDialog messageDialog, int result) {
        QcmMaker.getAnalytics().logSafEvent("denied_saf_rebasing");
        QcmMaker.getDataStorage().setSafOnlyEnforced(false);

        // Two paragraphs joined by a blank line. The replaceAll turns each newline into <br/>, the
        // line break the dialog messages in this class use.
        String text = activity.getString(R.string.msg_saf_password_required_to_rebase_for_saf_mode) + "\n\n";

        text += activity.getString(R.string.msg_saf_password_required_to_rebase_for_saf_mode_instructions);

        // The dismiss listener turns the manager back on. buildMessageDialog turned it off when it
        // built the rebase request this decline belongs to.
        buildOnboardingDialog(activity)
                .setTitle3(activity.getString(R.string.text_open_password_protected_open_password))
                .setMessage(text.replaceAll("\n","<br/>"))
                .setLinkListener(new LinkClickListener(this , activity))
                .addDismissListener(di -> enableAfterDismiss(manager, di));

        // Request 8198 with TRUE is sent only when the activity pages fragments and the current
        // page implements EditorCallbacks. Otherwise the dialog alone is shown.
        if(activity instanceof PageController){
            PageController pager = (PageController)activity ;

            Fragment f = pager.getFragment(pager.getCurrentPage());

            if(f instanceof EditorCallbacks){
                EditorCallbacks callbacks = (EditorCallbacks)f ;
                callbacks.sendRequest(8198, Boolean.TRUE);
            }
        }
    }



    /**
     * Asks the Play in-app review API for a review and falls back to the store listing through
     * rateOnGplayStore when the flow fails or cannot be shown to have run. towardSignedUser only
     * affects that fallback.
     */
    private void requestReview(FragmentActivity activity, boolean towardSignedUser) {
        Runnable rateCall = () -> rateOnGplayStore(activity,towardSignedUser);

        RemoteConfiguration.Communication communication = getRemoteConfiguration().getCommunication();

        // Remote config can skip the in-app flow and send the user straight to the store page. A
        // null communication falls through to the in-app flow.
        if(communication != null && communication.shouldForceAppRatingFromGooglePlayApp()){
            rateCall.run();
            return;
        }

        ReviewManager reviewManager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if(task.isSuccessful()){
                // Starts false and is handed to ConsentCallback. The completion listener below
                // reads it.
                ParcelableHolder estimation = new ParcelableHolder(Boolean.FALSE);

                // Ties ConsentCallback to the activity's lifecycle for the length of this flow. It
                // is registered right after the launch and unregistered in the completion
                // listener.
                LifecycleRegistry lifecycleRegistry = new LifecycleRegistry();

                ConsentCallback consentCallback = new ConsentCallback(this, estimation, lifecycleRegistry, activity);

                // Holds the launch timestamp. It is filled just after launchReviewFlow is called
                // and read in the completion listener.
                ParcelableHolder user_answer = new ParcelableHolder();

                ReviewInfo reviewInfo = task.getResult();
                reviewManager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(flowTask -> {
                    Log.d(feedbackTag, "launchReviewFlow: completed");
                    // launchReviewFlow completes the same way whether or not a review was given. A
                    // review is therefore assumed only when the flow lasted over 500 ms and the
                    // estimation flag, which starts false and is handed to ConsentCallback,
                    // became true. Anything else opens the store page.
                    long start = (Long) user_answer.getValue();
                    boolean result = (Boolean) estimation.getValue();

                    long diff = System.currentTimeMillis() - start;

                    // Unregistered before the decision below, so the callback cannot change the
                    // estimation after it is read.
                    lifecycleRegistry.unregister(activity);

                    // Example: a flow that completes after 120 ms reads as not shown and opens the
                    // store, while one that lasts 3 s with the flag set is logged as reviewed.
                    if(diff > 500 && result){
                        // reviewed
                        QcmMaker.getAnalytics().logSystemEventName("rate_us_review_ui");
                    }
                    else {
                        rateCall.run();
                    }
                });

                // Set in the same main-thread pass as the launch call, before the completion
                // listener can run. The listener unboxes it as a Long, so it must be set before
                // then.
                user_answer.setValue(System.currentTimeMillis());

                // Registered only after the start time is stored.
                lifecycleRegistry.register(activity, consentCallback);
            }
            else {
                // On failure the error code is logged, an analytics event is sent, and the store
                // page opens instead.
                ReviewException review = (ReviewException) task.getException();
                int code = review.getErrorCode();
                QcmMaker.getAnalytics().logSystemEventName("error_show_review_ui");
                Log.e(feedbackTag, "requestReviewFlow: error-code:"+code );
                rateCall.run();
            }
        });
        
    }


    /**
     * Opens the support email with the versioned subject and thanks the user straight away,
     * whether or not a mail is then sent.
     */
    public static void showFeedbackWithAck(Activity activity) {
        sendEmailIntent(activity, activity.getString(R.string.target_mac_email_subject, "3.7.4"), null);
        ToastHelper.makeToastFromResource(activity, R.string.msg_thank_you_for_your_support, Toast.LENGTH_LONG).show();
    }

    /**
     * Tells whether one of the given feedbacks is due.
     * @param activity the context
     * @param feedbacks the feedbacks to check, null or empty for the default ones
     */
    public static boolean shouldShowFeedbackFor(Context activity, String... feedbacks) {

        FeedbackManager manager = getInstance();

        if(!manager.isEnabled()){
            return false ;
        }

        // Null or empty input checks this default set, which leaves out email_us and both
        // translation codes.
        if(feedbacks == null || feedbacks.length == 0){
            feedbacks = new String[]{
                    "usefulness",
                    "gplay_rate_5_stars",
                    "gplay_vote",
                    "pro_discover",
                    "fbk_like",
                    "fbk_gp_join",
                    "update_info",
                    "update_rating"} ;
        }

        // Uses isFeedbackDue directly, so unlike showFeedback it does not check for a running
        // onboarding. The checks follow showFeedback's order, with pro_discover checked between
        // gplay_vote and fbk_like.
        if(manager.isFeedbackDue() && feedbacks.length > 0){

            List<String> list = Arrays.asList(feedbacks);

            if(list.contains("update_info") && manager.isUpdateInfoDue())
                return true ;

            if(list.contains("update_rating") && manager.canUpdateRating())
                return true ;

            if(list.contains("update_translation_info") && manager.canTranslationInfoUpdate())
                return true ;

            if(list.contains("update_translation_rating") && manager.canUpdateTranslationRating())
                return true ;

            if(list.contains("usefulness") && manager.canUsefulness())
                return true ;

            if(list.contains("gplay_rate_5_stars") && manager.canRateFiveStars())
                return true ;

            if(list.contains("gplay_vote") && manager.canVoteGplay())
                return true ;

            if(list.contains("pro_discover") && manager.canDiscoverPro())
                return true ;


            if(list.contains("fbk_like") && manager.canLikeFacebook())
                return true ;


            if(list.contains("fbk_gp_join") && manager.canJoinGpFeedback())
                return true ;


            if(list.contains("email_us") && manager.isEmailUsAllowed(activity))
                return true ;
        }
        return false;
    }


    /**
     * Lazy creation under the class lock. The application passed in is QcmMaker.getInstance2(), so
     * that must be available before the first call.
     */
    public static FeedbackManager getInstance() {
        synchronized (FeedbackManager.class){
            if(instance == null){
                instance = new FeedbackManager(QcmMaker.getInstance2());
            }
        }
        return instance ;
    }

    /**
     * Opens the page URL with ACTION_VIEW and then shows a long toast asking whether the page was
     * liked. The toast is shown right after startActivity, not on return.
     */
    public static void openFacebookPage(Activity context){

        String pageUrl = "https://social.example/app-page/" ;

        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(pageUrl));
        context.startActivity(browserIntent);

        ToastHelper.makeToastFromResource(context, R.string.msg_did_you_like_this_page, Toast.LENGTH_LONG).show();
    }

    /**
     * Sad dialog with a single retry button handled by ConfirmClickListener. As soon as it shows
     * it sets the force flag, so the next isFeedbackDue returns true without waiting for the
     * interval.
     */
    private MessageDialog buildNotNowDialog(FragmentActivity activity, String feedback){
        FeedbackManager manager = FeedbackManager.getInstance();
        MessageDialog dialog = DialogHelper.buildDialog(activity, R.layout.layout_sad_message_dialog, activity.getString(R.string.label_sorry), activity.getString(R.string.msg_not_now_again).replace("\n","<br/>"), new String[]{activity.getString(R.string.title_retry)}, new ConfirmClickListener(this, manager,feedback, activity))
                .setForceStackButtons(true)
                .clearAction();

        dialog.addShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                manager.enableForceFeedback();
            }
        });

        dialog.setDismissible(false);

        return dialog ;
    }


    /**
     * Store page under the nav_gplay_and_rate_us tag. Returns false when nothing could open the
     * market link.
     */
    public static boolean rateOnPlayStoreFromNav(Activity activity, boolean showOffRating){
        String tag = "nav_gplay_and_rate_us";
        return openPlayStoreRating(activity, tag, showOffRating);
    }




    public static boolean rateOnPlayStore(Activity activity){
        return rateOnPlayStoreFromNav(activity, true);
    }

    public static boolean startGooglePlay(Activity activity){
        return startGooglePlay(activity, true);
    }

    /**
     * No tag, so a successful thank-you path logs no analytics event.
     */
    public static boolean startGooglePlay(Activity activity, boolean showOffRating){
        return openPlayStoreRating(activity, null, showOffRating);
    }


    public static boolean openPlayStoreRating(Activity context, String tag, boolean showOffRating) {
        String pageUrl = "market://details?id="+context.getPackageName() ;

        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(pageUrl));
            context.startActivity(browserIntent);

            FeedbackManager manager = getInstance();

            QcmMaker qcmMaker = QcmMaker.getInstance2();

            // The thank-you path needs every condition at once: a supported locale, showOffRating,
            // no positive or neutral rating answer, gplay_vote not already 5, loyal, usefulness
            // answered positively, creator, and monetization enabled.
            if (
                    qcmMaker.isSystemLocaleSupported()
                            && showOffRating
                            && !manager.isRateDismissed()
                            && manager.recordedValue("gplay_vote") != 5
                            && manager.isLoyalUser()
                            && manager.isUsefulnessPositive()
                            && manager.isCreatorUser()
                            && QcmMaker.getInstance2().isMonetizationEnabled()
            ) {

                if (tag != null) {
                    QcmMaker.getAnalytics().logSystemEventName(tag);
                }

                Toast.makeText(context, R.string.msg_thank_you_for_your_rating, Toast.LENGTH_LONG).show();

                // 5 is not a button code, so isRateDismissed stays false after this. It does block
                // this branch and isGplayVoteDue until another answer overwrites gplay_vote_state.
                manager.recordFeedbackAnswer("gplay_vote", 5);
            } else if (showOffRating) {
                Toast.makeText(context, R.string.msg_thanks_for_your_interest_but_stay_tuned, Toast.LENGTH_LONG).show();
            }

            return true ;
        }
        catch (Exception e){
            e.printStackTrace();
            return false ;
        }
    }



    /**
     * Picks the dialog for update_info from storage state: a denied permission comes first, then
     * SAF-only workspaces, and otherwise the SAF rebase request.
     */
    private  MessageDialog chooseFeedbackDialog(FragmentActivity activity, String feedback) {
        MessageDialog messageDialog ;

        if(PermissionUtils.isPermissionDenied(activity))
            messageDialog = buildNotNowDialog(activity, feedback) ;

        else if(QcmMaker.getDataStorage().isSafOnly()) {
            messageDialog = buildOnboardingDialog(activity) ;
        }
        else {
            messageDialog = buildMessageDialog(activity, feedback) ;
        }

        return messageDialog;
    }


    /**
     * Happy dialog with two buttons. Each answer is recorded and logged under tag, and the
     * positive one also gets a short toast before the onboarding starts.
     */
    private MessageDialog buildRatingDialog(FragmentActivity activity, String tag){

        AnalyticsTracker tracker = AnalyticsTracker.getInstance(activity);

        return DialogHelper.buildDialog(activity, R.layout.layout_happy_message_dialog, activity.getString(R.string.label_thanks), activity.getString(R.string.takeoff_msg_be_happy_with_qcm_maker)+"<br/><br/>"+
                activity.getString(R.string.msg_plain_percula), new String[]{activity.getString(R.string.title_got_it), activity.getString(R.string.msg_next)}, new MessageDialog.ButtonListener() {
            @Override
            public void onClick(MessageDialog dialog, int result) {
                recordFeedbackAnswer(tag, result);
                tracker.logConnectedEventAlt(activity.getClass().getSimpleName().toLowerCase(), tag, result);
                if(result == DialogInterface.BUTTON_POSITIVE)
                ToastHelper.makeToast(activity, "\uD83D\uDE0E Cool...",Toast.LENGTH_SHORT).show();
                // In DUAL workspace mode the update_info onboarding receives the answer. Any other
                // mode starts welcome_v2 with 5.
                if(QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.DUAL){
                    OnBoardingManager.getInstance().start(activity,
                            "home", "update_info", true, result) ;
                }
                else {
                    OnBoardingManager.getInstance().start(activity,
                            "home", "welcome_v2", true, 5) ;
                }
            }
        });
    }


    /**
     * Holds feedback until one of the given events fires.
     * @param feedbacks the event types that enable feedback again
     */
    public boolean showFeedbackFor(String... feedbacks) {
        // With no timeout, feedback stays off until a matching event arrives. If none is ever
        // published, it stays off for the rest of the process.
        return showFeedbackWithTimeout(feedbacks, null);
    }

    /**
     * Forces the next feedback, keeping the licence lake.
     */
    public void enableForceFeedback(){
        setForceFeedback(false);
    }


    /**
     * Forces the next feedback to show.
     * @param ignoreLicenceLake whether the licence lake should be ignored
     */
    public void setForceFeedback(boolean ignoreLicenceLake){
        // isFeedbackDue returns true while this is set. recordFeedbackType, saveFeedbackState and
        // markFeedbackShown clear it.
        getFeedbackPrefs().putBooleanAsText("should_force_feedback", true);
        // Cleared again by recordFeedbackType.
        getFeedbackPrefs().putBooleanAsText("should_ignore_licence_lake", ignoreLicenceLake);
    }


    /**
     * Holds feedback until one of the given events fires.
     * @param feedbacks the event types that enable feedback again
     * @param maxInterval delay after which feedback is enabled again anyway, null for none
     * @return true when feedback was enabled and is now held, false otherwise
     */
    public boolean showFeedbackWithTimeout(String[] feedbacks, final Long maxInterval) {
        return showFeedbackWhen(feedbacks, maxInterval, null);
    }



    /**
     * Holds feedback until one of the given events fires.
     * @param feedbacks the event types that enable feedback again
     * @param maxInterval delay after which feedback is enabled again anyway, null for none
     * @param fieldTimeout minimum time that must elapse before an event enables feedback again, null for none
     * @return true when feedback was enabled and is now held, false otherwise
     */
    public boolean showFeedbackWhen(String[] feedbacks, final Long maxInterval, final Long fieldTimeout) {

        // When feedback is already held, nothing is subscribed and false is returned, so the first
        // hold decides the release conditions.
        if(isEnabled()){
            setEnabled(false);

            final long start = System.currentTimeMillis();
            // One-slot array, so the listener, which is created first, can reach the timeout
            // runnable assigned after it.
            final Runnable[] timeout = new Runnable[1];

            EventBus.EventListener runnable = new EventBus.EventListener() {
                @Override
                public boolean onEvent(String type, Arguments p_) {
                    // Without fieldTimeout the elapsed time is 0, so the next line's short-circuit
                    // never unboxes a null fieldTimeout. Example: a fieldTimeout of 60000 ignores
                    // an event 30 s after the hold and accepts one at 90 s.
                    long ellapsedTime = fieldTimeout != null ? System.currentTimeMillis() - start : 0 ;

                    if(ellapsedTime == 0 || ellapsedTime >= fieldTimeout){
                        setEnabled(true) ;
                        cancelTimeout(timeout[0]);

                        // Removing itself stops later events of these types from touching the flag
                        // again.
                        EventBus.getInstance().removeListener(this);
                    }

                    return false ;
                }
            } ;

            EventBus.getInstance().subscribe(runnable, feedbacks);
            if(maxInterval != null && maxInterval > 0){
                // The timeout unsubscribes the listener and enables feedback. The event path
                // cancels it when it enables feedback first.
                handler.postDelayed(pendingRunnable = timeout[0] = () -> removeListenerAndEnable(runnable), maxInterval);
            }

            return true ;
        }

        return false;
    }


    /**
     * Fires from the timer posted by scheduleFeedbackWithOverride.
     */
    private void resetPendingAndEnable(){
        pendingRunnable = null;
        setEnabled(true);
    }

    /**
     * Cancels a showFeedbackWhen timeout. pendingRunnable is cleared only if it still points to
     * this timeout, so a timer posted since then by scheduleFeedbackWithOverride stays tracked.
     */
    private void cancelTimeout(Runnable timeout){
        if(timeout == null)
            return;
        handler.removeCallbacks(timeout);
        if(pendingRunnable == timeout)
            pendingRunnable = null;
    }

    /**
     * Fires when a showFeedbackWhen hold reaches maxInterval without a qualifying event.
     */
    private void removeListenerAndEnable(EventBus.EventListener listener){
        pendingRunnable = null;
        EventBus.getInstance().removeListener(listener);
        setEnabled(true);
    }

    /**
     * Holds feedback, enabling it again after the given interval.
     * @param interval the delay before feedback is enabled again, null for none
     */
    public boolean scheduleFeedback(Long interval) {
        return scheduleFeedbackWithOverride(interval, false);
    }

    /**
     * Holds feedback, enabling it again after the given interval.
     * @param interval the delay before feedback is enabled again, null for none
     * @param replaceIfExists whether a pending re-enabling is replaced
     */
    public boolean scheduleFeedbackWithOverride(Long interval, boolean replaceIfExists) {
        // Replacing cancels the tracked timer and goes on even if feedback is currently off.
        // Without replacing, an existing hold makes this return false and change nothing. Example:
        // after scheduleFeedback(5000), scheduleFeedbackWithOverride(20000, true) turns the 5 s
        // hold into a 20 s one.
        if(replaceIfExists && pendingRunnable != null){
            handler.removeCallbacks(pendingRunnable);
            pendingRunnable = null ;
        }
        else if(!isEnabled()){
            return false ;
        }

        setEnabled(false);

        // A null or non-positive interval leaves feedback off until something else calls
        // setEnabled(true).
        if(interval != null && interval > 0){
            handler.postDelayed(pendingRunnable = () -> resetPendingAndEnable(), interval);
        }

        return true ;
    }


    /**
     * Handles the button chosen on a showGplayVoteFor dialog. A positive answer while offline only
     * shows the network dialog, with DeferredCall holding what is needed to retry, and records
     * nothing. Otherwise tag and gplay_rate_5_stars are saved with the answer, and a positive
     * answer also saves gplay_vote and starts the in-app review.
     */
    private void handleFeedbackChoice(FragmentActivity activity, String title, String feedback, boolean towardSignedUser, Callback2<Integer> callback, AnalyticsTracker tracker, String tag, Integer which) {

        if(which == DialogInterface.BUTTON_POSITIVE){
            if(!Connectivity.isConnected(activity)){
                // no connection: offer to retry
                MessageDialog wifiNeed = QcmDialogs.showNetworkRequired(activity, new DeferredCall(this, activity, title, feedback, towardSignedUser, callback));

                wifiNeed.setDismissible(false);
                wifiNeed.setCanceledOnTouchOutside2(false);


                return ;
            }

            saveFeedbackState("gplay_vote", which, towardSignedUser);
            saveFeedbackState("gplay_rate_5_stars", which, towardSignedUser);

            // false here means a failed or unconfirmed review falls back to the store without any
            // toast.
            requestReview(activity, false);

            tracker.logFeedbackAction(feedbackTag, tag+"_"+activity.getClass().getSimpleName().toLowerCase());

            // The callback runs before the answer states below are saved.
            if(callback != null)
                callback.onComplete(which);
        }
        else
        {
            ToastHelper.makeToastFromResource(activity, R.string.msg_please_consider_having_a_look_here,Toast.LENGTH_LONG).show();

            if(callback != null)
                callback.onComplete(which);
        }
        // The gplay_vote_<suffix> state and the gplay_rate_5_stars count saved here are what
        // isGplayRateRecallDue reads for the feed suffix.
        saveFeedbackState(tag, which, towardSignedUser);
        saveFeedbackState("gplay_rate_5_stars", which, towardSignedUser);

        tracker.logConnectedEventAlt(activity.getClass().getSimpleName().toLowerCase(), tag, which);

    }


    /**
     * Shared dismiss handler that turns the manager back on after a dialog that was shown while it
     * was held.
     */
    private static void enableAfterDismiss(FeedbackManager manager, DialogInterface di) {
        manager.setEnabled(true);
    }

    /**
     * Single-button dialog that starts the option-menu overview onboarding on home. When that
     * onboarding finishes, its outcome becomes an update_info answer and is logged three ways.
     * Outside-touch cancel is off and disableCancelable is applied.
     */
    private MessageDialog buildOnboardingDialog(FragmentActivity activity) {
        return DialogHelper.buildDialog(activity, R.layout.layout_happy_message_dialog, activity.getString(R.string.title_thank_you), activity.getString(R.string.msg_do_you_have_any_suggestion), new String[]{activity.getString(R.string.title_help_us_improve_qcm_maker)}, new MessageDialog.ButtonListener() {
            @Override
            public void onClick(MessageDialog dialog, int result) {

                OnBoardingManager onboardingManager = OnBoardingManager.getInstance();

                onboardingManager.start(activity, "home", HomeBottomSheetOptionMenuOverviewOnboarding.NAME, true, new OnboardingStep.OnboardingListener() {
                    @Override
                    public void onOnboardingFinished(OnboardingStep step, int what, PayLoad payload) {

                        int answer ;

                        // Mapping of the onboarding result: what 2 gives -1, 3 gives 5, and any
                        // other value gives 4.
                        if(what == 2)
                            answer = -1;
                        else answer = what == 3 ? 5 : 4 ;

                        // a positive answer may carry a more precise choice
                        int key = answer ;
                        int intentValue = 0 ;
                        // Only a -1 answer with payload variable 0 set is refined: 4 gives -3, 5
                        // gives -2, 6 keeps -1, 7 gives 5, and other values keep -1. Example: what
                        // 2 with variable 5 records update_info as -2.
                        if(payload.isVariableDefined(0) && answer == -1) {
                            intentValue = payload.getIntVariable(0);
                            if(intentValue == 4){
                                key = -3;
                            }
                            else if(intentValue == 5){
                                key = -2;
                            }
                            else if(intentValue == 6){
                                key = -1;
                            }
                            else if(intentValue == 7){
                                key = 5;
                            }
                        }

                        AnalyticsTracker tracker = QcmMaker.getAnalytics();
                        recordFeedbackAnswer("update_info", key);

                        tracker.logConnectedEventAlt(activity.getClass().getSimpleName().toLowerCase(), "update_info", key);

                        // Only the onboarding-state log sees 7 itself. Example: variable 7 records
                        // 5 but logs key 7 with intent 7.
                        if(intentValue == 7){
                            key = intentValue;
                        }

                        tracker.logObdgState("home", "update_info", key, intentValue);

                        // The event name carries the final key, as in intro_feeling_-2.
                        tracker.logSafEventDetail("intro_feeling_"+key, "onboarding");
                    }

                    @Override
                    public void onOnboardingStarted(OnboardingStep step) {

                    }

                    @Override
                    public void onPrepare(OnboardingStep step) {

                    }

                    @Override
                    public void onPrepared(OnboardingStep step) {

                    }
                });
            }
        }).setCanceledOnTouchOutside2(false)
                .disableCancelable();
    }



    /**
     * Due only while pro_discover_state is still 0 and QcmMaker.isStdSignedWithPro() is false.
     */
    private boolean isProDiscoverEligible() {
        int validation = getFeedbackPrefs().getInt("pro_discover_state", 0);


        boolean isMonetization = QcmMaker.isStdSignedWithPro() ;


        return validation == 0 && !isMonetization;
    }



    /**
     * email_us comes only after a positive or neutral rating answer, and stops once email_us
     * itself gets a positive or neutral answer. A cancel (4) or a negative answer keeps it due.
     */
    private boolean isEmailFeedbackDue() {
        if(!isRateDismissed())
            return false;

        int state = getFeedbackPrefs().getInt("email_us_state", 0);

        return state != -1 && state != -3;
    }



    /**
     * Needs its eligibility flag (default true) and no positive or neutral rating answer yet. Read
     * only by the constructor.
     */
    private boolean isFlashRateEnabled(){
        return isEligibleFor(flashRateKey,true) && !isRateDismissed();
    }

    /**
     * Same rule as isEmailFeedbackDue, applied to the fbk_like state.
     */
    private boolean isFbkLikeDue() {
        if(!isRateDismissed())
            return false;

        int state = getFeedbackPrefs().getInt("fbk_like_state", 0);

        return state != -1 && state != -3;
    }
    /**
     * Same rule as isEmailFeedbackDue, applied to the fbk_gp_join state.
     */
    private boolean isFbkGpJoinDue() {

        if(!isRateDismissed())
            return false;

        int state = getFeedbackPrefs().getInt("fbk_gp_join_state", 0);

        return state != -1 && state != -3;
    }

    /**
     * Store-vote gate. It needs a market app, the prefs store and a vote state other than 5, then
     * connectivity, one of the routes below, fewer than 2 counted suggestions, and no stored vote
     * of 4, -1 or -3.
     */
    private boolean isGplayVoteDue() {

        if(!UriHelper.isMarketAvailable(application))
            return false;

        PrefsHelper feedbackPrefs = getFeedbackPrefs();

        if(feedbackPrefs == null)
            return false;

        int usefulnessState = feedbackPrefs.getInt("usefulness_state", 0);
        int voteState = feedbackPrefs.getInt("gplay_vote_state", 0);

        if(voteState == 5)
            return false;


        // && binds tighter than ||, so the free route reads: (usefulness positive, or heavy or
        // loyal use with no vote yet) and (no active subscription or purchase, or licence level 1
        // with an active purchase). Example: no licence, usefulness -1, vote 0, one past
        // suggestion and a connection give due. After a second suggestion it is not due.
        return
                isConnectedForFeedback()
                        && (QcmMaker.getInstance2().isMonetizationEnabled()
                            || Monetizer.getLicenceLevel() >= 2
                            || (usefulnessState == -1 || (isHeavyDiscoveryUsage() || isLoyalUser()) && voteState == 0)
                                && (!Monetizer.isSubscriptionActive() && !Monetizer.isPurchaseActive() || Monetizer.getLicenceLevel() == 1 && Monetizer.isPurchaseActive()))
                        && getSuggestionCount("gplay_vote") < 2
                        && voteState != 4
                        && voteState != -1
                        && voteState != -3;
    }

    /**
     * Recall gate for the five-star prompt, timed from the gplay_vote_feed answer that
     * showFeedback's gplay_rate_5_stars branch records.
     */
    private boolean isGplayRateRecallDue() {
        if(isRateDismissed())
            return false;

        int value = recordedValue("gplay_vote_feed") ;
        // A never-answered prompt gives date 0, so the elapsed time equals the current epoch time
        // and passes the adept delay.
        long postDate = getFeedbackDate("gplay_vote_feed");
        long timeDiffer = System.currentTimeMillis() - postDate;

        RemoteConfiguration.Communication communication = getRemoteConfiguration().getCommunication();

        long recallAdept = communication.getTimeKeepingAppToBeAdept();

        Long delay = null ;

        // Example: with an adept delay of 7 days, an answer 3 days ago is not due and one 8 days
        // ago is, as long as the suggestion count is at most the remote maximum and the answer was
        // neither positive nor neutral.
        boolean due =
                isConnectedForFeedback()
                    &&
                        timeDiffer >= recallAdept
                        && getSuggestionCount("gplay_rate_5_stars") <= communication.getMaxAllowedRateAppRecallAttempt()
                        && value != -1
                        && value != -3 ;

        if(due){

            // When remote config sets a minimum licence age, an existing licence must be older
            // than that many days. With no licence or no setting the earlier result stands.
            // Example: a delay of 30 with a 45-day licence stays due, with a 20-day licence it
            // does not.
            delay = communication.getActiveLicenceLifeTimeDaysToAllowAppRatingRecall();

            if(delay != null){
                Entitlement licence = QcmMaker.getInstance2().getMonetizationLicence();
                if(licence != null){
                    due = licence.getDuration(TimeUnit.DAYS) > delay;
                }
            }
        }


        return due;
    }



    /**
     * Global throttle shared by all prompts. A set force flag wins outright. Then a running trial
     * without an active licence blocks, an app under 12 hours old blocks, and finally the time
     * since the last feedback must reach the remote interval.
     */
    private boolean isFeedbackDue() {

        PrefsHelper feedbackPrefs = getFeedbackPrefs();
        if(feedbackPrefs.getBoolean("should_force_feedback",false))
            return true;


        TrialManager trialHelper = QcmMaker.getInstance2().getMonetizationHelper();
        LicenceManager licenceManager = QcmMaker.getInstance2().getMonetizer();

        if(licenceManager != null) {

            // Blocks only when both managers exist and the licence is inactive. An active licence
            // lets a user in a trial through.
            if(trialHelper != null && !licenceManager.isLicenceActive()){
                if (trialHelper.isTrialRunning()){
                    return false;
                }
            }
        }


        long current = System.currentTimeMillis();

        if(QuasatroApp.getAppAge(TimeUnit.HOURS) < 12){
            return  false ;
        }

        // With no feedback recorded, the app files time serves as the last feedback time, so the
        // first prompt waits one interval from then.
        long lastFeedbackTime = getFeedbackPrefs().getLong("time_last_feedback", QuasatroApp.getAppFilesTime());

        // A non-positive time blocks every unforced prompt.
        if(lastFeedbackTime <= 0)
            return false;


        int last_code = getLastFeedbackCode();

        RemoteConfiguration.Communication remote = getRemoteConfiguration().getCommunication();

        // a "not now" or cancelled answer uses its own interval
        boolean notNow = last_code == 4 || last_code == DialogInterface.BUTTON_NEGATIVE;

        // Example: a prompt last shown at T with a 3-day interval is due from T plus 3 days. After
        // a cancel (4) or a negative answer (-2) the not-now interval applies instead.
        long interval = notNow ? remote.getTimeIntervalAfterNotNowFeedback() : remote.getTimeIntervalFeedback() ;

        return lastFeedbackTime + interval <= current ;
    }

    /**
     * A null application counts as connected.
     */
    private boolean isConnectedForFeedback() {
        return application == null || Connectivity.isConnected(application);
    }

    /**
     * 0 when the prompt was never answered.
     */
    public long getFeedbackDate(String feedback){
        return getFeedbackPrefs().getLong(feedback+"_date", 0);
    }


    /**
     * A null activity skips the onboarding check. Otherwise any onboarding running on it blocks
     * prompts.
     */
    private boolean isPromptAllowedOn(Activity activity){
        return (activity == null || !OnBoardingManager.getInstance().isOnboardingRunning(activity)) && isFeedbackDue();
    }

    private boolean hasActiveLicence() {
        return  QcmMaker.getInstance2().isMonetizationEnabled();
    }




    /**
     * Due once the remote delay has passed since QcmMaker.getDataModifiedTime and usefulness has
     * no positive or neutral answer. Example: a 2-day delay, data modified 3 days ago and a stored
     * 4 give due.
     */
    private boolean isUsefulnessDue() {

        int state = getFeedbackPrefs().getInt("usefulness_state", 0);
        long due = getRemoteConfiguration().getCommunication().getTimeForShowingTheUsefulnessFeedback();

        return QcmMaker.getDataModifiedTime()  + due <= System.currentTimeMillis()
                &&
                state != -1 && state != -3;
    }


    /**
     * Called when a prompt is built. It stamps the show time and type for isFeedbackDue and
     * getLastFeedbackCode, and clears both force flags. A later answer's saveFeedbackState moves
     * time_last_feedback to the answer time.
     */
    public void recordFeedbackType(String feedback){
        getFeedbackPrefs().putBooleanAsText("should_ignore_licence_lake", false);
        getFeedbackPrefs().putLong("time_last_feedback", System.currentTimeMillis());
        getFeedbackPrefs().putString("type_last_feedback", feedback);
        getFeedbackPrefs().putBooleanAsText("should_force_feedback", false);
    }

    /**
     * Stamp read by hasSynchronized and getLastSynchronizationTime. getFeedbackEntries leaves it
     * out.
     */
    public void markSynchronized(){
        getFeedbackPrefs().putLong("last_synchronization_time", System.currentTimeMillis());
    }

    /**
     * Every answer recorded this way counts as a suggestion.
     */
    public void recordFeedbackAnswer(String feedback, int state) {
        saveFeedbackState(feedback, state, true);
    }

    /**
     * Each answer writes <feedback>_state and <feedback>_date, restarts the global interval,
     * clears the force flag and, when asked, bumps <feedback>_suggestion_count. Example:
     * saveFeedbackState("gplay_vote", -1, true) stores -1, the current time, and a count going
     * from 0 to 1.
     */
    public void saveFeedbackState(String feedback, int state, boolean countSuggestion){

        long current = System.currentTimeMillis() ;

        PrefsHelper preferences = getFeedbackPrefs() ;
        preferences.putInt(feedback+"_state", state);
        preferences.putLong(feedback+"_date", current);
        preferences.putLong("time_last_feedback", current);
        preferences.putBooleanAsText("should_force_feedback", false);

        if(countSuggestion){
            String countKey = feedback + "_suggestion_count";
            preferences.putInt(countKey, preferences.getInt(countKey, 0) + 1);
        }
    }

    /**
     * True only for a stored -1, which is DialogInterface.BUTTON_POSITIVE.
     */
    public boolean isFbkGpJoinDismissed() {
        return getFeedbackPrefs().getInt("fbk_gp_join_state", 0) == -1;
    }

    public boolean isFbkLikeDismissed() {
        return getFeedbackPrefs().getInt("fbk_like_state", 0) == -1;
    }

    /**
     * True for any positive stored state, such as 5 from openPlayStoreRating or 4 from a cancel.
     * The dialog button codes themselves are negative.
     */
    public boolean isPlayStoreVoter() {
        return recordedValue("gplay_vote") > 0;
    }

    /**
     * Same positive-state rule, applied to fbk_gp_join_state.
     */
    public boolean isGroupMember() {
        return getFeedbackPrefs().getInt("fbk_gp_join_state", 0) > 0;
    }

    /**
     * Same positive-state rule, applied to fbk_like_state.
     */
    public boolean isFacebookLiker() {
        return getFeedbackPrefs().getInt("fbk_like_state", 0) > 0;
    }

    /**
     * Needs the remote allowance, an eligibility flag that defaults to false and must first be set
     * with setEligible, and no stored answer at all.
     */
    public boolean isUpdateInfoDue() {
        if(!getRemoteConfiguration().getCommunication().isFeedbackAllowed("update_info"))
            return false ;

        boolean allowedToShowAt = isEligibleFor("update_info", false);
        int validation = getFeedbackPrefs().getInt("update_info_state", 0);
        return allowedToShowAt && validation == 0 ;
    }


    /**
     * False when usefulness was never answered (0) or answered negatively (-2).
     */
    public boolean hasUsefulnessState(){
        int state = recordedValue("usefulness");
        return state != 0 && state != -2;
    }


    /**
     * Stored state of any code, or 0 when none was recorded.
     */
    public int recordedValue(String code) {
        return getFeedbackPrefs().getInt(code+"_state", 0) ;
    }

    /**
     * Without a stored choice, the current in-memory enabled flag is the default.
     */
    public boolean isRateInvitationAllowed(){
        return getFeedbackPrefs().getBoolean("is_allow_rate_app_invitation", isEnabled());
    }

    /**
     * Three-choice prompt. Every answer is recorded with a counted suggestion, and only the
     * positive one opens the join link and logs a feeback_<ActivityName> system event. A cancel
     * records 4.
     */
    public void openGplayJoinPrompt(FragmentActivity activity){

        final AnalyticsTracker tracker = AnalyticsTracker.getInstance(activity);
        final String tag = "fbk_gp_join" ;

        tracker.logCommunication(activity.getClass().getSimpleName().toLowerCase(), tag);

        MessageDialog messageDialog = ChoiceDialog.buildMessageChoices(activity, R.layout.layout_love_page_message_dialog, activity.getString(R.string.ifbk_title_gplay_join_prompt), activity.getString(R.string.ifbk_gplay_join_prompt), new String[]{activity.getString(R.string.ttle_join), activity.getString(R.string.msg_next), activity.getString(R.string.title_notify_later)}, new Callback2<Integer>() {
            @Override
            public void onComplete(Integer result) {
                // Recorded before acting, so the state is stored even if opening the link fails.
                recordFeedbackAnswer(tag, result);

                if(result == DialogInterface.BUTTON_POSITIVE){
                    GplayJoinHelper.openGplayJoin(activity);
                    tracker.logSystemEvent("feeback_"+activity.getClass().getSimpleName());
                }

                tracker.logConnectedEventAlt(activity.getClass().getSimpleName().toLowerCase(), tag, result);
            }


        });


        messageDialog.addCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                recordFeedbackAnswer(tag, 4);
                tracker.logConnectedEventAlt(activity.getClass().getSimpleName().toLowerCase(), tag, 4);
            }
        });



        // Touching outside does not cancel it, so a 4 comes only from an explicit cancel.
        messageDialog.setCanceledOnTouchOutside2(false);

        // Stamped right after the dialog is built, which restarts the global interval from now.
        recordFeedbackType(tag);
    }

    /**
     * Same flow as openGplayJoinPrompt with the fbk_like code. The positive choice calls
     * openFacebookPage instead.
     */
    public void openFacebookLikePrompt(FragmentActivity activity) {

        final AnalyticsTracker tracker = AnalyticsTracker.getInstance(activity);
        final String tag = "fbk_like" ;

        tracker.logCommunication(activity.getClass().getSimpleName().toLowerCase(), tag);

        MessageDialog messageDialog = ChoiceDialog.buildMessageChoices(activity, R.layout.layout_fbk_msg_dialog, activity.getString(R.string.ifbk_title_fbk_prompt), activity.getString(R.string.ifbk_fbk_prompt), new String[]{activity.getString(R.string.ifbk_title_like), activity.getString(R.string.msg_next), activity.getString(R.string.title_notify_later)}, new Callback2<Integer>() {
            @Override
            public void onComplete(Integer result) {
                recordFeedbackAnswer(tag, result);

                if(result == DialogInterface.BUTTON_POSITIVE){
                    openFacebookPage(activity);
                }

                tracker.logConnectedEventAlt(activity.getClass().getSimpleName().toLowerCase(), tag, result);
            }


        });


        messageDialog.addCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                recordFeedbackAnswer(tag, 4);
                tracker.logConnectedEventAlt(activity.getClass().getSimpleName().toLowerCase(), tag, 4);
            }
        });



        messageDialog.setCanceledOnTouchOutside2(false);

        recordFeedbackType(tag);
    }


    /**
     * All state kept by this class lives in the store named feedback.
     */
    public PreferenceStore getFeedbackPrefs() {
        return QuasatroApp.getStorage("feedback");
    }


    /**
     * Afterwards isFeedbackDue falls back to the app files time and getLastFeedbackCode returns 0.
     * Per-prompt states and counts are kept.
     */
    public void clearFeedbackHistory(){
        getFeedbackPrefs().remove("time_last_feedback");
        getFeedbackPrefs().remove("type_last_feedback");
    }

    /**
     * Support-email prompt. Every answer is recorded, and the positive one opens the email, thanks
     * the user and logs a mailto action. A cancel records 4.
     */
    public void sendSupportEmail(FragmentActivity activity) {
        final AnalyticsTracker tracker = AnalyticsTracker.getInstance(activity);
        tracker.logCommunication(activity.getClass().getSimpleName().toLowerCase(), "email_us");

        MessageDialog messageDialog = ChoiceDialog.buildPlainMessageChoices(activity,
                activity.getString(R.string.ifbk_title_email_prompt), activity.getString(R.string.ifbk_email_prompt),
                new String[]{activity.getString(R.string.title_contact_us), activity.getString(R.string.ifbk_title_email_us), activity.getString(R.string.title_notify_later)}, new Callback2<Integer>() {
            @Override
            public void onComplete(Integer result) {
                recordFeedbackAnswer("email_us", result);

                if(result == DialogInterface.BUTTON_POSITIVE){
                    sendEmailIntent(activity, activity.getString(R.string.email_subject_support, "3.7.4"), null);
                    ToastHelper.makeToastFromResource(activity, R.string.msg_thank_you_for_your_support, Toast.LENGTH_LONG).show();
                    tracker.logFeedbackAction(feedbackTag, "mailto");
                }

                tracker.logConnectedEventAlt(activity.getClass().getSimpleName().toLowerCase(), "email_us", result);
            }


        });


        messageDialog.addCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                recordFeedbackAnswer("email_us", 4);
                tracker.logConnectedEventAlt(activity.getClass().getSimpleName().toLowerCase(), "email_us", 4);
            }
        });



        messageDialog.setCanceledOnTouchOutside2(false);

        recordFeedbackType("email_us");
    }

    /**
     * -1 is DialogInterface.BUTTON_POSITIVE.
     */
    public boolean isUsefulnessPositive(){
        return recordedValue("usefulness") == -1 ;
    }


    /**
     * Counts only answers saved with countSuggestion true.
     */
    public int getSuggestionCount(String feedback) {
        return getFeedbackPrefs().getInt(feedback+"_suggestion_count", 0);

    }

    /**
     * Measured from QcmMaker.getDataModifiedTime, like isAdept, isAdopter, isConverted and
     * isUsageDiscovery. Only isLoyalUser uses the app files time.
     */
    public boolean isVeteran(){
        long activeSince = getRemoteConfiguration().getCommunication().getTimeKeepingAppToBeVeteran();
        return QcmMaker.getDataModifiedTime()  + activeSince <= System.currentTimeMillis();
    }

    public boolean isUsageDiscovery() {
        long activeSince = getRemoteConfiguration().getCommunication().getTimeKeepingAppToForceFeedback();
        return QcmMaker.getDataModifiedTime()  + activeSince <= System.currentTimeMillis();
    }

    /**
     * Null analytics counts as not heavy.
     */
    public boolean isHeavyDiscoveryUsage() {
        AnalyticsTracker engine = QcmMaker.getAnalytics() ;
        long activeSince = getRemoteConfiguration().getCommunication().getTimeUsageDiscoveryMinutes();
        return engine != null && engine.getUsageTime(TimeUnit.MINUTES) >= activeSince;
    }

    public boolean isExperimentationUsage() {
        long activeSince = getRemoteConfiguration().getCommunication().getTimeUsageExperimentationMinutes();
        return QcmMaker.getAnalytics().getUsageTime(TimeUnit.MINUTES) >= activeSince;
    }


    /**
     * Store-vote prompt that, unlike most prompts here, can be dismissed and cancelled by an
     * outside touch, each cancel recording 4. A positive answer starts the review flow and turns
     * off usefulness eligibility. A neutral one shows a short toast.
     */
    public MessageDialog showGplayVotePromptDialog(FragmentActivity activity) {

        final AnalyticsTracker tracker = AnalyticsTracker.getInstance(activity);
        final String tag = "gplay_vote";

        tracker.logCommunication(activity.getClass().getSimpleName().toLowerCase(), tag);


        MessageDialog messageDialog = ChoiceDialog.buildMessageChoices
                (activity, R.layout.layout_email_us_msg_dialog,
                        activity.getString(R.string.ifbk_title_gplay_prompt),
                        activity.getString(R.string.ifbk_gplay_prompt_recall),
                        new String[]{activity.getString(R.string.ifbk_title_gplay_vote_action), activity.getString(R.string.msg_next), activity.getString(R.string.text_no_thanks)}, new Callback2<Integer>() {
                    @Override
                    public void onComplete(Integer result) {

                        recordFeedbackAnswer(tag, result);

                        if(result == DialogInterface.BUTTON_POSITIVE){
                            requestReviewAfterVote(activity);

                            // Turns off the usefulness prompt through its eligibility flag once
                            // the user chose to vote.
                            setEligible("usefulness", false);

                            tracker.logFeedbackAction(feedbackTag, tag+"_"+activity.getClass().getSimpleName().toLowerCase());
                        }
                        else if(result == DialogInterface.BUTTON_NEUTRAL) {
                            ToastHelper.makeToastFromResource(activity, R.string.msg_happy_to_see_you_happy, Toast.LENGTH_SHORT).show();
                        }
                        tracker.logConnectedEventAlt(activity.getClass().getSimpleName().toLowerCase(), tag, result);

                    }


                });

        messageDialog.addCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                recordFeedbackAnswer(tag, 4);
                tracker.logConnectedEventAlt(activity.getClass().getSimpleName().toLowerCase(), tag, 4);

            }
        });

        messageDialog.setDismissible(true);
        messageDialog.setCanceledOnTouchOutside2(true);
        messageDialog.setHighlighted(true);

        recordFeedbackType(tag);


        return messageDialog ;

    }



    /**
     * When connected, the middle button slot is null. Offline, it gets a next button. A positive
     * answer opens the store and also records gplay_vote as -1.
     */
    public MessageDialog showUpdateRatingPrompt(final FragmentActivity activity) {

        final AnalyticsTracker tracker = AnalyticsTracker.getInstance(activity);
        String[] default_buttons ;

        if(Connectivity.isConnected(activity)){
            default_buttons = new String[]{activity.getString(R.string.ifbk_title_gplay_vote_action_alt), null,activity.getString(R.string.text_no_thanks)} ;
        }
        else {
            default_buttons = new String[]{activity.getString(R.string.ifbk_title_gplay_vote_action_alt),
                    activity.getString(R.string.msg_next),activity.getString(R.string.text_no_thanks)} ;
        }



        final MessageDialog messageDialog = DialogHelper.buildDialog(activity, R.layout.layout_happy_message_dialog,
                activity.getString(R.string.ifbk_title_update_rating_prompt), activity.getString(R.string.ifbk_update_rating_prompt), default_buttons,
                new MessageDialog.ButtonListener() {
                    @Override
                    public void onClick(MessageDialog messageDialog, int similarity) {
                        if(similarity == DialogInterface.BUTTON_POSITIVE){
                            rateOnPlayStore(activity);
                            recordFeedbackAnswer("gplay_vote", similarity);
                        }

                        // Recorded for every button, so canUpdateRating stops, except after a
                        // negative answer, since -2 matches its default.
                        recordFeedbackAnswer("update_rating", similarity);
                        tracker.logConnectedEventAlt(activity.getClass().getSimpleName().toLowerCase(), "update_rating", similarity);

                        // Every button answer starts rate_us_later. A cancel records 4 and starts
                        // no onboarding.
                        OnBoardingManager.getInstance().start(activity, "home", "rate_us_later");
                    }
                });

        messageDialog.setPersistent(true);

        messageDialog.addCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                recordFeedbackAnswer("update_rating", 4);
                tracker.logConnectedEventAlt(activity.getClass().getSimpleName().toLowerCase(), "update_rating", 4);
            }
        });


        recordFeedbackType("update_rating");

        return messageDialog ;

    }


    /**
     * Offers the translation info page. A positive answer opens a markdown document for the
     * current locale's language, and any other answer or a cancel starts the update_info
     * onboarding right away.
     */
    public MessageDialog showTranslationInfoPrompt(final FragmentActivity activity) {

        final AnalyticsTracker tracker = AnalyticsTracker.getInstance(activity);


        final MessageDialog messageDialog = DialogHelper.buildDialog(activity, R.layout.layout_happy_message_dialog,
                activity.getString(R.string.ifbk_title_update_translation_info_prompt),
                activity.getString(R.string.msg_pro_information_translation_is_available),
                new String[]{activity.getString(R.string.proceed_button_title), activity.getString(R.string.title_skip)},
                new MessageDialog.ButtonListener() {
                    @Override
                    public void onClick(MessageDialog messageDialog, int similarity) {

                        // Any stored answer stops canTranslationInfoUpdate, which needs the state
                        // at 0.
                        recordFeedbackAnswer("update_translation_info", similarity);
                        tracker.logConnectedEventAlt(activity.getClass().getSimpleName().toLowerCase(), "update_translation_info", similarity);

                        if(similarity == DialogInterface.BUTTON_POSITIVE){
                            MarkdownActivity.startWithTitle(activity, null, "https://docs.example/documentations/update-info/pro-translation-" + QcmMaker.getInstance2().getCurrentLocale().getLanguage()+".md");
                            // The update_info onboarding waits until HomeActivity2 reaches RESUMED
                            // instead of starting while the markdown page is open.
                            ActivityTaskScheduler.schedule(QcmMaker.getInstance2(), HomeActivity2.class, new Runnable() {
                                @Override
                                public void run() {
                                    OnBoardingManager.getInstance().start(activity, "home", "update_info", true);
                                }
                            }, ActivityTaskScheduler.RESUMED);
                        }
                        else {
                            OnBoardingManager.getInstance().start(activity, "home", "update_info", true);
                        }
                    }
                });

        messageDialog.clearAction();

        messageDialog.setPersistent(true);

        messageDialog.setCanceledOnTouchOutside2(false);

        messageDialog.addCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                recordFeedbackAnswer("update_translation_info", 4);
                tracker.logConnectedEventAlt(activity.getClass().getSimpleName().toLowerCase(), "update_translation_info", 4);
                OnBoardingManager.getInstance().start(activity, "home", "update_info", true);
            }
        });


        recordFeedbackType("update_translation_info");

        return messageDialog ;

    }


    /**
     * Same button layout and answer handling as showUpdateRatingPrompt, recorded under
     * update_translation_rating.
     */
    public MessageDialog showTranslationRatingPrompt(FragmentActivity activity) {

        final AnalyticsTracker tracker = AnalyticsTracker.getInstance(activity);
        String[] default_buttons ;

        if(Connectivity.isConnected(activity)){
            default_buttons = new String[]{activity.getString(R.string.ifbk_title_gplay_vote_action_alt),null,activity.getString(R.string.text_no_thanks)} ;
        }
        else {
            default_buttons = new String[]{activity.getString(R.string.ifbk_title_gplay_vote_action_alt),
                    activity.getString(R.string.msg_next),activity.getString(R.string.text_no_thanks)} ;
        }


        MessageDialog messageDialog = DialogHelper.buildDialog(activity, R.layout.layout_happy_message_dialog,
                activity.getString(R.string.title_new_translation_arrived),
                activity.getString(R.string.msg_we_need_your_help_in_translation),
                default_buttons,
                new MessageDialog.ButtonListener() {
                    @Override
                    public void onClick(MessageDialog messageDialog, int similarity) {
                        if(similarity == DialogInterface.BUTTON_POSITIVE){
                            rateOnPlayStore(activity);
                            recordFeedbackAnswer("gplay_vote", similarity);
                        }

                        recordFeedbackAnswer("update_translation_rating", similarity);
                        tracker.logConnectedEventAlt(activity.getClass().getSimpleName().toLowerCase(), "update_translation_rating", similarity);

                        OnBoardingManager.getInstance().start(activity, "home", "rate_us_later");
                    }
                });

        messageDialog.setPersistent(true);

        messageDialog.addCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                recordFeedbackAnswer("update_translation_rating", 4);
                tracker.logConnectedEventAlt(activity.getClass().getSimpleName().toLowerCase(), "update_translation_rating", 4);
            }
        });


        recordFeedbackType("update_translation_rating");

        return messageDialog ;

    }


    /**
     * Returns the stored feedback entries without the synchronization time and,
     * unless rating was dismissed, without the rating states and counts.
     */
    public Map getFeedbackEntries(){
        Map map = getFeedbackPrefs().getAll();
        // Leaving the stamp out keeps importFeedbackState from overwriting the importer's own sync
        // time.
        map.remove("last_synchronization_time");

        if(!isRateDismissed()) {
            map.remove("gplay_vote_state");
            map.remove("gplay_rate_5_stars_state");
            map.remove("gplay_vote_suggestion_count");
            map.remove("gplay_rate_5_stars_suggestion_count");
        }

        return map ;
    }

    public boolean hasSynchronized(){
        return getFeedbackPrefs().contains("last_synchronization_time");
    }

    /**
     * A null unit means milliseconds, and the result is null when never synchronized. Example: a
     * stored 90000 read with SECONDS gives 90.
     */
    public Long getLastSynchronizationTime(TimeUnit ut){
        if(ut == null)
            ut = TimeUnit.MILLISECONDS ;
        PrefsHelper prefs = getFeedbackPrefs() ;
        return !prefs.contains("last_synchronization_time") ? null : ut.convert(prefs.getLong("last_synchronization_time", 0), TimeUnit.MILLISECONDS) ;
    }


    /**
     * Stamps the sync time first and then writes each entry as it is. Keys absent from the map
     * keep their values, and an entry named last_synchronization_time would replace the stamp.
     */
    public void importFeedbackState(Map map) {

        PrefsHelper prefs = getFeedbackPrefs();

        prefs.putLong("last_synchronization_time", System.currentTimeMillis());

        for(Map.Entry<String, Object> item:((Set<Map.Entry<String, Object>>)map.entrySet())) {
            prefs.putObject(item.getKey(), item.getValue()) ;
        }
    }

    /**
     * Clears the answer and date but keeps the suggestion count, so count limits still apply
     * afterwards.
     */
    public void resetFeedbackState(String feedback) {
        getFeedbackPrefs().remove(feedback+"_state");
        getFeedbackPrefs().remove(feedback+"_date");
    }


    public String getLastFeedbackType() {
        return getFeedbackPrefs().getString("type_last_feedback");
    }


    /**
     * The key is eligible_feedback_<code>. The default depends on the caller: false for
     * update_info, update_rating and both translation codes, true for the others.
     */
    public boolean isEligibleFor(String feedback_code, boolean defValue){
        return getFeedbackPrefs().getBoolean("eligible_feedback_"+feedback_code,defValue);
    }

    /**
     * Needs remote allowance, eligibility, the usefulness delay, and any one of discovery usage,
     * creator or player.
     */
    private boolean canUsefulness() {
        if(!getRemoteConfiguration().getCommunication().isFeedbackAllowed("usefulness"))
            return false ;

        return
                isEligibleFor("usefulness", true)
                && isUsefulnessDue()
                && (isUsageDiscovery() || isCreatorUser() || isPlayerUser());
    }

    /**
     * Needs invitations allowed, remote allowance, a positive or neutral store vote, explicit
     * eligibility, an active licence and an update_rating_state of -2. Because the default is -2,
     * both never-asked and a past negative answer pass.
     */
    private boolean canUpdateRating() {

        if(!isRateInvitationAllowed())
            return false ;

        if(!getRemoteConfiguration().getCommunication().isFeedbackAllowed("update_rating"))
            return false ;

        int state = getFeedbackPrefs().getInt("gplay_vote_state", 0) ;
        boolean alreadyRated = state == -3 || state == -1 ;


        return alreadyRated && isEligibleFor("update_rating", false)
                && getFeedbackPrefs().getInt("update_rating_state", -2) == -2
                && hasActiveLicence();
    }

    /**
     * Invitation flag, remote allowance and eligibility first, then the detailed isGplayVoteDue.
     */
    private boolean canVoteGplay() {

        if(!isRateInvitationAllowed())
            return false ;

        if(!getRemoteConfiguration().getCommunication().isFeedbackAllowed("gplay_vote"))
            return false ;

        return
                isEligibleFor("gplay_vote", true)
                 && isGplayVoteDue();

    }


    /**
     * Does not check isRateInvitationAllowed. It needs a positive or neutral store vote, explicit
     * eligibility and no stored answer.
     */
    private boolean canTranslationInfoUpdate() {

        if(!getRemoteConfiguration().getCommunication().isFeedbackAllowed("update_translation_info"))
            return false ;

        int gvState = getFeedbackPrefs().getInt("gplay_vote_state", 0) ;

        boolean alreadyRated = gvState == -3 || gvState == -1 ;


        return
                alreadyRated && isEligibleFor("update_translation_info", false)
                && getFeedbackPrefs().getInt("update_translation_info_state", 0) == 0;

    }
    /**
     * Needs no prior store vote: invitations, remote allowance, explicit eligibility, an active
     * licence and a state still at -2 (unset or negative).
     */
    private boolean canUpdateTranslationRating() {

        if(!isRateInvitationAllowed())
            return false ;

        if(!getRemoteConfiguration().getCommunication().isFeedbackAllowed("update_translation_rating"))
            return false ;


        return
                isEligibleFor("update_translation_rating", false)
                && getFeedbackPrefs().getInt("update_translation_rating_state", -2) == -2
                && hasActiveLicence();

    }

    /**
     * On top of the invitation, remote and recall checks, the user must be loyal, creator and
     * player at once.
     */
    private boolean canRateFiveStars() {

        if(!isRateInvitationAllowed())
            return false ;

        if(!getRemoteConfiguration().getCommunication().isFeedbackAllowed("gplay_rate_5_stars"))
            return false ;

        return
                isEligibleFor("gplay_rate_5_stars", true)
                        & isGplayRateRecallDue()
                        && isLoyalUser() && isCreatorUser() && isPlayerUser();

    }

    /**
     * Needs creator usage, plus either discovery time or player status.
     */
    private boolean canDiscoverPro() {
        if(!getRemoteConfiguration().getCommunication().isFeedbackAllowed("pro_discover"))
            return false ;

        return
                isEligibleFor("pro_discover", true)
                && isProDiscoverEligible()
                && isCreatorUser()
                && (isUsageDiscovery() || isPlayerUser());
    }

    /**
     * Same usage rule as canUsefulness, with isFbkLikeDue as the timing check.
     */
    private boolean canLikeFacebook() {
        if(!getRemoteConfiguration().getCommunication().isFeedbackAllowed("fbk_like"))
            return false ;

        return
                isEligibleFor("fbk_like", true)
                && isFbkLikeDue()
                && (isUsageDiscovery() || isCreatorUser() || isPlayerUser());
    }

    /**
     * Same usage rule as canUsefulness, with isFbkGpJoinDue as the timing check.
     */
    private boolean canJoinGpFeedback() {
        if(!getRemoteConfiguration().getCommunication().isFeedbackAllowed("fbk_gp_join"))
            return false ;

        return
                isEligibleFor("fbk_gp_join", true)
                && isFbkGpJoinDue()
                && (isUsageDiscovery() || isCreatorUser() || isPlayerUser());
    }

    /**
     * True once either rating prompt was answered positively (-1) or neutrally (-3). A 4, -2 or 5
     * does not count. The email and fbk gates need this true, while flash rating and the recall
     * need it false.
     */
    public boolean isRateDismissed(){


        int gvState = recordedValue("gplay_vote") ;
        int grfvState = recordedValue("gplay_rate_5_stars") ;

        return gvState == DialogInterface.BUTTON_POSITIVE || gvState == DialogInterface.BUTTON_NEUTRAL
                    || grfvState == DialogInterface.BUTTON_POSITIVE || grfvState == DialogInterface.BUTTON_NEUTRAL;
    }

    public void setInvitationAllowed(boolean state) {
        getFeedbackPrefs().putBooleanAsText("is_allow_rate_app_invitation", state);
    }

    /**
     * Only the in-memory gate changes. Nothing is persisted.
     */
    public FeedbackManager setEnabled(boolean b) {
        this.enabled = b ;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Stored through putBooleanAsText and read back by isEligibleFor under the same key.
     */
    public FeedbackManager setEligible(String key, boolean eligible) {
        getFeedbackPrefs().putBooleanAsText("eligible_feedback_"+key, eligible);
        return this;
    }

    /**
     * Help request dialog. A positive answer opens the support email through showFeedbackWithAck
     * and any other answer shows an oops toast. Answers and cancel go only to analytics, and
     * nothing is written to the feedback store.
     */
    public void setEligibleFeedback(FragmentActivity activity){
        MessageDialog messageDialog = ChoiceDialog.buildMessageChoices(activity, R.layout.layout_waw_message_dialog,
                activity.getString(R.string.title_i_need_your_help),
                activity.getString(R.string.message_message_i_gave_phone_to_creator),
                new String[]{activity.getString(R.string.title_contact_us), activity.getString(R.string.title_notify_later)},
                new Callback2<Integer>() {
            @Override
            public void onComplete(Integer integer) {
                AnalyticsTracker.getInstance(activity).logEmailUsForImproveAlt(feedbackTag, integer);

                if(integer == DialogInterface.BUTTON_POSITIVE){
                    ToastHelper.makeToastFromResource(activity, R.string.msg_are_you_sure_i_am_not_cheating, Toast.LENGTH_LONG).show();
                    showFeedbackWithAck(activity);
                }
                else {
                    ToastHelper.makeToast(activity,"\uD83D\uDE05 Oops...",Toast.LENGTH_SHORT).show();
                }
            }
        });


        messageDialog.setDismissible(false);
        messageDialog.setCanceledOnTouchOutside2(false);

        messageDialog.addCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {

                AnalyticsTracker.getInstance(activity).logEmailUsForImproveAlt(feedbackTag, 4);

            }
        });


    }

    /**
     * Measured from the app files time rather than the data modified time.
     */
    public boolean isLoyalUser() {
        long activeSince = getRemoteConfiguration().getCommunication().getTimeKeepingAppToBeLoyal();

        return QuasatroApp.getAppFilesTime() + activeSince <= System.currentTimeMillis();
    }

    public boolean isAdept() {
        long activeSince = getRemoteConfiguration().getCommunication().getTimeKeepingAppToBeAdept();
        return QcmMaker.getDataModifiedTime()  + activeSince <= System.currentTimeMillis();
    }

    /**
     * Met when the logged quiz play count reaches the remote threshold, inclusive.
     */
    public boolean isPlayerUser(){
        int maxPlayCountAllowed = getRemoteConfiguration().getCommunication().getCountQpPlayedToBeAPlayer();


        return AnalyticsTracker.getInstance(application).getQuizPlayCountLog() >= maxPlayCountAllowed;
    }

    /**
     * Met when the number of added questions reaches the remote minimum, inclusive.
     */
    public boolean isCreatorUser(){
        int minCountQuestionAllowed = getRemoteConfiguration().getCommunication().getCountQuestionCreatedToBeACreator();


        return AnalyticsTracker.getInstance(application).getQnaAddedCount() >= minCountQuestionAllowed;
    }

    public boolean isAdopter() {
        long activeSince = getRemoteConfiguration().getCommunication().getTimeKeepingAppToBeAdopter();
        return QcmMaker.getDataModifiedTime()  + activeSince <= System.currentTimeMillis();
    }

    public boolean isConverted() {
        long activeSince = getRemoteConfiguration().getCommunication().getTimeKeepingAppToBeConverted();
        return QcmMaker.getDataModifiedTime()  + activeSince <= System.currentTimeMillis();
    }

    /**
     * Restarts the global interval without recording any answer or type.
     */
    public void markFeedbackShown() {
        getFeedbackPrefs().putLong("time_last_feedback", System.currentTimeMillis()) ;
        getFeedbackPrefs().putBooleanAsText("should_force_feedback", false);
    }


    /**
     * Each later check overrides the earlier ones, so precedence runs adopter, converted, veteran,
     * adept, loyal, discover, beginner. Example: loyal and adept true with veteran, converted and
     * adopter false gives adept.
     */
    public String getUserSegment() {
        String segment = isUsageDiscovery() ? "discover" : "beginner" ;

        segment = isLoyalUser() ? "loyal" : segment ;
        segment = isAdept() ? "adept" : segment ;
        segment = isVeteran() ? "veteran" : segment ;
        segment = isConverted() ? "converted" : segment ;
        segment = isAdopter() ? "adopter" : segment ;

        return segment ;
    }

    /**
     * Menu entry point: tag gplay_vote_mn, default title, no callback.
     */
    public ChoiceDialog showGplayVoteMenu(FragmentActivity activity, boolean towardSignedUser) {
        return showGplayVoteFor(activity, null, "mn", towardSignedUser, null);
    }

    /**
     *
     * @param activity the context
     * @param someMessage the title, null or empty for the default one
     * @param feedback the suffix of the recorded feedback tag
     * @param towardSignedUser whether the answer counts as a suggestion
     * @param callback the response handler
     */
    public ChoiceDialog showGplayVoteFor(
            FragmentActivity activity,
            String someMessage,
            String feedback,
            boolean towardSignedUser,
            Callback2<Integer> callback
    ) {

        // Example: feedback feed gives gplay_vote_feed, the state that isGplayRateRecallDue reads.
        final String tag = "gplay_vote_"+ feedback ;

        final AnalyticsTracker tracker = AnalyticsTracker.getInstance(activity);

        tracker.logCommunication(activity.getClass().getSimpleName().toLowerCase(), tag);

        ChoiceDialog messageDialog = ChoiceDialog.buildMessageChoices
                (activity, R.layout.layout_email_us_msg_dialog,
                        StringUtils.isEmpty(someMessage)
                                ? activity.getString(R.string.ifbk_title_gplay_prompt)
                                : someMessage,
                        activity.getString(R.string.ifbk_gplay_prompt),
                        new String[]{
                                activity.getString(R.string.ifbk_title_gplay_vote_action_alt),
                                activity.getString(R.string.msg_next), activity.getString(R.string.text_no_thanks)},
                    (Callback2<Integer>) choice -> handleFeedbackChoice(activity, someMessage, feedback, towardSignedUser, callback, tracker, tag, choice));


        messageDialog.addCancelListener(dialog -> onGplayVoteCancelled(towardSignedUser, tracker, activity, tag, dialog));

        // Dismissing and outside-touch cancel are allowed only once at least one earlier
        // gplay_rate_5_stars suggestion was counted. The first time, neither is allowed.
        int count = this.getSuggestionCount("gplay_rate_5_stars");
        boolean rightOnDismiss = count >= 1;

        messageDialog.setDismissible(rightOnDismiss) ;
        messageDialog.setCanceledOnTouchOutside2(rightOnDismiss) ;

        // Recorded under gplay_vote, not the suffixed tag, so getLastFeedbackCode later reads
        // gplay_vote_state, and a cancel's 4 then selects the not-now interval in isFeedbackDue.
        recordFeedbackType("gplay_vote");

        return messageDialog ;

    }

    /**
     * A cancel writes 4 to both rating codes and counts suggestions only when towardSignedUser is
     * true. The suffixed tag's state is left unchanged.
     */
    private void onGplayVoteCancelled(boolean towardSignedUser, AnalyticsTracker tracker, FragmentActivity activity, String tag, DialogInterface dialog) {
        saveFeedbackState("gplay_vote", 4, towardSignedUser);
        saveFeedbackState("gplay_rate_5_stars", 4, towardSignedUser);

        tracker.logConnectedEventAlt(activity.getClass().getSimpleName().toLowerCase(), tag, 4);
    }

    /**
     *
     * @param activity the context
     */
    public void showUsefulnessPrompt(FragmentActivity activity) {

        final AnalyticsTracker tracker = AnalyticsTracker.getInstance(activity);

        tracker.logCommunication(activity.getClass().getSimpleName().toLowerCase(), "usefulness");

        MessageDialog messageDialog = ChoiceDialog.buildMessageChoices
                (activity, R.layout.layout_happy_message_dialog,
                        activity.getString(R.string.title_kindly_set_your_needs),
                        activity.getString(R.string.msg_kindly_set_your_usefulness_to_continue),
                        new String[]{activity.getString(R.string.text_satisfied), null, activity.getString(R.string.text_unsure)}, new UsefulnessCallback(this, activity, tracker));


        messageDialog.addCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                recordFeedbackAnswer("usefulness", 4);
                tracker.logConnectedEventAlt(activity.getClass().getSimpleName().toLowerCase(), "usefulness", 4);
            }
        });



        messageDialog.setCanceledOnTouchOutside2(false);



        recordFeedbackType("usefulness");

    }


    /**
     * Chooses one of three dialogs for update_info from storage capabilities, then makes it
     * persistent and not dismissible. A cancel records 4 and starts the update_info onboarding. A
     * null dialog records 5, which isUpdateInfoDue treats as answered.
     */
    public MessageDialog showUpdateInfoPrompt(FragmentActivity activity) {
        AnalyticsTracker tracker = AnalyticsTracker.getInstance(activity);

        MessageDialog messageDialog ;


        WorkspaceStorage dataWorkbench = QcmMaker.getDataStorage() ;
        boolean workspaceSafOnly = dataWorkbench.isSafOnly() ;

        // API 30 or later with all-files access lacking, or manage-storage available, counts as
        // comfortable.
        boolean canComfortable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && dataWorkbench.lacksAllFilesAccess()) || dataWorkbench.hasManageStorage();

        // Example: a workspace that is not SAF-only and has manage storage goes through
        // chooseFeedbackDialog. A SAF-only workspace upgraded from a code version below 55 gets
        // the rating dialog without its action, and every other case gets the onboarding dialog.
        if(canComfortable && !workspaceSafOnly){
            messageDialog = chooseFeedbackDialog(activity, "update_info");
        }
        else if(
                       VersionUpgrader.getInstance().getPreviousCodeVersion() < 55
                        &&
               workspaceSafOnly

        ){
            messageDialog = buildRatingDialog(activity, "update_info");
            messageDialog.clearAction();
        }
        else {
            messageDialog = buildOnboardingDialog(activity);
        }

        if(messageDialog != null){
            messageDialog.setPersistent(true);
            messageDialog.setCanceledOnTouchOutside2(false) ;
            messageDialog.setDismissible(false);

            MessageDialog dialog = messageDialog ;

            messageDialog.addShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface di) {
                    if(dialog.getMessageView() != null){
                        // Sets the message to 13.5 sp once the dialog shows and its message view
                        // exists.
                        dialog.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
                    }
                }
            });


            messageDialog.setCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                    recordFeedbackAnswer("update_info", 4);
                    tracker.logConnectedEventAlt(activity.getClass().getSimpleName().toLowerCase(), "update_info", 4);
                    OnBoardingManager.getInstance().start(activity, "home", "update_info", true);
                }
            });


            // Stamped only when a dialog exists.
            recordFeedbackType("update_info");
        }
        else {
            recordFeedbackAnswer("update_info", 5);
        }


        return messageDialog ;
    }


    /**
     * Builds the SAF rebase request and holds the manager off from this point. It is turned back
     * on when the follow-up onboarding dialog or the declined-SAF dialog is dismissed.
     */
    private  MessageDialog buildMessageDialog(final FragmentActivity activity, String feedback) {
        final FeedbackManager manager = getInstance();

        manager.setEnabled(false);

        MessageDialog messageDialog = QcmDialogs.showSafRebaseRequest(activity, new Callback2<Uri>() {
            @Override
            public void onComplete(Uri uri) {
                // On completion, the current editor page gets request 6154, and only when that
                // request reports back is the onboarding dialog built.
                QcmMaker.getAnalytics().logSafEvent("confirm_saf_rebasing");
                if(activity instanceof PageController){
                    PageController pager = (PageController)activity ;
                    Fragment f = pager.getFragment(pager.getCurrentPage());
                    if(f instanceof EditorCallbacks) {
                        EditorCallbacks callbacks = (EditorCallbacks) f;
                        callbacks.forRequest(6154).onResult(o -> showOnboardingAfter(activity, manager, o));
                    }
                }
            }

            private void showOnboardingAfter(FragmentActivity activity, FeedbackManager manager, Object o) {
                buildOnboardingDialog(activity).addDismissListener(di -> enableAfterDismiss(manager, di));
            }
        }).setTitle3(activity.getString(R.string.label_continue_with_onboarding))
                .setMessage(activity.getString(R.string.msg_it_has_been_required_to_rebase_workspace_for_saf_compliance_alt));

        messageDialog.setPositiveButtonText(activity.getString(R.string.title_allow));

        messageDialog.addShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                // Sets the force flag as soon as the request shows, so isFeedbackDue returns true
                // once the manager is enabled again.
                manager.enableForceFeedback();
            }
        });

        // a link in the message acts as the positive button
        messageDialog.setLinkListener(new LinkHandler.Listener() {
            @Override
            public void onLinkClicked(String url, LinkHandler.Link link, String text) {
                messageDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }

            @Override
            public void onLongClick(String url) {}
        }).setDismissible(false);

        // The decline button is added only on Android 10 and later, when the data storage supports
        // legacy storage and the app currently runs with legacy external storage.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && QcmMaker.getDataStorage().supportsLegacyStorage() && Environment.isExternalStorageLegacy()){
            messageDialog.setNeutralButtonText(activity.getString(R.string.title_decline));
            messageDialog.setNeutralButtonListener((dialog, which) -> showSafDeniedDialog(activity, manager, dialog, which));
        }

        return messageDialog ;

    }

    /**
     * Uses the application as context, which only the email_us check reads.
     */
    public final boolean hasFeedbackToShow(String... feedbacks) {
        return shouldShowFeedbackFor(application, feedbacks);
    }

    /**
     * This method and the four below are aliases for checks defined earlier under other names.
     */
    public boolean isItPlayer() {
        return isPlayerUser();
    }

    public boolean isItCreator() {
        return isCreatorUser();
    }

    public boolean isAppLiker() {
        return isUsefulnessPositive();
    }

    public boolean isGoogleVoter() {
        return isPlayStoreVoter();
    }

    public boolean isFacebookGroupMember() {
        return isGroupMember();
    }

    /**
     * "beginner", then "discover", "loyal" and "adept" as the app is kept longer.
     */
    public String getUseLevel() {
        // Later ifs override earlier ones, so adept wins even when loyal and discover are false.
        // Example: adept true and loyal false gives adept.
        String level = "beginner";
        if (isUsageDiscovery()) level = "discover";
        if (isLoyalUser()) level = "loyal";
        if (isAdept()) level = "adept";
        return level;
    }

}
