/*
 * Runs the activation-code page, where the user types an 8-character code that is redeemed through
 * ActivationCodeManager. Every submission from the validate link goes through pendingAction, which
 * points at submitActivationCode. While a 60-second countdown runs, pendingAction points instead
 * at a rejection that calls nothing remote. A successful redemption resolves only after a
 * FocusPoller confirms it. A failure opens a dialog chosen from the exception type and status
 * code. Three rejected codes start the countdown, and its progress is kept in the saved Bundle and
 * in a stored timestamp, so a recreated page resumes the countdown rather than restarting it.
 */
package com.solrozo.qcm.monetizations.app.uis.pages;

import app.storage.PreferenceStore;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import app.util.DefaultPromise;
import app.util.PromiseWaiter;
import app.util.ResultPromise;
import app.util.Triplet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.resid.LayoutIds;
import app.resid.MenuIds;
import app.resid.ResourceIds;
import app.resid.StringIds;

import com.solrozo.qcm.activities.DialogActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.ActivationCodeManager;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.models.MonetizationConfiguration;
import com.solrozo.qcm.monetizations.app.uis.activities.ActivationCodeShopActivity;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.solrozo.qcm.utils.TextCodec;
import com.solrozo.qcm.utils.UriHelper;

import common.ExerciseClickListener;
import promise.Promise;

import progress.ConfirmationOptions;

import fragments.ProductPageBase;

import app.premium.PriceFormatter;
import app.premium.PremiumDialogs;

import app.events2.ButtonBarHelper;
import app.events2.FocusPoller;
import app.events2.LinkHandler;

import app.util2.DeviceUtils;
import app.util2.StringUtils;

import java.net.HttpURLConnection;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PassCodeProductPage extends ProductPageBase implements ExerciseClickListener, LinkHandler.LinkClickListener, TextView.OnEditorActionListener , ButtonBarHelper.ButtonBarListener {

    TextView           descriptionView;
    TextView                 timerView;
    EditText                codeInput;
    ButtonBarHelper         rateLimiter;
    AnalyticsTracker        analytics;
    /**
     * Fraction of the running countdown, or null when no countdown runs; onSaveInstanceState
     * stores it only when non-null.
     */
    Float          animationFraction;
    TextView                termsView;
    TextView                linksView;
    TextView            shopLinkView;
    String                   currency = "$US";
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Number of codes refused with an ActivationException; saved in the Bundle, and from the third
     * one on each refusal restarts the countdown.
     */
    int                 fakeCodeCount = 0;


    /**
     * Action run by retrySubmission: it submits normally, is swapped for onRateLimited while the
     * countdown runs, and is set back to submission when the countdown ends.
     */
    Callable<Promise> pendingAction = () -> submitActivationCode();

    public static PassCodeProductPage newInstance(String currency) {
        PassCodeProductPage page = new PassCodeProductPage();
        page.currency = currency;
        return page;
    }

    /**
     * Holds the time the last countdown started; restoreState reads the same store by name when
     * there is no saved state.
     */
    private PreferenceStore getActivityPreferences() {
        return QcmMaker.getInstance2().getPreferences("active_c_aty");
    }

    /**
     * The fraction is kept so onSaveInstanceState can save it and the countdown can resume where it stopped. The
     * animated value is the number of seconds left, counting down from 60 to 0.
     */
    private void onRateAnimationUpdate(ValueAnimator animation) {
        this.animationFraction = animation.getAnimatedFraction();
        // The animated value is an Integer of whole seconds, turned into a string for the
        // countdown text.
        timerView.setText(getString(ResourceIds.rateLimitCountdown,animation.getAnimatedValue()+""));
    }

    /**
     * Vibrates for 40 ms, shows the seconds still left, and returns an already-failed promise, so
     * callers of retrySubmission see a rejection without any redemption attempt.
     */
    private Promise onRateLimited(FragmentActivity fragmentActivity, ValueAnimator animator) {
        DeviceUtils.vibrate2(fragmentActivity,40L);
        Toast.makeText(fragmentActivity, getString(ResourceIds.rateLimitedToast,animator.getAnimatedValue()+""), Toast.LENGTH_SHORT).show();
        return  ResultPromise.newFailedPromise(new IllegalStateException("Code submission rate limited, try again latter"));
    }

    private void startRateLimit(){
        startRateLimitAnimation(null);
    }
    /**
     * A null startFraction means a new countdown, so the start time is recorded; a non-null one
     * resumes an existing countdown and keeps the recorded time.
     */
    private void startRateLimitAnimation(Float startFraction){
        this.animationFraction = startFraction;
        if(startFraction == null ) {
            getActivityPreferences().putLong("last_time_rate_limit_applied",System.currentTimeMillis());
        }
        timerView.setVisibility(View.VISIBLE);
        // Counts 60 down to 0 linearly over 60 s, so the value is the seconds left; with a resumed
        // fraction of 0.25 the countdown shows 45.
        ValueAnimator animator = ValueAnimator.ofInt(60, 0);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(60*1000);//1 min
        animator.setStartDelay(0);
        if(startFraction != null){
            // Set before start so the countdown continues from where it stopped, not from 60.
            animator.setCurrentFraction(startFraction);
        }
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                timerView.setVisibility(View.GONE);
                pendingAction =() -> this.submit();
                animationFraction=null;
            }
            private Promise submit() {
                return submitActivationCode();
            }
        });

        animator.addUpdateListener(this::onRateAnimationUpdate  );
        animator.start();
        FragmentActivity fragmentActivity = getActivity();
        // Cancels the countdown when the activity is destroyed, so the animator stops updating
        // views that are gone.
        fragmentActivity.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(LifecycleOwner owner) {
                animator.cancel();
            }
        });

        // Replaced last, after the animator has started; the end listener above puts submission
        // back once the countdown finishes or is cancelled.
        pendingAction = ()-> onRateLimited(fragmentActivity,animator);
    }



    /**
     * Validates the code, redeems it, and returns a separate promise that settles only after user
     * interaction. On success, the promise waits for the FocusPoller confirmation. On failure, it
     * rejects only when the error dialog is dismissed. For example "1234567" is refused before any
     * request because its length is 7, not 8.
     */
    private Promise submitActivationCode(){

        FragmentActivity activity = getActivity();
        String code= this.codeInput.getText().toString();
        DeviceUtils.hideKeyboard(activity);
        this.codeInput.clearFocus();
        if(StringUtils.isEmpty(code)){
            DialogHelper.buildMessage(activity, LayoutIds.iconWarning,getString(ResourceIds.emptyCodeTitle),getString(ResourceIds.emptyCodeMessage,"8"));
            return ResultPromise.newFailedPromise(new IllegalArgumentException("The activation code can't be Empty"));
        }else if(code.length() != 8){
            DialogHelper.buildMessage(activity, LayoutIds.iconWarning,getString(ResourceIds.invalidCodeLengthTitle),getString(ResourceIds.invalidCodeLengthMessage,"8"));
            return ResultPromise.newFailedPromise(new IllegalArgumentException("The activation code should be length of: 8"));
        }

        DefaultPromise promise = new DefaultPromise();
        // Shared by the first redemption and by any retry started from the licence error dialog,
        // so both resolve the same outer promise.
        Promise.PromiseCallback callback = (entitlementCallback)-> showRestoreDialog(activity,promise, (Entitlement) entitlementCallback);

       Promise latestPromise = ActivationCodeManager.getInstance().redeem(code)
               .onSettled(result -> logCodeSubmitted((Promise.PromiseResult) result))
               .onRejected(new Promise.PromiseCallback() {
                   private static void rejectPromise(DefaultPromise promise, Throwable e, DialogInterface dialog) {
                       promise.reject(e);
                   }

                   public void handleError(Throwable e) {
                       e.printStackTrace();
                       // Passes this callback as the retry's reject handler, so a failed retry
                       // comes back here and opens another error dialog.
                       MessageDialog retryDialog = buildErrorDialog(activity, code, e,callback,this);
                       retryDialog.addDismissListener(dialog ->{
                           rejectPromise(promise, e, dialog);
                       });
                   }

                   @Override
                   public void onPromise(Object result) {
                       handleError((Throwable)result);
                   }
               }
               ).onResolved(callback);

       // Shows a waiting dialog while the redemption is pending; it cannot be dismissed by
       // touching outside it.
       new PromiseWaiter().setShortWaitingDelayTriplet(new Triplet(new ConfirmationOptions(DialogHelper.createBaseDialog().setCanceledOnTouchOutside2(false)),null,null)).waitFor(activity,latestPromise);
       // Cancelling the returned promise cancels the underlying redemption.
       promise.onCancelled(
               (void_) -> cancelSubmission(latestPromise, (Void) void_)
       );
       return promise;
    }

    private static void logCodeSubmitted(Promise.PromiseResult result) {
        // The result code is appended to the event name, so each outcome is logged as a distinct
        // event.
        QcmMaker.getAnalytics().logSystemEventName("licence_code_submitted"+result.getCode());
    }

    private static void cancelSubmission(Promise wrapedPromise, Void e) {
        wrapedPromise.cancel();
    }

    /**
     * Opens no dialog itself: it starts a FocusPoller and leaves the outer promise pending until a
     * poll reports true.
     */
    private static void showRestoreDialog(FragmentActivity activity, DefaultPromise promise, Entitlement result) {
        FocusPoller poller = new FocusPoller(activity);
        poller.startWatching((restored) -> completeIfConfirmed(poller,promise,result,restored));
    }

    /**
     * A false report keeps the poller watching; only a true one stops it and resolves with the
     * entitlement.
     */
    private static void completeIfConfirmed(FocusPoller poller, DefaultPromise promise, Entitlement result, boolean confirmed) {
        if (confirmed) {
            poller.stopWatching();
            promise.resolve(result);
        }
    }


    /**
     * Must run after the views are bound, because resuming a countdown touches timerView. A code
     * passed in the intent pre-fills the input.
     */
    private void restoreState(FragmentActivity activity, Bundle savedInstanceState) {
        String code = activity.getIntent().getStringExtra("activation_code");
        if(code != null) {
            codeInput.setText(code);
        }
        if(savedInstanceState != null ){
            // Restores the refusal count and, when a countdown was running, resumes it from the
            // saved fraction.
            fakeCodeCount = savedInstanceState.getInt("debugging_fake_code_count",0);
            if(savedInstanceState.containsKey("current_rate_limit_animation_fraction")){
                animationFraction = savedInstanceState.getFloat("current_rate_limit_animation_fraction");
                startRateLimitAnimation(animationFraction);
            }
        }else{
            PreferenceStore store = QcmMaker.getInstance2().getPreferences("active_c_aty");
            // Without saved state the countdown is rebuilt from the stored start time; for example
            // 15000 ms elapsed gives 15000/60000 = 0.25 and the countdown shows 45. At 60000 ms or
            // more nothing is resumed.
            long lastRateTime = store.getLong("last_time_rate_limit_applied",0);
            if(lastRateTime > 0){
               long time = System.currentTimeMillis() - lastRateTime;
               long max = TimeUnit.MINUTES.toMillis(1);
               if(time <max){
                   float fraction = (float)time/max;
                   startRateLimitAnimation(fraction);
                }
            }
        }
    }

    /**
     * Starts from the generic title, message and icon, then replaces them according to the
     * exception type. Licence failures that carry an entitlement return early with a retry dialog.
     * All other errors build a message dialog with a dismiss button.
     */
    private MessageDialog buildErrorDialog(FragmentActivity activity, String code,Throwable e,Promise.PromiseCallback callback,Promise.PromiseCallback rejectCallback) {
        DateFormat dateFormat= new SimpleDateFormat("yyyy/MM/dd HH:mm");
        String message = getString(ResourceIds.activationErrorMessage);
        String title =  getString(ResourceIds.activationErrorTitle);
        int   iconRes=  LayoutIds.iconDefault;

        if(e instanceof ActivationCodeManager.ActivationException){
            fakeCodeCount++;
            // The first two refusals log one event name and every refusal from the third on logs
            // another.
            analytics.logSystemEventName((fakeCodeCount >= 3)?"fake_code_piracy":"try_fake_code");
            // Throttle further submissions after three rejected codes
            if(fakeCodeCount >= 3){
                startRateLimit();
            }
            ActivationCodeManager.ActivationException error = (ActivationCodeManager.ActivationException) e;
            switch (error.getStatusCode()){
                // Not found changes only the icon and keeps the generic text.
                case HttpURLConnection.HTTP_NOT_FOUND:{
                    iconRes=  LayoutIds.iconEmpty;
                    break;
                }
                // Usage limit reached; the limit from the error detail is shown in red.
                case 429:{
                    iconRes=LayoutIds.iconInfo;
                    ActivationCodeManager.ActivationCode entitlement = error.getDetailAs(ActivationCodeManager.ActivationCode.class);
                    title =  getString(ResourceIds.usageLimitTitle);
                    message = getString(ResourceIds.usageLimitMessage,"<font color=\"#D6423F\">" + entitlement.getUsageLimit()+"</font>");
                    break;
                }
                // Code already owned: compares the owner's device hash with this device and the
                // owner's package with this app to pick one of three messages, the other-app and
                // other-device ones naming the app or device and when it was taken.
                case HttpURLConnection.HTTP_CONFLICT:{
                    ActivationCodeManager.DeviceInfo info = error.getDetailAs(ActivationCodeManager.DeviceInfo.class);
                    iconRes=LayoutIds.iconInfo;
                    title =  getString(ResourceIds.codeAlreadyUsedTitle);

                    Date lastOwn = new Date(info.getOwnedAt());
                    String deviceId = QcmMaker.currentBaseId();
                    if(Objects.equals(info.getDeviceIdHash(), deviceId)){
                        if(Objects.equals(info.getAppPackageName(),getContext().getPackageName())){
                            message = getString(ResourceIds.codeErrorMessage);
                        }else{
                            String appName= UriHelper.getAppEditionName(activity,info.getAppPackageName());
                            message = getString(ResourceIds.codeUsedByOtherAppMessage,code,"<font color=\"#D6423F\">" + appName+"</font>", "<font color=\"#D6423F\">" + dateFormat.format(lastOwn)+"</font>");
                        }
                    }else{
                        message = getString(ResourceIds.codeUsedByOtherDeviceMessage,code,"<font color=\"#D6423F\">" + info.getDeviceName()+"</font>", "<font color=\"#D6423F\">" + dateFormat.format(lastOwn)+"</font>");
                    }


                    break;
                }
                // A negative status from the code manager rather than HTTP; shown as an invalid
                // code with the code quoted.
                case -3:{
                    iconRes=LayoutIds.iconAlert;
                    title =  getString(ResourceIds.invalidCodeTitle);
                    message = getString(ResourceIds.codeNotFoundMessage,code);
                    break;
                }
                case HttpURLConnection.HTTP_BAD_GATEWAY:{
                    iconRes=LayoutIds.iconAlert;
                    break;
                }
                // The code belongs to another app edition; the message names it with a store link
                // built from its package name.
                case HttpURLConnection.HTTP_FORBIDDEN:{
                    ActivationCodeManager.ActivationCode entitlement = error.getDetailAs(ActivationCodeManager.ActivationCode.class);
                    String appName= UriHelper.getAppEditionName(activity,entitlement.getTargetAppPackageName());
                    iconRes=LayoutIds.iconAlert;
                    title =  getString(ResourceIds.invalidCodeTitle);
                    message = getString(ResourceIds.codeForOtherAppMessage,"<font color=\"#D6423F\">" + code+"</font>","<a href=\"https://play.google.com/store/apps/details?id="+entitlement.getTargetAppPackageName()+"\">"+appName+"</a>");
                    break;
                }
                // Expired code; without an expiry date the generic title, message and icon remain.
                case HttpURLConnection.HTTP_GONE:{
                    ActivationCodeManager.ActivationCode entitlement = error.getDetailAs(ActivationCodeManager.ActivationCode.class);
                    if(entitlement.getExpiryDate() != null ) {
                        String date = dateFormat.format(entitlement.getExpiryDate());
                        iconRes = LayoutIds.iconInfo;
                        title = getString(ResourceIds.codeExpiredTitle);
                        message = getString(ResourceIds.codeExpiredMessage, "<font color=\"#D6423F\">" + date + "</font>");
                    }
                    break;
                }
                default:{
                    // Unlisted statuses append the submitted code in parentheses to the title.
                    title =  getString(ResourceIds.unknownCodeErrorTitle)+": "+"("+code+")";
                    message = getString(ResourceIds.codeErrorMessage);
                    break;
                }

            }

        }else if(e instanceof TimeoutException){
            title =getString(ResourceIds.timeoutTitle);
            message = getString(ResourceIds.timeoutMessage);
            iconRes= LayoutIds.iconInfo;
        }else if (e instanceof SocketException){
            message = getString(ResourceIds.networkErrorMessage);
            title= getString(ResourceIds.networkErrorTitle);

            iconRes=LayoutIds.iconNetwork;
        }else if ((e instanceof Monetizer.LicenceRequirementException)|| e instanceof Monetizer.LicenceException){
            Entitlement entitlement = null;
            if(e instanceof Monetizer.LicenceRequirementException){
                entitlement = ((Monetizer.LicenceRequirementException) e).getLicence(Entitlement.class);
            }else{
                entitlement = ((Monetizer.LicenceException) e).licence;
            }
            if(entitlement != null){
                Entitlement finalEntitlement = entitlement;
                boolean rewardedAdActive = Monetizer.isPremiumPointsActive();

                // The retry dialog gets factories for the retry promise and its reward options,
                // and is shown through DialogActivity before being returned.
                MessageDialog retryDialog = PriceFormatter.create(activity,e,()->buildRetryPromise(finalEntitlement,e,rewardedAdActive,callback,rejectCallback), ()->buildRetryOptions(finalEntitlement));
                DialogActivity.showFromFragment(this,retryDialog);
                return retryDialog;
            }

        }

        // Line breaks become <br/> so they stay visible next to the font and anchor tags built
        // above.
        MessageDialog messageDialog = DialogHelper.buildDialog(activity,iconRes,title,message.replaceAll("\n","<br/>"),new String[]{getString(ResourceIds.dismissLabel)},null)
                .clearAction();
        return messageDialog;
    }

    private static Promise buildRetryPromise(Entitlement entitlement, Throwable e, boolean rewardedAdActive, Promise.PromiseCallback callback, Promise.PromiseCallback rejectCallback) {
        // Registers the entitlement again from its encoded text; the expired-licence handler runs
        // as part of that, then the result goes to the same resolve and reject callbacks as the
        // first attempt.
        return Monetizer.registerLicenceInternal(TextCodec.encode(entitlement.toString()),null,null,(entitlementCallback)->handleExpiredLicence(e,rewardedAdActive,(Entitlement) entitlementCallback)).onResolved(callback).onRejected(rejectCallback);
    }

    private static Monetizer.RewardConfiguration buildRetryOptions(Entitlement entitlement) {
        Monetizer.RewardConfiguration.RewardConfigurationBuilder builder = PremiumDialogs.getRewardConfiguration().toBuilder();
        int flags = entitlement.getBundle().getInt("flags");
        // Keeps the rewarded-ad suggestion interval only when flag bits 2 and 4 are both set;
        // flags 6 or 7 keep it, while 2 or 4 alone set it to -1.
        if((flags&6)!=6){
            builder.setRewardedAdSuggestionIntervalMillisec(-1);
        }
        return  builder.build();
    }


    private static void handleExpiredLicence(Throwable e, boolean rewardedAdActive, Entitlement entitlement) {
        // Schedules ad-suggestion auto-disabling at the entitlement expiry only for a requirement
        // exception that requires flag 2, when rewarded ads are not already active.
        if(entitlement != null && (e instanceof Monetizer.LicenceRequirementException) && !rewardedAdActive){
            Monetizer.LicenceRequirementException requirementException = (Monetizer.LicenceRequirementException) e;
            if(requirementException.hasRequiredFlag(2)){
                Monetizer.scheduleAdsSuggestionAutoDisabling(entitlement.expiresAt);
            }
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Detached on stop and attached on start, so this page listens to the button bar only
        // while visible.
        this.rateLimiter.detach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The countdown fraction is written only while a countdown runs; restoreState checks for
        // the key before resuming.
        outState.putInt("debugging_fake_code_count",fakeCodeCount);
        if(animationFraction != null) {
            outState.putFloat("current_rate_limit_animation_fraction", animationFraction);
        }
        super.onSaveInstanceState(outState);
    }



    @Override
    public void onStart() {
        super.onStart();
        this.rateLimiter.attach(this);
    }

    @Override
    public boolean shouldRetainState() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = getActivity();

        this.termsView = (TextView) this.findViewById(StringIds.infoView);
        this.linksView = (TextView) this.findViewById(StringIds.detailsView);
        termsView.setMovementMethod(new LinkHandler(this,activity));
        linksView.setMovementMethod(new LinkMovementMethod());
        descriptionView= (TextView) findViewById(StringIds.descriptionView);
        timerView= (TextView) findViewById(StringIds.timerView);
        codeInput = (EditText) findViewById(StringIds.codeInput);
        shopLinkView = (TextView) findViewById(StringIds.shopLinkView);
        // Any editor action on the code field, such as the keyboard's done key, submits the code.
        codeInput .setOnEditorActionListener(this);
        String infoText = getString(ResourceIds.activationInfo);
        MonetizationConfiguration configuration = QcmMaker.getInstance2().getMonetizationConfiguration();
        boolean shopEnabled = (configuration != null && configuration.isActivationCodeShopEnabled());
        if(shopEnabled){
            String link = configuration.getActivationCodeShopPlaceUrl();
            // An empty shop URL falls back to the in-app link that onLinkClicked turns into the
            // shop screen.
            if(StringUtils.isEmpty(link)){
                link = "#view_code_store";
            }
            infoText+=" "+ getString(ResourceIds.shopLinkInfo,link);
            final String shoplink = link;
            this.shopLinkView.setOnClickListener(( v)-> onShopLinkClick(shoplink,v));
        }
        this.shopLinkView.setVisibility(shopEnabled?View.VISIBLE:View.GONE);
        this.termsView.setText(Html.fromHtml(infoText));
        this.linksView.setText(Html.fromHtml(getString(ResourceIds.activationLinks)));
        this.descriptionView.setText(Html.fromHtml(getString(ResourceIds.activationDescription)));
        this.shopLinkView.setText(Html.fromHtml(getString(ResourceIds.shopLinkLabel)));
        this.analytics= AnalyticsTracker.getInstance(activity);
        descriptionView.setMovementMethod(new LinkHandler(this,activity));
        // Created here, so the page callbacks below check it for null in case they arrive before
        // the view exists.
        this.rateLimiter = new ButtonBarHelper(activity);
        restoreState(activity,savedInstanceState);
    }

    private void onShopLinkClick(String shoplink, View v) {
        onLinkClicked(null,null,shoplink);
    }

    @Override
    public void onLongClick(String action) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setMenuResource(MenuIds.passCodeMenu);
    }

    public void onProgress(int progress) {

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        submitActivationCode();
        return false;
    }

    @Override
    public void onLinkClicked(String url, LinkHandler.LinkInfo info, String href) {
        // "#validate" goes through retrySubmission so the countdown applies; "#view_code_store"
        // opens the shop and logs it; any other href goes to the URI router.
        if("#validate".equals(href)){
            retrySubmission();
        }else if("#view_code_store".equals(href)){
            ActivationCodeShopActivity.start(getActivity());
            QcmMaker.getAnalytics().logShopView();
        }else {
            QcmMaker.buildUriRouter().open(getActivity(),href);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(null);
    }

    @Override
    public void onPageStarted() {
        // rateLimiter is null until onViewCreated runs.
        if(this.rateLimiter != null) {
            this.rateLimiter.attach(this);
        }
    }


    @Override
    public void onPageStopped() {
        if(this.rateLimiter != null) {
            this.rateLimiter.detach();
        }
    }

    /**
     * Runs the current pendingAction, so it submits or rejects depending on the countdown. An
     * exception it throws becomes a failed promise. When no action is set, it submits directly.
     */
    public Promise retrySubmission() {
        if(pendingAction != null){
            try {
                return pendingAction.call();
            } catch (Exception e) {
                return ResultPromise.newFailedPromise(e);
            }
        }
        return submitActivationCode();
    }
}
