/*
 * Fills its whole area with one black colour whose alpha is the dim level, and redraws whenever
 * setAlpha sets a new level.
 */
package com.lorranix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

/**
 * The overlay that DimScreenService lays over the screen: black over its whole area at the dim
 * level, 0 (clear) to 255 (black).
 */
public class ColorOverlayView extends View {
    /**
     * Alpha of the fill; it stays 0 until setAlpha is called, so a new view draws clear.
     */
    private int level;

    public ColorOverlayView(Context context) {
        super(context);
    }

    /**
     * Takes the dim level. View.setAlpha(float) would read 150 as fully opaque.
     */
    public void setAlpha(int level) {
        this.level = level;
        // Queues onDraw so that the new level shows.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.argb(level, 0, 0, 0));
    }
}
