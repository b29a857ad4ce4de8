package it.beppi.tristatetogglebutton_library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stands in for the TriStateToggleButton library's view: a switch with three states (off, mid, on).
 * A tap moves off to mid to on and back to off and is reported to the listener; states set by code are
 * not reported.
 */
public class TriStateToggleButton extends View {

    public enum ToggleStatus {off, mid, on}

    public interface OnToggleChanged {
        void onToggle(ToggleStatus toggleStatus, boolean booleanToggleStatus, int toggleIntValue);
    }

    private ToggleStatus status = ToggleStatus.off;
    private OnToggleChanged listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public TriStateToggleButton(Context context) {
        super(context);
        init();
    }

    public TriStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setClickable(true);
        setOnClickListener(v -> toggle());
    }

    public void setOnToggleChanged(OnToggleChanged listener) {
        this.listener = listener;
    }

    public ToggleStatus getToggleStatus() {
        return status;
    }

    public void toggle() {
        setToggleStatus(status == ToggleStatus.off ? ToggleStatus.mid : status == ToggleStatus.mid ? ToggleStatus.on : ToggleStatus.off);
        if (listener != null) listener.onToggle(status, status != ToggleStatus.off, status.ordinal());
    }

    public void setToggleStatus(ToggleStatus toggleStatus) {
        setToggleStatus(toggleStatus, false);
    }

    /**
     * The animate flag is ignored in this stub, which just stores the new status and redraws; the
     * library's button can animate the knob's move when it is true.
     */
    public void setToggleStatus(ToggleStatus toggleStatus, boolean animate) {
        if (toggleStatus == null || toggleStatus == status) return;
        status = toggleStatus;
        invalidate();
    }

    public void setToggleOn() {
        setToggleStatus(ToggleStatus.on, false);
    }

    public void setToggleOn(boolean animate) {
        setToggleStatus(ToggleStatus.on, animate);
    }

    public void setToggleOff() {
        setToggleStatus(ToggleStatus.off, false);
    }

    public void setToggleOff(boolean animate) {
        setToggleStatus(ToggleStatus.off, animate);
    }

    public void setToggleMid() {
        setToggleStatus(ToggleStatus.mid, false);
    }

    public void setToggleMid(boolean animate) {
        setToggleStatus(ToggleStatus.mid, animate);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (56 * d), widthMeasureSpec), resolveSize((int) (28 * d), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float h = getHeight(), w = getWidth();
        if (h <= 0 || w <= 0) return;
        int color = status == ToggleStatus.on ? Color.rgb(0x4C, 0xAF, 0x50) : status == ToggleStatus.mid ? Color.rgb(0xFF, 0xC1, 0x07) : Color.LTGRAY;
        paint.setColor(color);
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, h / 2f, h / 2f, paint);
        float r = h / 2f - h / 10f;
        float cx = status == ToggleStatus.off ? h / 2f : status == ToggleStatus.mid ? w / 2f : w - h / 2f;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, h / 2f, r, paint);
    }
}
