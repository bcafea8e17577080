/*
 * Stand-in for the HorizontalWheelView library (not served by any registry): a View whose
 * horizontal drag turns an angle, one turn per width of the view. The listener hears each change
 * the drag makes; setDegreesAngle only sets the angle.
 */
package com.github.shchurov.horizontalwheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drawing reads the angle that touches change: 25 ticks a 24th of the width apart shift by the
 * angle modulo one spacing, under a fixed red centre line; touches are refused while disabled or
 * at zero width.
 */
public class HorizontalWheelView extends View {

    public static class Listener {
        public void onRotationChanged(double radians) {
        }
    }

    private static final int TICKS = 24;

    private final Paint paint = new Paint();
    private double radians;
    private float lastX;
    private Listener listener;

    public HorizontalWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(3);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public double getDegreesAngle() {
        return Math.toDegrees(radians);
    }

    public void setDegreesAngle(double degrees) {
        radians = Math.toRadians(degrees);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getWidth() == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                radians += 2 * Math.PI * (event.getX() - lastX) / getWidth();
                lastX = event.getX();
                invalidate();
                if (listener != null) {
                    listener.onRotationChanged(radians);
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        paint.setColor(Color.DKGRAY);
        double step = 2 * Math.PI / TICKS;
        double offset = radians % step;
        for (int i = 0; i <= TICKS; i++) {
            float x = (float) ((i * step + offset) / (2 * Math.PI) * width);
            canvas.drawLine(x, height / 4f, x, height * 3 / 4f, paint);
        }
        paint.setColor(Color.RED);
        canvas.drawLine(width / 2f, 0, width / 2f, height, paint);
    }
}
