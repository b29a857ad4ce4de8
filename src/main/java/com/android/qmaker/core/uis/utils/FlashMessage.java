/*
 * Shows a short popup message with one action button near the bottom of the activity window, which
 * goes away either when the action is tapped or after four seconds. The action path and the
 * timeout path each remove the popup's dismiss listener before dismissing. As a result, the
 * caller's OnDismissListener fires once on timeout or on any other dismissal, and not at all when
 * the action is tapped.
 */
package com.android.qmaker.core.uis.utils;

import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.R;

public class FlashMessage {

    public interface  OnDismissListener {
        void onDismiss(PopupWindow window);
    }

    /**
     * Must be called on a thread with a Looper, normally the main thread, because the timeout
     * Handler binds to the calling thread; any failure while building or showing the popup is
     * printed and swallowed.
     */
    public static final void show(FragmentActivity context, String message, final String actionMessage, final View.OnClickListener actionClick, final  OnDismissListener dismissListener) {
        try {
            final View view = context.getLayoutInflater().inflate(R.layout.layout_toast_cancelable_pending_action, null);
            final PopupWindow pw = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                pw.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION);
            pw.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 80);
            pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if(dismissListener!=null)
                        dismissListener.onDismiss(pw);
                }
            });
            view.findViewById(R.id.textViewAction).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionClick != null)
                        actionClick.onClick(view);

                    // Cleared first so that tapping the action does not also report a dismissal to
                    // the caller.
                    pw.setOnDismissListener(null);
                    pw.dismiss();
                }
            });
            ((TextView) view.findViewById(R.id.textViewMessage)).setText(message);
            ((TextView) view.findViewById(R.id.textViewAction)).setText(actionMessage != null ? actionMessage.toUpperCase() : actionMessage);
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pw.isShowing()) {
                        if(dismissListener!=null)
                            dismissListener.onDismiss(pw);

                        // The dismissal was already reported just above, so the listener is
                        // cleared to keep the dismiss call below from reporting it a second time.
                        pw.setOnDismissListener(null);
                        pw.dismiss();
                    }
                }
            }, 4000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
