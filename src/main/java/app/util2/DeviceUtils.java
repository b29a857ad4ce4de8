package app.util2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Utility class that provide the util method for work with device, for example - Check permissions, Features etc ...
 * 
 */
public abstract class DeviceUtils {

    /**
     * Hide keyboard.
     * 
     * @param activity
     *            the activity
     */
    public final static void hideKeyboard(final Activity activity) {
        if (activity == null) {
            return;
        }
        final View view = activity.getCurrentFocus();
        // When nothing has focus, the decor view's window token is used instead.
        if (view == null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
            hideSoftInput(activity, activity.getWindow().getDecorView().getWindowToken());
        } else if (view != null) {
            hideSoftInput(activity, view.getWindowToken());
        }

    }

    /**
     * Hide soft input from window.
     * 
     * @param context
     *            the context
     * @param token
     *            the token
     */
    public static void hideSoftInput(final Context context, final IBinder token) {
        // "input_method" is the value of Context.INPUT_METHOD_SERVICE.
        final InputMethodManager imm = (InputMethodManager) context.getSystemService("input_method");
        imm.hideSoftInputFromWindow(token, 0);
    }

    /**
     * Hide Keyboard from the view.
     * 
     * @param aView
     *            the a view
     */
    public final static void hideKeyboardFromView(final View aView) {
        if (aView == null) {
            return;
        }
        IBinder token = aView.getWindowToken();

        // Token sources are tried in turn: the view, its root view, then the application window
        // token. The result may still be null.
        if (token == null && aView != null && aView.getRootView() != null) {
            token = aView.getRootView().getWindowToken();
        }
        if (token == null && aView != null) {
            token = aView.getApplicationWindowToken();
        }
        hideSoftInput(aView.getContext(), token);
    }

    /**
     * Method determines through reflection whether the device has the given system feature.
     * 
     * @param context
     *            The context of the application to provide {@link PackageManager}.
     * @param feature
     *            The {@link android.content.pm.PackageManager#FEATURE_WIFI} or any another feature name
     * @return The boolean value of the feature present or not.
     */
    public final static boolean hasSystemFeature(final Context context, final String feature) {
        // Any failure in the reflective lookup or call leaves the result false.
        final PackageManager packageManager = context.getPackageManager();

        boolean result = false;

        try {
            final Class partypes[] = new Class[1];
            partypes[0] = String.class;
            final Method method = packageManager.getClass().getMethod("hasSystemFeature", partypes);
            final Object resultObj = method.invoke(packageManager, feature);
            if (resultObj instanceof Boolean) {
                result = Boolean.valueOf(resultObj.toString());
            }
        } catch (final Exception e) {

        }

        return result;
    }

    /**
     * Checks whether the input method is active.
     * 
     * @param activity
     *            the context
     * @return true, if the input method is active
     */
    public final static boolean isKeyboardActive(final Context activity) {
        return isKeyboardActiveFor(activity, null);
    }

    /**
     * Checks whether the input method is active, for the given view if it is not null.
     * 
     * @param activity
     *            the context
     * @param view
     *            the view or null
     * @return true, if the input method is active
     */
    public final static boolean isKeyboardActiveFor(final Context activity, final View view) {
        // With a null view, the check reports whether any view is the active input target.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null) {
            return imm.isActive(view);
        }
        return imm.isActive();
    }

    /**
     * Gets the sim country code.
     * 
     * @param context
     *            the context
     * @return the sim country code
     */
    public static String getSimCountryCode(final Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            // The SIM's ISO code takes precedence. It is lowercased with Locale.US so
            // locale-specific case rules cannot change the two letters.
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toLowerCase(Locale.US);
            }

            // The network country is consulted only on non-CDMA devices. Returns null when neither
            // code is usable or the lookup throws.
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA device
                final String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Toggle the soft keyboard.
     * 
     * @param activity
     *            the context
     */
    public final static void toggleKeyboard(final Context activity) {
        if (activity == null) {
            return;
        }
        final InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until explicitly hidden. HIDE_NOT_ALWAYS lets a toggle
        // hide it only if it was not forced by the user.
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Vibrate if the vibrate permission is granted.
     * 
     * @param context
     *            the context
     * @param millis
     *            the duration
     * @return true, if vibration was started
     */
    public static boolean vibrate2(Context context, final long millis) {
        // A zero or negative duration, or a missing permission, returns false without touching the
        // vibrator service.
        if (context != null && millis > 0 && PackageUtils.hasPermission(context, Manifest.permission.VIBRATE)) {
            final Vibrator vibro = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibro.vibrate(millis);
            return true;
        }
        return false;
    }

    public static boolean vibrate(Context context, final long millis) {
        return vibrate2(context, millis);
    }
}
