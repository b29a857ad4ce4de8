/*
 * Runs the screen where a user enters an eight-character activation code and submits it through
 * ActivationCodeManager. On success, a focus poller closes the screen. On failure, each kind of
 * exception and status code is turned into a titled dialog. From the third ActivationException
 * onward, a 60-second countdown replaces the validate button's click handler. The countdown
 * survives recreation through the saved instance state, and survives a fresh launch through a
 * timestamp in the "active_c_aty" preference store. Licence exceptions that carry a licence open a
 * recovery dialog instead, which can re-register that licence and feeds its outcome back into the
 * same success and error callbacks.
 */
package com.solrozo.qcm.monetizations.app.uis.activities;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import progress.ConfirmationOptions;

import promise.Promise;

import app.storage.PreferenceStore;

import app.util.PromiseWaiter;
import app.util.Triplet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import res.R;

import app.events2.ButtonBarHelper;
import app.events2.FocusPoller;
import app.events2.LinkHandler;

import app.premium.PriceFormatter;
import app.premium.PremiumDialogs;

import app.util2.DeviceUtils;
import app.util2.StringUtils;

import com.solrozo.qcm.activities.DialogActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.ActivationCodeManager;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.solrozo.qcm.utils.TextCodec;
import com.solrozo.qcm.utils.UriHelper;

import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeoutException;

public class ActivationCodeActivity extends AppCompatActivity implements LinkHandler.LinkClickListener
    , View.OnClickListener, TextView.OnEditorActionListener
    , ButtonBarHelper.ButtonBarListener
{
    TextView descriptionText;
    TextView rateLimitText;
    View cancelButton;
    EditText codeInput;
    Button validateButton;
    /**
     * Attached in onResume and detached in onPause; while attached it reports keyboard height
     * changes to onKeyboardStateChanged.
     */
    ButtonBarHelper activityMonitor;
    AnalyticsTracker analytics;
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts ActivationException failures in this screen; saved in onSaveInstanceState so a
     * rotation does not reset it.
     */
    int fakeCodeCount = 0;
    /**
     * Null when no countdown is running, otherwise the countdown's progress from 0 to 1; written
     * on every animation frame so onSaveInstanceState can resume at the same point.
     */
    Float rateLimitFraction;

    /**
     * Same store name that restoreRateLimit reads, so the countdown timestamp written here is
     * found on the next launch.
     */
    private PreferenceStore getActivityPrefs(){
        return QcmMaker.getInstance2().getPreferences("active_c_aty");
    }

    /**
     * Finishes only when the poller reports true; a false report leaves the poller watching.
     */
    private void finishAfterDialog(FocusPoller dialogPoller,
        boolean dialogDismissed)
    {
        if(dialogDismissed){
            dialogPoller.stopWatching();
            finish();
        }
    }

    /**
     * The screen closes the first time the poller reports true, through finishAfterDialog.
     */
    private void showActivationDialog(Entitlement licence){
        FocusPoller poller = new FocusPoller(this);
        poller.startWatching((focused)->finishAfterDialog(poller, focused));
    }

    /**
     * Shown instead of submitting while the countdown runs; the animator's current int value is
     * the number of seconds left.
     */
    private void showRateLimitToast(ValueAnimator anim, View view){
        DeviceUtils.vibrate2(this, 40L);
        Toast.makeText(this, getString(R.string.rate_limit_wait_toast,
            anim.getAnimatedValue()+""), Toast.LENGTH_SHORT)
        .show();
    }

    /**
     * Checks run in order: an empty code gets the empty-code dialog, then any length other than 8
     * gets the length dialog. For example, "ABC" passes the first check and stops at the second,
     * so no request is sent.
     */
    private void submitCode(){
        String code = codeInput.getText().toString();
        DeviceUtils.hideKeyboard(this);
        codeInput.clearFocus();
        if(StringUtils.isEmpty(code)){
            DialogHelper.buildMessage(this, R.drawable.ic_validation
                , getString(R.string.empty_code_title)
                , getString(R.string.empty_code_message, "8"))
                ;
            return;
        }
        if(code.length() != 8){
            DialogHelper.buildMessage(this, R.drawable.ic_validation
                , getString(R.string.invalid_code_length_title)
                , getString(R.string.invalid_code_length_message, "8"))
                ;
            return;
        }
        // Shared between the direct success path and the recovery dialog, so a licence registered
        // later also closes the screen.
        Promise.PromiseCallback showDialog = (licence)->
            showActivationDialog((Entitlement) licence)
            ;
        // Chain order: log the submission result, route any error to showErrorDialog, then on
        // completion hand the entitlement to showActivationDialog.
        Promise runner = ActivationCodeManager.getInstance()
        .activate(code)
        .onComplete((codeInfo)->
            logCodeSubmitted((Promise.PromiseResult)codeInfo)
        )
        .catchError(new Promise.PromiseCallback(){
            public void onError(Throwable exc){
                showErrorDialog(code, exc, showDialog, this);
            }

            // The promise library delivers errors through onPromise; the value is cast to
            // Throwable and forwarded.
            @Override
            public void onPromise(Object o){
                onError((Throwable) o);
            }
        })
        .whenDone(showDialog);
        // Blocks the screen with a dialog that ignores outside touches while the runner is
        // pending.
        PromiseWaiter waiter = new PromiseWaiter();
        waiter.setShortWaitingDelayTriplet(new Triplet(new ConfirmationOptions(DialogHelper
                .createBaseDialog()
                .setCanceledOnTouchOutside2(false)),
                null,
                null
        ))
        .waitFor(this, runner);
    }

    /**
     * Prefills the field from the "activation_code" intent extra. When a saved state exists, the
     * counter and countdown are restored from it and the stored timestamp is ignored. Otherwise a
     * countdown started less than a minute ago resumes: a timestamp 15000 ms old gives fraction
     * 0.25, which shows 45 seconds left.
     */
    private void restoreRateLimit(Bundle savedInstanceState){
        String activationCode = getIntent()
            .getStringExtra("activation_code");
        if(activationCode != null)
            codeInput.setText(activationCode);
        if(savedInstanceState != null){
            fakeCodeCount = savedInstanceState
            .getInt("debugging_fake_code_count", 0);
            if(savedInstanceState.containsKey("current_rate_limit_animation_fraction")){
                rateLimitFraction = savedInstanceState
                    .getFloat("current_rate_limit_animation_fraction");
                runRateLimitTimer(rateLimitFraction);
            }
            // Resuming from a saved fraction does not rewrite the timestamp, because
            // runRateLimitTimer writes it only for a null fraction.
            return;
        }
        PreferenceStore prefs = QcmMaker
            .getInstance2().getPreferences("active_c_aty");
        long lastTimeRateLimit = prefs
            .getLong("last_time_rate_limit_applied", 0L);
        // Zero means no countdown was ever recorded.
        if(lastTimeRateLimit <= 0)
            return;
        long diff = System.currentTimeMillis() - lastTimeRateLimit;
        if(diff < 60_000){
            runRateLimitTimer(diff / 60_000f);
        }
    }

    /**
     * Re-registers the licence from its TextCodec-encoded string form. If the call returns a
     * licence, the original error was a LicenceRequirementException with requirement 2, and
     * premium points were inactive when the dialog was built, ads-suggestion auto-disabling is
     * scheduled at the returned licence's expiresAt.
     */
    private static Promise createLicenceRequest(Entitlement licence, Throwable thr, boolean premiumEnabled,
        Promise.PromiseCallback onLicenceRegistered,
        Promise.PromiseCallback onLicenceError)
    {
        return Monetizer.registerLicenceInternal(
            TextCodec.encode(licence.toString())
            , null ,null, (licence2)->
            {
                if(licence2 != null && thr instanceof Monetizer.LicenceRequirementException
                    && !premiumEnabled
                    && ((Monetizer.LicenceRequirementException) thr).hasRequirement(2))
                {
                    Monetizer.scheduleAdsSuggestionAutoDisabling(
                        ((Entitlement) licence2).expiresAt);
                }
            }
            ).whenDone(onLicenceRegistered)
            .catchError(onLicenceError);
    }

    /**
     * Starts from a generic title, message and icon and overrides them by exception type and
     * status code. A licence exception that carries a licence returns the recovery dialog early.
     * Every other case falls through to one OK-only message dialog.
     */
    private MessageDialog showErrorDialog(String code,
        Throwable thr, Promise.PromiseCallback onLicenceRegistered,
        Promise.PromiseCallback onLicenceError)
    {
        MessageDialog generated;
        // Minute-precision pattern used for both expiry and ownership dates in the messages below.
        DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        String title = getString(R.string.activation_error_title);
        String msg = getString(R.string.activation_error_message);
        int iconResId = R.drawable.ic_default;
        if(thr instanceof ActivationCodeManager.ActivationException){
            // With the counter going from 2 to 3, the event becomes "fake_code_piracy" and the
            // countdown starts; each later failure restarts it with a new timestamp.
            fakeCodeCount += 1;
            analytics.logSystemEventName(fakeCodeCount >= 3 ? "fake_code_piracy" : "try_fake_code");
            if(fakeCodeCount >= 3){
                startRateLimitTimer();
            }
            final ActivationCodeManager.ActivationException actx = (
                ActivationCodeManager.ActivationException)thr;
            // Cases that set only the icon keep the generic title and message from above.
            switch(actx.getStatusCode()){
                case -3:{
                    iconResId  = R.drawable.ic_server_error;
                    title  = getString(R.string.code_rejected_title);
                    msg  = getString(R.string.code_rejected_message, code);
                    break;
                }
                case 404:{
                    iconResId  = R.drawable.ic_not_found;
                    break;
                }
                // Builds an HTML message with the code in red and a Play Store link to the target
                // package, labelled with that app's edition name.
                case 403:{
                    ActivationCodeManager.ActivationCode cc = (
                        ActivationCodeManager.ActivationCode)
                        actx.getDetailAs(ActivationCodeManager.ActivationCode.class
                    );
                    final String appName = UriHelper
                        .getAppEditionName(this, cc.getTargetAppPackageName());
                    iconResId  = R.drawable.ic_server_error;
                    title  = getString(R.string.code_rejected_title);
                    msg  = getString(R.string.code_for_other_app_message,
                        "<font color=\"#D6423F\">" + code + "</font>",
                        "<a href=\"https://play.google.com/store/apps/details?id="
                        + cc.getTargetAppPackageName() + "\">" + appName + "</a>");
                    break;
                }
                // Without an expiry date in the detail, only the generic title, message and
                // default icon remain.
                case 410: {
                    ActivationCodeManager.ActivationCode cc = (
                        ActivationCodeManager.ActivationCode)
                        actx.getDetailAs(ActivationCodeManager.ActivationCode.class)
                        ;
                    if (cc.getExpiryDate() != null) {
                        iconResId = R.drawable.ic_cloud_warning;
                        title = getString(R.string.code_expired_title);
                        msg = getString(R.string.code_expired_message,
                            "<font color=\"#D6423F\">" + sdf.format(cc.getExpiryDate()) + "</font>");
                    }
                    break;
                }
                case 502:{
                    iconResId  = R.drawable.ic_server_error;
                    break;
                }
                // getOwnedAt is read as epoch milliseconds for the Date.
                case 409:{
                    ActivationCodeManager.DeviceInfo oi = (
                        ActivationCodeManager.DeviceInfo
                    )actx.getDetailAs(ActivationCodeManager.DeviceInfo.class);
                    iconResId  = R.drawable.ic_cloud_warning;
                    title  = getString(R.string.code_already_used_title);
                    Date dt = new Date(oi.getOwnedAt());
                    // Same device hash and same package gives the generic failure message. Same
                    // device with another package names that app and the date. A different device
                    // names the device and the date.
                    if(Objects.equals(oi.getDeviceIdHash(), QcmMaker.currentBaseId())){
                        if(Objects.equals(oi.getAppPackageName(), getPackageName())){
                            msg = getString(R.string.activation_failed_message);
                        }else{
                            final String appName = UriHelper
                                .getAppEditionName(this, oi.getAppPackageName());
                            msg = getString(R.string.code_used_by_other_app_message, code,
                                "<font color=\"#D6423F\">" + appName + "</font>",
                                "<font color=\"#D6423F\">" + sdf.format(dt) + "</font>");
                        }
                    }else{
                        msg = getString(R.string.code_used_on_other_device_message, code,
                            "<font color=\"#D6423F\">" + oi.getDeviceName() + "</font>",
                            "<font color=\"#D6423F\">" + sdf.format(dt) + "</font>");
                    }
                    break;
                }
                // Reports the code's usage limit in red.
                case 429:{
                    ActivationCodeManager.ActivationCode cc = (
                        ActivationCodeManager.ActivationCode)
                        actx.getDetailAs(ActivationCodeManager.ActivationCode.class);
                    iconResId = R.drawable.ic_cloud_warning;
                    title = getString(R.string.usage_limit_title);
                    msg = getString(R.string.usage_limit_message,
                        "<font color=\"#D6423F\">" + cc.getUsageLimit() + "</font>");
                    break;
                }
                default: {
                    // Appends the submitted code to the title, e.g. "…: (ABCD1234)".
                    title  = getString(R.string.activation_failed_title) + ": ("+ code +")";
                    msg  = getString(R.string.activation_failed_message);
                }
            }
        }else if(thr instanceof TimeoutException){
            title  = getString(R.string.timeout_title);
            msg  = getString(R.string.timeout_message);
            iconResId  = R.drawable.ic_cloud_warning;
        }else if(thr instanceof SocketException){
            title  = getString(R.string.network_error_title);
            msg  = getString(R.string.network_error_message);
            iconResId  = R.drawable.ic_offline;
        }else if(thr instanceof Monetizer.LicenceRequirementException
            || thr instanceof Monetizer.LicenceException)
        {
            // The licence comes from getLicence for requirement exceptions and from the public
            // field for plain licence exceptions.
            Entitlement licence = null;
            if(thr instanceof Monetizer.LicenceRequirementException){
                licence = (Entitlement)((Monetizer.LicenceRequirementException)thr)
                .getLicence(Entitlement.class);
            }else{
                licence = ((Monetizer.LicenceException)thr).licence;
            }
            // With no licence, this branch leaves the generic texts and default icon, and the
            // plain dialog below is built.
            if(licence != null){
                boolean premiumEnabled = Monetizer.isPremiumPointsActive();
                final Entitlement lic2 = licence;
                // Both the registration request and the retry configuration are passed as
                // suppliers, so nothing is sent until the dialog asks for it.
                generated = PriceFormatter.createLicenceRecoveryDialog(this, thr,
                    ()->{
                        return ActivationCodeActivity.createLicenceRequest(lic2, thr, premiumEnabled,
                            onLicenceRegistered, onLicenceError);
                    },
                    ()->buildRetryConfig(lic2)
                );
                DialogActivity.showFromContext(this, generated);
                return generated;
            }
        }
        // Newlines are turned into <br/> because the messages already carry font and link tags.
        return DialogHelper
            .buildDialog(this, iconResId
                , title, msg.replaceAll("\n", "<br/>")
                , new String[]{getString(R.string.dialog_ok)}
                , null
            )
            .clearAction()
            ;
    }

    /**
     * The result code is appended directly to the name, so a code of 200 logs
     * "licence_code_submitted200".
     */
    private static void logCodeSubmitted(Promise.PromiseResult pr){
        QcmMaker.getAnalytics().logSystemEventName("licence_code_submitted"
            + pr.getCode());
    }

    /**
     * Copies the global reward configuration and disables the rewarded-ad suggestion interval (-1)
     * unless both bits of mask 6 are set in the licence flags. Flags 7 gives 7&6=6 and keeps the
     * interval; flags 4 gives 4&6=4 and disables it.
     */
    private static Monetizer.RewardConfiguration buildRetryConfig(Entitlement licence){
        Monetizer.RewardConfiguration.RewardConfigurationBuilder b = PremiumDialogs
            .getRewardConfiguration()
            .toBuilder()
            ;
        if((licence.getBundle().getInt("flags") &
                   6) != 6)
        {
            b.setRewardedAdSuggestionIntervalMillisec(-1L);
        }
        return b.build();
    }

    /**
     * A fresh start records the current time, so a relaunch within a minute resumes the countdown.
     */
    private void startRateLimitTimer(){
        runRateLimitTimer(null);
    }

    /**
     * A null fraction means a new countdown; a non-null one resumes a restored countdown without
     * touching the stored timestamp.
     */
    private void runRateLimitTimer(Float initialFraction){
        rateLimitFraction = initialFraction;
        if(initialFraction == null){
            getActivityPrefs()
                .putLong("last_time_rate_limit_applied", System.currentTimeMillis());
        }
        rateLimitText.setVisibility(View.VISIBLE);
        // Counts 60 down to 0 linearly over 60000 ms, so the animated value is the number of whole
        // seconds left.
        ValueAnimator anim = ValueAnimator.ofInt(60, 0);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(60_000);
        anim.setStartDelay(0);
        if(initialFraction != null){
            anim.setCurrentFraction(initialFraction);
        }
        // On end the normal click handler is restored and the fraction is cleared, so a later save
        // does not restart an expired countdown.
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                rateLimitText.setVisibility(View.GONE);
                validateButton.setOnClickListener(ActivationCodeActivity.this);
                rateLimitFraction = null;
            }
        });
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rateLimitFraction = animation.getAnimatedFraction();
                rateLimitText.setText(getString(R.string.rate_limit_countdown, animation
                    .getAnimatedValue() + ""));
            }
        });
        anim.start();
        // Cancelling on destroy means the end listener fires for the dying activity instead of the
        // countdown outliving it.
        getLifecycle().addObserver(new androidx.lifecycle.DefaultLifecycleObserver() {
            @Override
            public void onDestroy(androidx.lifecycle.LifecycleOwner owner) {
                anim.cancel();
            }
        });
        // Replacing the listener means taps during the countdown only vibrate and toast;
        // onAnimationEnd puts the activity back as the handler.
        validateButton.setOnClickListener((view2)->{
            showRateLimitToast(anim, view2);
        });
    }

    /**
     * Starts the screen without the "activation_code" extra, so the field starts empty.
     */
    public static final void start(Activity from) {
        Intent intent = new Intent(from,
            ActivationCodeActivity.class);
        from.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        if (view == validateButton) {
            submitCode();
        } else if(view == cancelButton) {
            finish();
        }
    }

    /**
     * Views must be bound before restoreRateLimit, because it writes to codeInput and may start
     * the countdown on rateLimitText.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activation_code_activity);
        analytics = AnalyticsTracker.getInstance(this);
        descriptionText = findViewById(R.id.descriptionViewId);
        rateLimitText = findViewById(R.id.rateLimitViewId);
        codeInput = findViewById(R.id.codeInputId);
        validateButton = findViewById(R.id.validateButtonId);
        cancelButton = findViewById(R.id.cancelButtonId);
        cancelButton.setOnClickListener(this);
        validateButton.setOnClickListener(this);
        descriptionText.setMovementMethod(new LinkHandler(this, this));
        descriptionText.setText(Html.fromHtml(getString(R.string.activation_code_description)));
        codeInput.setOnEditorActionListener(this);
        activityMonitor = new ButtonBarHelper(this);

        restoreRateLimit(savedInstanceState);
    }

    @Override
	protected void onDestroy(){
		super.onDestroy();

		// Clears any callbacks still posted to mainHandler.
		mainHandler.removeCallbacksAndMessages(null);
	}

    /**
     * Any editor action submits, and returning false lets the default action handling still run.
     */
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        submitCode();
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        activityMonitor.detach();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("debugging_fake_code_count", fakeCodeCount);
        if(rateLimitFraction != null){
            outState.putFloat("current_rate_limit_animation_fraction",
                rateLimitFraction);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityMonitor.attach(this);
    }

    @Override
    public void onKeyboardStateChanged(int actualKeyboardHeight){
        // Drop the input focus shortly after the keyboard is hidden.
        if(actualKeyboardHeight == 0){
            // Posted through QcmMaker with a 500 ms delay, not run at once.
            QcmMaker.postOnMainThreadDelayed(new Runnable(){
                public void run(){
                    codeInput.clearFocus();
                }
            }, 500);
        }
	}

	/**
	 * "#validate" goes through performClick, so during a countdown it reaches the toast handler
	 * rather than submitCode. Any other URL is opened with ACTION_VIEW.
	 */
	@Override
    public void onLinkClicked(String linkText, LinkHandler.LinkInfo linkInfo, String url) {
        if("#validate".equals(url)){
            validateButton.performClick();
            return;
        }
        Intent contactObj2 = new Intent(Intent.ACTION_VIEW);
        contactObj2.setData(Uri.parse(url));
        startActivity(contactObj2);
    }

    @Override
    public void onLongClick(String s) {

    }
}
