package app.editor.session;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;

import androidx.fragment.app.FragmentActivity;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.events2.LinkHandler;
import app.resid.LayoutIds;
import app.resid.StringIds;
import app.storage.PreferenceStore;
import app.util.DefaultPromise;
import app.util.ParcelableHolder;
import promise.Promise;

import com.android.quasatro.creator.activities.EditorActivity;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.google.gson.Gson;
import com.quasatro.core.utils.Pair;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.activities.SettingActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.models.MonetizationConfiguration;
import com.solrozo.qcm.monetizations.app.uis.activities.BillingProductActivity;
import com.solrozo.qcm.monetizations.core.AccessManager;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.OwnedPurchase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Attaches the premium controllers (PremiumScreen) to the screens they watch, keeps the record of
 * premium features used, and spends premium points for them.
 */
public class ActivityRegistry implements Application.ActivityLifecycleCallbacks {
    static ActivityRegistry instance;
    final Application application;
    final List<PremiumScreen> controllers = new CopyOnWriteArrayList<>();
    final Map<String, PremiumEntry> entries = new LinkedHashMap<>();
    final List<ControllerRequest> pendingRequests = new CopyOnWriteArrayList<>();
    final Set<String> allowedKeys = new HashSet<>();
    final Handler handler = new Handler(Looper.getMainLooper());
    boolean filterEnabled;

    ActivityRegistry(Application application) {
        this.application = application;
    }

    public static ActivityRegistry getInstance() {
        return instance;
    }

    public static synchronized ActivityRegistry initialize(Application application) {
        if (instance == null) {
            instance = new ActivityRegistry(application);
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    List<PremiumScreen> createScreens(Activity activity) {
        List<PremiumScreen> screens = new ArrayList<>();
        if (activity instanceof EditorActivity) {
            screens.add(new EditorSessionController(this));
        } else if (activity instanceof ProjectViewerActivity) {
            screens.add(new ProjectMenuController(this));
        } else if (activity instanceof ExerciseActivity) {
            screens.add(new PremiumRetakeHandler(this));
        } else if (activity instanceof SettingActivity) {
            screens.add(new PlayerSettingsMenuHandler(this));
        }
        return screens;
    }

    List<PremiumScreen> screensOf(Activity activity) {
        List<PremiumScreen> screens = new ArrayList<>();
        for (PremiumScreen screen : controllers) {
            if (screen.activity == activity)
                screens.add(screen);
        }
        return screens;
    }

    public PremiumScreen getService(Activity activity, Class<? extends PremiumScreen> type) {
        for (PremiumScreen screen : screensOf(activity)) {
            if (type.isInstance(screen))
                return screen;
        }
        return null;
    }

    public PremiumScreen findScreen(Class<? extends Activity> activityClass) {
        for (PremiumScreen screen : controllers) {
            if (activityClass.isInstance(screen.activity))
                return screen;
        }
        return null;
    }

    /**
     * Calls back with the controller of the given type at once when one is attached, otherwise as
     * soon as one attaches.
     */
    public void requestController(Promise.PromiseCallback<PremiumScreen> callback, Class<? extends PremiumScreen> type) {
        for (PremiumScreen screen : controllers) {
            if (type.isInstance(screen)) {
                callback.onPromise(screen);
                return;
            }
        }
        pendingRequests.add(new ControllerRequest(type, callback));
    }

    void dispatchRequests(PremiumScreen screen) {
        for (ControllerRequest request : pendingRequests) {
            if (request.type.isInstance(screen)) {
                pendingRequests.remove(request);
                request.callback.onPromise(screen);
            }
        }
    }

    static class ControllerRequest {
        final Class<? extends PremiumScreen> type;
        final Promise.PromiseCallback<PremiumScreen> callback;

        ControllerRequest(Class<? extends PremiumScreen> type, Promise.PromiseCallback<PremiumScreen> callback) {
            this.type = type;
            this.callback = callback;
        }
    }

    // ---------------------------------------------------------------- features and points

    /**
     * A feature is granted by an active licence or trial, by its own purchase
     * (feature_access_&lt;feature&gt;), or, on the ads-based plan, by the configuration's list of
     * free features.
     */
    public boolean isFeatureGranted(String feature) {
        if (feature == null)
            return false;
        if (Monetizer.isPremium())
            return true;
        if (BillingManager.isInstanceCreated()) {
            List owned = BillingManager.requireInstance().getOwnedPurchases("inapp");
            if (owned != null) {
                for (Object purchase : owned) {
                    if (Objects.equals(((OwnedPurchase) purchase).getSku(), "feature_access_" + feature))
                        return true;
                }
            }
        }
        return Monetizer.isPremiumPointsActive() && Monetizer.getConfiguration().getAdsBasedFreeGrantedFeatureNames().contains(feature);
    }

    public double getFeaturePrice(String feature) {
        return Monetizer.getConfiguration().getFeatureRequiredPremiumPoint(feature, MonetizationConfiguration.DEFAULT_FEATURE_POINT_COST);
    }

    public double getThreshold(String feature) {
        com.quasatro.core.utils.Bundle max = Monetizer.getConfiguration().getMaxRewardSuggestedPremiumPointBundle();
        return max != null ? max.getDouble(feature, getFeaturePrice(feature)) : getFeaturePrice(feature);
    }

    public double getBalance() {
        if (!AccessManager.isInitialized())
            return 0;
        return Math.max(0, AccessManager.getInstance().getAmount());
    }

    /**
     * Withdraws premium points; rejected only without a points manager. The balance may go below
     * zero (AccessManager.normalize brings it back). Resolves with the new balance.
     */
    public Promise spendPoints(double amount, boolean record, String reason) {
        DefaultPromise promise = new DefaultPromise();
        if (!AccessManager.isInitialized()) {
            promise.reject(new Monetizer.LicenceRequirementException(null, 2));
            return promise;
        }
        AccessManager.getInstance().observeValue(amount).then(total -> {
            if (record && reason != null)
                recordUse(reason, amount, true);
            promise.resolve(total);
        }).catchError(error -> promise.reject((Throwable) error));
        return promise;
    }

    public Promise consume(double amount, boolean record, String reason) {
        return spendPoints(amount, record, reason);
    }

    public Promise spend(double amount) {
        return spendPoints(amount, false, null);
    }

    synchronized void recordUse(String feature, double cost, boolean granted) {
        int points = (int) Math.ceil(cost);
        PremiumEntry entry = entries.get(feature);
        if (entry == null) {
            entry = new PremiumEntry(feature);
            entries.put(feature, entry);
        }
        if (granted)
            entry.mainItem = new PremiumItem(feature, points, true);
        else
            entry.extraItem = new PremiumItem(feature, points, false);
    }

    public void recordRefusal(String feature) {
        recordUse(feature, getFeaturePrice(feature), false);
    }

    public synchronized Collection<PremiumEntry> getEntries() {
        return new ArrayList<>(entries.values());
    }

    /**
     * A feature is worth suggesting for purchase once a free user was refused it.
     */
    public synchronized boolean shouldSuggest(String feature, boolean refusedOnly) {
        PremiumEntry entry = entries.get(feature);
        if (entry == null || isFeatureGranted(feature))
            return false;
        return entry.extraItem != null || !refusedOnly && entry.mainItem != null;
    }

    public boolean isFilterEnabled() {
        return filterEnabled;
    }

    public void setFilterEnabled(boolean enabled) {
        this.filterEnabled = enabled;
    }

    public boolean isAllowed(String key) {
        return allowedKeys.contains(key);
    }

    public void allow(String key) {
        allowedKeys.add(key);
    }

    // ---------------------------------------------------------------- lifecycle

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    // After the activity's onCreate, so the screen's views (the editor's dashboard, pager) are there.
    @Override
    public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
        for (PremiumScreen screen : createScreens(activity)) {
            controllers.add(screen);
            screen.attach(activity, savedInstanceState);
            dispatchRequests(screen);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (PremiumScreen screen : screensOf(activity))
            screen.connect(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (PremiumScreen screen : screensOf(activity)) {
            screen.active = true;
            screen.onActivityResumed2();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (PremiumScreen screen : screensOf(activity)) {
            screen.active = false;
            screen.onActivityPaused2();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (PremiumScreen screen : screensOf(activity))
            screen.disconnect(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (PremiumScreen screen : screensOf(activity)) {
            outState.putString("premium_session_" + screen.getClass().getSimpleName(), screen.getSession().toString());
            screen.onSaveInstanceState2(outState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (PremiumScreen screen : screensOf(activity)) {
            screen.detach(activity);
            handler.post(new RemoveItemTask(this, screen));
        }
    }

    // ---------------------------------------------------------------- nested types

    /**
     * A premium controller bound to one screen. It answers whether a feature is granted, prices
     * features, keeps the points charged during the screen's session and spends them on commit.
     */
    public abstract static class PremiumScreen {
        final ActivityRegistry registry;
        Activity activity;
        boolean active;
        PremiumSession session;
        PreferenceStore preferences;
        final Handler handler = new Handler(Looper.getMainLooper());
        final AccessManager.PremiumListener balanceListener = this::dispatchAmountChanged;
        final LicenceManager.LicenceListener licenceListener = this::dispatchLicenceChanged;

        public PremiumScreen(ActivityRegistry registry) {
            this.registry = registry;
        }

        void attach(Activity activity, Bundle state) {
            this.activity = activity;
            String saved = state != null ? state.getString("premium_session_" + getClass().getSimpleName()) : null;
            if (saved != null)
                restoreSession(saved);
            if (AccessManager.isInitialized())
                AccessManager.getInstance().addListener(balanceListener);
            if (LicenceManager.isInstanceCreated())
                LicenceManager.getInstance().addListener(licenceListener);
            onAttached(activity, state);
            onActivityReady(activity, state);
            onActivityReady(activity);
            onActivityAttached(activity);
            if (state != null)
                onRestoreState(state);
            onActivityCreated2(state);
        }

        void connect(Activity activity) {
            onConnected(activity);
            onActivityStart(activity);
            onActivityStarted2();
        }

        void disconnect(Activity activity) {
            onDisconnected(activity);
            onActivityStop(activity);
            onActivityStopped2();
        }

        void detach(Activity activity) {
            if (AccessManager.isInitialized())
                AccessManager.getInstance().removeListener(balanceListener);
            if (LicenceManager.isInstanceCreated())
                LicenceManager.getInstance().removeListener(licenceListener);
            onDetached(activity.isFinishing());
            onActivityLeft(activity);
            onActivityDetached(activity);
            onActivityDestroyed2();
            handler.removeCallbacksAndMessages(null);
        }

        protected void onAttached(Activity activity, Bundle state) {
        }

        protected void onActivityReady(Activity activity, Bundle state) {
        }

        void onActivityReady(Activity activity) {
        }

        void onActivityAttached(Activity activity) {
        }

        protected void onDetached(boolean finishing) {
        }

        void onActivityLeft(Activity activity) {
        }

        void onActivityDetached(Activity activity) {
        }

        void onConnected(Activity activity) {
        }

        void onActivityStart(Activity activity) {
        }

        void onDisconnected(Activity activity) {
        }

        void onActivityStop(Activity activity) {
        }

        public void onActivityCreated2(Bundle savedInstanceState) {
        }

        public void onActivityStarted2() {
        }

        public void onActivityResumed2() {
        }

        public void onActivityPaused2() {
        }

        public void onActivityStopped2() {
        }

        public void onActivityDestroyed2() {
        }

        public void onSaveInstanceState2(Bundle outState) {
        }

        public void onRestoreState(Bundle bundle) {
        }

        public void onPrepareMenu(Menu menu) {
        }

        protected void onLicenceChanged(Entitlement licence) {
        }

        protected void onEntitlementChanged(Entitlement entitlement) {
        }

        protected void onBalanceRequired(double requiredBalance) {
        }

        public void onBalanceChanged(double balanceBefore, double balanceAfter, int op) {
        }

        public void onValueChanged(double oldValue, double newValue, int op) {
        }

        public void onPointsChanged(double oldValue, double newValue, int op) {
        }

        void dispatchAmountChanged(double totalAmount, double requestedAmount, int operation) {
            handler.post(() -> {
                if (activity == null)
                    return;
                onBalanceChanged(totalAmount, requestedAmount, operation);
                onValueChanged(totalAmount, requestedAmount, operation);
                onPointsChanged(totalAmount, requestedAmount, operation);
            });
        }

        void dispatchLicenceChanged(Entitlement licence) {
            handler.post(() -> {
                if (activity == null)
                    return;
                onLicenceChanged(licence);
                onEntitlementChanged(licence);
            });
        }

        public Activity getActivity() {
            return activity;
        }

        public boolean isActive() {
            return active && activity != null && !activity.isFinishing();
        }

        public void postDelayed(Runnable runnable, long delayMillis) {
            handler.postDelayed(runnable, delayMillis);
        }

        public void removeCallbacks(Runnable runnable) {
            handler.removeCallbacks(runnable);
        }

        // -------------------------------------------------------- premium control

        /**
         * Premium control applies to every user without an active licence or trial.
         */
        public boolean isControlled() {
            return !Monetizer.isPremium();
        }

        public boolean isRestricted() {
            return isControlled();
        }

        public boolean isMonetizationEnabled() {
            return isControlled();
        }

        public boolean isPremiumMode() {
            return isControlled() && Monetizer.isPointsMode();
        }

        public PremiumPlan getConfig() {
            return new PremiumPlan(isControlled() && Monetizer.isPointsMode(), getSession().getSpent());
        }

        public PremiumPlan getPlan() {
            return getConfig();
        }

        public boolean isGranted(String feature) {
            return !isControlled() || registry.isFeatureGranted(feature);
        }

        public boolean isFeatureUnlocked(String feature) {
            return isGranted(feature);
        }

        public boolean isUnlocked(String feature) {
            return isGranted(feature);
        }

        public boolean isAnyGranted(String... features) {
            for (String feature : features) {
                if (isGranted(feature))
                    return true;
            }
            return false;
        }

        public boolean areFeaturesUnlocked(String... features) {
            for (String feature : features) {
                if (!isGranted(feature))
                    return false;
            }
            return true;
        }

        public boolean isValueGranted(String feature, ParcelableHolder value) {
            Object raw = value != null ? value.getValue() : null;
            return raw != null ? isAnyGranted(feature, feature + "_" + raw) : isGranted(feature);
        }

        public double getFeaturePrice(String feature) {
            return registry.getFeaturePrice(feature);
        }

        /**
         * The price of a feature set to a value: the value's own price when the configuration
         * names one (feature_value), else the feature's price.
         */
        public double getPrice(String feature, ParcelableHolder value) {
            Object raw = value != null ? value.getValue() : null;
            com.quasatro.core.utils.Bundle costs = Monetizer.getConfiguration().getFeatureRequiredPremiumPointBundle();
            if (raw != null && costs != null && costs.containsKey(feature + "_" + raw))
                return costs.getDouble(feature + "_" + raw, 0);
            return getFeaturePrice(feature);
        }

        public double getCost(String feature, ParcelableHolder value) {
            return getPrice(feature, value);
        }

        public String getFeatureHint(String feature) {
            if (Monetizer.isCreditModeEnabled())
                return "(" + (int) getFeaturePrice(feature) + " pts)";
            return "(premium)";
        }

        public double getCurrentAmount() {
            return registry.getBalance();
        }

        public double getBalance() {
            return getCurrentAmount();
        }

        double balanceLeft() {
            return getCurrentAmount() - getSession().getSpent();
        }

        public boolean canAfford(double price) {
            boolean affordable = balanceLeft() >= price;
            if (!affordable)
                onBalanceRequired(price);
            return affordable;
        }

        public boolean hasEnoughPoints(double price) {
            return canAfford(price);
        }

        public boolean canConsume() {
            return Monetizer.isPointsMode() && getSession().isReady();
        }

        public ActivityRegistry getWallet() {
            return registry;
        }

        public ActivityRegistry getPointsManager() {
            return registry;
        }

        public synchronized PremiumSession getSession() {
            if (session == null)
                session = new PremiumSession(null, AccessManager.isInitialized());
            return session;
        }

        public PremiumSession getPointsSpent() {
            return getSession();
        }

        public synchronized void restoreSession(String sessionJson) {
            PremiumSession restored = PremiumSession.fromString(sessionJson);
            if (restored != null)
                session = restored;
        }

        public void chargeChange(int points, String source) {
            PremiumSession current = getSession();
            current.source = source;
            if (points > 0)
                current.debit(points);
        }

        /**
         * Spends the points charged during the session and starts a new one.
         */
        public synchronized Promise commit() {
            PremiumSession done = getSession();
            session = new PremiumSession(done.source, AccessManager.isInitialized());
            for (PremiumRecord record : done.getRecords())
                registry.recordUse(record.feature, record.cost, true);
            if (done.getSpent() <= 0) {
                DefaultPromise promise = new DefaultPromise();
                promise.resolve(registry.getBalance());
                return promise;
            }
            return registry.spendPoints(done.getSpent(), false, null);
        }

        public synchronized void rollback() {
            PremiumSession dropped = getSession();
            session = new PremiumSession(dropped.source, AccessManager.isInitialized());
        }

        public PreferenceStore getPreferenceStore() {
            return getPreferences();
        }

        protected PreferenceStore getPreferences() {
            if (preferences == null)
                preferences = new PreferenceStore(activity != null ? activity : QcmMaker.getInstance()).withNamespace("premium_screen");
            return preferences;
        }

        /**
         * True once the page was seen: the first call answers false and records the page.
         */
        public boolean isPageSeen(String page) {
            PreferenceStore store = getPreferenceStore();
            boolean seen = store.getBoolean("page_seen_" + page, false);
            if (!seen)
                store.putBoolean("page_seen_" + page, true);
            return seen;
        }
    }

    public static class PremiumItem {
        final String feature;
        final int points;
        final boolean granted;

        public PremiumItem(String feature, int points, boolean granted) {
            this.feature = feature;
            this.points = points;
            this.granted = granted;
        }

        public String getFeature() {
            return feature;
        }

        public int getPoints() {
            return points;
        }

        public boolean isGranted() {
            return granted;
        }
    }

    /**
     * The use of one feature: the last use that was paid (main) and the last one refused (extra).
     */
    public static class PremiumEntry {
        final String feature;
        PremiumItem mainItem;
        PremiumItem extraItem;

        PremiumEntry(String feature) {
            this.feature = feature;
        }

        public String getFeature() {
            return feature;
        }

        public PremiumItem getMainItem() {
            return mainItem;
        }

        public PremiumItem getExtraItem() {
            return extraItem;
        }
    }

    public static class PremiumPlan {
        public final boolean enabled;
        final int count;

        public PremiumPlan(boolean enabled, int count) {
            this.enabled = enabled;
            this.count = count;
        }

        public boolean isActive() {
            return enabled;
        }

        public int getCount() {
            return count;
        }
    }

    /**
     * A feature set to a value on one page, and the points it costs.
     */
    public static class PremiumRecord {
        final int page;
        final String feature;
        final Object value;
        final double cost;

        PremiumRecord(int page, String feature, Object value, double cost) {
            this.page = page;
            this.feature = feature;
            this.value = value;
            this.cost = cost;
        }

        public int getPage() {
            return page;
        }

        public String getFeature() {
            return feature;
        }

        public ParcelableHolder getValue() {
            return new ParcelableHolder(value);
        }

        public double getCost() {
            return cost;
        }
    }

    /**
     * The points charged on a screen until they are committed or rolled back. Each page keeps the
     * values it started with (tracked) and one charge per feature; setting a feature back to its
     * tracked value refunds it.
     */
    public static class PremiumSession extends PremiumItem {
        String source;
        boolean ready;
        final Map<String, PremiumRecord> charges = new LinkedHashMap<>();
        final Map<String, Object> tracked = new HashMap<>();
        final Map<Integer, List<PremiumRecord>> removedPages = new HashMap<>();
        int debited;

        PremiumSession(String source, boolean ready) {
            super(source, 0, false);
            this.source = source;
            this.ready = ready;
        }

        static String key(int page, String feature) {
            return page + ":" + feature;
        }

        public static PremiumSession fromString(String json) {
            try {
                Snapshot snapshot = new Gson().fromJson(json, Snapshot.class);
                PremiumSession session = new PremiumSession(snapshot.source, AccessManager.isInitialized());
                session.debited = snapshot.debited;
                if (snapshot.charges != null) {
                    for (Snapshot.Charge charge : snapshot.charges)
                        session.charges.put(key(charge.page, charge.feature), new PremiumRecord(charge.page, charge.feature, charge.value, charge.cost));
                }
                return session;
            } catch (Exception e) {
                return null;
            }
        }

        public String getSource() {
            return source;
        }

        public boolean isReady() {
            return ready;
        }

        public synchronized boolean isTracked(int page) {
            for (String key : tracked.keySet()) {
                if (key.startsWith(page + ":"))
                    return true;
            }
            return false;
        }

        public synchronized void track(int page, String feature, Object value, int level) {
            tracked.put(key(page, feature), value);
        }

        public synchronized PremiumRecord getRecord(int page, String feature) {
            return charges.get(key(page, feature));
        }

        /**
         * Charges a feature on a page and answers the change of balance (negative for a charge,
         * positive for a refund): a new value replaces the page's previous charge for that
         * feature; going back to the tracked value refunds it.
         */
        public synchronized double consume(int page, String feature, Object value, double cost) {
            String key = key(page, feature);
            PremiumRecord previous = charges.remove(key);
            double refunded = previous != null ? previous.cost : 0;
            if (tracked.containsKey(key) && Objects.equals(tracked.get(key), value))
                return refunded;
            charges.put(key, new PremiumRecord(page, feature, value, cost));
            return refunded - cost;
        }

        public synchronized void debit(int points) {
            debited += points;
        }

        public synchronized int getSpent() {
            double spent = debited;
            for (PremiumRecord record : charges.values())
                spent += record.cost;
            return (int) Math.ceil(spent);
        }

        @Override
        public int getPoints() {
            return getSpent();
        }

        public synchronized boolean hasChanges() {
            return debited > 0 || !charges.isEmpty();
        }

        synchronized List<PremiumRecord> getRecords() {
            return new ArrayList<>(charges.values());
        }

        /**
         * Removes the charges of a page (the page was removed) and answers the features and the
         * change of balance, so that restorePageChanges can put them back.
         */
        public synchronized Pair<List<String>, Double> collectPageChanges(int page) {
            List<String> features = new ArrayList<>();
            List<PremiumRecord> removed = new ArrayList<>();
            double refunded = 0;
            for (PremiumRecord record : new ArrayList<>(charges.values())) {
                if (record.page == page) {
                    charges.remove(key(page, record.feature));
                    features.add(record.feature);
                    removed.add(record);
                    refunded += record.cost;
                }
            }
            removedPages.put(page, removed);
            return new Pair<>(features, refunded);
        }

        public synchronized void restorePageChanges(int page, List<String> features) {
            List<PremiumRecord> removed = removedPages.remove(page);
            if (removed == null)
                return;
            for (PremiumRecord record : removed) {
                if (features == null || features.contains(record.feature))
                    charges.put(key(page, record.feature), record);
            }
        }

        @Override
        public boolean isGranted() {
            return !hasChanges();
        }

        @Override
        public synchronized String toString() {
            Snapshot snapshot = new Snapshot();
            snapshot.source = source;
            snapshot.debited = debited;
            snapshot.charges = new ArrayList<>();
            for (PremiumRecord record : charges.values()) {
                Snapshot.Charge charge = new Snapshot.Charge();
                charge.page = record.page;
                charge.feature = record.feature;
                charge.value = record.value;
                charge.cost = record.cost;
                snapshot.charges.add(charge);
            }
            return new Gson().toJson(snapshot);
        }

        static class Snapshot {
            String source;
            int debited;
            List<Charge> charges;

            static class Charge {
                int page;
                String feature;
                Object value;
                double cost;
            }
        }
    }

    /**
     * When run, removes its controller from the registry's controllers. It touches nothing else.
     */
    static class RemoveItemTask implements Runnable {
        final ActivityRegistry registry;
        final PremiumScreen controller;

        RemoveItemTask(ActivityRegistry registry, PremiumScreen controller) {
            this.registry = registry;
            this.controller = controller;
        }

        @Override
        public void run() {
            registry.controllers.remove(this.controller);
        }
    }

    /**
     * Dispatches links in a dialog by their exact fragment key. Any other link does nothing.
     */
    static class LinkClickListener implements LinkHandler.LinkClickListener {
        final ActivityRegistry registry;
        final MessageDialog dialog;
        final FragmentActivity activity;

        LinkClickListener(ActivityRegistry registry, MessageDialog dialog, FragmentActivity activity) {
            this.registry = registry;
            this.dialog = dialog;
            this.activity = activity;
        }

        @Override
        public void onLinkClicked(String text, LinkHandler.LinkInfo linkInfo, String clickedLink) {
            if (Objects.equals(clickedLink, "#more_about")) {
                // The dialog is dismissed first so the about dialog stands alone. ReopenOnDismiss
                // shows it again once the about dialog closes.
                dialog.dismiss();
                DialogHelper.buildDialog(
                        activity,
                        LayoutIds.aboutDialog,
                        activity.getString(StringIds.moreAboutTitle),
                        activity.getString(StringIds.moreAboutMessage),
                        new String[]{activity.getString(StringIds.closeLabel)},
                        null)
                        .setDismissListener(new ReopenOnDismiss(this));
            } else if (Objects.equals(clickedLink, "#std_app")) {
                // The ${app.language} placeholder is handed to the router as written and is not
                // expanded here.
                QcmMaker.buildUriRouter().open(activity, "https://app-docs.example/documentations/app-distributions/read-me-${app.language}.md");
            } else if (Objects.equals(clickedLink, "#billing")) {
                BillingProductActivity.start(activity);
            }

        }

        @Override
        public void onLongClick(String text) {
        }

        /**
         * Shows the original dialog again in the same activity whenever the about dialog is
         * dismissed, by its button or otherwise.
         */
        static class ReopenOnDismiss implements android.content.DialogInterface.OnDismissListener {
            final LinkClickListener linkListener;

            ReopenOnDismiss(LinkClickListener linkListener) {
                this.linkListener = linkListener;
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                linkListener.dialog.showIn(linkListener.activity);
            }
        }
    }
}
