package istat.android.base.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Stands in for istat.android.base's SoftKeyboardStateWatcher: watches a root view's visible height
 * and tells whether the soft keyboard was shown or hidden.
 */
public class SoftKeyboardStateWatcher implements ViewTreeObserver.OnGlobalLayoutListener {
    public static final int STATE_HIDDEN = 0;
    public static final int STATE_SHOWN = 1;

    public interface OnKeyboardStateChangedListener {
        void onKeyboardStateChanged(int state);
    }

    private final View rootView;
    private OnKeyboardStateChangedListener listener;
    private int state = STATE_HIDDEN;

    public SoftKeyboardStateWatcher(Activity activity) {
        this(activity.getWindow().getDecorView());
    }

    public SoftKeyboardStateWatcher(View rootView) {
        this.rootView = rootView;
    }

    public void startWatching(OnKeyboardStateChangedListener listener) {
        this.listener = listener;
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void stopWatching() {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        listener = null;
    }

    public boolean isKeyboardShown() {
        return state == STATE_SHOWN;
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        int height = rootView.getRootView().getHeight();
        int newState = height > 0 && height - r.height() > height * 0.15 ? STATE_SHOWN : STATE_HIDDEN;
        if (newState != state) {
            state = newState;
            if (listener != null) listener.onKeyboardStateChanged(state);
        }
    }
}
