/*
 * Runs one process-wide ad controller that gathers user consent, starts the Mobile Ads SDK,
 * preloads and shows interstitial and rewarded ads, and keeps a reward balance per id. create()
 * sets the static instance and starts an initialization task. Loads, shows, consent steps and
 * balance updates then run as tasks on one TaskManager, and several are registered under an id so
 * a repeat request joins the running task instead of starting another. Loaded ads wait in two maps
 * keyed by ad unit id; a show task takes its ad from the map, loading it first when absent, and
 * when the show task finishes the ad is dropped and, while reloadInterstitial is set, loaded
 * again. A successful show adds the clamped reward amount to a balance in RewardCache, which
 * writes through to the persisted storage, and then notifies the registered RewardListener
 * objects.
 */
package com.solrozo.qcm.monetizations.core;

import app.util.CommonUtils;
import app.util.DefaultPromise;
import app.util.OrderedStore;
import app.util.ResultPromise;
import app.util.TaskPromise;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import background.BackgroundTask;
import com.solrozo.qcm.utils.UriHelper;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import ads.AdConfig;
import tasks.TaskManager;
import promise.Promise;
import app.storage.Cache;
import tasks.Task;
import tasks.TaskExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AdManager extends SecureStorage {


    /**
     * The shared manager, set by create(), which replaces any earlier instance, and read by the
     * static accessors; it stays null until create() runs.
     */
    static AdManager instance;

    /**
     * Returns null before create(); requireInstance() is the variant that throws
     * IllegalStateException instead.
     */
    public static AdManager getInstance() {
        return instance;
    }

    public static AdManager requireInstance() {
        if (instance == null)
            throw new IllegalStateException("There is no running instance of AdManager. You should call create first");
        return instance;
    }

    /**
     * Only checks that create() has run; it does not wait for the SDK, which isReady() reports.
     */
    public static boolean isInitialized() {
        return isInstanceCreated();
    }

    static List pendingRequests = new ArrayList();
    /**
     * Lifecycle of state: NONE until create(), PENDING while InitializeTask runs, then READY on
     * success or FAILED when the task ends without success.
     */
    public static int STATE_NONE = 0;
    public static int STATE_PENDING = 1;
    public static int STATE_READY = 2;
    public static int STATE_FAILED = 3;

    /**
     * Name of the persisted storage passed to the superclass and of the TaskManager, and part of
     * the initialization task id.
     */
    public static String CACHE_NAME = "reward_manager";
    int state = STATE_NONE;


    private ConsentForm consentForm;

    private ConsentInformation consentInfo;
    /**
     * Both maps hold preloaded ads keyed by the bare ad unit id, not the prefixed task id; the
     * load tasks fill them and the done callbacks of the show tasks empty them.
     */
    private final ConcurrentHashMap rewardedAds = new ConcurrentHashMap();
    private final ConcurrentHashMap interstitialAds = new ConcurrentHashMap();
    /**
     * ConcurrentLinkedQueue iteration is weakly consistent, so adding a listener while
     * notifyListeners() iterates does not throw.
     */
    ConcurrentLinkedQueue listeners = new ConcurrentLinkedQueue();

    public static interface RewardListener {
        public void onReward(RewardItem item, int type);
    }

    /**
     * Reward balances by reward id; reads and writes go through RewardCache, so values survive in
     * the persisted storage.
     */
    Cache rewardStore = new RewardCache();

    /**
     * Governs reloading for both ad kinds: removeInterstitial() and removeRewarded() start a new
     * load for the same ad unit only while this is true.
     */
    boolean reloadInterstitial = true;
    /**
     * When true, a shown interstitial posts no timed reward, so its task resolves only on
     * dismissal.
     */
    boolean paused = false;
    /**
     * Reward bounds used by RewardItem.createWithData(): a max of zero or below means no cap, and
     * amounts under the min are raised to it; the setters keep the min from exceeding a positive
     * max.
     */
    double interstitialMaxValue = -1;
    double rewardedMaxValue = -1;
    double interstitialMinValue = 0;
    double rewardedMinValue = 0;
    /**
     * Delay before a shown interstitial resolves its task with the reward, counted from
     * onAdShowedFullScreenContent().
     */
    long reloadDelayMs = 500;
    /**
     * Runs this manager's tasks; executeWithId() registers a task under a key, and lookups through
     * getRegistry().findTask() let repeat calls return the task already registered under that key.
     */
    TaskManager cache = new TaskManager(CACHE_NAME);

    /**
     * Reads the instance once into a local, so the null check and the state read use the same
     * object.
     */
    public static final boolean isReady() {
        AdManager manager = instance;
        return manager != null && manager.state == STATE_READY;
    }

    public static boolean isInstanceCreated() {
        return instance != null;
    }

    public static class AdException extends Exception {
        /**
         * DOMAIN_SDK is never assigned and so holds 0; load failures are tagged with it and show
         * failures with DOMAIN_MEDIATION (1).
         */
        public static int DOMAIN_SDK;
        public static int DOMAIN_MEDIATION = 1;
        int errorCode;
        int errorDomain;

        /**
         * Callers build the message from the SDK error text with "; domain=" and the error domain
         * appended.
         */
        public AdException(String message, int domain, int code) {
            super(message);
            this.errorCode = code;
            this.errorDomain = domain;
        }
    }

    /**
     * Carries which consent step failed, the UMP error code (or 403 when consent does not allow
     * ads) and its text in the public message field; the constructor passes nothing to Exception,
     * so getMessage() returns null.
     */
    public static class ConsentException extends Exception {
        public final ConsentAction action;
        public int errorCode;
        public String message;

        ConsentException(ConsentAction action1, int errorCode1, String message1) {
            action = action1;
            errorCode = errorCode1;
            message = message1;
        }
    }

    public static enum ConsentAction {
        unknown,
        requestConsentInfoUpdate,
        showConsentForm,
        loadConsentForm,
        loadAndShowConsentFormIfRequired
    }

    /**
     * Listener lists a show task runs from the ad's full-screen callbacks: dismiss on close, fail
     * when showing fails, show when displayed, complete on a click and reward on an impression.
     */
    public static class CallbackQueues {
        final List dismissListeners = new ArrayList();
        final List completeListeners = new ArrayList();
        final List showListeners = new ArrayList();
        final List failListeners = new ArrayList();
        final List rewardListeners = new ArrayList();

        /**
         * Runs entries in insertion order; an entry that is not a Runnable makes the cast throw
         * ClassCastException, and the entries after it do not run.
         */
        private void runAll(List listeners) {
            if(!listeners.isEmpty()) {
                for(Object runnable : listeners) {
                    ((Runnable) runnable).run();
                }
            }
        }

        public CallbackQueues addDismissListener(Runnable runnable) {
            dismissListeners.add(runnable);
            return this;
        }

        /**
         * Adds the same runnable to both lists, so it runs whether the ad closes or fails to show.
         */
        public CallbackQueues addDismissAndFailListener(Runnable runnable) {
            addDismissListener(runnable);
            addFailListener(runnable);
            return this;
        }

        public CallbackQueues addFailListener(Runnable runnable) {
            failListeners.add(runnable);
            return this;
        }

        public CallbackQueues addShowListener(Runnable runnable) {
            showListeners.add(runnable);
            return this;
        }

        void runCompleteListeners() {
            runAll(completeListeners);
        }

        void runDismissListeners() {
            runAll(dismissListeners);
        }

        void runFailListeners() {
            runAll(failListeners);
        }

        void runRewardListeners() {
            runAll(rewardListeners);
        }

        void runShowListeners() {
            runAll(showListeners);
        }
    }

    /**
     * Balance store that keeps each value twice: in the persisted storage under keyPrefix plus the
     * reward id, and in an in-memory OrderedStore under the bare id. Reads try memory first;
     * writes go to both.
     */
    class RewardCache implements Cache {
        String keyPrefix = "reward_earned_";
        Cache memoryCache = new OrderedStore();

        /**
         * Writes the persisted copy first through putSafe() on the enclosing storage, then the
         * memory copy, and returns the stored value.
         */
        public Double storeReward(String key, Double reward) {
            putSafe(this.keyPrefix + key, reward);
            this.memoryCache.put(key, reward);
            return reward;
        }

        /**
         * Writes null to the persisted key and drops the memory entry; it returns null.
         */
        @Override
        public Double remove(String key) {
            putSafe(this.keyPrefix + key, null);
            this.memoryCache.remove(key);
            return null;
        }

        @Override
        public Collection values() {
            return null;
        }

        /**
         * True when either copy exists; only the persisted check uses the prefixed key.
         */
        @Override
        public boolean containsKey(String key) {
            if(this.memoryCache.containsKey(key)) {
                return true;
            }
            return AdManager.this.containsKey(this.keyPrefix + key);
        }

        /**
         * Example: after a restart memory is empty, so get("coins") reads "reward_earned_coins"
         * from storage and caches it under "coins"; it returns null when neither copy exists.
         */
        @Override
        public Double get(String key) {
            Double reward = (Double) this.memoryCache.get(key);
            String prefixed = this.keyPrefix + key;

            // Falls back to the persisted value and keeps it in memory
            if (reward == null && AdManager.this.containsKey(prefixed)) {
                reward = AdManager.this.getDouble(prefixed);
                this.memoryCache.put(key, reward);
            }
            return reward;
        }

        @Override
        public int clear() {
            return 0;
        }

        /**
         * Casts the value to Double, so storing any other type throws ClassCastException.
         */
        @Override
        public Object put(String key, Object value) {
            return storeReward(key, (Double) value);
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public int size() {
            return 0;
        }
    }

    /**
     * Reward handed to listeners and resolved by show tasks: type names the balance that is
     * credited, amount is the clamped value, id labels the source and adUnit is the ad unit when
     * known.
     */
    public static class RewardItem {
        public final String id;
        public final String type;
        public final double amount;
        public final String adUnit;

        RewardItem(String type, double amount, String id) {
            this(type, amount, id, null);
        }

        RewardItem(String type, double amount, String id, String adUnit) {
            // A null id becomes "undefined"; every constructor path ends here, so id is never
            // null.
            this.id = id == null ? "undefined" : id;
            this.type = type;
            this.amount = amount;
            this.adUnit = adUnit;
        }

        static RewardItem fromReward(com.google.android.gms.ads.rewarded.RewardItem reward,
                                     double min, double max) {
            return fromRewardWithType(reward, min, max, "rewarded_ad", null);
        }

        /**
         * Takes the SDK reward's type and integer amount and clamps the amount to the given
         * bounds.
         */
        static RewardItem fromRewardWithType(com.google.android.gms.ads.rewarded.RewardItem reward,
                                             double min, double max, String id, String adUnit) {
            return createWithData(reward.getType(), reward.getAmount(), min, max, id, adUnit);
        }

        static RewardItem create(String type, double amount, double min, double max, String id) {
            return createWithData(type, amount, min, max, id, null);
        }

        /**
         * Clamps in two steps, cap first, then floor. Example: with min 5 and max 20, 30 becomes
         * 20 and 2 becomes 5; with max -1, 30 stays 30. If min exceeded a positive max the floor
         * would win, which the bound setters prevent.
         */
        static RewardItem createWithData(String type, double amount1,
                                         double min, double max, String id, String adUnit) {
            double amount = amount1;
            if (max > 0.0d && amount > max) {
                amount = max;
            }
            if (amount < min) {
                amount = min;
            }
            return new RewardItem(type, amount, id, adUnit);
        }

    }

    /**
     * Base for show tasks: process() forwards to execute(), and getCallbacks() lets callers attach
     * listeners to the ad's full-screen events before they fire.
     */
    public abstract static class CallbackTask extends tasks.ProcessTask {
        CallbackQueues callbacks = new CallbackQueues();

        @Override
        protected void process(TaskContext context) throws Exception {
            execute(context);
        }

        protected abstract void execute(TaskContext context) throws Exception;

        public CallbackQueues getCallbacks() {
            return this.callbacks;
        }

        /**
         * Settles when the shown ad is closed or when showing it fails.
         */
        public CloseEvent getCloseEvent() {
            return new CloseEvent();
        }

        public class CloseEvent {
            /**
             * Adds the runnable as a dismiss listener and as an error callback of the task, so it
             * runs on close and on task failure.
             */
            public CloseEvent then(Runnable runnable) {
                callbacks.addDismissListener(runnable);
                addErrorCallback(error -> runnable.run());
                return this;
            }
        }
    }

    /**
     * Full-screen callback that also receives the earned reward, so one object can be passed both
     * to RewardedAd.show() and to setFullScreenContentCallback().
     */
    abstract static class FullScreenListener extends FullScreenContentCallback implements OnUserEarnedRewardListener {
        com.google.android.gms.ads.rewarded.RewardItem reward;

        FullScreenListener() {
        }
    }

    
    /**
     * Credits the item through addRewardFromItem(), which adds its amount to the balance and then
     * notifies listeners.
     */
    private void notifyCallback(RewardItem item, String reward) {
        addRewardFromItem(item);
    }

    /**
     * Protected: instances come from create(), which also stores the static instance and starts
     * initialization.
     */
    protected AdManager(Context context) {
        super(context, CACHE_NAME);
    }


    /**
     * Clears the consent stored on the given info, then resolves the promise with null.
     */
    private static void resetConsent(DefaultPromise promise, ConsentInformation info) {
        info.reset();
        promise.resolveNull();
    }

    private void updateConsentInfo(ConsentInformation info) {
        this.consentInfo = info;
    }


    private void onRewardedAd(String key, RewardItem item) {
        notifyCallback(item, key);
    }



    /**
     * Runs after a consent form task succeeds; clearing consentForm makes the next
     * showConsentForm() go through the UMP request-and-show flow instead of the stored form.
     */
    private void setConsentInfo(ConsentInformation info) {
        this.consentInfo = info;
        this.consentForm = null;
    }

    /**
     * Done callback of showInterstitial(): drops the used ad so hasInterstitial() reports false,
     * then starts a fresh load for the same unit while reloadInterstitial is true.
     */
    private void removeInterstitial(String key, Task promise) {
        this.interstitialAds.remove(key);
        if (this.reloadInterstitial) {
            loadInterstitial(key);
        }
    }

    /**
     * Same as removeInterstitial() for rewarded ads; it also reads reloadInterstitial.
     */
    private void removeRewarded(String key, Task promise) {
        this.rewardedAds.remove(key);
        if (this.reloadInterstitial) {
            loadRewarded(key);
        }
    }


    /**
     * Runs a ConsentInfoTask keyed by the activity's toString(); if executeWithId() throws, the
     * same task runs without an id. On success the returned info replaces consentInfo, which
     * canShowAds() and the consent form tasks read.
     */
    private ConsentInfoTask requestConsentInfo(Activity context, ConsentInformation info) {
        ConsentInfoTask task = new ConsentInfoTask();
        try {
            this.cache.executeWithId(context.toString(), task, context, info);
        } catch (Exception e) {
            this.cache.execute(task, new Object[]{context, info});
        }
        task.onSuccess(consentInfo->updateConsentInfo((ConsentInformation) consentInfo));
        return task;
    }


    /**
     * Requests a consent info update from UMP with default parameters, using the
     * ConsentInformation in argument 1 when present and the activity's otherwise. It resolves with
     * that info, or fails with a ConsentException tagged requestConsentInfoUpdate.
     */
    static class ConsentInfoTask extends tasks.Promise {
        @Override
        protected void execute(TaskContext context) {
            Activity activity = (Activity) context.get(0);
            ConsentInformation consentInformation = context.has(1) ? (ConsentInformation) context.get(1) : UserMessagingPlatform.getConsentInformation(activity);
            consentInformation.requestConsentInfoUpdate(activity, new ConsentRequestParameters.Builder().build(), () -> onConsentInfoUpdated(consentInformation), error -> onConsentInfoError(error));
        }

        private void onConsentInfoUpdated(ConsentInformation consentInfo) {
            resolve(consentInfo);
        }

        private void onConsentInfoError(FormError error) {
            fail(new ConsentException(ConsentAction.requestConsentInfoUpdate, error.getErrorCode(), error.getMessage()));
        }
    }

    /**
     * Calls each non-null listener in queue order with the item and the action type, which is 1
     * for ad rewards and 2 for addReward().
     */
    private void notifyListeners(RewardItem reward, final int actionType)
    {
        if (this.listeners.isEmpty())
        {
            return;
        }
        for (Object obj : this.listeners)
        {
            if (obj != null)
            {
                ((RewardListener) obj).onReward(reward, actionType);
            }
        }
    }

    /**
     * Returns the load task already registered under "ad:interstitial:" plus the unit, so
     * concurrent callers share one request. Otherwise it starts a new task; if registering the id
     * throws, the task runs unregistered and later calls cannot find it.
     */
    public InterstitialLoadTask loadInterstitial(String adUnit) {
        String key = "ad:interstitial:" + adUnit;
        InterstitialLoadTask task = (InterstitialLoadTask) this.cache.getRegistry().findTask(key, InterstitialLoadTask.class);
        if (task != null) {
            return task;
        }
        task = new InterstitialLoadTask();
        try {
            this.cache.executeWithId(key, task, adUnit);
        } catch (TaskExecutor.ExecutorException e) {
            e.printStackTrace();
            this.cache.execute(task, adUnit);
        }
        return task;
    }

    /**
     * Shares loads the same way under the "ad:rewarded:" prefix; the task resolves with the loaded
     * ad's reward clamped to the rewarded bounds.
     */
    public RewardedAdLoadTask loadRewarded(String adUnit) {
        String key = "ad:rewarded:" + adUnit;
        RewardedAdLoadTask task = (RewardedAdLoadTask) this.cache.getRegistry().findTask(key, RewardedAdLoadTask.class);
        if (task != null) {
            return task;
        }
        task = new RewardedAdLoadTask();
        try {
            this.cache.executeWithId(key, task, adUnit);
        } catch (TaskExecutor.ExecutorException e) {
            e.printStackTrace();
            this.cache.execute(task, adUnit);
        }
        return task;
    }

    /**
     * Reads the balance on the task manager; the task resolves with -1.0 when the id has no
     * balance.
     */
    public RewardGetTask getReward(String rewardId) {
        RewardGetTask task = new RewardGetTask();
        this.cache.execute(task, rewardId);
        return task;
    }

    /**
     * Synchronized, and on the same monitor as popReward(), so two adds for one id cannot both
     * read the old total. Example: stored 10 and amount -3 store and return 7; with nothing stored
     * the amount itself becomes the total.
     */
    private synchronized double addRewardValue(String reward, double amount) {
        double total = amount;
        Double currentValue = (Double) this.rewardStore.get(reward);
        if (currentValue != null) {
            total += currentValue.doubleValue();
        }
        this.rewardStore.put(reward, Double.valueOf(total));
        return total;
    }

    /**
     * Shows an interstitial for the unit in context argument 1 on the activity in argument 0, and
     * resolves with the RewardItem in argument 2, either reloadDelayMs after the ad appears or
     * when it is dismissed, whichever comes first.
     */
    public class InterstitialShowTask extends CallbackTask {
        /**
         * Posts the timed reward on the main thread; dismissal clears this handler's pending
         * messages.
         */
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        InterstitialShowTask() {
        }

        @Override
        protected void execute(TaskContext context) {
            Activity activity = (Activity) context.get(0);
            String key = context.getString(1);
            RewardItem rewardItem = (RewardItem) context.get(2);
            InterstitialAd interstitialAd = (InterstitialAd) interstitialAds.get(key);
            // Uses a preloaded ad when present. Otherwise it waits for loadInterstitial(): a
            // failed load arrives as an AdException on the error path, any other throwable on the
            // exception path, and success leads to showPreloadedInterstitial().
            if (interstitialAd != null) {
                showInterstitialAd(activity, interstitialAd, rewardItem);
            } else {
                loadInterstitial(key).onError(error -> onLoadError((AdException) error)).onException(exp -> onShowError((Throwable) exp)).onSuccess(obj -> showPreloadedInterstitial(key, activity, rewardItem, obj));
            }
        }

        private void onLoadError(AdException error) {
            fail(error);
        }

        /**
         * The load task resolves with null, so the ad is read from interstitialAds, where the load
         * stored it under the same key.
         */
        private void showPreloadedInterstitial(String key, Activity activity, RewardItem rewardItem, Object interstitialAd) {
            InterstitialAd interstitialAd1 = (InterstitialAd) interstitialAds.get(key);
            if (interstitialAd1 != null) {
                showInterstitialAd(activity, interstitialAd1, rewardItem);
            } else {
                reject(new IllegalStateException("Unable to found the just loaded interstitialAd from the preloaded ads cache."));
            }
        }

        private void onShowError(Throwable error) {
            reject(error);
        }

        /**
         * Does nothing once the task has settled, so an ad is not shown for a task that already
         * ended.
         */
        private void showInterstitialAd(Activity activity, InterstitialAd ad, RewardItem reward) {
            if (!isSettled()) {
                ad.show(activity);
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdClicked() {
                        InterstitialShowTask.this.callbacks.runCompleteListeners();
                    }

                    private void deliverReward(RewardItem reward) {
                        resolve(reward);
                    }

                    // If the timed delivery has not resolved the task yet (paused, or closed
                    // before reloadDelayMs), closing resolves it with the reward, so a closed
                    // interstitial still grants it.
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        if (!isSettled()) {
                            resolve(reward);
                        }
                        // Removes the delayed delivery posted in onAdShowedFullScreenContent(), so it cannot resolve the
                        // task again after this callback.
                        InterstitialShowTask.this.mainHandler.removeCallbacksAndMessages(null);
                        InterstitialShowTask.this.callbacks.runDismissListeners();
                    }

                    // A show failure rejects the task with a DOMAIN_MEDIATION AdException before
                    // the fail listeners run; the task's done callback then drops the ad and
                    // reloads.
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError error) {
                        reject(new AdException(error.getMessage() + "; domain=" + error.getDomain(), AdException.DOMAIN_MEDIATION, error.getCode()));
                        InterstitialShowTask.this.callbacks.runFailListeners();
                    }

                    @Override
                    public void onAdImpression() {
                        InterstitialShowTask.this.callbacks.runRewardListeners();
                    }

                    // Show listeners run first; the reward is then scheduled instead of being
                    // granted at once.
                    @Override
                    public void onAdShowedFullScreenContent() {
                        InterstitialShowTask.this.callbacks.runShowListeners();
                        // Delivers the reward after a delay unless rewards are paused
                        if (!AdManager.this.paused)
                        {
                            // Runs on the main looper after reloadDelayMs. When paused nothing is
                            // posted, and only onAdDismissedFullScreenContent() can resolve the task.
                            InterstitialShowTask.this.mainHandler.postDelayed(() -> deliverReward(reward), reloadDelayMs);
                        }
                    }
                });
            }
        }
    }

    /**
     * Background read of one balance, with the reward id in context argument 0; it returns -1.0
     * when none is stored, so a zero balance and a missing one differ.
     */
    public class RewardGetTask extends BackgroundTask {
        RewardGetTask() {
        }

        @Override
        protected Double compute(Task.TaskContext context) {
            String rewardId = context.getString(0);
            Double reward = (Double) rewardStore.get(rewardId);
            return reward != null ? reward.doubleValue() : -1.0D;
        }
    }

    /**
     * Background update of one balance from arguments id, amount and action type. Type 2 turns a
     * positive amount negative, so addReward("coins", 3) on a balance of 10 leaves 7, while type 1
     * adds as given. A zero amount leaves the store untouched and yields 0.0 instead of the
     * current balance.
     */
    public class RewardAddTask extends BackgroundTask {
        RewardAddTask() {
        }

        @Override
        protected Double compute(Task.TaskContext context) {
            double d = 0.0d;
            String rewardId = context.getString(0);
            double amount = context.getDouble(1);
            if (context.getInt(2) == 2 && amount > 0.0d) {
                amount *= -1.0d;
            }
            if (amount != 0.0d) {
                d = addRewardValue(rewardId, amount);
            }
            return Double.valueOf(d);
        }
    }

    private RewardAddTask addRewardTask(String rewardId, double amount, int actionType) {
        return addRewardTaskWithId(rewardId, amount, actionType, null);
    }

    /**
     * Runs the update, and on success notifies listeners with the amount as passed (before any
     * negation), the action type, and rewardType as the item id.
     */
    private RewardAddTask addRewardTaskWithId(String rewardId, double amount, int actionType, String rewardType) {
        RewardAddTask task = new RewardAddTask();
        this.cache.execute(task, rewardId, Double.valueOf(amount) , Integer.valueOf(actionType));

        task.onSuccess(rewardTotal-> dispatchRewardEarned(rewardId, amount, rewardType, actionType, (Double)rewardTotal));
        return task;
    }

    /**
     * Ad rewards use action type 1, so the item's amount is added to the balance named by its
     * type.
     */
    private RewardAddTask addRewardFromItem(RewardItem item) {
        return addRewardTaskWithId(item.type, item.amount, 1, item.id);
    }

    /**
     * Shows a rewarded ad for the unit in context argument 1 on the activity in argument 0, and
     * resolves with a clamped RewardItem when the user earns the reward.
     */
    public class RewardedShowTask extends CallbackTask {

        RewardedShowTask() {
        }

        protected void postRewardedResult(int code, RewardItem reward, Throwable error) {
            super.onTaskResult(code, reward, error);
        }

        @Override
        protected void execute(TaskContext context) {
            Activity activity = (Activity) context.get(0);
            String key = context.getString(1);
            RewardedAd ad = (RewardedAd) rewardedAds.get(key);
            // When no ad is cached, loads one first and then reads the loaded ad back from
            // rewardedAds, where the load stored it under the same key.
            if (ad == null) {
                loadRewarded(key).onError(value -> onLoadError((AdException) value)).onException(error -> onShowError((Throwable) error)).onSuccess(reward -> showPreloadedRewarded(key, activity, (RewardItem) reward));
            } else {
                showRewardedAd(activity, ad);
            }
        }

        private void onLoadError(AdException error) {
            fail(error);
        }

        private void showPreloadedRewarded(String adUnitId, Activity activity, RewardItem value) {
            RewardedAd rewardedAd = (RewardedAd) rewardedAds.get(adUnitId);
            if (rewardedAd != null) {
                showRewardedAd(activity, rewardedAd);
            } else {
                reject(new IllegalStateException("Unable to found the just loaded RewardedAd from the preloaded ads cache."));
            }
        }

        private void onShowError(Throwable error) {
            reject(error);
        }

        /**
         * One listener takes both the reward callback of show() and the full-screen events, so
         * reward and close events reach the same object.
         */
        private void showRewardedAd(Activity activity, RewardedAd ad) {
            FullScreenListener listener = new FullScreenListener() {
                @Override
                public void onAdClicked() {
                    RewardedShowTask.this.callbacks.runCompleteListeners();
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    if (this.reward == null) {
                        cancel();
                    }
                    RewardedShowTask.this.callbacks.runDismissListeners();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError error) {
                    reject(new AdException(error.getMessage() + "; domain=" + error.getDomain(), AdException.DOMAIN_MEDIATION, error.getCode()));
                    RewardedShowTask.this.callbacks.runFailListeners();
                }

                @Override
                public void onAdImpression() {
                    RewardedShowTask.this.callbacks.runRewardListeners();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    RewardedShowTask.this.callbacks.runShowListeners();
                }

                // Resolves with the SDK reward clamped to the rewarded bounds, labelled
                // "rewarded_ad" with this ad's unit id; showRewarded() then adds it to the balance
                // named by the reward type.
                @Override
                public void onUserEarnedReward(com.google.android.gms.ads.rewarded.RewardItem rewardItem) {
                    resolve(RewardItem.fromRewardWithType(rewardItem, rewardedMinValue, rewardedMaxValue, "rewarded_ad", ad.getAdUnitId()));
                }
            };
            ad.show(activity, listener);
            ad.setFullScreenContentCallback(listener);
        }

        /**
         * Casts the result to RewardItem before passing it on, so a result of any other type
         * throws ClassCastException; null passes through.
         */
        @Override
        protected void onTaskResult(int code, Object result, Throwable error) {
            postRewardedResult(code, (RewardItem) result, error);
        }
    }



    /**
     * Shows the consent form stored during initialization when there is one, else runs the UMP
     * request-and-show flow.
     */
    public ConsentFormShowTask showConsentForm(Activity activity) {
        return showConsentFormWithLoaded(activity, true);
    }

    /**
     * With loadIfNeeded false no stored form is passed, so the task goes through the
     * request-and-show flow. On success the resolved info replaces consentInfo and the stored form
     * is dropped.
     */
    public ConsentFormShowTask showConsentFormWithLoaded(Activity context, boolean loadIfNeeded) {
        ConsentFormShowTask task = new ConsentFormShowTask();
        try {
            this.cache.executeWithId(context.toString(), task, context, loadIfNeeded ? this.consentForm : null);
        } catch (Exception e) {
            this.cache.execute(task, context);
        }
        task.onSuccess(info->setConsentInfo((ConsentInformation) info));
        return task;
    }

    /**
     * Resolves with ConsentInformation when consent allows ad requests, and fails with a
     * ConsentException naming the step otherwise.
     */
    public class ConsentFormShowTask extends tasks.Promise {
        @Override
        protected void execute(TaskContext context) {
            Activity activity = (Activity) context.get(0);
            ConsentForm consentForm = (ConsentForm) context.get(1);
            // Refreshes consentInfo from UMP before showing, because onConsentFormShown() checks
            // it.
            consentInfo = UserMessagingPlatform.getConsentInformation(activity);
            if (consentForm != null) {
                // If showing the stored form throws, execution continues to the request-and-show
                // flow below.
                try {
                    consentForm.show(activity, error -> onConsentFormShown(error));
                    return;
                } catch (Exception e) {
                }
            }
            requestConsent(activity).onSuccess(info -> requestConsentResult(activity, (ConsentInformation) info)).onException(error -> ConsentFormShowTask.failWithInternal(ConsentFormShowTask.this, (Throwable) error)).onError(error -> ConsentFormShowTask.failWithAd(ConsentFormShowTask.this, (Throwable) error));
        }

        private static void failWithInternal(ConsentFormShowTask consentFormShowTask, Throwable th) {
            consentFormShowTask.reject(th);
        }

        private static void failWithAd(ConsentFormShowTask consentFormShowTask, Throwable th) {
            consentFormShowTask.fail(th);
        }

        private void requestConsentResult(Activity activity, ConsentInformation consentInfo1) {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, error -> onConsentResult(consentInfo1, error));
        }

        /**
         * Resolves with the info from the update request whether or not UMP needed to show a form.
         */
        private void onConsentResult(ConsentInformation consentInfo, FormError error) {
            if (error != null) {
                fail(new ConsentException(ConsentAction.loadAndShowConsentFormIfRequired, error.getErrorCode(), error.getMessage()));
            } else {
                resolve(consentInfo);
            }
        }

        /**
         * A form closed without error still fails with code 403 when the refreshed consent does
         * not allow ad requests.
         */
        private void onConsentFormShown(FormError error) {
            if (error != null) {
                fail(new ConsentException(ConsentAction.showConsentForm, error.getErrorCode(), error.getMessage()));
            } else if (AdManager.this.consentInfo.canRequestAds()) {
                resolve(AdManager.instance.consentInfo);
            } else {
                fail(new ConsentException(ConsentAction.loadAndShowConsentFormIfRequired, 403, "The consent was not granted or has been denied"));
            }
        }
    }





    /**
     * Requests consent info, then opens the UMP privacy options form and resolves with that info
     * when the form closes without error; like the other consent tasks it is keyed by the
     * activity's toString().
     */
    public ConsentFormLoadTask loadAndShowConsentForm(Activity activity) {
        ConsentFormLoadTask task = new ConsentFormLoadTask();
        try {
            this.cache.executeWithId(activity.toString(), task, activity);
        } catch (Exception e) {
            this.cache.execute(task, activity);
        }
        return task;
    }


    public class ConsentFormLoadTask extends tasks.Promise {
        @Override
        protected void execute(TaskContext context) {
            Activity activity = (Activity) context.get(0);
            requestConsent(activity).onSuccess(info->requestConsentForm(activity, (ConsentInformation) info)).onException(error->failWithInternal(this, (Throwable) error)).onError(error->failWithAd(this, (Throwable) error));
        }

        private static void failWithInternal(ConsentFormLoadTask consentFormLoadTask, Throwable th) {
            consentFormLoadTask.reject(th);
        }


        private static void failWithAd(ConsentFormLoadTask consentFormLoadTask, Throwable th) {
            consentFormLoadTask.fail(th);
        }

        private void requestConsentForm(Activity activity, ConsentInformation consentInfo) {
            UserMessagingPlatform.showPrivacyOptionsForm(activity, error -> handleConsentForm(consentInfo, error));
        }

        private void handleConsentForm(ConsentInformation consentInfo, FormError error) {
            if (error != null) {
                fail(new ConsentException(ConsentAction.loadAndShowConsentFormIfRequired, error.getErrorCode(), error.getMessage()));
            } else {
                resolve(consentInfo);
            }
        }
    }



    // Resets the known consent information, requesting it first when none is known yet
    public Promise showConsentDialog(Activity activity) {
        try {
            if (this.consentInfo != null) {
                this.consentInfo.reset();
                return ResultPromise.newSuccessPromise(null);
            }
        } catch (Exception e) {
            // A reset failure is only printed; the code below then requests fresh info and resets
            // that.
            e.printStackTrace();
        }
        DefaultPromise promise = new DefaultPromise();
        requestConsent(activity).onSuccess(info -> resetConsent(promise, (ConsentInformation) info)).onFailure(error -> promise.reject((Throwable) error));
        return promise;
    }

    /**
     * Replaces any existing instance, applies a non-empty instance id and starts initialization
     * without waiting, so the returned manager is PENDING until InitializeTask ends. A null
     * context throws IllegalArgumentException.
     */
    public static AdManager create(Context context, String instanceId, AdConfig config) {
        if (context == null) {
            throw new IllegalArgumentException("given context can't be null");
        }
        instance = new AdManager(context);
        if (!TextUtils.isEmpty(instanceId)) {
            instance.setInstanceId(instanceId, false);
        }
        instance.startInit(config);
        return instance;
    }

    private void startInit(AdConfig config) {
        this.state = STATE_PENDING;
        initializeSdk(config);
    }

    public boolean setRewardListener(RewardListener listener) {
        return addRewardListener(listener);
    }

    public RewardGetTask getRewardBalanceTask(String rewardId) {
        return getReward(rewardId);
    }

    public boolean addRewardListener(RewardListener listener) {
        return addRewardListener(listener, -1);
    }

    /**
     * Inserts at index, with -1 coming from the one-argument overload; the result is whatever
     * CommonUtils.addToQueue() returns.
     */
    public boolean addRewardListener(RewardListener listener, int index) {
        return CommonUtils.addToQueue(this.listeners, listener, true, index);
    }

    /**
     * Done callback of the initialization task: READY on success, FAILED otherwise, overriding any
     * READY that InitializeTask set itself.
     */
    private void updateStateFromTask(Task initializeTask) {
        this.state = initializeTask.isSucceeded() ? STATE_READY : STATE_FAILED;
    }

    /**
     * Reuses a registered InitializeTask under "pid:initialize:" plus CACHE_NAME, so repeated
     * calls share one run; the state callback is attached only when a new task starts, and each
     * call returns a new TaskPromise around the task.
     */
    private Promise initializeSdk(AdConfig config) {
        String key = "pid:initialize:" + CACHE_NAME;
        InitializeTask task = (InitializeTask) this.cache.getRegistry().findTask(key, InitializeTask.class);
        if (task == null) {
            task = new InitializeTask();
            try {
                this.cache.executeWithId(key, task, getContext(), config);
            } catch (TaskExecutor.ExecutorException e) {
                this.cache.execute(task, getContext(), config);
                e.printStackTrace();
            }
            task.addDoneCallback(result -> updateStateFromTask((Task) result));
        }
        return new TaskPromise(task);
    }


    /**
     * Builds the listener item with rewardId as type and rewardType as id, which becomes
     * "undefined" when null, as it is for addReward().
     */
    private void dispatchRewardEarned(String rewardId, double amount, String rewardType, int actionType, Double rewardTotal) {
        notifyListeners(new RewardItem(rewardId, amount, rewardType), actionType);
    }

    private void onRewardForKey(String key, RewardItem reward) {
        notifyCallback(reward, key);
    }


    /**
     * Loads one interstitial: on success it is stored in interstitialAds under the ad unit id and
     * the task resolves with null; on failure it rejects with a DOMAIN_SDK AdException carrying
     * the load error code.
     */
    public class InterstitialLoadTask extends tasks.Promise {
        public InterstitialLoadTask() {
        }

        @Override
        protected void execute(TaskContext context) {
            String adUnitId = (String) context.get(0);
            AdRequest request = new AdRequest.Builder().build();
            InterstitialAd.load(AdManager.this.context, adUnitId, request, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    interstitialAds.put(adUnitId, ad);
                    InterstitialLoadTask.this.resolve(null);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    InterstitialLoadTask.this.reject(new AdException(loadAdError.getMessage() + "; domain=" + loadAdError.getDomain(), AdException.DOMAIN_SDK, loadAdError.getCode()));
                }

            });
        }


    }

    /**
     * Like InterstitialLoadTask, but stores into rewardedAds and resolves with the ad's reward
     * clamped to the rewarded bounds.
     */
    public class RewardedAdLoadTask extends tasks.Promise {
        public RewardedAdLoadTask() {
        }

        @Override
        protected void execute(TaskContext context) {
            String adUnitId = (String) context.get(0);
            AdRequest request = new AdRequest.Builder().build();
            RewardedAd.load(AdManager.this.context, adUnitId, request, new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd ad) {
                    rewardedAds.put(adUnitId, ad);
                    RewardedAdLoadTask.this.resolve(RewardItem.fromReward(ad.getRewardItem(),
                            rewardedMinValue, rewardedMaxValue));
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    RewardedAdLoadTask.this.reject(new AdException(loadAdError.getMessage()
                            + "; domain=" + loadAdError.getDomain(), AdException.DOMAIN_SDK, loadAdError.getCode()));
                }
            });
        }
    }

    /**
     * Outside Europe the SDK starts at once. Inside, it may first wait for the Activity that
     * config.get() promises, requests consent info, loads a consent form when one is required, and
     * only then starts the SDK. A failing step ends the task, and updateStateFromTask() then sets
     * FAILED.
     */
    public class InitializeTask extends tasks.Promise {
        public InitializeTask() {
        }

        @Override
        protected void execute(TaskContext context) {
            Context ctx = (Context) context.get(0);
            AdConfig config=(AdConfig) context.get(1);
            // Consent is only gathered inside Europe
            if (!UriHelper.isInEurope(ctx)) {
                initializeMobileAds();
                return;
            }
            // Without a config, or when config.get() gives null, consent is requested with no
            // activity.
            Promise prom=null;
            if(config!=null)
            prom= (Promise) config.get();
            if(prom==null)
                loadConsent(null);
            else prom.onComplete(result -> onActivityResult((Promise.PromiseResult) result));
        }

        /**
         * The completed promise's value is taken as the Activity; a value of another type throws
         * ClassCastException.
         */
        private void onActivityResult(Promise.PromiseResult act) {
            loadConsent((Activity) act.getValue());
        }

        private void loadConsent(Activity acti) {
            requestConsent(acti)
                    .onSuccess(info -> onConsentInfo((ConsentInformation) info))
                    .onException(error -> failWithInternal(this, (Throwable) error))
                    .onError(error -> failWithAd(this, (Throwable) error));
        }


        private static void failWithInternal(InitializeTask initializeTask, Throwable th) {
            initializeTask.reject(th);
        }


        private static void failWithAd(InitializeTask initializeTask, Throwable th) {
            initializeTask.fail(th);
        }


        private void onConsentInfo(ConsentInformation info) {
            // Status 2 is UMP's REQUIRED status: the form is loaded and kept in consentForm for a
            // later showConsentForm(), and the SDK starts once it loads; any other status starts
            // the SDK directly.
            if (info.getConsentStatus() == 2) {
                UserMessagingPlatform.loadConsentForm(AdManager.this.context, consentForm1 -> onConsentFormLoaded(consentForm1), error -> onConsentFormError(error));
            } else {
                initializeMobileAds();
            }
        }

        /**
         * The code treats a throw from getInitializationStatus() as not yet initialized: without a
         * throw the task resolves at once, otherwise MobileAds.initialize() starts the SDK and
         * onMobileAdsReady() resolves later. If initialize() itself throws, the task is rejected.
         */
        private void initializeMobileAds() {
            try {
                MobileAds.getInitializationStatus();
                AdManager.this.state = STATE_READY;
                resolveNull();
            } catch (Exception e) {
                try {
                    MobileAds.initialize(AdManager.this.context, initializationStatus -> onMobileAdsReady(initializationStatus));
                } catch (Exception e2) {
                    reject(e2);
                }
            }
        }

        private void onConsentFormLoaded(ConsentForm form) {
            AdManager.this.consentForm = form;
            initializeMobileAds();
        }

        private void onConsentFormError(FormError error) {
            fail(new ConsentException(ConsentAction.loadConsentForm, error.getErrorCode(), error.getMessage()));
        }

        private void onMobileAdsReady(InitializationStatus initializationStatus) {
            AdManager.this.state = STATE_READY;
            resolveNull();
        }
    }


    /**
     * Builds the reward before showing: id becomes the item type and balance key, amount is
     * clamped to the interstitial bounds, and "interstitial_ad" is the item id. Example: with max
     * 20, showInterstitial(a, unit, "coins", 50) adds 20 to "coins" on success and notifies
     * listeners with action type 1. Whatever the outcome, the ad is then dropped and reloaded.
     */
    public InterstitialShowTask showInterstitial(Activity activity,
                                                 String adUnit, String id, double amount) {
        InterstitialShowTask showTask = new InterstitialShowTask();
        this.cache.execute(showTask, activity, adUnit, RewardItem.create(id, amount,
                interstitialMinValue, interstitialMaxValue, "interstitial_ad"));
        showTask.onSuccess(reward-> onRewardedAd(adUnit, (RewardItem) reward));
        showTask.addDoneCallback(res-> removeInterstitial(adUnit, (Task) res));
        return showTask;
    }


    /**
     * On success the earned item is added to the balance named by its SDK reward type; on any
     * outcome the ad is dropped and reloaded.
     */
    public RewardedShowTask showRewarded(Activity activity, String adUnit) {
        RewardedShowTask task = new RewardedShowTask();
        this.cache.execute(task, activity, adUnit);
        task.onSuccess(reward->onRewardForKey(adUnit, (RewardItem) reward));
        task.addDoneCallback(res->removeRewarded(adUnit, (Task) res));
        return task;

    }


    /**
     * Resolves at once from a cached ad; otherwise starts or joins a load whose task resolves with
     * the same clamped item.
     */
    public Promise loadRewardItem(String key){
        RewardedAd ad=(RewardedAd)rewardedAds.get(key);
        if(ad!=null)
            return ResultPromise.newSuccessPromise(RewardItem.fromReward(ad.getRewardItem(),
            rewardedMinValue, rewardedMaxValue));
        return new TaskPromise(loadRewarded(key));
    }


    /**
     * Returns null when no ad is cached for the unit and never starts a load.
     */
    public RewardItem getRewardItem(String key){
        RewardedAd ad=(RewardedAd)rewardedAds.get(key);
        if(ad!=null)
            return RewardItem.fromReward(ad.getRewardItem(),
                    rewardedMinValue, rewardedMaxValue);
        return null;
    }

    /**
     * Action type 2 subtracts: a positive amount lowers the balance, and listeners receive the
     * amount as passed with action type 2.
     */
    public RewardAddTask addReward(String rewardId, double amount) {
        return addRewardTask(rewardId, amount, 2);
    }

    /**
     * Reads on the caller's thread; -1.0 means no balance is stored.
     */
    public double getRewardValue(String rewardId) {
        Double reward = (Double) this.rewardStore.get(rewardId);
        return reward != null ? reward.doubleValue() : -1.0d;
    }

    /**
     * Synchronized with addRewardValue(), so no add lands between the read and the reset. Returns
     * the previous balance, or null if none, and leaves 0.0 stored.
     */
    public synchronized Double popReward(String rewardId) {
        Double reward = (Double) this.rewardStore.get(rewardId);
        this.rewardStore.put(rewardId, Double.valueOf(0.0d));
        return reward;
    }

    public void clearRewards() {
        this.rewardStore.clear();
    }



    /**
     * Passes the known consentInfo, so an existing object is updated instead of being fetched from
     * UMP again.
     */
    public ConsentInfoTask requestConsent(Activity activity) {
        return requestConsentInfo(activity, this.consentInfo);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Example: min 30 then max 20 resets the min to 0, so a 25-point reward is capped at 20
     * instead of raised to 30. A max of zero or below removes the cap and keeps the min.
     */
    public void setInterstitialMaxValue(double maxValue) {
        this.interstitialMaxValue = maxValue;
        if (maxValue > 0.0d && maxValue < this.interstitialMinValue) {
            this.interstitialMinValue = 0.0d;
        }
    }

    /**
     * Sets the same cap for interstitial and rewarded rewards.
     */
    public void setInterstitialValues(double maxValue) {
        setInterstitialMaxValue(maxValue);
        setRewardedMaxValue(maxValue);
    }

    public void setRewardedMaxValue(double maxValue) {
        this.rewardedMaxValue = maxValue;
        if (maxValue > 0.0d && maxValue < this.rewardedMinValue) {
            this.rewardedMinValue = 0.0d;
        }
    }

    /**
     * Negative values become 0. Example: max 20 then min 30 sets the max to -1, so rewards are
     * floored at 30 with no cap.
     */
    public void setInterstitialMinValue(double minValue) {
        this.interstitialMinValue = minValue >= 0.0d ? minValue : 0.0d;
        if (this.interstitialMaxValue > 0.0d && minValue > this.interstitialMaxValue) {
            this.interstitialMaxValue = -1.0d;
        }
    }

    public void setMinValues(double minValue) {
        setInterstitialMinValue(minValue);
        setRewardedMinValue(minValue);
    }

    /**
     * Same rules as setInterstitialMinValue(), applied to the rewarded bounds.
     */
    public void setRewardedMinValue(double minValue) {
        this.rewardedMinValue = minValue >= 0.0d ? minValue : 0.0d;
        if (this.rewardedMaxValue > 0.0d && minValue > this.rewardedMaxValue) {
            this.rewardedMaxValue = -1.0d;
        }
    }

    public double getInterstitialMaxValue() {
        return this.interstitialMaxValue;
    }

    /**
     * The most points one ad grants, the same for interstitial and rewarded ads; -1 means no cap.
     */
    public double getRewardValue() {
        return getInterstitialMaxValue();
    }

    public void setRewardValue(double value) {
        setInterstitialValues(value);
    }

    /**
     * Back to the default bounds: no cap and no minimum.
     */
    public void reset() {
        setInterstitialValues(-1);
        setMinValues(0);
    }

    public double getRewardedMaxValue() {
        return this.rewardedMaxValue;
    }

    /**
     * Treats the amount like an ad reward with action type 1: it adds to rewardId's balance and
     * notifies listeners with id as the item id.
     */
    public RewardAddTask addRewardItem(String rewardId, double amount, String id) {
        return addRewardFromItem(new RewardItem(rewardId, amount, id));
    }


    /**
     * Clears the balance from both the persisted and the in-memory copy through
     * RewardCache.remove().
     */
    public Double getStoredReward(String rewardId) {
        return (Double) this.rewardStore.remove(rewardId);
    }

    /**
     * Keys are bare ad unit ids, the same ones passed to loadInterstitial() and
     * showInterstitial().
     */
    public boolean hasInterstitial(String adUnit) {
        return this.interstitialAds.containsKey(adUnit);
    }

    public boolean hasRewarded(String adUnit) {
        return this.rewardedAds.containsKey(adUnit);
    }

    /**
     * Returns an already settled promise when READY; otherwise starts or joins the initialization
     * task.
     */
    public Promise initialize(AdConfig config) {
        if (this.state == STATE_READY) {
            return ResultPromise.newPromise();
        }
        return initializeSdk(config);
    }

    public TaskManager getCache() {
        return this.cache;
    }

    /**
     * True when the memory or the persisted copy exists, including a balance of 0.0 left by
     * popReward().
     */
    public boolean hasReward(String id) {
        return this.rewardStore.containsKey(id);
    }

    /**
     * Outside Europe ads are allowed; inside, they need consent info that allows ad requests, so
     * this stays false until consent info has been obtained.
     */
    public boolean canShowAds() {
        if (UriHelper.isInEurope(this.getContext())) {
            return consentInfo != null && consentInfo.canRequestAds();
        }
        return true;
    }
}
