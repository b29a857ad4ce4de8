/*
 * Turns strings containing ${key} placeholders into text by looking up each key in one of several
 * value sources chosen by its prefix: os., app., prefs., user. or build. The source is device
 * build fields, clock and locale, app identity, stored preferences, or per-user counters and
 * licence state. resolveKey strips the prefix and calls the matching private resolver. When that
 * gives null, or the key has no known prefix, it tries a callable registered under the stripped
 * name. resolveTemplate scans the text and splices each resolved value in, while decode exposes
 * the same single-key lookup to ValueDecoder callers.
 */
package com.solrozo.qcm.engines;

import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import app.core.QuasatroApp;
import app.engine.FeedbackManager;
import app.util2.StringUtils;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.solrozo.qcm.utils.UriHelper;
import com.quasatro.core.utils.ToolKits;

import codec.ValueDecoder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no state besides the callable map, so resolvers read live values on every call rather than
 * caching them.
 */
class TemplateResolver implements ValueDecoder{
    /**
     * Raw map from key name (prefix already stripped) to a Callable supplying its value; a later
     * put under the same name replaces the earlier one.
     */
    HashMap callables = new HashMap();
    /**
     * Resolves app.* keys; names with no case fall through to null, which lets resolveKey try a
     * registered callable instead.
     */
    private Object resolveAppValue(String value){
        switch (value){
            case "id":
                return QcmMaker.getInstance2().getPackageName();
            case "legacy_id":
                return QuasatroApp.computeDeviceId();
            case "i_id":
            case "instance_id":
                // Reading the secure setting is wrapped so any failure yields null rather than
                // breaking template resolution.
                try{
                    return Settings.Secure.getString(QcmMaker.getInstance2().getContentResolver(), Settings.Secure.ANDROID_ID);
                }
                catch (Exception e){
                    return null;
                }
            case "i_id_hash":
            case "instance_id_hash":
            case "b_instance_id_hash":
            case "b_i_id_hash":
                return QcmMaker.getInstance2().getEncodedKey();
            case "b_instance_id":
            case "b_i_id":
                return QcmMaker.getInstance2().getBaseId();
            case "version_code":
            case "v_code":
                // The version code and name are fixed literals here, not read from the package
                // manager at run time.
                return 159;
            case "version_name":
            case "v_name":
                return "3.7.4";
            // Uses the app's own current locale, unlike os.language, which reads the JVM default
            // Locale.
            case "language":
            case "lg":
                return QcmMaker.getInstance2().getCurrentLocale().getLanguage();
        }
        return null;
    }

    /**
     * Resolves build.* keys from android.os.Build; any exception is printed and turns into null.
     */
    private String resolveBuildValue(String value){
        try {
            switch (value) {
                case "hardware":
                    return Build.HARDWARE;
                case "brand":
                    return Build.BRAND;
                case "boot_loader":
                    return Build.BOOTLOADER;
                case "board":
                    return Build.BOARD;
                case "device":
                    return Build.DEVICE;
                case "display":
                    return Build.DISPLAY;
                case "fingerprint":
                    return Build.FINGERPRINT;
                case "id":
                    return Build.ID;
                case "user":
                    return Build.USER;
                case "model":
                    return Build.MODEL;
                case "manufacturer":
                    return Build.MANUFACTURER;
                case "product":
                    return Build.PRODUCT;
                case "tags":
                    return Build.TAGS;
                case "type":
                    return Build.TYPE;
                case "time":
                    // Build.TIME is a long, so it is concatenated with an empty string to return a
                    // String like every other branch.
                    return Build.TIME + "";
                case "host":
                    return Build.HOST;
            }
            switch (value){
                case "radio_version":
                    return Build.getRadioVersion();
            }
            switch (value){
                case "version.base_os":
                    return Build.VERSION.BASE_OS;
                case "version.preview_sdk_int":
                    return Build.VERSION.PREVIEW_SDK_INT + "";
            }
            switch (value){
                case "version.security_patch":
                    return Build.VERSION.SECURITY_PATCH;
                case "version.incremental":
                    return Build.VERSION.INCREMENTAL;
                case "version.release":
                    return Build.VERSION.RELEASE;
                case "version.codename":
                    return Build.VERSION.CODENAME;
                case "version.sdk_int":
                    return Build.VERSION.SDK_INT + "";
            }
            // Fields from newer API levels are only read inside an SDK_INT check, so on older
            // devices these keys skip every switch and end as null.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                switch (value){
                    case "version.release_or_codename":
                        return Build.VERSION.RELEASE_OR_CODENAME;
                }
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                switch (value){
                    case "version.media_performance_class":
                        return Build.VERSION.MEDIA_PERFORMANCE_CLASS + "";
                    case "sku":
                        return Build.SKU;
                    case "soc_model":
                        return Build.SOC_MODEL;
                    case "soc_manufacturer":
                        return Build.SOC_MANUFACTURER;
                    case "odm_sku":
                        return Build.ODM_SKU + "";
                }
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                switch (value){
                    case "version.release_or_preview_display":
                        return Build.VERSION.RELEASE_OR_PREVIEW_DISPLAY;
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Resolves os.* keys. Fixed names are tried first, and any other name starting with date is
     * read as a SimpleDateFormat pattern.
     */
    private Object resolveOsValue(String value) {
        switch (value) {
            case "date":
                return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            case "date_time":
                return ToolKits.dateNowFormatted();
            case "timestamp":
                return System.currentTimeMillis();
            case "api":
                return Build.VERSION.SDK_INT;
            // Reads the JVM default Locale, which can differ from the app locale used by
            // app.language.
            case "language":
            case "lg":
                return Locale.getDefault().getLanguage();
            default:
                // Exact date and date_time never reach here because earlier cases take them; e.g.
                // date_yyyyMMdd strips date_ and formats now with pattern yyyyMMdd.
                if (value.startsWith("date_") || value.startsWith("date")) {
                    try {
                        // An invalid pattern makes SimpleDateFormat throw, which is caught below
                        // and returns null.
                        String dateFormat = value.startsWith("date_") ? value.replaceFirst("date_", "") : value.replaceFirst("date", "");
                        return new SimpleDateFormat(dateFormat).format(new Date());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }
        }
        return null;
    }

    /**
     * Resolves prefs.* keys: one segment reads the default preferences, two or more read a named
     * store.
     */
    private Object resolvePrefsValue(String key){
        if(key == null){
            return null;
        }
        // E.g. settings.theme gives [settings, theme], reading key theme from store settings; for
        // a.b.c only a and b are used. A key of only dots splits to an empty array and returns
        // null.
        String[] vars = key.split("\\.");
        if(vars.length == 1){
            return QcmMaker.getInstance2().getPreferences().getString(vars[0]);
        }
        else if(vars.length >= 2){
            return QcmMaker.getInstance2().getPreferences(vars[0]).getString(vars[1]);
        }
        return null;
    }

    /**
     * Resolves user.* keys from the session manager, analytics tracker, app timestamps and licence
     * objects. Unmatched names fall back to the user property store.
     */
    private Object resolveUserValue(String key){
        AnalyticsTracker tracker = QcmMaker.getAnalytics();
        FeedbackManager sessionManager = QcmMaker.getUserSession();

        switch (key){
            case "id":
                return QcmMaker.getInstanceId();
            case "last_feedback":
                return sessionManager.getLastFeedbackType();
            case "is_liker":
                // Checks that a usefulness state exists before reading its sign, so users who
                // never answered count as false.
                return sessionManager.hasUsefulnessState() && sessionManager.isUsefulnessPositive();
            case "is_ratter":
                return sessionManager.isRateDismissed();
            case "is_fb_liker":
                return sessionManager.isFbkLikeDismissed();
            case "is_fbg_member":
                return sessionManager.isFbkGpJoinDismissed();
            case "use_level":
                return sessionManager.getUserSegment();
            case "last_communication_at":
                return tracker.getCommunicationTime();
            case "build_count":
                return tracker.getBuildQaCount();
            case "creation_count":
                return tracker.getQProjectEditionCount();
            case "qna_edited_count":
                return tracker.getQnaEditionCount();
            case "play_session_count":
                return tracker.getQuizPlayCount();
            case "max_question_per_creation":
                return tracker.getMaxQnaCount();
            case "qp_play_count":
                return tracker.getQuizPlayCountLog();
            case "last_update_date":
                return new SimpleDateFormat("yyyy-MM-dd").format(new Date(QuasatroApp.getInstallTime()));
            case "last_open_date":
                return new SimpleDateFormat("yyyy-MM-dd").format(new Date(QuasatroApp.getStartTime()));
            // TimeUnit.DAYS.convert truncates: a 36 hour gap gives 1, and anything under 24 hours
            // gives 0.
            case "days_since_1st_open":{
                return TimeUnit.DAYS.convert(System.currentTimeMillis() - QuasatroApp.getAppFilesTime(), TimeUnit.MILLISECONDS);
            }
            case "days_since_1st_install":{
                return TimeUnit.DAYS.convert(System.currentTimeMillis() - QcmMaker.getDataModifiedTime(), TimeUnit.MILLISECONDS);
            }
            case "country_code":{
                return UriHelper.getCountryCode(QcmMaker.getInstance2());
            }
            case "last_update_date_time":{
                return ToolKits.dateTimeFormatted(QuasatroApp.getInstallTime());
            }
            case "last_update_timestamp":{
                return QuasatroApp.getInstallTime();
            }
            case "has_licence":{
                return QcmMaker.getInstance2().isMonetizationEnabled();
            }
            case "trial_expired":{
                return QcmMaker.getInstance2().getMonetizationHelper().isTrialExpired();
            }
            case "trial_id":{
                return QcmMaker.getInstance2().getMonetizationHelper().getInstanceId();
            }
            case "licence_type":{
                return QcmMaker.getInstance2().getMonetizer().getLicenceType();
            }
            case "licence_sku":{
                return QcmMaker.getInstance2().getMonetizer().getLicenceSku();
            }
            case "first_install_date_time":{
                return ToolKits.dateTimeFormatted(QcmMaker.getDataModifiedTime());
            }
            case "first_install_timestamp":{
                return QcmMaker.getDataModifiedTime();
            }
            case "fist_open_date":{
                return new SimpleDateFormat("yyyy-MM-dd").format(new Date(QuasatroApp.getAppFilesTime()));
            }
            case "last_open_date_time":{
                return ToolKits.dateTimeFormatted(QuasatroApp.getStartTime());
            }
            case "last_open_timestamp":{
                return QuasatroApp.getStartTime();
            }
            case "fist_open_date_time":{
                return ToolKits.dateTimeFormatted(QuasatroApp.getAppFilesTime());
            }
            case "fist_open_timestamp":{
                return QuasatroApp.getAppFilesTime();
            }
            case "first_install_date":{
                return new SimpleDateFormat("yyyy-MM-dd").format(new Date(QcmMaker.getDataModifiedTime()));
            }
            // Returns null when there is no entitlement; the orderId extra is returned as stored,
            // without conversion.
            case "licence_order_id":{
                Entitlement entitlement = QcmMaker.getInstance2().getMonetizer().getEntitlement();
                Object oid = null;
                if(entitlement != null){
                    oid = entitlement.getExtra("orderId");
                }
                return oid;
            }
            case "dist":{
                return "pro";
            }
            case "has_beta_dist":{
                return QcmMaker.hasProAndPlus();
            }
            case "has_another_dist":{
                return QcmMaker.hasSiblingDistribution();
            }
            case "has_both_dist":{
                return QcmMaker.hasStandardAndPro();
            }
            case "is_player":{
                return sessionManager.isPlayerUser();
            }
            case "is_creator":{
                return sessionManager.isCreatorUser();
            }
        }
        // Any name not listed above is read from the user property store, and a null there lets
        // resolveKey try a callable.
        return QcmMaker.getUserProperties().getString(key);
    }

    /**
     * Used by putValue's lambda so the stored value is returned unchanged on every call.
     */
    private static Object identity(Object value) {
        return value;
    }
    /**
     * Returns a String, or null when the app instance is missing, the key is empty, or no source
     * yields a value.
     */
    public String resolveKey(String key){
        QcmMaker app = QcmMaker.getInstance2();
        // Every resolver depends on the app instance, so lookups are abandoned before any prefix
        // is examined.
        if(app == null){
            return null;
        }
        if(TextUtils.isEmpty(key)){
            return null;
        }
        Object value;
        // Only the first occurrence of the prefix is stripped, and key is reassigned so the
        // callable lookup below uses the stripped name.
        if(key.startsWith("os.")){
            key = key.replaceFirst("os\\.", "");
            value = resolveOsValue(key);
        }
        else if(key.startsWith("app.")){
            key = key.replaceFirst("app\\.", "");
            value = resolveAppValue(key);
        }
        else if(key.startsWith("prefs.")){
            key = key.replaceFirst("prefs\\.", "");
            value = resolvePrefsValue(key);
        }
        else if(key.startsWith("user.")){
            key = key.replaceFirst("user\\.", "");
            value = resolveUserValue(key);
        }
        else if(key.startsWith("build.")){
            key = key.replaceFirst("build\\.", "");
            value = resolveBuildValue(key);
        }
        else{
            value = null;
        }
        // Keys without a known prefix, or whose value is null, are looked up among the registered callables
        if(value == null){
            // E.g. user.score with no stored property becomes a lookup of score here, so one
            // registered name answers under any prefix and without one.
            Callable callable = (Callable) callables.get(key);
            if(callable != null){
                try{
                    Object callableValue = callable.call();
                    // If the callable throws, the exception is printed and the method returns
                    // null, since value is still null.
                    return callableValue != null ? callableValue.toString() : null;
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        // Non-String results such as Long timestamps or Boolean flags are turned into text with
        // toString.
        return value != null ? value.toString() : null;
    }

    /**
     * Casts the key to String, so a non-String key throws ClassCastException instead of resolving.
     */
    @Override
    public Object decode(Object key) {
        return resolveKey((String)key);
    }

    // Replaces every ${key} placeholder with its resolved value
    public String resolveTemplate(CharSequence charSequence){
        // Null or empty input is returned as is, with no scanning.
        String midResult = charSequence != null ? charSequence.toString() : null;
        if(StringUtils.isEmpty(midResult)){
            return midResult;
        }
        // Placeholder names may only contain word characters and dots, so ${} also matches and
        // resolves from an empty key to null.
        Matcher matcher = Pattern.compile("\\$\\{[\\w\\.]*\\}").matcher(midResult);
        String resolvedKey = null;
        String finalResult = midResult;
        // The matcher scans the original text, so values that themselves contain ${...} are not
        // expanded again.
        while (matcher.find()){
            String keyValue = matcher.group();
            try{
                // Strips the leading ${ and trailing } before lookup; e.g. ${user.id} looks up
                // user.id.
                resolvedKey = resolveKey(keyValue.replaceAll("^(\\$\\{)|(\\}$)", ""));
                // String.replace swaps every copy of this placeholder at once. A null resolved
                // value makes it throw NullPointerException, which is caught, so that placeholder
                // stays in the output.
                finalResult = finalResult.replace(keyValue, resolvedKey);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        return finalResult;
    }

    /**
     * Registers a fixed value as a callable that returns it each time; it is consulted only when
     * prefix resolution gives null.
     */
    public void putValue(String key, Object value){
        callables.put(key, (Callable) ()->{
            return identity(value);
        });
    }
    /**
     * Registers a callable that is run on each lookup, so its value can change between
     * resolutions.
     */
    public void putCallable(String key, Callable callable){
        callables.put(key, callable);
    }
}
