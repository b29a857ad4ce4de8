/*
 * Keeps one shared guard that sets the reward value AdManager offers for ads. It works the value
 * out from point totals, the AccessManager amount, the points earned this half day and feature
 * usage. install builds the instance, and its setup restores the half-day count from preferences
 * and registers for two EventBus events, activity lifecycle callbacks, AdManager reward callbacks
 * and, for non-premium users, the ad cache executor's process events. Every path ends in
 * applyRewards, which uses a one-shot forced value or picks the adaptive or legacy branching. It
 * then records a lastState snapshot that the public getters return.
 */
package com.solrozo.qcm.utils;

import promise.Promise;

import async.ProcessListener;

import app.util.TaskPromise;

import background.BackgroundTask;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.AdManager;
import com.solrozo.qcm.monetizations.core.MonetizationManager;
import com.solrozo.qcm.monetizations.core.AccessManager;
import com.solrozo.qcm.monetizations.core.SecureStorage;
import com.google.gson.reflect.TypeToken;
import com.quasatro.core.utils.Bundle;

import app.editor.session.ActivityRegistry;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import app.util2.DateUtils;
import helpers.ParseUtils;

import app.events2.BatchResult;
import app.events2.Arguments;
import app.events2.EventBus;

import tasks.ProcessTask;

import app.storage.PreferenceStore;

import tasks.TaskHandle;

public class PrimeGuard implements EventBus.EventListener, Application.ActivityLifecycleCallbacks {

    /**
     * Set only by install; getInstance returns null until install has run.
     */
    static PrimeGuard instance;

    PreferenceStore preferences;
    /**
     * Lets activateLifecycleHandler enable MonetizationManager at most once per instance.
     */
    boolean lifecycleHandlerActivated = false;
    /**
     * Cached welcome amount; while it is zero or less, getWelcomePoints rereads it from
     * preferences on every call.
     */
    private double welcomePoints = 0;
    // Points earned since this guard was created
    private double sessionPoints = 0;
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The delayed onActivityReady check; it is cancelled whenever another activity starts, so only
     * the newest one runs.
     */
    Runnable pendingCheck;
    /**
     * Time of the last reward computation or scheduled check. While it is zero, onActivityReady
     * does nothing, so the initial computation in setUp must run first.
     */
    long lastCheckTime = 0;
    /**
     * Amount of the last positive reward seen by processListener, used to detect two 1-point
     * rewards in a row.
     */
    double lastRewardPoints = 0;
    // Reward value to apply once, instead of computing one
    Double forcedRewardValue = null;
    /**
     * Holds reward value, points, progress, quasatro, earned, ratio, half-day points, then the
     * lifecycle and fixed-rewards flags as 1 or 0; it stays empty until a computation finishes.
     */
    double[] lastState = new double[0];
    // Points earned during the current half day
    private double todayHalfPoints = 0;
    private final Application application;

    private PrimeGuard(Application context){
        this.application = context;
        setUp();
    }

    private void setUp() {
        this.preferences = QcmMaker.getInstance().getPreferences();

        // The stored count is restored only when its key matches the current half day, so a new
        // half day starts from zero.
        String todayHalfRef = buildTodayHalfKey();
        if(Objects.equals(todayHalfRef, preferences.getString("last_known_today_half_earning_date")))
            this.todayHalfPoints = preferences.getDouble("last_known_today_half_earning_points_count", 0);

        EventBus.getInstance()
                .register(this, "premium_feature_used", "test_retake_handler_shown");

        AdManager adMan = AdManager.getInstance();
        // Computes a first reward once the default component initializer finishes; the batch
        // result itself is ignored.
        QcmMaker.getInstance().getComponentInitializerDefault().then(result -> onRewardEvent(adMan, (BatchResult) result));
        adMan.setRewardListener(new AdManager.RewardListener() {
            @Override
            public void onReward(AdManager.RewardItem p, int status) {
                final boolean USE_FIXED_REWARDS = QcmMaker.getInstance().shouldUseFixedRewards();
                // The reward amount counts toward the total only when status is 1, and earned is
                // that total less the AccessManager amount.
                final double quasatroAfterReward = QcmMaker.getPointsCounter().getTotalPoints() + (status == 1 ? p.amount : 0);
                final double earnedAfterReward = quasatroAfterReward - AccessManager.getInstance().getAmount();

                applyRewards(adMan, quasatroAfterReward, earnedAfterReward);

                // A successful reward of at least the amount stored under this SecureStorage key
                // resets AdManager. Otherwise, with fixed rewards the amount is added to the
                // running count that both branching methods compare against, and without fixed
                // rewards that count is removed.
                double earnedRewardForVideoOnceAfterTime = ParseUtils.toDouble(SecureStorage.get("3MzE8="));
                if (status == 1 && p.amount >= earnedRewardForVideoOnceAfterTime) {
                   AdManager.getInstance().reset();
                } else if (USE_FIXED_REWARDS) {
                    preferences.putDouble("e_p_points_since_last_active_l", preferences.getDouble("e_p_points_since_last_active_l", 0) + p.amount);
                } else {
                    if(preferences.contains("e_p_points_since_last_active_l")) {
                        preferences.remove("e_p_points_since_last_active_l");
                    }
                }

                // The welcome reward is stored for getWelcomePoints rather than counted toward
                // session or half-day points.
                if(Objects.equals(p.id, "welcome")) {
                    preferences.putDouble("e_p_welcome", p.amount);
                } else if (p.amount > 0) {
                    sessionPoints += p.amount;
                    todayHalfPoints += p.amount;
                    // todayHalfRef is the key computed in setUp, so later rewards keep being
                    // stored under that key for as long as this instance lives.
                    preferences.putString("last_known_today_half_earning_date", todayHalfRef);
                    preferences.putDouble("last_known_today_half_earning_points_count", todayHalfPoints);
                }
            }}
        );

            application.registerActivityLifecycleCallbacks(this);

        // Premium users get no process listener, so finished interstitials never trigger a check
        // for them.
        if(!Monetizer.isPremium())
            adMan.getCache().getExecutor().addProcessListener(processListener);
    }

    /**
     * Returns the date followed by "-1" for hours 0 through 12 and by "-2" for hours 13 through
     * 23; a time of 12:40 still gives "-1".
     */
    private String buildTodayHalfKey() {
        String todayHalfRef;
        Date now = new Date();
        String date = new SimpleDateFormat("yyy-MM-dd").format(now);
        int todayHour = ParseUtils.parseInt(new SimpleDateFormat("HH").format(now));
        todayHalfRef = todayHour <= 12 ? date+"-"+1: date+"-"+2;
        return todayHalfRef;
    }

    /**
     * Returns earned divided by welcome, or 0 when welcome is not positive or the quotient is not
     * positive. For example, earned 30 over 120 gives 0.25. Both callers pass quasatro as the
     * welcome argument.
     */
    private double earnedRatio(double earned, double welcome) {
        double welcomePointGiftRatio = welcome <= 0 ? 0 : earned / welcome;
        return welcomePointGiftRatio > 0 ? welcomePointGiftRatio : 0;
    }

    private void activateLifecycleHandler() {
        if (!lifecycleHandlerActivated) {
            lifecycleHandlerActivated = true;
            MonetizationManager.getInstance().setEnabled(true);
        }
    }

    /**
     * On an ExerciseActivity, raises the reward so that r plus the reward reaches the registry
     * threshold. Callers pass the access amount as r, and welcome and earned are not read. For
     * example, with threshold 10, r 6 and reward 2, the sum 8 is below 10, so the reward becomes
     * 4. A difference of 1 or less becomes 2.
     */
    private void adjustForExerciseScreen(AdManager adMan, double welcome, double earned, double r){
        if (QcmMaker.getInstance().getCurrentActivity() instanceof ExerciseActivity) {
            ActivityRegistry config = ActivityRegistry.getInstance();
            if (config != null) {
                double threshold = config.getThreshold("smart_test_retake_handler");
                if (r + adMan.getRewardValue() < threshold) {
                    double diff = threshold - r;
                    adMan.setRewardValue(diff <= 1 ? 2 : diff);
                }
            }
        }
    }


    public static PrimeGuard getInstance() {
        return instance;
    }

    /**
     * Reads the level list for key from the config bundle and turns each entry into an int, with 1
     * as the default and -1 replaced by the current reward. If the bundle or the list is absent,
     * the given values are returned unchanged. For example, [2, -1] with a current reward of 3
     * gives [2, 3].
     */
    private Integer[] resolveLevels(AdManager adMan, String key, Integer ... values) {
        Bundle maxRewardSuggestedPremiumPoint =  Monetizer.getConfig().getMaxRewardSuggestedPremiumPointBundle();
        if(null != maxRewardSuggestedPremiumPoint) {
            List<?> levels = (List<?>) maxRewardSuggestedPremiumPoint.get(key, new TypeToken<List<?>>(){}.getType());
            if(levels != null) {
                // Writes the list back under the key unless the bundle reports that it already
                // holds it.
                if(!maxRewardSuggestedPremiumPoint.contains(key, levels))
                    maxRewardSuggestedPremiumPoint.put(key, levels);

                Integer[] outLevels = new Integer[levels.size()];
                for (int i = 0; i < levels.size(); i++) {
                    int rate = ParseUtils.toInt(levels.get(i), 1);
                    // -1 keeps the current reward value
                    outLevels[i] = rate == -1 ? (int) adMan.getRewardValue() : rate;
                }
                return outLevels;
            }
        }
        return values;
    }

    public static PrimeGuard install(Application context) {
        if(context == null) throw new IllegalArgumentException("The submitted application can't be Null");
        return instance = new PrimeGuard(context);
    }

    /**
     * Only finished AdManager callback tasks matter; the enqueued, started and state-changed
     * callbacks do nothing.
     */
    private final ProcessListener processListener = new ProcessListener() {
        @Override
        public void onProcessEnqueued(ProcessTask process, String tag) {
        }

        @Override
        public void onProcessStarted(ProcessTask process, String tag) {
        }

        @Override
        public void onProcessFinished(ProcessTask process, String tag) {
            if (process instanceof AdManager.CallbackTask) {
                if(process instanceof AdManager.InterstitialShowTask) {
                    scheduleRewardCheck();
                }

                AdManager.RewardItem item  = (AdManager.RewardItem) process.getResult();
                if(item != null && item.amount > 0) {
                    // Two consecutive 1-point rewards while the AccessManager amount is below 15
                    // make the next applyRewards call set the reward to 2 instead of computing it.
                    if(item.amount == 1 && lastRewardPoints == item.amount && AccessManager.getInstance().getAmount() < 15){
                        forcedRewardValue = 2D;
                    }
                    lastRewardPoints = item.amount;
                }
            }
        }

        @Override
        public void onProcessStateChanged(ProcessTask process, String tag, int oldState) {

        }};

    private void onRewardEvent(AdManager adMan, BatchResult task) {
            updateRewards(adMan);
       }


    /**
     * Runs one second after an activity starts. It needs a check at least five minutes old, a
     * current activity that is null or accepted, a started activity that is ready, and a
     * non-premium user.
     */
    private void onActivityReady(Activity activity) {
        Activity current = QcmMaker.getInstance().getCurrentActivity();
        Class ac = current != null ? current.getClass() : null;
        if ((ac == null || GuardUtils.isAdAllowedFor(ac))
                && GuardUtils.isReadyForAds(activity)
                && !Monetizer.isPremium() && lastCheckTime > 0 && System.currentTimeMillis() - lastCheckTime >= 5 * 60 * 1000) {

            boolean showing = false;
            if(AdManager.isReady()) {
                double rewardValue =  AdManager.getInstance().getRewardValue();
                // While session points are at most 10 and half-day points at most 15, a check is
                // scheduled only for a reward in (0, 1]. For example, session 4, half day 8 and
                // reward 1 schedules one. Otherwise a check needs a reward of 3 or more, or a
                // negative one.
                if(sessionPoints <= 10 && todayHalfPoints <= 15) {
                    showing = rewardValue > 0 && rewardValue <= 1;
                    lastCheckTime = System.currentTimeMillis();
                } else if (rewardValue >= 3 || rewardValue < 0) {
                    lastCheckTime = System.currentTimeMillis();
                    showing = true;
                }
            }
            if (showing)
                scheduleRewardCheck();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, android.os.Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, android.os.Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // re-check the reward value shortly after an activity is started
        handler.removeCallbacks(pendingCheck);
        handler.postDelayed(pendingCheck = () -> onActivityReady(activity), 1_000);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public boolean onEvent(String event, Arguments parameters) {
        switch (event){
            case "test_retake_handler_shown":
                scheduleRewardCheck();
                break;
            case "premium_feature_used":
                ActivityRegistry.PremiumItem item = (ActivityRegistry.PremiumItem) parameters.getVariable(1);
                if (item == null || !item.isGranted()) {
                    // A premium item that is missing or not granted triggers this app event; the
                    // listener always returns false.
                    EventBus.getInstance().dispatch("@app-0");
                }
                break;
        }
        return false;
    }



    public double getWelcomePoints(){
        if(welcomePoints <= 0)
            welcomePoints = preferences.getDouble("e_p_welcome", 0);
        return welcomePoints;
    }

    private void refreshRewardsFromMonetizer() {
        if(AdManager.isReady()) {
            AdManager adMan = AdManager.getInstance();
            if(adMan != null)
                updateRewards(adMan);
        }
    }

    /**
     * Uses the points counter's own earned total, while the reward callback passes a total less
     * the AccessManager amount.
     */
    private void updateRewards(AdManager adMan) {
        applyRewards(adMan, QcmMaker.getPointsCounter().getTotalPoints(), QcmMaker.getPointsCounter().getEarnedPoints());
    }

    /**
     * A forced value is consumed once and returns early, leaving lastCheckTime and lastState
     * unchanged.
     */
    private void applyRewards(AdManager adMan, double quasatro, double earned){
        if (null != forcedRewardValue) {
            adMan.setRewardValue(forcedRewardValue);
            forcedRewardValue = null;
            return;
        }
        // If any of these three features is present, the adaptive thresholds apply; otherwise the
        // legacy ones do.
        if(Monetizer.getInstance().hasAnyFeature("q_and_a_import", "qcm_change", "qcm_new_instance"))
            applyRewardsAdaptive(adMan, quasatro, earned);
        else
            applyRewardsLegacy(adMan, quasatro, earned);
        lastCheckTime = System.currentTimeMillis();
    }

    /**
     * Branches on the AccessManager amount, called points here, where each level list is a pool of
     * values picked from at random. Above 150 the reward is a fixed 2.
     */
    private void applyRewardsLegacy(AdManager adMan, double quasatro, double earned) {
        double points = AccessManager.getInstance().getAmount();
        boolean useFixedRewards = QcmMaker.getInstance().shouldUseFixedRewards();
        double ratio = earnedRatio(earned, quasatro);
        double minProgress = getWelcomePoints() > 2.0 ? 20.0 : 30.0;
        // points gained beyond the welcome bonus
        double progress = quasatro - getWelcomePoints();
        Random random = new Random();
        if (150.0 < points) {
            adMan.setRewardValue(2.0);
            if (200.0 < points || ratio < 0.5) {
                activateLifecycleHandler();
            }
        } else if (!(100.0 < points) && (!(80.0 < points) || !(quasatro > 300.0) && !(ratio < 0.5))) {
            // Under fixed rewards with quasatro above 150, either a large enough running count or
            // points above 80, plus a condition partly drawn by coin flips, leads to level2.
            if (useFixedRewards && quasatro > 150.0
                    && (preferences.getDouble("e_p_points_since_last_active_l", 0) > (quasatro > 200.0 ? 10 : 25) || points > 80.0)
                    && (points < 10.0 || 30.0 < points && random.nextBoolean() || 40.0 < points || random.nextBoolean())) {
                adMan.setRewardValue(((Integer) GuardUtils.pick(resolveLevels(adMan, "level2", 2, 2, 2, 2, 3, 2, 2, 2, 3, 2))).intValue());
            } else if (!(80.0 < points) && (!(60.0 <= points) || !useFixedRewards)) {
                // Level4 applies to points above 75, to enough progress with a ratio of at most
                // 0.35, or to points above 60 with a ratio below 0.25.
                if (!(75.0 < points) && (!(minProgress <= progress) || !(ratio <= 0.35)) && (!(60.0 < points) || !(ratio < 0.25))) {
                    // Points from 61 to 75, strictly between 45 and 50, or from 21 to 56 under
                    // fixed rewards use level5. For example, 47 gets level5, while 30 without
                    // fixed rewards gets -1.
                    if (!(60.0 < points) && (!(45.0 < points) || !(points < 50.0))
                            && (!useFixedRewards || !(20.0 < points) || !(points < 57.0))) {
                        if (adMan.getRewardValue() >= 0.0) {
                            adMan.setRewardValue(-1.0);
                        }
                    } else {
                        adMan.setRewardValue(((Integer) GuardUtils.pick(resolveLevels(adMan, "level5", 3, 3, 5, 3, 3, 4, 3, 3, 3, -1))).intValue());
                    }
                } else {
                    adMan.setRewardValue(((Integer) GuardUtils.pick(resolveLevels(adMan, "level4", 2, 2, 3, 2, 3, 3, 4, 2, 2, 2))).intValue());
                }
            } else {
                adMan.setRewardValue(((Integer) GuardUtils.pick(resolveLevels(adMan, "level3", 2, 3, 3, 3, 3, 3, 2, 2, 3, 2))).intValue());
            }
        } else {
            adMan.setRewardValue(((Integer) GuardUtils.pick(resolveLevels(adMan, "level1", 2, 2, 2, 2, 3, 2, 2, 2, 2, 2))).intValue());
            if (ratio <= 0.3) {
                activateLifecycleHandler();
            }
        }
        // For installs that are old enough and have a high quasatro, a reward of 0 or less, or
        // above 3, is redrawn from level6. The fifth default entry of level6 keeps the current
        // value.
        long days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - QcmMaker.getInstallTime());
        if (days > 18L && quasatro > 150.0 || days <= 14L && quasatro > 250.0 || days <= 7L && quasatro > 300.0) {
            double current = adMan.getRewardValue();
            if (current <= 0.0 || adMan.getRewardValue() > 3.0) {
                adMan.setRewardValue(((Integer) GuardUtils.pick(resolveLevels(adMan, "level6", 3, 3, 3, 3, (int) adMan.getRewardValue(), 3, 3, 3, 3, 2, 3))).intValue());
            }
        }
        adjustForExerciseScreen(adMan, quasatro, earned, points);
        lastState = new double[]{adMan.getRewardValue(), points, progress, quasatro, earned, ratio, todayHalfPoints,
                lifecycleHandlerActivated ? 1.0 : 0.0, useFixedRewards ? 1.0 : 0.0};
    }

    /**
     * Reduces the AccessManager amount by the points of the premium entries when their main total
     * lies between 10 and 30 or any extra points exist. The larger gap subtracts the main total.
     * For example, main 25 and extra 10 give a gap of 15, so an amount of 60 becomes 35.
     */
    private void applyRewardsAdaptive(AdManager adMan, double quasatro, double earned) {
        double mainPoints = 0.0;
        double extraPoints = 0.0;
        for (ActivityRegistry.PremiumEntry entry : (Collection<ActivityRegistry.PremiumEntry>) Monetizer.getInstance().getPremiumEntries()) {
            ActivityRegistry.PremiumItem mainItem = entry.getMainItem();
            ActivityRegistry.PremiumItem extraItem = entry.getExtraItem();
            if (mainItem != null) {
                mainPoints += (double) mainItem.getPoints();
            }
            if (extraItem != null) {
                extraPoints += (double) extraItem.getPoints();
            }
        }
        double gap = Math.abs(mainPoints - extraPoints);
        double points = AccessManager.getInstance().getAmount();
        double adjustedPoints = points - (gap > 10.0 ? mainPoints : extraPoints);
        if (10.0 <= mainPoints && mainPoints <= 30.0 || extraPoints > 0.0) {
            points = adjustedPoints;
        }
        boolean useFixedRewards = QcmMaker.getInstance().shouldUseFixedRewards();
        double ratio = earnedRatio(earned, quasatro);
        // points gained beyond the welcome bonus
        double progress = quasatro - getWelcomePoints();
        Random random = new Random();
        // Above 70, the reward is 2 when the ratio exceeds 0.5 and 1 otherwise. At 115 or more, it
        // is forced to 1 once the lifecycle handler is active.
        if (70.0 < points) {
            adMan.setRewardValue(ratio > 0.5 ? 2.0 : 1.0);
            if (90.0 < points || ratio < 0.5) {
                activateLifecycleHandler();
                if (115.0 <= points) {
                    adMan.setRewardValue(1.0);
                }
            }
        } else if (!(50.0 < points) && (!(40.0 < points) || !(quasatro > 150.0) && !(ratio < 0.5))) {
            if (useFixedRewards && quasatro > 60.0
                    && (preferences.getDouble("e_p_points_since_last_active_l", 0) > (quasatro > 100.0 ? 7 : 14) || points > 30.0)
                    && (points < 5.0 && todayHalfPoints >= 5.0 || 15.0 < points && random.nextBoolean() || 20.0 < points
                    || random.nextBoolean())) {
                adMan.setRewardValue(((Integer) GuardUtils.choose(resolveLevels(adMan, "level2", 1, 1, 1, 2, 2, 1, 1, 1, 2, 1))).intValue());
            } else if (!(20.0 < points) && !useFixedRewards) {
                if (15.0 <= progress && ratio <= 0.35 || ratio < 0.25) {
                    adMan.setRewardValue(((Integer) GuardUtils.choose(resolveLevels(adMan, "level4", 1, 1, 2, 1, 2, 2, 3, 1, 1, 1))).intValue());
                } else if (points < 25.0) {
                    adMan.setRewardValue(((Integer) GuardUtils.choose(resolveLevels(adMan, "level5", 2, 2, 4, 2, 2, 3, 2, 2, 2, -1))).intValue());
                } else if (adMan.getRewardValue() >= 0.0) {
                    adMan.setRewardValue(-1.0);
                }
            } else {
                adMan.setRewardValue(((Integer) GuardUtils.choose(resolveLevels(adMan, "level3", 1, 2, 3, 2, 2, 2, 1, 1, 2, 1))).intValue());
            }
        } else {
            adMan.setRewardValue(((Integer) GuardUtils.choose(resolveLevels(adMan, "level1", 1, 3, 1, 1, 2, 1, 1, 2, 1, 1))).intValue());
            if (ratio <= 0.3) {
                activateLifecycleHandler();
            }
        }
        long days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - QcmMaker.getInstallTime());
        double todayPoints = todayHalfPoints;
        // A busy half day, or an older install with a high quasatro together with high points or a
        // low ratio, makes a reward of 0 or less, or above 2, subject to capping.
        if (todayPoints >= 15.0 || ratio < 0.6 && todayPoints > 10.0
                || (days > 18L && quasatro > 75.0 || days <= 14L && quasatro > 125.0 || quasatro > 150.0)
                && (points >= (todayPoints >= 10.0 ? 40 : 45) || ratio < 0.3)) {
            double current = adMan.getRewardValue();
            if (current <= 0.0 || current > 2.0) {
                // The early returns here skip the usage adjustment, the exercise-screen adjustment
                // and the lastState update.
                if (todayHalfPoints >= 25.0 && points >= 5.0) {
                    adMan.setRewardValue(1.0);
                    return;
                }
                if (!Monetizer.getConfig().shouldFreeGrantedAdsBasedPremiumFeaturesRequireInternet()) {
                    long lastGrantTime = Monetizer.getLastFreeGrantTime();
                    // within 3 hours of the last grant, or on the same day
                    if (lastGrantTime > 0L && (System.currentTimeMillis() - lastGrantTime < 10800000L && points >= 30.0 && todayHalfPoints >= 10.0
                            || DateUtils.isToday(lastGrantTime) && points >= 40.0)) {
                        adMan.setRewardValue(1.0);
                        return;
                    }
                }
                // A low ratio with points above 55 seeds the fifth level6 entry with 1 or 2,
                // depending on the half-day points.
                if (ratio < 0.3 && points > 55.0) {
                    if (todayHalfPoints > 5.0) {
                        current = 1.0;
                    } else {
                        current = 2.0;
                    }
                }
                adMan.setRewardValue(((Integer) GuardUtils.choose(resolveLevels(adMan, "level6", 2, 1, 1, 1, (int) current, 1, 2, 2, 2, 1, 2))).intValue());
            }
        }
        int usageCount = Monetizer.getUsageCount();
        // The labeled block lets each decision stop the usage adjustment without returning, so the
        // exercise adjustment and lastState still run.
        adjust: {
            if (usageCount > 1 || !Monetizer.hasEverBeenPremium() && quasatro >= 100.0) {
                double current = adMan.getRewardValue();
                if (usageCount >= 3) {
                    if (points >= 45.0) {
                        adMan.setRewardValue(1.0);
                        break adjust;
                    }
                    double today = todayHalfPoints;
                    if (today >= 7.0 || today >= 5.0 && ratio < 0.7 || today >= 3.0 && ratio < 0.5) {
                        adMan.setRewardValue(1.0);
                        break adjust;
                    }
                }
                double today = todayHalfPoints;
                // current is read before this block, so a reward of 3 with 10 half-day points
                // becomes 2. Rewards below 2 are never lowered here.
                if ((today >= 10.0 || today >= 7.0 && current > 2.0 || today >= 3.0 && points >= 47.0 || points >= 50.0) && current >= 2.0) {
                    adMan.setRewardValue(current - 1.0);
                }
            }
        }
        adjustForExerciseScreen(adMan, quasatro, earned, points);
        lastState = new double[]{adMan.getRewardValue(), points, progress, quasatro, earned, ratio, todayHalfPoints,
                lifecycleHandlerActivated ? 1.0 : 0.0, !useFixedRewards ? 0.0 : 1.0};
    }

    /**
     * lastCheckTime is updated right away, before the background task recomputes the reward and
     * returns it.
     */
    private TaskHandle scheduleRewardCheck() {
        lastCheckTime = System.currentTimeMillis();

        return TaskPromise.runTaskNow(new BackgroundTask<Double>() {
            @Override
            protected Double onExecute(Promise.TaskContext machine) {
                refreshRewardsFromMonetizer();
                return AdManager.getInstance().getRewardValue();
            }
        });
    }

    public double[] getLastState() {
        return lastState;
    }

    /**
     * Computes synchronously only when no snapshot exists yet, so the result can be stale but is
     * never empty after a successful computation.
     */
    public double[] getStateOrRefresh() {
        double[] out = getLastState();
        if(lastState.length == 0)
            out = refreshAndGetLastState();
        return out;
    }

    public double[] refreshAndGetLastState() {
        refreshRewardsFromMonetizer();
        return getLastState();
    }

    static final class GuardUtils {
        private static final Random random = new Random();

        private GuardUtils() {
        }

        /**
         * Ads may follow a screen of this class when every Monetizer activity filter accepts it.
         */
        static boolean isAdAllowedFor(Class activityClass) {
            return Monetizer.acceptsActivity(activityClass);
        }

        static boolean isReadyForAds(Activity activity) {
            // Needs a live activity that is neither finishing nor destroyed and that Monetizer
            // accepts.
            return activity != null && !activity.isFinishing() && !activity.isDestroyed() && Monetizer.acceptsActivity(activity);
        }

        /**
         * One of the values, drawn at random.
         */
        static Object pick(Object[] values) {
            return values[random.nextInt(values.length)];
        }

        /**
         * Both selectors use the same shared Random and a uniform index, so the legacy and
         * adaptive paths draw the same way.
         */
        static Object choose(Object[] values) {
            return pick(values);
        }
    }
}
