/*
 * show builds a row holding the message and an optional button, shows it at the bottom of the
 * activity, and schedules dismiss after DURATION. The actionTaken flag links the button and the
 * dismiss listener. The button sets it before dismissing, and the listener skips the callback when
 * it is set. The main-looper handler holds the timer, and every dismissal path clears it.
 */
package ui.decor;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A short-lived popup at the bottom of an activity with a message and one action (typically
 * "undo"). It goes away by itself after a few seconds; only then, or when dismissed by the user,
 * is the dismiss listener told, so a pressed action cancels what the dismissal would commit.
 */
public class PopupHelper {

    public interface OnPopupDismissListener {
        void onPopupDismissed(PopupWindow popupWindow);
    }

    /**
     * In milliseconds, as postDelayed expects.
     */
    public static final long DURATION = 3500;

    final PopupWindow popupWindow;
    /**
     * Bound to the main looper, so the delayed dismiss runs on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    boolean actionTaken;

    PopupHelper(PopupWindow popupWindow) {
        this.popupWindow = popupWindow;
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    /**
     * The pending timer is removed first so it cannot fire later. The isShowing check lets this be
     * called again harmlessly, for example by the timer after a button press.
     */
    public void dismiss() {
        handler.removeCallbacksAndMessages(null);
        if (popupWindow.isShowing())
            popupWindow.dismiss();
    }

    public static PopupHelper show(Activity activity, String message, String actionLabel,
                                   View.OnClickListener action, OnPopupDismissListener dismissListener) {
        // The 12dp padding is converted to pixels and halved for top and bottom; at density 2 that
        // is 24px on the sides and 12px above and below.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                activity.getResources().getDisplayMetrics());
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(padding, padding / 2, padding, padding / 2);
        content.setBackgroundColor(0xEE323232);

        TextView text = new TextView(activity);
        text.setText(message);
        text.setTextColor(0xFFFFFFFF);
        // Zero width with weight 1 gives the message all space the button leaves.
        content.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // Not focusable, so key input stays with the activity; setOutsideTouchable lets a touch
        // outside close it.
        PopupWindow popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
        PopupHelper helper = new PopupHelper(popupWindow);

        if (actionLabel != null) {
            Button button = new Button(activity);
            button.setText(actionLabel);
            button.setOnClickListener(v -> {
                // Set before dismiss so the dismiss listener, run during that call, sees it and
                // skips dismissListener; the action runs afterwards.
                helper.actionTaken = true;
                helper.dismiss();
                if (action != null)
                    action.onClick(v);
            });
            content.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // This also catches dismissals that bypass helper.dismiss, such as an outside touch, and
        // clears the timer there too.
        popupWindow.setOnDismissListener(() -> {
            helper.handler.removeCallbacksAndMessages(null);
            if (!helper.actionTaken && dismissListener != null)
                dismissListener.onPopupDismissed(popupWindow);
        });
        View root = activity.getWindow().getDecorView();
        popupWindow.showAtLocation(root, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        // The timer calls helper.dismiss, which goes through the dismiss listener like any user
        // dismissal.
        helper.handler.postDelayed(helper::dismiss, DURATION);
        return helper;
    }
}
