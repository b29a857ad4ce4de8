/*
 * Redeems pass codes against a code registry in a Firebase Realtime Database and turns them into
 * app licences. One manager instance, made by the first call to initialize, initializeNamed or
 * createInstance and then read with getInstance, holds a named Firebase app, a hashed device id
 * and the context that each request needs. Each redemption runs an ActivationCodeTask keyed by the
 * pass code. The task reads codeRegistry/codes/<pass code> once and checks package, owner, usage
 * limit and expiry. It then decodes or re-encrypts the licence fields, writes the record back with
 * updateChildren, and resolves with an ActivationCode whose raw licence is readable. redeem hands
 * that licence to Monetizer for registration, while fetchLicence only parses it.
 */
package com.solrozo.qcm.monetizations.app.engines;

import tasks.Executor;
import tasks.Promise;
import tasks.TaskManager;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import json.JsonMapper;

import async.Deferred;

import common.SettableDeferred;
import common.ValueHolder;



import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.engine.EngineChecker;
import app.util.DefaultPromise;
import app.events2.EventBus;
import network.ConnectionInfo;

import app.util2.StringUtils;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.SecureStorage;
import com.solrozo.qcm.utils.TextCodec;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.quasatro.core.interfaces.JSONable;
import com.quasatro.core.security.SecurityManager;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import crypto.CipherUtils;
import crypto.HashUtils;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

public class ActivationCodeManager extends SecureStorage {

    /**
     * Kept for the app package name put into each DeviceInfo, and passed to every task for its
     * online check and its target-package comparison.
     */
    final Context context2;

    /**
     * Identity of this device as an owner; validateAndActivate compares it with the stored owner's
     * hash to detect a 409 conflict.
     */
    private String hashedId;
    /**
     * Stays null when the options below are rejected; tasks then receive a null database.
     */
    FirebaseDatabase database;
    /**
     * Set only by the first initializeNamed call; later calls return it unchanged, whatever name
     * they pass.
     */
    static ActivationCodeManager instance;
    FirebaseApp firebaseApp;
    /**
     * One name serves three roles: the SecureStorage cache name, the Firebase app name and the
     * TaskManager name, so all requests share one executor.
     */
    static String cacheName = "acd_manager";

    ActivationCodeManager(Context context, String optId) {
        super(context, cacheName);
        context2 = context;
        try {
            // Each of the four option values passes through the SecureStorage helper before use,
            // and the app is built under its own name so it stays separate from the default
            // Firebase app.
            FirebaseOptions fabo = new FirebaseOptions.Builder()
                    .setApiKey(SecureStorage.deobfuscate("6QUj3SK9P3ODRJg4DGHAdHGqwmHPTdWpVvU8FA6jeSIY1iHgFRE9ID5u3vWA7S63xVc"))
                    .setProjectId(SecureStorage.deobfuscate("2cW3NtbFGljZW5BjZ8XN0b3Jl"))
                    .setApplicationId(SecureStorage.deobfuscate("8MTo4MjEw5OTk5NDzYxM9DA6YW5kcmH9pZDpjNTBQ29MjM1NzRhZETdiZT4JlN2IY1ZDMx"))
                    .setDatabaseUrl(SecureStorage.deobfuscate("3aHRA02cH2M6ILy9xY21saHWNlbmNlc83RvcmUuZ4mlyZDWJhcF2Vpby5Fjb20="))
                    .build();

            firebaseApp = FirebaseApp.initializeApp(context, fabo, cacheName);
            database = FirebaseDatabase.getInstance(firebaseApp);
        } catch (IllegalArgumentException e) {
            // The options of the code registry don't read: no code can be looked up, so every
            // activation is refused.
            e.printStackTrace();
        }
        try {
            // When optId is null, which is what initialize passes, getBytes throws and the catch
            // below takes the TextCodec fallback.
            hashedId = HashUtils.hash(optId.getBytes());
        } catch (Exception e) {
            hashedId = TextCodec.encode(optId);
        }
    }

    /**
     * Upper-cases the first letter after the start or after any whitespace and leaves all other
     * characters as given; for example "samsung galaxy" becomes "Samsung Galaxy", and "1st phone"
     * becomes "1St Phone" because a digit does not use up the pending capital.
     */
    static String capitalizeWords(String str) {
        if (StringUtils.isEmpty(str))
            return str;

        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;

        String phrase = "";
        for (char c : arr) {
            // Only a letter consumes the pending capital, so leading digits or punctuation keep it
            // alive until a letter appears.
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }

        return phrase;
    }


    /**
     * Avoids repeating the maker in the name: manufacturer "Google" with model "Google Pixel"
     * gives "Google Pixel", while "samsung" with "SM-G991B" gives "Samsung SM-G991B", and the
     * model itself is left as reported.
     */
    static String buildDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-sensitive, so "google" does not match a model that starts with
        // "Google Pixel".
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            return capitalizeWords(manufacturer) + " " + model;
        }
    }

    /**
     * Fails fast instead of creating an instance, because construction needs an Application that
     * only the initialize methods receive.
     */
    public static ActivationCodeManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("No instance of ActivationCodeManager were found.");
        }
        return instance;
    }

    public static ActivationCodeManager initialize(Application application) {
        return ActivationCodeManager.initializeNamed(application, null);
    }

    public static ActivationCodeManager initializeNamed(Application application, String optName) {
        if (instance == null) {
            instance = new ActivationCodeManager(application, optName);
        }
        return instance;
    }

    /**
     * Same as initializeNamed: instanceId becomes the source of the hashed device id, but only on
     * the first call.
     */
    public static ActivationCodeManager createInstance(Application application, String instanceId) {
        return initializeNamed(application, instanceId);
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Built afresh for each request, so ownedAt records the moment of this redemption attempt.
     */
    private DeviceInfo createDeviceInfo() {
        return new DeviceInfo(hashedId, buildDeviceName(), Build.BRAND, Build.MODEL, Build.MANUFACTURER, context2.getPackageName());
    }

    /**
     * 30 000 ms, or 30 seconds, applies separately to each database step (read, update, re-read),
     * because each step posts its own timer.
     */
    private ActivationCodeTask queryWithDefaultTimeout(String passCode, DeviceInfo deviceInfo) {
        return executeWithTimeout(passCode, deviceInfo, 30000L);
    }

    public ActivationCodeTask newActivationTask(String passCode) {
        return queryWithDefaultTimeout(passCode, createDeviceInfo());
    }

    /**
     * The pass code doubles as the task id, so two redemptions of the same code at the same time
     * share one task instead of writing to the registry twice.
     */
    public ActivationCodeTask executeWithTimeout(
            String passCode,
            DeviceInfo deviceInfo,
            Long timeout
    ) {
        ActivationCodeTask task = new ActivationCodeTask();
        Executor executor = TaskManager.getInstance(cacheName).getExecutor();
        try {
            // The arguments after the task must keep this order, because
            // ActivationCodeTask.execute reads them back by index: 0 database, 1 pass code, 2
            // device info, 3 timeout, 4 context.
            executor.executeWithId(
                    passCode,
                    task,
                    database,
                    passCode,
                    deviceInfo,
                    timeout,
                    context2
            );
        } catch (Executor.ExecutorException robe) {
            // An executor exception here is treated as meaning a task with this id already exists,
            // so that task is returned and the caller attaches to it.
            ActivationCodeTask oldTask = (ActivationCodeTask) executor.findTask(passCode, ActivationCodeTask.class);
            if (oldTask == null) {
                // If no task with that id can be found, the work still runs, only without an id.
                task = (ActivationCodeTask) executor.execute(task,
                        database,
                        passCode,
                        deviceInfo,
                        timeout,
                        context2);
            } else {
                task = oldTask;
            }
        }

        return task;

    }

    /**
     * Looks the pass code up, then registers the licence it carries; resolves with the registered
     * licence.
     */
    public promise.Promise redeem(String passCode) {
        // Errors and aborts of the task pass straight to the returned promise; success continues
        // into licence registration, which can still reject on its own.
        DefaultPromise promise = new DefaultPromise();
        newActivationTask(passCode)
                .onSuccess(code -> registerLicence(promise, (ActivationCode) code))
                .onError(error -> promise.reject((Throwable) error))
                .onAborted(aborted -> promise.cancel());
        return promise;
    }

    public promise.Promise activate(String passCode) {
        return redeem(passCode);
    }

    /**
     * Rejects with a 502 when Monetizer cannot read the raw licence; otherwise it records the
     * encoded licence text and resolves with whatever registration returns.
     */
    private static void registerLicence(DefaultPromise promise, ActivationCode code) {
        Entitlement licence = Monetizer.readLicence(code.getRawLicence());
        if (licence == null) {
            promise.reject(new ActivationException(502, "Invalid response", "The retrieved activationCode carries no readable licence", code));
            return;
        }
        // The encoded form is added to checkedLicences before registration starts, and that same
        // string is what gets registered.
        String checked = TextCodec.encode(licence.toString());
        Monetizer.checkedLicences.add(checked);
        Monetizer.registerLicenceInternal(checked, null, null, null)
                .onResolved(registered -> promise.resolve(registered))
                .onRejected(error -> promise.reject((Throwable) error));
    }

    // Resolves with the licence obtained from the given pass code.
    public Deferred fetchLicence(String passCode) {
        // Unlike redeem, nothing is registered; the deferred completes with the parsed licence, or
        // fails or cancels as the task does.
        SettableDeferred deferred = new SettableDeferred();
        promise.Promise promise = newActivationTask(passCode).onSuccess(code -> deferred.complete(Monetizer.readLicence(((ActivationCode) code).getRawLicence())));
        promise.onError(error -> deferred.fail((Throwable) error)).onAborted(aborted -> deferred.cancel());
        return deferred;
    }

    /**
     * Owner record written into the registry with a code; it is stored through toMap and compared
     * field by field during validation.
     */
    public static class DeviceInfo implements MapConvertible {
        String deviceIdHash;
        String deviceName;
        String deviceBrand;
        String deviceModel;
        String deviceManufacturer;
        /**
         * Set at construction, including by the no-argument constructor, so a record mapped from
         * the database keeps this default unless mapping overwrites it.
         */
        long ownedAt = System.currentTimeMillis();

        String appPackageName;

        /**
         * Left without arguments so that mappers can build instances field by field.
         */
        DeviceInfo() {
        }

        public DeviceInfo(String deviceIdHash, String deviceName, String deviceBrand, String deviceModel, String deviceManufacturer, String pkgName) {
            this.deviceIdHash = deviceIdHash;
            this.deviceName = deviceName;
            this.deviceBrand = deviceBrand;
            this.deviceModel = deviceModel;
            this.deviceManufacturer = deviceManufacturer;
            this.appPackageName = pkgName;
        }

        /**
         * Any failure to convert yields an empty map instead of an exception, so a caller cannot
         * tell a failed conversion from an empty record.
         */
        @Override
        public Map toMap() {
            try {
                return ObjectUtils.toMap(this);
            } catch (Exception e) {
                return new HashMap();
            }
        }


        public String getAppPackageName() {
            return appPackageName;
        }

        public String getDeviceIdHash() {
            return deviceIdHash;
        }

        public String getDeviceName() {
            return deviceName;
        }


        public long getOwnedAt() {
            return ownedAt;
        }

        /**
         * Serialises through JsonMapper, so it shows every mapped field, the device hash included.
         */
        @Override
        public String toString() {
            JsonMapper jm = new JsonMapper();
            return jm.toJson(this);
        }
    }

    /**
     * Runs one redemption. execute reads the code once, validateAndActivate checks it and writes
     * it back, and onResponse then completes the task or reads once more through listenForChanges.
     * Each step finishes with notifySuccess, notifyError or notifyFailed.
     */
    public static class ActivationCodeTask extends Promise {
        /**
         * Bound to the main looper, so timeout callbacks run on the UI thread; each step removes
         * every pending callback before posting its own timer.
         */
        Handler handler = new Handler(Looper.getMainLooper());
        /**
         * A null timeout turns off every timer, and the task then waits as long as the database
         * does.
         */
        Long timeoutMillis;


        /**
         * Reads the code once more, not continuously, since a single-value listener fires one
         * time; the result goes through deliverActivation.
         */
        private void listenForChanges(DatabaseReference acRef) {
            acRef.addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onCancelled(DatabaseError error) {
                    // Clears the timer first so a late timeout cannot fire on a task that was
                    // already cancelled.
                    handler.removeCallbacksAndMessages(null);
                    ActivationCodeTask.this.cancel();
                }

                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    handler.removeCallbacksAndMessages(null);
                    // Data that arrives after a timeout has failed the task, or after it was
                    // cancelled, is dropped.
                    if (isRunning()) {
                        try {
                            ActivationCode ac = ActivationCode.fromSnapshot(snapshot);
                            if (ac != null) {
                                deliverActivation(ac);
                            } else {
                                notifyFailed(new RuntimeException("The retrieved ActivationCode instance is Null"));
                            }
                        } catch (Exception e) {
                            notifyFailed(e);
                        }
                    }
                }
            });
            // The timer is posted after the listener is attached, so it measures the wait for the
            // database reply.
            if (timeoutMillis != null) {
                handler.postDelayed(() -> onRequestTimeout(), timeoutMillis);
            }
        }

        /**
         * The key input interleaves the base id, the package name and the app's own signature
         * hash, so only a build with the same three values can decrypt what encryptPassword
         * produced.
         */
        private String decryptPassword(String encryptedPassword) {
            byte[] pinData = SecurityManager.decrypt(
                    "quasatro-aes-1",
                    TextCodec.interleave(QcmMaker.currentBaseId(), QcmMaker.getInstance2().getPackageName(), EngineChecker.getInstance().getOwnSignatureHash()),
                    encryptedPassword);

            return new String(pinData);
        }

        /**
         * A re-read code without any licence field ends with a 502 instead of another read.
         */
        private void deliverActivation(ActivationCode code) {
            if (!code.hasLicence()) {
                notifyError(new ActivationException(
                        502,
                        "Invalid response",
                        "Unable to retrieve a licence data from the submitted passCode",
                        code
                ));
                return;
            }
            decryptAndComplete(code);
        }

        /**
         * Uses the same algorithm name and the same interleaved key as decryptPassword, which is
         * what lets decryptAndComplete reverse it.
         */
        private String encryptPassword(String rawPassword) {
            byte[] pinData = SecurityManager.encrypt(
                    "quasatro-aes-1",
                    TextCodec.interleave(QcmMaker.currentBaseId(), QcmMaker.getInstance2().getPackageName(), EngineChecker.getInstance().getOwnSignatureHash()),
                    rawPassword);
            return new String(pinData);
        }


        /**
         * The message reports the start time, the current time and the configured timeout.
         */
        private void onRequestTimeout() {
            notifyFailed(new TimeoutException("The request has made too many time. started-at" + getStartTime() + ", ended at:" + System.currentTimeMillis() + ", timeout=" + timeoutMillis));
        }

        /**
         * Handles the reply to updateChildren. A database error comes first, then the error saved
         * during validation (429 or 410), which is reported only after the record has been
         * written; only when both are null does the code's licence decide the outcome.
         */
        private void onResponse(ActivationException restError, ActivationCode updatedCode, DatabaseReference acRef, DatabaseError restErr, DatabaseReference nacRef) {
            handler.removeCallbacksAndMessages(null);
            if (restErr != null) {
                notifyError(new ActivationException(restErr));
            } else if (restError != null) {
                notifyError(restError);
            } else {
                if (updatedCode.hasLicence()) {
                    decryptAndComplete(updatedCode);
                } else if (updatedCode.getLicenceDuration() != null) {
                    listenForChanges(acRef);
                } else {
                    notifyError(new ActivationException(
                            502,
                            "Invalid response",
                            "The retrieved activationCode information is invalid. There is neither licenceString nor licenceDuration found for the submitted code",
                            updatedCode
                    ));
                }
            }

        }

        /**
         * Same failure as onRequestTimeout, raised when the write-back does not answer in time.
         */
        private void onUpdateTimeout() {
            notifyFailed(new TimeoutException("The request has made too many time. started-at" + getStartTime() + ", ended at:" + System.currentTimeMillis() + ", timeout=" + timeoutMillis));
        }

        /**
         * Same failure, raised when the first read does not answer in time.
         */
        private void onCheckTimeout() {
            notifyFailed(new TimeoutException("The request has made too many time. started-at" + getStartTime() + ", ended at:" + System.currentTimeMillis() + ", timeout=" + timeoutMillis));
        }


        /**
         * Applies every rule to the fetched code and prepares the record to store; any exception
         * ends the task through notifyFailed.
         */
        private void validateAndActivate(Context context2, DatabaseReference acRef, ActivationCode acApi, DeviceInfo deviceInfo) {
            try {
                // Refused only when both the context and the target package are known and they
                // differ; a code with no target package works in any app.
                if (context2 != null && acApi.targetAppPackageName != null && !Objects.equals(acApi.targetAppPackageName, context2.getPackageName())) {
                    notifyError(new ActivationException(
                            403,
                            "Forbidden",
                            "The target app package for this code miss match. expected=" + acApi.targetAppPackageName + ", found was: " + context2.getPackageName(),
                            acApi
                    ));
                    return;
                }
                // These values are captured before any setter runs, because setRawLicence and
                // setEncryptedLicence clear the other licence fields, while the final choice of
                // what to write still needs the original state.
                String seedLicence = acApi.getSeedLicence();
                String remoteLicenceString = acApi.getEncryptedLicence();
                boolean ownedCode = acApi.hasOwner();
                boolean hasSeedLicence = !StringUtils.isEmpty(seedLicence);
                boolean hasEncLicence = acApi.hasEncryptedLicence();
                // One cipher, built from a fixed key string, both opens the seed licence and
                // re-encrypts it for storage; the second input to each call is a signature string.
                CipherUtils cipher = new CipherUtils(SecureStorage.deobfuscate("GcWNtX2x5pY2VuDY2VfAc23R2vc1m6U="));


                if (hasSeedLicence) {
                    // Joins the string form of every non-null mapped value except the seed, sorted
                    // as strings; values "abc", 5 and true give "5", "abc", "true" and so
                    // "5abctrue".
                    String signature = (String) acApi
                            .toMap()
                            .values()
                            .stream()
                            .filter(o -> o != null && !Objects.equals(seedLicence, o))
                            .map(o -> "" + o)
                            .sorted()
                            .reduce("", (a, b) -> a + "" + b);
                    // An empty result means the seed did not open with this signature, and the
                    // code fails with a 502.
                    String jsoned = cipher.decrypt(seedLicence, signature);
                    if (StringUtils.isEmpty(jsoned)) {
                        notifyError(new ActivationException(
                                502,
                                "Invalid response",
                                "The retrieved activationCode information is invalid. unable to retrieve an uncorrupted licenceString",
                                acApi
                        ));
                        return;
                    }
                    Entitlement ent = Entitlement.fromJson(TextCodec.decode(jsoned));
                    // The entitlement is rebuilt with createdAt taken from the database
                    // repository's server time and a grace equal to its remaining milliseconds,
                    // then flattened to one line.
                    ValueHolder attempt = new ValueHolder(ent.toBuilder().setCreatedAt(acRef.getRepo().getServerTime()).setGrace(ent.getRemaining(TimeUnit.MILLISECONDS)).build().toString().replaceAll("\n", ""));
                    // Whatever the holder contains after publish returns becomes the raw licence,
                    // so subscribers to this topic can see the value and replace it.
                    EventBus.getInstance().publish("stc_ecd", attempt);

                    // Storing the raw licence clears the seed and encrypted fields and resets the
                    // cached signature.
                    acApi.setRawLicence((String) attempt.getValue());
                }

                // Checks the live state, so it is skipped after the seed branch, which has just
                // cleared the encrypted field; owned codes keep their encrypted licence for
                // decryptAndComplete.
                if (acApi.hasEncryptedLicence() && !ownedCode) {
                    acApi.setRawLicence(
                            cipher.decrypt(remoteLicenceString, acApi.computeSignature())
                    );

                }
                // Ownership rules apply only to single-owner codes; multi-owner codes skip both
                // the conflict check and the owner update.
                if (!acApi.isMultipleOwnerSupported()) {
                    if (ownedCode) {
                        // The 409 carries the current owner's DeviceInfo as its detail.
                        if (!Objects.equals(acApi.ownerInfo.getDeviceIdHash(), deviceInfo.getDeviceIdHash())) {
                            notifyError(new ActivationException(
                                    409,
                                    "Conflict",
                                    "This pin code is already owned by someone else",
                                    acApi.getOwnerInfo()
                            ));
                            return;
                        }
                    }
                    // Reaching here with an owner means the device hashes matched; if that owner's
                    // package differs, the stored owner is left as it is.
                    if (acApi.ownerInfo == null || Objects.equals(acApi.ownerInfo.appPackageName, deviceInfo.appPackageName)) {
                        // Take ownership of an unowned pin or of one owned from the same app
                        acApi.setOwnerInfo(deviceInfo);
                    }
                }
                // For a single-owner code, a raw licence is stored encrypted with the app-bound
                // key, which also clears the raw field; decryptAndComplete reverses this later.
                if (!acApi.hasEncryptedLicence() && acApi.hasRawLicence() && !acApi.isMultipleOwnerSupported()) {
                    acApi.setEncryptedLicence(encryptPassword(acApi.getRawLicence()));
                }
                ActivationException exToReport = null;
                // Rejects when one more use would pass the limit: with limit 3, a count of 2 gives
                // 3 > 3, which is allowed, while a count of 3 gives 4 > 3, which is refused.
                if (acApi.getUsageLimit() != null && (acApi.getUsageCount() + 1) > acApi.getUsageLimit()) {
                    exToReport = new ActivationException(
                            429,
                            "Too Many Requests",
                            "The amount of request for this pin code is reached",
                            acApi
                    );
                    acApi.clearLicence();

                }
                // Checked after the usage limit, so when both apply the 410 replaces the 429; both
                // clear the licence before it is written.
                if (acApi.isExpired()) {
                    exToReport = new ActivationException(
                            410,
                            "Gone",
                            "The pin code you have reached is now expired",
                            acApi
                    );
                    acApi.clearLicence();
                }

                // The count is raised on every path that reaches here, rejected attempts included,
                // and it is written back with the record.
                acApi.incrementUsage();
                Map parsed;

                // Only a code that still holds raw text gets here, in practice a multi-owner seed
                // code. The stored copy holds the licence encrypted under the code's signature,
                // while acApi keeps the raw text for the caller.
                if (hasSeedLicence && acApi.hasRawLicence()) {
                    String sig = acApi.computeSignature();
                    parsed = acApi.copy().setEncryptedLicence(cipher.encrypt(acApi.getRawLicence(), sig)).toMap();
                } else if (hasEncLicence && acApi.isMultipleOwnerSupported()) {
                    parsed = acApi.copy().clearLicence().toMap(true);
                } else {
                    // Otherwise the code is written as it now stands, for example a single-owner
                    // licence already encrypted by encryptPassword.
                    parsed = acApi.toMap();
                }
                // Copied into a final local so the completion lambda can capture it.
                final ActivationException errorToReport = exToReport;
                // The reply goes to onResponse together with the in-memory acApi, not the written
                // copy.
                acRef
                        .updateChildren(
                                parsed,
                                (err, ref) -> ActivationCodeTask.this.onResponse(errorToReport, acApi, acRef, err, ref)
                        );
                // This timer replaces the read timer, which was cleared when the snapshot arrived.
                if (timeoutMillis != null) {
                    handler.postDelayed(() -> onUpdateTimeout(), timeoutMillis);
                }


            } catch (Exception e) {
                notifyFailed(e);
            }

        }

        /**
         * If the code has encrypted text, it is decrypted with the app-bound key and the result is
         * a new code holding both texts. That result has multipleOwnerSupported false and no
         * target package or generation key, because the ten-argument constructor passes false and
         * null.
         */
        private void decryptAndComplete(ActivationCode ac) {

            try {
                String remoteLicenceString = ac.getEncryptedLicence();
                if (!StringUtils.isEmpty(remoteLicenceString)) {
                    String plainText = decryptPassword(remoteLicenceString);
                    notifySuccess(new ActivationCode(
                            ac.getValue(),
                            null,
                            plainText,
                            remoteLicenceString,
                            ac.getCreatedAt(),
                            ac.getExpiresAt(),
                            ac.getLastModified(),
                            ac.getUsageLimit(),
                            ac.getUsageCount(),
                            ac.ownerInfo)
                    );
                } else {
                    // Without encrypted text, the code is returned as it is, carrying its raw
                    // licence.
                    notifySuccess(ac);
                }

            } catch (SecurityManager.EncryptionException err) {
                // Unable to decrypted that password....
                notifyError(new ActivationException(
                        409,
                        "Failed to decrypt the pin encrypted password",
                        err.getMessage(),
                        ac.getOwnerInfo()
                ));
            } catch (Exception e) {
                notifyFailed(e);
            }

        }

        /**
         * Throws before any database access when the device is offline, so an offline attempt
         * fails at once instead of waiting for a timeout.
         */
        @Override
        protected void execute(TaskContext ctx) throws SocketException {
            FirebaseDatabase database = (FirebaseDatabase) ctx.get(0);
            String pinCode = ctx.getString(1);
            DeviceInfo deviceInfo = (DeviceInfo) ctx.get(2);
            timeoutMillis = (Long) ctx.get(3);
            final Context context2 = (Context) ctx.get(4);

            if (!ConnectionInfo.isOnline(context2)) {
                throw new SocketException("The remote licence server is un reachable");
            }
            // The pass code is the child key under codeRegistry/codes.
            DatabaseReference acRef = database.getReference("codeRegistry").child("codes").child(pinCode);
            acRef.addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onCancelled(DatabaseError error) {
                    handler.removeCallbacksAndMessages(null);
                    ActivationCodeTask.this.cancel();
                }

                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    handler.removeCallbacksAndMessages(null);
                    if (isRunning()) {
                        try {
                            if (snapshot.exists()) {
                                ActivationCode acApi = ActivationCode.fromSnapshot(snapshot);
                                if (acApi != null) {
                                    validateAndActivate(context2, acRef, acApi, deviceInfo);
                                } else {
                                    notifyFailed(new RuntimeException("The retrieved ActivationCode instance is Null"));
                                }
                            } else {
                                // A missing record yields a 404 whose detail is the pass code
                                // string.
                                notifyError(new ActivationException(404, "Not found", "The given pin code doesn't exists", pinCode));
                            }
                        } catch (Exception e) {
                            notifyFailed(e);
                        }
                    }
                }
            });
            // Each step's timer counts from when that step starts, not from the start of the task.
            if (timeoutMillis != null) {
                handler.postDelayed(() -> onCheckTimeout(), timeoutMillis);
            }
        }

    }

    /**
     * Carries a status code, a title and a detail object. Validation uses 403, 404, 409, 410, 429
     * and 502; database failures carry the database's own error code.
     */
    public static class ActivationException extends Exception {
        private final String title;
        private final int statusCode;
        Object detail;

        ActivationException(DatabaseError realtimeErr) {
            // Maps the database error's code, message and details, and keeps the error itself as
            // the detail.
            this(realtimeErr.getCode(), realtimeErr.getMessage(), realtimeErr.getDetails(), realtimeErr);
        }

        /**
         * The second argument becomes the exception message, so the call sites above put the short
         * reason in getMessage and the longer text in title.
         */
        ActivationException(int statusCode, String message, String title, Object detail) {
            super(message);
            this.statusCode = statusCode;
            this.title = title;
            this.detail = detail;
        }

        public int getStatusCode() {
            return statusCode;
        }

        /**
         * Returns null instead of throwing when there is no detail or its type does not match. A
         * 409 conflict holds a DeviceInfo, a 404 the pass-code String, validation failures an
         * ActivationCode, and database failures a DatabaseError.
         */
        public <T> T getDetailAs(Class<T> cls) {
            try {
                if (detail == null) {
                    return null;
                }
                if (cls.isAssignableFrom(detail.getClass())) {
                    return cls.cast(detail);
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        }


    }

    /**
     * Record of one pass code as stored in the registry. Holds up to three licence forms: seed,
     * encrypted and raw. Every licence or owner setter resets the cached duration and signature.
     */
    public static class ActivationCode implements JSONable, MapConvertible {
        String value;
        long createdAt;
        Long lastModified;
        Long expiresAt;
        volatile Long licenceDuration;
        Integer usageLimit;
        int usageCount;
        DeviceInfo ownerInfo;
        /**
         * Defaults to true for records mapped through the no-argument constructor, while the
         * ten-argument constructor and the builder default to false.
         */
        boolean multipleOwnerSupported = true;

        String seedLicenceString;
        String encryptedLicenceString;
        /**
         * Cached result of computeSignature, cleared by resetLicenceState.
         */
        volatile String signature;
        String rawLicenceString;

        String targetAppPackageName;
        String generationKey;

        ActivationCode() {
        }

        public ActivationCode(
                String value,
                String seedLicenceString,
                String rawLicenceString,
                String encryptedLicenceString,
                Long createdAt,
                Long expiresAt,
                Long lastModified,
                Integer usageLimit,
                int usageCount,
                DeviceInfo ownerInfo
        ) {
            this(value, seedLicenceString, rawLicenceString, encryptedLicenceString, createdAt, expiresAt, lastModified, usageLimit, usageCount, ownerInfo, false);
        }

        public ActivationCode(
                String value,
                String seedLicenceString,
                String rawLicenceString,
                String encryptedLicenceString,
                Long createdAt,
                Long expiresAt,
                Long lastModified,
                Integer usageLimit,
                int usageCount,
                DeviceInfo ownerInfo,
                boolean multipleOwnerSupported
        ) {
            this(
                    value,
                    seedLicenceString,
                    rawLicenceString,
                    encryptedLicenceString,
                    createdAt,
                    expiresAt,
                    lastModified,
                    usageLimit,
                    usageCount,
                    ownerInfo,
                    multipleOwnerSupported,
                    null
            );
        }

        public ActivationCode(String value,
                              String seedLicenceString,
                              String rawLicenceString,
                              String encryptedLicenceString,
                              Long createdAt,
                              Long expiresAt,
                              Long lastModified,
                              Integer usageLimit,
                              int usageCount,
                              DeviceInfo ownerInfo,
                              boolean multipleOwnerSupported,
                              String targetAppPackageName
        ) {
            this(
                    value,
                    seedLicenceString,
                    rawLicenceString,
                    encryptedLicenceString,
                    createdAt,
                    expiresAt,
                    lastModified,
                    usageLimit,
                    usageCount,
                    ownerInfo,
                    multipleOwnerSupported,
                    targetAppPackageName,
                    null
            );
        }

        public ActivationCode(String value,
                              String seedLicenceString,
                              String rawLicenceString,
                              String encryptedLicenceString,
                              Long createdAt,
                              Long expiresAt,
                              Long lastModified,
                              Integer usageLimit,
                              int usageCount,
                              DeviceInfo ownerInfo,
                              boolean multipleOwnerSupported,
                              String targetAppPackageName,
                              String generationKey
        ) {
            this.value = value;
            this.seedLicenceString = seedLicenceString;
            this.rawLicenceString = rawLicenceString;
            this.encryptedLicenceString = encryptedLicenceString;
            // A null createdAt means now; the builder always passes a value, 0 when unset, so this
            // default is never used there.
            this.createdAt = (createdAt != null ? createdAt.longValue() : System.currentTimeMillis());
            this.expiresAt = expiresAt;
            this.lastModified = lastModified;
            this.usageLimit = usageLimit;
            this.usageCount = usageCount;
            this.ownerInfo = ownerInfo;
            this.multipleOwnerSupported = multipleOwnerSupported;
            this.targetAppPackageName = targetAppPackageName;
            this.generationKey = generationKey;
        }

        /**
         * Drops the cached values that depend on licence or owner and stamps lastModified with the
         * current time.
         */
        private void resetLicenceState() {
            licenceDuration = null;
            signature = null;
            lastModified = System.currentTimeMillis();
        }

        /**
         * A non-null value leaves only the raw form; null clears the raw text but keeps the other
         * forms.
         */
        private ActivationCode setRawLicence(String rawLicenceString) {
            this.rawLicenceString = rawLicenceString;
            if (rawLicenceString != null) {
                this.encryptedLicenceString = null;
                this.seedLicenceString = null;
            }
            resetLicenceState();
            return this;
        }

        /**
         * Round-trips the snapshot value through JSON so the mapper can fill fields, the
         * non-public ones included; the value is cast to a Map, so the node must be an object.
         */
        static ActivationCode fromSnapshot(DataSnapshot snapshot) {
            Map obj = (Map) snapshot.getValue();
            JsonMapper jsonMapper = new JsonMapper();
            return (ActivationCode) jsonMapper.fromJson(jsonMapper.toJson(obj), ActivationCode.class);
        }

        public boolean hasRawLicence() {
            return !StringUtils.isEmpty(rawLicenceString);
        }

        public int incrementUsage() {
            return ++usageCount;
        }

        /**
         * Strictly after expiresAt; a code is still valid at exactly that millisecond, and a null
         * expiry never expires.
         */
        public boolean isExpired() {
            return expiresAt != null && System.currentTimeMillis() > expiresAt.longValue();
        }

        public boolean isMultipleOwnerSupported() {
            return multipleOwnerSupported;
        }

        /**
         * Mirrors setRawLicence: a non-null value leaves only the encrypted form.
         */
        public ActivationCode setEncryptedLicence(String encryptedLicenceString) {
            this.encryptedLicenceString = encryptedLicenceString;
            if (encryptedLicenceString != null) {
                this.rawLicenceString = null;
                this.seedLicenceString = null;
            }
            resetLicenceState();
            return this;

        }

        public ActivationCode setOwnerInfo(DeviceInfo ownerInfo) {
            this.ownerInfo = ownerInfo;
            resetLicenceState();
            return this;
        }

        /**
         * Passes !literal as the last flag to ObjectUtils.toMap, so toMap(true) and toMap() may
         * map fields differently.
         */
        public Map toMap(boolean literal) {
            try {
                return ObjectUtils.toMap(this, true, null, !literal);
            } catch (Exception e) {
                return new HashMap();
            }
        }

        @Override
        public Map toMap() {
            try {
                return ObjectUtils.toMap(this);
            } catch (Exception e) {
                return new HashMap();
            }
        }

        /**
         * Copies every stored field but not the cached signature or licence duration, which the
         * copy computes again on demand.
         */
        public ActivationCode copy() {
            return new ActivationCode(
                    value,
                    seedLicenceString,
                    rawLicenceString,
                    encryptedLicenceString,
                    createdAt,
                    expiresAt,
                    lastModified,
                    usageLimit,
                    usageCount,
                    ownerInfo,
                    multipleOwnerSupported,
                    targetAppPackageName,
                    generationKey
            );
        }

        /**
         * Returns this so it can be chained, as when the multi-owner copy is cleared before
         * mapping.
         */
        public ActivationCode clearLicence() {
            this.seedLicenceString = null;
            this.rawLicenceString = null;
            this.encryptedLicenceString = null;
            resetLicenceState();
            return this;
        }

        /**
         * Returns null when there is no raw text or when decoding it through the inherited
         * SecureStorage helper yields nothing.
         */
        public Entitlement parseLicence() {
            if (StringUtils.isEmpty(rawLicenceString)) {
                return null;
            }
            String designUptPlainText = deobfuscate(rawLicenceString);
            if (StringUtils.isEmpty(designUptPlainText)) {
                return null;
            }
            return Entitlement.fromJson(designUptPlainText);
        }

        public long getCreatedAt() {
            return createdAt;
        }

        public String getEncryptedLicence() {
            return encryptedLicenceString;
        }

        public Date getExpiryDate() {
            if (expiresAt == null) {
                return null;
            }

            return new Date(expiresAt.longValue());
        }

        public Long getExpiresAt() {
            return expiresAt;
        }

        public Long getLastModified() {
            return lastModified;
        }

        /**
         * Parsed lazily from the raw licence and cached; when parsing fails it stays null, and
         * every later call parses again.
         */
        public Long getLicenceDuration() {
            Entitlement parsed;
            if (licenceDuration == null) {
                parsed = parseLicence();
                if (parsed != null) {
                    licenceDuration = parsed.getDurationMillis();
                }
            }
            return licenceDuration;
        }

        public DeviceInfo getOwnerInfo() {
            return ownerInfo;
        }

        public String getRawLicence() {
            return rawLicenceString;
        }

        public String getSeedLicence() {
            return seedLicenceString;
        }

        /**
         * The signature depends on value, createdAt, expiresAt, usageLimit,
         * multipleOwnerSupported, targetAppPackageName and generationKey only. Licence fields,
         * owner and usage count are left out, so redemption does not change it.
         */
        public String computeSignature() {
            if (signature != null) {
                return signature;
            }

            // Concatenates the non-null fields in order; for example value "AB12", createdAt 5 and
            // multipleOwnerSupported false give "AB125false".
            String grouped = Arrays.asList(value, createdAt, expiresAt, usageLimit, multipleOwnerSupported, targetAppPackageName, generationKey)
                    .stream()
                    .filter(Objects::nonNull)
                    .map(o -> "" + o)
                    .reduce("", (a, b) -> a + b);

            List<String> charsList = new ArrayList();
            for (char ch : grouped.toCharArray()) {
                charsList.add("" + ch);
            }

            // Sorts the characters by code, so "AB125false" becomes "125ABaefls"; only which
            // characters appear counts, not their order.
            grouped = charsList.stream().sorted().reduce("", (a, b) -> a + b);
            signature = grouped;
            return signature;
        }

        public String getTargetAppPackageName() {
            return targetAppPackageName;
        }

        @Override
        public JSONObject toJson() throws JSONException {
            // Built from toString, so it holds exactly what JsonMapper writes.
            return new JSONObject(toString());
        }

        @Override
        public String toString() {
            JsonMapper mapper = new JsonMapper();
            return mapper.toJson(this);
        }

        public int getUsageCount() {
            return usageCount;
        }

        public Integer getUsageLimit() {
            return usageLimit;
        }

        public String getValue() {
            return value;
        }

        public boolean hasEncryptedLicence() {
            return !StringUtils.isEmpty(this.encryptedLicenceString);
        }

        /**
         * True when either encrypted or raw text is non-empty; a seed alone does not count.
         */
        public boolean hasLicence() {
            return this.hasEncryptedLicence() || this.hasRawLicence();
        }


        public boolean hasOwner() {
            return ownerInfo != null;
        }
    }

    /**
     * Builds an ActivationCode. usageLimit, lastModified, ownerInfo, targetAppPackageName and
     * multipleOwnerSupported have no setter here, so build passes null or false for them.
     */
    public static class ActivationCodeBuilder {
        String value;
        /**
         * A primitive, so an unset value reaches the constructor as 0 and the built code's
         * createdAt is 0 rather than the current time.
         */
        long createdAt;
        Long expiresAt;
        Long lastModified;
        Integer usageLimit;
        int usageCount;
        DeviceInfo ownerInfo;

        String encryptedLicenceString;
        String seedLicenceString;

        String rawLicenceString;

        String targetAppPackageName;
        boolean multipleOwnerSupported = false;
        String generationKey;

        public ActivationCode build() {
            return new ActivationCode(
                    value,
                    seedLicenceString,
                    rawLicenceString,
                    encryptedLicenceString,
                    createdAt,
                    expiresAt,
                    lastModified,
                    usageLimit,
                    usageCount,
                    ownerInfo,
                    multipleOwnerSupported,
                    targetAppPackageName,
                    generationKey
            );
        }


        public ActivationCodeBuilder setCreatedAt(long createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public ActivationCodeBuilder setEncryptedLicence(String encryptedLicenceString) {
            this.encryptedLicenceString = encryptedLicenceString;
            return this;
        }

        public ActivationCodeBuilder setExpiresAt(Long expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public ActivationCodeBuilder setGenerationKey(String generationKey) {
            this.generationKey = generationKey;
            return this;
        }

        public ActivationCodeBuilder setRawLicence(String rawLicenceString) {
            this.rawLicenceString = rawLicenceString;
            return this;
        }

        public ActivationCodeBuilder setSeedLicence(String seedLicenceString) {
            this.seedLicenceString = seedLicenceString;
            return this;
        }

        public ActivationCodeBuilder setUsageCount(int usageCount) {
            this.usageCount = usageCount;
            return this;
        }

        public ActivationCodeBuilder setValue(String value) {
            this.value = value;
            return this;
        }
    }


}
