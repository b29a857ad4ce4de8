/*
 * Runs a background integrity check of the installed app and keeps its outcome for the rest of the
 * process. initialize stores one static instance and starts the check, which moves state to
 * STATE_CHECKING. The check runs as a CheckupTask registered under a fixed name in a TaskManager,
 * so later calls to checkEngine reuse it. When the task finishes, applyCheckup stores its
 * CheckResult and sets state to STATE_VALID or STATE_INVALID from task success alone.
 * isEngineValid reports true only once a result exists and all four of its flags hold.
 */
package app.engine;

import tasks.Executor;
import promise.Promise;

import app.core.QuasatroApp;
import tasks.TaskManager;
import app.util.ResultPromise;
import app.util.TaskPromise;
import background.BackgroundTask;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.TextCodec;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EngineChecker {

	/**
	 * Values taken by state: STATE_UNKNOWN until startCheckup runs, STATE_CHECKING while the task
	 * runs, then STATE_VALID or STATE_INVALID from applyCheckup.
	 */
	public static int STATE_UNKNOWN = 0,
						STATE_CHECKING = 1,
						STATE_VALID = 2,
						STATE_INVALID = 3;

	/**
	 * Set only by initialize; getInstance returns null before that, which isInitialized reports.
	 */
	static EngineChecker instance;

	int state = STATE_UNKNOWN;
	TaskManager cache;
	Context context;
	CheckResult result;
	
	public EngineChecker(Context context) {
		// The application context is kept rather than the caller's, since the static instance
		// outlives any activity passed in.
		this.context = context.getApplicationContext();
		// runCheckup and checkEngine both look up the checkup in this manager under the key
		// "engine_ok_mng:checkup".
		this.cache = new TaskManager("engine_ok_mng");
	}

	public static EngineChecker getInstance() {
		return instance;
	}


	/**
	 * Hashes the package's first signing certificate with SHA-1; toHex turns the 20 bytes into 59
	 * characters. Any failure, such as the package not being installed, is rethrown unchanged
	 * through sneakyThrow.
	 */
	public static String computeSignatureHash(Context context, String packageName) {
		try {
			java.security.MessageDigest digester = java.security.MessageDigest.getInstance("SHA-1");
			return toHex(digester.digest(context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures[0].toByteArray()));
		} catch(Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * Gives the same digest as computeSignatureHash, but calls the PackageManager method through
	 * reflection. CheckupTask requires both results to equal the reference hash.
	 */
	public static String computeSignatureHashReflective(Context context, String packageName) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException,NoSuchAlgorithmException {

		java.security.MessageDigest digester = java.security.MessageDigest.getInstance("SHA-1");
		PackageManager pm = context.getPackageManager();

		Method method = PackageManager.class.getDeclaredMethod(TextCodec.decode("3Z2V50UGFj2a27FnZUluZ3m8="), new Class[]{String.class, int.class});
		PackageInfo packageInfo = (PackageInfo) method.invoke(pm, packageName, PackageManager.GET_SIGNATURES);
		return toHex(digester.digest(packageInfo.signatures[0].toByteArray()));
	}



	/**
	 * Each call replaces the static instance and starts a new checkup.
	 */
	public static synchronized EngineChecker initialize(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("given context can't be null");
		}
		instance = new EngineChecker(context);
		instance.startCheckup();
		return instance;
	}


	/**
	 * Registering under the fixed name throws ExecutorException if a task is already registered;
	 * the existing task is then fetched instead. Either way, a done callback makes applyCheckup
	 * run when the task finishes.
	 */
	private CheckupTask runCheckup() {
		CheckupTask task = null;
		try {
			task = new CheckupTask();
			cache.getExecutor().executeNamed("engine_ok_mng:checkup", task);
		} catch (Executor.ExecutorException e) {
			// a checkup is already registered: reuse it
			task = (CheckupTask) cache.get("engine_ok_mng:checkup", CheckupTask.class);
		}

		task.addDoneCallback(new Promise.PromiseCallback<CheckupTask>() {
			@Override
			public void onPromise(CheckupTask promise) {

				applyCheckup(promise);
			}
		});

		return task;
	}

	public static boolean isInitialized(){
		return instance!=null;
	}
	private void applyCheckup(CheckupTask promise){
		this.result = promise.getResult() != null ? (CheckResult) promise.getResult() : null;
		// Only task success sets the state; the CheckResult flags are read separately by
		// isEngineValid.
		this.state = promise.isSuccess() ? STATE_VALID : STATE_INVALID;
	}

	// Formats the bytes as colon separated upper case hex pairs.
	static String toHex(byte[] bytes) {
		char[] hexChars = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
		// Each byte needs two hex digits plus a separator, except the last, giving 3n-1
		// characters. For example, {0x0A, 0xFF} becomes "0A:FF". An empty array gives size -1, so
		// this throws NegativeArraySizeException.
		char[] result = new char[3*bytes.length-1];
		int v;
		for (int i = 0; i < bytes.length; i++) {
			// Masking maps a signed byte to 0..255, so (byte)-1 becomes 255 and prints as "FF".
			v = bytes[i] & 0xFF;
			result[i*3]= hexChars[v/16];
			result[i*3+1] = hexChars[v%16];
			if(i<bytes.length-1) {
				result[i*3+2] = ':';
			}
		}
		return new String(result);
	}

	/**
	 * The cast to T is unchecked and erased, so a checked exception leaves without being declared
	 * or wrapped. The RuntimeException return type lets callers write "throw sneakyThrow(t)"; the
	 * method never returns.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}


	public class CheckupTask extends BackgroundTask<CheckResult> {
		// Compares the classes of reflectively obtained objects with the expected package prefix.
		private boolean checkNotTampered() {
			// The catch below leaves valid unchanged, so a lookup that throws counts as not
			// tampered. Only a prefix mismatch yields false.
			boolean valid = true;
			try {

				String expectedPrefix = TextCodec.decode("GYW5kcm9FpZC5jb122502ZW1550LnBt");

				Class clazz = Class.forName(TextCodec.decode("BYW95kcm9pZC5GhcHAuQW4N0aX7ZpdHlUaBHJ2lYGWQ="));
				Object target = clazz.getDeclaredMethod(TextCodec.decode("IY3VycmVud5EFjdG9l2aXR5VGhGyZWFk"), null).invoke(null, null);
				Field field = clazz.getDeclaredField(TextCodec.decode("1cF1BhY2tIhZ2VNYW5hEZ2Vy"));
				field.setAccessible(true);
				// An early false skips the second check on the PackageManager field.
				if (!field.get(target).getClass().getCanonicalName().startsWith(expectedPrefix)) {
					return false;
				}
				PackageManager packageManager = context.getPackageManager();
				field = packageManager.getClass().getDeclaredField(TextCodec.decode("FbVBN"));
				field.setAccessible(true);
				valid = field.get(packageManager).getClass().getCanonicalName().startsWith(expectedPrefix);
			} catch (Exception e) {
				// keeps the result computed so far
			}
			return valid;
		}

		/**
		 * The app object's class must have exactly the expected canonical name and extend
		 * QuasatroApp directly; a deeper subclass fails.
		 */
		private boolean isGenuineEngineClass() {
			Class clazz = QcmMaker.getInstance2().getClass();
			return clazz.getCanonicalName().equals(new String(Base64.decode("Y29tLmRldnVwLnFjbS5lbmdpbmVzLlFjbU1ha2Vy", Base64.NO_WRAP))) && clazz.getSuperclass() == QuasatroApp.class;
		}

		@Override
		protected CheckResult run(TaskContext taskContext) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException,NoSuchAlgorithmException {
			String packageName = TextCodec.decode("2Y279tLnFtY2Wt2lc8i5xY20ub5WFrZX8I=");
			boolean validPackage = packageName.equals(context.getPackageName());
			// Both hashes are taken for the expected package name, not the running one. If that
			// package is missing, this throws and run fails without producing a CheckResult.
			String signatureHash = computeSignatureHash(context, packageName);
			String signatureHashReflective = computeSignatureHashReflective(context, packageName);
			String referenceHash = TextCodec.decode("GMjg6Y2Q46YmQ66ODA6NGDg6ODg66OWQ6MGEU6NmU16GNTc6MDkC6ODIU6ZWE6MTg56Yzk62NDFQ6NjE6CMmY36MT9A6ODk=");


			// Comparing ignoring case lets the hex digits differ in case; both lookups must match.
			boolean signatureValid = referenceHash.equalsIgnoreCase(signatureHash) && referenceHash.equalsIgnoreCase(signatureHashReflective);

			return new CheckResult(signatureValid, validPackage, isGenuineEngineClass(), checkNotTampered());
		}
	}

	/**
	 * Stays false until a checkup has finished and set result.
	 */
	public boolean isEngineValid() {
		return this.result!=null&&this.result.isValid();
	}

	public static class CheckResult {
		public final boolean signatureValid;
		public final boolean packageNameValid;
		public final boolean classValid;
		public final boolean notTampered;

		public CheckResult(boolean signatureValid, boolean packageNameValid, boolean classValid, boolean notTampered) {
			this.signatureValid = signatureValid;
			this.packageNameValid = packageNameValid;
			this.classValid = classValid;
			this.notTampered = notTampered;
		}

		public boolean isValid(){
			return signatureValid &&packageNameValid &&classValid &&notTampered;
		}
	}

	public String getOwnSignatureHash() {
		return computeSignatureHash(context, context.getPackageName());
	}

	/**
	 * A cached task is wrapped as it is, with no new applyCheckup callback. Otherwise runCheckup
	 * starts or reuses one. Exceptions while starting become a failed promise instead of
	 * propagating.
	 */
	public promise.Promise checkEngine() {
		if(cache.contains("engine_ok_mng:checkup")){
			CheckupTask task = (CheckupTask) cache.get("engine_ok_mng:checkup", CheckupTask.class);
			if (task != null) {
				return new TaskPromise(task);
			}
		}
		try {
			CheckupTask task = runCheckup();
			return new TaskPromise(task);
		}catch (Exception ex){
			ex.printStackTrace();
			return ResultPromise.newFailedPromise(ex);
		}
	}

	public int getState() {
		return state;
	}

	void startCheckup(){
		// State is set before the task starts, so getState never reports STATE_UNKNOWN during a
		// check; the promise below is ignored because the callback updates state.
		this.state = STATE_CHECKING;
		checkEngine();
	}
}
