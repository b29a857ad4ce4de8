/*
 * Decides when to show in-app feedback prompts (usefulness vote, store rating, five-star rating,
 * social page and group invitations, email invitation, update notes) and records how the user
 * answered each one. The static check() takes a list of prompt types and first passes the global
 * gate canFeedBack(). It then tries the types in a fixed priority order and shows at most one
 * dialog. Each prompt's eligibility combines its stored answer with usage signals: days since
 * first install or open, and play and creation counts from Analytics. Invitations reached through
 * check() call notifyFeedbackDisplayed(), and most dialog callbacks store the pressed button
 * through updateFeedbackState(), all in the "feedback" preferences namespace, so the state
 * survives restarts and is re-read on every check.
 */
package com.solrozo.qcm.managers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.quasatro.core.memories.Preferences;
import com.android.qmaker.core.uis.dialogs.Dialog;
import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.solrozo.qcm.R;
import com.solrozo.qcm.activities.MarkdownActivity;
import com.solrozo.qcm.activities.MySpaceActivity;
import com.solrozo.qcm.dialogs.DialogFactory;
import com.solrozo.qcm.dialogs.MessageDialog;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.solrozo.qcm.utils.Analytics;

import istat.android.base.tools.TextUtils;
import istat.android.base.utils.ActivityLifecycleTaskRunner;
import istat.android.network.utils.Connectivity;

import java.util.Arrays;
import java.util.List;

/**
 * Lazily created singleton. Every persistent value goes through getPreferences(), so the instance
 * itself holds only the application context.
 */
public class FeedbackManager {

    /**
     * Thresholds compared with Analytics counters, and each passes on equality. 10 is used by
     * canBeQuasaTro() and 7 by isItCreator(), both against the highest question count in one
     * creation. 3 is used by isItPlayer() against the total number of plays, so exactly 7
     * questions or exactly 3 plays already qualify.
     */
    static final int COUNT_QUESTION_CREATED_TO_BE_INTRODUCED_AS_QUASATRO = 10;
    static final int COUNT_QUESTION_CREATED_TO_BE_A_CREATOR = 7;
    static final int COUNT_QP_PLAYED_TO_BE_A_PLAYER = 3;
    /**
     * Name of the preferences file that holds the keys below, the per-type "<type>_state" and
     * "<type>_date" pairs, and the "eligible_feedback_<key>" flags.
     */
    static final String NAME_SPACE = "feedback";
    /**
     * Written together by notifyFeedbackDisplayed(): the type and time of the most recent prompt,
     * plus a one-shot flag that makes canFeedBack() skip the interval check until the next prompt
     * is shown.
     */
    static final String KEY_PREF_TYPE_LAST_FEEDBACK = "type_last_feedback";
    static final String KEY_PREF_TIME_LAST_FEEDBACK = "time_last_feedback";
    static final String KEY_PREF_SHOULD_FORCE_FEEDBACK = "should_force_feedback";
    static final String KEY_PREF_PREFIX_ELIGIBLE_FEEDBACK = "eligible_feedback_";
    /**
     * Durations in milliseconds: 3 days before the usefulness vote, then 7, 14 and 21 days for the
     * discover, loyal and adept stages. For example, 1000*60*60*24*3 = 259,200,000 ms.
     */
    static final long TIME_FOR_SHOWING_THE_USEFULNESS_FEEDBACK = 1000L * 60L * 60L * 24L * 3L;
    static final long TIME_KEEPING_APP_TO_FORCE_FEEDBACK = 1000L * 60L * 60L * 24L * 7L;
    static final long TIME_KEEPING_APP_TO_BE_LOYAL = 1000L * 60L * 60L * 24L * 14L;
    static final long TIME_KEEPING_APP_TO_BE_ADEPT = 1000L * 60L * 60L * 24L * 21L;
    /**
     * The minimum gap between two prompts is 24 hours after a canceled or declined prompt and 48
     * hours otherwise; canFeedBack() picks between them.
     */
    static final long TIME_INTERVAL_AFTER_NOT_NOW_FEEDBACK = 24L * 60L * 60L* 1000L;
    static final long TIME_INTERVAL_FEEDBACK = TIME_INTERVAL_AFTER_NOT_NOW_FEEDBACK * 2L;
    public static final String TYPE_FEEDBACK_BECOME_SHARER = "become_sharer";


    /**
     * Pseudo answer codes stored in "<type>_state". They are positive, so they cannot collide with
     * the platform's negative button codes (-1 positive, -2 negative, -3 neutral) or with 0, the
     * default read back when a type was never answered.
     */
    public static final int STATE_CANCELED = 4;
    public static final int STATE_HIDDEN = 5;

    /**
     * Each type string doubles as a preference key prefix, so renaming one detaches it from the
     * answer and date already stored under the old name.
     */
    public static final String TYPE_FEEDBACK_EMAIL_US = "email_us";
    public static final String TYPE_FEEDBACK_FACEBOOK_LIKE = "fbk_like";
    public static final String TYPE_FEEDBACK_GOOGLE_PLAY = "gplay_vote";

    public static final String TYPE_FEEDBACK_GOOGLE_PLAY_RATE_5 = "gplay_rate_5_stars";

    public static final String TYPE_FEEDBACK_FACEBOOK_MEMBERSHIP = "fbk_gp_join";
    public static final String FEEDBACK_EMAIL = "support@quiz-feedback.example";


    public static final String TYPE_FEEDBACK_UPDATE_INFO="update_info";
    public static final String TYPE_FEEDBACK_UPDATE_RATING="update_rating";
    public static final String TYPE_FEEDBACK_USEFULNESS="usefulness";
    public static final String TYPE_FEEDBACK_PRO_DISCOVER = "pro_discover";

    /**
     * Used by the Analytics usage tests and by isNetworkSafe(); getInstance() fills it with
     * QcmMaker.getInstance().
     */
    Context applicationContext;
    static FeedbackManager instance;
    public final String TAG = "feeback";

    private FeedbackManager(Context applicationContext) {
        this.applicationContext = applicationContext;
    }
    /**
     * Entry point for screens: shows the first eligible prompt among the requested types and
     * returns true if one was shown. Types are tried in this order regardless of argument order:
     * update info, update rating, usefulness, five-star rate, store vote, page like, group
     * membership, email. So passing {"email_us", "usefulness"} shows the usefulness vote when both
     * qualify. Null or empty types, or a closed global gate, return false without touching
     * preferences.
     */
    public static final boolean check(final FragmentActivity activity, String ...types){
        FeedbackManager mng=FeedbackManager.getInstance();
        // The global gate comes first, so no per-type test runs while the trial has expired
        // without a licence or while the interval since the last prompt has not elapsed.
        if(!mng.canFeedBack())return false;
        if(types!=null && types.length>0){

            // Membership test only; duplicates in the arguments change nothing.
            List<String> checks= Arrays.asList(types);
            // Returns right after showing, so one call never stacks two dialogs.
            if(checks.contains(TYPE_FEEDBACK_UPDATE_INFO) && mng.checkUpdateInfoPublish()){
                mng.showUpdateInfoDialog(activity);
                return true;
            }

            if(checks.contains(TYPE_FEEDBACK_UPDATE_RATING) && mng.checkUpdateRate()){
                mng.showRateUpdateInfoDialog(activity);
                return true;
            }
            if(checks.contains(TYPE_FEEDBACK_USEFULNESS) && mng.checkUsefulnessVote()){
                mng.showUsefulnessVoteInvitation(activity);
                return true;
            }


            // The five-star test requires both creator and player status plus 14 days since first
            // open, so it comes before the plain store vote, which would otherwise take the same
            // users.
            if(checks.contains(TYPE_FEEDBACK_GOOGLE_PLAY_RATE_5) && mng.checkRate5Starts()){
                // Whole days since first open, truncated by integer division; for example, 10.5
                // days of use gives 10 in the title.
                final long udTime=(System.currentTimeMillis()-QcmMaker.getFirstOpenAt())/1000/60/60/24;
                // Passing "feed" makes the answer land under "gplay_vote_feed_state", the same key
                // canRate5FeedBack() reads to space out repeats.
                mng.showGooglePlayForceRate5StarsInvitation(activity,activity.getString(R.string.title_feedback_long_time_uou_use,udTime),"feed",
                        new CompletionListener<Integer>() {
                            @Override
                            public void onComplete(Integer integer) {
                                // Any answer other than positive queues the "rate_us_later"
                                // onboarding on the home screen.
                                if(integer!=DialogInterface.BUTTON_POSITIVE){
                                    OnBoardingManager.getInstance().start(activity,"home","rate_us_later",false);
                                }
                            }
                        }
                );
                return true;
            }

            if(checks.contains(TYPE_FEEDBACK_GOOGLE_PLAY) && mng.checkAppVote()){
                mng.showGooglePlayRateInvitation(activity);
                return true;
            }

            if(checks.contains(TYPE_FEEDBACK_FACEBOOK_LIKE) && mng.checkFBPageLike()){
                mng.showFBPageLikeInvitation(activity);
                return true;
            }

            if(checks.contains(TYPE_FEEDBACK_FACEBOOK_MEMBERSHIP) && mng.checkFBGroupMembership()){
                mng.showFBGroupMemberShipInvitation(activity);
                return true;
            }

            // Takes the activity because its test asks Analytics for the time of the last mail
            // communication.
            if(checks.contains(TYPE_FEEDBACK_EMAIL_US) && mng.checkEmailUs(activity)){
                mng.showEmailUsInvitation(activity);
                return true;
            }
        }
        return false;

    }
    /**
     * Created on first use with the application instance from QcmMaker as context.
     */
    public static FeedbackManager getInstance() {
        if (instance == null) {
            instance = new FeedbackManager(QcmMaker.getInstance());
        }
        return instance;
    }

    public void setAsFeedbackEligible(String key){
        setFeedbackEligible(key,true);
    }

    /**
     * Stored under "eligible_feedback_" + key. The opt-in flags let the update prompts fire only
     * after other code marks them.
     */
    public void setFeedbackEligible(String key,boolean eligible){
        getPreferences().save(KEY_PREF_PREFIX_ELIGIBLE_FEEDBACK+key,eligible);
    }
    public boolean isFeedbackEligible(String key){
        return isFeedbackEligible(key,true);
    }
    /**
     * The caller's default decides the unset case: the one-argument form treats unset as eligible,
     * while the update checks pass false and so require an explicit setAsFeedbackEligible().
     */
    public boolean isFeedbackEligible(String key,boolean def){
        return getPreferences().loadBoolean(KEY_PREF_PREFIX_ELIGIBLE_FEEDBACK+key,def);
    }
    /**
     * Shows the update notes once: after any answer or cancel the stored state becomes -1, -2 or
     * 4, never 0 again, so this stays false until reset() clears it.
     */
    private boolean checkUpdateInfoPublish(){
        final boolean eligible=isFeedbackEligible(TYPE_FEEDBACK_UPDATE_INFO,false);
        final int state=getPreferences().loadInt(TYPE_FEEDBACK_UPDATE_INFO+"_state",0);
        return eligible && state ==0;
    }
    private boolean checkUpdateRate(){
        final boolean eligible=isFeedbackEligible(TYPE_FEEDBACK_UPDATE_RATING,false);
        // The default is -2, equal to BUTTON_NEGATIVE, so a never-answered eligible rating prompt
        // passes, as does one answered with the negative button. A positive, neutral or canceled
        // answer stops it.
        final int state=getPreferences().loadInt(TYPE_FEEDBACK_UPDATE_RATING+"_state",-2);
        return eligible && state == DialogInterface.BUTTON_NEGATIVE;
    }

    /**
     * Needs the 3-day delay and no positive or neutral answer yet, plus any one usage signal: 7
     * days since install, creator, or player.
     */
    private boolean checkUsefulnessVote() {
        return canUsefulnessFeedBack() && (isDiscoverTimePast() || isItCreator() || isItPlayer());
    }

    /**
     * The strictest test: every condition must hold, including 14 days since first open and both
     * creator and player status.
     */
    private boolean checkRate5Starts() {
        return canRate5FeedBack() && isLoyaltyTimePast() && isItCreator() && isItPlayer();
    }

    /**
     * A creator who has also passed the discover stage or become a player; canGPFeedBack() adds
     * the network, licence and positive-usefulness conditions.
     */
    private boolean checkAppVote() {
        return canGPFeedBack() && (isItCreator() && (isDiscoverTimePast() || isItPlayer()));
    }

    private boolean checkProDiscover() {
        return canDiscoverProFeedBack() && (isItCreator() && (isDiscoverTimePast() || isItPlayer()));
    }

    private boolean checkFBPageLike() {
        return canFBLFeedBack() && (isDiscoverTimePast() || isItCreator() || isItPlayer());
    }

    /**
     * Any mail communication already logged by Analytics (time > 0) suppresses this prompt for
     * good. showEmailUsInvitation() logs one on a positive answer, which makes this test false on
     * its own later.
     */
    private boolean checkEmailUs(Activity context){
        boolean emailUones=Analytics.getInstance(context).getLastCommunicationTime("mailto")>0;
        // Uses the adept stage (21 days) rather than the discover stage that the other social
        // prompts use.
        return !emailUones && canEmailMFeedBack() && (isAdeptTimePast()||isItCreator()||isItPlayer());
    }

    private boolean checkFBGroupMembership() {
        return canFBMFeedBack()&& (isDiscoverTimePast() || isItCreator() || isItPlayer());
    }

    /**
     * True only when the usefulness vote was answered with the positive button.
     */
    public boolean isAppLiker() {
       return getFeedBackState(TYPE_FEEDBACK_USEFULNESS)==DialogInterface.BUTTON_POSITIVE;
    }

    /**
     * A neutral answer counts as done, like a positive one, since the vote dialog's third label
     * reports it as already done.
     */
    public boolean isGoogleFeedbackDone() {
        final int st=getFeedBackState(TYPE_FEEDBACK_GOOGLE_PLAY);
        return st==DialogInterface.BUTTON_POSITIVE || st ==DialogInterface.BUTTON_NEUTRAL;
    }
    public boolean isGoogleVoter() {
        return getPreferences().loadInt(TYPE_FEEDBACK_GOOGLE_PLAY+"_state", 0)==DialogInterface.BUTTON_POSITIVE;
    }

    public boolean isFacebookLiker() {
        return getPreferences().loadInt(TYPE_FEEDBACK_FACEBOOK_LIKE+"_state",0)== DialogInterface.BUTTON_POSITIVE;
    }

    public boolean isFacebookGroupMember() {
        return getPreferences().loadInt(TYPE_FEEDBACK_FACEBOOK_MEMBERSHIP+"_state",0)==DialogInterface.BUTTON_POSITIVE;
    }


    /**
     * Lets callers restart the interval without showing anything. The last type is left as is, so
     * the 24 h / 48 h choice still follows its answer.
     */
    public void updateLastFeedbackTimeAsNow() {
        getPreferences().save(KEY_PREF_TIME_LAST_FEEDBACK, System.currentTimeMillis());
    }
    /**
     * Clears both keys, so canFeedBack() falls back to the first-open time as the base of the
     * interval and to state 0, which picks the 48-hour gap.
     */
    public void updateLastFeedbackTimeAsNever() {
        getPreferences().clear(KEY_PREF_TIME_LAST_FEEDBACK);
        getPreferences().clear(KEY_PREF_TYPE_LAST_FEEDBACK);
    }
    /**
     * Lets the next check() skip the interval wait. notifyFeedbackDisplayed() clears the flag
     * again once a prompt appears.
     */
    public void requestForFeedbackAsSoonAsPossible(){
        getPreferences().save(KEY_PREF_SHOULD_FORCE_FEEDBACK,true);
    }


    /**
     * Open from 3 days after first install until the user answers with the positive or neutral
     * button. Negative or canceled answers keep it open, subject to the global interval.
     */
    private boolean canUsefulnessFeedBack() {
        int state=getPreferences().loadInt(TYPE_FEEDBACK_USEFULNESS+"_state",0);
        return QcmMaker.getFirstInstallAt() + TIME_FOR_SHOWING_THE_USEFULNESS_FEEDBACK<=System.currentTimeMillis() && state !=DialogInterface.BUTTON_POSITIVE && state!=DialogInterface.BUTTON_NEUTRAL;
    }
    /**
     * Asks for a store vote only after a positive usefulness answer, with a connection, with an
     * activation licence, and while the store vote has not been answered positive or neutral.
     */
    private boolean canGPFeedBack() {
        int usefulnessState=getPreferences().loadInt(TYPE_FEEDBACK_USEFULNESS+"_state",0);
        final boolean appFound=usefulnessState ==DialogInterface.BUTTON_POSITIVE;
        final int googleState=getPreferences().loadInt(TYPE_FEEDBACK_GOOGLE_PLAY+"_state",0);
        return isNetworkSafe() && appFound && QcmMaker.getInstance().getLicenceManager().hasActivationLicence() && googleState !=DialogInterface.BUTTON_POSITIVE && googleState!=DialogInterface.BUTTON_NEUTRAL;
    }
    /**
     * Open only while the pro-discover prompt has never been answered (state 0) and QcmMaker
     * reports no sibling distribution.
     */
    private boolean canDiscoverProFeedBack() {
        int state=getPreferences().loadInt(TYPE_FEEDBACK_PRO_DISCOVER+"_state",0);
        boolean classicDistribution=QcmMaker.hasSiblingDistribution();
        return state==0 && !classicDistribution;
    }

    /**
     * A positive or neutral answer to the plain store vote closes this prompt at once. Otherwise
     * it needs 21 days since the last "feed" answer. With no stored date, lastFT is 0 and the
     * elapsed time is the whole epoch time, so a first showing passes this part.
     */
    private boolean canRate5FeedBack() {
        final int freeState=getFeedBackState(TYPE_FEEDBACK_GOOGLE_PLAY);
        if(freeState==DialogInterface.BUTTON_POSITIVE ||freeState==DialogInterface.BUTTON_NEUTRAL){
            return false;
        }
        long lastFT=getFeedBackTime(TYPE_FEEDBACK_GOOGLE_PLAY+"_feed");
        long allong=System.currentTimeMillis()-lastFT;
        int st=getFeedBackState(TYPE_FEEDBACK_GOOGLE_PLAY+"_feed");

        // The same network and licence requirements as canGPFeedBack(), plus no positive or
        // neutral answer stored under the "_feed" key.
        return isNetworkSafe() && QcmMaker.getInstance().getLicenceManager().hasActivationLicence() && (allong>=TIME_KEEPING_APP_TO_BE_ADEPT && st !=DialogInterface.BUTTON_POSITIVE && st!=DialogInterface.BUTTON_NEUTRAL);
    }

    /**
     * These three prompts stay open until a positive or neutral answer. A negative or canceled
     * answer lets them return after the global interval.
     */
    private boolean canFBLFeedBack() {
        int state=getPreferences().loadInt(TYPE_FEEDBACK_FACEBOOK_LIKE+"_state",0);
        return state!=DialogInterface.BUTTON_POSITIVE && state!=DialogInterface.BUTTON_NEUTRAL;
    }
    private boolean canFBMFeedBack() {
        int state=getPreferences().loadInt(TYPE_FEEDBACK_FACEBOOK_MEMBERSHIP+"_state",0);
        return state!=DialogInterface.BUTTON_POSITIVE && state!=DialogInterface.BUTTON_NEUTRAL;
    }
    private boolean canEmailMFeedBack() {
        int state=getPreferences().loadInt(TYPE_FEEDBACK_EMAIL_US+"_state",0);
        return state!=DialogInterface.BUTTON_POSITIVE && state!=DialogInterface.BUTTON_NEUTRAL;
    }

    /**
     * The checks run in increasing order and each later match overwrites the level. With 15 days
     * since both install and first open, the level becomes "discover" and then "loyal"; "adept"
     * would need 21 days since install.
     */
    public String getUseLevel(){
        String level="beginner";
        if(isDiscoverTimePast())level="discover";
        if(isLoyaltyTimePast())level="loyal";
        if(isAdeptTimePast())level="adept";
        return level;
    }



    /**
     * The discover and adept stages count from first install, while the loyal stage below counts
     * from first open, so the three can disagree when the two times differ.
     */
    public boolean isDiscoverTimePast(){
        return QcmMaker.getFirstInstallAt()+TIME_KEEPING_APP_TO_FORCE_FEEDBACK<=System.currentTimeMillis();
    }

    public boolean isLoyaltyTimePast() {
        return QcmMaker.getFirstOpenAt()+TIME_KEEPING_APP_TO_BE_LOYAL<=System.currentTimeMillis();
    }

    public boolean isAdeptTimePast() {
        return QcmMaker.getFirstInstallAt()+TIME_KEEPING_APP_TO_BE_ADEPT<=System.currentTimeMillis();
    }

    /**
     * Reads live counters from Analytics on every call; nothing is cached here.
     */
    public boolean isItPlayer(){
        return Analytics.getInstance(applicationContext).getTotalQPlayedCount() >= COUNT_QP_PLAYED_TO_BE_A_PLAYER;
    }

    public  boolean isItCreator(){
        return Analytics.getInstance(applicationContext).getMaxQuestionPerCreationCount() >= COUNT_QUESTION_CREATED_TO_BE_A_CREATOR;
    }

    private boolean canBeQuasaTro(){
        return Analytics.getInstance(applicationContext).getMaxQuestionPerCreationCount() >=COUNT_QUESTION_CREATED_TO_BE_INTRODUCED_AS_QUASATRO;
    }

    /**
     * Global gate shared by every prompt in check(). Its steps run in order: the expired-trial
     * block, then the force flag, then the interval from the last prompt.
     */
    private boolean canFeedBack() {
        TrialManager tm = QcmMaker.getInstance().getTrialManager();
        LicenceManager lm = QcmMaker.getInstance().getLicenceManager();
        // Applies only when both managers exist. If either is null, this block is skipped and the
        // interval rules still apply.
        if (lm != null && tm != null && !lm.hasActivationLicence() && tm.isTrialExpired()) {
            return false;
        }
        long time = System.currentTimeMillis();

        // Forcing overrides the interval but not the expired-trial block above.
        if(getPreferences().loadBoolean(KEY_PREF_SHOULD_FORCE_FEEDBACK,false)){
            return true;
        }

        // Before any prompt has been shown, the interval counts from first open. A base of 0 or
        // less (for example, no first-open time recorded) disables prompts.
        long lastTime = getPreferences().loadLong(KEY_PREF_TIME_LAST_FEEDBACK,QcmMaker.getFirstOpenAt());
        if(lastTime<=0)return false;
        int lastFeedbackState=getLastFeedbackState();
        // a canceled or declined feedback is asked again sooner
        long difTime=lastFeedbackState!=STATE_CANCELED && lastFeedbackState !=DialogInterface.BUTTON_NEGATIVE ? TIME_INTERVAL_FEEDBACK : TIME_INTERVAL_AFTER_NOT_NOW_FEEDBACK;
        // Example: the last prompt at 10:00 was declined, so the next one may come from 10:00 the
        // following day. Had it been accepted, the next would wait until 10:00 two days later.
        return lastTime + difTime <=time;
    }

    public String getLastFeedbackType(){
        return getPreferences().load(KEY_PREF_TYPE_LAST_FEEDBACK);
    }
    /**
     * Returns 0 when no type is stored, which selects the 48-hour gap in canFeedBack().
     */
    private int getLastFeedbackState(){
        String lastType=getLastFeedbackType();
        if(TextUtils.isEmpty(lastType))return 0;
        return getFeedBackState(lastType);
    }
    /**
     * 0 means never answered. Other values are the button codes or STATE_CANCELED written by
     * updateFeedbackState().
     */
    public int getFeedBackState(String type){
        return getPreferences().loadInt(type+"_state",0);
    }
    public long getFeedBackTime(String type){
        return getPreferences().loadLong(type+"_date",0L);
    }
    /**
     * Treats a null context as connected, so the tests that need a network do not fail for lack of
     * a context.
     */
    private boolean isNetworkSafe(){
        return applicationContext == null ||Connectivity.isConnected(applicationContext);
    }

    /**
     * Shows the usefulness vote. The display is logged first, and the prompt is stamped in
     * preferences only after the dialog is built.
     */
    public void showUsefulnessVoteInvitation(final FragmentActivity context) {
        final Analytics analytics=Analytics.getInstance(context);
        final String contextName=context.getClass().getSimpleName().toLowerCase();
        analytics.logFeedBackDisplayed(contextName,TYPE_FEEDBACK_USEFULNESS);
        final MessageDialog md=MessageDialog.show(context, R.drawable.ic_action_white_very_happy, context.getString(R.string.title_is_app_usefulness), context.getString(R.string.message_is_app_usefulness), new String[]{
                context.getString(R.string.action_yes_enough),null, context.getString(R.string.action_not_really)
        }, new CompletionListener<Integer>() {
            @Override
            public void onComplete(Integer which) {
                if(which==DialogInterface.BUTTON_POSITIVE){
                    Toast.makeText(context,"😎 Cool...",Toast.LENGTH_SHORT).show();
                }else {
                    // The one-second delay lets this dialog close before the improvement-email
                    // dialog opens. Exceptions are caught because the activity may be gone by
                    // then.
                    QcmMaker.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                showEmailUsForImproveDialog(context);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },1000);
                }
                // Runs after either branch, so every button answer is stored and logged, including
                // the negative one that leads to the email suggestion.
                updateFeedbackState(TYPE_FEEDBACK_USEFULNESS, which);
                analytics.logFeedBackAction(context.getClass().getSimpleName().toLowerCase(), TYPE_FEEDBACK_USEFULNESS, which);
            }
        });
        // A dismissal is stored as STATE_CANCELED. That keeps the prompt eligible and lets
        // canFeedBack() allow the next prompt after only 24 hours.
        md.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                updateFeedbackState(TYPE_FEEDBACK_USEFULNESS, STATE_CANCELED);
                analytics.logFeedBackAction(context.getClass().getSimpleName().toLowerCase(), TYPE_FEEDBACK_USEFULNESS, STATE_CANCELED);
            }
        });
        // The dialog ignores outside touches, so dismissals come only from the cancel path.
        md.setCancelableOnTouchOutSide(false);

        notifyFeedbackDisplayed(TYPE_FEEDBACK_USEFULNESS);
    }

    /**
     * Follow-up to a non-positive usefulness vote. It stores no feedback state and does not stamp
     * the last prompt, so it has no effect on the global interval; it only logs analytics.
     */
    public void showEmailUsForImproveDialog(final FragmentActivity context){
        MessageDialog md = MessageDialog.show(context, R.drawable.ic_action_white_email, context.getString(R.string.title_email_us_for_improve), context.getString(R.string.message_email_us_for_improve), new String[]{
                context.getString(R.string.action_email_us)
                ,context.getString(R.string.action_never)
        }, new CompletionListener<Integer>() {
            @Override
            public void onComplete(Integer which) {
                Analytics.getInstance(context).logEmailUsForImprove("feeback",which);
                if(which==DialogInterface.BUTTON_POSITIVE){
                    Toast.makeText(context,R.string.message_email_us_about_your_need,Toast.LENGTH_LONG).show();
                    startMailTo(context);
                }else {
                    Toast.makeText(context,"😅 Oops...",Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Disabling cancel and outside touch forces a button choice.
        md.setCancelable(false);
        md.setCancelableOnTouchOutSide(false);
        md.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Analytics.getInstance(context).logEmailUsForImprove("feeback",STATE_CANCELED);
            }
        });

    }

    /**
     * Invites a store vote. The three labels cover going to the store, later, and already done.
     */
    public void showGooglePlayRateInvitation(final FragmentActivity context) {
        final Analytics analytics=Analytics.getInstance(context);
        final String contextName=context.getClass().getSimpleName().toLowerCase();
        analytics.logFeedBackDisplayed(contextName,TYPE_FEEDBACK_GOOGLE_PLAY);

        MessageDialog md = MessageDialog.show(context, R.drawable.ic_action_white_rate_star, context.getString(R.string.title_invite_google_play_vote), context.getString(R.string.message_invite_google_play_vote), new String[]{
                context.getString(R.string.action_letsgo_voting)
                ,context.getString(R.string.action_later)
                ,context.getString(R.string.action_already_done)
        }, new CompletionListener<Integer>() {
            @Override
            public void onComplete(Integer which) {
                // The state is saved before the store opens, so startGooglePlay() already sees the
                // vote as done and skips its encouragement toast.
                updateFeedbackState(TYPE_FEEDBACK_GOOGLE_PLAY, which);
                if(which==DialogInterface.BUTTON_POSITIVE){
                    FeedbackManager.startGooglePlay(context);
                    analytics.logCommunication("feeback",TYPE_FEEDBACK_GOOGLE_PLAY+"_"+contextName);
                }
                analytics.logFeedBackAction(context.getClass().getSimpleName().toLowerCase(), TYPE_FEEDBACK_GOOGLE_PLAY, which);
            }
        });
        md.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                updateFeedbackState(TYPE_FEEDBACK_GOOGLE_PLAY, STATE_CANCELED);
                analytics.logFeedBackAction(context.getClass().getSimpleName().toLowerCase(), TYPE_FEEDBACK_GOOGLE_PLAY, STATE_CANCELED);
            }
        });
        md.setCancelable(false);
        md.setCancelableOnTouchOutSide(false);
        notifyFeedbackDisplayed(TYPE_FEEDBACK_GOOGLE_PLAY);
    }

    /**
     * Shows the update notes and returns the dialog so callers can keep a handle. Onboarding
     * follows each outcome: after reading the notes, otherwise right away.
     */
    public Dialog showUpdateInfoDialog(final FragmentActivity context){
        final Analytics analytics=Analytics.getInstance(context);
        final Dialog md=DialogFactory.showMessage(context,R.drawable.ic_action_white_very_happy,context.getString(R.string.title_update_info_quiziest),context.getString(R.string.message_update_info_quiziest),new String[]{context.getString(R.string.action_get_more_about),context.getString(R.string.action_continue)}, new Dialog.EventClickListener(){
            @Override
            public void onClick(Dialog dialog, int button) {
                // Any button press stores its code, which closes checkUpdateInfoPublish() for
                // good.
                updateFeedbackState(TYPE_FEEDBACK_UPDATE_INFO, button);
                analytics.logFeedBackAction(context.getClass().getSimpleName().toLowerCase(), TYPE_FEEDBACK_UPDATE_INFO, button);

                if(button==DialogInterface.BUTTON_POSITIVE){
                    MarkdownActivity.start(context,null,"https://docs.example/documentations/update-info/readme-2.6-"+QcmMaker.getInstance().getCurrentLocale().getLanguage()+".md");
                    // Waits until MySpaceActivity resumes after the notes screen closes, so the
                    // onboarding runs on that screen rather than under the notes.
                    ActivityLifecycleTaskRunner.planToRun(QcmMaker.getInstance(),MySpaceActivity.class, new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context,"onboarding-update",Toast.LENGTH_SHORT).show();
                            OnBoardingManager.getInstance().start(context,"home","update_info",true);
                        }
                    },ActivityLifecycleTaskRunner.WHEN_ACTIVITY_RESUMED);
                }else{
                    OnBoardingManager.getInstance().start(context,"home","update_info",true);
                }
            }
        });
        md.setMessageTextToHtmlType();
        md.setLockScreenOrientationEnable(true);
        md.setCancelableOnTouchOutSide(false);
        // A cancel also starts the onboarding, so it runs whichever way the dialog closes.
        md.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                updateFeedbackState(TYPE_FEEDBACK_UPDATE_INFO, STATE_CANCELED);
                analytics.logFeedBackAction(context.getClass().getSimpleName().toLowerCase(), TYPE_FEEDBACK_UPDATE_INFO, STATE_CANCELED);
                OnBoardingManager.getInstance().start(context,"home","update_info",true);
            }
        });
        notifyFeedbackDisplayed(TYPE_FEEDBACK_UPDATE_INFO);
        return md;
    }

    /**
     * Asks an eligible user to rate the update. Its state key is separate from the store vote's,
     * but a positive answer also marks the store vote as positive.
     */
    public Dialog showRateUpdateInfoDialog(final FragmentActivity context){
        final Analytics analytics=Analytics.getInstance(context);
        String[] buttons=new String[]{context.getString(R.string.action_rate_app),context.getString(R.string.action_later),context.getString(R.string.action_already_done)};
        // When connected, the middle "later" label is replaced with null, leaving only the rate
        // and already-done labels.
        if(Connectivity.isConnected(context)){
            buttons=new String[]{context.getString(R.string.action_rate_app),null,context.getString(R.string.action_already_done)};
        }
        final Dialog md=DialogFactory.showMessage(context,R.drawable.ic_action_white_very_happy,context.getString(R.string.title_update_rate_translation),context.getString(R.string.message_update_rate_translation),buttons, new Dialog.EventClickListener(){
            @Override
            public void onClick(Dialog dialog, int button) {
                // Here the store opens before the store vote state is saved, so startGooglePlay()
                // may still show its encouragement toast.
                if(button==DialogInterface.BUTTON_POSITIVE){
                    FeedbackManager.startGooglePlay(context);
                    updateFeedbackState(TYPE_FEEDBACK_GOOGLE_PLAY, button);
                }
                // Stored on every button press. Only a stored negative answer lets
                // checkUpdateRate() show the prompt again.
                updateFeedbackState(TYPE_FEEDBACK_UPDATE_RATING, button);
                analytics.logFeedBackAction(context.getClass().getSimpleName().toLowerCase(), TYPE_FEEDBACK_UPDATE_RATING, button);
                OnBoardingManager.getInstance().start(context,"home","rate_us_later");
            }
        });

        md.setLockScreenOrientationEnable(true);
        md.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                updateFeedbackState(TYPE_FEEDBACK_UPDATE_RATING, STATE_CANCELED);
                analytics.logFeedBackAction(context.getClass().getSimpleName().toLowerCase(), TYPE_FEEDBACK_UPDATE_RATING, STATE_CANCELED);
            }
        });

        notifyFeedbackDisplayed(TYPE_FEEDBACK_UPDATE_RATING);
        return md;
    }

    /**
     * Shortcut with the default title, the feedback key "mn" and no listener.
     */
    public MessageDialog showGooglePlayForceRate5StarsInvitation(FragmentActivity context){
        return showGooglePlayForceRate5StarsInvitation(context,null,"mn",null);
    }
    /**
     * Five-star rating prompt whose answer is stored under "gplay_vote_" + feedback, separately
     * for each calling context. The listener is told of every button answer except an offline
     * positive one. A cancel is only logged, so its key keeps the earlier state.
     */
    public MessageDialog showGooglePlayForceRate5StarsInvitation(final FragmentActivity context,String title,String feedback,final CompletionListener<Integer> listener) {
        // With feedback "feed", this key is "gplay_vote_feed", the one canRate5FeedBack() reads.
        final String tm = TYPE_FEEDBACK_GOOGLE_PLAY + "_" + feedback;
        final Analytics analytics = Analytics.getInstance(context);
        final String contextName = context.getClass().getSimpleName().toLowerCase();
        analytics.logFeedBackDisplayed(contextName, tm);

        // An empty or null title falls back to the standard vote title.
        MessageDialog md = MessageDialog.show(context, R.drawable.ic_action_white_rate_star, TextUtils.isEmpty(title)?context.getString(R.string.title_invite_google_play_vote):title, context.getString(R.string.message_invite_google_play_force_5_starts_vote), new String[]{
                context.getString(R.string.action_rate_app)
                , context.getString(R.string.action_later)
                , context.getString(R.string.action_already_done)
        }, new CompletionListener<Integer>() {
            @Override
            public void onComplete(Integer which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // When offline, a positive answer saves nothing and does not notify the
                    // listener. The retry reopens this prompt with the same title, key and
                    // listener, so the answer is then stored and notified as usual.
                    if (!Connectivity.isConnected(context)) {
                        MessageDialog md = DialogFactory.showConnectionNeeded(context, new Runnable() {
                            @Override
                            public void run() {
                                showGooglePlayForceRate5StarsInvitation(context, title, feedback, listener);
                            }
                        });
                        md.setCancelable(false);
                        md.setCancelableOnTouchOutSide(false);
                        return;
                    }

                    // Also marks the plain store vote as positive, which closes canGPFeedBack()
                    // and canRate5FeedBack() from then on.
                    updateFeedbackState(TYPE_FEEDBACK_GOOGLE_PLAY, which);
                    FeedbackManager.startGooglePlay(context);
                    analytics.logCommunication("feeback", tm + "_" + contextName);
                    if(listener!=null){
                        listener.onComplete(which);
                    }
                }

                else{
                    Toast.makeText(context,R.string.message_hope_to_see_you_soon,Toast.LENGTH_LONG).show();
                    if(listener!=null){
                        listener.onComplete(which);
                    }
                }
                // Runs after both branches, so the per-context key records negative and neutral
                // answers as well as positive ones.
                updateFeedbackState(tm, which);
                analytics.logFeedBackAction(context.getClass().getSimpleName().toLowerCase(), tm, which);
            }
        });
        md.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                analytics.logFeedBackAction(context.getClass().getSimpleName().toLowerCase(), tm, STATE_CANCELED);
            }
        });
        md.setCancelable(false);
        md.setCancelableOnTouchOutSide(false);
        // Stamps the generic store-vote type rather than the per-context key, so canFeedBack()
        // picks its interval from the plain store vote's state.
        notifyFeedbackDisplayed(TYPE_FEEDBACK_GOOGLE_PLAY);
        return md;

    }



    /**
     * Email suggestion shown when the user does not give five stars. Like the improvement dialog,
     * it only logs and stores no feedback state.
     */
    public void showEmailUsAbout5StarLackDialog(final FragmentActivity context){
        MessageDialog md = MessageDialog.show(context, R.drawable.ic_action_white_email, context.getString(R.string.title_email_us_about_5stars_lak), context.getString(R.string.message_email_about_5stars_lak), new String[]{
                context.getString(R.string.action_email_us)
                ,context.getString(R.string.action_never)
        }, new CompletionListener<Integer>() {
            @Override
            public void onComplete(Integer which) {
                Analytics.getInstance(context).logEmailUsForImprove("feeback",which);
                if(which==DialogInterface.BUTTON_POSITIVE){
                    Toast.makeText(context,R.string.message_email_us_about_your_need,Toast.LENGTH_LONG).show();
                    startMailTo(context);
                }else {
                    Toast.makeText(context,"😅 Oops...",Toast.LENGTH_SHORT).show();
                }
            }
        });
        md.setCancelable(false);
        md.setCancelableOnTouchOutSide(false);
        md.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Analytics.getInstance(context).logEmailUsForImprove("feeback",STATE_CANCELED);
            }
        });

    }

    /**
     * Writes the answer code and the current time under "<type>_state" and "<type>_date". The date
     * is what canRate5FeedBack() measures its 21 days from.
     */
    public void updateFeedbackState(String type, int action) {
        getPreferences().save(type+"_state", action);
        getPreferences().save(type+"_date", System.currentTimeMillis());
    }
    /**
     * Called when a prompt appears, not when it is answered, so the interval counts from display
     * time. It also ends any forced request.
     */
    public void notifyFeedbackDisplayed(String type){
        getPreferences().save(KEY_PREF_TIME_LAST_FEEDBACK,System.currentTimeMillis());
        getPreferences().save(KEY_PREF_TYPE_LAST_FEEDBACK,type);
        getPreferences().save(KEY_PREF_SHOULD_FORCE_FEEDBACK,false);
    }

    /**
     * Builds a Preferences view of the "feedback" file on each call; every read here goes through
     * it, so no value is held in this class.
     */
    Preferences getPreferences() {
        return (Preferences) new Preferences(QcmMaker.getInstance2()).getFile(NAME_SPACE);
    }
    /**
     * Invites the user to like the social page; a positive answer opens it through
     * startFaceBook().
     */
    public void showFBPageLikeInvitation(final FragmentActivity context) {
        Analytics analytics=Analytics.getInstance(context);
        final String contextName=context.getClass().getSimpleName().toLowerCase();
        analytics.logFeedBackDisplayed(contextName,TYPE_FEEDBACK_FACEBOOK_LIKE);
        MessageDialog md = MessageDialog.show(context, R.drawable.ic_action_white_rate_up, context.getString(R.string.title_invite_facebook_like), context.getString(R.string.message_invite_facebook_like), new String[]{
                context.getString(R.string.action_letsgo_fb_liking)
                , context.getString(R.string.action_later)
                , context.getString(R.string.action_never)
        }, new CompletionListener<Integer>() {
            @Override
            public void onComplete(Integer which) {
                // The state is saved before the page opens, so it is kept even if opening the page
                // throws.
                updateFeedbackState(TYPE_FEEDBACK_FACEBOOK_LIKE, which);
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    FeedbackManager.startFaceBook(context);
                }
                analytics.logFeedBackAction(context.getClass().getSimpleName().toLowerCase(), TYPE_FEEDBACK_FACEBOOK_LIKE, which);
            }
        });
        md.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                updateFeedbackState(TYPE_FEEDBACK_FACEBOOK_LIKE, STATE_CANCELED);
                analytics.logFeedBackAction(context.getClass().getSimpleName().toLowerCase(), TYPE_FEEDBACK_FACEBOOK_LIKE, STATE_CANCELED);
            }
        });
        md.setCancelableOnTouchOutSide(false);

        notifyFeedbackDisplayed(TYPE_FEEDBACK_FACEBOOK_LIKE);
    }

    /**
     * Invites the user to join the social group. A positive answer opens the page and logs a
     * community event named after the screen.
     */
    public void showFBGroupMemberShipInvitation(final FragmentActivity context) {
        Analytics analytics=Analytics.getInstance(context);
        final String contextName=context.getClass().getSimpleName().toLowerCase();
        analytics.logFeedBackDisplayed(contextName,TYPE_FEEDBACK_FACEBOOK_MEMBERSHIP);
        MessageDialog md = MessageDialog.show(context, R.drawable.ic_action_white_group_add, context.getString(R.string.title_invite_facebook_group_membership), context.getString(R.string.message_invite_facebook_group_membership), new String[]{
                context.getString(R.string.action_letsgo_fbg_join)
                , context.getString(R.string.action_later)
                , context.getString(R.string.action_never)
        }, new CompletionListener<Integer>() {
            @Override
            public void onComplete(Integer which) {
                // Positive and neutral answers close canFBMFeedBack(); negative and canceled ones
                // leave it open.
                updateFeedbackState(TYPE_FEEDBACK_FACEBOOK_MEMBERSHIP, which);
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    app.engine.FeedbackManager.openFacebookPage(context);
                    analytics.logCommunity("feeback_"+context.getClass().getSimpleName());
                }
                analytics.logFeedBackAction(context.getClass().getSimpleName().toLowerCase(), TYPE_FEEDBACK_FACEBOOK_MEMBERSHIP, which);
            }
        });
        md.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                updateFeedbackState(TYPE_FEEDBACK_FACEBOOK_MEMBERSHIP, STATE_CANCELED);
                analytics.logFeedBackAction(context.getClass().getSimpleName().toLowerCase(), TYPE_FEEDBACK_FACEBOOK_MEMBERSHIP, STATE_CANCELED);
            }
        });
        md.setCancelableOnTouchOutSide(false);

        notifyFeedbackDisplayed(TYPE_FEEDBACK_FACEBOOK_MEMBERSHIP);
    }
    /**
     * Invites the user to email about improvements. A positive answer opens a mail composer with a
     * prefilled subject and logs a "mailto" communication.
     */
    public void showEmailUsInvitation(final FragmentActivity context) {
        Analytics analytics=Analytics.getInstance(context);
        final String contextName=context.getClass().getSimpleName().toLowerCase();
        analytics.logFeedBackDisplayed(contextName,TYPE_FEEDBACK_EMAIL_US);
        MessageDialog md = MessageDialog.show(context,context.getString(R.string.title_invite_email_us),context.getString(R.string.message_invite_email_us), new String[]{
                context.getString(R.string.action_email_us)
                , context.getString(R.string.action_not_now)
                , context.getString(R.string.action_never)
        }, new CompletionListener<Integer>() {
            @Override
            public void onComplete(Integer which) {
                updateFeedbackState(TYPE_FEEDBACK_EMAIL_US, which);
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    sendEmail(context, context.getString(R.string.txt_email_subject_about_app_improvements, "1.1.7"),null);
                    Toast.makeText(context,R.string.message_encouragement_email_sent,Toast.LENGTH_LONG).show();
                    // Logging "mailto" is what later makes checkEmailUs() return false.
                    analytics.logCommunication("feeback","mailto");
                }
                analytics.logFeedBackAction(context.getClass().getSimpleName().toLowerCase(), TYPE_FEEDBACK_EMAIL_US, which);
            }
        });
        md.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                updateFeedbackState(TYPE_FEEDBACK_EMAIL_US, STATE_CANCELED);
                analytics.logFeedBackAction(context.getClass().getSimpleName().toLowerCase(), TYPE_FEEDBACK_EMAIL_US, STATE_CANCELED);
            }
        });
        md.setCancelableOnTouchOutSide(false);

        notifyFeedbackDisplayed(TYPE_FEEDBACK_EMAIL_US);
    }

    /**
     * Share invitation stored under "become_sharer". It stamps the last prompt like the others but
     * is not among the types check() handles.
     */
    public void showShareCreationInvitation(final FragmentActivity context) {
        final Analytics analytics=Analytics.getInstance(context);
        MessageDialog md = MessageDialog.show(context,context.getString(R.string.title_invite_google_play_vote),context.getString(R.string.message_invite_google_play_vote), new String[]{
                context.getString(R.string.message_lets_go)
                , context.getString(R.string.action_not_now)
                , context.getString(R.string.action_never)
        }, new CompletionListener<Integer>() {
            @Override
            public void onComplete(Integer which) {
                updateFeedbackState(TYPE_FEEDBACK_BECOME_SHARER, which);
                if (which == DialogInterface.BUTTON_POSITIVE) {

                }
            }
        });
        md.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                updateFeedbackState(TYPE_FEEDBACK_BECOME_SHARER, STATE_CANCELED);
                analytics.logFeedBackAction(context.getClass().getSimpleName().toLowerCase(), TYPE_FEEDBACK_BECOME_SHARER, STATE_CANCELED);
            }
        });
        md.setCancelableOnTouchOutSide(false);

        notifyFeedbackDisplayed(TYPE_FEEDBACK_BECOME_SHARER);
    }


    /**
     * Opens the store page with the encouragement toast enabled.
     */
    public static boolean startGooglePlay(Activity context) {
        return startGooglePlay(context,true);
    }
    /**
     * Returns true when the store activity started and false when starting it threw, for example
     * when no app handles the market URI.
     */
    public static boolean startGooglePlay(Activity context,boolean informAboutLack) {
        try{
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The market URI targets this app's own package name.
        i.setData(Uri.parse("market://details?id=" + context.getPackageName()));
        context.startActivity(i);
        FeedbackManager manager=FeedbackManager.getInstance();
            LicenceManager lm=LicenceManager.getInstance();
            // The toast runs only if every condition holds: requested, store vote not yet positive
            // or neutral, an activation licence, and either a liker of the app or a creator past
            // 14 days since first open. It runs after the activity starts, so it shows over the
            // store.
            if(informAboutLack && !manager.isGoogleFeedbackDone() && (lm!=null && lm.hasActivationLicence()) && (manager.isAppLiker() || (manager.isItCreator() && manager.isLoyaltyTimePast()))) {
                Toast.makeText(context,R.string.message_encouragement_google_play_star,Toast.LENGTH_LONG).show();
            }
        return true;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Opens the mail composer with the current-version subject, then shows the encouragement toast
     * right away, without waiting for the mail to be sent.
     */
    public static void startMailTo(Activity context) {
        sendEmail(context,context.getString(R.string.txt_email_subject_about_current_version_lake_improvements,"1.1.7"),null);
        Toast.makeText(context,R.string.message_encouragement_email_sent,Toast.LENGTH_LONG).show();
    }
    /**
     * Opens the social page in whatever app handles the link. Unlike startGooglePlay(), this does
     * not catch a failure to start the activity.
     */
    public static void startFaceBook(Activity context) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://social-page.example/app/"));
        context.startActivity(i);
        Toast.makeText(context,R.string.message_encouragement_facebook_like,Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a mailto URI to the fixed support address and opens a composer. A null context does
     * nothing, and any failure is shown to the user rather than thrown.
     */
    public static void sendEmail(Context context, String subject, String content) {
        if(context==null)return;

        try {
            String uri = "mailto:" + Uri.encode(FEEDBACK_EMAIL);
            StringBuilder urlBuilder = new StringBuilder(uri);
            if (subject != null) {
                String credential = QcmMaker.getInstanceId();
                // The instance id is appended to the subject after "@" unless it is empty or
                // "unknown". The subject "Help" becomes "Help@<id>" before encoding.
                urlBuilder.append("?subject=" + Uri.encode(subject + (TextUtils.isEmpty(credential) || credential.equals("unknown") ? "" : "@" + credential)));
            }

            if (content != null) urlBuilder.append("&body=" + Uri.encode(content));
            uri = urlBuilder.toString();
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
            // A non-activity context must start activities in a new task, otherwise the platform
            // refuses the start.
            if (!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(intent);
        }catch (Exception e){
            // Activities get a dialog saying no app can handle the action; other contexts get a
            // short toast.
            if(context instanceof  Activity){
                DialogFactory.showNoApplicationToHandleThisAction((FragmentActivity) context);
            }else{
                Toast.makeText(context,R.string.message_something_gone_wrong,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Deletes the stored answer and date for one type, so its can and check tests read the default
     * 0 again.
     */
    public void reset(String feedback) {
        getPreferences().clear(feedback+"_state");
        getPreferences().clear(feedback+"_date");
    }
}
