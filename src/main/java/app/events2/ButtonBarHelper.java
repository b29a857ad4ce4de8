package app.events2;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the soft keyboard of an activity while attached and tells the listener its height each
 * time it changes (0 when hidden), so a button bar can follow it.
 */
public class ButtonBarHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface ButtonBarListener {
        default void onKeyboardStateChanged(int keyboardHeight) {
        }
    }

    final Activity activity;
    ButtonBarListener listener;
    View rootView;
    int lastHeight = -1;

    public ButtonBarHelper(Activity activity) {
        this.activity = activity;
    }

    public void attach(ButtonBarListener listener) {
        detach();
        this.listener = listener;
        rootView = activity.getWindow().getDecorView();
        lastHeight = -1;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void detach() {
        if (rootView != null)
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        rootView = null;
        listener = null;
    }

    public boolean isAttached() {
        return rootView != null;
    }

    /**
     * A covered part of the window smaller than an eighth of its height is not a keyboard.
     */
    @Override
    public void onGlobalLayout() {
        if (rootView == null || listener == null)
            return;
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        int total = rootView.getRootView().getHeight();
        int covered = total - visible.bottom;
        int height = covered > total / 8 ? covered : 0;
        if (height != lastHeight) {
            lastHeight = height;
            listener.onKeyboardStateChanged(height);
        }
    }
}
