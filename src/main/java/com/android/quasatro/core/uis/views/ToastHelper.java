/*
 * Builds and shows toasts, keeping a shared queue of shown toasts so they can be cancelled
 * together. makeToastWithPosition picks the platform Toast.makeText or, on S and later for apps
 * targeting S and up, a toast with a custom view built by createCompatToast and buildToast.
 * Durations other than LENGTH_SHORT and LENGTH_LONG are read as milliseconds: under 4000 the toast
 * is cancelled by a main-thread handler after that time, while longer values map to a platform
 * length. An activation provider, or the static default one, can force the plain platform toast.
 */
package com.android.quasatro.core.uis.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import resources.DrawableIds;
import app.util.Triplet;
import com.quasatro.core.interfaces.Provider;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class ToastHelper {


    /**
     * Toasts join when shown and leave on cancel or, on R and later, when hidden; a concurrent
     * queue lets cancelAll iterate while cancel removes entries.
     */
    static final ConcurrentLinkedQueue<Toast> activeToasts = new ConcurrentLinkedQueue<>();

    public static void cancelAll() {
        for (Toast t : activeToasts)
            t.cancel();
    }

    /**
     * Used whenever a null activation provider is passed; returning true for a context forces the
     * platform toast.
     */
    static Provider<Context, Boolean> defaultProvider;

    private static Toast buildToast(final Context context, final String text, final int duration, Triplet location, Provider<Context, Boolean> activationProvider) {

        if (activationProvider == null)
            activationProvider = defaultProvider;
        LinearLayout toastLayout = new LinearLayout(context);
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setPadding(40, 32, 40, 32);
        int sdkVersion = Build.VERSION.SDK_INT;
        textView.setTextAppearance(android.R.style.TextAppearance_Small);
        // Black text on S and later, white below, over the toastBackground drawable.
        textView.setTextColor(sdkVersion >= Build.VERSION_CODES.S ? Color.BLACK : Color.WHITE);
        toastLayout.setBackgroundResource(DrawableIds.toastBackground);
        toastLayout.addView(textView);
        toastLayout.setElevation(10.0f);

        final Provider<Context, Boolean> delagationProvider = activationProvider;
        // The subclass decides at show time: if the provider returns true, a platform toast with
        // the same text and duration is shown instead and cancel is forwarded to it.
        final Toast toast = new Toast(context) {

            Toast delegate;

            @Override
            public void cancel() {
                activeToasts.remove(this);
                if (delegate != null)
                    delegate.cancel();
                else
                    super.cancel();
            }

            @Override
            public void show() {
                // Added once even when shown repeatedly.
                if (!activeToasts.contains(this))
                    activeToasts.add(this);

                if (delagationProvider != null && delagationProvider.get(context)) {
                    delegate = Toast.makeText(context, text, duration);
                    delegate.show();
                } else
                    super.show();
            }
        };
        toast.setDuration(duration);


        // With no location the context is cast to Activity to read the window height, and the
        // toast sits at the bottom, raised by one sixth of it: a 1800 px window gives y offset
        // 300. A non-Activity context throws here, and createCompatToast then falls back to
        // Toast.makeText.
        if (location == null) {
            int displayHeight;
            if (sdkVersion >= Build.VERSION_CODES.R) {
                displayHeight = ((Activity) context).getWindowManager().getCurrentWindowMetrics().getBounds().height();
            } else {
                Display d = ((Activity) context).getWindowManager().getDefaultDisplay();
                displayHeight = d.getHeight();
            }
            location = new Triplet(Gravity.BOTTOM, 0, displayHeight / 6);
        }

        // The Triplet holds gravity and x and y offsets; the first must be an Integer, and null
        // offsets count as 0.
        toast.setGravity((Integer) location.first, location.second != null ? ((Integer) location.second).intValue() : 0, location.third != null ? ((Integer) location.third).intValue() : 0);
        toast.setDuration(duration);
        toast.setView(toastLayout);
        return toast;
    }

    public static void setDefaultProvider(Provider<Context, Boolean> defaultProvider) {
        ToastHelper.defaultProvider = defaultProvider;
    }

    /**
     * Alias of setDefaultProvider.
     */
    public static void setDisplayCondition(Provider<Context, Boolean> displayCondition) {
        setDefaultProvider(displayCondition);
    }

    public static Toast createCompatToast(final Context context, String text, int duration, Triplet location, Provider<Context, Boolean> activationProvider) {
        final boolean custom;
        // Example: 2500 stays 2500 and is cancelled manually; 5000 becomes LENGTH_SHORT and 8000
        // becomes LENGTH_LONG, neither cancelled early.
        if (duration == Toast.LENGTH_SHORT || duration == Toast.LENGTH_LONG)
            custom = false;
        else {
            // durations below 4000 ms are cancelled manually once shown
            custom = duration < 4000;
            if (duration >= 7000)
                duration = Toast.LENGTH_LONG;
            else if (duration >= 4000)
                duration = Toast.LENGTH_SHORT;
        }

        Toast toast = null;
        try {
            toast = buildToast(context, text, duration, location, activationProvider);
        } catch (Exception e) {
            // Any failure while building the custom toast falls back to a plain platform toast
            // with the same duration.
            toast = Toast.makeText(context, text, duration);
        }

        if (custom && toast != null) {

            final Toast shown = toast;
            final int delay = duration;
            final Handler handler = new Handler(Looper.getMainLooper());
            // On R and later the cancel is scheduled from the shown callback, so the delay counts
            // from display; earlier versions rely on showWithPosition.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                toast.addCallback(new Toast.Callback() {
                    @Override
                    public void onToastShown() {
                        handler.postDelayed(shown::cancel, delay);
                    }
                });


        }
        return toast;
    }

    public static Toast show(Context context, String text, int duration) {
        return showWithPosition(context, text, duration, null, null);
    }

    public static Toast showFromResource(Context context, int resId, int duration) {
        return show(context, context.getString(resId), duration);
    }

    public static Toast showWithPosition(Context context, String text, int duration, Triplet location, Provider<Context, Boolean> activationProvider) {
        Toast toast = makeToastWithPosition(context, text, duration, location, activationProvider);
        toast.show();
        // Below R the delay is counted from the show() call, since Toast.Callback needs R.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && duration != Toast.LENGTH_SHORT && duration != Toast.LENGTH_LONG) {
            if (duration < 4000)
                new android.os.Handler(Looper.getMainLooper()).postDelayed(() -> {

                    toast.cancel();
                }, duration);
        }
        return toast;
    }

    public static Toast makeToast(Context context, String text, int duration) {
        return makeToastWithPosition(context, text, duration, null, null);
    }

    public static Toast makeToastWithPosition(Context context, String text, int duration, Triplet location, Provider<Context, Boolean> activationProvider) {
        if (activationProvider == null)
            activationProvider = defaultProvider;
        Toast toast;
        // Platform toast when the provider asks for it, on R and earlier, or on S and later when
        // the app targets below S; durations of 7000 ms or more become LENGTH_LONG and others pass
        // through unchanged.
        if ((activationProvider != null && activationProvider.get(context)) || Build.VERSION.SDK_INT <= Build.VERSION_CODES.R || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context.getApplicationContext().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.S))
            toast = Toast.makeText(context, text, duration >= 7000 ? Toast.LENGTH_LONG : duration);
        else
            toast = createCompatToast(context, text, duration, location, activationProvider);

        // On R and later the shown toast joins activeToasts and leaves it when hidden, and custom
        // durations under 4000 ms are cancelled that many ms after showing.
        if (toast != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final Toast shown = toast;
            toast.addCallback(new Toast.Callback() {
                @Override
                public void onToastShown() {
                    if (!activeToasts.contains(shown))
                        activeToasts.add(shown);
                    if (duration != Toast.LENGTH_SHORT && duration != Toast.LENGTH_LONG && duration < 4000)
                        new Handler(Looper.getMainLooper()).postDelayed(shown::cancel, duration);
                }

                @Override
                public void onToastHidden() {
                    activeToasts.remove(shown);
                }
            });
        }

        return toast;
    }


    public static Toast makeToastFromResource(Context context, int resId, int duration) {
        return makeToast(context, context.getString(resId), duration);
    }

    /**
     * These overloads all delegate to makeToast with no location and the default provider; none of
     * them shows the toast.
     */
    public static Toast makeText(Context context, int resId, int duration) {
        return makeToastFromResource(context, resId, duration);
    }

    public static Toast makeText(Context context, String text, int duration) {
        return makeToast(context, text, duration);
    }

    public static Toast makeRawText(Context context, String text, int duration) {
        return makeToast(context, text, duration);
    }

    public static Toast makeTextMessage(Context context, String text, int duration) {
        return makeToast(context, text, duration);
    }
}
