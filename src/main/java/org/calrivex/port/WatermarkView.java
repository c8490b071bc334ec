/*
 * Draws a faint, non-interactive text watermark repeated in a staggered, rotated grid across the
 * whole view. Text, size and paint are fixed at construction, and only the tiling depends on the
 * view's current size.
 */
package org.calrivex.port;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class WatermarkView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;

    public WatermarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        text = context.getString(R.string.watermark_text);
        float density = getResources().getDisplayMetrics().density;
        // ARGB with an alpha of 0x0F, about 6% opaque white.
        paint.setColor(0x0FFFFFFF);
        paint.setTextSize(15 * density);
        paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        paint.setLetterSpacing(0.35f);
        setClickable(false);
        setFocusable(false);
        // Keeps onDraw enabled so the view paints even without a background.
        setWillNotDraw(false);
    }

    public WatermarkView(Context context) {
        this(context, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        // The horizontal step is one text width plus a 56dp gap, and rows are 92dp apart.
        float stepX = paint.measureText(text) + 56 * density;
        float stepY = 92 * density;
        // The loops span a square as wide as the diagonal, centred on the view, so after the -28°
        // rotation the tiles still reach every corner.
        float diagonal = (float) Math.hypot(w, h);

        canvas.save();
        canvas.rotate(-28, w / 2f, h / 2f);
        int row = 0;
        for (float y = (h - diagonal) / 2f; y < (h + diagonal) / 2f; y += stepY) {
            // Odd rows shift left by half a step to stagger the pattern.
            float xOff = (row % 2 == 0) ? 0 : (stepX / 2f);
            for (float x = (w - diagonal) / 2f - xOff; x < (w + diagonal) / 2f; x += stepX) {
                canvas.drawText(text, x, y, paint);
            }
            row++;
        }
        canvas.restore();
    }
}
