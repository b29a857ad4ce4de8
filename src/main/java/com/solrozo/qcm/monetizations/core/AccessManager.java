/*
 * Tracks a premium-points balance that AdManager keeps under one reward key. It also keeps its own
 * running total of credited points in SecureStorage and relays reward changes to registered
 * PremiumListener objects on the main thread. initialize must run before getInstance. setup marks
 * the state LOADING, subscribes to AdManager rewards, starts the balance task and sets PREMIUM or
 * FREE when that task finishes. It also subscribes to BillingManager purchase updates. Each
 * positive premium reward reported to onReward may raise the total, then posts a notification
 * carrying the balance at that moment.
 */
package com.solrozo.qcm.monetizations.core;

import app.util.CommonUtils;
import app.util.DecodingPromise;
import app.util.ResultPromise;
import app.util.TaskPromise;
import tasks.Task;
import promise.Promise;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quasatro.core.interfaces.Decoder;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AccessManager extends SecureStorage implements BillingManager.PurchaseUpdateListener, AdManager.RewardListener {
    public static int STATE_NONE = 0;
    public static int STATE_LOADING = 1;
    public static int STATE_PREMIUM = 2;
    public static int STATE_FREE = 3;
    /**
     * Set by initialize and replaced on every call; getInstance throws until it is set.
     */
    static AccessManager instance;
    public static String PREMIUM_ACCESS_KEY = "premium_access";
    static String TOTAL_POINTS_KEY = "premium_access_total";
    AdManager store;
    /**
     * Holds only PremiumListener entries, since addListenerAt is the only way in. The concurrent
     * queue lets notifyListeners iterate while other threads add or remove listeners without a
     * ConcurrentModificationException.
     */
    ConcurrentLinkedQueue listeners = new ConcurrentLinkedQueue();
    /**
     * NONE until setup runs, LOADING while the balance task is pending, then PREMIUM or FREE once
     * it completes.
     */
    int state = STATE_NONE;
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private Task premiumPromise;

    public static AccessManager getInstance() {
        if (instance != null) {
            return instance;
        } else {
            throw new IllegalStateException("There is not yet any instance of the PremiumPointManager running. Please call initialize first.");
        }
    }

    /**
     * A null context throws before anything is built. AdManager and BillingManager must already be
     * obtainable, because setup fetches both. A null or empty instanceId is skipped; otherwise it
     * is applied before setup starts loading the balance.
     */
    public static AccessManager initialize(Context context, String instanceId) {
        if (context == null) {
            throw new IllegalArgumentException("given context can't be null");
        } else {
            instance = new AccessManager(context);
            if (!TextUtils.isEmpty(instanceId)) {
                instance.setInstanceId(instanceId, false);
            }
            instance.setup();
            return instance;
        }
    }

    private void setup() {
        this.state = STATE_LOADING;
        this.store = AdManager.getInstance();
        this.store.addRewardListener(this);
        this.premiumPromise = this.store.getRewardBalanceTask(PREMIUM_ACCESS_KEY);
        this.premiumPromise.addDoneCallback(new Task.PromiseCallback() {
            public void onPremiumResult(Task promise) {
                // A null or unsuccessful task counts as FREE; only a successful one makes the
                // state PREMIUM.
                AccessManager.this.state = promise != null && promise.isSuccessful() ? AccessManager.STATE_PREMIUM : AccessManager.STATE_FREE;
            }

            @Override
            public void onPromise(Object promise) {
                this.onPremiumResult((Task) promise);
            }
        });
        BillingManager.requireInstance().addPurchaseUpdateListener(this);
    }

    protected AccessManager(Context context) {
        super(context, "access_manager");
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public Promise getPriceAsync() {
        // While the balance task is still running, the returned promise is tied to it. Once the
        // task has finished, or was never started, a fresh ResultPromise is returned instead.
        if (this.premiumPromise != null && this.premiumPromise.isRunning()) {
            TaskPromise source = new TaskPromise(this.premiumPromise);
            Decoder decoder = new Decoder<Void, Double>() {
                @Override
                public Void decode(Double decodable) {
                    return null;
                }
            };
            return new DecodingPromise(source, decoder);
        } else {
            return ResultPromise.newPromise();
        }
    }

    private void notifyListeners(double amount, double delta, int operation) {
        if (!this.listeners.isEmpty()) {
            Iterator iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                AccessManager.PremiumListener listener = (AccessManager.PremiumListener) iterator.next();
                listener.onAmountChanged(amount, delta, operation);
            }

        }
    }

    /**
     * Posting to the main looper makes listeners always run on the UI thread, even when onReward
     * arrives from another thread. The amount passed is the balance read when the reward arrived,
     * not when the post runs.
     */
    private void postNotify(final double amount, final double delta, final int operation) {
        mainHandler.post(new Runnable() {
            public void run() {
                dispatchNotify(amount, delta, operation);
            }
        });
    }

    private void dispatchNotify(double amount, double delta, int operation) {
        notifyListeners(amount, delta, operation);
    }

    /**
     * Add reward point to this account
     */
    public AdManager.RewardAddTask observeValue(double point) {
        // The lifetime total kept here grows only when AdManager reports the credit back through
        // onReward with operation 1.
        return store.addReward(PREMIUM_ACCESS_KEY, point);
    }

    public double getAmount() {
        return store.getRewardValue(PREMIUM_ACCESS_KEY);
    }

    public double getBalance() {
        return getAmount();
    }

    /**
     * Brings a negative balance back to zero.
     */
    public void normalize() {
        if (getAmount() < 0) {
            store.popReward(PREMIUM_ACCESS_KEY);
        }
    }

    /**
     * All premium points ever credited by a reward (type 1), the welcome gift included.
     */
    public double getTotalPoints() {
        // Read from this object's own storage, unlike getTotal, which asks AdManager for its
        // stored reward.
        return getDouble(TOTAL_POINTS_KEY);
    }

    /**
     * Credited points that are no longer in the balance.
     */
    public double getEarnedPoints() {
        // A negative balance counts as zero. For example, a total of 50 with a balance of 20 gives
        // 30, and a total of 50 with a balance of -5 gives 50.
        return getTotalPoints() - Math.max(0, getAmount());
    }

    public boolean hasPremium() {
        return store.hasReward(PREMIUM_ACCESS_KEY);
    }

    public boolean addListener(AccessManager.PremiumListener listener) {
        return this.addListenerAt(listener, -1);
    }

    public boolean addListenerAt(PremiumListener listener, int index) {
        return CommonUtils.addToQueue((this.listeners), listener, true, index);
    }

    public Double popReward() {
        return store.popReward(PREMIUM_ACCESS_KEY);
    }

    public Double getTotal() {
        return store.getStoredReward(PREMIUM_ACCESS_KEY);
    }

    public boolean removeListener(AccessManager.PremiumListener listener) {
        // A null listener returns false without touching the queue.
        return listener != null ? this.listeners.remove(listener) : false;
    }

    @Override
    public void onPurchaseUpdate(BillingManager.PurchaseInfo event) {
    }

    /**
     * Called when a record change has occurred
     */
    @Override
    public void onReward(AdManager.RewardItem record, int operation) {
        // Handles only positive amounts for the premium key; other reward types and zero or
        // negative amounts are ignored and notify nobody.
        if (PREMIUM_ACCESS_KEY.equals(record.type) && record.amount > 0) {
            if (operation == 1) {
                // Only operation 1 grows the lifetime total: a total of 10 and a reward of 5 store
                // 15. Other operations still notify but leave the total alone.
                putValueAsync(TOTAL_POINTS_KEY, getTotalPoints() + record.amount);
            }
            postNotify(getAmount(), record.amount, operation);
        }
    }

    public interface PremiumListener {
        /**
         * totalAmount is the balance read when the reward arrived; requestedAmount is the reward's
         * own amount.
         */
        void onAmountChanged(double totalAmount, double requestedAmount, int operation);
    }
}
