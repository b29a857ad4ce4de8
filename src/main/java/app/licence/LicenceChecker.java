/*
 * Runs a fixed chain of asynchronous startup checks as one task: engine start, engine check,
 * billing connection, billing products, trial info, licence state with a refund-revocation lookup,
 * access price, then monetization config. Each step starts the next one from its completion
 * callback or catch block, so a failing step never stops the chain. Each step also records its
 * class, with any error, in a shared BatchResult builder, and finish resolves the task with the
 * built batch. The finished flag feeds isFinishing, which every step checks first, so a finish
 * from a timer or from another checker stops the remaining steps.
 */
package app.licence;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import tasks.Promise;

import tasks.AsyncPromise;

import app.util.DefaultPromise;
import app.util.ResultPromise;

import errors.ErrorWithTarget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.engine.EngineChecker;
import app.events2.ActivityTaskScheduler;
import app.events2.BatchResult;
import app.premium.PriceFormatter;

import com.solrozo.qcm.activities.DialogActivity;
import com.solrozo.qcm.activities.SplashActivity;
import com.solrozo.qcm.activities.UriRoutingActivity;
import com.solrozo.qcm.activities.WelcomeActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.uis.activities.BillingProductActivity;
import com.solrozo.qcm.monetizations.core.AccessManager;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.MonetizationManager;
import com.solrozo.qcm.monetizations.core.SecureStorage;
import com.solrozo.qcm.monetizations.core.TrialManager;

import com.google.firebase.database.DataSnapshot;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class LicenceChecker extends Promise
{
    /**
     * Storage named "DEFAULT" on the QcmMaker instance, used here only for the last refund-check
     * timestamp; every override simply delegates to SecureStorage.
     */
    static class DefaultPreferences extends SecureStorage
    {
        protected DefaultPreferences()
        {
            super(QcmMaker.getInstance2(), "DEFAULT");
        }

        @Override
        public promise.Promise putValueAsync(String s, Object o)
        {
            return super.putValueAsync(s, o);
        }

        @Override
        public boolean getBoolean(String s)
        {
            return super.getBoolean(s);
        }

        @Override
        public double getDouble(String s)
        {
            return super.getDouble(s);
        }

        @Override
        public int getInt(String s)
        {
            return super.getInt(s);
        }

        @Override
        public long getLong(String s)
        {
            return super.getLong(s);
        }

        @Override
        public String getString(String s)
        {
            return super.getString(s);
        }

        @Override
        public Object getValue(String s, Class c1)
        {
            return super.getValue(s, c1);
        }

        /**
         * Redeclaring this protected method in a class of this package lets LicenceChecker call it
         * on its preferences field.
         */
        @Override
        protected promise.Promise getValueAsync(String s, Class c1)
        {
            return super.getValueAsync(s, c1);
        }
    }

    /**
     * Set once by finish and never reset; isStopping and isFinishing read it so that pending
     * callbacks see the task as done.
     */
    boolean finished=false;
    DefaultPreferences preferences=new DefaultPreferences();

    /**
     * Created fresh in onStart, so a run always starts from an empty batch.
     */
    private BatchResult.BatchResultBuilder reporter;
    /**
     * Null when no argument was passed; otherwise the value of argument 0, in milliseconds.
     */
    Long refreshInterval;

    @Override
    public boolean isStopping()
    {
        return super.isStopping()||this.finished;
    }
    @Override
    public boolean isFinishing()
    {
        return super.isFinishing()||this.finished;
    }

    public Long getRefreshInterval() {
        return refreshInterval;
    }

    /**
     * Either follows another running checker or starts the check chain; it never does both,
     * because of the return inside the follow branch.
     */
    @Override
    protected void onStart(@NonNull TaskContext taskContext)
    {
        this.reporter=new BatchResult.BatchResultBuilder();
        // For example, an argument of 5000 posts finishCallback, so the task finishes after 5 s
        // even if a step is still pending; later steps then stop at their isFinishing guard.
        if(taskContext.getArgumentCount()>0)
        {
            // optional delay in ms after which the task finishes by itself
            this.refreshInterval = taskContext.getArgument(0);
            if(this.refreshInterval>0)
                QcmMaker.postOnMainThreadDelayed(this.finishCallback,this.refreshInterval);
        }

        // With fewer than two tasks only this checker can be running; otherwise the first task
        // that is not this one is inspected.
        List<Promise> promises=this.getTaskManager().getTasks();
        Promise task=null;
        if(promises.size()>=2)
        {
            for (Promise pt : promises)
            {
                if(pt!=this)
                {
                    task = pt;
                    break;
                }
            }
            // another checker is already running: follow its outcome
            if(task instanceof LicenceChecker)
            {
                ((LicenceChecker)task).
                        addSuccessListener(r -> onRefundCompleted((BatchResult) r)).
                        addErrorListener(e -> onFollowedError((Throwable) e)).
                        addExceptionListener(e -> onException((Exception) e)).
                        addCompleteListener(v -> onComplete((Void) v));
                // In follow mode this checker runs no checks of its own; its reporter stays empty,
                // so a success from the other checker resolves this one with an empty batch.
                return;
            }
        }
        this.initQcmMaker();
    }

    /**
     * Any task result is routed to onTaskCancelled, so the delayed finish is dropped whether the
     * task succeeded, failed or was cancelled.
     */
    @Override
    protected void onTaskResult(int i, @Nullable Object o, @Nullable Throwable throwable) {
        this.onTaskCancelled(i, (BatchResult) o, (Exception) throwable);
    }

    protected void onTaskCancelled(int i, @Nullable BatchResult batchResult, @Nullable Exception e) {
        QcmMaker.cancelMainThreadCallback(this.finishCallback);
    }

    /**
     * Kept as a single field so that the same Runnable instance can be posted in onStart and later
     * cancelled.
     */
    private final Runnable finishCallback=()->this.finish();
    /**
     * Shows the licence-revoked UI for the entitlement, or defers it when the foreground screen is
     * a transient one.
     */
    private void showInterstitial(Entitlement entitlement)
    {
        QcmMaker instance = QcmMaker.getInstance2();
        FragmentActivity foregroundActivity = (FragmentActivity) instance.getActivityOfType(FragmentActivity.class);
        // Exact class comparison: subclasses of these activities do not match and get the UI
        // directly.
        if(foregroundActivity!=null&&
                (foregroundActivity.getClass() == DialogActivity.class ||
                        foregroundActivity.getClass() == SplashActivity.class ||
                        foregroundActivity.getClass() == UriRoutingActivity.class ||
                        foregroundActivity.getClass() == WelcomeActivity.class||
                        foregroundActivity.getClass() == BillingProductActivity.class))
        {
            // Waits for the launch activity to reach STARTED, plus a 1000 ms delay, and then shows
            // the UI there through openActivity.
            Class<? extends Activity> launchClass = QcmMaker.getLaunchClass();
            ActivityTaskScheduler.scheduleCallbackDelayed(instance,launchClass,
                    (activity,order)->LicenceChecker.openActivity(entitlement,activity,order),
                    ActivityTaskScheduler.STARTED,1000);
        }
        else PriceFormatter.showLicenceRevoked(foregroundActivity,entitlement);
    }
    private static void openActivity(Entitlement entitlement,Activity activity,int order)
    {
        PriceFormatter.showLicenceRevoked((FragmentActivity) activity,entitlement);
    }
    /**
     * Returns a promise that succeeds once the entitlement is removed, and fails when removal is
     * refused or the entitlement type is not supported.
     */
    private AsyncPromise revokeLicence(LicenceManager monetizer, Entitlement
            entitlement, String reason, HashMap orderDetails)
    {
        // A reference comparison, so only the exact consumable licence object takes this branch;
        // its removal result is a boolean that is turned into a success or failed promise.
        if(entitlement==monetizer.getConsumableLicence())
        {
            if(monetizer.removeLicence(Entitlement.TYPE_ACTIVATION,reason,orderDetails))
                return ResultPromise.newSuccessPromise(null);
            else return ResultPromise.newFailedPromise(
                    new ErrorWithTarget("Unable to revoke the submitted licence",entitlement));
        }
        else if (Objects.equals(entitlement.type,"consumable")||
                Objects.equals(entitlement.type,"inapp"))
        {
            // Entitlements of type consumable or inapp are handed to the manager's own refund
            // revocation, which returns its own promise.
            return monetizer.revokeIfRefunded(reason,orderDetails);
        }
        else return ResultPromise.newFailedPromise(new UnsupportedOperationException(
                "The submitted licence can't be revoked"));
    }
    /**
     * First step: the rest of the chain runs from handleQcmResult after the engine start
     * completes, whether it succeeded or failed.
     */
    private void initQcmMaker()
    {
        QcmMaker maker=QcmMaker.getInstance2();

        maker.ensureEngineStarted().
                onComplete(r -> handleQcmResult((AsyncPromise.PromiseResult) r));
    }
    private void handleQcmResult(AsyncPromise.PromiseResult result)
    {
        this.reportResult(QcmMaker.class,result);

        this.checkConsent();
    }
    /**
     * Runs the engine check only while its state is CHECKING or UNKNOWN; in any other state, with
     * a null checker or after an exception, it goes straight on to subscriptions.
     */
    private void checkConsent()
    {
        try
        {
            EngineChecker engineChecker = EngineChecker.getInstance();
            if(engineChecker!=null&&(engineChecker.getState() == EngineChecker.STATE_CHECKING ||
                    engineChecker.getState() == EngineChecker.STATE_UNKNOWN))
            {
                engineChecker.checkEngine().
                        onComplete(r -> handleHResult((AsyncPromise.PromiseResult) r));
            }
            else{
                // next step is checking subscription
                this.checkSubscriptions();
                this.reportSuccess(EngineChecker.class);
            }
        }
        catch (Exception ex)
        {
            this.reportError(EngineChecker.class,ex);
            this.checkSubscriptions();
        }
    }
    /**
     * Continues before recording, so the subscription step is started even when the engine check
     * failed.
     */
    private void handleHResult(AsyncPromise.PromiseResult result)
    {
        // next step is checking subscription
        this.checkSubscriptions();
        this.reportResult(EngineChecker.class,result);
    }
    /**
     * The billing connection result decides nothing here; any outcome leads to
     * checkBillingProducts.
     */
    private void checkSubscriptions()
    {
        if(this.isFinishing())
        {
            return;
        }

        BillingManager.getOrCreateConnection(QcmMaker.
                getInstance2()).
                onResult(new AsyncPromise.PromiseCallback<AsyncPromise.PromiseResult>()
                {
                    @Override
                    public void onPromise(AsyncPromise.PromiseResult nextPromise)
                    {
                        this.onResult(nextPromise);
                    }
                    // Both callback entry points end here, so the next step starts once however
                    // the connection promise reports back.
                    public void onResult(AsyncPromise.PromiseResult result)
                    {
                        // on subscription check finished
                        LicenceChecker.this.checkBillingProducts();
                        LicenceChecker.this.reportResult(BillingManager.class,result);
                    }
                });

    }
    /**
     * Queries the subs and inapp products only when none are loaded yet; otherwise it records a
     * success and moves on.
     */
    private void checkBillingProducts()
    {
        if(this.isFinishing())
        {
            return;
        }
        try
        {
            BillingProductManager billingProductManager=BillingProductManager.getInstance();
            if(!billingProductManager.hasProducts())
                billingProductManager.queryProducts("subs",
                        "inapp").
                        onComplete(r -> handleBillingResult((AsyncPromise.PromiseResult) r));
            else {
                this.checkMonetizationRequest();
                this.reportSuccess(BillingProductManager.class);
            }
        }
        catch (Exception ex)
        {
            this.checkMonetizationRequest();
            this.reportError(BillingProductManager.class,ex);
        }
    }
    /**
     * reportError records a plain item when the result carries no error, so a successful query is
     * not counted as a failure.
     */
    private void handleBillingResult(AsyncPromise.PromiseResult result)
    {
        // continue to trials/licence state fetching routines
        this.checkMonetizationRequest();
        this.reportError(BillingProductManager.class,result.getError());

    }
    /**
     * Decides whether trial information must be prepared before the licence state is read.
     */
    private void checkMonetizationRequest()
    {
        if(this.isFinishing())
        {
            return;
        }
        try
        {
            boolean shouldRequestInfo=Monetizer.isTrialStrategy(Monetizer.TrialStrategy.REQUEST_ON_FEATURE_USAGE);
            TrialManager rewardStore = Monetizer.getRewardStore();

            // Since && binds tighter than ||, this means: a pending purchase AND (state PENDING,
            // or INITIAL, or request-on-usage strategy with FLAG_FETCHED not yet set); without a
            // pending purchase nothing is fetched.
            boolean fetchInfo=Monetizer.hasPendingPurchase()&&
                    (rewardStore.getState()==TrialManager.STATE_PENDING||
                    rewardStore.getState()==TrialManager.STATE_INITIAL||
                    shouldRequestInfo&&(rewardStore.getFlags()&TrialManager.FLAG_FETCHED)!=TrialManager.FLAG_FETCHED);
            if (fetchInfo)
            {
                // The argument is 1 only under the request-on-usage strategy with no fetched info
                // and no active trial, for example the first launch before any trial starts; in
                // every other case it is 0.
                rewardStore.prepare(
                        shouldRequestInfo&&!rewardStore.hasFetchedInfo()&&!Monetizer.isTrialActive()?1:0).
                        onComplete(r -> handleIResult((AsyncPromise.PromiseResult) r));
            }
            else
            {
                this.checkLicenceStatus();
                this.reportSuccess(TrialManager.class);
            }


        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            this.checkLicenceStatus();
            this.reportError(TrialManager.class,ex);
        }
    }
    /**
     * Records TrialManager as a success whatever the prepare result holds, and always continues to
     * the licence state.
     */
    private void handleIResult(AsyncPromise.PromiseResult result)
    {
        this.checkLicenceStatus();
        this.reportSuccess(TrialManager.class);
    }
    /**
     * Runs checkRefundStatus at once when the licence state is known, or after the licence source
     * completes while it is LOADING or UNKNOWN.
     */
    private void checkLicenceStatus()
    {
        if(this.isFinishing())
        {
            return;
        }
        try
        {
            LicenceManager monetizer = QcmMaker.getInstance2().getMonetizer();
            Runnable state=()->this.checkRefundStatus(monetizer);

            if(monetizer.getState()==com.solrozo.qcm.monetizations.core.LicenceManager.STATE_LOADING||
                    monetizer.getState()==com.solrozo.qcm.monetizations.core.LicenceManager.STATE_UNKNOWN)
            {
                monetizer.getLicenceSource().onComplete(result->
                        LicenceChecker.runCallback(state,(AsyncPromise.PromiseResult) result));
            }
            else state.run();
        }
        catch (Exception ex)
        {
            this.checkUserState();
            this.reportError(LicenceManager.class,ex);
        }
    }
    /**
     * The result is ignored: the callback runs on success and on failure alike.
     */
    private static void runCallback(Runnable callback,AsyncPromise.PromiseResult result)
    {
        callback.run();
    }
    /**
     * Trial licences and a missing licence skip the refund lookup; any other licence reads the
     * stored last check time first.
     */
    private void checkRefundStatus(LicenceManager monetizer)
    {
        Entitlement currentLicence = monetizer.getCurrentLicence();
        if(currentLicence!=null&&
                !"trial".equals(currentLicence.type))
        {
            // recheck the refunds if the last check is older than 15 min,
            // and show the revocation to the user when the licence got revoked
            final long waitInterval=1000*60*15; // 15 min
            this.preferences.getValueAsync("last_refund_check_time",Long.class).
                    onSuccess(refundLastTime->
                    {
                        // waitInterval is 1000*60*15 = 900000 ms, so a check stored 10 minutes ago
                        // is skipped and one stored 20 minutes ago triggers the remote lookup.
                        if((System.currentTimeMillis()-(long)refundLastTime)>waitInterval)
                            this.awaitRevocation(monetizer,currentLicence).
                                    onSuccess(result->{
                                        // The timestamp is stored only after a successful lookup,
                                        // so a timed-out or failed lookup is retried on the next
                                        // run.
                                        this.preferences.putValueAsync("last_refund_check_time", System.currentTimeMillis());
                                        if((boolean)result)
                                            this.showInterstitial(currentLicence);
                                    });
                        // checkUserState does not wait for the revocation lookup; that lookup
                        // completes in the background while the chain goes on.
                        this.checkUserState();
                    }).
                    onFailure(e -> handleCheckFailure((Throwable) e)).
                    onComplete(r -> handleFResult((AsyncPromise.PromiseResult) r));
        }
        else
        {
            this.checkUserState();
            this.reportSuccess(LicenceManager.class);
        }
    }
    /**
     * Records LicenceManager with the result of the preference read, not of the revocation lookup.
     */
    private void handleFResult(AsyncPromise.PromiseResult result)
    {
        this.reportResult(LicenceManager.class, result);
    }
    private void handleCheckFailure(Throwable e)
    {
        this.checkUserState();
    }

    /**
     * Resolves true when a revocation record for the entitlement's order is found, applied and
     * marked consumed, and false when none exists; it is cancelled on a database cancel or after
     * 15 s without data.
     */
    private AsyncPromise awaitRevocation(LicenceManager monetizer,Entitlement entitlement)
    {
        if(entitlement==null)
            return ResultPromise.newFailedPromise(new ErrorWithTarget("The submitted licence for revocation is Null"));

        DefaultPromise promise=new DefaultPromise();
        String orderId = String.valueOf(
                entitlement.getExtra("orderId"));
        // Reads the activations/revocations node, filtered by orderId and limited to one record.
        com.google.firebase.database.Query revocationsQery = com.google.firebase.database.FirebaseDatabase.getInstance().getReference(
                "activations" + "/" + "revocations").
                orderByChild("orderId").
                equalTo(orderId).limitToFirst(1);
        // The handler on the main looper holds only the timeout, so
        // removeCallbacksAndMessages(null) in the listener clears exactly that timeout.
        Handler handler = new Handler(Looper.getMainLooper());
        ValueEventListener valueListener =new ValueEventListener()
        {
            private static void resolveTrue(DefaultPromise promise,Void v){
                promise.resolve(true);
            }
            // Logs an analytics event named after the reason, then writes a consumedAt timestamp
            // on the first child; the promise resolves true only after that write succeeds.
            private static void consumeRevocation(Object reason,DataSnapshot snapshot,DefaultPromise promise,Void v){

                QcmMaker.getAnalytics().logEvent("lc_revoke_refund_"+reason);
                Iterable<DataSnapshot> pushedData = snapshot.getChildren();
                if(pushedData.iterator().hasNext())
                {
                    // consume the data
                    DataSnapshot pushed=pushedData.iterator().next();
                    // consume after revocation
                    pushed.child("consumedAt").getRef().setValue(System.currentTimeMillis()).
                            addOnSuccessListener(v1 -> resolveTrue(promise, v1)).
                            addOnFailureListener(promise::reject).
                            addOnCanceledListener(()->promise.cancel());
                }
                else promise.resolve(false);
            }

            private static void cancelPromise(DefaultPromise promise,Void v){
                promise.cancel();
            }

            @Override
            public void onCancelled(@Nullable DatabaseError snapshotData)
            {
                handler.removeCallbacksAndMessages(null);
                promise.cancel();
            }
            // Clears the timeout first, so a late timeout cannot cancel a promise that the data is
            // about to settle.
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot)
            {
                handler.removeCallbacksAndMessages(null);

                if(snapshot.exists())
                {
                    // only the first entry is looked at
                    HashMap map=null;
                    // The loop stops after the first value; it is kept only when it is a HashMap,
                    // otherwise map stays null.
                    for (Object val : ((HashMap)snapshot.getValue()).values())
                    {
                        if(val!=null&&val instanceof HashMap)
                        {
                            map=(HashMap)val;
                        }
                        break;
                    }
                    // With no reason field in the record, the revocation is applied with the
                    // reason "refunded".
                    Object reason = map.get("reason");
                    LicenceChecker.this.revokeLicence(monetizer,entitlement,reason==null?"refunded":reason.toString(),map).
                            onSuccess(v -> consumeRevocation(reason, snapshot, promise,(Void) v)).
                            onFailure(e -> promise.reject((Throwable) e)).
                            onCancel(v->cancelPromise(promise,(Void) v));
                }
                else promise.resolve(false);
            }
        };
        // remove the listener and cancel after 15 sec
        handler.postDelayed(()->LicenceChecker.removeListener(revocationsQery,valueListener,promise),15*1000);
        // A single-value listener fires at most once, so the timeout and this callback are the
        // only ways the promise is settled.
        revocationsQery.addListenerForSingleValueEvent(valueListener);

        return promise;
    }

    /**
     * Timeout path: detaches the listener so a late answer is ignored, then cancels the promise.
     */
    private static void removeListener(com.google.firebase.database.Query query, ValueEventListener listener, DefaultPromise promise)
    {
        query.removeEventListener(listener);
        promise.cancel();
    }
    /**
     * Fetches the access price; success and failure alike lead to checkProductCatalog.
     */
    private void checkUserState()
    {
        if(this.isFinishing())
        {
            return;
        }

        try
        {
            AccessManager.getInstance().getPriceAsync().onComplete(r -> handleKResult((AsyncPromise.PromiseResult) r));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            this.checkProductCatalog();
            this.reportError(AccessManager.class,ex);
        }
    }
    /**
     * Skips the next step when the task finished while the price was loading, but still records
     * the result.
     */
    private void handleKResult(AsyncPromise.PromiseResult result)
    {
        if(!this.isFinishing())
        {
            this.checkProductCatalog();
        }
        this.reportResult(AccessManager.class,result);
    }

    /**
     * Last step: a config fetch whose completion or exception calls finish.
     */
    private void checkProductCatalog()
    {
        if(this.isFinishing())
        {
            return;
        }
        try
        {
            MonetizationManager.getInstance().fetchConfig().onComplete(r -> handleBResult((AsyncPromise.PromiseResult) r));

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            this.finish();
            this.reportError(MonetizationManager.class,ex);
        }
    }
    private void handleBResult(AsyncPromise.PromiseResult result)
    {
        if(!this.isFinishing())
        {
            this.finish();
        }
        this.reportResult(MonetizationManager.class,result);
    }
    /**
     * A success of the followed checker finishes this one with its own batch, not the other
     * checker's result.
     */
    private void onRefundCompleted(@Nullable BatchResult result)
    {
        this.finish();
    }
    /**
     * Forwards the followed checker's error unless this task already finished, for example through
     * its refresh timer.
     */
    private void onFollowedError(@NonNull Throwable object)
    {
        if(!this.isFinishing())
            this.notifyError(object);
    }
    private void onException(@NonNull Exception result)
    {
        if(!this.isFinishing())
            this.notifyException(result);
    }
    private void onComplete(@Nullable Void v)
    {
        if(!this.isFinishing())
            this.notifyCompleted();
    }

    /**
     * A null result is recorded as a success, because reportError receives a null error.
     */
    private void reportResult(Class clazz,AsyncPromise.PromiseResult result)
    {
        this.reportError(clazz,result!=null? result.getError():null);
    }
    /**
     * Adds a failure entry when an error is present, otherwise a success entry, under the given
     * class.
     */
    private void reportError(Class clazz,Throwable e)
    {
        if(e!=null)
            this.reporter.addFailure(clazz,e);
        else this.reporter.addItem(clazz);
    }
    private void reportSuccess(Class clazz)
    {
        this.reporter.addItem(clazz);
    }

    /**
     * Can be called by the refresh timer, by the last step, by the followed checker or after an
     * exception; only the first call resolves the task.
     */
    @Override
    public void finish()
    {
        // The flag is set before notifySuccess, so any reentrant call to finish sees isFinishing
        // as true and returns without a second notification.
        if(!this.isFinishing())
        {
            this.finished = true;
            // resolve the api task state will be detected on the onTaskResult;
            this.notifySuccess(this.reporter!=null? this.reporter.build():null);
        }
    }
}
