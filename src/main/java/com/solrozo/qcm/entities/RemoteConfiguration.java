/*
 * Holds server-sent remote settings as a key-value map and answers the app's questions about them:
 * version expiry, disallowed versions, update status, access bans, ping requests, default
 * settings, APK download links and in-app feedback timing. Most lookups first try a flat key. If
 * that is missing, they read a per-package bundle under the fixed package key, copy the result to
 * the flat key and keep it in a volatile field. Ban and ping lookups run each candidate through
 * isRemoteRequestInfoMatch, which checks it against the current instance, user, locale,
 * preferences and environment. prepare() clears the cached fields and then fills them again in a
 * fixed order; reset() clears only the fields, so results already written back to the map stay in
 * place.
 */
package com.solrozo.qcm.entities;

import app.core.QuasatroApp;

import json.JsonMapper;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.android.quasatro.core.entities.User;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.UriHelper;
import com.google.gson.reflect.TypeToken;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.ToolKits;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import crypto.HashUtils;

import app.util2.StringUtils;
import app.util2.StringUtils2;
import app.util2.NumericUtils;

import app.storage.PrefsHelper;

/**
 * Server-provided settings. Keys ending in "Bundle" map package names to values, read here for
 * "com.quasatro.qcm.maker". The first lookup copies the value for that package to a flat key, and
 * later lookups read the flat key first.
 */
public class RemoteConfiguration extends com.quasatro.core.utils.Bundle {

    /**
     * The plain keys hold one value each. The keys ending in "Bundle" or named as plural
     * collections hold a map keyed by package name. The keys with a "dist" constant name are the
     * flat keys where a value copied out of such a bundle is stored.
     */
    public static final String KEY_LAST_VERSION = "lastVersion";
    public static final String KEY_MIN_ALLOWED_VERSION = "minAllowedVersion";
    public static final String KEY_COMMUNICATION = "communication";

    public static final String KEY_BUILD_TOOL_EXPIRATION_TIMES = "buildToolExpirationTimes";
    public static final String KEY_ACCESS_DENIED = "accessDenied";
    public static final String KEY_PING_REQUEST = "pingRequest";
    public static final String KEY_BAN_INFO = "banInfo";

    public static final String KEY_DEFAULT_SETTINGS_BUNDLE = "defaultSettingsBundle";
    public static final String KEY_PING_REQUEST_BUNDLE = "pingRequests";
    public static final String KEY_ACCESS_DENIED_BUNDLE = "deniedAccesses";

    /**
     * Flag keys store results that were worked out once. When one of them is present, the matching
     * getter returns it at once and skips the lookup again, even after reset().
     */
    public static final String KEY_HAS_PING_REQUEST = "hasPingRequest";
    public static final String KEY_IS_EXPIRED_VERSION = "isExpiredVersion";
    public static final String KEY_IS_DISALLOWED_VERSION = "isDisallowedVersion";
    public static final String KEY_APK_DOWNLOAD_URI_BUNDLE = "apkDownloadUrisBundle";
    public static final String KEY_DIST_APK_DOWNLOAD_URI = "apkDownloadUri";
    public static final String KEY_PROMOTED_APP_ON_SHARE_ACTION_BUNDLE = "promotedAppOnShareActionBundle";
    public static final String KEY_DIST_PROMOTED_APP_ON_SHARE_ACTION="promotedAppOnShareAction";

    public static final String KEY_LAST_VERSION_BUNDLE = "lastVersionsBundle";
    public static final String KEY_MIN_ALLOWED_VERSION_BUNDLE = "minAllowedVersionsBundle";
    public static final String KEY_FORCE_DEFAULT_LOCALE_FOR_UNCOMPLETE_LOCALIZATION = "forceDefaultLocaleForUncompleteLocalization";
    public static final String KEY_OVERRIDE_HOME_MENU_DRAWER_ITEM_VISIBILITY = "overrideHomeMenuDrawerItemVisibility";
    public static final String KEY_QCM_KEY_STORE_PROMOTIONAL_URL = "qcmKeystorePromotionalUri";
    /**
     * Pattern used to parse text dates, both for build-tool expiration times and for VersionInfo
     * due and published dates.
     */
    static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String KEY_INSTANCE_DATA_SYNCHRONIZATION_ENABLED = "instanceDataSynchronizationEnabled";
    public static final String KEY_INSTANCE_DATA_SYNCHRONIZATION_MILLISEC = "instanceDataSynchronizationIntervalMillisec";
    public static final String KEY_DISALLOWED_VERSIONS_BUNDLE = "disallowedVersionsBundle";
    public static final String KEY_DIST_DISALLOWED_VERSIONS = "disallowedVersions";
    public static final String KEY_DIST_DEFAULT_SETTINGS = "defaultSettings";

    /**
     * Values worked out lazily by their getters and cleared by reset(). A non-null field
     * short-circuits its getter, so a changed map is not seen until reset() or prepare() runs.
     */
    volatile VersionInfo lastVersionInfo;
    volatile VersionInfo minAllowedAppVersionInfo;
    volatile PingRequestInfo pingRequestInfo;
    BanInfo banInfo;
    volatile Bundle defaultSettings;
    /**
     * Becomes true only at the end of prepare(), after every warm-up lookup has returned; reset()
     * sets it back to false.
     */
    volatile boolean isPrepared = false;
    volatile List<VersionInfo> disallowedVersionInfos;

    /**
     * Reads the flat download-URI key first. If it is empty, the value comes from the per-package
     * bundle, and only a non-empty value is written back, so an empty result is looked up again on
     * every call.
     */
    public String getApkDownloadUriString() {
        String string = getString(KEY_DIST_APK_DOWNLOAD_URI);
        if (!StringUtils.isEmpty(string))
            return string;

        Bundle bundle = getApkDownloadUriBundle();
        string = bundle.getString("com.quasatro.qcm.maker");

        if (!StringUtils.isEmpty(string))
            put(KEY_DIST_APK_DOWNLOAD_URI,string);

        return string;
    }

    /**
     * Passes the fixed build version 8.1, which _getBuildToolVersionExpirationTime turns into the
     * text key "8.1".
     */
    public Long getAppBuildToolVersionExpirationTime() {
        return getBuildToolVersionExpirationTime(8.1F);
    }

    public Long getBuildToolVersionExpirationTime(Float buildVersion) {
        return _getBuildToolVersionExpirationTime(buildVersion, null);
    }

    public Long getInstanceDataSynchronizationMillisec() {
        return getInstanceDataSynchronizationMillisec(null);
    }

    public String getQcmKeystorePromotionalUri() {
        return getQcmKeystorePromotionalUri(null);
    }

    public Uri getRawApkDownloadUri() {
        return getRawApkDownloadUri(null);
    }

    public String getSharePromotedDistributionPackageName() {
        return getSharePromotedDistributionPackageName("com.quasatro.qcm.maker");
    }

    public long getAppBuildToolVersionExpirationTime(long defaultValue) {
        return getBuildToolVersionExpirationTime(8.1F, defaultValue);
    }

    /**
     * Falls back to defaultValue whenever the lookup returns null. That happens when the version
     * key is missing from the expiration-times bundle; the private helper returns null rather than
     * the default in that case.
     */
    public long getBuildToolVersionExpirationTime(Float buildVersion, long defaultValue) {
        Long time = _getBuildToolVersionExpirationTime(buildVersion, defaultValue);
        return time != null ? time : defaultValue;
    }

    /**
     * An absent key gives the caller's default, which may be null. A present key is read as a
     * long, with 0 used as the fallback when the caller passed null.
     */
    public Long getInstanceDataSynchronizationMillisec(Long defaultValue) {
        if (!containsKey(KEY_INSTANCE_DATA_SYNCHRONIZATION_MILLISEC))
            return defaultValue;

        return getLong(KEY_INSTANCE_DATA_SYNCHRONIZATION_MILLISEC, defaultValue != null ? defaultValue : 0L);
    }

    public String getQcmKeystorePromotionalUri(String defaultValue) {
        return getString(KEY_QCM_KEY_STORE_PROMOTIONAL_URL, defaultValue);
    }

    /**
     * Returns null both when no URI string can be found and when building the URI throws. Callers
     * therefore cannot tell a missing value from a value that failed to parse.
     */
    public Uri getRawApkDownloadUri(String defaultValue) {
        try {
            String string = getApkDownloadUriString(defaultValue);
            if (StringUtils.isEmpty(string))
                return null;

            return Uri.parse(string);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses the same flat-then-bundle order as the download URI: a non-empty value from the bundle
     * is copied to the flat key. defaultValue is used only when both places are empty.
     */
    public String getSharePromotedDistributionPackageName(String defaultValue){
        String distPackageName = getString(KEY_DIST_PROMOTED_APP_ON_SHARE_ACTION);
        if (StringUtils.isEmpty(distPackageName)){
            distPackageName=get(KEY_PROMOTED_APP_ON_SHARE_ACTION_BUNDLE,Bundle.class,new Bundle()).getString("com.quasatro.qcm.maker");
            if (!StringUtils.isEmpty(distPackageName))
                put(KEY_DIST_PROMOTED_APP_ON_SHARE_ACTION,distPackageName);
        }

        if (StringUtils.isEmpty(distPackageName)) distPackageName=defaultValue;
        return distPackageName;
    }

    public String getApkDownloadUriString(String defaultValue) {
        String s = getApkDownloadUriString();
        return StringUtils.isEmpty(s) ? defaultValue : s;
    }

    /**
     * Whole-number versions become an integer key, so 8.0 is looked up as "8" and 8.1 as "8.1". A
     * numeric string such as "5000" becomes 5000L. Any other string is parsed as a date with
     * DATE_TIME_FORMAT and returned as epoch milliseconds. A missing bundle or a null version
     * gives defaultValue; a missing entry gives null. A number of zero or less, or a date that
     * fails to parse, also ends at defaultValue.
     */
    private Long _getBuildToolVersionExpirationTime(Float buildVersion, Long defaultValue) {
        Bundle bundle = get(KEY_BUILD_TOOL_EXPIRATION_TIMES, Bundle.class);

        if (null == bundle || null == buildVersion)
            return defaultValue;

        String key = buildVersion.floatValue() == buildVersion.intValue() ? "" + buildVersion.intValue() : buildVersion + "";
        Object ob = bundle.get(key);

        if (null == ob)
            return null;

        if (ob instanceof String) {

            if (!StringUtils2.isNumeric(ob))
                ob = ToolKits.parseDate(ob + "", DATE_TIME_FORMAT);
            else
                ob = NumericUtils.toLong(ob);
        }

        if (ob instanceof Date)
            return ((Date) ob).getTime();

        if (ob instanceof Number) {
            long l = NumericUtils.toLong(ob);
            if (l > 0) {
                return l;
            }
        }

        return defaultValue;
    }

    /**
     * A stored expired flag always wins. Otherwise the version counts as expired when the minimum
     * allowed versionCode is above the constant 159; for example, a minimum of 160 gives true, and
     * that result is stored. With no minimum-version info, the caller's default is returned and
     * nothing is stored, so the check runs again next time.
     */
    private boolean _isVersionExpired(boolean defaultValue) {
        if (containsKey(KEY_IS_EXPIRED_VERSION))
            return getBoolean(KEY_IS_EXPIRED_VERSION, defaultValue);

        VersionInfo versionInfo = getMinAllowedVersionInfo();
        if (null != versionInfo) {
            defaultValue = 159 < versionInfo.versionCode;
            put(KEY_IS_EXPIRED_VERSION, defaultValue);
        }

        return defaultValue;
    }

    public static RemoteConfiguration fromJson(String json) {
        JsonMapper jsonMapper = new JsonMapper();
        return jsonMapper.fromJson(json, RemoteConfiguration.class);
    }

    private Bundle getApkDownloadUriBundle() {
        return get(KEY_APK_DOWNLOAD_URI_BUNDLE, Bundle.class, new Bundle());
    }

    /**
     * Each field of the request acts as a filter only when it is set, and an unset field matches
     * everything; a request with no fields set matches. remoteRequestInfo must be non-null. If the
     * user has no email, or hashing fails, hash stays null, and any request that names an email
     * hash then fails. Language is compared without regard to case. Every listed user property and
     * environment variable must equal the current string value, and the first mismatch stops the
     * loop. A positive maxAllowedVersionCode matches only when it is above 159: 160 matches, 159
     * does not.
     */
    public static boolean isRemoteRequestInfoMatch(RemoteRequest remoteRequestInfo) {

        boolean match = true;
        QcmMaker qcmMaker = QcmMaker.getInstance();
        User user = QuasatroApp.getCurrentUser();
        String hash = null;
        if (null != user && null != user.getEmail()) {
            try {
                hash = HashUtils.hash(user.getEmail().getBytes());
            } catch (Exception error) {
            }
        }

        if (!StringUtils.isEmpty(remoteRequestInfo.instanceId)) {
            // Plain assignment works here because match is still true at this point; every later
            // check narrows it with &= or sets it to false.
            match = Objects.equals(remoteRequestInfo.instanceId, qcmMaker.getInstanceId());
        }

        if (!StringUtils.isEmpty(remoteRequestInfo.baseInstanceId)) {
            match &= Objects.equals(remoteRequestInfo.baseInstanceId, qcmMaker.getBaseId());
        }

        if (!StringUtils.isEmpty(remoteRequestInfo.emailHash)) {
            match &= Objects.equals(remoteRequestInfo.emailHash, hash);
        }

        if (!StringUtils.isEmpty(remoteRequestInfo.language)) {
            match &= Objects.equals(remoteRequestInfo.language.toLowerCase(), qcmMaker.getCurrentLocale().getLanguage().toLowerCase());
        }

        if (null != remoteRequestInfo.userProperties && remoteRequestInfo.userProperties.isNotEmpty()) {

            PrefsHelper preferences = QcmMaker.getUserProperties();

            for (String k : remoteRequestInfo.userProperties.keySet()) {

                if (!Objects.equals(preferences.getStringValue(k), remoteRequestInfo.userProperties.getString(k))) {
                    match = false;
                    break;
                }
            }
        }

        if (null != remoteRequestInfo.environmentVariables && remoteRequestInfo.environmentVariables.isNotEmpty()) {

            for (String k : remoteRequestInfo.environmentVariables.keySet()) {

                if (!Objects.equals(QcmMaker.getValue(k), remoteRequestInfo.environmentVariables.getString(k))) {
                    match = false;
                    break;
                }
            }
        }

        if (remoteRequestInfo.getMaxAllowedVersionCode() > 0) {
            match &= 159 > remoteRequestInfo.getMaxAllowedVersionCode();
        }

        return match;
    }

    /**
     * A stored false under the access-denied key stops the search. The key defaults to true when
     * absent, so the search does run the first time. The single banInfo entry is tried first, then
     * the list, and the first matching entry wins. When the list is non-empty, the flag is stored
     * either way. An absent or empty list returns null without storing the flag, so the search
     * repeats on later calls.
     */
    public BanInfo getBanInfo() {

        if (null != banInfo)
            return banInfo;

        if (!getBoolean(KEY_ACCESS_DENIED, true)) {
            return null;
        }

        banInfo = get(KEY_BAN_INFO, BanInfo.class);

        if (null != banInfo) {
            if (isRemoteRequestInfoMatch(banInfo)) {
                put(KEY_ACCESS_DENIED, true);
                return banInfo;
            } else {
                banInfo = null;
            }
        }

        List<BanInfo> banInfoList = get(KEY_ACCESS_DENIED_BUNDLE, new TypeToken<List<BanInfo>>() {
        }.getType());
        boolean found = false;

        if (null != banInfoList && !banInfoList.isEmpty()) {

            // The loop variable hides the banInfo field, which is why the match is assigned
            // through this.banInfo.
            for (BanInfo banInfo : banInfoList) {

                if (isRemoteRequestInfoMatch(banInfo)) {
                    found = true;
                    this.banInfo = banInfo;
                    break;
                }
            }

            put(KEY_ACCESS_DENIED, found);

            if (!found)
                return null;

            put(KEY_BAN_INFO, this.banInfo);
            return this.banInfo;
        }

        return null;
    }

    /**
     * Builds a new wrapper on every call. A missing communication bundle gives an empty one, so
     * each getter then returns its built-in default.
     */
    public Communication getCommunication() {
        return new Communication(getBundle(KEY_COMMUNICATION));
    }

    /**
     * The order is: the cached field, then the flat defaultSettings key, then the per-package
     * entry of the defaults bundle. In the last case a missing package entry gives an empty
     * Bundle, which is cached and stored, so this method does not return null once it reaches that
     * step.
     */
    public Bundle getDefaultSettings() {
        if (null != defaultSettings)
            return defaultSettings;

        defaultSettings = get(KEY_DIST_DEFAULT_SETTINGS, Bundle.class);
        if (defaultSettings != null){
            return defaultSettings;
        }

        Bundle bundle = get(KEY_DEFAULT_SETTINGS_BUNDLE, Bundle.class, new Bundle());
        defaultSettings = bundle.get("com.quasatro.qcm.maker", Bundle.class, new Bundle());
        put(KEY_DIST_DEFAULT_SETTINGS, defaultSettings);
        return defaultSettings;
    }

    /**
     * When the flat list is absent, each Bundle in the package's list is converted to a
     * VersionInfo. A package with no entry gives an empty list. That list is cached and stored
     * like any other result, so isOnDisallowedVersion can iterate it without a null check.
     */
    public List<VersionInfo> getDisallowedVersionInfos() {

        if (null != disallowedVersionInfos)
            return disallowedVersionInfos;

        disallowedVersionInfos = get(KEY_DIST_DISALLOWED_VERSIONS, new TypeToken<List<VersionInfo>>() {
        }.getType());

        if (null != disallowedVersionInfos)
            return disallowedVersionInfos;

        Bundle bundle = get(KEY_DISALLOWED_VERSIONS_BUNDLE, Bundle.class, new Bundle());

        TypeToken<List<Bundle>> bundleListTypeToken = new TypeToken<List<Bundle>>() {
        };
        List<Bundle> disallowedInfos = bundle.get("com.quasatro.qcm.maker", bundleListTypeToken.getType(), new ArrayList<>());

        List<VersionInfo> disallowedVersionInfos = new ArrayList<>();

        for (Bundle bun : disallowedInfos) {
            disallowedVersionInfos.add(bun.as(VersionInfo.class));
        }

        this.disallowedVersionInfos = disallowedVersionInfos;
        put(KEY_DIST_DISALLOWED_VERSIONS, this.disallowedVersionInfos);

        return disallowedVersionInfos;
    }

    /**
     * Hashes the JSON text of the stored value, so two structurally equal values give the same
     * code. An absent key gives 0.
     */
    public int getHashCode(String key) {
        Object val = get(key);

        if (val == null)
            return 0;

        JsonMapper mapper = new JsonMapper();

        return mapper.toJson(val).hashCode();
    }

    /**
     * Same flat-then-bundle order as the minimum-version lookup. The result is written to the flat
     * key even when the package has no entry and it is null.
     */
    public VersionInfo getLastReleaseVersionInfo() {

        if (null != lastVersionInfo)
            return lastVersionInfo;

        lastVersionInfo = get(KEY_LAST_VERSION, VersionInfo.class);

        if (null != lastVersionInfo)
            return lastVersionInfo;

        Bundle bundle = get(KEY_LAST_VERSION_BUNDLE, Bundle.class, new Bundle());
        lastVersionInfo = bundle.get("com.quasatro.qcm.maker", VersionInfo.class);

        put(KEY_LAST_VERSION, lastVersionInfo);

        return lastVersionInfo;
    }

    /**
     * Feeds _isVersionExpired. A null result there means the expired flag is neither computed nor
     * stored.
     */
    public VersionInfo getMinAllowedVersionInfo() {

        if (null != minAllowedAppVersionInfo)
            return minAllowedAppVersionInfo;

        minAllowedAppVersionInfo = get(KEY_MIN_ALLOWED_VERSION, VersionInfo.class);

        if (null != minAllowedAppVersionInfo)
            return minAllowedAppVersionInfo;

        Bundle bundle = get(KEY_MIN_ALLOWED_VERSION_BUNDLE, Bundle.class, new Bundle());

        minAllowedAppVersionInfo = bundle.get("com.quasatro.qcm.maker", VersionInfo.class);

        put(KEY_MIN_ALLOWED_VERSION, minAllowedAppVersionInfo);

        return minAllowedAppVersionInfo;
    }

    public String getOnboardingChoiceDefaultPlayModeStrategy() {
        return getString("onboardingChoiceDefaultPlayModeStrategy");
    }

    /**
     * Each key in the stored map is a view id name that is resolved as "R.id.<name>" through
     * UriHelper. Names that resolve to -1 are dropped, so the returned map holds only ids that
     * exist and is empty when nothing is configured.
     */
    public HashMap<Integer, Boolean> getOverrideHomeMenuDrawerItemIdVisibilityMap(Context context) {
        Type map = new TypeToken<HashMap<String, Boolean>>() {
        }.getType();
        HashMap<Integer, Boolean> override = new HashMap<>();
        HashMap<String, Boolean> homeDrawerItemVisibility = (HashMap<String, Boolean>) get(KEY_OVERRIDE_HOME_MENU_DRAWER_ITEM_VISIBILITY, map);
        if (homeDrawerItemVisibility != null && !homeDrawerItemVisibility.isEmpty()) {
            for (Map.Entry<String, Boolean> stringBooleanEntry : homeDrawerItemVisibility.entrySet()) {
                int id = UriHelper.getResourceId(context, "R.id." + stringBooleanEntry.getKey());
                if (id != -1)
                    override.put(id, stringBooleanEntry.getValue());
            }
        }

        return override;
    }

    /**
     * Mirrors getBanInfo, using the has-ping-request flag and the ping list. The first matching
     * request is cached and stored under the single ping key, and a non-empty list with no match
     * stores false.
     */
    public PingRequestInfo getRequestedPingInfo() {

        if (null != pingRequestInfo)
            return pingRequestInfo;

        if (!getBoolean(KEY_HAS_PING_REQUEST, true)) {
            return null;
        }

        pingRequestInfo = get(KEY_PING_REQUEST, PingRequestInfo.class);

        if (null != pingRequestInfo) {
            if (isRemoteRequestInfoMatch(pingRequestInfo)) {
                put(KEY_HAS_PING_REQUEST, true);
                return pingRequestInfo;
            } else {
                pingRequestInfo = null;
            }
        }

        List<PingRequestInfo> pingRequestInfoList = get(KEY_PING_REQUEST_BUNDLE, new TypeToken<List<PingRequestInfo>>() {
        }.getType());
        boolean found = false;

        if (null != pingRequestInfoList && !pingRequestInfoList.isEmpty()) {

            for (PingRequestInfo pingRequest : pingRequestInfoList) {

                if (isRemoteRequestInfoMatch(pingRequest)) {
                    found = true;
                    pingRequestInfo = pingRequest;
                    break;
                }
            }

            put(KEY_HAS_PING_REQUEST, found);

            if (!found)
                return null;

            put(KEY_PING_REQUEST, pingRequestInfo);

            return pingRequestInfo;
        }

        return null;
    }

    /**
     * A stored flag, set by getBanInfo or setAccessDenied, takes priority. Without one, the ban
     * search runs, and that search may itself store the flag.
     */
    public boolean isAccessDenied() {

        /* The server may have previously banned an instance or a
        version of application.
         */
        return containsKey(KEY_ACCESS_DENIED) ?
                getBoolean(KEY_ACCESS_DENIED, false) :
                null != getBanInfo();
    }

    /**
     * Synchronization stays on unless the server explicitly sends false.
     */
    public boolean isInstanceDataSynchronizationEnabled() {
        return getBoolean(KEY_INSTANCE_DATA_SYNCHRONIZATION_ENABLED, true);
    }

    /**
     * The first call scans the disallowed list for versionCode 159 and stores true or false. Later
     * calls read only the stored flag, even after reset().
     */
    public boolean isOnDisallowedVersion() {
        if (containsKey(KEY_IS_DISALLOWED_VERSION))
            return getBoolean(KEY_IS_DISALLOWED_VERSION);

        List<VersionInfo> disallowedVersionInfos = getDisallowedVersionInfos();

        for (VersionInfo disallowedVersionInfo : disallowedVersionInfos) {
            if (159 == disallowedVersionInfo.versionCode) {
                put(KEY_IS_DISALLOWED_VERSION, true);
                return true;
            }
        }

        put(KEY_IS_DISALLOWED_VERSION, false);
        return false;

    }

    public boolean isPrepared() {
        return isPrepared;
    }

    /**
     * Measures the whole days between now and a fixed millisecond constant. Before that moment,
     * the fallback is true once at least 2 days remain; after it, the fallback is true from 365
     * days on. For example, 400 days after gives true and 10 days after gives false. The fallback
     * is used only when there is no stored flag and no minimum-version info.
     */
    public boolean isProbablyExpiredVersion() {
        long offset = System.currentTimeMillis() - 1742576823184L;

        long delta = TimeUnit.DAYS.convert(Math.abs(offset), TimeUnit.MILLISECONDS);
        boolean offsetNegative = offset < 0;

        return _isVersionExpired(offsetNegative ? (delta >= 2) : (delta >= 365));
    }

    /**
     * Reports true when there is no release info or when the release versionCode is 159 or less. A
     * newer release with no sdkVersion reports false. With an sdkVersion, the app counts as
     * current only when the device SDK is below it. For example, a release needing SDK 26 on a
     * device running 24 gives true.
     */
    public boolean isUpToDate() {
        VersionInfo lastVersionInfo = getLastReleaseVersionInfo();

        if (null == lastVersionInfo)
            return true;

        if (lastVersionInfo.versionCode <= 159)
            return true;

        if (null == lastVersionInfo.sdkVersion)
            return false;

        /* The current App version is outdate only if the SDK version support the version
        of device on wich the App is actually running*/

        return Build.VERSION.SDK_INT < lastVersionInfo.sdkVersion.intValue();
    }

    /**
     * Without a stored flag or minimum-version info, a version is not treated as expired.
     */
    public boolean isVersionExpired() {
        return _isVersionExpired(false);
    }

    /**
     * Unlike isOnDisallowedVersion, this scans the list on every call and stores nothing, so it
     * returns the entry itself, including its message and due date.
     */
    public VersionInfo lookUpCurrentReleaseDisallowingInfo() {

        List<VersionInfo> disallowedVersionInfos = getDisallowedVersionInfos();

        for (VersionInfo disallowedVersionInfo : disallowedVersionInfos) {
            if (159 == disallowedVersionInfo.versionCode) {
                return disallowedVersionInfo;
            }
        }

        return null;
    }

    /**
     * Clears the cached fields, then warms the disallowed, minimum-version, last-release and ban
     * lookups in that order. Those lookups also write flat keys and flags into the map. isPrepared
     * is set last.
     */
    public void prepare() {

        reset();
        isOnDisallowedVersion();
        getMinAllowedVersionInfo();
        getLastReleaseVersionInfo();
        getBanInfo();
        isPrepared = true;
    }


    /**
     * Clears only the in-memory fields. Flat keys and flags already written into the map stay, so
     * lookups that run afterwards still reuse them.
     */
    public void reset() {
        isPrepared = false;
        banInfo = null;
        defaultSettings = null;
        minAllowedAppVersionInfo = null;
        lastVersionInfo = null;
        pingRequestInfo = null;
        disallowedVersionInfos = null;
    }

    /**
     * Overrides the flag that isAccessDenied and getBanInfo read. After false, getBanInfo returns
     * null unless a match is already cached.
     */
    public void setAccessDenied(boolean accessDenied) {
        put(KEY_ACCESS_DENIED, accessDenied);
    }

    /**
     * Keeps the Bundle in the field but stores its string form under the flat key. A null argument
     * removes the key, so the next lookup, after a reset, reads the defaults bundle again.
     */
    public void setDefaultSettings(Bundle defaultSettings) {
        this.defaultSettings = defaultSettings;

        if (null != defaultSettings)
            put(KEY_DIST_DEFAULT_SETTINGS, defaultSettings.toString());
        else
            remove(KEY_DIST_DEFAULT_SETTINGS);
    }

    /**
     * Falls back to the default locale for incomplete translations unless the server explicitly
     * sends false.
     */
    public boolean shouldForceDefaultLocaleForUncompleteLocalization() {
        return getBoolean(KEY_FORCE_DEFAULT_LOCALE_FOR_UNCOMPLETE_LOCALIZATION, true);
    }

    /**
     * Rebuilds the JSON from the bundle's string form and returns null if that text does not
     * parse.
     */
    @Override
    public JSONObject toJson() {
        try {
            return new JSONObject(toString());
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Filled from JSON. A value of -1 in allowedRemindCount or reminderInterval means "not set";
     * the getters adjust these when reminder target versions are listed. message maps language
     * codes to text.
     */
    public static class VersionInfo {
        int versionCode;
        String versionName;
        Integer sdkVersion;
        int allowedRemindCount = -1;
        int[] reminderTargetVersionCodes = new int[0];
        Map<String, String> message = new HashMap<>();
        String issueResolutionDueAt;
        String publishedAt;
        long reminderInterval = -1;
        /**
         * Lazily set to the hash of this object's JSON, so two entries with identical fields share
         * a signature. It is computed once and not recomputed if fields change afterwards.
         */
        volatile Integer signature;
        Float quasatroBuildToolsVersion;

        public String getMessage() {
            return getMessage(Locale.getDefault());
        }

        public Float getQuasatroBuildToolsVersion() {
            return quasatroBuildToolsVersion;
        }

        public String getMessage(Locale locale) {
            return getMessage(locale, null);
        }

        public float getQuasatroBuildToolsVersion(float defaultValue) {
            return quasatroBuildToolsVersion != null ? quasatroBuildToolsVersion : defaultValue;
        }

        /**
         * Keeps only the part before the first underscore, so "fr_CA" looks up "fr". A missing or
         * empty message gives defaultValue.
         */
        public String getMessage(Locale locale, String defaultValue) {
            String language = locale.getLanguage();
            String[] splits = language.split("_");

            if (splits.length > 1)
                language = splits[0];

            String s = message.get(language);

            if (StringUtils.isEmpty(s))
                return defaultValue;

            return s;
        }

        /**
         * A count of 0 alongside target versions is raised to 1, so a targeted entry still gets
         * one reminder. Every other count, including -1, is returned unchanged.
         */
        public int getAllowedRemindCount() {
            return allowedRemindCount == 0 && reminderTargetVersionCodes.length > 0 ? 1 : allowedRemindCount;
        }

        public String getIssueResolutionDueAt() {
            return issueResolutionDueAt;
        }

        public Date getIssueResolutionDueDate() {
            return ToolKits.parseDate(issueResolutionDueAt, DATE_TIME_FORMAT);
        }

        /**
         * Returns -1 when the due date is missing or does not parse; getPublishedTime below
         * follows the same rule.
         */
        public long getIssueResolutionDueTime() {
            Date date = getIssueResolutionDueDate();
            return null != date ? date.getTime() : -1;
        }

        public String getPublishedAt() {
            return publishedAt;
        }

        public Date getPublishedDate() {
            return ToolKits.parseDate(publishedAt, DATE_TIME_FORMAT);
        }

        public long getPublishedTime() {
            Date date = getPublishedDate();
            return null != date ? date.getTime() : -1;
        }

        /**
         * An unset (negative) interval becomes 0 when target versions are listed. Otherwise the
         * stored value, possibly -1, is returned.
         */
        public long getReminderInterval() {
            long i = reminderInterval;

            if (i < 0 && reminderTargetVersionCodes.length > 0)
                return 0;

            return i;
        }

        public int[] getReminderTargetVersionCodes() {
            return reminderTargetVersionCodes;
        }

        public Integer getSdkVersion() {
            return sdkVersion;
        }

        public Integer getSignature() {
            if (null == signature)
                signature = toString().hashCode();

            return signature;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public String getVersionName() {
            return versionName;
        }

        /**
         * A missing or unparsable due date never counts as reached.
         */
        public boolean isDueDateReached() {
            Date date = getIssueResolutionDueDate();
            return null != date && date.getTime() < System.currentTimeMillis();
        }

        /**
         * With the defaults and no targets, the interval is -1, so reminders are off. With
         * targets, the interval becomes 0 and the count stays -1, so reminders are on.
         */
        public boolean isReminderEnabled() {
            int n = getAllowedRemindCount();
            return getReminderInterval() >= 0 && n != 0;
        }

        /**
         * An empty or null target list means the entry applies to every version code.
         */
        public boolean isReminderTargetVersion(int versionCode) {

            if (null == reminderTargetVersionCodes || 0 == reminderTargetVersionCodes.length)
                return true;


            for (int ver : reminderTargetVersionCodes) {
                if (ver == versionCode)
                    return true;
            }

            return false;
        }

        /**
         * The JSON text is also the input to getSignature.
         */
        @Override
        public String toString() {
            JsonMapper mapper = new JsonMapper();
            return mapper.toJson(this);
        }
    }

    /**
     * Adds how often to ping and which environment variable names to report to the common matching
     * criteria.
     */
    public static class PingRequestInfo extends RemoteRequest {
        long periodicityTimeIntervalMillis;
        List<String> requestedEnvironmentVariables = new ArrayList<>();

        public long getPeriodicityTimeIntervalMillis() {
            return periodicityTimeIntervalMillis;
        }

        public List<String> getRequestedEnvironmentVariables() {
            return requestedEnvironmentVariables;
        }
    }

    public enum ReviewInvitationType {
        rateApp, supportUs;
    }

    /**
     * Wraps the communication bundle of feedback and rating settings. Every getter falls back to
     * one of the constants declared at the end of this class.
     */
    public static class Communication {
        final Bundle bundle;

        Communication(Bundle bundle) {
            this.bundle = bundle == null ? new Bundle() : bundle;
        }

        /**
         * Looks up the sub-bundle for the text key, then the text for the locale's language,
         * keeping only the part before any underscore. Any exception while reading is printed and
         * answered with defaultValue, as is an empty text.
         */
        private String getText(String key, Locale locale, String defaultValue) {
            try {
                Bundle bundle = this.bundle.get(key, Bundle.class);
                String language = locale.getLanguage();
                String[] splits = language.split("_");

                if (splits.length > 1)
                    language = splits[0];

                String text = bundle.getString(language);

                return StringUtils.isEmpty(text) ? defaultValue : text;
            } catch (Exception error) {
                error.printStackTrace();
                return defaultValue;
            }
        }

        /**
         * Returns null, not 0, when the server sent no value, so callers can tell "not configured"
         * from zero.
         */
        public Long getActiveLicenceLifeTimeDaysToAllowAppRatingRecall() {
            if (!bundle.containsKey("activeLicenceLifeTimeDaysToAllowAppRatingRecall"))
                return null;

            return bundle.getLong("activeLicenceLifeTimeDaysToAllowAppRatingRecall");
        }

        public int getCountQpPlayedToBeAPlayer() {
            return bundle.getInt("countQpPlayedToBeAPlayer", COUNT_QP_PLAYED_TO_BE_A_PLAYER);
        }

        public int getCountQuestionCreatedToBeACreator() {
            return bundle.getInt("countQuestionCreatedToBeACreator", COUNT_QUESTION_CREATED_TO_BE_A_CREATOR);
        }

        public int getCountQuestionCreatedToBeIntroducedAsQuasatro() {
            return bundle.getInt("countQuestionCreatedToBeIntroducedAsQuasatro", COUNT_QUESTION_CREATED_TO_BE_INTRODUCED_AS_QUASATRO);
        }

        public int getMaxAllowedRateAppRecallAttempt() {
            return bundle.getInt("maxAllowedRateAppRecallAttempt", 1);
        }

        public int getRequiredImportQAndACountForRateAppInvitation() {
            return bundle.getInt("requiredImportQAndACountForRateAppInvitation", DEFAULT_REQUIRED_IMPORT_Q_AND_A_COUNT_FOR_RATE_APP_INVITATION);
        }

        public double getRequiredScoreRatioForRateAppInvitation() {
            return bundle.getDouble("requireScoreRatioForRateAppInvitation", DEFAULT_REQUIRED_SCORE_FOR_RATE_APP_INVITATION);
        }

        public int getRequiredTestExerciseCountForRateAppInvitation() {
            return bundle.getInt("requiredTestExerciseCountForRateAppInvitation", DEFAULT_REQUIRED_TEST_EXERCISE_COUNT_FOR_RATE_APP_INVITATION);
        }

        /**
         * Only the exact text "supportUs" selects supportUs. A missing value or any other text
         * gives rateApp.
         */
        public ReviewInvitationType getReviewInvitationType() {
            String defaultValue = ReviewInvitationType.supportUs.name();
            String string = bundle.getString("reviewInvitationType");
            return Objects.equals(string, defaultValue) ? ReviewInvitationType.supportUs : ReviewInvitationType.rateApp;
        }

        public long getTimeForShowingTheUsefulnessFeedback() {
            return bundle.getLong("timeForShowingTheUsefulnessFeedback", TIME_FOR_SHOWING_THE_USEFULNESS_FEEDBACK);
        }

        public long getTimeIntervalAfterNotNowFeedback() {
            return bundle.getLong("timeIntervalAfterNotNowFeedback", TIME_INTERVAL_AFTER_NOT_NOW_FEEDBACK);
        }

        public long getTimeIntervalFeedback() {
            return bundle.getLong("timeIntervalFeedback", TIME_INTERVAL_FEEDBACK);
        }

        public long getTimeKeepingAppToBeAdept() {
            return bundle.getLong("timeKeepingAppToBeAdept", TIME_KEEPING_APP_TO_BE_ADEPT);
        }

        public long getTimeKeepingAppToBeAdopter() {
            return bundle.getLong("timeKeepingAppToBeAdopter", TIME_KEEPING_APP_TO_BE_ADOPTER);
        }

        public long getTimeKeepingAppToBeConverted() {
            return bundle.getLong("timeKeepingAppToBeConverted", TIME_KEEPING_APP_TO_BE_CONVERTED);
        }

        public long getTimeKeepingAppToBeLoyal() {
            return bundle.getLong("timeKeepingAppToBeLoyal", TIME_KEEPING_APP_TO_BE_LOYAL);
        }

        public long getTimeKeepingAppToBeVeteran() {
            return bundle.getLong("timeKeepingAppToBeVeteran", TIME_KEEPING_APP_TO_BE_VETERAN);
        }

        public long getTimeKeepingAppToForceFeedback() {
            return bundle.getLong("timeKeepingAppToForceFeedback", TIME_KEEPING_APP_TO_FORCE_FEEDBACK);
        }

        public long getTimeUsageDiscoveryMinutes() {
            return bundle.getLong("timeUsageDiscoveryMinutes", TIME_USAGE_DISCOVERY_MINUTES);
        }

        public long getTimeUsageExperimentationMinutes() {
            return bundle.getLong("timeUsageExperimentationMinutes", TIME_USAGE_EXPERIMENTATION_MINUTES);
        }

        /**
         * Feedback is allowed when there is no feedbackEnabled bundle at all, or when the bundle
         * lacks the key, because the default is true.
         */
        public boolean isFeedbackAllowed(String key) {
            Bundle feedbackEnabled = bundle.getBundle("feedbackEnabled");
            return feedbackEnabled == null || feedbackEnabled.getBoolean(key, DEFAULT_FEEDBACK_ALLOW_STATE);
        }

        public boolean isFullPlayModeDiscoveryRequiredForRateAppInvitation() {
            return bundle.getBoolean("requireFullPlayModeDiscoveryForRateAppInvitation", REQUIRED_FULL_PLAY_MODE_DISCOVERY_FOR_RATE_APP_INVITATION);
        }

        public boolean shouldForceAppRatingFromGooglePlayApp() {
            return bundle.getBoolean("forceAppRatingFromGooglePlayApp", false);
        }

        /**
         * A non-empty key becomes a prefix, so "promo" reads
         * "promo_rate_app_invitation_action_label". An empty or null key reads the base text key.
         * The message and title getters below build their keys the same way.
         */
        public String getRateAppInvitationActionLabel(String key, Locale locale, String defaultValue) {
            return getText((!StringUtils.isEmpty(key) ? key + "_" : "") + "rate_app_invitation_action_label", locale, defaultValue);
        }

        public String getRateAppInvitationMessage(String key, Locale locale, String defaultValue) {
            return getText((!StringUtils.isEmpty(key) ? key + "_" : "") + "rate_app_invitation_message", locale, defaultValue);
        }

        public String getRateAppInvitationTitle(String key, Locale locale, String defaultValue) {
            return getText((!StringUtils.isEmpty(key) ? key + "_" : "") + "rate_app_invitation_title", locale, defaultValue);
        }

        public String getRateAppInvitationActionLabel(String key, Locale locale) {
            return getRateAppInvitationActionLabel(key, locale, null);
        }

        public String getRateAppInvitationMessage(String key, Locale locale) {
            return getRateAppInvitationMessage(key, locale, null);
        }

        public String getRateAppInvitationTitle(String key, Locale locale) {
            return getRateAppInvitationTitle(key, locale, null);
        }

        /**
         * The usage values are in minutes. The others are milliseconds built from hours; for
         * example, 14 * 24 * 3,600,000 = 1,209,600,000 ms, which is 14 days.
         */
        static final long TIME_USAGE_EXPERIMENTATION_MINUTES = 7;
        static final long TIME_USAGE_DISCOVERY_MINUTES = 15;
        static final long TIME_KEEPING_APP_TO_BE_LOYAL = 14 * 24 * 3_600_000L;
        static final long TIME_KEEPING_APP_TO_BE_ADEPT = 21 * 24 * 3_600_000L;
        static final long TIME_KEEPING_APP_TO_BE_VETERAN = 30 * 24 * 3_600_000L;
        static final long TIME_KEEPING_APP_TO_BE_CONVERTED = 60 * 24 * 3_600_000L;
        static final long TIME_KEEPING_APP_TO_BE_ADOPTER = 90 * 24 * 3_600_000L;
        static final long TIME_KEEPING_APP_TO_FORCE_FEEDBACK = 7 * 24 * 3_600_000L;
        static final long TIME_INTERVAL_AFTER_NOT_NOW_FEEDBACK = 24 * 3_600_000L;
        static final long TIME_INTERVAL_FEEDBACK = 48 * 3_600_000L;
        static final long TIME_FOR_SHOWING_THE_USEFULNESS_FEEDBACK = 72 * 3_600_000L;
        static final int COUNT_QP_PLAYED_TO_BE_A_PLAYER = 3;
        static final int COUNT_QUESTION_CREATED_TO_BE_A_CREATOR = 7;
        static final int COUNT_QUESTION_CREATED_TO_BE_INTRODUCED_AS_QUASATRO = 10;
        /**
         * These defaults are not final, so other code can change them at run time.
         */
        static int DEFAULT_REQUIRED_IMPORT_Q_AND_A_COUNT_FOR_RATE_APP_INVITATION = 7;
        static double DEFAULT_REQUIRED_SCORE_FOR_RATE_APP_INVITATION = 0.8;
        static int DEFAULT_REQUIRED_TEST_EXERCISE_COUNT_FOR_RATE_APP_INVITATION = 7;
        static boolean DEFAULT_FEEDBACK_ALLOW_STATE = true;
        static boolean REQUIRED_FULL_PLAY_MODE_DISCOVERY_FOR_RATE_APP_INVITATION = false;
    }

    /**
     * Uses the ping request's matching fields plus a per-language ban message. The language code
     * is reduced to the part before any underscore, as in VersionInfo.
     */
    public static class BanInfo extends PingRequestInfo {
        Map<String, String> message = new HashMap<>();

        public String getMessage() {
            return getMessage(Locale.getDefault());
        }

        public String getMessage(Locale locale) {
            return getMessage(locale, null);
        }

        public String getMessage(Locale locale, String defaultValue) {
            String language = locale.getLanguage();
            String[] splits = language.split("_");

            if (splits.length > 1)
                language = splits[0];

            String s = message.get(language);

            if (StringUtils.isEmpty(s))
                return defaultValue;

            return s;
        }

        @Override
        public String getBaseInstanceId() {
            return super.getBaseInstanceId();
        }
    }

    /**
     * Common matching criteria that isRemoteRequestInfoMatch checks. Empty string fields, empty
     * bundles and a maxAllowedVersionCode of 0 impose no condition.
     */
    public static abstract class RemoteRequest {
        String instanceId;
        String baseInstanceId;
        Bundle userProperties = new Bundle();
        Bundle environmentVariables = new Bundle();
        String id;
        String packageName;
        String language;
        String emailHash;
        int maxAllowedVersionCode;

        RemoteRequest() {
        }

        public String getBaseInstanceId() {
            return baseInstanceId;
        }

        public String getEmailHash() {
            return emailHash;
        }

        public Bundle getEnvironmentVariables() {
            return environmentVariables;
        }

        public String getId() {
            return id;
        }

        public String getInstanceId() {
            return instanceId;
        }

        public String getLanguage() {
            return language;
        }

        public int getMaxAllowedVersionCode() {
            return maxAllowedVersionCode;
        }

        public String getPackageName() {
            return packageName;
        }

        public Bundle getUserProperties() {
            return userProperties;
        }

    }
}
