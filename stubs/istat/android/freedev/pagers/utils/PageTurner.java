package istat.android.freedev.pagers.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

/**
 * Stands in for the freedev pagers' PageTurner: turns a ViewPager one page left or right, smoothly,
 * and reports when the turn is done.
 */
public class PageTurner {
    public static final int DIRECTION_LEFT = -1;
    public static final int DIRECTION_RIGHT = 1;
    public static final int MODE_SMOOTH = 1;

    private final ViewPager viewPager;
    private TurnConfiguration configuration = new TurnConfiguration(1, 0);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface TurnCallBack {
        void onTurnComplete(ViewPager viewPager, int position, int direction, int mode);
    }

    /** Pages moved per turn, and delay in milliseconds before the turn completes. */
    public static class TurnConfiguration {
        final int step;
        final int delay;

        public TurnConfiguration(int step, int delay) {
            this.step = Math.max(1, step);
            this.delay = Math.max(0, delay);
        }
    }

    public PageTurner(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    public void setTurnerConfiguration(TurnConfiguration configuration) {
        if (configuration != null) this.configuration = configuration;
    }

    public boolean turnPageLeft() {
        return turn(DIRECTION_LEFT, null);
    }

    public boolean turnPageRight() {
        return turn(DIRECTION_RIGHT, null);
    }

    public boolean turn(int direction, TurnCallBack callBack) {
        if (viewPager.getAdapter() == null) return false;
        int count = viewPager.getAdapter().getCount();
        int target = viewPager.getCurrentItem() + (direction < 0 ? -1 : 1);
        if (target < 0 || target >= count) return false;
        viewPager.setCurrentItem(target, true);
        if (callBack != null)
            handler.postDelayed(() -> callBack.onTurnComplete(viewPager, target, direction, MODE_SMOOTH), configuration.delay);
        return true;
    }
}
