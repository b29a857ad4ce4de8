package com.warkiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stands in for the IndicatorSeekBar library's view: a seek bar from 0 to 100 with 4 ticks (at 0,
 * 33.3, 66.7 and 100) whose thumb settles on the nearest tick. It reports progress, tick (section)
 * changes and touch tracking to its listener.
 */
public class IndicatorSeekBar extends View {

    public interface OnSeekBarChangeListener {
        void onProgressChanged(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUserTouch);

        void onSectionChanged(IndicatorSeekBar seekBar, int thumbPosOnTick, String tickBelowText, boolean fromUserTouch);

        void onStartTrackingTouch(IndicatorSeekBar seekBar, int thumbPosOnTick);

        void onStopTrackingTouch(IndicatorSeekBar seekBar);
    }

    /**
     * This stub fixes the range at 0 to 100 and the tick count at four, and it never reads the
     * AttributeSet given to its constructor. The IndicatorSeekBar library takes its min, max and
     * tick count from XML attributes.
     */
    private final float min = 0, max = 100;
    private final int tickCount = 4;
    private float progress;
    private OnSeekBarChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IndicatorSeekBar(Context context) {
        super(context);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSeekChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public int getProgress() {
        return Math.round(progress);
    }

    public float getProgressFloat() {
        return progress;
    }

    public float getMax() {
        return max;
    }

    public float getMin() {
        return min;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** The index of the tick the thumb is on (0 to tickCount - 1). */
    public int getThumbPosOnTick() {
        return tickOf(progress);
    }

    private int tickOf(float value) {
        return Math.round((value - min) / (max - min) * (tickCount - 1));
    }

    private float valueOfTick(int tick) {
        return min + (max - min) * tick / (tickCount - 1);
    }

    public void setProgress(float value) {
        update(value, false);
    }

    private void update(float value, boolean fromUser) {
        float clamped = Math.max(min, Math.min(max, value));
        float settled = valueOfTick(tickOf(clamped));
        int oldTick = tickOf(progress);
        boolean changed = settled != progress;
        progress = settled;
        invalidate();
        if (listener == null) return;
        if (changed) listener.onProgressChanged(this, Math.round(progress), progress, fromUser);
        int tick = tickOf(progress);
        if (tick != oldTick) listener.onSectionChanged(this, tick, null, fromUser);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width <= 0) return false;
        float value = min + (event.getX() - getPaddingLeft()) / width * (max - min);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartTrackingTouch(this, getThumbPosOnTick());
                update(value, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                update(value, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                update(value, true);
                if (listener != null) listener.onStopTrackingTouch(this);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (200 * d), widthMeasureSpec), resolveSize((int) (32 * d), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft(), right = getWidth() - getPaddingRight(), cy = getHeight() / 2f;
        if (right <= left) return;
        float r = Math.max(4f, getHeight() / 4f);
        paint.setStrokeWidth(r / 2f);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(left + r, cy, right - r, cy, paint);
        float x = left + r + (right - left - 2 * r) * (progress - min) / (max - min);
        paint.setColor(Color.rgb(0x3F, 0x51, 0xB5));
        canvas.drawLine(left + r, cy, x, cy, paint);
        for (int i = 0; i < tickCount; i++) {
            float tx = left + r + (right - left - 2 * r) * i / (tickCount - 1);
            canvas.drawCircle(tx, cy, r / 3f, paint);
        }
        canvas.drawCircle(x, cy, r, paint);
    }
}
