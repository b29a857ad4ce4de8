/*
 * A tap is judged on release: ACTION_DOWN claims the gesture, and ACTION_UP passes the half under
 * the finger to slideTo, then runs performClick. slideTo changes the state, redraws and calls the
 * listener, while setState changes only the look and never calls the listener. onDraw paints a
 * full rounded track and a thumb over the selected half.
 */
package app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import widget.SlideListener;

/**
 * A two-sided switch: state false is the left option, true the right one. A tap on one half
 * selects that side and tells the {@link SlideListener} when the state changes.
 */
public class DualOptionView extends FrameLayout {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by onDraw for both shapes, so drawing allocates nothing.
     */
    private final RectF rect = new RectF();
    private boolean state;
    private SlideListener slideListener;

    public DualOptionView(Context context) {
        this(context, null);
    }

    public DualOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A FrameLayout skips onDraw by default; without this the switch would paint nothing.
        setWillNotDraw(false);
        setClickable(true);
        // 32 dp converted to pixels, for example 64 px at density 2.
        setMinimumHeight((int) (32 * getResources().getDisplayMetrics().density));
        trackPaint.setColor(0x33000000);
        thumbPaint.setColor(0xFF3F51B5);
    }

    public boolean getState() {
        return state;
    }

    public void setState(boolean state) {
        if (this.state != state) {
            this.state = state;
            invalidate();
        }
    }

    public void setSlideListener(SlideListener slideListener) {
        this.slideListener = slideListener;
    }

    public SlideListener getSlideListener() {
        return slideListener;
    }

    protected void slideTo(boolean newState) {
        // Choosing the current side causes no redraw and no callback, so the listener only hears
        // real changes.
        if (newState == state) {
            return;
        }
        // The state is set before the callback, so the listener reads the new value from getState.
        setState(newState);
        if (slideListener != null) {
            if (newState) {
                slideListener.onSlideRight();
            } else {
                slideListener.onSlideLeft();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true here is what brings the matching ACTION_UP to this view.
                return true;
            case MotionEvent.ACTION_UP:
                // For a width of 200, x 100 selects the left side and x 101 the right; the exact
                // middle counts as left.
                slideTo(event.getX() > getWidth() / 2f);
                performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight(), r = h / 2f;
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, r, r, trackPaint);
        float half = w / 2f;
        // Example with h 64 and w 200: the radius is 32, and state true puts the thumb rectangle
        // at 100 to 200.
        rect.set(state ? half : 0, 0, state ? w : half, h);
        canvas.drawRoundRect(rect, r, r, thumbPaint);
    }
}
