package app.util2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.Surface;
import android.view.View;

/**
 * The Class ScreenUtils.
 */
public abstract class ScreenUtils {

    /**
     * Toggle the hidden navigation, fullscreen and sticky immersive flags.
     * 
     * @param kill
     *            the kill
     */
    public static void toggleImmersiveMode(final Activity kill) {
        // The three flags are XORed into the current visibility, so each call flips them and a
        // second call restores the earlier state.
        int uiFlags = 0;
        uiFlags ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiFlags ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        uiFlags ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        kill.getWindow().getDecorView().setSystemUiVisibility(kill.getWindow().getDecorView().getSystemUiVisibility() ^ uiFlags);
    }

    /**
     * Activity is landscape.
     * 
     * @param kill
     *            the kill
     * @return true, if successful
     */
    public final static boolean isLandscape(final Activity kill) {
        // Rotation is measured against the display's natural orientation. On a device that is
        // naturally landscape, 90 and 270 therefore mean portrait.
        final int rotation = kill.getWindowManager().getDefaultDisplay().getRotation();
        return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
    }

    /**
     * Activity is portrait.
     * 
     * @param kill
     *            the kill
     * @return true, if successful
     */
    public final static boolean isPortrait(final Activity kill) {
        final int rotation = kill.getWindowManager().getDefaultDisplay().getRotation();
        // Any rotation other than 90 or 270 counts as portrait.
        return rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_270;
    }

    /**
     * Method determine that view is visible or not.
     * 
     * @param view
     *            the view
     * @return true, if view is visible
     */
    public final static boolean isViewVisible(final View view) {
        final Rect scrollBounds = new Rect();
        // True when any part of the view lies within the root view's bounds. A view scrolled fully
        // out of them gives false.
        view.getRootView().getHitRect(scrollBounds);
        return view.getLocalVisibleRect(scrollBounds);
    }

    /**
     * Checks if is device is large.
     * 
     * @param context
     *            the context
     * @return true, if large screen
     */
    public static boolean isLargeScreen(final Context context) {
        // Screen size classes are ordered, so this also accepts xlarge screens.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Activity is {@link ActivityInfo}.SCREEN_ORIENTATION_LANDSCAPE.
     * 
     * @param kill
     *            the kill
     */
    public final static void setLandscape(final Activity kill) {
        kill.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Method lock the current orientation.
     * 
     * @param baseActivityImpl
     * @return old value Activity.getRequestedOrientation() before locking
     */
    public static int toggleOrientationLock(final Activity baseActivityImpl) {
        // A null activity returns -1 and changes nothing.
        if (baseActivityImpl == null) {
            return -1;
        }
        final int oldValue = baseActivityImpl.getRequestedOrientation();

        // Always locks, never unlocks, to the orientation the screen has now (reverse ones and
        // naturally landscape devices included). The return value lets the caller restore the
        // earlier request with setRequestedOrientation.
        baseActivityImpl.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        return oldValue;
    }

    /**
     * Activity is {@link ActivityInfo}.SCREEN_ORIENTATION_PORTRAIT.
     * 
     * @param kill
     *            the kill
     */
    public final static void setPortrait(final Activity kill) {
        kill.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Layout stable, hide navigation and fullscreen layout flags.
     * 
     * @param kill
     *            the kill
     */
    public static void setFullscreenMode(final Activity kill) {
        int uiFlags = 0;
        uiFlags ^= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        uiFlags ^= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        uiFlags ^= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // This replaces every visibility flag rather than toggling, so flags set elsewhere are
        // cleared.
        kill.getWindow().getDecorView().setSystemUiVisibility(uiFlags);
    }

    /**
     * Set the fullscreen layout if visible, otherwise toggle the immersive mode.
     * 
     * @param baseActivityImpl
     * @param visible
     */
    public static void setImmersiveMode(final Activity baseActivityImpl, final boolean visible) {
        // Passing false toggles, so two false calls in a row cancel each other.
        if (visible) {
            setFullscreenMode(baseActivityImpl);
        } else {
            toggleImmersiveMode(baseActivityImpl);
        }
    }

    public static boolean isTablet(final Context context) {
        return isLargeScreen(context);
    }
}
