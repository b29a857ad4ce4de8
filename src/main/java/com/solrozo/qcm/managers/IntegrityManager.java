/*
 * Checks that the running app's package name and the SHA-1 fingerprint of the first signing
 * certificate match fixed accepted values. initialize(Context) replaces the static instance, sets
 * the state to initializing and starts a checkup. Each checkup runs as a CheckupProcess registered
 * under a fixed id in a ProcessUnit, so a checkUp made while one is running gets a promise on the
 * same process. The process stores its result in lastCheckupResult, which isAppIntact reads, and
 * the finish callback moves the state to succeeded or failed.
 */
package com.solrozo.qcm.managers;

import android.content.Context;
import android.content.pm.PackageManager;

import com.android.quasatro.core.interfaces.Promise;
import com.android.quasatro.core.utils.ProcessPromise;
import com.istat.freedev.processor.ProcessManager;
import com.istat.freedev.processor.tools.ThreadRunnableProcess;
import com.istat.freedev.processor.utils.ProcessUnit;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class IntegrityManager {
    public static final String ACCEPTED_PACKAGE_SIGNATURE_SHA1 = "28:cd:bd:80:48:88:9d:0e:6e:57:09:85:ea:18:c9:44:61:2f:10:89";
    public static final String ACCEPTED_PACKAGE_NAME = "com.quasatro.qcm.maker";
    public static final String PRECESS_ID_CHECKUP = "IntegrityManager:checkup";
    public static final String TAG = "IntegrityManager";

    /**
     * Left unassigned, so it is 0, the value state holds before initialize runs.
     */
    public static int STATE_IDLE;
    public static int STATE_INITIALIZING = 1;
    public static int STATE_INITIALIZATION_FAILED = 3;
    public static int STATE_INITIALIZED_SUCCESSFULLY = 2;

    /**
     * Replaced by each initialize call; getInstance returns null until the first one.
     */
    static IntegrityManager instance;

    Context context;
    ProcessUnit processUnit;

    int state;

    CheckupResult lastCheckupResult;

    public IntegrityManager(Context context) {

        // Keeps the application context instead of the caller's, since the instance is held in a
        // static field.
        this.context = context.getApplicationContext();
        processUnit = new ProcessUnit(TAG);
    }

    public static synchronized IntegrityManager initialize(Context context) {

        if (context == null)
            throw new IllegalArgumentException("given context can't be null");

        instance = new IntegrityManager(context);
        instance.initialize();
        return instance;
    }

    public static IntegrityManager getInstance() {
        return instance;
    }

    /**
     * Hashes only the first signature of the named package, which may differ from the calling app,
     * and throws NameNotFoundException if that package is not installed.
     */
    static String getSignatureSha1(Context context, String packageName) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {


        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures[0].toByteArray());
        return toHexStringWithColons(digest.digest());

    }

    /**
     * Example: {0x0A, (byte) 0xFF} gives a 5-char array: "0A:" then "FF", producing "0A:FF". An
     * empty array makes the size -1 and throws NegativeArraySizeException.
     */
    static String toHexStringWithColons(byte[] bytes) {

        char[] values = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

        char[] tmp = new char[bytes.length * 3 - 1];
        int pos;
        for (int index = 0; index < bytes.length; index++) {
            pos = (index * 3);
            // Masking turns a negative byte such as -1 into 255, so the indexes into values stay
            // between 0 and 15.
            int unsignedValue = bytes[index] & 0xFF;
            tmp[pos] = values[unsignedValue / 16];
            tmp[pos + 1] = values[unsignedValue % 16];

            if ((index < bytes.length - 1))
                tmp[pos + 2] = ':'; // no colon after the last byte
        }
        return new String(tmp);
    }

    void initialize() {
        state = STATE_INITIALIZING;
        checkUp();
    }

    public boolean isAppIntact() {
        return lastCheckupResult != null && lastCheckupResult.isAppIntact();
    }

    public int getState() {
        return state;
    }

    public Promise<CheckupResult> checkUp() {
        if (processUnit.getProcessManager().isRunningPID(PRECESS_ID_CHECKUP))
            return new ProcessPromise<>(processUnit.getProcessManager().getProcessById(PRECESS_ID_CHECKUP, CheckupProcess.class));

        return new ProcessPromise<>(internalCheckUp());
    }

    private com.istat.freedev.processor.Process internalCheckUp() {
        CheckupProcess checkupProcess;
        try {
            checkupProcess = new CheckupProcess();
            processUnit.execute(PRECESS_ID_CHECKUP, checkupProcess);
        } catch (ProcessManager.ProcessException e) {
            // execute throws when the id is already registered, so the running checkup is reused
            // and this callback is added to it.
            checkupProcess = processUnit.getProcessManager().getProcessById(PRECESS_ID_CHECKUP, CheckupProcess.class);
        }

        checkupProcess.finish(new com.istat.freedev.processor.Process.PromiseCallback<com.istat.freedev.processor.Process>() {
            @Override
            public void onPromise(com.istat.freedev.processor.Process promise) {
                // A null promise or an unsuccessful process both count as a failed initialization.
                state = promise == null || !promise.hasSucceed() ? STATE_INITIALIZATION_FAILED : STATE_INITIALIZED_SUCCESSFULLY;
            }
        });

        return checkupProcess;
    }

    /**
     * Immutable pair of flags; the app counts as intact only when both hold.
     */
    public static class CheckupResult {

        final boolean sha1Intact, packageNameIntact;

        public CheckupResult(boolean sha1Intact, boolean packageNameIntact) {
            this.sha1Intact = sha1Intact;
            this.packageNameIntact = packageNameIntact;
        }

        public boolean isPackageNameIntact() {
            return packageNameIntact;
        }

        public boolean isSha1Intact() {
            return sha1Intact;
        }

        public boolean isAppIntact() {
            return isSha1Intact() && isPackageNameIntact();
        }
    }

    public class CheckupProcess extends ThreadRunnableProcess<CheckupResult, Exception> {

        @Override
        protected CheckupResult run(com.istat.freedev.processor.Process<CheckupResult, Exception>.ExecutionVariables variables) throws Exception {


            boolean pntact = ACCEPTED_PACKAGE_NAME.equals(context.getPackageName());
            // Fingerprints the accepted package name rather than context.getPackageName().
            // equalsIgnoreCase is needed because toHexStringWithColons emits uppercase digits
            // while the constant is lowercase.
            boolean sigIntact = ACCEPTED_PACKAGE_SIGNATURE_SHA1.equalsIgnoreCase(IntegrityManager.getSignatureSha1(context, ACCEPTED_PACKAGE_NAME));


            CheckupResult checkupResult = new CheckupResult(sigIntact, pntact);
            // Stored before returning so that isAppIntact can read the latest result without going
            // through the promise.
            lastCheckupResult = checkupResult;
            return checkupResult;
        }

        public Promise<CheckupResult> get() {
            return new ProcessPromise<>(this);
        }
    }
}
