// Stand-in for MPAndroidChart's PieChart: a View that draws its data set's slices clockwise from the top as
// wedges around a white hole, with each slice's value (its share in percent when usePercentValues) in the ring.
// Legend, description and centre text are not drawn; extra offsets are in px.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

public class PieChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private PieData data;
    private boolean drawEntryLabels = true;
    private boolean usePercentValues;
    private boolean drawCenterText = true;
    private float holeRadiusPercent = 50f;
    private int transparentCircleColor = Color.WHITE;
    private float offsetLeft, offsetTop, offsetRight, offsetBottom;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    public Description getDescription() {
        return description;
    }

    /** Hole radius in percent of the pie radius (clamped to 0..100). */
    public void setHoleRadius(float percent) {
        holeRadiusPercent = Math.max(0f, Math.min(100f, percent));
    }

    /** Colour of a thin translucent ring drawn around the hole; fully transparent draws none. */
    public void setTransparentCircleColor(int color) {
        transparentCircleColor = color;
    }

    /**
     * These values are used as pixels as given, whereas MPAndroidChart takes extra offsets in dp
     * and converts them.
     */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
    }

    public Legend getLegend() {
        return legend;
    }

    public void clear() {
        data = null;
        invalidate();
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this stub draws nothing at all, while MPAndroidChart's chart draws its "no
        // data" text in that case.
        if (data == null || data.getDataSet() == null) {
            return;
        }
        PieDataSet set = data.getDataSet();
        float total = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            total += Math.max(0f, set.getEntryForIndex(i).getValue());
        }
        float left = getPaddingLeft() + offsetLeft;
        float top = getPaddingTop() + offsetTop;
        float width = getWidth() - getPaddingRight() - offsetRight - left;
        float height = getHeight() - getPaddingBottom() - offsetBottom - top;
        float radius = Math.min(width, height) / 2f - set.getSelectionShift();
        if (total <= 0f || radius <= 0f) {
            return;
        }
        float cx = left + width / 2f;
        float cy = top + height / 2f;
        float holeRadius = radius * holeRadiusPercent / 100f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        float gapDegrees = (float) Math.toDegrees(set.getSliceSpace() / radius);
        float angle = 270f;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = 360f * Math.max(0f, set.getEntryForIndex(i).getValue()) / total;
            if (sweep > 0f) {
                paint.setColor(set.getColor(i));
                float gap = sweep < 360f ? Math.min(gapDegrees, sweep / 2f) : 0f;
                canvas.drawArc(oval, angle + gap / 2f, sweep - gap, true, paint);
            }
            angle += sweep;
        }

        if (holeRadius > 0f) {
            if (Color.alpha(transparentCircleColor) != 0) {
                paint.setColor(transparentCircleColor);
                paint.setAlpha(100);
                canvas.drawCircle(cx, cy, Math.min(radius, holeRadius * 1.1f), paint);
            }
            // The hole is always white here with no way to change it; MPAndroidChart's hole is
            // white only by default and has its own colour setter.
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, holeRadius, paint);
        }

        drawValues(canvas, set, total, cx, cy, (radius + holeRadius) / 2f);
    }

    private void drawValues(Canvas canvas, PieDataSet set, float total, float cx, float cy, float textRadius) {
        paint.setColor(data.getValueTextColor());
        paint.setTextSize(data.getValueTextSize());
        paint.setTypeface(data.getValueTypeface());
        paint.setTextAlign(Paint.Align.CENTER);
        float lineHeight = paint.getFontSpacing();
        float angle = 270f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry entry = set.getEntryForIndex(i);
            float value = Math.max(0f, entry.getValue());
            float sweep = 360f * value / total;
            if (sweep > 0f) {
                double mid = Math.toRadians(angle + sweep / 2f);
                float x = cx + (float) Math.cos(mid) * textRadius;
                float y = cy + (float) Math.sin(mid) * textRadius;
                float shown = usePercentValues ? value / total * 100f : value;
                String text = data.getValueFormatter() != null
                        ? data.getValueFormatter().getFormattedValue(shown) : String.valueOf(shown);
                boolean withLabel = drawEntryLabels && entry.getLabel() != null;
                float baseline = y - (paint.ascent() + paint.descent()) / 2f - (withLabel ? lineHeight / 2f : 0f);
                canvas.drawText(text, x, baseline, paint);
                if (withLabel) {
                    // Labels are drawn with the value text's colour, size and typeface here;
                    // MPAndroidChart draws entry labels with a separate paint, white by default.
                    canvas.drawText(entry.getLabel(), x, baseline + lineHeight, paint);
                }
            }
            angle += sweep;
        }
    }
}
