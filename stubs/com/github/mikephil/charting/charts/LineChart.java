/*
 * Stand-in for MPAndroidChart's LineChart: a ViewGroup that draws its data sets as lines inside
 * the view less its viewport offsets, against the axes' ranges, with a few axis labels and the
 * description. A tap selects the entry nearest in x (then in distance) within the highlight
 * distance and tells the listener. Views added to it are laid out at its top left; their own
 * margins and translation place them. There is no zoom or drag.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

public class LineChart extends ViewGroup {
    private static final int LABELS = 5;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private Description description = new Description();
    private LineData data;
    private OnChartValueSelectedListener listener;
    private Highlight[] highlighted;
    private boolean highlightPerTap = true;
    /**
     * With no limit set, a tap selects the nearest entry however far away it is. MPAndroidChart's
     * charts instead start with a 500 dp limit.
     */
    private float maxHighlightDistance = Float.MAX_VALUE;
    private float[] viewPortOffsets;
    private float extraTopOffset;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public LineData getData() {
        return data;
    }

    public LineData getLineData() {
        return data;
    }

    /** Takes the axes' ranges anew from the data and redraws. */
    public void notifyDataSetChanged() {
        calcMinMax();
        invalidate();
    }

    private void calcMinMax() {
        boolean none = data == null;
        xAxis.calculate(none ? 0f : data.getXMin(), none ? 0f : data.getXMax());
        float yMin = none ? 0f : data.getYMin(), yMax = none ? 0f : data.getYMax();
        axisLeft.calculate(yMin, yMax);
        axisRight.calculate(yMin, yMax);
    }

    public float getYMax() {
        return data == null ? 0f : data.getYMax();
    }

    public float getXChartMax() {
        return xAxis.getAxisMaximum();
    }

    /** Offsets of the plot from the view's left, top, right and bottom, in pixels. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        viewPortOffsets = new float[]{left, top, right, bottom};
        invalidate();
    }

    /** Room above the plot, in pixels, used while no viewport offsets are set. */
    public void setExtraTopOffset(float offset) {
        extraTopOffset = offset;
    }

    private RectF content() {
        float[] o = viewPortOffsets != null ? viewPortOffsets : new float[]{0f, extraTopOffset, 0f, 0f};
        return new RectF(o[0], o[1], getWidth() - o[2], getHeight() - o[3]);
    }

    private float toPixelX(float x, RectF c) {
        float min = xAxis.getAxisMinimum(), range = xAxis.getAxisMaximum() - min;
        return range == 0f ? c.centerX() : c.left + (x - min) / range * c.width();
    }

    private float toPixelY(float y, RectF c) {
        float min = axisLeft.getAxisMinimum(), range = axisLeft.getAxisMaximum() - min;
        return range == 0f ? c.centerY() : c.bottom - (y - min) / range * c.height();
    }

    /** Where the entry is drawn, in pixels of this view (every set is drawn against the left axis). */
    public MPPointF getPosition(Entry e, YAxis.AxisDependency axis) {
        RectF c = content();
        return new MPPointF(toPixelX(e.getX(), c), toPixelY(e.getY(), c));
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTap = enabled;
    }

    /** Farthest a tap may be from an entry to select it, in dp. */
    public void setMaxHighlightDistance(float distanceDp) {
        maxHighlightDistance = distanceDp;
    }

    /** The selected values, or null while none is selected. */
    public Highlight[] getHighlighted() {
        return highlighted;
    }

    // The stand-in has no zoom, drag or scaling gestures; these switches, which the callers use to
    // turn them off, have nothing to change.
    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setDragDecelerationEnabled(boolean enabled) {
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!highlightPerTap)
            return super.onTouchEvent(event);
        // Every ACTION_UP selects, even one that ends a drag, and tapping the entry already
        // selected selects it again. In MPAndroidChart only a single tap selects, and tapping the
        // highlighted value again clears the highlight.
        if (event.getActionMasked() == MotionEvent.ACTION_UP)
            highlightNearest(event.getX(), event.getY());
        return true;
    }

    private void highlightNearest(float x, float y) {
        RectF c = content();
        float reach = Utils.convertDpToPixel(maxHighlightDistance);
        Entry best = null;
        int bestSet = -1;
        float bestDx = 0f, bestDistance = 0f;
        for (int s = 0; data != null && s < data.getDataSets().size(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            if (!set.isHighlightEnabled())
                continue;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float dx = Math.abs(toPixelX(e.getX(), c) - x);
                float distance = (float) Math.hypot(dx, toPixelY(e.getY(), c) - y);
                if (distance <= reach && (best == null || dx < bestDx || (dx == bestDx && distance < bestDistance))) {
                    best = e;
                    bestSet = s;
                    bestDx = dx;
                    bestDistance = distance;
                }
            }
        }
        if (best == null) {
            highlighted = null;
            if (listener != null)
                listener.onNothingSelected();
        } else {
            Highlight h = new Highlight(best.getX(), best.getY(), bestSet);
            highlighted = new Highlight[]{h};
            if (listener != null)
                listener.onValueSelected(best, h);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = 0, top = 0;
            if (child.getLayoutParams() instanceof MarginLayoutParams) {
                left = ((MarginLayoutParams) child.getLayoutParams()).leftMargin;
                top = ((MarginLayoutParams) child.getLayoutParams()).topMargin;
            }
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Ranges are taken from the data on every draw, so data changed without
        // notifyDataSetChanged is still fitted. MPAndroidChart recalculates them in onDraw only
        // with auto scale min max on. The legend and the right axis are never drawn here;
        // MPAndroidChart draws both while they are enabled, as they are by default.
        calcMinMax();
        RectF c = content();
        textPaint.setColor(Color.GRAY);
        if (axisLeft.isEnabled())
            drawAxis(canvas, axisLeft, c, false);
        if (xAxis.isEnabled())
            drawAxis(canvas, xAxis, c, true);
        canvas.save();
        canvas.clipRect(c);
        for (int s = 0; data != null && s < data.getDataSets().size(); s++)
            drawSet(canvas, data.getDataSetByIndex(s), c);
        if (highlighted != null)
            drawHighlight(canvas, highlighted[0], c);
        canvas.restore();
        String text = description.getText();
        if (text != null && !text.isEmpty()) {
            textPaint.setTextSize(description.getTextSize());
            textPaint.setTextAlign(description.getTextAlign());
            canvas.drawText(text, c.right - Utils.convertDpToPixel(5f), c.bottom - description.getYOffset(), textPaint);
        }
    }

    /** A few grid lines and labels across the axis's range, written inside the plot. */
    private void drawAxis(Canvas canvas, AxisBase axis, RectF c, boolean horizontal) {
        float pad = Utils.convertDpToPixel(4f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(1f);
        paint.setPathEffect(axis.getGridDashPathEffect());
        textPaint.setTextSize(axis.getTextSize());
        float min = axis.getAxisMinimum(), step = (axis.getAxisMaximum() - min) / LABELS;
        for (int i = 0; i <= LABELS; i++) {
            float value = min + i * step;
            String label = axis.getFormattedLabel(value);
            if (horizontal) {
                float x = toPixelX(value, c);
                canvas.drawLine(x, c.top, x, c.bottom, paint);
                textPaint.setTextAlign(i == 0 ? Paint.Align.LEFT : i == LABELS ? Paint.Align.RIGHT : Paint.Align.CENTER);
                canvas.drawText(label, x, c.bottom - pad, textPaint);
            } else {
                float y = toPixelY(value, c);
                canvas.drawLine(c.left, y, c.right, y, paint);
                textPaint.setTextAlign(Paint.Align.LEFT);
                // The lowest label is left out: it would sit on the x axis's first one.
                if (i > 0)
                    canvas.drawText(label, c.left + pad, i == LABELS ? y + axis.getTextSize() : y - pad, textPaint);
            }
        }
    }

    private void drawSet(Canvas canvas, ILineDataSet set, RectF c) {
        Path path = new Path();
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (i == 0)
                path.moveTo(toPixelX(e.getX(), c), toPixelY(e.getY(), c));
            else
                path.lineTo(toPixelX(e.getX(), c), toPixelY(e.getY(), c));
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.getColor());
        paint.setStrokeWidth(Utils.convertDpToPixel(set.getLineWidth()));
        paint.setPathEffect(set.getDashPathEffect());
        canvas.drawPath(path, paint);
        if (set.isDrawCirclesEnabled()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getCircleColor());
            float radius = Utils.convertDpToPixel(set.getCircleRadius());
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                canvas.drawCircle(toPixelX(e.getX(), c), toPixelY(e.getY(), c), radius, paint);
            }
        }
    }

    /** Lines through the entry of the highlighted set nearest the highlight's x. */
    private void drawHighlight(Canvas canvas, Highlight h, RectF c) {
        if (data == null || h.getDataSetIndex() >= data.getDataSets().size())
            return;
        ILineDataSet set = data.getDataSetByIndex(h.getDataSetIndex());
        Entry nearest = null;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (nearest == null || Math.abs(e.getX() - h.getX()) < Math.abs(nearest.getX() - h.getX()))
                nearest = e;
        }
        if (nearest == null || !set.isHighlightEnabled())
            return;
        float x = toPixelX(nearest.getX(), c), y = toPixelY(nearest.getY(), c);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.getHighLightColor());
        paint.setStrokeWidth(Utils.convertDpToPixel(set.getHighlightLineWidth()));
        paint.setPathEffect(null);
        if (set.isVerticalHighlightIndicatorEnabled())
            canvas.drawLine(x, c.top, x, c.bottom, paint);
        if (set.isHorizontalHighlightIndicatorEnabled())
            canvas.drawLine(c.left, y, c.right, y, paint);
    }
}
