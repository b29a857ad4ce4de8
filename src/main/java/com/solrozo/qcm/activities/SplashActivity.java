/*
 * Shows a splash screen while a chain of promise callbacks runs: engine start, URI routing and
 * integrity check, component initialization with an animated progress bar, a wait for any running
 * version upgrade, and finally routing to the next screen. A failed integrity check stops the
 * chain with a toast. Navigation is delayed so the splash stays visible for a minimum time counted
 * from startTime, and that minimum is longer when the last display was over five minutes ago. The
 * next screen depends on whether a caller expects a result, whether update info is due, billing
 * readiness and licence state.
 */
package com.solrozo.qcm.activities;

import promise.Promise;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.QuasatroApp;
import app.engine.EngineChecker;
import app.engine.FeedbackManager;
import app.engine.VersionUpgrader;
import app.resid.MenuIds;
import app.resid.ResourceIds;
import app.resid.StringIds;
import app.util2.ScreenUtils;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.Monetizations;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.solrozo.qcm.utils.IntegrityChecker;
import com.solrozo.qcm.workers.MessagingService;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SplashActivity extends AppCompatActivity  {

    TextView versionText;
    TextView statusText;
    ProgressBar progressBar;
    /**
     * Runs navigateRunnable. It is cleared before each reschedule, on back, and on a finishing
     * destroy, so at most one navigation is pending.
     */
    final Handler handler = new Handler();
    VersionUpgrader upgrader;
    /**
     * Reset in both onCreate and onStart, so the minimum display time counts from the latest
     * start.
     */
    long startTime;


    /**
     * Starts from the bar's current value, or from 0 when there is no bar.
     */
    private ValueAnimator animateProgressFromCurrent(long duration, int to){
        return animateProgress(duration, progressBar !=null? progressBar.getProgress(): 0, to);
    }

    /**
     * Returns null without animating when the bar is already at or past the target. Otherwise it
     * runs an int animator that writes each frame's value into the bar, and the caller may end it
     * early.
     */
    private ValueAnimator animateProgress(long duration, int from, int to){

        if (progressBar.getProgress() >= to){
            return null;
        }

        ValueAnimator animator = ValueAnimator.ofInt(from, to).setDuration(duration);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progressBar.setProgress((int)animation.getAnimatedValue());
            }
        });



        animator.start();

        return animator;
    }



    /**
     * The stored time is written by navigateRunnable. It defaults to now, so the first ever launch
     * yields about 0.
     */
    private long elapsedSinceLastDisplay(){
        return System.currentTimeMillis() - QuasatroApp.getStorage("SplashActivity").getLong("key_last_display_time", System.currentTimeMillis());
    }


    /**
     * Steps are tried in order. A finishing activity does nothing. A caller waiting for a result
     * gets RESULT_OK. Update info that has not been skipped opens the update welcome. Billing that
     * is created but not ready is waited on. No licence manager, or a valid licence, goes home.
     * Otherwise the welcome screen is tried, and home is the fallback.
     */
    private void navigateNext(){

        if (isFinishing()){
            return;
        }

        if (getCallingActivity() != null){
            setResult(RESULT_OK);
            finish();
            return;
        }

        if (FeedbackManager.shouldShowFeedbackFor(this, "update_info") && !QcmMaker.getLaunchState().isUpdateWelcomeSkipped()){
            MessagingService.suppressUntilEvent("edit_saving", "edit_cancellation", "exercise.signal");
            startActivity(new Intent(this, UpdateWelcomeV2Activity.class));
            finish();
            return;
        }


        final LicenceManager licenceManager = Monetizations.getProvider();

        if (BillingManager.isInstanceCreated() && !BillingManager.isReady()){
            Monetizer.getInstance().awaitReady().then(result -> navigateAfterMonetization((Promise.PromiseResult) result));
        }
        else if (licenceManager == null || licenceManager.isLicensed()){
            finishStartup();
        }
        else if (!isFinishing() && openWelcome(true)){
            finish();
        }
        else {
            finishStartup();
        }
    }

    /**
     * Called once the monetizer is ready. If the welcome screen is not launched it goes home;
     * finish is called either way.
     */
    private void navigateAfterMonetization(Promise.PromiseResult result){
        if (!isFinishing()){
            if (!openWelcome(true)){
                finishStartup();
            }
            finish();
        }
    }

    private void onConfigChecked(QcmMaker maker, Promise.PromiseResult result){
        Log.d("SplashActivity", "I_checked");
        verifyIntegrityResult(maker, result);
    }

    private void onEngineStarted(QcmMaker maker, Promise.PromiseResult result){
        Log.d("SplashActivity", "engine_started");
        QcmMaker.getAnalytics().checkExpiredTrial();
        checkIntegrity(maker);
    }

    /**
     * Ending the animator jumps the bar to its final value before navigation is prepared.
     */
    private void onComponentInitialized(ValueAnimator animator, Promise.PromiseResult result){

        if (animator != null){
            animator.end();
        }
        Log.d("SplashActivity", "component_initialized");
        prepareNavigation();
    }


    /**
     * With check true the answer comes from checkAndLaunch; with false the welcome screen is
     * launched unconditionally and true is returned. Every call here passes true.
     */
    private boolean openWelcome(boolean check){
        if (check){
            return WelcomeActivity.checkAndLaunch(this);
        }
        WelcomeActivity.launch(this);
        return true;
    }


    private void finishStartup(){
        if (FeedbackManager.shouldShowFeedbackFor(this, "usefulness", "gplay_rate_5_stars", "gplay_vote",
                "pro_discover", "fbk_like", "fbk_gp_join", "update_info", "update_rating")){
            MessagingService.suppressUntilEvent("edit_saving", "edit_cancellation", "exercise.signal");
        }
        QcmMaker.launchHome(SplashActivity.this);
        SplashActivity.this.finish();
    }

    /**
     * minDuration is 800 ms when the last display was over 300000 ms ago, else 500 ms. Example:
     * min 500 and 200 ms elapsed gives dd = 300, which is below 500, so it waits the full 500. Min
     * 800 and 1200 ms elapsed gives dd = -400, so it navigates at once.
     */
    private synchronized void scheduleNavigation(){

        long minDuration = elapsedSinceLastDisplay() > 300_000? 800: 500;

        progressBar.setVisibility(View.INVISIBLE);
        final String welcomeMessage = getString(ResourceIds.message_starting);
        // Drops the last three characters of the message before wrapping it; a message shorter
        // than three characters would make substring throw.
        statusText.setText(">>"+welcomeMessage.substring(0, welcomeMessage.length() - 3)+"<<");

        long dd = minDuration - (System.currentTimeMillis() - startTime);

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (dd < 0){
            navigateRunnable.run();
        }
        else {
            handler.postDelayed(navigateRunnable, dd < 500? minDuration: dd);
        }
    }


    /**
     * If the URI router handles the intent, the splash just finishes. Otherwise the integrity
     * check runs, or a toast is shown and the activity finishes when there is no maker.
     */
    private void checkIntegrity(final QcmMaker maker){
        if (QcmMaker.getUriRouter().handle(this)){
            finish();
        } else if (maker != null){
            Log.d("SplashActivity", "I_checkup");
            IntegrityChecker.checkIntegrity(this)
                    .then(result -> onConfigChecked(maker, (Promise.PromiseResult) result));

        } else {
            ToastHelper.makeToastFromResource(this, ResourceIds.error_integrity_check, 1).show();
            finish();
        }


    }


    /**
     * Only a valid result unlocks orientation handling and starts loading. An invalid one shows a
     * toast and logs an event without finishing or navigating.
     */
    private void verifyIntegrityResult(QcmMaker maker, Promise.PromiseResult result){
        final EngineChecker.CheckResult checkResult = (EngineChecker.CheckResult) result.getResult();
        if (checkResult != null && checkResult.isValid()){
            ScreenUtils.toggleOrientationLock(this);
            SplashActivity.this.startProgressAndLoad(maker);
        }

        else if (!SplashActivity.this.isFinishing()){

            ToastHelper.makeToastFromResource(this, ResourceIds.error_integrity_check, 1).show();
            AnalyticsTracker.getInstance(this).logSystemEventName("integrity_check_go_away");
        }


    }


    /**
     * With no upgrade running, navigation is scheduled right away. Otherwise a listener shows
     * upgrade progress and schedules navigation when the upgrade completes, removing itself first.
     */
    private synchronized void prepareNavigation(){

        upgrader = QcmMaker.getInstance2().getProfileState();

        if (!upgrader.isRunning()){
            Log.d("SplashActivity", "prepareNavigationToNextActivity:navigate_next");
            scheduleNavigation();
        }
        else {
            Log.d("SplashActivity", "wait_billing_manager_to_start");
            upgrader.addListener(new VersionUpgrader.UpgradeListener() {

                int lastProgress = -1;
                @Override
                public void onStart(int id, int inc) {
                    progressBar.setIndeterminate(true);
                    statusText.setText(SplashActivity.this.getString(ResourceIds.message_progress_format, "0%")+
                            "\n"+SplashActivity.this.getString(ResourceIds.message_loading));
                }

                @Override
                public void onProgress(int id, int inc, int progress, int max) {
                    if (progressBar.isIndeterminate()) {
                        progressBar.setIndeterminate(false);
                    }
                    // On the first progress call, the bar's current value becomes an offset and
                    // the upgrade's max is added to the bar's max. Example: bar at 100 and max 50
                    // gives a max of 150; progress 25 shows 125, and 100*125/150 gives 83%.
                    if (lastProgress < 0){
                        lastProgress = progressBar.getProgress();
                        progressBar.setMax(lastProgress +max);
                        progressBar.setVisibility(View.VISIBLE);
                        statusText.setVisibility(View.VISIBLE);
                    }
                    progress += lastProgress;
                    progressBar.setProgress(progress, true);
                    statusText.setText(getString(ResourceIds.message_progress_format, (100*progress/progressBar.getMax())+"%"));
                }

                @Override
                public void onComplete(int id, int inc, boolean success) {
                    upgrader.removeListener(this);
                    scheduleNavigation();
                }
            });

        }
    }



    /**
     * Cancels any view animation, fills the bar, and records this display time for the next
     * launch's minimum duration before navigating.
     */
    private final Runnable navigateRunnable = new Runnable() {
        @Override
        public void run() {
            Animation anim = progressBar.getAnimation();
            if (anim != null) {
                anim.cancel();
            }
            progressBar.setProgress(100);
            QuasatroApp.getStorage("SplashActivity").putLong("key_last_display_time", System.currentTimeMillis());
            navigateNext();
        }
    };


    /**
     * Animates toward 100 over 5000 ms unless an upgrade is running, in which case the bar turns
     * indeterminate and there is no animator to end. Initialization is allowed 5000 ms.
     */
    private void startProgressAndLoad(final QcmMaker maker){
        final ValueAnimator anim;
        if (!VersionUpgrader.getInstance().isRunning()){
            anim = animateProgressFromCurrent(5000, 100);

        }
        else {
            anim = null;
            if (progressBar != null){
                progressBar.setIndeterminate(true);
            }
        }

        maker.ensureInitialized(5000)
                .onComplete(result -> onComponentInitialized(anim, (Promise.PromiseResult) result));
    }

    @Override
    public void onBackPressed() {
        // Cancels pending navigation; while an upgrade runs, the task is also moved to the
        // background before the default back.
        handler.removeCallbacksAndMessages(null);

        if (upgrader != null && upgrader.isRunning()){
            moveTaskToBack(true);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MenuIds.activity_splash);

        startTime = System.currentTimeMillis();

        progressBar = findViewById(StringIds.progress_bar);
        versionText = findViewById(StringIds.text_year);
        statusText = findViewById(StringIds.text_status);
        String version = getString(ResourceIds.footer_year_format, new SimpleDateFormat("yyyy").format(new Date()));
        versionText.setText(version);
        final QcmMaker maker = QcmMaker.getInstance2();


        maker.ensureEngineStarted()
                .onComplete(result -> SplashActivity.this.onEngineStarted(maker, (Promise.PromiseResult) result));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending callbacks are cleared only when the activity is really finishing.
        if (isFinishing()){
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the URI router reads the new one.
        setIntent(intent);
        if (QcmMaker.getUriRouter().handle(this)){
            finish();
        }
    }

    @Override
    protected void onStart() {

        super.onStart();
        startTime =System.currentTimeMillis();
    }
}
